/*
 * Builds operation log entries for code rule actions and records them through the platform's log
 * service. Every builder creates an OpLogAppInfo and sets the business object id and app id; the
 * insert overloads then fill in the name, description and, in some variants, a status, and send
 * one entry to the shared ILogService, while batchInsertAppLog sends a prepared list. String-based
 * variants build a localized description, strip a trailing ", ", may prefix success or failure
 * text, and cut the result to 250 characters. MultiLangEnumBridge variants pass localized enums
 * instead, and the sort-item helpers format number text for descriptions.
 */
package kd.bos.coderule.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.apache.commons.collections4.CollectionUtils;

public class AppLogUtil {

	/**
	 * Obtained once when the class loads and shared by every insert method; all entries, single or
	 * batched, go through this instance.
	 */
	private static ILogService service = ServiceFactory.getService(ILogService.class);

	private static final String BOS_CODERULE = "bos-coderule";

	/**
	 * Resolved once when the class loads, so the localized pattern is fixed at that point; each
	 * caller formats opName into it to produce the log's operation name.
	 */
	private static final String OPNAME_FORMAT = ResManager.loadKDString("%s", "AppLogUtil_0", BOS_CODERULE);

	/**
	 * 构建日志信息
	 *
	 * @param bizObjID 业务对象
	 * @param opName   操作名称
	 * @param opDesc   操作描述
	 */
	public static AppLogInfo buildAppLog(String bizObjID, String opName, String opDesc) {
		// Only the object and app ids are set here; opName and opDesc are not applied, so callers
		// such as insertAppLog(String, String, String) set the name and description afterwards.
		AppLogInfo appLogInfo = new OpLogAppInfo();
		appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		appLogInfo.setBizObjID(bizObjID);
		return appLogInfo;
	}

	/**
	 * 构建日志信息
	 *
	 * @param dynamicObject 操作业务对象
	 * @param codeRuleId    操作编码规则id
	 * @param opName        操作名称
	 * @param opDesc        操作描述
	 */
	public static AppLogInfo buildAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName,
			String opName, String opDesc) {
		AppLogInfo appLogInfo = new OpLogAppInfo();
		// The object id is the entity type name of the given object, so dynamicObject must not be
		// null.
		String bizObjID = dynamicObject.getDataEntityType().getName();
		appLogInfo.setBizObjID(bizObjID);
		appLogInfo.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(bizObjID));
		return appLogInfo;
	}
	public static AppLogInfo buildAppLog(IFormView view, DynamicObject dynamicObject) {
		AppLogInfo appLogInfo = new OpLogAppInfo();
		String bizObjID = dynamicObject.getDataEntityType().getName();
		appLogInfo.setBizObjID(bizObjID);
		// Unlike the overloads without a view, the app id comes from getBizAppId, which prefers
		// the app the form was opened under.
		appLogInfo.setBizAppID(getBizAppId(view,bizObjID));
		return appLogInfo;
	}

	/**
	 * 构建日志信息 setOpName
	 *
	 */
	@Deprecated
	public static AppLogInfo buildAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName,
			String opName, String opDesc, boolean isSuccess) {
		AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		// Example: id "1001", name "R1", opDesc "seq reset, " yields the description ending "seq
		// reset, ", and removeComma on the next line drops that final ", ".
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		String descResult = getOpDesc(desc, isSuccess);
		// Truncation runs after the success or failure prefix is added, so the prefix counts
		// toward the 250-character limit.
		appLogInfo.setOpDescription(limitLength(descResult));
		return appLogInfo;
	}

	/**
	 * 构建日志信息 setOpName
	 *
	 */
	@Deprecated
	public static AppLogInfo buildAppLog(IFormView view, DynamicObject dynamicObject, String codeRuleId, String codeRuleName,
																			 String opName, String opDesc, boolean isSuccess) {
		AppLogInfo appLogInfo = buildAppLog(view,dynamicObject);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		String descResult = getOpDesc(desc, isSuccess);
		appLogInfo.setOpDescription(limitLength(descResult));
		return appLogInfo;
	}

	/**
	 * 构建日志信息 setOpName
	 * 此方法用于操作日志的国际化
	 */
	public static OpLogAppInfo buildAppLog(IFormView view, DynamicObject dynamicObject,
										   MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, boolean isSuccess, String... opDescArgs) {
		// The cast holds because buildAppLog(IFormView, DynamicObject) always constructs an
		// OpLogAppInfo.
		OpLogAppInfo appLogInfo = (OpLogAppInfo) buildAppLog(view, dynamicObject);
		// This variant registers the name bridge under the key "brokenNumberDeleted", whereas the
		// other bridge-based inserts use "ruleOp".
		appLogInfo.setOpName("brokenNumberDeleted", opNameBridge);
		//状态0-失败，1-成功
		appLogInfo.setStatus(isSuccess ? "1" : "0");
		appLogInfo.setOpDesc(opDescBridge, opDescArgs);
		return appLogInfo;
	}

	/**
	 * Resolution order: if the view carries no app number, look up by form number; otherwise take
	 * the id of the cached app; if that is missing or empty, read the entity's metadata by number
	 * and use its bizapp id.
	 */
	private static String getBizAppId(IFormView view,String entityNumber) {
		String appId = null;
		String appNumber = view.getFormShowParameter().getAppId();
		if (StringUtils.isBlank(appNumber)) {
			return BizAppServiceHelp.getAppIdByFormNum(entityNumber);
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if(null != appInfo) {
			appId = appInfo.getId();
		}
		if (StringUtils.isEmpty(appId)) {
			// This fallback is reached both when the cache has no entry for the app number and
			// when the cached app's id is empty.
			String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
			AbstractMetadata abstractMetadata = MetadataDao.readMeta(entityId, MetaCategory.Entity);
			appId = abstractMetadata.getBizappId();
		}
		return appId;
	}


	/**
	 * 插入操作日志信息
	 *
	 * @param appLogInfos 操作日志信息集合
	 */
	public static void batchInsertAppLog(List<AppLogInfo> appLogInfos) {
		// A null or empty list returns without calling the log service.
		if (CollectionUtils.isEmpty(appLogInfos)) {
			return;
		}
		service.addBatchLog(appLogInfos);
	}

	/**
	 * 插入操作日志信息 setOpName
	 *
	 */
	@Deprecated
	public static void insertAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName,
			String opDesc, boolean isSuccess) {
		AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		// Same steps as the deprecated builder with isSuccess, but the finished entry is written
		// immediately instead of being returned.
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		String descResult = getOpDesc(desc, isSuccess);
		appLogInfo.setOpDescription(limitLength(descResult));
		service.addLog(appLogInfo);
	}

	/**
	 * 插入操作日志信息 setOpName
	 *
	 */
	@Deprecated
	public static void insertAppLog(IFormView view, DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName,
																			 String opDesc, boolean isSuccess) {
		AppLogInfo appLogInfo = buildAppLog(view,dynamicObject);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		String descResult = getOpDesc(desc, isSuccess);
		appLogInfo.setOpDescription(limitLength(descResult));
		service.addLog(appLogInfo);
	}

	/**
	 * 此方法用于操作日志的国际化
	 */
	public static void insertAppLog(IFormView view, DynamicObject dynamicObject, MultiLangEnumBridge opNameBridge,
										MultiLangEnumBridge opDescBridge, boolean isSuccess, String... opDescArgs) {
		OpLogAppInfo appLogInfo = (OpLogAppInfo) buildAppLog(view, dynamicObject);
		appLogInfo.setOpName("ruleOp", opNameBridge);
		//状态0-失败，1-成功
		appLogInfo.setStatus(isSuccess ? "1" : "0");
		// When opDescBridge is null, the entry is written with a status but no description.
		if (opDescBridge != null) {
			appLogInfo.setOpDesc(opDescBridge, opDescArgs);
		}
		service.addLog(appLogInfo);
	}

	private static MultiLangEnumBridge getOpDesc(boolean isSuccess) {
		if (isSuccess){
			return new MultiLangEnumBridge("操作成功，%s", "AppLogUtil_6", BOS_CODERULE);
		}
		return new MultiLangEnumBridge("操作失败，%s", "AppLogUtil_7", BOS_CODERULE);
	}

	@Deprecated
	private static String getOpDesc(String desc, boolean isSuccess) {
		if (isSuccess){
			return String.format(ResManager.loadKDString("操作成功，%s", "AppLogUtil_6", BOS_CODERULE),desc);
		}
		return String.format(ResManager.loadKDString("操作失败，%s", "AppLogUtil_7", BOS_CODERULE),desc);
	}

	/**
	 * 插入操作日志信息
	 *
	 * @param dynamicObject 操作业务对象
	 * @param codeRuleId    操作编码规则id
	 * @param opName        操作名称
	 * @param opDesc        操作描述
	 */
	@Deprecated
	public static void insertAppLog(DynamicObject dynamicObject, String codeRuleId, String codeRuleName, String opName,
			String opDesc) {
		AppLogInfo appLogInfo = buildAppLog(dynamicObject, codeRuleId, codeRuleName, opName, opDesc);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		// This variant adds no success or failure prefix; the description is only stripped of a
		// trailing ", " and truncated.
		appLogInfo.setOpDescription(limitLength(desc));
		service.addLog(appLogInfo);
	}

	public static void insertAppLog(DynamicObject dynamicObject, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String... opDescArgs) {
		// Empty strings are passed because that builder reads only the entity name; the name and
		// description come from the bridges below.
		OpLogAppInfo appLogInfo = (OpLogAppInfo) buildAppLog(dynamicObject, "", "", "", "");
		appLogInfo.setOpName("ruleOp", opName);
		appLogInfo.setOpDesc(opDesc, opDescArgs);
		service.addLog(appLogInfo);
	}


	/**
	 * 插入操作日志信息
	 *
	 * @param view
	 * @param dynamicObject 操作业务对象
	 * @param codeRuleId    操作编码规则id
	 * @param opName        操作名称
	 * @param opDesc        操作描述
	 */
	@Deprecated
	public static void insertAppLog(IFormView view, DynamicObject dynamicObject, String codeRuleId, String codeRuleName,
									String opName, String opDesc){
		AppLogInfo appLogInfo = buildAppLog(view,dynamicObject);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		String desc = String.format(ResManager.loadKDString("编码规则ID:%1$s，编码规则名称:%2$s，%3$s", "AppLogUtil_1", BOS_CODERULE), codeRuleId, codeRuleName, opDesc);
		desc = removeComma(desc);
		appLogInfo.setOpDescription(limitLength(desc));
		service.addLog(appLogInfo);
	}

	/**
	 * 插入操作日志信息
	 *
	 * @param view
	 * @param dynamicObject 操作业务对象
	 * @param opNameBridge  操作名称
	 * @param opDescBridge  操作描述
	 */
	public static void insertAppLog(IFormView view, DynamicObject dynamicObject, MultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge, String... opDescArgs){
		OpLogAppInfo appLogInfo = (OpLogAppInfo) buildAppLog(view, dynamicObject);
		appLogInfo.setOpName("ruleOp", opNameBridge);
		if (opDescBridge != null) {
			appLogInfo.setOpDesc(opDescBridge, opDescArgs);
		}
		service.addLog(appLogInfo);
	}
	/**
	 * 获取bizObjId
	 * @param dynamicObject
	 * @return bos_coderule
	 */
	public static String getBizObjId(DynamicObject dynamicObject) {
		// Returns the same form number whatever object is passed, so the overloads that call this
		// log against that constant rather than against the object's entity name.
		return "bos_coderule";
	}
	/**
	 * 插入操作日志信息
	 *
	 * @param dynamicObject 操作业务对象
	 * @param opName        操作名称
	 * @param opDesc        操作描述
	 */
	@Deprecated
	public static void insertAppLog(DynamicObject dynamicObject, String opName, String opDesc) {
		String bizObjID = getBizObjId(dynamicObject);
		insertAppLog(bizObjID, opName, opDesc);
	}

	public static void insertAppLog(DynamicObject dynamicObject, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String opDescArgs) {
		String bizObjID = getBizObjId(dynamicObject);
		// Builds the entry from the constant form number and sets the app id through the
		// form-number lookup; the view-based app resolution is not used.
		OpLogAppInfo appLogInfo = (OpLogAppInfo) buildAppLog(bizObjID, "", "");
		appLogInfo.setOpName("ruleOp", opName);
		appLogInfo.setOpDesc(opDesc, opDescArgs);
		service.addLog(appLogInfo);
	}

	/**
	 * 插入操作日志信息
	 *
	 * @param bizObjID 操作业务对象
	 * @param opName   操作名称
	 * @param opDesc   操作描述
	 */
	@Deprecated
	public static void insertAppLog(String bizObjID, String opName, String opDesc) {
		AppLogInfo appLogInfo = buildAppLog(bizObjID, opName, opDesc);
		appLogInfo.setOpName(String.format(OPNAME_FORMAT, opName));
		// String.format turns a null opDesc into the text "null", so limitLength always receives a
		// non-null string here.
		appLogInfo.setOpDescription(limitLength(String.format("%s", opDesc)));
		service.addLog(appLogInfo);

	}

	/**
	 * 控制操作日志描述字段长度，超过250截断
	 *
	 * @param desc 日志描述
	 * @return
	 */
	private static String limitLength(String desc) {
		// Example: a 300-character description keeps its first 250 characters; null, empty or
		// short input is returned unchanged. This uses kd.bos.util.StringUtils, not the imported
		// dataentity StringUtils.
		if (kd.bos.util.StringUtils.isNotEmpty(desc) && desc.length() > 250) {
			desc = desc.substring(0, 250);
		}
		return desc;
	}

	/**
	 * 去除最后的,
	 *
	 * @param desc
	 * @return
	 */
	private static String removeComma(String desc) {
		// Removes one ASCII comma plus space only; "a, b, " becomes "a, b", while a trailing
		// full-width "，" is left in place.
		if (desc.endsWith(", ")) {
			desc = desc.substring(0, desc.length() - 2);
		}
		return desc;
	}

	/**
	 * 排序项为空时不显示依据
	 *
	 * @param sortItemValue
	 * @param serial        流水号
	 * @return
	 */
	@Deprecated
	public static String noDisplayEmptySortItem(String sortItemValue, String serial) {
		// When the sort item counts as empty, only the serial number is shown, for example
		// "号码:0001".
		if (checkSortItemValue(sortItemValue)) {
			return String.format(ResManager.loadKDString("号码:%s", "AppLogUtil_2", BOS_CODERULE), serial);
		}
		// Otherwise the sort item value is passed through CommonUtil.convertSortItem and shown
		// before the number.
		return String.format(ResManager.loadKDString("依据:%1$s，号码:%2$s", "AppLogUtil_3", BOS_CODERULE), CommonUtil.convertSortItem(sortItemValue), serial);
	}

	/**
	 * 排序项为空时不显示依据
	 *
	 * @param sortItemValue
	 * @param oldValue
	 * @param newValue
	 * @return
	 */
	@Deprecated
	public static String noDisplayEmptySortItem(String sortItemValue, String oldValue, String newValue) {
		if (checkSortItemValue(sortItemValue)) {
			// Same rule as the single-number variant, but it reports the numbers before and after
			// the change.
			return String.format(ResManager.loadKDString("修改前号码:%1$s，修改后号码:%2$s", "AppLogUtil_4", BOS_CODERULE), oldValue, newValue);
		}
		return String.format(ResManager.loadKDString("依据：%1$s，修改前号码：%2$s，修改后号码%3$s。", "AppLogUtil_5", BOS_CODERULE), CommonUtil.convertSortItem(sortItemValue),
				oldValue, newValue);
	}

	/**
	 * 排序项值为空或仅为分隔符时返回true
	 *
	 * @param sortItemValue
	 * @return
	 */
	public static boolean checkSortItemValue(String sortItemValue) {
		// The literal "_split_" is treated the same as null or "", so a value made up of just that
		// token hides the basis part in the descriptions above.
		if (sortItemValue == null || "".equals(sortItemValue) || "_split_".equals(sortItemValue)) {
			return true;
		}
		return false;
	}
}

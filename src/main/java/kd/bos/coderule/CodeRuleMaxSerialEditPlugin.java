/*
 * Backs a form that shows or edits the highest serial number a code rule has issued for one
 * sort-item value, opened from a parent view that can pass the code rule id. On creation and on
 * load, reloadNum asks the rule's signer for its next number and shows it less one step.
 * propertyChanged keeps the first old and the latest new maxserial in the page cache for the
 * application log. On save, beforeDoOperation runs its checks in a fixed order, then rebuildSigner
 * either resets a non-table signer's counter and cancels the save, handing the value to the
 * parent, or lets the normal save run. After the checks pass, an application log entry is written
 * whether or not the signer step succeeded, and a completed save clears the rule cache and closes
 * the form.
 */
package kd.bos.coderule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 编码规则最大号编辑插件<br>
 */
public class CodeRuleMaxSerialEditPlugin extends AbstractBasePlugIn {

	private static final Log log = LogFactory.getLog(CodeRuleMaxSerialEditPlugin.class);

	/**
	 * Key of the sort-item value that is stored on the record and used in the duplicate check and
	 * in the signer calls.
	 */
	public static final String SORTITEMVALUE = "sortitemvalue";
	/**
	 * Key of the sort-item input field; on a new record propertyChanged copies its value into
	 * SORTITEMVALUE.
	 */
	private final static String SORTITEMVALUE_1 = "sortitemvalue1";

	private static final String CODERULEID = "coderuleid";
	private final static String MAXSERIAL = "maxserial";

	private final static String BOS_CODERULE = "bos-coderule";

	/**
	 * reloadNum runs before the code rule id is copied from the parent, so on a new record it
	 * fills maxserial only if the model already holds a code rule. A blank parent parameter leaves
	 * the code rule field empty and editable.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		reloadNum();
		boolean isFromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if (!isFromDatabase) {
			FormShowParameter parentParameter = this.getView().getParentView().getFormShowParameter();
			Object codeRuleId = parentParameter.getCustomParam(CODERULEID);
			if (StringUtils.isBlank(codeRuleId)) {
				return;
			}
			getModel().setValue(CODERULEID, codeRuleId);
			this.getView().setEnable(Boolean.FALSE, new String[] { CODERULEID });
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		reloadNum();
	}

	/**
	 * Fills maxserial from the signer's current state for the rule and sort-item value in the
	 * model. It does nothing when no code rule is set or the rule has no sequence entry. Example:
	 * signerNumber returns 11 with step 1, so 10 is shown; returns 1 with step 2, so -1 is clamped
	 * to 0.
	 */
	protected void reloadNum() {
		Object codeRuleObj = getModel().getValue(CODERULEID);
		if (codeRuleObj == null)
			return;
		DynamicObject dynamicObject = (DynamicObject) codeRuleObj;
		// 重新加载最新的编码规则
		CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(dynamicObject.getPkValue()));
		// 获取到Signer
		CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);
		// 获取插件中的sortItemValue
		Object sortitemObj = getModel().getValue(SORTITEMVALUE);
		// A null result means the rule has no sequence segment, so maxserial and the dirty flag
		// stay as they are.
		CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntryInfo(codeRuleInfo);
		if (codeRuleEntryInfo != null) {
			// A null sort item is passed as the text "null" because of the string concatenation.
			long num = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, "" + sortitemObj, true);
			num = num - codeRuleEntryInfo.getStep();
			// 当前值是下一个流水号，需减去一个步长
			getModel().setValue(MAXSERIAL, num < 0L ? 0L : num);
			// 加入快码标记
			if (codeRuleInfo.isFast()) {
				getModel().setValue(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(dynamicObject));
			}
			// Filling in maxserial and the fast tag by code must not count as a user edit, or
			// closing the form would ask to save unchanged data.
			getModel().setDataChanged(false);
		}

	}

	/**
	 * Scans every entry and keeps the last sequence-type one, so with entries [constant, seq A,
	 * seq B] it returns B; it returns null when there is none.
	 */
	private CodeRuleEntryInfo getCodeRuleEntryInfo(CodeRuleInfo codeRuleInfo) {
		CodeRuleEntryInfo codeRuleEntryInfo = null;
		for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
			if (CodeRuleEntryTypeEnum.TYPE_SEQ == CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType())) {
				codeRuleEntryInfo = codeRuleEntry;
			}
		}
		return codeRuleEntryInfo;
	}

	/**
	 * The sort-item binding needs the code rule, so it is skipped until one is set.
	 */
	@Override
	public void afterBindData(EventObject e) {
		if (getModel().getValue(CODERULEID) != null) {
			CodeRuleUtils.bindSortItem(getModel());
		}
	}

	/**
	 * Only the save operation is handled. Each failed check shows a message, cancels the save and
	 * returns, so later checks and the signer reset run only once all earlier checks pass.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		if (e.getSource() instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate) e.getSource();
			String operateKey = op.getOperateKey();
			if ("save".equals(operateKey)) {
				DynamicObject codeRuleObj = (DynamicObject) getModel().getValue(CODERULEID);
				if (codeRuleObj == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请输入编码规则。", "CodeRuleMaxSerialEditPlugin_0", BOS_CODERULE));
					e.setCancel(true);
					return;
				}
				// Only the entries and their sort-item flags are loaded, for checkSortItemExist
				// and for the log's rule id.
				DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(codeRuleObj.getPkValue(),
						"bos_coderule", "id,ruleentry,issortitem");

				DynamicObjectCollection ruleEntry = codeRule
						.getDynamicObjectCollection("ruleentry");
				// Fails only when the rule has no sort-item entry but a sort-item value was typed
				// in.
				if (!checkSortItemExist(ruleEntry)) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("请输入正确的流水号依据。",
									"CodeRuleMaxSerialEditPlugin_1", BOS_CODERULE));
					e.setCancel(true);
					return;
				}
				// The value is written back as a string, so the saved field holds the same text
				// that was checked and logged.
				String sortItemValue = getModel().getValue(SORTITEMVALUE).toString();
				if (checkSortItemValueDuplicate(sortItemValue)) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("流水号依据重复。", "CodeRuleMaxSerialEditPlugin_2", BOS_CODERULE));
					e.setCancel(true);
					return;
				}
				getModel().setValue(SORTITEMVALUE, sortItemValue);
				Object maxserialObj = getModel().getValue(MAXSERIAL);
				// A blank, missing, zero or negative serial is rejected; per the message,
				// restoring the initial value is done by deleting the record instead.
				if (maxserialObj == null || StringUtils.isBlank(maxserialObj.toString())
						|| Long.parseLong(maxserialObj.toString()) <= 0L) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"请在“最大流水号”填入有效值, 如果要恢复到初始值, 请直接删除最大号。", "CodeRuleMaxSerialEditPlugin_3", BOS_CODERULE));
					e.setCancel(true);
					return;
				}
				Object id = codeRuleObj.getPkValue();
				// The id is cast to String for the filter, so this check assumes a string primary
				// key.
				if (id != null) {
					DynamicObjectCollection query = QueryServiceHelper.query(
							"bos_coderule", "enable",
							new QFilter("id", "=", (String) id).toArray());
					if (CollectionUtils.isNotEmpty(query)) {
						DynamicObject dynamicObject = query.get(0);
						boolean enable = dynamicObject.getBoolean("enable");
						if (enable) {
							this.getView().showTipNotification(
									ResManager.loadKDString("启用中的编码规则，不能进行编辑相关操作，请禁用后再操作。",
											"CodeRuleMaxSerialEditPlugin_4", BOS_CODERULE));
							// The dirty flag is cleared so that closing after this refusal does
							// not ask to save.
							getModel().setDataChanged(false);
							e.setCancel(true);
							return;
						}
					}
				}
				// 获取修改前后的最大号
				DynamicObject dataEntity = getModel().getDataEntity();
				// The page cache holds the first old and latest new values seen by
				// propertyChanged; when the field was never edited, both fall back to the current
				// maxserial.
				String oldValue = getPageCache().get("pagecache_coderule_oldValue");
				String newValue = getPageCache().get("pagecache_coderule_newValue");
				if(StringUtils.isEmpty(oldValue)) {
					oldValue = dataEntity.getString("maxserial");
				}
				if(StringUtils.isEmpty(newValue)) {
					newValue = dataEntity.getString("maxserial");
				}
				
				// 重置编码规则导入最大号和Signer生成的最大号
				boolean isSuccess = true;
				// Any KDException marks the save as failed; one whose code is "Signer error" is shown
				// as an unused sort item, any other with its own message.
				try {
					rebuildSigner(codeRuleObj, e);
				} catch (KDException exception) {
					isSuccess = false;//更新失败
					ErrorCode errorCode = exception.getErrorCode();
					if (errorCode != null && StringUtils.equals("Signer error",errorCode.getCode())) {
						//提示用户更新信息失败
						this.getView().showErrorNotification(String.format(ResManager.loadKDString("流水号依据：%s未使用，无法新增最大号记录。", "CodeRuleMaxSerialEditPlugin_8", BOS_CODERULE),sortItemValue));
					} else {
						this.getView().showErrorNotification(exception.getMessage());
					}
				}
				//记录应用日志
				recordOperationLog(codeRuleObj, codeRule, sortItemValue, dataEntity, oldValue, newValue, isSuccess);
				// A cancel that rebuildSigner already set, after resetting the counter, is kept.
				e.setCancel(e.isCancel() || !isSuccess);
			}
		}
	}

	/**
	 * 记录应用日志
	 * @param codeRuleObj 编码规则信息
	 * @param codeRule 编码规则信息
	 * @param sortItemValue 流水号依据值
	 * @param dataEntity 最大号码信息
	 * @param oldValue 原始值
	 * @param newValue 新号
	 * @param isSuccess 是否成功
	 */
	private void recordOperationLog(DynamicObject codeRuleObj, DynamicObject codeRule, String sortItemValue, DynamicObject dataEntity,
			String oldValue, String newValue, boolean isSuccess) {
		// Records from the database are logged as an edit with old and new numbers, new ones as an
		// addition with only the new number. When AppLogUtil.checkSortItemValue accepts the value
		// the message leaves out the sort item, otherwise it adds the CommonUtil.convertSortItem
		// text, so four templates are possible.
		boolean isFromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if(isFromDatabase) {
			if(AppLogUtil.checkSortItemValue(sortItemValue)) {
				AppLogUtil.insertAppLog(this.getView(), dataEntity, new MultiLangEnumBridge("最大号编辑", "CodeRuleMaxSerialEditPlugin_5", BOS_CODERULE), new MultiLangEnumBridge("编码规则ID:%1$s，编码规则名称:%2$s，修改前号码:%3$s，修改后号码:%4$s。", "CodeRuleMaxSerialEditPlugin_6", BOS_CODERULE), 
						isSuccess, new String[] {codeRule.getPkValue() + "", 
							CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), oldValue, newValue});
			}else {
				AppLogUtil.insertAppLog(this.getView(), dataEntity, new MultiLangEnumBridge("最大号编辑", "CodeRuleMaxSerialEditPlugin_5", BOS_CODERULE), new MultiLangEnumBridge("编码规则ID:%1$s，编码规则名称:%2$s，依据：%3$s，修改前号码：%4$s，修改后号码%5$s。", "CodeRuleMaxSerialEditPlugin_9", BOS_CODERULE), 
						isSuccess, new String[] {codeRule.getPkValue() + "", 
							CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), CommonUtil.convertSortItem(sortItemValue), oldValue, newValue});
			}
		}else {
			if(AppLogUtil.checkSortItemValue(sortItemValue)) {
				AppLogUtil.insertAppLog(this.getView(), dataEntity, new MultiLangEnumBridge("新增最大号", "CodeRuleMaxSerialEditPlugin_7", BOS_CODERULE), new MultiLangEnumBridge("编码规则ID:%1$s，编码规则名称:%2$s，号码:%3$s。", "CodeRuleMaxSerialEditPlugin_10", BOS_CODERULE), 
						isSuccess, new String[] {codeRule.getPkValue() + "", 
							CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), newValue});
			}else {
				AppLogUtil.insertAppLog(this.getView(), dataEntity, new MultiLangEnumBridge("新增最大号", "CodeRuleMaxSerialEditPlugin_7", BOS_CODERULE), new MultiLangEnumBridge("编码规则ID:%1$s，编码规则名称:%2$s，依据:%3$s，号码:%4$s。", "CodeRuleMaxSerialEditPlugin_11", BOS_CODERULE), 
						isSuccess, new String[] {codeRule.getPkValue() + "", 
							CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), CommonUtil.convertSortItem(sortItemValue), newValue});
			}
		}
	}

	/**
	 * A missing or empty maxserial becomes 0. When the rule cannot be reloaded or its signer is
	 * table-based, it returns at once and the normal save goes on.
	 */
	protected void rebuildSigner(DynamicObject codeRuleObj, BeforeDoOperationEventArgs e) {
		Object sortitemObj = getModel().getValue(SORTITEMVALUE);
		Object maxserialObj = getModel().getValue(MAXSERIAL);
		long maxserial = 0L;
		if (maxserialObj != null) {
			String maxserialStr = maxserialObj.toString();
			if (StringUtils.isNotEmpty(maxserialStr))
				maxserial = Long.parseLong(maxserialStr);
		}
		// 重新加载最新的编码规则
		CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(codeRuleObj.getPkValue()));
		if (codeRuleInfo == null)
			return;
		CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(codeRuleInfo);
		// For a non-table signer the counter is reset in the signer itself, and the maxserial
		// record is not saved through this form.
		if (!codeRuleSigner.isUseDB()) { // 不是表模式的signer
			codeRuleSigner.reset(codeRuleInfo.getId(), "" + sortitemObj, maxserial);
		} else {
			return;
		}
		// The save is cancelled because the reset has already taken effect; the new number goes
		// back to the parent view and the form closes without a save prompt.
		e.setCancel(true);
		getModel().setDataChanged(false);
		this.getView().returnDataToParent(maxserial);
		this.getView().close();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only maxserial and the sort-item input field are handled; other properties are ignored.
		String proName = e.getProperty().getName();
		if (proName.equalsIgnoreCase(MAXSERIAL)) {
			// Only the first change-set row is read, which assumes a single-row change. The first
			// old value is kept, so later changes before a save do not overwrite it.
			Object oldValue = e.getChangeSet()[0].getOldValue();
			Object newValue = e.getChangeSet()[0].getNewValue();
			if(oldValue != null && getPageCache().get("pagecache_coderule_oldValue") == null) {
				getPageCache().put("pagecache_coderule_oldValue", oldValue.toString());
			}
			if(newValue != null) {
				getPageCache().put("pagecache_coderule_newValue", newValue.toString());
			}
		}else if (StringUtils.equals(SORTITEMVALUE_1, proName)) {
			// 新增流水号行
			if (!(getModel().getDataEntity().getDataEntityState().getFromDatabase())) {
				// Only new records copy the input, so the sort-item value of a loaded record stays
				// fixed.
				getModel().setValue(SORTITEMVALUE, getModel().getValue(SORTITEMVALUE_1));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// This runs only when the save was not cancelled, so it covers the table-signer path and
		// any path where the rule could not be reloaded.
		if ("save".equals(e.getOperateKey())) {
			DynamicObject codeRuleObj = (DynamicObject) getModel().getValue(CODERULEID);
			if (codeRuleObj != null) {
				// The primary key is cast to String here, as in the enabled check.
				CodeRuleUtils.clearCache(new String[] { (String) codeRuleObj.getPkValue() });
			}
			getView().close();
		}
	}

	/**
	 * Returns true whenever the rule has a sort-item entry; without one, it returns true only when
	 * the sort-item input is empty.
	 */
	private boolean checkSortItemExist(DynamicObjectCollection ruleentry) {
		boolean sortitemAtRule = isSortitemAtRule(ruleentry);
		if (!sortitemAtRule) {
			// 如果流水号依据字段不存在, 添加流水号依据需填为空
			if (StringUtils.isNotEmpty((String) getModel().getValue(SORTITEMVALUE_1))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True as soon as any entry has issortitem set; an empty collection gives false.
	 */
	private boolean isSortitemAtRule(DynamicObjectCollection ruleentry) {
		for (DynamicObject rule : ruleentry) {
			if (rule.getBoolean("issortitem")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the maxserial records that share this rule and sort-item value. It reports a duplicate
	 * only when a record exists and the first one found is not the record being edited.
	 */
	private boolean checkSortItemValueDuplicate(String sortItemValue) {
		QFilter qf = new QFilter(SORTITEMVALUE, "=", sortItemValue);
		qf.and(CODERULEID, "=", (String) ((DynamicObject) (getModel().getValue(CODERULEID))).getPkValue());
		DynamicObject[] objs = BusinessDataServiceHelper.load("bos_coderule_maxserial", "id",
				new QFilter[] { qf });
		if (ArrayUtils.isEmpty(objs)) {
			return false;
		}
		// Example: editing record 5, which already holds value X, finds record 5 and is not a
		// duplicate; a new record that finds record 5 is one.
		Object pkValue = objs[0].getPkValue();
		return !pkValue.equals(getModel().getValue("id"));
	}

}

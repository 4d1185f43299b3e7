/*
 * Checks AppLogUtil on its own. The setup registers an app with an id and one with an empty id,
 * app ids for the max-serial form and for the rule entity, and metadata for the form. Each test
 * then builds or inserts logs for a bare max-serial record and reads ServiceFactory.LOGS or the
 * returned entries.
 */
package kd.bos.coderule.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class AppLogUtilTest {

	private final DynamicObject record = new DynamicObject("bos_coderule_maxserial");

	@Before
	public void registerApps() {
		ServiceFactory.LOGS.clear();
		AppMetadataCache.register("bos", new AppInfo("bos-app"));
		AppMetadataCache.register("noid", new AppInfo(""));
		BizAppServiceHelp.register("bos_coderule_maxserial", "form-app");
		BizAppServiceHelp.register("bos_coderule", "rule-app");
		MetadataDao.register("bos_coderule_maxserial", "meta-1", "meta-app");
	}

	private static IFormView view(String appNumber) {
		return new IFormView(new FormShowParameter(appNumber, Collections.emptyMap()), null);
	}

	private static MultiLangEnumBridge bridge(String text) {
		return new MultiLangEnumBridge(text, "key", "bos-coderule");
	}

	@Test
	public void insertAppLogWritesTheRecordToTheLogService() {
		// The inserts add 1 + 1 + 1 + 0 + 2 = 5 entries; the empty batch adds nothing.
		AppLogUtil.insertAppLog(view("bos"), record, bridge("新增最大号"), bridge("号码:%s。"), false, "25");
		AppLogUtil.insertAppLog(record, "r1", "rule", "op", "号码:1, ", true);
		AppLogUtil.insertAppLog(record, "op", "desc");
		AppLogUtil.batchInsertAppLog(Collections.emptyList());
		AppLogUtil.batchInsertAppLog(Arrays.asList(new AppLogInfo(), new AppLogInfo()));

		assertEquals(5, ServiceFactory.LOGS.size());
		OpLogAppInfo bridged = (OpLogAppInfo) ServiceFactory.LOGS.get(0);
		assertEquals("bos_coderule_maxserial", bridged.getBizObjID());
		assertEquals("bos-app", bridged.getBizAppID());
		assertEquals("新增最大号", bridged.getOpName());
		// The bridged texts are loaded, the argument fills %s, and the false outcome gives status
		// 0.
		assertEquals("号码:25。", bridged.getOpDescription());
		assertEquals("0", bridged.getStatus());
		AppLogInfo plain = ServiceFactory.LOGS.get(1);
		assertEquals("form-app", plain.getBizAppID());
		assertEquals("op", plain.getOpName());
		// The description gets an outcome prefix plus the rule id and name, and the ending ", " of
		// 号码:1, is dropped.
		assertEquals("操作成功，编码规则ID:r1，编码规则名称:rule，号码:1", plain.getOpDescription());
		AppLogInfo byRule = ServiceFactory.LOGS.get(2);
		// The three-argument form logs against bos_coderule and takes that entity's app id.
		assertEquals("bos_coderule", byRule.getBizObjID());
		assertEquals("rule-app", byRule.getBizAppID());
		assertEquals("desc", byRule.getOpDescription());
	}

	@Test
	public void applicationIdComesFromTheAppThenTheFormNumberThenTheMetadata() {
		// A registered app with an id wins. A blank app number falls back to the app registered
		// for the record's form. An unknown number, or an app whose id is empty, falls back to the
		// form's metadata.
		assertEquals("bos-app", AppLogUtil.buildAppLog(view("bos"), record).getBizAppID());
		assertEquals("form-app", AppLogUtil.buildAppLog(view(" "), record).getBizAppID());
		assertEquals("meta-app", AppLogUtil.buildAppLog(view("unknown"), record).getBizAppID());
		assertEquals("meta-app", AppLogUtil.buildAppLog(view("noid"), record).getBizAppID());
	}

	@Test
	public void buildAppLogPrefixesTheOutcomeDropsATrailingCommaAndCutsTo250() {
		// Only an ending ", " is dropped. The full-width comma inside a，b stays, and so does a
		// bare trailing comma as in a,.
		assertEquals("操作失败，编码规则ID:r1，编码规则名称:rule，a，b",
				AppLogUtil.buildAppLog(record, "r1", "rule", "op", "a，b, ", false).getOpDescription());
		assertEquals("操作成功，编码规则ID:r1，编码规则名称:rule，a,",
				AppLogUtil.buildAppLog(view("bos"), record, "r1", "rule", "op", "a,", true).getOpDescription());
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		// A 300-character description is cut to 250, and building a log never writes one.
		assertEquals(250, AppLogUtil.buildAppLog(record, "r1", "rule", "op", new String(longText), true)
				.getOpDescription().length());
		assertTrue(ServiceFactory.LOGS.isEmpty());
	}

	@Test
	public void sortItemTextShowsOnlyASortItemThatIsThere() {
		// The check gives true for null and for the bare separator, and false for a single space.
		assertTrue(AppLogUtil.checkSortItemValue(null));
		assertTrue(AppLogUtil.checkSortItemValue("_split_"));
		assertFalse(AppLogUtil.checkSortItemValue(" "));
		// The sort item text is left out when empty and shown in readable form otherwise. The
		// before-and-after variant with a sort item uses full-width colons, no colon before the
		// new number and a closing 。.
		assertEquals("号码:5", AppLogUtil.noDisplayEmptySortItem("", "5"));
		assertEquals("依据:a,b，号码:5", AppLogUtil.noDisplayEmptySortItem("a_split_b", "5"));
		assertEquals("修改前号码:4，修改后号码:5", AppLogUtil.noDisplayEmptySortItem(null, "4", "5"));
		assertEquals("依据：a，修改前号码：4，修改后号码5。", AppLogUtil.noDisplayEmptySortItem("a", "4", "5"));
	}
}

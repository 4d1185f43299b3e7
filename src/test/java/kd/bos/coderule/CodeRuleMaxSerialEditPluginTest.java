/*
 * Drives CodeRuleMaxSerialEditPlugin through a form view. Each test stores a rule, may issue
 * serials through the factory's signer, opens the max-serial form from a list view carrying the
 * rule id, edits the model and saves. Assertions read the model, the page cache, stored rows, the
 * log list and what the view recorded: notifications, locked fields, returned data and whether it
 * closed. The signer kind follows coderule.signer.usedb, which a test may set and the @After hook
 * clears back to the table default. Logs are emptied and the app registered before each test.
 */
package kd.bos.coderule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleMaxSerialEditPluginTest {

	private static final String FORM = "bos_coderule_maxserial";
	/**
	 * Static counter that gives each rule a fresh id (rule1, rule2, …), so one test's rule and
	 * rows never match another's.
	 */
	private static int rules;

	@Before
	public void clearLogs() {
		AppMetadataCache.register("bos", new AppInfo("bos-app-id"));
		ServiceFactory.LOGS.clear();
	}

	@After
	public void useTableSigner() {
		// Clearing the property brings back the default table signer, so a memory-signer test does
		// not carry into the next test.
		System.clearProperty("coderule.signer.usedb");
	}

	/** Stores a disabled rule with one sequence entry starting at 1; returns its id. */
	private static String rule(boolean fast, boolean hasSortItem, int step) {
		DynamicObject rule = new DynamicObject("bos_coderule");
		rule.set("id", "rule" + ++rules);
		rule.set("name", "rule");
		rule.set("isfast", fast);
		DynamicObject entry = new DynamicObject("bos_coderule_entry");
		entry.set("attributetype", "seq");
		entry.set("step", step);
		entry.set("initial", 1);
		entry.set("issortitem", hasSortItem);
		DynamicObjectCollection ruleEntry = new DynamicObjectCollection();
		ruleEntry.add(entry);
		rule.set("ruleentry", ruleEntry);
		BusinessDataServiceHelper.save(rule);
		return (String) rule.getPkValue();
	}

	/**
	 * Reloads the rule and issues count serials without preview; with the table signer each one
	 * rewrites the same max-serial row.
	 */
	private static void issue(String ruleId, String sortItem, int count) {
		CodeRuleInfo info = CodeRuleCache.reloadCodeRuleById(ruleId);
		for (int i = 0; i < count; i++) {
			CodeRuleSignerFactory.newInstance(info).signerNumber(info, info.getRuleEntry().get(0), sortItem, false);
		}
	}

	/**
	 * Opens the form the way the list does: on the stored row for the rule and sort item if there
	 * is one, else on a new record.
	 */
	private static IFormView open(String ruleId, String sortItem) {
		IFormView list = new IFormView(new FormShowParameter("bos", Collections.singletonMap("coderuleid", ruleId)), null);
		DynamicObject[] saved = BusinessDataServiceHelper.load(FORM, "id",
				new QFilter("coderuleid", "=", ruleId).and("sortitemvalue", "=", sortItem).toArray());
		return IFormView.open(FORM, saved.length == 0 ? null : saved[0].getPkValue(), new CodeRuleMaxSerialEditPlugin(), list);
	}

	private static DynamicObject[] records(String ruleId) {
		return BusinessDataServiceHelper.load(FORM, "id", new QFilter("coderuleid", "=", ruleId).toArray());
	}

	private static OpLogAppInfo lastLog() {
		// The plugin's log entries are expected to be OpLogAppInfo, hence the cast.
		return (OpLogAppInfo) ServiceFactory.LOGS.get(ServiceFactory.LOGS.size() - 1);
	}

	@Test
	public void newRecordTakesTheRuleFromTheListAndLocksIt() {
		String ruleId = rule(false, true, 1);
		IFormView form = open(ruleId, "");
		// The list's coderuleid parameter becomes the rule object on a new record, and the field
		// is locked against editing.
		assertEquals(ruleId, ((DynamicObject) form.getModel().getValue("coderuleid")).getPkValue());
		assertTrue(form.lockedFields.contains("coderuleid"));
		assertEquals("", form.getModel().getValue("sortitemvalue1"));
	}

	@Test
	public void savedRecordShowsTheSignersMaxSerialAndItsSortItem() {
		String ruleId = rule(false, true, 2);
		issue(ruleId, "a_split_b", 3);
		IFormView form = open(ruleId, "a_split_b");
		// Step 2 from initial 1 over three issues gives 1, 3, 5, so the form shows 5.
		assertEquals(5L, form.getModel().getValue("maxserial"));
		// The stored a_split_b is shown as a,b.
		assertEquals("a,b", form.getModel().getValue("sortitemvalue1"));
		assertEquals("rule", ((DynamicObject) form.getModel().getValue("coderuleid")).getString("name"));
	}

	@Test
	public void fastRuleGetsItsTagAndAFreshCounterShowsZero() {
		String ruleId = rule(true, false, 5);
		issue(ruleId, "", 1);
		// Serial 1 was issued through the table signer before the switch. The form reads the max
		// serial from the memory signer, which has never counted for this rule, so it shows 0
		// rather than the row's 1.
		System.setProperty("coderule.signer.usedb", "false");
		IFormView form = open(ruleId, "");
		assertEquals(0L, form.getModel().getValue("maxserial"));
		assertEquals("rule（快码）", ((DynamicObject) form.getModel().getValue("coderuleid")).getString("name"));
		// The tag is added only to the form's copy of the rule; the stored rule keeps its name.
		assertEquals("rule", BusinessDataServiceHelper.loadSingle(ruleId, "bos_coderule", "name").getString("name"));
	}

	@Test
	public void editsKeepOldAndNewMaxSerialAndNewRecordsCopyTheSortItem() {
		String ruleId = rule(false, true, 1);
		issue(ruleId, "x", 3);
		IFormView saved = open(ruleId, "x");
		// Editing a saved record stores the max serial before the edit (3, after three issues) and
		// after it (7) in the page cache as strings. Typing y into sortitemvalue1 leaves the
		// stored sortitemvalue x unchanged.
		saved.getModel().setValue("maxserial", 7L);
		saved.getModel().setValue("sortitemvalue1", "y");
		assertEquals("3", saved.getPageCache().get("pagecache_coderule_oldValue"));
		assertEquals("7", saved.getPageCache().get("pagecache_coderule_newValue"));
		assertEquals("x", saved.getModel().getValue("sortitemvalue"));
		IFormView created = open(ruleId, "y");
		// On a new record the typed sort item is copied into sortitemvalue.
		created.getModel().setValue("sortitemvalue1", "y");
		assertEquals("y", created.getModel().getValue("sortitemvalue"));
	}

	@Test
	public void saveWithTableSignerStoresLogsClearsCacheAndCloses() {
		String ruleId = rule(false, true, 1);
		IFormView form = open(ruleId, "");
		// New record with the table signer. The save stores the row, closes the form, drops the
		// rule from CodeRuleCache and logs 新增最大号 with status 1 and the number 25.
		form.getModel().setValue("maxserial", 25L);
		assertTrue(form.invokeOperation("save"));
		assertTrue(form.closed);
		assertFalse(CodeRuleCache.RULES.containsKey(ruleId));
		assertEquals("新增最大号", lastLog().getOpName());
		assertEquals("编码规则ID:" + ruleId + "，编码规则名称:rule，号码:25。", lastLog().getOpDescription());
		assertEquals("1", lastLog().getStatus());

		IFormView again = open(ruleId, "");
		assertEquals(25L, again.getModel().getValue("maxserial"));
		// Across two edits the 最大号编辑 log keeps the first old value (25) and the last new value
		// (40), and the save updates the existing row instead of adding a second one.
		again.getModel().setValue("maxserial", 30L);
		again.getModel().setValue("maxserial", 40L);
		assertTrue(again.invokeOperation("save"));
		assertEquals(1, records(ruleId).length);
		assertEquals("最大号编辑", lastLog().getOpName());
		assertEquals("编码规则ID:" + ruleId + "，编码规则名称:rule，修改前号码:25，修改后号码:40。", lastLog().getOpDescription());
	}

	@Test
	public void saveWithMemorySignerResetsTheCounterAndCancelsTheSave() {
		System.setProperty("coderule.signer.usedb", "false");
		String ruleId = rule(false, true, 1);
		// The memory signer holds 3 for x. Saving 25 resets that counter and cancels the save, so
		// no row is stored, 25 is handed back to the list and the form closes. The next preview is
		// 25 plus step 1, which gives 26.
		issue(ruleId, "x", 3);
		IFormView form = open(ruleId, "x");
		form.getModel().setValue("sortitemvalue1", "x");
		form.getModel().setValue("maxserial", 25L);
		assertFalse(form.invokeOperation("save"));
		assertEquals(25L, form.returnedData);
		assertTrue(form.closed);
		assertEquals(0, records(ruleId).length);
		CodeRuleInfo info = CodeRuleCache.reloadCodeRuleById(ruleId);
		assertEquals(26L, CodeRuleSignerFactory.newInstance(info).signerNumber(info, info.getRuleEntry().get(0), "x", true));
		assertEquals("编码规则ID:" + ruleId + "，编码规则名称:rule，依据:x，号码:25。", lastLog().getOpDescription());
		assertEquals("1", lastLog().getStatus());
	}

	@Test
	public void memorySignerRefusesASortItemNeverUsed() {
		System.setProperty("coderule.signer.usedb", "false");
		String ruleId = rule(false, true, 1);
		// With no count for x, the reset throws. The save fails with the combined message, a log
		// with status 0 is written, and the form stays open with nothing returned.
		IFormView form = open(ruleId, "x");
		form.getModel().setValue("sortitemvalue1", "x");
		form.getModel().setValue("maxserial", 25L);
		assertFalse(form.invokeOperation("save"));
		assertEquals(Collections.singletonList("error: 流水号依据：x未使用，无法新增最大号记录。"), form.notifications);
		assertEquals("0", lastLog().getStatus());
		assertFalse(form.closed);
		assertNull(form.returnedData);
	}

	@Test
	public void otherSignerErrorsFailTheSaveAndAreShown() {
		String ruleId = rule(false, true, 1);
		IFormView list = new IFormView(new FormShowParameter("bos", Collections.singletonMap("coderuleid", ruleId)), null);
		// Overriding rebuildSigner shows that any other signer error is displayed as it is, logged
		// as a failure, and stores no row.
		IFormView form = IFormView.open(FORM, null, new CodeRuleMaxSerialEditPlugin() {
			@Override
			protected void rebuildSigner(DynamicObject codeRuleObj, BeforeDoOperationEventArgs e) {
				throw new KDException(new ErrorCode("Other", "store down"));
			}
		}, list);
		form.getModel().setValue("maxserial", 25L);
		assertFalse(form.invokeOperation("save"));
		assertEquals(Collections.singletonList("error: store down"), form.notifications);
		assertEquals("0", lastLog().getStatus());
		assertEquals(0, records(ruleId).length);
	}

	private static void assertRefused(IFormView form, String notification) {
		assertFalse(form.invokeOperation("save"));
		assertTrue(form.notifications.get(0), form.notifications.get(0).endsWith(notification));
		// Each refusal has to come before any log is written.
		assertTrue(ServiceFactory.LOGS.isEmpty());
	}

	@Test
	public void saveIsRefusedByItsChecks() {
		// The rule's segment is not a sort item, so any typed sort item is refused.
		String plain = rule(false, false, 1);
		// A list with no coderuleid parameter leaves the rule field empty.
		IFormView noRule = IFormView.open(FORM, null, new CodeRuleMaxSerialEditPlugin(),
				new IFormView(new FormShowParameter("bos", Collections.emptyMap()), null));
		assertRefused(noRule, "请输入编码规则。");

		IFormView sortItemForPlainRule = open(plain, "");
		sortItemForPlainRule.getModel().setValue("sortitemvalue1", "x");
		assertRefused(sortItemForPlainRule, "请输入正确的流水号依据。");

		// Once one serial has stored a row for the empty sort item, a new record for that rule is
		// refused as a duplicate.
		issue(plain, "", 1);
		assertRefused(open(plain, "missing"), "流水号依据重复。");

		// Null, empty, zero and negative max serials are all refused, with a hint to delete the
		// row instead.
		for (Object maxserial : new Object[] { null, "", 0L, -1L }) {
			IFormView form = open(plain, "");
			form.getModel().setValue("maxserial", maxserial);
			assertRefused(form, "请直接删除最大号。");
		}

		// Once the rule is enabled, even a valid max serial (9) is refused.
		DynamicObject enabled = BusinessDataServiceHelper.loadSingle(plain, "bos_coderule", "enable");
		enabled.set("enable", true);
		BusinessDataServiceHelper.save(enabled);
		IFormView form = open(plain, "");
		form.getModel().setValue("maxserial", 9L);
		assertRefused(form, "请禁用后再操作。");
	}
}

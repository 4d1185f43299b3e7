/*
 * Sets up one rule and its counts, then does what a user would do on the max-serial form. It
 * stores a disabled rule whose single sequence segment starts at 1, steps by 1 and is a sort item.
 * It reads the rule back through CodeRuleCache and issues three serials for 2026 through the
 * signer the factory picks. It then opens the form from a list view that carries the rule id,
 * either on the stored row for the chosen sort item or on a new record. Last, it types the max
 * serial from the first argument, saves and prints what the save left behind.
 */
package kd.bos.coderule;

import java.util.Collections;

import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Does the host's part for the max-serial form: a rule that has numbered three documents for sort
 * item 2026 is opened from its list, the max serial (and sort item) from the command line is
 * typed, and the form is saved.
 */
public class MaxSerialExample {

	private static final String FORM = "bos_coderule_maxserial";

	public static void main(String[] args) {
		// With no max serial argument there is nothing to type into the form, so it prints usage
		// and stops; a non-numeric first argument fails later in Long.valueOf instead.
		if (args.length == 0) {
			System.out.println("usage: MaxSerialExample <max serial> [sort item, default 2026]");
			return;
		}
		String ruleId = "coderule-1";
		String sortItem = args.length > 1 ? args[1] : "2026";
		DynamicObject rule = new DynamicObject("bos_coderule");
		rule.set("id", ruleId);
		rule.set("name", "销售订单编码");
		// The rule stays disabled, since the save checks refuse an enabled rule with 请禁用后再操作。
		rule.set("enable", false);
		rule.set("isfast", false);
		DynamicObject serialEntry = new DynamicObject("bos_coderule_entry");
		serialEntry.set("attributetype", "seq");
		serialEntry.set("step", 1);
		serialEntry.set("initial", 1);
		// Marking the segment as a sort item is what lets a non-empty sort item be saved; a rule
		// without one refuses any sort item.
		serialEntry.set("issortitem", true);
		DynamicObjectCollection ruleEntry = new DynamicObjectCollection();
		ruleEntry.add(serialEntry);
		rule.set("ruleentry", ruleEntry);
		BusinessDataServiceHelper.save(rule);
		AppMetadataCache.register("bos", new AppInfo("bos-app-id"));

		CodeRuleInfo info = CodeRuleCache.reloadCodeRuleById(ruleId);
		CodeRuleEntryInfo entry = info.getRuleEntry().get(0);
		// The three issues always use 2026, whatever sort item was asked for. With the default
		// table signer they store 1, 2, 3 in one max-serial row for 2026.
		for (int i = 0; i < 3; i++) {
			CodeRuleSignerFactory.newInstance(info).signerNumber(info, entry, "2026", false);
		}

		IFormView list = new IFormView(new FormShowParameter("bos", Collections.singletonMap("coderuleid", ruleId)), null);
		// Any sort item but 2026 finds no row here, so the form opens on a new record.
		DynamicObject[] saved = BusinessDataServiceHelper.load(FORM, "id",
				new QFilter("coderuleid", "=", ruleId).and("sortitemvalue", "=", sortItem).toArray());
		IFormView form = IFormView.open(FORM, saved.length == 0 ? null : saved[0].getPkValue(),
				new CodeRuleMaxSerialEditPlugin(), list);
		// A saved record shows the signer's count, 3 for 2026 after the issues above.
		System.out.println((saved.length == 0 ? "new record" : "saved record") + " for sort item " + sortItem
				+ ", max serial shown: " + form.getModel().getValue("maxserial"));
		// Only a new record takes its sort item through the display field sortitemvalue1, which
		// the plugin copies into sortitemvalue; a saved row keeps its own.
		if (saved.length == 0) {
			form.getModel().setValue("sortitemvalue1", sortItem);
		}
		form.getModel().setValue("maxserial", Long.valueOf(args[0]));
		// The table signer stores the row and the save returns true; the memory signer resets its
		// counter and cancels the save, so this prints false.
		System.out.println("save stored the record: " + form.invokeOperation("save"));
		System.out.println("notifications: " + form.notifications);
		System.out.println("returned to the list: " + form.returnedData + ", form closed: " + form.closed);
		for (DynamicObject record : BusinessDataServiceHelper.load(FORM, "id,maxserial",
				new QFilter("coderuleid", "=", ruleId).toArray())) {
			System.out.println("table holds: sort item " + record.get("sortitemvalue") + ", max serial " + record.get("maxserial"));
		}
		// Preview (true) reads without issuing, so after saving max serial N with step 1 this
		// prints N + 1.
		System.out.println("signer's next serial for " + sortItem + ": "
				+ CodeRuleSignerFactory.newInstance(info).signerNumber(info, entry, sortItem, true));
		System.out.println("log: " + ServiceFactory.LOGS);
	}
}

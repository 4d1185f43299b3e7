/*
 * Stores each maximum in one bos_coderule_maxserial row per rule and sort item, the same rows the
 * max-serial form edits. A count issued here therefore shows up in the form, and a value saved
 * there drives the next number. Reset simply overwrites the row, or creates it.
 */
package kd.bos.coderule.adaptor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 以最大号表（bos_coderule_maxserial）计数的签发器
 */
public class TableCodeRuleSigner extends CodeRuleSigner {

	private static final String MAXSERIAL_ENTITY = "bos_coderule_maxserial";

	@Override
	public boolean isUseDB() {
		return true;
	}

	@Override
	public void reset(String ruleId, String sortItem, long serial) {
		setMaxSerial(ruleId, sortItem, serial);
	}

	@Override
	protected Long getMaxSerial(String ruleId, String sortItem) {
		DynamicObject record = find(ruleId, sortItem);
		// The value is parsed from its string form, so a stored Long and a typed String both work.
		return record == null ? null : Long.valueOf(record.getString("maxserial"));
	}

	@Override
	protected void setMaxSerial(String ruleId, String sortItem, long serial) {
		// Reads and then writes; when no row matches, it creates one with a rule reference loaded
		// from bos_coderule.
		DynamicObject record = find(ruleId, sortItem);
		if (record == null) {
			record = new DynamicObject(MAXSERIAL_ENTITY);
			record.set("coderuleid", BusinessDataServiceHelper.loadSingle(ruleId, "bos_coderule", "id,name"));
			record.set("sortitemvalue", sortItem);
		}
		record.set("maxserial", serial);
		BusinessDataServiceHelper.save(record);
	}

	private DynamicObject find(String ruleId, String sortItem) {
		QFilter filter = new QFilter("coderuleid", "=", ruleId).and("sortitemvalue", "=", sortItem);
		DynamicObject[] records = BusinessDataServiceHelper.load(MAXSERIAL_ENTITY, "id,maxserial", filter.toArray());
		// When several rows match, the first one is used.
		return records.length == 0 ? null : records[0];
	}
}

/*
 * Keeps the last issued serial per rule and sort item in one static map shared by every instance.
 * Counts issued through one factory call are therefore seen by later calls in the same JVM, but
 * they are kept nowhere else.
 */
package kd.bos.coderule.adaptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 在内存中计数的签发器（不是表模式）
 */
public class MemoryCodeRuleSigner extends CodeRuleSigner {

	/** the last serial issued, by rule id and sort item */
	private static final Map<String, Long> COUNTERS = new ConcurrentHashMap<>();

	@Override
	public boolean isUseDB() {
		return false;
	}

	/** 只能重置已使用的流水号依据 */
	@Override
	public void reset(String ruleId, String sortItem, long serial) {
		// Resetting a pair that never issued a number throws instead of creating a counter; the
		// form reports this as 流水号依据：x未使用 and refuses the save.
		if (getMaxSerial(ruleId, sortItem) == null) {
			throw new KDException(new ErrorCode("Signer error",
					ResManager.loadKDString("流水号依据：%s未使用。", "MemoryCodeRuleSigner_0", "bos-coderule")), sortItem);
		}
		setMaxSerial(ruleId, sortItem, serial);
	}

	@Override
	protected Long getMaxSerial(String ruleId, String sortItem) {
		// Keys join rule id and sort item with a slash, e.g. coderule-1/2026.
		return COUNTERS.get(ruleId + "/" + sortItem);
	}

	@Override
	protected void setMaxSerial(String ruleId, String sortItem, long serial) {
		COUNTERS.put(ruleId + "/" + sortItem, serial);
	}
}

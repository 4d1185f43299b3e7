/*
 * Issues sequence numbers per rule and sort item on top of two storage hooks that subclasses back
 * with a table or a memory map. signerNumber reads the current maximum, derives the next value
 * and, unless it is previewing, writes that value back.
 */
package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;

/**
 * 流水号签发器：按编码规则和流水号依据计数
 */
public abstract class CodeRuleSigner {

	/**
	 * 下一个流水号：最大号加一个步长，没有最大号时为初始值。preview 为 false 时签发该号。
	 */
	public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo entry, String sortItem, boolean preview) {
		Long maxSerial = getMaxSerial(codeRuleInfo.getId(), sortItem);
		// Example: initial 1, step 2 and maximum 3 give 5; with no maximum the result is 1.
		long next = maxSerial == null ? entry.getInitial() : maxSerial + entry.getStep();
		if (!preview) {
			setMaxSerial(codeRuleInfo.getId(), sortItem, next);
		}
		return next;
	}

	/** 是否以最大号表计数 */
	public abstract boolean isUseDB();

	/** 把计数重置为 serial */
	public abstract void reset(String ruleId, String sortItem, long serial);

	/** null when nothing was issued for the sort item */
	protected abstract Long getMaxSerial(String ruleId, String sortItem);

	protected abstract void setMaxSerial(String ruleId, String sortItem, long serial);
}

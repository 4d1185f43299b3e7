/*
 * Holds one segment's settings read from a rule entry row, fixed once built; the signer derives
 * serials from step and initial.
 */
package kd.bos.coderule.api;

/**
 * 编码规则分录：一个编码段
 */
public class CodeRuleEntryInfo {

	private final String attributeType;
	private final int step;
	/** 流水号的初始值 */
	private final long initial;

	public CodeRuleEntryInfo(String attributeType, int step, long initial) {
		this.attributeType = attributeType;
		this.step = step;
		this.initial = initial;
	}

	public String getAttributeType() {
		return attributeType;
	}

	public int getStep() {
		return step;
	}

	public long getInitial() {
		return initial;
	}
}

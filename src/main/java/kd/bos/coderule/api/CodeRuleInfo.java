/*
 * A rule as the signer sees it: the id keys its counts, and the entry list is kept as passed, not
 * copied.
 */
package kd.bos.coderule.api;

import java.util.List;

/**
 * 编码规则
 */
public class CodeRuleInfo {

	private final String id;
	private final boolean fast;
	private final List<CodeRuleEntryInfo> ruleEntry;

	public CodeRuleInfo(String id, boolean fast, List<CodeRuleEntryInfo> ruleEntry) {
		this.id = id;
		this.fast = fast;
		this.ruleEntry = ruleEntry;
	}

	public String getId() {
		return id;
	}

	public boolean isFast() {
		return fast;
	}

	public List<CodeRuleEntryInfo> getRuleEntry() {
		return ruleEntry;
	}
}

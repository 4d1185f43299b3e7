/*
 * Builds a CodeRuleInfo from the stored bos_coderule object and its ruleentry rows. It keeps the
 * result in a public map by id, which CodeRuleUtils.clearCache empties for the ids it is given.
 */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码规则缓存
 */
public class CodeRuleCache {

	/** the rules read so far, by id */
	public static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();

	public static CodeRuleInfo reloadCodeRuleById(String id) {
		// Always reads storage and replaces any cached entry; a missing rule returns null and
		// leaves the map as it was.
		DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(id, "bos_coderule", "id,isfast,ruleentry");
		if (codeRule == null) {
			return null;
		}
		List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();
		for (DynamicObject row : codeRule.getDynamicObjectCollection("ruleentry")) {
			// step and initial are parsed from their string form, so a non-numeric value throws
			// NumberFormatException.
			ruleEntry.add(new CodeRuleEntryInfo(row.getString("attributetype"), Integer.parseInt(row.getString("step")),
					Long.parseLong(row.getString("initial"))));
		}
		CodeRuleInfo codeRuleInfo = new CodeRuleInfo(id, codeRule.getBoolean("isfast"), ruleEntry);
		RULES.put(id, codeRuleInfo);
		return codeRuleInfo;
	}
}

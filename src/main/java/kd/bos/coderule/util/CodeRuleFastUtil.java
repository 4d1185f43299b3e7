/*
 * Returns a copy of a rule with the fast-code tag added to its name, e.g. rule becomes rule（快码）;
 * the stored rule keeps its name.
 */
package kd.bos.coderule.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class CodeRuleFastUtil {

	/** 复制编码规则并在名称上加快码标记，原对象不变 */
	public static DynamicObject getCloneAndAddFastTag(DynamicObject codeRule) {
		DynamicObject clone = codeRule.clone();
		clone.set("name", codeRule.getString("name")
				+ ResManager.loadKDString("（快码）", "CodeRuleFastUtil_0", "bos-coderule"));
		return clone;
	}
}

/*
 * One helper fills the display field sortitemvalue1 from the stored sort item; the other drops
 * rules from CodeRuleCache so the next reload reads them afresh.
 */
package kd.bos.coderule.util;

import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.entity.datamodel.IDataModel;

public class CodeRuleUtils {

	/** 把存储的流水号依据以可读形式显示在 sortitemvalue1 */
	public static void bindSortItem(IDataModel model) {
		model.setValue("sortitemvalue1", CommonUtil.convertSortItem((String) model.getValue("sortitemvalue")));
	}

	public static void clearCache(String[] codeRuleIds) {
		for (String id : codeRuleIds) {
			CodeRuleCache.RULES.remove(id);
		}
	}
}

/*
 * Turns a stored sort item into display text: a_split_b becomes a,b, and null or empty becomes an
 * empty string. The other helper is a plain property read.
 */
package kd.bos.coderule.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class CommonUtil {

	public static Object getDynamicObjProperties(DynamicObject obj, String name) {
		return obj.get(name);
	}

	/** 多个流水号依据以 _split_ 分隔，显示时以逗号连接 */
	public static String convertSortItem(String sortItemValue) {
		if (StringUtils.isEmpty(sortItemValue)) {
			return "";
		}
		return String.join(",", sortItemValue.split("_split_"));
	}
}

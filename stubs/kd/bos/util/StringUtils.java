// Stand-in for the host platform: string helpers.
package kd.bos.util;

public class StringUtils {

	public static boolean isNotEmpty(String value) {
		return kd.bos.dataentity.utils.StringUtils.isNotEmpty(value);
	}
}

// Stand-in for the host platform: the application of each form the host registered.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.Map;

public class BizAppServiceHelp {

	private static final Map<String, String> APP_IDS = new HashMap<>();

	public static void register(String formNum, String appId) {
		APP_IDS.put(formNum, appId);
	}

	public static String getAppIdByFormNum(String formNum) {
		return APP_IDS.get(formNum);
	}
}

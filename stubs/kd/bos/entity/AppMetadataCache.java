// Stand-in for the host platform: the applications the host registered, by number.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {

	private static final Map<String, AppInfo> APPS = new HashMap<>();

	public static void register(String appNumber, AppInfo appInfo) {
		APPS.put(appNumber, appInfo);
	}

	public static AppInfo getAppInfo(String appNumber) {
		return APPS.get(appNumber);
	}
}

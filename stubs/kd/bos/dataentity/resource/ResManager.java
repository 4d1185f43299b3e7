// Stand-in for the host platform: resource texts in one language, the text as given.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project) {
		return text;
	}
}

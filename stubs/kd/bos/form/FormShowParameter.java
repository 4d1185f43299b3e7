// Stand-in for the host platform: how a form was opened.
package kd.bos.form;

import java.util.Map;

public class FormShowParameter {

	private final String appId;
	private final Map<String, Object> customParams;

	public FormShowParameter(String appId, Map<String, Object> customParams) {
		this.appId = appId;
		this.customParams = customParams;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public String getAppId() {
		return appId;
	}
}

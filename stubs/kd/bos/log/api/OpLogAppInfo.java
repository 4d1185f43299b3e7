// Stand-in for the host platform: an operation log record with a status and texts from resources.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

	private String status;

	public void setOpName(String key, MultiLangEnumBridge opName) {
		setOpName(opName.loadKDString());
	}

	public void setOpDesc(MultiLangEnumBridge opDesc, Object... args) {
		setOpDescription(String.format(opDesc.loadKDString(), args));
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return super.toString() + " (status " + status + ")";
	}
}

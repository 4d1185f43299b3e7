// Stand-in for the host platform: the metadata of a form or entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {

	private final String bizappId;

	protected AbstractMetadata(String bizappId) {
		this.bizappId = bizappId;
	}

	public String getBizappId() {
		return bizappId;
	}
}

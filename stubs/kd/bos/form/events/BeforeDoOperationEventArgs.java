// Stand-in for the host platform: an operation about to run, which a plug-in may cancel.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}

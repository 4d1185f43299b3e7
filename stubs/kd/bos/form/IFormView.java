// Stand-in for the host platform: an open form, which keeps what it showed, returned, locked and closed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IFormView {

	/** "tip: text" or "error: text", in the order shown */
	public final List<String> notifications = new ArrayList<>();
	public final Set<String> lockedFields = new HashSet<>();
	public Object returnedData;
	public boolean closed;

	private final FormShowParameter formShowParameter;
	private final IFormView parentView;
	private final IPageCache pageCache = new IPageCache();
	private AbstractBasePlugIn plugIn;
	private IDataModel model;

	public IFormView(FormShowParameter formShowParameter, IFormView parentView) {
		this.formShowParameter = formShowParameter;
		this.parentView = parentView;
	}

	/**
	 * Opens a form from parentView, in the parent's application: the stored object pkValue, or a
	 * new one when pkValue is null.
	 */
	public static IFormView open(String formId, Object pkValue, AbstractBasePlugIn plugIn, IFormView parentView) {
		IFormView view = new IFormView(new FormShowParameter(parentView.getFormShowParameter().getAppId(), new HashMap<>()),
				parentView);
		view.plugIn = plugIn;
		plugIn.setView(view);
		view.model = new IDataModel(formId, pkValue, plugIn);
		EventObject e = new EventObject(view);
		if (pkValue == null) {
			plugIn.afterCreateNewData(e);
		} else {
			plugIn.afterLoadData(e);
		}
		plugIn.afterBindData(e);
		return view;
	}

	/** Runs an operation; a save that no plug-in cancels stores the form's object. */
	public boolean invokeOperation(String operateKey) {
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey) {
		});
		plugIn.beforeDoOperation(args);
		if (args.isCancel()) {
			return false;
		}
		if ("save".equals(operateKey)) {
			BusinessDataServiceHelper.save(model.getDataEntity());
		}
		plugIn.afterDoOperation(new AfterDoOperationEventArgs(operateKey));
		return true;
	}

	public IDataModel getModel() {
		return model;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public IFormView getParentView() {
		return parentView;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			if (enable) {
				lockedFields.remove(key);
			} else {
				lockedFields.add(key);
			}
		}
	}

	public void showTipNotification(String text) {
		notifications.add("tip: " + text);
	}

	public void showErrorNotification(String text) {
		notifications.add("error: " + text);
	}

	public void returnDataToParent(Object data) {
		returnedData = data;
	}

	public void close() {
		closed = true;
	}
}

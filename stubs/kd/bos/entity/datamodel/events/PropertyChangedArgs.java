// Stand-in for the host platform: the change of one field's value.
package kd.bos.entity.datamodel.events;

/**
 * getChangeSet always gives one entry holding the single old and new value, while the platform's
 * change set can hold several rows.
 */
public class PropertyChangedArgs {

	private final String name;
	private final Object oldValue;
	private final Object newValue;

	public PropertyChangedArgs(String name, Object oldValue, Object newValue) {
		this.name = name;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Property getProperty() {
		return new Property();
	}

	public ChangeData[] getChangeSet() {
		return new ChangeData[] { new ChangeData() };
	}

	public class Property {
		public String getName() {
			return name;
		}
	}

	public class ChangeData {
		public Object getOldValue() {
			return oldValue;
		}

		public Object getNewValue() {
			return newValue;
		}
	}
}

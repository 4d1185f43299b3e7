// Stand-in for the host platform: a business object, its values kept by property name.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

	private final Type type;
	private final State state = new State();
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(String entityName) {
		type = new Type(entityName);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(values.get(name));
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.get(name);
	}

	public Type getDataEntityType() {
		return type;
	}

	public State getDataEntityState() {
		return state;
	}

	/** A deep copy: rows and referenced objects are copied too. */
	@Override
	public DynamicObject clone() {
		DynamicObject copy = new DynamicObject(type.name);
		copy.state.fromDatabase = state.fromDatabase;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).clone();
			} else if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row.clone());
				}
				value = rows;
			}
			copy.values.put(entry.getKey(), value);
		}
		return copy;
	}

	public static class Type {
		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public static class State {
		private boolean fromDatabase;

		public boolean getFromDatabase() {
			return fromDatabase;
		}

		public void setFromDatabase(boolean fromDatabase) {
			this.fromDatabase = fromDatabase;
		}
	}
}

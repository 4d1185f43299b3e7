// Stand-in for the host platform: an in-memory store of business objects by entity name, handing out copies.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Keeps objects in static maps per entity, keyed by pk, and ignores selectProperties, so every
 * property comes back, unlike the platform's load of only the selected ones.
 */
public class BusinessDataServiceHelper {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		DynamicObject stored = table(entityName).get(pk);
		return stored == null ? null : copy(stored);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return query(entityName, filters).toArray(new DynamicObject[0]);
	}

	static DynamicObjectCollection query(String entityName, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject stored : table(entityName).values()) {
			if (Arrays.stream(filters).allMatch(filter -> filter.test(stored))) {
				rows.add(copy(stored));
			}
		}
		return rows;
	}

	/** The host's save: stores a copy of the object; a new one gets its id first. */
	public static void save(DynamicObject obj) {
		if (obj.getPkValue() == null) {
			obj.set("id", UUID.randomUUID().toString());
		}
		table(obj.getDataEntityType().getName()).put(obj.getPkValue(), obj.clone());
	}

	private static Map<Object, DynamicObject> table(String entityName) {
		return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
	}

	private static DynamicObject copy(DynamicObject stored) {
		DynamicObject copy = stored.clone();
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}
}

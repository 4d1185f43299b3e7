// Stand-in for the host platform: "=" conditions, joined with and, evaluated against stored objects.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[] { property, cp, value });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** A reference property matches by the referenced object's pk. */
	public boolean test(DynamicObject obj) {
		for (Object[] condition : conditions) {
			Object value = obj.get((String) condition[0]);
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			}
			// Any operator but "=" fails the match here, unlike the platform's QFilter.
			if (!"=".equals(condition[1]) || !Objects.equals(value, condition[2])) {
				return false;
			}
		}
		return true;
	}
}

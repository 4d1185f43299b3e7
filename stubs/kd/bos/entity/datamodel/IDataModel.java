// Stand-in for the host platform: the data model of an open form, over one business object.
package kd.bos.entity.datamodel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {

	private final DynamicObject dataEntity;
	private final AbstractBasePlugIn plugIn;
	/** reference fields and the entity each one refers to */
	private final Map<String, String> references = new HashMap<>();

	/**
	 * Reads the form's schema (formId.properties: field=default, or ->entity for a reference) and
	 * loads the stored object, or makes a new one with the defaults when pkValue is null.
	 */
	public IDataModel(String formId, Object pkValue, AbstractBasePlugIn plugIn) {
		this.plugIn = plugIn;
		Properties schema = new Properties();
		try (InputStream in = IDataModel.class.getResourceAsStream("/" + formId + ".properties")) {
			schema.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		dataEntity = pkValue == null ? new DynamicObject(formId)
				: BusinessDataServiceHelper.loadSingle(pkValue, formId, null);
		for (String field : schema.stringPropertyNames()) {
			String value = schema.getProperty(field);
			Object stored = dataEntity.get(field);
			if (value.startsWith("->")) {
				references.put(field, value.substring(2));
				dataEntity.set(field, resolve(field, stored instanceof DynamicObject ? ((DynamicObject) stored).getPkValue() : stored));
			} else if (pkValue == null) {
				dataEntity.set(field, value);
			}
		}
	}

	private Object resolve(String name, Object value) {
		String entity = references.get(name);
		if (entity == null || value == null || value instanceof DynamicObject) {
			return value;
		}
		return BusinessDataServiceHelper.loadSingle(value, entity, null);
	}

	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	public void setValue(String name, Object value) {
		Object oldValue = dataEntity.get(name);
		Object newValue = resolve(name, value);
		dataEntity.set(name, newValue);
		plugIn.propertyChanged(new PropertyChangedArgs(name, oldValue, newValue));
	}

	/** The stand-in host never asks to save on close, so it keeps no changed flag. */
	public void setDataChanged(boolean dataChanged) {
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}

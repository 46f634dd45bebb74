/*
 * Finds the field marked with JsonDB's @Id annotation and resolves its public get and set methods
 * by bean naming. It then reads and writes that id reflectively as an int, whether the field is a
 * String or an Integer. Callers check isValid first, because a class without an @Id field or
 * accessors leaves the methods null.
 */
package com.gardevik.etender.evaluation.dbupgrade;

import io.jsondb.annotation.Id;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JsonDBObjectIdMethod {
	private Method setterId = null;
	private Method getterId = null;
	private Class<?> idType = null;

	public JsonDBObjectIdMethod(Class<?> clazz) {
		initIdMethods(clazz);
	}

	public void setId(Object obj, int id) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (this.idType.equals(String.class))
			this.setterId.invoke(obj, new Object[] { String.valueOf(id) });
		else
			this.setterId.invoke(obj, new Object[] { Integer.valueOf(id) });
	}

	public void setId(Object obj, String id) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (this.idType.equals(String.class))
			this.setterId.invoke(obj, new Object[] { id });
	}

	/**
	 * A String id is parsed, so a non-numeric id throws NumberFormatException.
	 */
	public int getId(Object obj)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object value = this.getterId.invoke(obj, new Object[0]);
		if (this.idType.equals(String.class))
			return Integer.parseInt((String) value);
		return ((Integer) value).intValue();
	}

	public boolean isValid() {
		return (this.setterId != null) && (this.getterId != null);
	}

	private Field getIdField(Class<?> clazz) {
		Field ret = null;
		Field[] fs = clazz.getDeclaredFields();
		// Only the class's own declared fields are searched, not its superclasses, and the first
		// @Id field wins.
		for (Field f : fs) {
			if (f.getAnnotation(Id.class) != null) {
				ret = f;
				break;
			}
		}
		return ret;
	}

	private void initIdMethods(Class<?> clazz) {
		Field idField = getIdField(clazz);
		if (idField != null) {
			this.idType = idField.getType();
			String fieldName = idField.getName();
			// For a field named id this yields setId and getId, and the setter is looked up with
			// the field's exact type.
			fieldName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
			String setterMethodName = "set" + fieldName;
			String getterMethodName = "get" + fieldName;
			try {
				this.setterId = clazz.getMethod(setterMethodName, new Class[] { idField.getType() });
				this.getterId = clazz.getMethod(getterMethodName, new Class[0]);
			} catch (NoSuchMethodException | SecurityException e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Serializable record of one column's index, name, schema name, type codes, scale and default
 * value; only the name setter is public, so the other fields can be set only from this package or
 * subclasses.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.io.Serializable;

public class ColumnAttributes implements Serializable {

	private int index;
	private String name;
	/**
	 * Starts as an empty string, not null, until setSchemaName is called.
	 */
	private String schemaName = "";
	private int type;
	/**
	 * Starts at -1 rather than 0 and keeps that value until setDbtype is called.
	 */
	private int dbtype = -1;
	private int scale = 0;
	/**
	 * Stays null until setDefaultValue assigns a value.
	 */
	private Object defaultValue = null;

	public Object getDefaultValue() {
		return this.defaultValue;
	}

	protected void setDefaultValue(Object value) {
		this.defaultValue = value;
	}

	public int getDbtype() {
		return dbtype;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	protected String getSchemaName() {
		return schemaName;
	}

	public int getType() {
		return type;
	}

	protected void setDbtype(int value) {
		this.dbtype = value;
	}

	protected void setIndex(int value) {
		this.index = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	protected void setSchemaName(String value) {
		this.schemaName = value;
	}

	protected void setType(int value) {
		this.type = value;
	}

	/**
	 * @return Returns the scale.
	 */
	public int getScale() {
		return scale;
	}

	/**
	 * @param scale The scale to set.
	 */
	protected void setScale(int scale) {
		this.scale = scale;
	}
}

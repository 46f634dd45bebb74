/*
 * Pairs the inherited column list with a parallel list of values, one per column at the same
 * position, and reads or writes those values by index or by case-insensitive name. The typed
 * getters fetch the raw value and pass it to the static converters in DataColumn. Bounds are
 * checked against columns, not against datarow, so the caller must fill datarow with one entry per
 * column before any get or set.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.util.ArrayList;

public class DataRow extends DataColumn {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = -499641372828192824L;

	/**
	 * Values in column order. This class never creates the list, so the caller must assign it,
	 * e.g. from generateEmptyRow or from a row returned by generateDatas.
	 */
	public ArrayList datarow;

	public float getFloat(int index) {
		return DataColumn.floatValue(this.getValue(index));
	}

	public float getFloat(String name) {
		return DataColumn.floatValue(this.getValue(name));
	}

	public int getInt(int index) {
		return DataColumn.intValue(this.getValue(index));
	}

	public int getInt(String name) {
		return DataColumn.intValue(this.getValue(name));
	}

	public String getString(int index) {
		// A null value gives null, and any other value gives its toString result.
		return java.util.Objects.toString(this.getValue(index), null);
	}

	public String getString(String name) {
		return DataColumn.stringValue(this.getValue(name));
	}

	public String getClob(String name) {
		return DataColumn.stringValue(this.getValue(name));
	}

	public double getDouble(int index) {
		return DataColumn.doubleValue(this.getValue(index));
	}

	public double getDouble(String name) {
		return DataColumn.doubleValue(this.getValue(name));
	}

	public Object getValue(int index) {
		if (!this.testArray(this.columns, index))
			throw new RuntimeException("索引越界");
		return this.datarow.get(index);
	}

	public void setValue(int index, Object value) {
		if (!this.testArray(this.columns, index))
			throw new RuntimeException("索引越界");
		// Removing and then inserting at the same index keeps the size and order, e.g. index 2 of
		// [a,b,c,d] becomes [a,b,v,d].
		this.datarow.remove(index);
		this.datarow.add(index, value);
	}

	public Object getValue(String name) {
		if (this.columns == null) {
			throw new RuntimeException("没有匹配的列名");
		}

		int index = -1;
		for (int i = 0; i < this.columns.size(); i++) {
			String temName = ((ColumnAttributes) this.columns.get(i)).getName().toUpperCase();
			if (name.length() > 200)
				name = name.substring(0, 200);
			if (temName.length() > 200)
				temName = temName.substring(0, 200);
			// The second test is a prefix check: the lookup matches when "SUM(" plus the
			// upper-cased name starts with the column name, e.g. "price" finds "SUM(PRICE)".
			if (temName.equals(name.toUpperCase()) || ("SUM(" + name.toUpperCase() + ")").indexOf(temName.toUpperCase()) == 0) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			throw new RuntimeException("没有匹配的列名");
		}
		return this.datarow.get(index);
	}

	public void setValue(String name, Object value) {
		if (this.columns == null) {
			throw new RuntimeException("没有匹配的列名");
		}

		int index = -1;
		for (int i = 0; i < this.columns.size(); i++) {
			// Writes use only a plain case-insensitive match, without the 200-character cut or the
			// SUM( form that getValue(String) accepts.
			if (((ColumnAttributes) this.columns.get(i)).getName().toUpperCase().equals(name.toUpperCase())) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			throw new RuntimeException("没有匹配的列名");
		}
		this.datarow.remove(index);
		this.datarow.add(index, value);
	}

	public void setValue(String name, int value) {
		// The primitive overloads store Integer, Float or Double. A Float stored this way later
		// makes getInt, getFloat or getDouble throw, because the converters accept only Integer,
		// BigInteger and BigDecimal.
		this.setValue(name, new Integer(value));
	}

	public void setValue(int index, int value) {
		this.setValue(index, new Integer(value));
	}

	public void setValue(String name, float value) {
		this.setValue(name, new Float(value));
	}

	public void setValue(int index, float value) {
		this.setValue(index, new Float(value));
	}

	
	public void setValue(String name, double value) {
		this.setValue(name, new Double(value));
	}

	public void setValue(int index, double value) {
		this.setValue(index, new Double(value));
	}
}

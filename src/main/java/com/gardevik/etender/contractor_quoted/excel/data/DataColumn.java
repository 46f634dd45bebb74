/*
 * Keeps an ordered list of column descriptors and offers lookup by position or by name, plus
 * static helpers that turn numeric database values into Java primitives. Name lookups compare
 * upper-cased names, so they ignore case. getColumnsIndex and getColumns(String) throw when
 * nothing matches, while colIndexOf returns -1 and containColumn returns false. The list is
 * created lazily on the first addColumn, so each accessor checks it for null first. DataRow
 * extends this class, so a row shares its column layout with the values it holds.
 */
package com.gardevik.etender.contractor_quoted.excel.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DataColumn implements Serializable {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = -8161070861896390136L;

	/**
	 * ColumnAttributes in column order; null until the first addColumn, which columnCount reports
	 * as zero and getAllColumns as null.
	 */
	public ArrayList columns = null;

	/**
	 * 创建一个指定名称、类型和默认值的列
	 * @param name String 列名称
	 * @param type int 列类型
	 * @param defaultvalue Object 默认值
	 * @return ColumnAttributes
	 */
	protected ColumnAttributes newColumn(String name, int type, Object defaultvalue) {
		// Only builds the descriptor; the caller must still pass it to addColumn, and index,
		// dbtype and scale keep their defaults of 0, -1 and 0.
		ColumnAttributes column = new ColumnAttributes();
		column.setName(name);
		column.setType(type);
		column.setDefaultValue(defaultvalue);
		return column;
	}

	protected void addColumn(ColumnAttributes column) {
		if (this.columns == null)
			this.columns = new java.util.ArrayList();
		this.columns.add(column);
	}

	/**
	* 删除一个指定名称的列
	* @param name String 列名称,如果有支持多列相同列名，则默认第一次匹配
	*/
	protected void deleteColumn(String name) {
		// getColumnsIndex throws when no name matches, so the positional delete never receives -1;
		// a lookup of "price" can also remove a column named "SUM(PRICE)".
		int index = this.getColumnsIndex(name);
		this.deleteColumn(index);
	}

	/**
	 *
	 * @param index int ColumnIndex
	 */
	protected void deleteColumn(int index) {
		if (!this.testArray(columns, index))
			throw new RuntimeException("索引越界");
		this.columns.remove(index);

	}

	/**
	 * Returns false both for a null list and for an index outside 0 to size-1, so callers can
	 * report both cases as one out-of-range error.
	 */
	protected boolean testArray(java.util.ArrayList list, int index) {
		if (list == null)
			return false;
		if ((index < 0) || (index >= list.size()))
			return false;
		return true;
	}

	public int columnCount() {

		if (this.columns == null)
			return 0;
		return columns.size();
	}

	/**
	* 按照索引号返回指定的列
	* @param index int 列索引号
	* @return ColumnAttributes
	*/
	public ColumnAttributes getColumns(int index) {
		if (!this.testArray(columns, index))
			throw new RuntimeException("索引越界");
		return (ColumnAttributes) columns.get(index);
	}

	/**
	* 按照列名查找DataSet中对应的列，如果有相同的列名，则取第一个找
	* 到的列
	* @param name String
	* @return ColmnAttributes
	*/
	public ColumnAttributes getColumns(String name) {
		// getColumnsIndex throws when the list is null or no name matches, so get is never reached
		// with -1.
		return (ColumnAttributes) columns.get(this.getColumnsIndex(name));
	}

	/**
	* 根据指定的列名查找对应的列索引号
	* @param name String
	* @return int
	*/
	public int getColumnsIndex(String name) {
		if (this.columns == null) {
			throw new RuntimeException("没有匹配的列名");
		}

		int index = -1;
		for (int i = 0; i < this.columns.size(); i++) {
			String temName = ((ColumnAttributes) this.columns.get(i)).getName().toUpperCase();
			// 名称过长时只比较前200个字符
			if (name.length() > 200)
				name = name.substring(0, 200);
			if (temName.length() > 200)
				temName = temName.substring(0, 200);
			// Besides a plain match, a column whose name is the aggregate form also matches, e.g.
			// looking up "price" finds a column named "SUM(PRICE)"; the first match in list order
			// wins.
			if (temName.equals(name.toUpperCase()) || ("SUM(" + name.toUpperCase() + ")").equals(temName)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			throw new RuntimeException("没有匹配的列名");
		}
		return index;
	}

	/**
	  * 判断是否包含指定名称的列
	  * @param name String
	  * @return boolean
	  */
	public boolean containColumn(String name) {
		if (this.columns == null) {
			return false;
		}

		int index = -1;
		for (int i = 0; i < this.columns.size(); i++) {
			// Only a plain case-insensitive match counts here, without the 200-character cut or
			// the SUM( form, so this can return false for a name that getColumnsIndex would find.
			String temName = ((ColumnAttributes) this.columns.get(i)).getName();
			if (temName.toUpperCase().equals(name.toUpperCase())) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return false;
		}
		return true;
	}

	/**
	* 查找指定列的索引号，如果没有匹配的列名则返回-1
	* @param column String
	* @return int
	*/
	public int colIndexOf(String column) {
		int index = -1;
		if (this.columns != null) {
			for (int i = 0; i < this.columns.size(); i++) {
				// Same plain comparison as containColumn, but it reports the first matching
				// position instead of a boolean.
				if (((ColumnAttributes) this.columns.get(i)).getName().toUpperCase().equals(column.toUpperCase())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 *
	 * @return ColumnAttributes[]
	 */
	public ColumnAttributes[] getAllColumns() {
		if (this.columns == null)
			return null;
		// The array is new, but it holds the same descriptor objects as the list, so reordering
		// the array does not change column order.
		ColumnAttributes[] attr = new ColumnAttributes[this.columns.size()];
		for (int i = 0; i < this.columns.size(); i++) {
			attr[i] = (ColumnAttributes) this.columns.get(i);
		}
		return attr;
	}

	/**
	 * Null becomes 0, and BigDecimal drops its fraction, e.g. 3.7 gives 3. Any type other than the
	 * three checked, such as Long, Float or String, throws.
	 */
	public static final int intValue(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof java.math.BigInteger)
			return ((java.math.BigInteger) o).intValue();
		if (o instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) o).intValue();

		throw new RuntimeException("非法的数据类型" + o.getClass());

	}

	/**
	 * Accepts the same three types as intValue; a Float or Double value throws rather than
	 * converting.
	 */
	public static final float floatValue(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Integer)
			return ((Integer) o).floatValue();
		if (o instanceof java.math.BigInteger)
			return ((java.math.BigInteger) o).floatValue();
		if (o instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) o).floatValue();

		throw new RuntimeException("非法的数据类型" + o.getClass());

	}

	public static final double doubleValue(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Integer)
			return ((Integer) o).doubleValue();
		if (o instanceof java.math.BigInteger)
			return ((java.math.BigInteger) o).doubleValue();
		if (o instanceof java.math.BigDecimal)
			return ((java.math.BigDecimal) o).doubleValue();

		throw new RuntimeException("非法的数据类型" + o.getClass());

	}

	public static final String stringValue(Object o) {
		if (o == null)
			return "";
		return "";
	}
}

/*
 * Pairs a row number and column index with a style, which are fixed at construction, and a value
 * that can change.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 一个单元格: 页内的行号、列号(列信息中的下标), 样式和值
 */
public class RenderCell {

	private final int rowIndex;
	private final int colIndex;
	private final RenderStyle style;
	/**
	 * The only mutable field; it stays null until setValue is called.
	 */
	private Object value;

	public RenderCell(int rowIndex, int colIndex, RenderStyle style) {
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.style = style;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public RenderStyle getStyle() {
		return style;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * 数值型的值, 不是数值时为 null
	 */
	public Double getDouble() {
		// Only Number values convert, so text "12" returns null.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return null;
	}

	/**
	 * 值的文本, 没有值时为 null
	 */
	public String getString() {
		// A value of any type converts through toString.
		return value == null ? null : value.toString();
	}
}

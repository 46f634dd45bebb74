/*
 * Immutable data format for a cell: text, or a number with decimal places and percent, thousands
 * and negative flags. hashString joins the values into one key.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 单元格数据格式: 文本, 或带精度的数字(百分比、千分位、负数加括号)
 */
public class RenderFormatter {

	public enum Style {
		STRING,
		NUMBER
	}

	private final Style style;
	// 小数位数
	private final int accuracy;
	private final boolean percentage;
	private final boolean thousands;
	private final boolean negative;

	/**
	 * The numeric flags are stored for every style, including STRING.
	 */
	RenderFormatter(Style style, int accuracy, boolean percentage, boolean thousands, boolean negative) {
		this.style = style;
		this.accuracy = accuracy;
		this.percentage = percentage;
		this.thousands = thousands;
		this.negative = negative;
	}

	public Style getStyle() {
		return style;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public boolean isThousands() {
		return thousands;
	}

	public boolean isNegative() {
		return negative;
	}

	public String hashString() {
		// Two decimals with thousands separators give "N|NUMBER|2|false|true|false".
		return "N|" + style + "|" + accuracy + "|" + percentage + "|" + thousands + "|" + negative;
	}
}

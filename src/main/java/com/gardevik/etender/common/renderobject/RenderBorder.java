/*
 * Immutable border description, with a line style and a colour for each of the four sides.
 * hashString joins all eight values into one text key.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 单元格边框(左、上、右、下的线型和颜色)
 */
public class RenderBorder {

	public enum Style {
		NONE,
		THIN,
		MEDIUM
	}

	/**
	 * Black, as "#RRGGBB" text.
	 */
	public static final String DEFAULT_COLOR = "#000000";

	private final Style left;
	private final Style top;
	private final Style right;
	private final Style bottom;
	private final String leftColor;
	private final String topColor;
	private final String rightColor;
	private final String bottomColor;

	/**
	 * Parameter order is the four styles (left, top, right, bottom), then the four colours in that
	 * same order.
	 */
	RenderBorder(Style left, Style top, Style right, Style bottom, String leftColor, String topColor,
			String rightColor, String bottomColor) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.leftColor = leftColor;
		this.topColor = topColor;
		this.rightColor = rightColor;
		this.bottomColor = bottomColor;
	}

	public Style getLeft() {
		return left;
	}

	public Style getTop() {
		return top;
	}

	public Style getRight() {
		return right;
	}

	public Style getBottom() {
		return bottom;
	}

	public String getLeftColor() {
		return leftColor;
	}

	public String getTopColor() {
		return topColor;
	}

	public String getRightColor() {
		return rightColor;
	}

	public String getBottomColor() {
		return bottomColor;
	}

	public String hashString() {
		// All eight values go into the key, so borders differing in any one side give different
		// keys, for example "B|THIN|THIN|NONE|NONE|#000000|...".
		return "B|" + left + "|" + top + "|" + right + "|" + bottom + "|"
				+ leftColor + "|" + topColor + "|" + rightColor + "|" + bottomColor;
	}
}

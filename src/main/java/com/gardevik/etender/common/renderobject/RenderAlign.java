/*
 * Immutable alignment settings for a cell. hashString turns them into a text key.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 单元格对齐方式
 */
public class RenderAlign {

	public enum HorizontalStyle {
		LEFT,
		CENTER,
		RIGHT
	}

	public enum VerticalStyle {
		TOP,
		CENTER,
		BOTTOM
	}

	private final HorizontalStyle horizontal;
	private final VerticalStyle vertical;
	private final boolean wrapText;

	/**
	 * Package-private, so instances are created only inside this package.
	 */
	RenderAlign(HorizontalStyle horizontal, VerticalStyle vertical, boolean wrapText) {
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.wrapText = wrapText;
	}

	public HorizontalStyle getHorizontal() {
		return horizontal;
	}

	public VerticalStyle getVertical() {
		return vertical;
	}

	// 自动换行
	public boolean isWrapText() {
		return wrapText;
	}

	public String hashString() {
		// Gives, for example, "A|CENTER|TOP|true"; the "A" prefix marks an alignment part.
		return "A|" + horizontal + "|" + vertical + "|" + wrapText;
	}
}

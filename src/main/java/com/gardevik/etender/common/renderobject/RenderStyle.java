/*
 * Holds one immutable cell style made of five parts (font, border, formatter, align, background)
 * and builds its cache key by joining each part's hashString with "#". The package-private
 * constructor and the static hashString let RenderStyleCache compute a key before any RenderStyle
 * exists, so one key maps to one shared object.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 单元格样式: 字体、边框、格式、对齐、背景的组合; 由 RenderStyleCache 创建和复用
 */
public class RenderStyle {

	private final RenderFont font;
	private final RenderBorder border;
	private final RenderFormatter formatter;
	private final RenderAlign align;
	private final RenderBackgrand backgrand;

	RenderStyle(RenderFont font, RenderBorder border, RenderFormatter formatter, RenderAlign align,
			RenderBackgrand backgrand) {
		this.font = font;
		this.border = border;
		this.formatter = formatter;
		this.align = align;
		this.backgrand = backgrand;
	}

	public RenderFont getFont() {
		return font;
	}

	public RenderBorder getBorder() {
		return border;
	}

	public RenderFormatter getFormatter() {
		return formatter;
	}

	public RenderAlign getAlign() {
		return align;
	}

	public RenderBackgrand getBackgrand() {
		return backgrand;
	}

	public String hashString() {
		return hashString(font, border, formatter, align, backgrand);
	}

	static String hashString(RenderFont font, RenderBorder border, RenderFormatter formatter, RenderAlign align,
			RenderBackgrand backgrand) {
		// The key order is fixed as font#border#formatter#align#background; a null part makes this
		// throw NullPointerException.
		return font.hashString() + "#" + border.hashString() + "#" + formatter.hashString() + "#"
				+ align.hashString() + "#" + backgrand.hashString();
	}
}

/*
 * Interns style parts: each getter builds a candidate object, takes its hashString, and returns
 * whatever object is already stored under that key, so callers get one shared instance per
 * distinct definition. The six ConcurrentHashMap fields let several threads ask at once;
 * computeIfAbsent keeps the first instance when two threads race, and the losing candidate is
 * dropped. getStyle keys a style on its parts' hashStrings, so a later call with equal but
 * distinct part objects gets back the style holding the first call's parts.
 */
package com.gardevik.etender.common.renderobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

/**
 * 样式缓存: 相同定义的字体、边框、格式、对齐、背景和样式只创建一个对象(按 hashString 复用)
 */
public class RenderStyleCache {

	private final Map<String, RenderFont> fonts = new ConcurrentHashMap<>();
	private final Map<String, RenderBorder> borders = new ConcurrentHashMap<>();
	private final Map<String, RenderFormatter> formatters = new ConcurrentHashMap<>();
	private final Map<String, RenderAlign> aligns = new ConcurrentHashMap<>();
	private final Map<String, RenderBackgrand> backgrands = new ConcurrentHashMap<>();
	private final Map<String, RenderStyle> styles = new ConcurrentHashMap<>();

	public RenderFont getFont(String name, int size, String color, boolean bold, boolean italic, boolean underline) {
		RenderFont font = new RenderFont(name, size, color, bold, italic, underline);
		// The candidate is always built, even on a hit; the lambda stores it only when the key is
		// new, so a repeated call returns the earlier object and discards this one.
		return fonts.computeIfAbsent(font.hashString(), k -> font);
	}

	public RenderFormatter getStringFormatter() {
		// A plain-text formatter has accuracy 0 and all number flags false, so every call maps to
		// the same key and object.
		RenderFormatter formatter = new RenderFormatter(RenderFormatter.Style.STRING, 0, false, false, false);
		return formatters.computeIfAbsent(formatter.hashString(), k -> formatter);
	}

	/**
	 * @param accuracy   小数位数
	 * @param percentage 百分比
	 * @param thousands  千分位
	 * @param negative   负数用括号
	 */
	public RenderFormatter getNumberFormatter(int accuracy, boolean percentage, boolean thousands, boolean negative) {
		RenderFormatter formatter = new RenderFormatter(RenderFormatter.Style.NUMBER, accuracy, percentage, thousands,
				negative);
		return formatters.computeIfAbsent(formatter.hashString(), k -> formatter);
	}

	public RenderBorder getBorder(RenderBorder.Style left, RenderBorder.Style top, RenderBorder.Style right,
			RenderBorder.Style bottom) {
		// All four sides get RenderBorder.DEFAULT_COLOR.
		return getBorder(left, top, right, bottom, RenderBorder.DEFAULT_COLOR, RenderBorder.DEFAULT_COLOR);
	}

	/**
	 * 上、下边框用指定颜色, 左、右边框为默认颜色
	 */
	public RenderBorder getBorder(RenderBorder.Style left, RenderBorder.Style top, RenderBorder.Style right,
			RenderBorder.Style bottom, String topColor, String bottomColor) {
		// The constructor takes the four styles, then colours in left, top, right, bottom order;
		// only the top and bottom colours come from the caller.
		RenderBorder border = new RenderBorder(left, top, right, bottom, RenderBorder.DEFAULT_COLOR, topColor,
				RenderBorder.DEFAULT_COLOR, bottomColor);
		return borders.computeIfAbsent(border.hashString(), k -> border);
	}

	public RenderAlign getAlign(RenderAlign.HorizontalStyle horizontal, RenderAlign.VerticalStyle vertical,
			boolean wrapText) {
		RenderAlign align = new RenderAlign(horizontal, vertical, wrapText);
		return aligns.computeIfAbsent(align.hashString(), k -> align);
	}

	/**
	 * @param color "#RRGGBB"; null 或空串表示无背景色
	 */
	public RenderBackgrand getBackgrand(String color) {
		// Null and empty colour both become null, so they share one cache entry.
		RenderBackgrand backgrand = new RenderBackgrand(StringUtils.isEmpty(color) ? null : color);
		return backgrands.computeIfAbsent(backgrand.hashString(), k -> backgrand);
	}

	public RenderStyle getStyle(RenderFont font, RenderBorder border, RenderFormatter formatter, RenderAlign align,
			RenderBackgrand backgrand) {
		// The key comes straight from the parts, so a lookup never builds a RenderStyle; a new one
		// is made only when the key is absent.
		String key = RenderStyle.hashString(font, border, formatter, align, backgrand);
		return styles.computeIfAbsent(key, k -> new RenderStyle(font, border, formatter, align, backgrand));
	}
}

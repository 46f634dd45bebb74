package com.gardevik.etender.common.renderobject;

/**
 * 单元格背景色, color 为 "#RRGGBB", null 表示无填充
 */
public class RenderBackgrand {

	private final String color;

	RenderBackgrand(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public String hashString() {
		// A null color gives "G|null".
		return "G|" + color;
	}
}

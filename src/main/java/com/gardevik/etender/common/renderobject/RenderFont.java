/*
 * Immutable font settings for a cell. hashString joins all six values into one text key.
 */
package com.gardevik.etender.common.renderobject;

/**
 * 单元格字体
 */
public class RenderFont {

	private final String fontName;
	private final short fontSize;
	private final String color;
	private final boolean bold;
	private final boolean italic;
	private final boolean underline;

	RenderFont(String fontName, int fontSize, String color, boolean bold, boolean italic, boolean underline) {
		this.fontName = fontName;
		// The int is narrowed to short, so values beyond the short range wrap: 70000 becomes 4464.
		this.fontSize = (short) fontSize;
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
	}

	public String getFontName() {
		return fontName;
	}

	// 字号(磅)
	public short getFontSize() {
		return fontSize;
	}

	public String getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public String hashString() {
		// Gives, for example, "F|Arial|10|#000000|true|false|false".
		return "F|" + fontName + "|" + fontSize + "|" + color + "|" + bold + "|" + italic + "|" + underline;
	}
}

/*
 * Converts render style descriptions into Apache POI cell styles, fonts, number formats and
 * colours, caching each by the render object's hashString() or by its colour string. Equal
 * descriptions therefore share one workbook object rather than each creating its own. getCellStyle
 * is the entry point: on a cache miss, createCellStyle builds the style and reuses the font,
 * format and colour caches. Border styles and colours, font colours and alignments go through
 * small fixed mappings. Background colours are set as XSSF colours, so the workbook's styles must
 * be XSSF styles.
 */
package com.gardevik.etender.common.excel;

import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderFont;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class ExcelCellStyleHelper {
	private Workbook workbook;
	private DataFormat dataFormat;
	
	/**
	 * Caches live as long as this helper and are shared by every sheet that uses it, keyed by
	 * hashString() or, for colours, by the raw colour string.
	 */
	private Map<String, Font> fontList = Maps.newHashMap();
	private Map<String, CellStyle> styleList = Maps.newHashMap();
	private Map<String, Short> formatterList = Maps.newHashMap();
	private Map<String, XSSFColor> colorList = Maps.newHashMap();

	
	/**
	 * Only these exact strings, case included, are accepted for font and border colours; for
	 * example "#66c9f0" must be lowercase and "#ff0000" is not a key.
	 */
	private final static HashMap<String, IndexedColors> inedexColorList = new HashMap<String, IndexedColors>();

	static {
		inedexColorList.put("#000000", IndexedColors.BLACK);
		inedexColorList.put("#FF0000", IndexedColors.RED);
		inedexColorList.put("#008000", IndexedColors.GREEN);
		inedexColorList.put("#0000FF", IndexedColors.BLUE);
		inedexColorList.put("#FFFF00", IndexedColors.YELLOW);
		inedexColorList.put("#C0C0C0", IndexedColors.GREY_25_PERCENT);
		inedexColorList.put("#66c9f0", IndexedColors.SKY_BLUE);
	}

	public ExcelCellStyleHelper(Workbook workbook) {
		this.workbook = workbook;
		// One DataFormat per workbook; getFormat on it returns the index for a format string and
		// registers the string if it is new.
		dataFormat = this.workbook.createDataFormat();
	}
	
	public CellStyle getCellStyle(RenderStyle renderStyle) {
		// Two RenderStyles with the same hashString() get the same CellStyle, so a caller changing
		// a returned style changes it for every cell that shares it.
		return styleList.computeIfAbsent(renderStyle.hashString(), k -> createCellStyle(renderStyle));
	}

	private CellStyle createCellStyle(RenderStyle renderStyle) {
		CellStyle excelStyle = workbook.createCellStyle();
		
		RenderFont renderFont = renderStyle.getFont();
		Font excelFont = fontList.computeIfAbsent(renderFont.hashString(), k -> createCellFont(renderFont));
		excelStyle.setFont(excelFont);
		
		RenderBorder renderBorder = renderStyle.getBorder();
		excelStyle.setBorderLeft(getBorderStyle(renderBorder.getLeft()));
		excelStyle.setBorderTop(getBorderStyle(renderBorder.getTop()));
		excelStyle.setBorderRight(getBorderStyle(renderBorder.getRight()));
		excelStyle.setBorderBottom(getBorderStyle(renderBorder.getBottom()));
		// Border colours go through the indexed palette, while the background below uses a full
		// RGB colour.
		excelStyle.setLeftBorderColor(getIndexColor(renderBorder.getLeftColor()));
		excelStyle.setTopBorderColor(getIndexColor(renderBorder.getTopColor()));
		excelStyle.setRightBorderColor(getIndexColor(renderBorder.getRightColor()));
		excelStyle.setBottomBorderColor(getIndexColor(renderBorder.getBottomColor()));
		
		RenderFormatter renderFormatter = renderStyle.getFormatter();
		// The cached value is a boxed Short from createDataFormat; equal formatter descriptions
		// reuse one format index.
		short excelFormatter = formatterList.computeIfAbsent(renderFormatter.hashString(), k -> createDataFormat(renderFormatter)).shortValue();
		excelStyle.setDataFormat(excelFormatter);
		
		RenderAlign renderAlign = renderStyle.getAlign();
		excelStyle.setAlignment(getHorizontalAlign(renderAlign.getHorizontal()));
		excelStyle.setVerticalAlignment(getVerticalAlign(renderAlign.getVertical()));
		excelStyle.setWrapText(renderAlign.isWrapText());
		
		RenderBackgrand renderBackgrand = renderStyle.getBackgrand();
		String backgrandColor = renderBackgrand.getColor();
		// With no background colour, the style keeps POI's default with no fill.
		if (backgrandColor != null) {
			// Casting assumes the workbook produces XSSF styles, which SXSSF and XSSF workbooks
			// do.
			XSSFCellStyle xs = (XSSFCellStyle)excelStyle;
			// Color.decode parses strings such as "#C0C0C0" into RGB, so any hex colour works
			// here, not just the palette keys.
			XSSFColor color = colorList.computeIfAbsent(backgrandColor, k -> new XSSFColor(Color.decode(backgrandColor)));
			xs.setFillForegroundColor(color);
			xs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}

		return excelStyle;
	}

	private Font createCellFont(RenderFont renderFont) 
	{
		Font excelFont = workbook.createFont();
		excelFont.setFontName(renderFont.getFontName());
		excelFont.setFontHeightInPoints(renderFont.getFontSize());
		excelFont.setColor(getIndexColor(renderFont.getColor()));
		excelFont.setBold(renderFont.isBold());
		excelFont.setItalic(renderFont.isItalic());
		// When underline is off, no underline is set and the font keeps its default.
		if (renderFont.isUnderline()) {
			excelFont.setUnderline(Font.U_SINGLE);
		}
		return excelFont;
	}

	private short createDataFormat(RenderFormatter renderFormatter) {
		// "@" is the Excel text format, used for every style other than NUMBER.
		String format = "@";
		if (renderFormatter.getStyle() == RenderFormatter.Style.NUMBER) {
			format = getNumberFormatter(renderFormatter);
		}
		return dataFormat.getFormat(format);
	}

	/**
	 * Example: accuracy 2, thousands on, negative on, percentage off gives "0.00", then
	 * "##,##0.00", then "##,##0.00_);(##,##0.00)".
	 */
	private String getNumberFormatter(RenderFormatter renderFormatter) {
		String format = "0";
		if (renderFormatter.getAccuracy() > 0) {
			format += ".";
			StringBuilder bld = new StringBuilder();
			for (int i = 0; i < renderFormatter.getAccuracy(); ++i) {
				bld.append("0");
			}
			format += bld.toString();
		}
		
		if (renderFormatter.isThousands()) {
			format = "##,##" + format;
		}
		// With percentage and negative both set, the "%" is added before the copy is made, so
		// accuracy 0 gives "0%_);(0%)". With neither set, "0" becomes "0_ ".
		if (renderFormatter.isPercentage() && renderFormatter.isNegative()) {
			format += "%";
			format += "_);(" + format + ")";
		} else if (renderFormatter.isPercentage() && !renderFormatter.isNegative()) {
			format += "%";
		} else if (!renderFormatter.isPercentage() && renderFormatter.isNegative()) {
			format += "_);(" + format + ")";
		} else {
			format += "_ ";	
		}
		return format;
	}

	/**
	 * Public because ExcelSheet.setBorder also uses it; any style other than NONE, THIN or MEDIUM
	 * becomes no border.
	 */
	public BorderStyle getBorderStyle(RenderBorder.Style renderStyle) {
		BorderStyle excelStyle;
		switch (renderStyle) {
		case NONE:
			excelStyle = BorderStyle.NONE;
			break;
		case THIN:
			excelStyle = BorderStyle.THIN;
			break;
		case MEDIUM:
			excelStyle = BorderStyle.MEDIUM;
			break;
		default:
			excelStyle = BorderStyle.NONE;
		}
		return excelStyle;
	}
	
	private HorizontalAlignment getHorizontalAlign(RenderAlign.HorizontalStyle renderStyle) {
		HorizontalAlignment excelStyle;
		switch (renderStyle) {
		case LEFT:
			excelStyle = HorizontalAlignment.LEFT;
			break;
		case CENTER:
			excelStyle = HorizontalAlignment.CENTER;
			break;
		case RIGHT:
			excelStyle = HorizontalAlignment.RIGHT;
			break;
		// Unlisted horizontal values fall back to centred.
		default:
			excelStyle = HorizontalAlignment.CENTER;
		}
		return excelStyle;
	}
	
	private VerticalAlignment getVerticalAlign(RenderAlign.VerticalStyle renderStyle) {
		VerticalAlignment excelStyle;
		switch (renderStyle) {
		case TOP:
			excelStyle = VerticalAlignment.TOP;
			break;
		case CENTER:
			excelStyle = VerticalAlignment.CENTER;
			break;
		case BOTTOM:
			excelStyle = VerticalAlignment.BOTTOM;
			break;
		default:
			// Unlisted vertical values fall back to centred.
			excelStyle = VerticalAlignment.CENTER;
		}
		return excelStyle;
	}

	/**
	 * Returns the palette index for one of the exact keys in the colour table.
	 */
	private short getIndexColor(String renderColor) {
		return inedexColorList.get(renderColor).index;
	}
}

/*
 * Builds Apache POI cell styles, cells, row heights and column widths for spreadsheet reports.
 * Nearly every style factory starts from defaultStyle (Arial 10pt black, centred both ways) and
 * adds borders, a bold, underlined or italic font, wrapping or a solid fill. Fills go through
 * setForegroundColor, which parses one of the hex colour constants with Color.decode and casts the
 * style to XSSFCellStyle, so any style with a fill needs an XSSF workbook. Each factory call adds
 * a new font and a new style to the workbook. Reusing a returned style across many cells keeps the
 * workbook's style table small. Column widths come from fixed per-index tables in setColumnWidth
 * and setColumnWidthForQuote, and from the report-type maps reached through getWidthByReportType
 * in setColumnWidthForSubmission.
 */
package com.gardevik.etender.common.excel;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so there is no per-instance state; the only shared state is the public
 * static maps and the colNames array.
 */
public class POIUtil {

	/**
	 * Only fractionalPart writes to this logger, and it logs each computed fraction at info level.
	 */
	private static Logger logger = LoggerFactory.getLogger(POIUtil.class);
	public static final int HEADER_ROW = 3;
	/**
	 * The colour constants are "#rrggbb" strings that setForegroundColor passes to Color.decode. A
	 * new constant in the same '#' plus six hex digit form parses the same way; a string
	 * Color.decode cannot parse makes it throw NumberFormatException.
	 */
	public final static String DEFAULT_FG_COLOR = "#ffffff";
	public final static String ADOPTED_FG_COLOR = "#fcffd2";
	public final static String PTE_FG_COLOR = "#e9e9e9";
	public final static String SUPPLIER_FG_COLOR = "#c1c1c1";
	public final static String SUPPLIER_FG_COLOR2 = "#A9A9A9";
	public final static String HEADER_FG_COLOR = "#ceffff";
	
	public final static String SUM_FG_COLOR = "#bdd9ef";
	public final static String SUM_FG_COLOR2 = "#D3D3D3";
	
	/**
	 * Despite its leading '#', this is a number format and not a colour: grouped thousands with no
	 * decimals, so 1234567 shows as 1,234,567. The integer styles pass it to
	 * HSSFDataFormat.getBuiltinFormat.
	 */
	public final static String SEPARATOR = "#,##0";
	public final static String BILL_COLOR = "#ffe8a1";
	public final static String ATTENTION = "#FFC000";
	public final static String UNQUOTED = "#fe9770";
	public final static String HIGHEST_COLOR = "#ff0000";
	public final static String MINIMUM_COLOR = "#60b820";
	
	/**
	 * Up and down arrow glyphs; highestStyle and minimumStyle set their font to ARROW_FONTNAME at
	 * 12pt.
	 */
	public final static String HIGHEST_VALUE = "↑";
	public final static String MINIMUM_VALUE = "↓";
	public final static String ARROW_FONTNAME= "Times New Roman";
	
	public final static String AI_BILL_COLOR="#fff6e6"; 
	/**
	 * Holds the same hex value as SUM_FG_COLOR, but it is a separate constant, so changing one
	 * leaves the other as it is.
	 */
	public final static String AI_RANK_COLOR="#bdd9ef";
	
	/**
	 * The array order is the match priority in setColumnWidthForSubmission. The first entry found
	 * anywhere in the lowercased column title wins, so "sn" is tested before every other name.
	 */
	public static String[] colNames = { "sn", "description", "qty", "remark", "amount","Page No.", "unit", "rate", "type", "difference"};
	/**
	 * The widths in this map and in the maps below are counted in characters.
	 * setColumnWidthForSubmission converts a width to POI units as width*256+184, so description
	 * 70 becomes 18104. A key is only found when it is spelled exactly as the matching colNames
	 * entry.
	 */
	public static Map<String, Integer> sectionMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 70);
			put("qty", 12);
			put("remark", 15);
			put("amount",19);
		}
	};
	/**
	 * chapterMap and finalMap hold the same entries, but they are separate objects, so editing one
	 * leaves the other unchanged.
	 */
	public static Map<String, Integer> chapterMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 56);
			put("Page No.",14);
			put("qty", 12);
			put("remark", 15);
			put("amount",19);
		}
	};
	public static Map<String, Integer> finalMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 56);
			put("Page No.",14);
			put("qty", 12);
			put("remark", 15);
			put("amount",19);
		}
	};
	/**
	 * getWidthByReportType registers this one object under report types 2 and 7 to 11, so a change
	 * here affects all six types.
	 */
	public static Map<String, Integer> billItemMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 56);
			put("unit",6);
			put("type",8);
			put("qty", 10);
			put("remark", 15);
			put("rate",12);
			put("amount",12);
			put("difference",19);
		}
	};
	/**
	 * This map differs from startUpCollMap only in its extra difference column.
	 */
	public static Map<String, Integer> startUpMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 70);
			put("remark", 15);
			put("amount",19);
			put("difference",19);
		}
	};
	public static Map<String, Integer> startUpCollMap = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 1L;
		{
			put("sn",6);
			put("description", 70);
			put("remark", 15);
			put("amount",19);
		}
	};
	
	/**
	 * Maps a report type number to its width table. Type 6 has no entry.
	 * setColumnWidthForSubmission turns types 18 and above into 2 before the lookup, so types 6
	 * and 12 to 17, and negative types, fall back to the default width. The map and its tables are
	 * public and mutable, so a change made at runtime is seen by every later lookup.
	 */
	public static final Map<Integer, Map<String, Integer>> getWidthByReportType = 
			new HashMap<Integer, Map<String, Integer>>(){
				private static final long serialVersionUID = 1L;
				{
					put(0,startUpMap);
					put(1,startUpCollMap);
					put(2,billItemMap);
					put(7,billItemMap);
					put(8,billItemMap);
					put(9,billItemMap);
					put(10,billItemMap);
					put(11,billItemMap);
					 put(3,sectionMap);
					put(4,chapterMap);
					put(5,finalMap);
				}
			};

	/**
	 * Returns the number of digits after the decimal point, with a minimum of 1.
	 * BigDecimal.valueOf uses the double's shortest decimal string. So 12.345 leaves remainder
	 * 0.345 with scale 3, giving 3; 12.0 leaves 0.0 with scale 1, giving 1; -2.75 leaves -0.75,
	 * which abs turns into 0.75, giving 2.
	 */
	public static int fractionalPart(double d) {
		BigDecimal fraction = BigDecimal.valueOf(d).remainder(BigDecimal.ONE).abs();
		logger.info("fraction={}", fraction.toPlainString());
		// Math.max keeps the result at least 1, so a value whose remainder has scale 0 still
		// reports one decimal place.
		return Math.max(fraction.scale(), 1);
	}

	/**
	 * Returns the length of the string form of the truncated value, not the value itself. For
	 * finite values String.valueOf of a double always includes ".0" or an exponent. So 123.45
	 * gives "123.0" (5), -12.5 gives "-12.0" (5), and 12345678.9 gives "1.2345678E7" (11).
	 */
	public static int integralPart(double d) {
		// Java's % on doubles keeps the sign of d, so subtracting the remainder truncates toward
		// zero instead of flooring: -12.5 % 1 is -0.5, which leaves -12.0.
		double fraction = d % 1;
		double integralPart = d - fraction;
		return String.valueOf(integralPart)
				.length();
	}
	/*
	 * wrap text in the row, for long bill_item_desc
	 * 
	 */
	public static void changeRowStyle(Row row) {
		// Creates a new style on each call. Wrapping is the only property set, so this row default
		// carries none of defaultStyle's font or centring.
		CellStyle style = row.getSheet()
				.getWorkbook()
				.createCellStyle();
		style.setWrapText(true);
		row.setRowStyle(style);
	}

	/*
	 * set default cell style
	 * 
	 * @return CellStyle
	 */
	public static CellStyle defaultStyle(Workbook wb) {
		// This is the base that the other factories build on. Each call creates one font and one
		// style, and later factories that call setFont leave this font in the workbook unused by
		// their style.
		Font f = wb.createFont();
		f.setFontName("Arial");
		f.setFontHeightInPoints((short) 10);
		f.setColor(IndexedColors.BLACK.getIndex());
		CellStyle style = wb.createCellStyle();
		style.setFont(f);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}

	/*
	 * row height for long text, based on a fixed column width of 49 characters
	 * 
	 * @param contentLen text length
	 */
	public static void changeRowHeight(Row row, int columIndex, int contentLen) {
		// Assumes a column about 49 characters wide, so each 49 characters of text count as one
		// line of the sheet's default height.
		int columnFixWidth = 49;
		// An empty or negative length leaves the row height unchanged.
		if (contentLen <= 0)
			return;
		int times = contentLen / columnFixWidth;
		// Text shorter than 49 characters fits on one line, so the row keeps whatever height it
		// already has.
		if (times <= 0)
			return;
		// A partial last line rounds up: 100 characters give 2 full lines plus 2 characters, so
		// times becomes 3.
		if ((contentLen % columnFixWidth) != 0) {
			times += 1;
		}
		// The new height is a multiple of the sheet default, not of the row's current height: with
		// a 15pt default, 3 lines give 45pt.
		row.setHeightInPoints((times * row.getSheet()
				.getDefaultRowHeightInPoints()));
	}

	/*
	 * change cell background color -- current is for supplier
	 * 
	 * @param wb XSSFWorkbook
	 * 
	 * @param colorNm FG HEX Color
	 * 
	 * @return CellStyle
	 */
	public static CellStyle changeStyle(Workbook wb, String colorNm) {
		// Builds a default style with a solid fill of colorNm, so the workbook must be XSSF and
		// colorNm must be a string Color.decode can parse.
		CellStyle cs = defaultStyle(wb);
		setForegroundColor(cs, colorNm);
		return cs;
	}

	/*
	 * create cell
	 * 
	 * @param Row row
	 * 
	 * @param colIndex column index
	 * 
	 * @param content cell value
	 * 
	 * @return XSSFCell
	 */
	public static Cell createCell(Row row, int colIndex, String content) {
		// Stores the content as a string cell even when it holds digits, so number formats such as
		// SEPARATOR do not act on it.
		Cell c = row.createCell(colIndex);
		c.setCellValue(content);
		return c;
	}
	
	/*
	 * create cell
	 * 
	 * @param Row row
	 * 
	 * @param colIndex column index
	 * 
	 * @param content cell value
	 * 
	 * @return XSSFCell
	 */
	public static Cell createCell(Row row, int colIndex, String content, String colorNm) {
		// When row is null this returns null instead of throwing, so a caller must check the
		// result before using it.
		if(row != null){
			Cell c = row.createCell(colIndex);
			c.setCellValue(content);
			return c;
		}
		return null;
	}

	/*
	 * create cell with specified FG color
	 * 
	 * @param Row row
	 * 
	 * @param colIndex column index
	 * 
	 * @param content cell value
	 * 
	 * @param colorNm FG color
	 * 
	 * @return XSSFCell
	 */
	public static Cell createCellOld(Row row, int colIndex, String content, String colorNm) {
		// Builds a fresh filled style for each cell through changeStyle, which adds a font and a
		// style to the workbook on every call.
		Cell c = row.createCell(colIndex);
		c.setCellValue(content);
		CellStyle cs = changeStyle(row.getSheet()
				.getWorkbook(), colorNm);
		c.setCellStyle(cs);
		return c;
	}

	/*
	 * set cell foreground color
	 * 
	 * @param style new created cell style
	 * 
	 * @param colorNm color name, example: "#ffffff" etc
	 */
	public static void setForegroundColor(CellStyle style, String colorNm) {
		// The cast throws ClassCastException for a style from an HSSF workbook, so only styles
		// from XSSF workbooks can be passed.
		XSSFCellStyle xs1 = (XSSFCellStyle) style;
		// Color.decode accepts strings such as "#fcffd2"; null or an unparsable string throws here
		// before the style is touched.
		XSSFColor color = new XSSFColor(Color.decode(colorNm));
		xs1.setFillForegroundColor(color);
		// The foreground colour only shows when the fill pattern is SOLID_FOREGROUND; without this
		// line the cell stays unfilled.
		xs1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
	}

	/*
	 * reset the default style of column 1
	 * 
	 * @param sheet sheet
	 */
	public static void defaultCol(Sheet sheet)
	{
		// Uses the workbook's style at index 0, its default style, as the default for column index
		// 1, the second column. Cells there that have no style of their own render with it.
		sheet.setDefaultColumnStyle(1, sheet.getWorkbook().getCellStyleAt(0));
	}

	/**
	 * Widths are in 1/256 of a character, so 1735 is about 6.8 characters. Columns 0 to 5 have
	 * fixed widths and columns 6 to 29 repeat a four-column block; any other index keeps its
	 * current width.
	 */
	public static void setColumnWidth(Cell c) {

		int width = 0;
		Sheet s = c.getSheet();
		int index = c.getColumnIndex();
		switch (index) {
		case 0:
			width = 1735;
			break;
		case 1:
			width = 12743;
			break;
		case 2:
			width = 2503;
			break;
		case 3:
			width = 2247;
			break;
		case 4:
			width = 2503;
			break;
		case 5:
			width = 3271;
			break;
		// From column 6 the widths repeat every four columns through column 29 (3527, 1735, 3527,
		// 4039), so column 6+4k matches column 6, 7+4k matches column 7, and so on.
		case 6:
		case 10:
		case 14:
		case 18:
		case 22:
		case 26:
			width = 3527;
			break;
		case 7:
		case 11:
		case 15:
		case 19:
		case 23:
		case 27:
			width = 1735;
			break;
		case 8:
		case 12:
		case 16:
		case 20:
		case 24:
		case 28:
			width = 3527;
			break;
		case 9:
		case 13:
		case 17:
		case 21:
		case 25:
		case 29:
			width = 4039;
		default:
			break;
		}
		// A width of 0 marks an index outside the table, negative or above 29, and that column's
		// width is left as it is.
		if (width != 0) {
			s.setColumnWidth(index, width);
		}
	}
	/*
	 * 设置帐单列宽
	 */
	public static void setColumnWidthForQuote(Cell c) {

		// Matches setColumnWidth for columns 1 to 5, but column 0 is 1720 instead of 1735 and the
		// table stops at column 9. Columns 6 to 8 are 3527 and column 9 is 4039; a higher index
		// keeps its width.
		int width = 0;
		Sheet s = c.getSheet();
		int index = c.getColumnIndex();
		switch (index) {
			case 0:
				width = 1720;
				break;
			case 1:
				width = 12743;
				break;
			case 2:
				width = 2503;
				break;
			case 3:
				width = 2247;
				break;
			case 4:
				width = 2503;
				break;
			case 5:
				width = 3271;
				break;
			case 6:
			case 7:
			case 8:
				width = 3527;
				break;
			case 9:
				width = 4039;
			default:
				break;
		}
		// Only indexes 0 to 9 change the sheet; any other column keeps its width.
		if (width != 0) {
			s.setColumnWidth(index, width);
		}
	}

	/**
	 * Sets the column width from the report type and the column title, and always writes a width,
	 * unlike the two fixed-table methods above.
	 */
	public static void setColumnWidthForSubmission(Cell c, String type, String colName) {

		// type must parse as an integer, otherwise Integer.valueOf throws NumberFormatException.
		// Types of 18 and above are replaced by "2", so they use billItemMap.
		type = Integer.valueOf(type) < 18 ? type : String.valueOf(2);
		// Lowercasing makes the substring test case-insensitive for the lowercase colNames
		// entries; a null colName throws NullPointerException here.
		colName = colName.toLowerCase();
		// The default is 12 characters, 12*256+184 = 3256. It stays when no name matches, when the
		// type has no map, or when the type's map lacks the matched name.
		int width = 256 * 12 + 184;
		int index = c.getColumnIndex();
		// Names are tested in colNames order and the first one contained in the title wins. So
		// "unit rate" matches "unit", which comes before "rate", and any title with "sn" inside it
		// matches "sn".
		for (String name : colNames) {
			if (colName.indexOf(name) > -1) {

				// Example: type "3" with title "Item Description" matches "description" and
				// sectionMap gives 70, so 70*256+184 = 18104. Type "20" is treated as 2, and
				// billItemMap's 56 gives 14520.
				if (null != getWidthByReportType.get(Integer.parseInt(type))
						&& null != getWidthByReportType.get(Integer.parseInt(type))
								.get(name))
					width = getWidthByReportType.get(Integer.parseInt(type))
								.get(name) * 256 + 184;
				// The loop stops at the first matching name even when no width is found for it, so
				// later names are never tried.
				break;
			}
		}
		// The width is applied to the cell's own column on the cell's sheet.
		c.getSheet()
		 .setColumnWidth(index, width);
	}



	public static CellStyle evalTheadStyle(Workbook wb) {
		// Starts from defaultStyle and swaps in a bold font; it sets no borders and keeps the
		// centring.
		CellStyle theadStyle = defaultStyle(wb);
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setColor(IndexedColors.BLACK.getIndex());
		theadF.setBold(true);
		theadStyle.setFont(theadF);
		return theadStyle;
	}

	/**
	 * Bold underlined font with thin borders, centred from defaultStyle. Only the top and bottom
	 * border colours are set to 25% grey; the left and right borders keep the default colour.
	 */
	public static CellStyle evalHeadStyleMore3(Workbook wb) {
		Font headingF = wb.createFont();
		headingF.setFontName("Arial");
		headingF.setFontHeightInPoints((short) 10);
		headingF.setColor(IndexedColors.BLACK.getIndex());
		headingF.setBold(true);
		headingF.setUnderline(Font.U_SINGLE);
		CellStyle headingStyle = defaultStyle(wb);
		headingStyle.setFont(headingF);
		headingStyle.setBorderLeft(BorderStyle.THIN);
		headingStyle.setBorderRight(BorderStyle.THIN);
		headingStyle.setBorderTop(BorderStyle.THIN);
		headingStyle.setBorderBottom(BorderStyle.THIN);
		headingStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		headingStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		return headingStyle;
	}

	/**
	 * The same settings as evalHeadStyleMore3 except that the text is left-aligned.
	 */
	public static CellStyle evalHeadStyleLess3(Workbook wb) {
		Font headingF = wb.createFont();
		headingF.setFontName("Arial");
		headingF.setFontHeightInPoints((short) 10);
		headingF.setColor(IndexedColors.BLACK.getIndex());
		headingF.setBold(true);
		headingF.setUnderline(Font.U_SINGLE);
		CellStyle headingStyle = defaultStyle(wb);
		headingStyle.setFont(headingF);
		headingStyle.setAlignment(HorizontalAlignment.LEFT);
		headingStyle.setBorderLeft(BorderStyle.THIN);
		headingStyle.setBorderRight(BorderStyle.THIN);
		headingStyle.setBorderTop(BorderStyle.THIN);
		headingStyle.setBorderBottom(BorderStyle.THIN);
		headingStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		headingStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		return headingStyle;
	}

	public static CellStyle evalHeadCenterStyle(Workbook wb) {
		// evalHeadCenterStyle and evalCenterStyle build identical styles: regular font, thin
		// borders with grey top and bottom colours, centred.
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		return centerHeadStyle;
	}

	public static CellStyle evalCenterStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		return centerStyle;
	}

	/**
	 * Returns only the font; nothing attaches it to a style, so the caller must pass it to
	 * setFont.
	 */
	public static Font evalHeadingF(Workbook wb) {
		Font headingF = wb.createFont();
		headingF.setFontName("Arial");
		headingF.setFontHeightInPoints((short) 10);
		headingF.setColor(IndexedColors.BLACK.getIndex());
		headingF.setBold(true);
		headingF.setUnderline(Font.U_SINGLE);
		return headingF;
	}

	/**
	 * Book Antiqua 10pt black on the default centring, with no borders.
	 */
	public static CellStyle evalMarkBenchmarkStyle(Workbook wb) {
		Font markBenchmarkFont = wb.createFont();
		markBenchmarkFont.setFontName("Book Antiqua");
		markBenchmarkFont.setFontHeightInPoints((short) 10);
		markBenchmarkFont.setColor(IndexedColors.BLACK.getIndex());
		CellStyle markBenchmarkStyle = defaultStyle(wb);
		markBenchmarkStyle.setFont(markBenchmarkFont);
		return markBenchmarkStyle;
	}

	/**
	 * Produces the same settings as evalHeadStyleMore3; the explicit centring repeats what
	 * defaultStyle already set.
	 */
	public static CellStyle quotedHeadStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		return centerHeadStyle;
	}
	
	/**
	 * Same as quotedHeadStyle plus the SEPARATOR format, so a numeric cell such as 1234567.8
	 * displays as 1,234,568.
	 */
	public static CellStyle quotedHeadIntegerStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		// getBuiltinFormat returns the index of the built-in "#,##0" format; the built-in indexes
		// are shared by the xls and xlsx formats.
		centerHeadStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(SEPARATOR));
		return centerHeadStyle;
	}

	/**
	 * Thin borders with grey top and bottom colours, centred and wrapped.
	 * quotedCenterPercentStyle, centerAIElementStyle, quotedCenterStyleRate,
	 * quotedCenterStyleAmount, quotedCenterStyleQty, quotedCenterStylePercent and setRateBackColor
	 * apply exactly the same settings, each to a new style, so changing one does not change the
	 * others.
	 */
	public static CellStyle quotedCenterStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterPercentStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle centerAIElementStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStyleRate(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStyleAmount(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStyleQty(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStylePercent(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	/**
	 * The four Coll variants (Rate, Amount, Qty, Percent) are identical: quotedCenterStyle's
	 * settings plus a bold underlined font.
	 */
	public static CellStyle quotedCenterStyleRateColl(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setFont(hreadingF);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStyleAmountColl(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setFont(hreadingF);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStyleQtyColl(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setFont(hreadingF);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	public static CellStyle quotedCenterStylePercentColl(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setFont(hreadingF);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	/**
	 * A background colour is set first, then setForegroundColor paints BILL_COLOR with a solid
	 * pattern. Under a solid pattern the visible fill is the foreground, so the cell shows
	 * BILL_COLOR.
	 */
	public static CellStyle quotedCenterBackgroundStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setFillBackgroundColor(IndexedColors.YELLOW.index);
		setForegroundColor(centerStyle,BILL_COLOR);
		return centerStyle;
	}
	public static CellStyle setRateBackColor(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		return centerStyle;
	}
	/**
	 * evalGreatStyle and evalLessStyle apply identical settings: quotedCenterStyle's settings plus
	 * a yellow fill background colour.
	 */
	public static CellStyle evalGreatStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setFillBackgroundColor(IndexedColors.YELLOW.index);
		return centerStyle;
	}
	public static CellStyle evalLessStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setFillBackgroundColor(IndexedColors.YELLOW.index);
		return centerStyle;
	}
	/**
	 * Like evalLessStyle, but the solid UNQUOTED foreground fill is what the cell shows.
	 */
	public static CellStyle evalUnQuotedStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setFillBackgroundColor(IndexedColors.YELLOW.index);
		setForegroundColor(centerStyle, UNQUOTED);
		return centerStyle;
	}
	/**
	 * The centred, wrapped, bordered style with the SEPARATOR format, so numbers display as
	 * rounded integers with thousands separators.
	 */
	public static CellStyle quotedCenterIntegerStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(SEPARATOR));
		return centerStyle;
	}
	
	/**
	 * Bold underlined, left-aligned and wrapped, with thin borders in grey top and bottom colours.
	 */
	public static CellStyle quotedHeadingStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		hreadingF.setUnderline(Font.U_SINGLE);
		CellStyle headingStyle = defaultStyle(wb);
		headingStyle.setFont(hreadingF);
		headingStyle.setBorderLeft(BorderStyle.THIN);
		headingStyle.setBorderRight(BorderStyle.THIN);
		headingStyle.setBorderTop(BorderStyle.THIN);
		headingStyle.setBorderBottom(BorderStyle.THIN);
		headingStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		headingStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		headingStyle.setAlignment(HorizontalAlignment.LEFT);
		headingStyle.setWrapText(true);
		return headingStyle;
	}

	public static CellStyle breakdownTotalStyle(Workbook wb) {
		// Bold font with thin borders all round. No border colour is set, so all four borders keep
		// the default colour.
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setBold(true);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderLeft(BorderStyle.THIN);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderTop(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		return theadStyle;
	}

	public static CellStyle breakdownBIllitemStyle(Workbook wb) {
		// Regular Arial 10 with thin borders, wrapped and centred from defaultStyle;
		// breakdownBIllitemLeftStyle below differs only in its left alignment.
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderLeft(BorderStyle.THIN);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderTop(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		theadStyle.setWrapText(true);
		return theadStyle;
	}
	public static CellStyle breakdownBIllitemLeftStyle(Workbook wb) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderLeft(BorderStyle.THIN);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderTop(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		theadStyle.setWrapText(true);
		theadStyle.setAlignment(HorizontalAlignment.LEFT);
		return theadStyle;
	}

	/**
	 * Regular font, thin borders, centred, without wrapping.
	 */
	public static CellStyle breakdownHeadStyle(Workbook wb) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderLeft(BorderStyle.THIN);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderTop(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		theadStyle.setAlignment(HorizontalAlignment.CENTER);
		return theadStyle;
	}

	/**
	 * Same fill as quotedCenterBackgroundStyle, so BILL_COLOR shows, but the border colours are
	 * left at the default.
	 */
	public static CellStyle breakdownBackgroundStyle(Workbook wb) {
		CellStyle centerStyle = defaultStyle(wb);
		centerStyle.setBorderLeft(BorderStyle.THIN);
		centerStyle.setBorderRight(BorderStyle.THIN);
		centerStyle.setBorderTop(BorderStyle.THIN);
		centerStyle.setBorderBottom(BorderStyle.THIN);
		centerStyle.setAlignment(HorizontalAlignment.CENTER);
		centerStyle.setWrapText(true);
		centerStyle.setFillBackgroundColor(IndexedColors.YELLOW.index);
		setForegroundColor(centerStyle, BILL_COLOR);
		return centerStyle;
	}

	/**
	 * The six townhouseDes styles draw the outline of a block filled with SUM_FG_COLOR in bold,
	 * left-aligned text. LeftTop has only a top border, Left has none, LeftBottom only a bottom
	 * border, and the Right styles add a right border, with a top or bottom border at the corners.
	 * No style here draws a left edge.
	 */
	public static CellStyle townhouseDesLeftTop(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.NONE);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.NONE);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	public static CellStyle townhouseDesLeft(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.NONE);
		style.setBorderTop(BorderStyle.NONE);
		style.setBorderBottom(BorderStyle.NONE);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	public static CellStyle townhouseDesLeftBottom(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.NONE);
		style.setBorderTop(BorderStyle.NONE);
		style.setBorderBottom(BorderStyle.THIN);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	public static CellStyle townhouseDesRight(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.NONE);
		style.setBorderBottom(BorderStyle.NONE);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	public static CellStyle townhouseDesRightBottom(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.NONE);
		style.setBorderBottom(BorderStyle.THIN);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	public static CellStyle townhouseDesRightTop(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.NONE);
		style.setAlignment(HorizontalAlignment.LEFT);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	/**
	 * Top and bottom borders only, with text centred from defaultStyle, bold on the SUM_FG_COLOR
	 * fill.
	 */
	public static CellStyle townhouseAmount(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.NONE);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);

		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	/**
	 * townhouseSumAmount and townhouseSumPercent apply identical settings: townhouseAmount plus a
	 * right border.
	 */
	public static CellStyle townhouseSumAmount(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);

		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}
	public static CellStyle townhouseSumPercent(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);

		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}
	/**
	 * Like townhouseAmount but with an underlined font.
	 */
	public static CellStyle townhouseRate(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		summaryf.setUnderline(Font.U_SINGLE);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.NONE);
		style.setBorderRight(BorderStyle.NONE);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);

		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	/**
	 * Regular font with thin borders in grey top and bottom colours, left-aligned and wrapped.
	 */
	public static CellStyle quotedBIllitemStyle(Workbook wb) {
		CellStyle billItemStyle = defaultStyle(wb);
		billItemStyle.setBorderLeft(BorderStyle.THIN);
		billItemStyle.setBorderRight(BorderStyle.THIN);
		billItemStyle.setBorderTop(BorderStyle.THIN);
		billItemStyle.setBorderBottom(BorderStyle.THIN);
		billItemStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setAlignment(HorizontalAlignment.LEFT);
		billItemStyle.setWrapText(true);
		return billItemStyle;
	}
	
	/**
	 * Applies the ATTENTION fill inline with the same steps as setForegroundColor, so the cast
	 * also needs an XSSF workbook; the text is centred and wrapped.
	 */
	public static CellStyle firstSheetAttentionStyle(Workbook wb) {
		CellStyle billItemStyle = defaultStyle(wb);
		billItemStyle.setBorderLeft(BorderStyle.THIN);
		billItemStyle.setBorderRight(BorderStyle.THIN);
		billItemStyle.setBorderTop(BorderStyle.THIN);
		billItemStyle.setBorderBottom(BorderStyle.THIN);
		billItemStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setAlignment(HorizontalAlignment.CENTER);
		XSSFColor color = new XSSFColor(Color.decode(ATTENTION));
		XSSFCellStyle xs1 = (XSSFCellStyle)billItemStyle;
		xs1.setFillForegroundColor(color);
		billItemStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		billItemStyle.setWrapText(true);
		return billItemStyle;
	}

	/**
	 * Bold black font with thin borders in the default colour and no fill. These are the same
	 * settings as breakdownTotalStyle, except that the font colour is set to black here.
	 */
	public static CellStyle quotedTheadStyle(Workbook wb) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setColor(IndexedColors.BLACK.getIndex());
		theadF.setBold(true);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderLeft(BorderStyle.THIN);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderTop(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		return theadStyle;
	}

	/**
	 * The Odd and Even variants apply identical settings: bold font, right and bottom borders
	 * only, and a solid fill of backgroudColor, which must be a string Color.decode can parse,
	 * such as SUPPLIER_FG_COLOR.
	 */
	public static CellStyle supplierBackGroudStyleOdd(Workbook wb, String backgroudColor) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setColor(IndexedColors.BLACK.getIndex());
		theadF.setBold(true);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		setForegroundColor(theadStyle, backgroudColor);
		return theadStyle;
	}
	public static CellStyle supplierBackGroudStyleEven(Workbook wb, String backgroudColor) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setColor(IndexedColors.BLACK.getIndex());
		theadF.setBold(true);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setBorderBottom(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		setForegroundColor(theadStyle, backgroudColor);
		return theadStyle;
	}
	/**
	 * Right border only. CENTER_SELECTION centres the text across this cell and the following
	 * empty cells in the row that use the same alignment.
	 */
	public static CellStyle supplierBackGroudStylePte(Workbook wb, String backgroudColor) {
		Font theadF = wb.createFont();
		theadF.setFontName("Arial");
		theadF.setFontHeightInPoints((short) 10);
		theadF.setColor(IndexedColors.BLACK.getIndex());
		theadF.setBold(true);
		CellStyle theadStyle = defaultStyle(wb);
		theadStyle.setBorderRight(BorderStyle.THIN);
		theadStyle.setFont(theadF);
		setForegroundColor(theadStyle, backgroudColor);
		theadStyle.setAlignment(HorizontalAlignment.CENTER_SELECTION);
		return theadStyle;
	}

	/**
	 * Italic, left-aligned and wrapped, with thin borders in grey top and bottom colours.
	 */
	public static CellStyle simpleItalicStyle(Workbook wb) {
		Font f = wb.createFont();
		f.setFontName("Arial");
		f.setFontHeightInPoints((short) 10);
		f.setColor(IndexedColors.BLACK.getIndex());
		f.setItalic(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(f);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setAlignment(HorizontalAlignment.LEFT);
		style.setWrapText(true);
		return style;
	}

	/**
	 * Same italic bordered look, but centred and not wrapped.
	 */
	public static CellStyle simpleItalic_centerStyle(Workbook wb) {
		Font f = wb.createFont();
		f.setFontName("Arial");
		f.setFontHeightInPoints((short) 10);
		f.setColor(IndexedColors.BLACK.getIndex());
		f.setItalic(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(f);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setAlignment(HorizontalAlignment.CENTER);
		return style;
	}
	
	/**
	 * The centred italic style with a solid BILL_COLOR fill.
	 */
	public static CellStyle simpleItalicBackgroudStyle(Workbook wb) {
		Font f = wb.createFont();
		f.setFontName("Arial");
		f.setFontHeightInPoints((short) 10);
		f.setColor(IndexedColors.BLACK.getIndex());
		f.setItalic(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(f);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		style.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(style, BILL_COLOR);
		return style;
	}

	/**
	 * submissionCollectionHasBorder and percentCollectionHasBorder apply identical settings: a
	 * bold underlined font, thin borders on all four sides and the SUM_FG_COLOR fill.
	 */
	public static CellStyle submissionCollectionHasBorder(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		summaryf.setUnderline(Font.U_SINGLE);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}
	
	public static CellStyle percentCollectionHasBorder(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		summaryf.setUnderline(Font.U_SINGLE);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}
	
	/**
	 * Bold with top and bottom borders only on the SUM_FG_COLOR fill; there is no underline.
	 */
	public static CellStyle submissionCollection(Workbook wb) {
		Font summaryf = wb.createFont();
		summaryf.setFontName("Arial");
		summaryf.setFontHeightInPoints((short) 10);
		summaryf.setColor(IndexedColors.BLACK.getIndex());
		summaryf.setBold(true);
		CellStyle style = defaultStyle(wb);
		style.setFont(summaryf);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		setForegroundColor(style, SUM_FG_COLOR);
		return style;
	}

	/**
	 * Built on wb.createCellStyle instead of defaultStyle, so it carries only the font and the
	 * centring, with no borders. The font is 12pt ARROW_FONTNAME in indexed red, not the
	 * HIGHEST_COLOR hex.
	 */
	public static CellStyle highestStyle(Workbook wb) {
		Font f = wb.createFont();
		f.setFontName(ARROW_FONTNAME);
		f.setFontHeightInPoints((short) 12);
		f.setColor(IndexedColors.RED.index);
		CellStyle style = wb.createCellStyle();
		style.setFont(f);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}

	/**
	 * The same as highestStyle except that the font is indexed green.
	 */
	public static CellStyle minimumStyle(Workbook wb) {
		Font f = wb.createFont();
		f.setFontName(ARROW_FONTNAME);
		f.setFontHeightInPoints((short) 12);
		f.setColor(IndexedColors.GREEN.index);
		CellStyle style = wb.createCellStyle();
		style.setFont(f);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		return style;
	}
	/**
	 * Bold, left-aligned and wrapped, with thin borders on the AI_BILL_COLOR fill; leftAIRankStyle
	 * differs only in its AI_RANK_COLOR fill.
	 */
	public static CellStyle leftAIBillStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		CellStyle billItemStyle = defaultStyle(wb);
		billItemStyle.setFont(hreadingF);
		billItemStyle.setBorderLeft(BorderStyle.THIN);
		billItemStyle.setBorderRight(BorderStyle.THIN);
		billItemStyle.setBorderTop(BorderStyle.THIN);
		billItemStyle.setBorderBottom(BorderStyle.THIN);
		billItemStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setAlignment(HorizontalAlignment.LEFT);
		billItemStyle.setWrapText(true);
		setForegroundColor(billItemStyle,AI_BILL_COLOR);
		return billItemStyle;
	}
	public static CellStyle leftAIRankStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		CellStyle billItemStyle = defaultStyle(wb);
		billItemStyle.setFont(hreadingF);
		billItemStyle.setBorderLeft(BorderStyle.THIN);
		billItemStyle.setBorderRight(BorderStyle.THIN);
		billItemStyle.setBorderTop(BorderStyle.THIN);
		billItemStyle.setBorderBottom(BorderStyle.THIN);
		billItemStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		billItemStyle.setAlignment(HorizontalAlignment.LEFT);
		billItemStyle.setWrapText(true);
		setForegroundColor(billItemStyle,AI_RANK_COLOR);
		return billItemStyle;
	}
	/**
	 * centerAIBillStyle and centerAIBillPercentStyle apply identical settings: bold, centred,
	 * bordered and unwrapped on the AI_BILL_COLOR fill.
	 */
	public static CellStyle centerAIBillStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(centerHeadStyle,AI_BILL_COLOR);
		return centerHeadStyle;
	}
	public static CellStyle centerAIBillPercentStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(centerHeadStyle,AI_BILL_COLOR);
		return centerHeadStyle;
	}
	/**
	 * The centred bold style on the AI_RANK_COLOR fill. The Highest and Lowest variants below
	 * change only the font colour, to red and green.
	 */
	public static CellStyle centerAIRankStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.BLACK.getIndex());
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(centerHeadStyle,AI_RANK_COLOR);
		return centerHeadStyle;
	}
	public static CellStyle centerAIRankHighestStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.RED.getIndex());
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(centerHeadStyle,AI_RANK_COLOR);
		return centerHeadStyle;
	}
	public static CellStyle centerAIRankLowestStyle(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setColor(IndexedColors.GREEN.getIndex());
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBorderLeft(BorderStyle.THIN);
		centerHeadStyle.setBorderRight(BorderStyle.THIN);
		centerHeadStyle.setBorderTop(BorderStyle.THIN);
		centerHeadStyle.setBorderBottom(BorderStyle.THIN);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		setForegroundColor(centerHeadStyle,AI_RANK_COLOR);
		return centerHeadStyle;
	}
	/**
	 * Bold centred Arial on defaultStyle with no border lines set; the font colour is left at the
	 * default.
	 */
	public static CellStyle fontBold(Workbook wb) {
		Font hreadingF = wb.createFont();
		hreadingF.setFontName("Arial");
		hreadingF.setFontHeightInPoints((short) 10);
		hreadingF.setBold(true);
		CellStyle centerHeadStyle = defaultStyle(wb);
		centerHeadStyle.setFont(hreadingF);
		centerHeadStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.index);
		centerHeadStyle.setAlignment(HorizontalAlignment.CENTER);
		return centerHeadStyle;
	}
}

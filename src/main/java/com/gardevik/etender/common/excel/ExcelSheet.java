/*
 * Writes render cells into one POI sheet, placing them by a row offset and an optional column map
 * that can hide columns and renumber the rest. updateStartRow and updateColumnInfo set that
 * placement state, so they must run before the appendCells and setMergeInfo calls they should
 * affect. Cell styles come from the shared ExcelCellStyleHelper. setMergeInfo merges ranges over
 * visible columns and grows single-row wrapped-text rows to fit their text. setBorder then draws
 * an outline around the written block, giving each touched cell its own cloned style.
 */
package com.gardevik.etender.common.excel;

import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderCell;
import com.gardevik.etender.common.renderobject.RenderColumnInfo;
import com.gardevik.etender.common.renderobject.RenderMergeInfo;
import com.gardevik.etender.common.renderobject.RenderStyle;

import java.text.MessageFormat;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelSheet {
	private Sheet sheet;
	private ExcelCellStyleHelper cellStyleHelper;
	
	/**
	 * Sheet row where render row index 0 goes; getRowNum adds it to each render row index.
	 */
	private int startRow = 0;
	/**
	 * Null means no column mapping: columns keep their render index and none is hidden.
	 */
	private RenderColumnInfo columnInfo = null;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public ExcelSheet(Workbook workbook, String name, ExcelCellStyleHelper cellStyleHelper) {
		sheet = workbook.createSheet(name);
		this.cellStyleHelper = cellStyleHelper;
	}
	
	public void updateStartRow(int startRow) {
		this.startRow = startRow;
	}
	
	/**
	 * On the first call every visible column's width is set; later calls only widen columns, so
	 * the sheet keeps the widest width seen.
	 */
	public void updateColumnInfo(RenderColumnInfo columnInfo) {
		for (int i = 0; i < columnInfo.size(); ++i) {
			if (!columnInfo.isHidden(i)) {
				int colWidth = sheet.getColumnWidth(columnInfo.getColNum(i));
				// POI column widths are in 1/256ths of a character, so a width of 12.5 becomes
				// 3200.
				int newWidth = (int)(columnInfo.getWidth(i) * 256.0);
				if (this.columnInfo == null || newWidth > colWidth) {
					sheet.setColumnWidth(columnInfo.getColNum(i), newWidth);
				}
			}
		}
		this.columnInfo = columnInfo;
	}
	
	public void appendCells(List<RenderCell> cells) {
		for (RenderCell c : cells) {
			// Hidden columns get no cell at all, and the remaining cells go to their mapped column
			// numbers.
			if (isHidden(c.getColIndex())) {
				continue;
			}
			int rowNum = getRowNum(c.getRowIndex());
			int colNum = getColNum(c.getColIndex());
			Row row = getRow(rowNum);
			Cell cell = row.createCell(colNum);
			setCellValue(cell, c);
			setCellStyle(cell, c);
		}
	}
	
	public void setMergeInfo(RenderMergeInfo mergeInfo) {
		for (int i = 0; i < mergeInfo.size(); ++i) {
			RenderMergeInfo.Info info = mergeInfo.getInfo(i);
			int firstRow = getRowNum(info.getMinRowIndex());
			int lastRow = getRowNum(info.getMaxRowIndex());
			
			Integer firstCol = null;
			Integer lastCol = null;
			// Finds the first and last visible columns in the range. For example, columns 2 to 4
			// with 3 hidden give a merge from mapped column 2 to mapped column 4.
			for (int colIndex = info.getMinColIndex(); colIndex <= info.getMaxColIndex(); ++colIndex) {
				if (!isHidden(colIndex)) {
					lastCol = getColNum(colIndex);
					if (firstCol == null) {
						firstCol = lastCol;
					} 
				}
			}
			
			// Skips ranges with no visible column, and ranges that end up as a single cell.
			if (lastCol == null || (lastRow - firstRow < 1 && lastCol - firstCol < 1)) {
				continue;
			}
			
			sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
			calcWrapTextRowHeight(firstRow, lastRow, firstCol, lastCol);
		}
	}
	
	/**
	 * Treats the rows as a block whose right edge can be ragged. Each row's last cell gets a right
	 * border. Cells beyond the previous row's length get a top border, and cells beyond the next
	 * row's length get a bottom border.
	 */
	public void setBorder(RenderBorder.Style renderStyle) {
		BorderStyle excelStyle = cellStyleHelper.getBorderStyle(renderStyle);
		
		int previousRowCellCount = 0;
		for (int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); ++i) {
			Row row = sheet.getRow(i);
			if (row == null) {
				//row is not accessible, e.g. outside of rowAccessWindowSize
				String msg = MessageFormat.format("out of rowAccessWindowSize: row count = {0}, row num = {1}", 
						sheet.getLastRowNum(), i);
				logger.info(msg);
				continue;
			}
			
			// getLastCellNum is one past the last cell index, which is why the last cell is read
			// at cellCount - 1.
			int cellCount = row.getLastCellNum(); 
			
			Cell cell = row.getCell(cellCount - 1);
			cloneCellStyle(cell).setBorderRight(excelStyle);
			
			for (int j = previousRowCellCount; j < cellCount; ++j) {
				cloneCellStyle(row.getCell(j)).setBorderTop(excelStyle);
			}
			
			Row nextRow = sheet.getRow(i + 1);
			// A missing next row counts as zero cells, so every cell of the last row gets a bottom
			// border.
			int nextRowCellCount = nextRow == null ? 0 : nextRow.getLastCellNum();
			for (int j = nextRowCellCount; j < cellCount; ++j) {
				cloneCellStyle(row.getCell(j)).setBorderBottom(excelStyle);
			}
			previousRowCellCount = cellCount;
		}
	}
	
	private int getRowNum(int rowIndex) {
		return startRow + rowIndex;
	}
	
	private int getColNum(int colIndex) {
		if (columnInfo == null) {
			return colIndex;
		} else {
			return columnInfo.getColNum(colIndex);
		}
	}
	
	private boolean isHidden(int colIndex) {
		if (columnInfo == null) {
			return false;
		} else {
			return columnInfo.isHidden(colIndex);
		}
	}
	
	private Row getRow(int row) {
		Row ret = sheet.getRow(row);
		if (ret == null) {
			ret = sheet.createRow(row);
		}
		return ret;
	}
	
	/**
	 * A double takes priority over a string; a cell with neither gets an empty string.
	 */
	private void setCellValue(Cell excelCell, RenderCell renderCell) {
		Double dv = renderCell.getDouble();
		if (dv != null) {
			excelCell.setCellValue(dv.doubleValue());
			return;
		}
		String ds = renderCell.getString();
		if (ds != null) {
			excelCell.setCellValue(ds);
			return;
		}
		excelCell.setCellValue("");
	}
	
	private void setCellStyle(Cell excelCell, RenderCell renderCell) {
		RenderStyle renderStyle = renderCell.getStyle();
		CellStyle excelStyle = cellStyleHelper.getCellStyle(renderStyle);
		excelCell.setCellStyle(excelStyle);
	}
	
	/**
	 * Only single-row merges of non-empty wrapped string cells are resized; the text is measured
	 * against the total width of the visible merged columns.
	 */
	private void calcWrapTextRowHeight(int firstRow, int lastRow, int firstCol, int lastCol) {
		if (firstRow != lastRow) {
			return;
		}
		
		Row row = sheet.getRow(firstRow);
		if (row == null) {
			return;
		}
	
		Cell cell = row.getCell(firstCol);
		if (cell == null) {
			return;
		}
		
		CellType cellType = cell.getCellTypeEnum();
		if (cellType != CellType.STRING) {
			return;
		}
		
		String value = cell.getStringCellValue();
		if (value.isEmpty()) {
			return;
		}
		
		boolean isWrapText = cell.getCellStyle().getWrapText();
		if (!isWrapText) {
			return;
		}
		
		int colWidth = 0;
		for (int i = firstCol; i <= lastCol; ++i) {
			if (!isHidden(i)) {
				colWidth += sheet.getColumnWidth(getColNum(i));
			}
		}
		
		short height = calcRowHeight(value, colWidth);
		if (height > row.getHeight()) {
			row.setHeight(height);
		}
	}
	
	private short calcRowHeight(String value, int colWidth) {
		// The replacements match a backslash followed by r or n as literal text, not real line
		// breaks.
		value = value.replace("\\r\\n", " ");
		value = value.replace("\\r", " ");
		value = value.replace("\\n", " ");
		// Example: 10 characters gives (0.875 + 11.25) * 256 = 3104 units; with colWidth 2560 that
		// needs 2 lines, so 600 in 1/20 point units, which is 30 points.
		int len = (int)((0.875 + value.length() * 1.125) * 256.0);
		int height = len / colWidth;
		if (len % colWidth > 0) {
			height += 1;
		}
		return (short)(height * 300);
	}
	
	/**
	 * Each call creates a new workbook style copied from the cell's current one, so changing a
	 * border here does not touch other cells sharing the old style. When the cell is null, the new
	 * style is returned but attached to nothing.
	 */
	private CellStyle cloneCellStyle(Cell cell) {
		CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
		if (cell != null) {
			cellStyle.cloneStyleFrom(cell.getCellStyle());
			cell.setCellStyle(cellStyle);;
		}
		return cellStyle;
	}

	public Sheet getSheet() {
		return sheet;
	}
}

/*
 * Wraps one merge of a single column across rows headStart to headEnd as a Runnable, so the merge
 * can be queued and run later; run does nothing when the sheet is null.
 */
package com.gardevik.etender.common.excel;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Merges the cells of one column between two rows of a sheet.
 */
class MergeColumnTask implements Runnable {
	final POIHelper poiHelper;
	final Sheet sheet;
	final int headStart;
	final int headEnd;
	final Integer column;


	MergeColumnTask(POIHelper poiHelper, Sheet sheet, int headStart, int headEnd, Integer column) {
		this.poiHelper = poiHelper;
		this.sheet = sheet;
		this.headStart = headStart;
		this.headEnd = headEnd;
		this.column = column;
	}

	@Override
	public void run() {
		if (null != sheet) {
			// CellRangeAddress takes first row, last row, first column, last column, so this spans
			// one column; column is unboxed here and must not be null.
			sheet.addMergedRegion(new CellRangeAddress(headStart, headEnd, column, column));
		}

	}
}

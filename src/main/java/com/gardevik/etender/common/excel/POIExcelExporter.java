/*
 * Wraps a streaming SXSSF workbook together with the sheet-name allocator and style helper that
 * all its sheets share. Callers create sheets, fill them, call writeStream, and then call dispose.
 */
package com.gardevik.etender.common.excel;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POIExcelExporter {
	
	private SXSSFWorkbook workbook;
	private ExcelSheetName sheetName;
	private ExcelCellStyleHelper cellStyleHelper;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	
	public POIExcelExporter() {
		// The row access window keeps up to this many rows per sheet in memory before older ones
		// are flushed and can no longer be read.
		workbook = new SXSSFWorkbook(1000000);
		sheetName = new ExcelSheetName();
		cellStyleHelper = new ExcelCellStyleHelper(workbook);
	}
	
	public ExcelSheet createSheet(String name, String suffix) {
		name = sheetName.alloc(name, suffix);
		return new ExcelSheet(workbook, name, cellStyleHelper);
	}
	
	/**
	 * Closes the stream after writing; IO errors are logged, not thrown, so the caller gets no
	 * failure signal.
	 */
	public void writeStream(OutputStream outputStream) {
		try {
			workbook.write(outputStream);
			outputStream.close();
		} catch (IOException e) {
			logger.error("WriteStream:", e);
		}
	}
	
	public void dispose() {
		try {
			// Removes the temporary files that back flushed SXSSF rows.
			workbook.dispose();
		} catch (Exception e) {
			logger.error("Dispose:", e);
		}
	}
	
	public SXSSFWorkbook getWorkbook() {
		return workbook;
	}
}

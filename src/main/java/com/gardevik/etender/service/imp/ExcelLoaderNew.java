/*
 * Reads the first sheet of an .xlsx stream into a DataTable of string columns, with names from row
 * 0 and values from each later row. Columns are created when the first non-null data row is
 * reached, so a sheet with a header but no data rows yields null. Any failure while reading
 * surfaces as a RuntimeException carrying one fixed message.
 */
package com.gardevik.etender.service.imp;

import com.gardevik.etender.service.imp.data.ColumnAttributes;
import com.gardevik.etender.service.imp.data.DataRow;
import com.gardevik.etender.service.imp.data.DataTable;
import com.gardevik.etender.service.imp.data.DataTypes;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelLoaderNew {
	/**
	 * The instance is static and shared, so the use below locks on it, because SimpleDateFormat
	 * keeps mutable state while formatting.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	public DataTable getDataTable(java.io.InputStream fileStream) {
		try {
			DataTable dt = new DataTable();
			XSSFWorkbook workbook = new XSSFWorkbook(fileStream);
			String name = workbook.getSheetName(0); // name of the first sheet
			dt.setTableName(name);
			XSSFSheet sheet = workbook.getSheetAt(0); // just the first sheet
			XSSFRow row = sheet.getRow(0); // header row 0 gives the column count
			// getLastCellNum is one past the last cell index, so a header filling A to D gives 4
			// and the loops cover indexes 0 to 3.
			int colCounter = row.getLastCellNum(); // get cells amount
			// getLastRowNum is zero-based, hence the +1; row 0 is the header, so data reading
			// starts at 1.
			int rowCounter = sheet.getLastRowNum() + 1; // get rows amount
			boolean isFirstRow = true;

			for (int i = 1; i < rowCounter; i++) {// loop per row
				row = sheet.getRow(i);
				if (row != null) {

					if (isFirstRow) {
						XSSFRow nameRow = sheet.getRow(0);
						for (short j = 0; j < colCounter; j++) {
							XSSFCell cell = row.getCell(j);
							// A missing header cell inside the counted range aborts the load,
							// while a header cell of another type keeps an empty name.
							if (nameRow.getCell(j) == null) {
								throw new Exception("Invalid Excel file. The [Sub-Con Name]  column does not exist or there is wrong info in it.");
							}
							String colname = "";
							if (nameRow.getCell(j).getCellType() == Cell.CELL_TYPE_STRING) {
								colname = nameRow.getCell(j)
										.getStringCellValue();
								colname = colname.trim();
							} else if (nameRow.getCell(j).getCellType() == Cell.CELL_TYPE_NUMERIC) {
								double dou = nameRow.getCell(j)
										.getNumericCellValue();
								colname = String.valueOf(dou);
								// A numeric header of 3.0 becomes "3".
								if (colname.endsWith(".0")) {
									colname = colname.substring(0,
											colname.length() - 2);
								}
							}
							ColumnAttributes ca = dt.newColumn(colname,
									DataTypes.STRING, "");
							dt.addColumn(ca);
						}
						isFirstRow = false;
					}
					DataRow dr = dt.newRow();
					// Only a non-blank string or a numeric cell sets this, so rows made only of
					// blanks or formulas are not added.
					boolean isNotNull = false;
					for (int j = 0; j < colCounter; j++) {
						XSSFCell cell = row.getCell((short) j);
						if (cell == null) {
							dr.setValue(j, null);

						} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
							if (cell.getStringCellValue().trim().length() > 0)
								isNotNull = true;

							String value = cell.getStringCellValue().trim();
							dr.setValue(j, value);

						} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
							isNotNull = true;
							String sd = Double.toString(cell
									.getNumericCellValue());
							if (sd.endsWith(".0"))
								dr.setValue(j, sd.substring(0,
										sd.length() - 2));
							else
								dr.setValue(j, sd);
						} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
							try {
								Date date = cell.getDateCellValue();
								String str;
								synchronized (format) {
									str = format.format(date);
								}
								dr.setValue(j, str);
							} catch (Exception e) {
								dr.setValue(j, "");
							}

						}

					}
					if (isNotNull) {
						dt.addRow(dr);
					}
				}
			}

			if (!isFirstRow) {
				return dt;
			}
		} catch (Exception e) {
			 throw new RuntimeException("Invalid Excel file. The [Sub-Con Name]  column does not exist or there is wrong info in it.");
		
		}
		return null;
	}
}

/*
 * Converts an uploaded .xls workbook into a DataTable of strings and writes tables back out as
 * .xlsx workbooks, either to the HTTP response or to a file on disk. getDataTable reads the first
 * sheet. Its header row supplies the column names and each later row becomes a DataRow of text.
 * Cells that cannot be read get the text "[####]" plus a note, and checkFlag is set.
 * writeErrorExcel later turns each such marker into a highlighted cell with a comment.
 * exportErrorExcel reads the dtExcel field, which must be set before it is called.
 */
package com.gardevik.etender.service.imp;

import com.gardevik.etender.service.imp.data.ColumnAttributes;
import com.gardevik.etender.service.imp.data.DataRow;
import com.gardevik.etender.service.imp.data.DataTable;
import com.gardevik.etender.service.imp.data.DataTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract  class ImpExcelBaseNew {

	private Logger log = LoggerFactory.getLogger(this.getClass());
  
	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes.
	 */
	static final int MAX_FILE_SIZE = 4 *1024 * 1024; // 4MB
	/**
	 * Shared by all instances; getDataTable uses the date-only pattern or formatdt for
	 * date-formatted numeric cells.
	 */
	public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat formatdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
	public ArrayList<String> errorList = new ArrayList<String>();	
	public DataTable dtExcel = null;
	/**
	 * Nothing in this class resets it to false.
	 */
	public boolean checkFlag = false;
	
	/**
	 * Does nothing here; a subclass may override it.
	 */
	public void importExcel(HttpServletRequest request,HttpServletResponse response) throws Exception{
	}
	
	public void outputFile(XSSFWorkbook wb, 
			HttpServletRequest hsRequest, 
			HttpServletResponse hsResponse,String filePath)throws Exception {
		try {
			File file = new File(filePath);
			// The parent folders are made only when the file is missing, so filePath needs a
			// parent part, for example "out/err.xlsx".
			if(!file.exists()) {
				file.getParentFile().mkdirs();
			}

			FileOutputStream fileOut = new FileOutputStream(file);
			wb.write(fileOut);
			fileOut.close();
			
		} catch (Exception ex) {
			// Only the failure's message text is carried into the new exception.
			String message = "outputFile() 出错:" + ex.getMessage();
			throw new Exception(message);
		}
	}

	/**
	 * 导出Excel文件
	 * 
	 * @param al
	 *            异常集合
	 * 
	 * @param hsRequest
	 *            HttpServeltRequest对象
	 * 
	 * @param hsResponse
	 *            HttpServeltResponse对象
	 */
	public void exportErrorExcel(ArrayList al, HttpServletRequest hsRequest,
			HttpServletResponse hsResponse) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		 XSSFSheet sheet = wb.createSheet("sheet0");
		
		XSSFRow row = null;
		XSSFCell cell = null;

		// 创建excel表头
		row = sheet.createRow(0);

		// The loop runs one step past the last table column, so the header gets one extra cell for
		// the problem text.
		for (int i = 0; i <= dtExcel.columnCount(); i++) {
			cell = row.createCell(i);

			if (i == dtExcel.columnCount()) {
				cell.setCellValue("问题");
				continue;
			}

			String sValue = dtExcel.getColumns(i).getName();
			cell.setCellValue(sValue);
		}

		// 添加数据
		 row = null;
		for (int i = 0; i < dtExcel.rowCount(); i++) {
			row = sheet.createRow(i + 1);
			for (int j = 0; j <= dtExcel.columnCount(); j++) {
				cell = row.createCell(j);

				if (j == dtExcel.columnCount()) {
					// Data row i takes list element i+1, so the list needs at least rowCount()+1
					// entries and element 0 is never read.
					String strErrorValue = (al.get(i+1)).toString();
					cell.setCellValue(strErrorValue);
					continue;
				}
				String value = dtExcel.getRows(i).getString(j);
				cell.setCellValue(value);
			}
		}

		// 生成Excel文件
		wb.write(hsResponse.getOutputStream());
	}

	//打印datatable
	public void viewdt(DataTable dt){
		// The table tags go to the debug log, while the cell text goes to standard output; any
		// exception is ignored.
		try{
		log.debug( "<table border='1' frame='box'>");
		log.debug( "<tr>" );
		for(int i = 0; i < dt.columnCount(); i++){
			System.out.print( "<td>" + dt.getColumns(i).getName() + "</td>" );
		}
		log.debug( "</tr>" );
		for(int i = 0; i < dt.rowCount(); i++){
			log.debug( "<tr>" );
			for(int j = 0; j < dt.columnCount(); j++){
               System.out.print( "<td>" + dt.getRows(i).getString(j) +  "</td>" ); 				
			}			
			log.debug( "</tr>" );
		}
		log.debug( "</table>" );
		}catch(Exception e){}
	}
	/**
	 * Reads only the first sheet of an HSSF (.xls) stream and stores every value as a string; rows
	 * with no content are dropped; returns null when no data row is found.
	 */
	public DataTable getDataTable(InputStream fileStream) {
		try {
			DataTable dt = new DataTable();
			HSSFWorkbook workbook = new HSSFWorkbook(fileStream);
			String name = workbook.getSheetName(0); // name of the first sheet
			dt.setTableName(name);
			HSSFSheet sheet = workbook.getSheetAt(0); // just the first sheet
			HSSFRow row = sheet.getRow(0); // header row
			// Physical cells counts only cells that exist in the header row; this count is the
			// width of every data row. A sheet without row 0 fails here.
			int colCounter = row.getPhysicalNumberOfCells(); // get cells amount

			// getLastRowNum is zero-based, so a sheet whose last row index is 5 gives 6.
			int rowCounter = sheet.getLastRowNum() + 1; // get rows amount
			
			boolean isFirstRow = true;

			// Starts at 1 because row 0 holds the names; rows that are null are skipped.
			for (int i = 1; i < rowCounter; i++) {// loop per row
				row = sheet.getRow(i);
				if (row != null) {
					
					// Columns are added on the first data row that exists, so a sheet with only a
					// header never gets columns.
					if (isFirstRow) {
						HSSFRow nameRow = sheet.getRow(0);
						for (int j = 0; j < colCounter; j++) {
							HSSFCell cell = row.getCell(j);
							if (nameRow.getCell(j) == null) {
								throw new Exception("Excel格式非法：第" + (j + 1) + "列标题为空");
							}
							String colname = "";
							// A numeric title such as 12.0 becomes "12"; a title that is neither
							// text nor a number becomes an empty name.
							if (nameRow.getCell(j).getCellType() == Cell.CELL_TYPE_STRING) {
								colname = nameRow.getCell(j).getRichStringCellValue().getString();
								colname =colname.trim();
							} else if(nameRow.getCell(j).getCellType() == Cell.CELL_TYPE_NUMERIC){
								double dou = nameRow.getCell(j).getNumericCellValue();
								colname = String.valueOf(dou);
								if(colname.endsWith(".0")){
									colname = colname.substring(0, colname.length()-2);
								}
							}
							ColumnAttributes ca = dt.newColumn(colname,
									DataTypes.STRING, "");
							dt.addColumn(ca);
						}
						isFirstRow = false;
					}
					DataRow dr = dt.newRow(); 					 
					// Stays false unless some cell has non-blank text or a number, which keeps
					// empty rows out of the table.
					boolean isNotNull = false;
					for (int j = 0; j < colCounter; j++) {
						HSSFCell cell = row.getCell(j);
						if (cell == null) {
							dr.setValue(j, null);
							
						} else if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
							// Whitespace-only text is stored as "" but does not count as content.
							if(cell.getRichStringCellValue().getString().trim().length()>0)
								isNotNull = true;
							
								String value = cell.getRichStringCellValue().getString().trim();
								dr.setValue(j, value);
							

							} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
								isNotNull = true;	
								if (HSSFDateUtil.isCellDateFormatted(cell)) {									
									Date date = cell.getDateCellValue();
									String str ="";
									// Picks the date-and-time pattern when the default-locale
									// string of the date is longer than 10 characters, otherwise
									// the date-only pattern.
									if (date.toLocaleString().length()>10){
										str = formatdt.format(date);
									    }
									else
									{
									 str = format.format(date);
									 }
									dr.setValue(j, str);									 
									
								}
								else{
									// Trims a whole number: 42.0 becomes "42", while 3.5 stays
									// "3.5" and 1.0E7 stays "1.0E7". Cell types not handled here
									// get no value set and do not count as content.
									String sd = String.valueOf( cell.getNumericCellValue());
									if(sd.endsWith(".0"))
										dr.setValue(j, sd.substring(0, sd.length()-2));
									else
										dr.setValue(j, sd);
								}
							} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
								try{
									// Non-blank cached text is used as is; any other cached result
									// is read as a number. A blank-text or non-numeric result
									// makes getNumericCellValue throw, so the cell goes to the
									// catch.
									if(cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING && cell.getRichStringCellValue().getString().trim().length()>0)
									{
										isNotNull = true;	
										dr.setValue(j, cell.getRichStringCellValue().getString().trim());
									}
									else
									{
										double dou = cell.getNumericCellValue();
										String sd = String.valueOf(dou);
										if(sd.length()>0)
										{
									        
											isNotNull = true;
									        if(sd.endsWith(".0"))
									    	  dr.setValue(j, sd.substring(0, sd.length()-2));
									        else
									    	  dr.setValue(j, sd);
										}
									}
								} catch(Exception ex){
									// The "[####]" marker splits the stored value into the formula
									// and the note that writeErrorExcel shows as a comment.
									this.checkFlag = true;
									dr.setValue(j, cell.getCellFormula()+"[####]格式有误");
								}	
							} 
												
					    }
					if(isNotNull)
					   {
						dt.addRow(dr);
					   }
				}
			}

			// isFirstRow is still true only when no non-null data row was read.
			if (!isFirstRow) {
				return dt;
			}
		} catch (Exception e) {
			// This includes the empty-title exception thrown above.
			throw new RuntimeException(e);
		}
		return null;
	}
	
	/**
	 * 将数据写入Excel文件，带"[####]"错误标记的单元格加批注并着色
	 */
	public void writeErrorExcel(DataTable dt,
			HttpServletRequest hsRequest, HttpServletResponse hsResponse,String filePath)throws Exception{
		// Writes the header and rows to an .xlsx file. Any value with "[####]" shows the text
		// before the marker, is coloured, and carries the text after it as a comment; it needs
		// non-empty text after the marker, since split drops a trailing empty piece and index 1
		// would not exist.
		XSSFWorkbook wb = new XSSFWorkbook();
		XSSFSheet errSheet = wb.createSheet("Error result list");
		// Widths are in 1/256 of a character, so 10240 is 40 characters and 7*1024 = 7168 is 28;
		// columns 0 and 4 keep the default.
		errSheet.setColumnWidth(1, 10240);
		errSheet.setColumnWidth(2, 7*1024);
		errSheet.setColumnWidth(3, 7*1024);
		errSheet.setColumnWidth(5, 7*1024);
		errSheet.setColumnWidth(6, 7*1024);
		XSSFRow row = errSheet.createRow(0);;
		XSSFCell cell = null;
		// One drawing per sheet holds every comment created below.
		XSSFDrawing patr = errSheet.createDrawingPatriarch();
		int colNum = dt.columnCount();
		String cellValue = "";
		for(int i=0; i<colNum; i++) {
			cell = row.createCell( i);
			cellValue = ((ColumnAttributes)dt.columns.get(i)).getName();
			if(cellValue.indexOf("[####]") != -1) {
				cell.setCellComment( getErrCommont(patr,cellValue));
				cell.setCellStyle( getCellStyle(wb));
			}
			cell.setCellValue(cellValue.split("\\[####\\]")[0]);
			
		}
		
		DataRow[] rows = dt.getAllRows();
		for(int j=0; j<rows.length; j++) {
			row = errSheet.createRow( j + 1);
			for(int k=0; k<colNum; k++) {
				cell = row.createCell( k);
				cellValue = rows[j].getString(k);
				int len = 0;
				if (null != cellValue&&cellValue.indexOf("[####]") != -1) {
					if (len == 0) {
						len =1;
					}else{					
						len =0;
						}
					cell.setCellComment( getErrCommontNew(patr,cellValue,len));
					cell.setCellStyle( getCellStyle(wb));					
					cell.setCellValue(cellValue.split("\\[####\\]")[0]);
					} else {
					cell.setCellValue(cellValue);
				}
				
			}
		}
		// The request and response are passed on; the workbook goes to filePath.
		outputFile(wb, hsRequest, hsResponse,filePath);
	}
	
	private XSSFComment getErrCommontNew(XSSFDrawing patr, String errMsg,int len) {
		// Anchor corners are (column 0, row 0) and (column 2, row 2), so the comment box for data
		// cells spans two columns and two rows.
		XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, 0, 0, 2, 2);
		XSSFComment comment = null;
		comment = patr.createCellComment( anchor);
		comment.setString(new XSSFRichTextString(errMsg.split("\\[####\\]")[1]));
		comment.setAuthor("eHR Manager");
		return comment;
	}
	
	private XSSFComment getErrCommont(XSSFDrawing patr, String errMsg) {
		// The header comment box spans columns 4 to 7 and rows 1 to 6.
		XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, 4, 1, 7, 6);
		XSSFComment comment = null;
		comment = patr.createCellComment( anchor);
		comment.setString(new XSSFRichTextString(errMsg.split("\\[####\\]")[1]));
		comment.setAuthor("eHR Manager");
		return comment;
	}
	
	/**
	 * Makes a new style on every call, with fill pattern 1 and colour index 42.
	 */
	private XSSFCellStyle getCellStyle(XSSFWorkbook wb) {
		XSSFCellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFillPattern( (short) 1);
		cellStyle.setFillForegroundColor( (short) 42);
		return cellStyle;
	}
}

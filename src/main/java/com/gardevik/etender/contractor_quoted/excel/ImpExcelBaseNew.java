/*
 * Reads the first sheet of a binary .xls stream into a DataTable of string columns named by the
 * header row, and writes error workbooks in .xlsx form, either straight to the HTTP response or to
 * a file path. In values and column names, the marker "[####]" separates the text to show from an
 * error message. The writers show the text in the cell, attach the message as a cell comment and
 * give the cell a solid fill. getDataTable sets checkFlag when a formula cell cannot be read.
 * exportErrorExcel expects dtExcel to be filled beforehand.
 */
package com.gardevik.etender.contractor_quoted.excel;

import com.gardevik.etender.contractor_quoted.excel.data.ColumnAttributes;
import com.gardevik.etender.contractor_quoted.excel.data.DataRow;
import com.gardevik.etender.contractor_quoted.excel.data.DataTable;
import com.gardevik.etender.contractor_quoted.excel.data.DataTypes;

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
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.FillPatternType;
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

public abstract class ImpExcelBaseNew {

	private Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * 4194304 bytes is 4 × 1024 × 1024, i.e. 4 MiB.
	 */
	static final int MAX_FILE_SIZE = 4194304;
	

  /**
   * SimpleDateFormat is not thread-safe, and these instances are shared statics, so getDataTable
   * locks on each one while formatting.
   */
  public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
  public static SimpleDateFormat formatdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  // 错误列表
  public ArrayList<String> errorList = new ArrayList<String>();

  // EXCEL文件转化为DataTable
  public DataTable dtExcel = null;
  /**
   * getDataTable only ever sets this to true, on a formula cell it could not read; it does not
   * clear it.
   */
  public boolean checkFlag = false;
  
  
  /**
   * 导入excel，默认为空实现
   * 
   * @param request
   * @param response
   */
  public void importExcel(HttpServletRequest request, HttpServletResponse response) throws Exception {
  }

  /**
   * 将excel写入指定路径的文件
   * 
   * @param wb
   *          org.apache.poi.xssf.usermodel.XSSFWorkbook
   * @param hsRequest
   *          HttpServletRequest
   * @param hsResponse
   *          HttpServletResponse
   * @param filePath
   *          输出文件路径
   */
  public void outputFile(XSSFWorkbook wb, HttpServletRequest hsRequest, HttpServletResponse hsResponse, String filePath) throws Exception {
    try {
      File file = new File(filePath);
      // Parent directories are created only when the target file does not exist yet; an existing
      // file is overwritten.
      if (!file.exists()) {
        (file.getParentFile()).mkdirs();
      }
      FileOutputStream fileOut = new FileOutputStream(file);
      wb.write(fileOut);
      fileOut.close();
    } catch (Exception ex) {
      // Any failure while creating or writing is rethrown as a new Exception that carries only the
      // original message with a prefix.
      String message = "outputFile() 出错:" + ex.getMessage();
      throw new Exception(message);
    }
  }

  /**
   * 将错误内容导出到Excel
   * 
   * @param errors
   *          按Excel行号存放的错误信息
   * @param hsRequest
   *          HttpServletRequest
   * @param hsResponse
   *          HttpServletResponse
   */
  public void exportErrorExcel(ArrayList errors, HttpServletRequest hsRequest, HttpServletResponse hsResponse) throws Exception {
    XSSFWorkbook wb = new XSSFWorkbook();
    XSSFSheet sheet = wb.createSheet("sheet0");
    XSSFRow row = null;
    XSSFCell cell = null;

    // 第一行NAME
    row = sheet.createRow(0);
    // The loop is inclusive so that index columnCount becomes one extra trailing column; with 3
    // data columns, cells 0–2 get names and cell 3 gets the "问题" header.
    for (int i = 0; i <= dtExcel.columnCount(); i++) {
      cell = row.createCell(i);
      if (i == dtExcel.columnCount())
        cell.setCellValue("问题");
      else {
        String sValue = dtExcel.getColumns(i).getName();
        cell.setCellValue(sValue);
      }
    }

    // 正文
    row = null;
    for (int i = 0; i < dtExcel.rowCount(); i++) {

      row = sheet.createRow(i + 1);
      for (int j = 0; j <= dtExcel.columnCount(); j++) {
        cell = row.createCell(j);

        if (j == dtExcel.columnCount()) {
          // errors is indexed by sheet row number, so data row i (0-based) reads entry i + 1 and
          // entry 0 belongs to the header; the list needs at least rowCount() + 1 entries.
          String strErrorValue = errors.get(i + 1).toString();
          cell.setCellValue(strErrorValue);
        } else {
          String value = dtExcel.getRows(i).getString(j);
          cell.setCellValue(value);
        }
      }
    }
    // The workbook goes directly to the response stream; this method sets no content type or
    // headers.
    wb.write(hsResponse.getOutputStream());
  }

  /**
   * 以调试日志输出表格结构
   * 
   * @param dt
   *          DataTable
   */
  public void viewdt(DataTable dt) {
    // Only table and row tags are logged, one pair per row, with no cell contents; any exception
    // is caught and ignored.
    try {
      log.debug("<table border='1' frame='box'>");
      log.debug("<tr>");
      log.debug("</tr>");
      for (int i = 0; i < dt.rowCount(); i++) {
        log.debug("<tr>");
        log.debug("</tr>");
      }
      log.debug("</table>");
    } catch (Exception e) {
    }
  }

  public DataTable getDataTable(InputStream fileStream) {
    try {
      DataTable dt = new DataTable();
      // HSSFWorkbook handles only the binary .xls format, and only sheet 0 is read.
      HSSFWorkbook workbook = new HSSFWorkbook(fileStream);
      String name = workbook.getSheetName(0);
      dt.setTableName(name);
      HSSFSheet sheet = workbook.getSheetAt(0);
      HSSFRow row = sheet.getRow(0);

      // The column count is the number of physically present cells in header row 0, so blank gaps
      // in the header reduce it.
      int colCounter = row.getPhysicalNumberOfCells();
      // getLastRowNum is 0-based, so adding 1 gives the count; the loop below starts at 1 to skip
      // the header as data.
      int rowCounter = sheet.getLastRowNum() + 1;               // 行数

      boolean isFirstRow = true;
      for (int i = 1; i < rowCounter; i++) {
        row = sheet.getRow(i);
        if (row != null) {
          // Columns are built lazily from row 0 when the first non-null data row is met; if no
          // such row exists, isFirstRow stays true and the method returns null.
          if (isFirstRow) { // 列名
            HSSFRow nameRow = sheet.getRow(0);
            for (int j = 0; j < colCounter; j++) {
              row.getCell(j);
              // A missing header cell throws, and the catch at the end rethrows it wrapped in a
              // RuntimeException.
              if (nameRow.getCell(j) == null) {
                throw new Exception("Excel格式非法：第" + (j + 1) + "列标题为空");
              }

              String colname = "";
              // Header cells that are neither string nor numeric get an empty column name.
              if (nameRow.getCell(j).getCellType() == HSSFCell.CELL_TYPE_STRING) {
                colname = nameRow.getCell(j).getRichStringCellValue().getString();
                colname = colname.trim();
              } else if (nameRow.getCell(j).getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                double dou = nameRow.getCell(j).getNumericCellValue();
                colname = String.valueOf(dou);
                // Numeric headers lose a trailing ".0": 12.0 becomes "12", while 12.5 stays
                // "12.5".
                if (colname.endsWith(".0")) {
                  colname = colname.substring(0, colname.length() - 2);
                }
              }

              ColumnAttributes ca = dt.newColumn(colname, DataTypes.STRING, "");
              dt.addColumn(ca);
            }

            isFirstRow = false;
          }
          DataRow dr = dt.newRow();
          // A row is added only if at least one cell counts as content: a non-blank string, any
          // numeric cell, or a readable formula result.
          boolean isNotNull = false;
          for (int j = 0; j < colCounter; j++) {
            HSSFCell cell = row.getCell(j);
            if (cell == null) {
            	dr.setValue(j,null);
              continue;
            }
            if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
              if (cell.getRichStringCellValue().getString().trim().length() > 0) isNotNull = true;
              String value = cell.getRichStringCellValue().getString().trim();
              dr.setValue(j,value);
            } else if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
              isNotNull = true;
              if (HSSFDateUtil.isCellDateFormatted(cell)) {
                Date date = cell.getDateCellValue();
                String str = "";
                // When Date.toLocaleString() is longer than 10 characters, the timestamp pattern
                // is used, otherwise the date-only one; this depends on the default locale.
                if (date.toLocaleString().length() > 10) {
                  synchronized (formatdt) {
                    str = formatdt.format(date);
                  }
                } else {
                  synchronized (format) {
                    str = format.format(date);
                  }
                }
                dr.setValue(j,str);
              } else {
                // 42.0 becomes "42" and 3.14 stays "3.14"; 10000000.0 prints as "1.0E7", which
                // does not end in ".0" and is stored unchanged.
                String sd = String.valueOf(cell.getNumericCellValue());
                if (sd.endsWith(".0")) {
                	dr.setValue(j,sd.substring(0, sd.length() - 2));
                } else {
                	dr.setValue(j,sd);
                }
              }
            } else if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
              try {
                                // A formula with a non-blank cached string result is stored
                                // trimmed; any other cached result is read as a number.
                                if (cell.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_STRING
                                        && cell.getRichStringCellValue().getString().trim().length() > 0) {
                                    isNotNull = true;
                                    dr.setValue(j, cell.getRichStringCellValue().getString()
                                            .trim());
                                } else {
                                    double dou = cell.getNumericCellValue();
                                    String sd = String.valueOf(dou);
                                    // String.valueOf(double) never returns an empty string, so a
                                    // numeric formula result always marks the row as non-empty.
                                    if (sd.length() > 0) {
                                        isNotNull = true;
                                        if (sd.endsWith(".0")) {
                                            dr.setValue(j, sd.substring(0, sd.length() - 2));
                                        } else {
                                            dr.setValue(j, sd);
                                        }
                                    }

                                }
              } catch (Exception ex) {
                checkFlag = true;
                // The formula text gets the "[####]" marker plus a format-error message, which
                // writeErrorExcel later splits into cell text and comment.
                dr.setValue(j, cell.getCellFormula() + "[####]格式有误");
              }
            }
          }
          if (isNotNull) dt.addRow(dr);
        }
      }
      if (!isFirstRow) return dt;
      else return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * 导出带错误的EXCEL文件
   */
  public void writeErrorExcel(DataTable dt, HttpServletRequest hsRequest, HttpServletResponse hsResponse, String filePath) throws Exception {
    // 构建一个Excel
    XSSFWorkbook wb = new XSSFWorkbook();
    XSSFSheet errSheet = wb.createSheet("Error result list");
    // Widths are in 1/256-character units: 10240 is 40 characters and 7168 is 28; columns 0 and 4
    // keep the default width.
    errSheet.setColumnWidth(1, 10240);
    errSheet.setColumnWidth(2, 7168);
    errSheet.setColumnWidth(3, 7168);
    errSheet.setColumnWidth(5, 7168);
    errSheet.setColumnWidth(6, 7168);
    XSSFRow row = errSheet.createRow(0);
    XSSFCell cell = null;
    XSSFDrawing patr = errSheet.createDrawingPatriarch();
    // 取得列数
    int colNum = dt.columnCount();
    String cellValue = "";
    // 写入列名
    for (int i = 0; i < colNum; i++) {
      cell = row.createCell(i);
      cellValue = ((ColumnAttributes) dt.columns.get(i)).getName();
      //设置错误列的标题样式
      if(cellValue.indexOf("[####]") != -1){
    	  // 增加批注
          cell.setCellComment(getErrCommont(patr, cellValue));
          // 设置为错误显示
	      cell.setCellStyle(getCellStyle(wb));
      }
      // Only the part before the marker is shown: "Name[####]missing" displays "Name", and a name
      // without the marker is shown whole.
      cell.setCellValue(cellValue.split("\\[####\\]")[0]);
    }
    DataRow[] rows = dt.getAllRows();
    // 写入内容
    for (int j = 0; j < rows.length; j++) {
      row = errSheet.createRow(j + 1);
      for (int k = 0; k < colNum; k++) {
        cell = row.createCell(k);
        cellValue = rows[j].getString(k);
        int len = 0;
        // The null check guards indexOf, because getString can return null for a cell that was
        // stored as null.
        if(null != cellValue && cellValue.indexOf("[####]") != -1){
        	// 增加批注
        	if(len == 0){
        		len = 1;
        	}else{
        		len = 0;
        	}
            cell.setCellComment(getErrCommontNew(patr, cellValue,len));
            // 设置为错误显示
  	      cell.setCellStyle(getCellStyle(wb));
  	      cell.setCellValue(cellValue.split("\\[####\\]")[0]);
        }else{
           cell.setCellValue(cellValue);
        }
      }
    }
    // This writer saves to filePath through outputFile, unlike exportErrorExcel, which writes to
    // the response.
    this.outputFile(wb, hsRequest, hsResponse, filePath);
  }

  /**
   * 获取批注
   * @param patr
   * @param errMsg
   * @return
   */
  private XSSFComment getErrCommontNew(XSSFDrawing patr, String errMsg,int len) {
      // The anchor arguments are dx1, dy1, dx2, dy2, col1, row1, col2, row2, so the comment box
      // spans columns 0–2 and rows 0–2.
      XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0,
              0, 0, 0,
              0, 2, 2);
      XSSFComment comment = null;
      comment = patr.createCellComment(anchor);
      // Index 1 requires non-empty text after the marker; for "abc[####]", split drops the
      // trailing empty string, and [1] throws ArrayIndexOutOfBoundsException.
      comment.setString(new XSSFRichTextString(errMsg.split("\\[####\\]")[1]));
      comment.setAuthor("eHR Manager");
      return comment;
  }
  
  
  /**
   * 获取批注
   * @param patr
   * @param errMsg
   * @return
   */
  private XSSFComment getErrCommont(XSSFDrawing patr, String errMsg) {
      // The comment box for header cells spans columns 4–7 and rows 1–6, with no offsets within
      // cells.
      XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0,
      0, 0, 4,
			 1, 7, 6);
      XSSFComment comment = null;
      comment = patr.createCellComment(anchor);
      // The same rule applies as for data cells: the name must have message text after "[####]",
      // or the index fails.
      comment.setString(new XSSFRichTextString(errMsg.split("\\[####\\]")[1]));
      comment.setAuthor("eHR Manager");
      return comment;
  }
  
  /**
   * 设置错误的单元格显示
   * @param wb
   * @return
   */
  private XSSFCellStyle getCellStyle(XSSFWorkbook wb) {
    // Each call adds a new style to the workbook, so every error cell gets its own style object.
    XSSFCellStyle cellStyle = wb.createCellStyle();
    cellStyle.getFillPatternEnum();
    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    // Solid foreground fill in light green marks the cell as an error.
    cellStyle.setFillForegroundColor(HSSFColor.LIGHT_GREEN.index);
    return cellStyle;
  }

  
}

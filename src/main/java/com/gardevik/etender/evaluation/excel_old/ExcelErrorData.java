/*
 * Row model for an EasyExcel export in which each instance is one row: sheetName fills the "Bill &
 * Element" column and rowNum fills the "Row No." column. The class-level annotations set a
 * 20-point font for header and content, with row heights of 20 for the header and 30 for content.
 * The field annotations set column widths of 60 and 20 and align the first column centred and at
 * the top.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentFontStyle;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.ContentStyle;
import com.alibaba.excel.annotation.write.style.HeadFontStyle;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

@ContentRowHeight(30)
@HeadRowHeight(20)
@HeadFontStyle(fontHeightInPoints = 20)
@ContentFontStyle(fontHeightInPoints = 20)
public class ExcelErrorData {

    @ExcelProperty(value = "Bill & Element")

    @ColumnWidth(60)
    @ContentStyle(horizontalAlignment = HorizontalAlignment.CENTER, verticalAlignment = VerticalAlignment.TOP)
    private String sheetName;


    @ExcelProperty(value = "Row No.")
    @ColumnWidth(20)
    private String rowNum;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getRowNum() {
        return rowNum;
    }

    public void setRowNum(String rowNum) {
        this.rowNum = rowNum;
    }

    public ExcelErrorData() {
    }

    public ExcelErrorData(String sheetName, String rowNum) {
        this.sheetName = sheetName;
        this.rowNum = rowNum;
    }
}

/*
 * Styles each cell after EasyExcel writes it: cells in the first row or first column get one
 * shared bold style, and each column is widened to fit its longest value so far. State persists
 * across calls, namely the cached style and the widest width seen per column index, so widths only
 * grow within one instance.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.metadata.CellData;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.write.handler.AbstractCellWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteTableHolder;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 未匹配信息 Excel(Unmatched Bill & Element)的单元格样式:
 * 第一行(sheet 名)和第一列(Row No.)加粗, 列宽随内容最长的单元格调整
 */
public class CustomCellWriteHandler extends AbstractCellWriteHandler {

    private static final int MAX_COLUMN_WIDTH = 255;

    private final Map<Integer, Integer> columnWidths = Maps.newHashMap();

    /**
     * Created on first use from the workbook of the first bold cell, then reused for every later
     * bold cell instead of making a new style each time.
     */
    private CellStyle boldStyle;

    @Override
    public void afterCellDispose(WriteSheetHolder writeSheetHolder, WriteTableHolder writeTableHolder,
                                 List<CellData> cellDataList, Cell cell, Head head, Integer relativeRowIndex, Boolean isHead) {
        Sheet sheet = writeSheetHolder.getSheet();
        if (cell.getRowIndex() == 0 || cell.getColumnIndex() == 0) {
            cell.setCellStyle(getBoldStyle(sheet.getWorkbook()));
        }
        String value = cell.toString();
        // Width counts bytes in the platform default charset plus 2 of padding, capped at 255
        // characters; for example "Row No." is 7 bytes, giving 9.
        int width = Math.min(MAX_COLUMN_WIDTH, value.getBytes().length + 2);
        Integer oldWidth = columnWidths.get(cell.getColumnIndex());
        if (oldWidth == null || width > oldWidth) {
            columnWidths.put(cell.getColumnIndex(), width);
            // POI measures column width in 1/256 of a character, so a width of 9 becomes 2304.
            sheet.setColumnWidth(cell.getColumnIndex(), width * 256);
        }
    }

    private CellStyle getBoldStyle(Workbook workbook) {
        if (boldStyle == null) {
            Font font = workbook.createFont();
            font.setBold(true);
            boldStyle = workbook.createCellStyle();
            boldStyle.setFont(font);
        }
        return boldStyle;
    }
}

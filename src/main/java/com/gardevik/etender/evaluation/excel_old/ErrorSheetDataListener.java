/*
 * Flags every non-empty row of a sheet read by EasyExcel by recording its row index in the shared
 * oeicBean.rowColPos map with the list [1]. Header rows and data rows both go through dealRowData,
 * so both are flagged the same way. Conversion errors are logged with their row and column, while
 * cell extras and the end of parsing are only logged. oeicBean.rowColPos is the only state the
 * listener writes.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorSheetDataListener extends AnalysisEventListener<Map<Integer,String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorSheetDataListener.class);
    private final YNReadExcelConvertor.OcrExcelInfoCache oeicBean;

    public ErrorSheetDataListener(YNReadExcelConvertor.OcrExcelInfoCache oeicBean) {
        this.oeicBean = oeicBean;
    }

    /**
     * 这里会一行行的返回头
     *
     * @param headMap
     * @param context
     */

    @Override
    public void invokeHeadMap(Map<Integer,String> headMap, AnalysisContext context) {
        LOGGER.debug("读取一行head:{}", JSON.toJSONString(headMap));
        // Head rows use the row index EasyExcel reports for the row being read, just like data
        // rows.
        dealRowData(headMap,context.readRowHolder().getRowIndex());
    }

    @Override
    public void invoke(Map<Integer,String> data, AnalysisContext context) {
        LOGGER.debug("读取一行数据:{}", JSON.toJSONString(data));
        dealRowData(data,context.readRowHolder().getRowIndex());
    }

    private void dealRowData(Map<Integer,String> data,int rowIndex){
        // Empty maps are skipped. A repeated row index overwrites the earlier entry with the same
        // list.
        if(data.size()>0){
            oeicBean.rowColPos.put(rowIndex, Lists.newArrayList(1));
        }
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) {
        // The exception is only logged here and is not rethrown by this method.
        LOGGER.error("异常日志:{}", exception.getMessage());
        if (exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException excelDataConvertException = (ExcelDataConvertException)exception;
            LOGGER.error("rowIndex:{} columnIndex{} ", excelDataConvertException.getRowIndex(), excelDataConvertException.getColumnIndex());
        }
    }

    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
        LOGGER.debug("读取一行附加数据:{}", JSON.toJSONString(extra));
        switch (extra.getType()) {
            case COMMENT:
                break;
            case HYPERLINK:
                break;
            case MERGE:
                break;
            default:

        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        LOGGER.debug("解析完成");
    }

}

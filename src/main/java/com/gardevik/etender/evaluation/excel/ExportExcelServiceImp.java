/*
 * Carries out the export in three steps. It loads an EvaluationDataContext through
 * MutiRoundDataService, lets ExcelDataLoader fill a new POIExcelExporter, and streams the workbook
 * to the servlet response. A failure while loading is logged and rethrown as IllegalStateException
 * before any exporter exists, so nothing is written. After writing, the exporter is disposed in a
 * finally block whether or not the write succeeded.
 */
package com.gardevik.etender.evaluation.excel;

import com.gardevik.etender.common.excel.POIExcelExporter;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.dataloader.MutiRoundDataService;
import com.gardevik.etender.evaluation.service.EvaluationExcel;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExportExcelServiceImp implements ExportExcelService {

    private Logger logger = LoggerFactory.getLogger(getClass());
    private final EvaluationExcel evaluationExcel;
    private final ExcelDataLoader excelDataLoader;
    private final MutiRoundDataService mutiRoundService;

    public ExportExcelServiceImp(EvaluationExcel evaluationExcel,
                                 ExcelDataLoader excelDataLoader, MutiRoundDataService mutiRoundService) {
        this.evaluationExcel = evaluationExcel;
        this.excelDataLoader = excelDataLoader;
        this.mutiRoundService = mutiRoundService;

    }

    /**
     * A new exporter is made for each call, so no workbook content carries over between exports.
     * Loading must come first, because both later steps depend on its result.
     */
    @Override
    public void exportMutiRoundEval(int projectId, int mutiRoundsId,
                                    ExportExcelTypeVM.ExportExcelType exportExcelType,
                                    HttpServletResponse response) {
        //获取数据上下文
        EvaluationDataContext excelContext = getExcelContext(projectId,mutiRoundsId,exportExcelType);
        // 1.初始化workbook
        POIExcelExporter excelExporter = new POIExcelExporter();
        // 2.加载数据
        excelDataLoader.exportSubmissionEval(excelContext,excelExporter);
        // 3.写出数据
        writeExcelStream(excelExporter, response);
    }

    /**
     * Any exception from loadData, checked or not, becomes an unchecked IllegalStateException that
     * keeps the original as its cause.
     */
    private EvaluationDataContext getExcelContext(int projectId,
                                                  int mutiRoundsId,
                                                  ExportExcelTypeVM.ExportExcelType exportExcelType){
        EvaluationDataContext ret = null;
        try {
            ret = mutiRoundService.loadData(projectId,mutiRoundsId,exportExcelType);
        } catch (Exception e) {
            logger.error("\u83b7\u53d6\u5de5\u7a0b\u6570\u636e\u5931\u8d25\uff01\uff01\uff01===excel first step get project info error",e);
            throw new IllegalStateException("excel first step get project info error", e);
        }
        return ret;
    }

    /**
     * The headers are set before the output stream is written, since header changes made after the
     * response is committed are ignored. An IOException is logged and not rethrown, so the caller
     * returns normally.
     */
    private void writeExcelStream(POIExcelExporter excelExporter, HttpServletResponse response) {
        try {
            response.addHeader("Content-Disposition", "attachment; filename=" + new String(("").getBytes(), StandardCharsets.ISO_8859_1));
            response.setContentType("application/x-excel;charset=GBK");
            excelExporter.writeStream(response.getOutputStream());
        } catch (IOException e) {
            logger.error("writeExcelStream:", e);
        } finally {
            excelExporter.dispose();
        }
    }
}

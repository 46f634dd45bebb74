/*
 * Declares the spreadsheet exports for quoted, evaluated and submitted bill data, each written to
 * the given HTTP response. It also declares the download of an error workbook for a conversion
 * task.
 */
package com.gardevik.etender.contractor_evaluation.service.i;

import javax.servlet.http.HttpServletResponse;

public interface ExportService {

    void export4tbq2quote(String treeData, String tableData,
                          String summary, String totalAmount, String sheetName, HttpServletResponse response);

    /**
     * Unlike the other exports this returns a String, which ExportServiceImp sets to the file name
     * it built.
     */
    String export4tbq2evaluation(String treeData, String supplierData,
                                 String tableData, String statisticData, String adopted, String pte,
                                 String projectName, HttpServletResponse response);

    void exportSubmissionQuoted(int projectId, String id, String state, HttpServletResponse response);

    void exportSubmissionEval(int projectId, HttpServletResponse response);

    void exportErrorExcel(String taskId, int zt, HttpServletResponse response);
}

/*
 * Declares one operation: export a project's evaluation, selected by mutiRoundsId and an export
 * type, as an Excel workbook written into an HTTP response.
 */
package com.gardevik.etender.evaluation.excel;

import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;

import javax.servlet.http.HttpServletResponse;

public interface ExportExcelService {

    void exportMutiRoundEval(int projectId,int mutiRoundsId,
                             ExportExcelTypeVM.ExportExcelType exportExcelType,
                             HttpServletResponse response);



}

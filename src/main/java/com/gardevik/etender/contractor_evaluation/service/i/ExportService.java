package com.gardevik.etender.contractor_evaluation.service.i;

import javax.servlet.http.HttpServletResponse;

public interface ExportService {

    void export4tbq2quote(String subProjectID, String userID,
                          String sheetName, String unitType, String type, HttpServletResponse response);

    String export4tbq2evaluation(String filePath, String fileImgPath,
                                 String DestFilePath, String unitType, String projectId, String userID,
                                 String projectName, HttpServletResponse response);

    void exportSubmissionQuoted(int projectId, String id, String state, HttpServletResponse response);

    void exportSubmissionEval(int projectId, HttpServletResponse response);

    void exportErrorExcel(String taskId, int zt, HttpServletResponse response);
}

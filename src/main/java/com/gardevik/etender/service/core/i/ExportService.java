package com.gardevik.etender.service.core.i;

import javax.servlet.http.HttpServletResponse;

/**
 * 导出服务类
 */
public interface ExportService {
    /**
     * 导出报价excel文件
     *
     * @param subProjectId  标段ID
     * @param userId  用户ID
     * @param supplierId 供应商ID
     * @param version 版本信息
     * @param type 文件下载类型
     * @param response 响应
     */
    void export4tbq2quote(String subProjectId, String userId, String supplierId, String type, String version, HttpServletResponse response);

  /**
   * 导出评标excel文件
   *
   * @param subProjectId  标段ID
   * @param userId  用户ID
   * @param supplierId 供应商ID
   * @param version 版本信息
   * @param type 文件下载类型
   * @param response 响应
   * @return 导出结果
   */
  String export4tbq2evaluation(String subProjectId, String userId, String supplierId, String type, String version, String cellName, String cellGuid, HttpServletResponse response);

  /**
     * Excel导出(招标/评标结果表)
     *
     * @param subProjectId
     * @param type
     * @param response
     */
    void exportSubmissionQuoted(int subProjectId, String fileName, String type, HttpServletResponse response);

    /**
     * Excel导出(评标结果表)
     *
     * @param subProjectId
     * @param response
     */
    void exportSubmissionEval(int subProjectId, HttpServletResponse response);


}

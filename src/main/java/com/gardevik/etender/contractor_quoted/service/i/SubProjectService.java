/*
 * Declares sub-project (package) operations for inquiry and quote rounds. These include loading a
 * project's packages, mapping packages to suppliers, reading attachments and sending packages.
 * Others record a supplier's receive, first-save and submit times, write bill-item and evaluation
 * data back to the package tables, and delete packages or a supplier's link to one. Some methods
 * take sub-project ids as String and others as int, so callers must convert.
 */
package com.gardevik.etender.contractor_quoted.service.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.AttachMent;
import com.gardevik.etender.dto.SubProject_Subcontractor;

import java.util.List;

public interface SubProjectService {
    /**
     * 加载当前项目下供应商所要报价的分包;
     *
     * @param queryprojectId
     */
    List<Subproject> loadSubProject(Integer queryprojectId);

    /**
     * 获取分包和供应商映射关系
     *
     * @param userId
     * @param queryprojectId
     * @param subContracts
     */
    List<SubProject_Subcontractor> getSubProjectSubcontractorMapping(String userId, int queryprojectId, List<Supplier> subContracts);

    /**
     * 供应商条件1下获取分包对应附件记录
     *
     * @param userId
     * @param projectId
     * @param subContract
     * @param supplierId
     */
    List<AttachMent> loadAttach(String userId, int projectId, String subContract, String supplierId);

    /**
     * 电子询价-提交（记录）
     * Subcontractor：根据分包ID获取分包信息
     */
    boolean sendSubProject(User user, int projectId, String subId, String inquiryType);

    /**
     * ProjectService declares this same signature as well.
     */
    boolean updateSupplierReceivedTime(String email, Integer queryprojectid);


    /**
     * 供应商评审-暂存（分包层）
     * 评审专家点击【暂存】将报价数据记录更新
     *
     * @param email
     * @param inquiryType
     * @param projectId
     */
    int updateSupplierSubmitTime(String email, int subProjectId, String inquiryType, String projectId);

    void updateSupplierFirstSaveTime(String sid, String typeArr);

    /**
     * Returns an int count, whereas the two evaluation writers below return a String.
     */
    int updateBillitem4tbq2quote(User user, String typeArr, String remarkArr, String endsaledate, String subId);

    int updateChangeStatus(String supplierid, String status);

    /**
     * 供应商评审节点，共识上轮状态后保存表下表至tbq分包表
     */
    String updateBillitem4tbq2evaluation(String subProjectid, String ch, String readyCompetitor, String endsaledate, String precomment, String statInfo, String status);

    /**
     * 清单数据采纳
     *
     * @param remarkArr
     */
    String adoptBillitem4tbq2evaluation(String subProjectid, String ch, String readyCompetitor, String endsaledate, String precomment, String statInfo, String remarkArr);

    boolean updateMainConReviewTime(Integer tenderId);

    boolean isSubProjectSubmit(User user, String id);

    List<AttachMent> loadAttachMents(String email, String subProjectId);

    int deleteSubProject(String subProjectId);

    void updateEndTime(String endTimeStr, String subProjectId, String baseUrl, List<String> invitedEmails);

    String selectQuotedSupplier(String subProjectID, String userId);

    /**
     * Returns void, so the JSONObject arguments are the only parameters through which data can
     * come back to the caller.
     */
    void getSubProjectInfo(String subProjectID, JSONObject parent, int projectId, JSONObject inquire, String userId, JSONObject setting);

    boolean loadLastSupplierSubProject(String email, String subProjectId);

    /**
     * Takes the supplier id as an int, while the sub-project id stays a String.
     */
    int deleteByUserIdAndSubPId(int supplierId, String subProjectId);

}

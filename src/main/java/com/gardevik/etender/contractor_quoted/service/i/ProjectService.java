/*
 * Declares project operations for inquiring and quoting users. These cover listing a user's active
 * inquiry projects as Project_Query and a supplier's as Project_Quote, reading change versions,
 * editing, and reading or changing status. They also cover logical deletion, which hides a project
 * from lists but keeps it in the project library, and mapping or sending data from a previous
 * round to a new one. Depending on the method, ids are passed as int, Integer or String.
 */
package com.gardevik.etender.contractor_quoted.service.i;

import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.Project_Quote;
import com.gardevik.etender.evaluation.domain.Project;

import java.util.List;
import java.util.Map;

public interface ProjectService {
    /**
     * 查询该用户正在使用的项目，并封装为Project_Query对象;
     *
     * @param user 用户
     * @return 获取用户正在使用的项目集合
     */
    List<Project_Query> loadQueryProject(User user);

    Project loadQueryProjectByProjectGUIDAndGUID(String projectGUID, String guid);

    int loadOldProjectCount(String projectGUID);

    List<Project_Query> getAllChangeVersion(int pid);

    /**
     * Returns evaluation-domain Project objects, unlike the other version lookups, which return
     * Project_Query.
     */
    List<com.gardevik.etender.evaluation.domain.Project> getAllTenderChangeVersion(int prjid);

    List<Project_Query> getAllSubChangeVersion(int pid);

    /**
     * SubProjectService declares this same signature as well.
     */
    boolean updateSupplierReceivedTime(String email, Integer queryprojectid);

    /**
     * 查询该供应商正在使用的项目，并封装为Project_Quote对象;
     *
     * @param user 用户
     * @return 获取用户正在使用的项目集合
     */
    List<Project_Quote> loadQuoteProject(User user);

    /**
     * 将招标活动删除;
     * 列表中不显示，项目库中显示,状态为删除;
     * @param queryprojectId
     */
    boolean deleteInquireProjectByLogic(Integer queryprojectId);

    /**
     * Unlike the inquiry-side deletion, this one is scoped by the supplier's email as well as the
     * project id.
     */
    boolean deleteQuoteProjectByLogic(Integer queryprojectid, String email);

    boolean deleteAllQuoteProjectsByLogic(User user);

    Project_Query loadProject(Integer projectId);

    int editProject(Project_Query project);

    int updateInquireProjectStatus2Evaluating(int queryprojectId);

    byte getQueryProjectStatus(int projectid);

    boolean canEvaluation(int queryProjectID, String inquiryType);

    List<Map<String, Object>> getPrevProjectSendSupplier(Integer projectID, String userId);

    String getPrevSidBynewSid(String sid, String userId);

    int getProjectType(Integer projectId);

    String getRecodByPid(Integer projectid);

    void autoSendPrevData(Integer pid, String userId);

    int compareSubProjectCount(Integer tenderId);

  void createSubProjectSign(Integer pid, String userId);
}

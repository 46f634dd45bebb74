/*
 * MyBatis mapper for subprojects, matched by method name to the XML statements. Several queries
 * come as a pair, one returning full Subproject rows and one returning only Integer ids for the
 * same input. Methods with int parameters cannot take null, while those with Integer parameters
 * can.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Subproject;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 单位工程 t_subproject (SQL: config/mapper/SubprojectMapper.xml)
 */
public interface SubprojectMapper {

    Subproject selectByPrimaryKey(Integer subprojectid);

    /**
     * 批量新增, 主键回写到各 subprojectid
     */
    void insertBath(List<Subproject> records);

    /**
     * 按原主键批量新增 (数据迁移)
     */
    void insertBathWithId(List<Subproject> records);

    int updateByPrimaryKeySelective(Subproject record);

    /**
     * Takes the subproject id as Integer; the int result is the affected row count.
     */
    int deleteSubProjectByLogic(Integer subprojectid);

    /**
     * PostgreSQL: 把主键序列设为当前最大值之后
     */
    int doSec();

    /**
     * 项目的有效单位工程
     */
    List<Subproject> loadSubProject(Integer queryprojectid);

    List<Integer> loadSubProjectIDs(Integer queryprojectid);

    /**
     * 项目的全部单位工程 (含已失效的)
     */
    List<Subproject> getAllSubProjects(Integer queryprojectid);

    List<Integer> getPrevAllSubProject(Integer queryprojectid);

    /**
     * 条件: queryProjectID, logicDelete (可选)
     */
    List<Subproject> loadQuoteSubProject(Map<String, Object> condition);

    /**
     * Takes the same kind of condition map as loadQuoteSubProject but returns ids only.
     */
    List<Integer> loadQuoteSubProjectIDs(Map<String, Object> condition);

    /**
     * 发给该邮箱的单位工程; 条件: queryProjectID, email
     */
    List<Subproject> loadQuoteSubProjectsByEmailAndProjectId(Map<String, Object> condition);

    /**
     * 已有分包商提交报价、可以评标的单位工程
     */
    List<Integer> loadEvaluationSubProjectIDs(int queryprojectid);

    List<Subproject> getSubProjectForEvaluation(int queryprojectid);

    List<Subproject> getSubProjectForEvaluationByType(@Param("queryprojectid") int queryprojectid, @Param("type") String type);

    /**
     * 项目中发给该邮箱的 (截止时间最晚的) 单位工程
     */
    Subproject getSubProjectInfoForSubcon(@Param("queryprojectid") Integer queryprojectid, @Param("email") String email);

    /**
     * 该单位工程在用户该 GUID 之前版本中的对应单位工程 (最近的一个)
     */
    Subproject getSubProjectInfoForTotal(@Param("queryprojectid") Integer queryprojectid,
                                         @Param("tbqProjectGUID") String tbqProjectGUID,
                                         @Param("tbqsubprojectid") Integer tbqsubprojectid,
                                         @Param("userid") String userid);

    /**
     * Both ids are primitive int here, so null cannot be passed, unlike getSubProjectInfoForTotal
     * whose parameters are Integer.
     */
    Subproject loadEtenderSubProject(@Param("queryprojectid") int queryprojectid, @Param("tbqsubprojectid") int tbqsubprojectid);

    /**
     * 下一版本中对应的单位工程 id
     */
    String getNewSubProject(Integer subprojectid);

    /**
     * 前一版本中对应的单位工程 id
     */
    String getPrevSidBynewSid(@Param("subprojectid") String subprojectid, @Param("userid") String userid);
}

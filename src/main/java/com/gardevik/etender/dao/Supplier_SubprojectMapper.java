/*
 * MyBatis mapper for the inquiry records that link a subproject to a supplier email; each method
 * is bound by name to a statement in the mapper XML. Inserts create records, and separate updates
 * stamp later stages such as first open, first save, submission and the start of evaluation.
 * Arguments arrive in three forms: a Map whose keys the SQL reads, @Param names that must match
 * the XML placeholders, or one bare value. Renaming a Map key or a @Param name breaks the binding
 * with no compile error.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Supplier_Subproject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 分包工程的询价记录 t_supplier_subproject (SQL: config/mapper/Supplier_SubprojectMapper.xml)
 */
public interface Supplier_SubprojectMapper {

    int insertSelective(Supplier_Subproject record);

    /**
     * PostgreSQL: 把主键序列设为当前最大值之后
     */
    int doSec();

    /**
     * 条件: subProjectID, email (可选), createTime (可选, yyyy-MM-dd HH:mm:ss)
     */
    List<Supplier_Subproject> loadSupplierSubProject(Map<String, Object> condition);

    /**
     * A single unannotated argument, so MyBatis binds it whatever the placeholder is called; the
     * id is a String here while most siblings take an int or Integer.
     */
    List<Supplier_Subproject> selectSubBysubProjectId(String subprojectid);

    /**
     * 逻辑删除; 条件: email, subProjectIDs
     */
    int deleteSupplierSubProject(Map<String, Object> condition);

    /**
     * 分包商首次打开; 条件: email, subProjectIDs
     */
    int updateSupplierReceivedTime(Map<String, Object> condition);

    int updateSupplierFirstSaveTime(@Param("email") String email, @Param("subprojectid") String subprojectid);

    /**
     * 总包开始评标
     */
    int updateMainConReviewTime(@Param("ids") List<Integer> subprojectids);

    int loadSendRecordCount(Integer subprojectid);

    int loadReviewTimeCount(Integer subprojectid);

    /**
     * 项目中发给该邮箱的询价记录 id
     */
    List<String> getSupplierSubprojectID(@Param("queryprojectid") int queryprojectid, @Param("email") String email);

    /**
     * 报价状态: 0 未查看, 1 已查看, 2 报价中, 3 已提交
     */
    String getQuotedProjectState(@Param("ids") List<String> suppliersubprojectids);

    /**
     * 项目已发出的询价记录数
     */
    String getRecodByPid(Integer queryprojectid);

    /**
     * 前一版本项目的询价记录
     */
    List<Map<String, Object>> getRecodFroAddendum(@Param("queryprojectid") Integer queryprojectid, @Param("userid") String userid);

    /**
     * 收到该单位工程询价的分包商用户 id
     */
    List<String> getAllSubConFroSubPro(Integer subprojectid);

    /**
     * 截止时间前提交了报价的分包商用户 id
     */
    List<String> loadSupplierUserIdsForEval(@Param("subprojectid") int subprojectid, @Param("endtime") Date endtime);

    /**
     * Takes only the subproject id, with no end-time bound, unlike loadSupplierUserIdsForEval.
     */
    List<String> loadSupplierUserIdsWithNoEndTime(int subprojectid);

    /**
     * 分包商提交报价
     */
    int updateSupplierSubmitTime(@Param("email") String email, @Param("subprojectid") int subprojectid);

    /**
     * 项目中 (email 不为空时: 发给该邮箱的) 询价记录, 按单位工程、发出时间排列
     */
    List<Supplier_Subproject> loadByProjectId(@Param("queryprojectid") int queryprojectid, @Param("email") String email);
}

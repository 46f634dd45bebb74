package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Project_Query;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 询价项目 t_project_query (SQL: config/mapper/Project_QueryMapper.xml)
 * 同一用户、同一 tbq_project_guid 的项目按 queryprojectid 递增为同一工程的各个版本
 */
public interface Project_QueryMapper {

    /**
     * The key is queryprojectid, which rises with each new version under the same user and GUID.
     */
    Project_Query selectByPrimaryKey(Integer queryprojectid);

    /**
     * 新增项目, 主键回写到 queryprojectid
     */
    int insertSelective(Project_Query record);

    /**
     * 按原主键新增 (数据迁移)
     */
    int insertOne(Project_Query record);

    /**
     * There is both a full and a selective update, so a caller picks whether fields left unset on
     * the record are written.
     */
    int updateByPrimaryKey(Project_Query record);

    int updateByPrimaryKeySelective(Project_Query record);

    int updateExtendByPrimaryKeySelective(Project_Query record);

    /**
     * 只修改询价类型
     */
    int updateInquiryType(Project_Query record);

    /**
     * PostgreSQL: 把主键序列设为当前最大值之后
     */
    int doSec();

    /**
     * 是否已有项目 (数据迁移前判断)
     */
    boolean projectExisted();

    /**
     * 用户拥有的该项目数 (权限判断)
     */
    int getProjectCount(@Param("queryprojectid") int queryprojectid, @Param("userid") String userid);

    /**
     * 2: 变更工程 (存在前一个版本); 1: 原始工程
     */
    int getProjectType(Integer queryprojectid);

    /**
     * 我发出的询价项目
     */
    List<Project_Query> loadQueryProject(String userid);

    /**
     * 我收到询价的项目 (含自己导入的招标文件)
     */
    List<Project_Query> selectByUserEmail(String email);

    /**
     * Takes the owner's userid, the same value that getProjectCount checks for ownership.
     */
    List<String> selectProjectNameByUserID(String userid);

    /**
     * 该 GUID 的项目版本数
     */
    int loadOldProjectCount(String projectGUID);

    /**
     * 项目之前的各个版本 (新的在前); email 不为空时只取发给该分包商的版本
     */
    List<Project_Query> getAllChangeVersion(@Param("queryprojectid") Integer queryprojectid, @Param("email") String email);

    /**
     * 项目的前一个版本
     */
    Project_Query loadPrevProjectInfo(String queryprojectid);

    /**
     * 用户该 GUID 的全部有效项目
     */
    List<Project_Query> loadTBQProject(@Param("userid") String userid, @Param("tbqProjectGUID") String tbqProjectGUID);

    /**
     * 用户该 GUID 最新的有效项目
     */
    Project_Query loadPrevTBQProjectByGUID(@Param("tbqProjectGUID") String tbqProjectGUID, @Param("userid") String userid);

    Project_Query loadLastTBQProject(@Param("userid") String userid, @Param("tbqProjectGUID") String tbqProjectGUID);

    /**
     * 用户该 GUID 导入过的招标文件项目 (type=1), 按导入先后
     */
    List<Project_Query> loadPrevTBQTenderProjectByGUID(@Param("tbqProjectGUID") String tbqProjectGUID, @Param("userid") String userid);

    /**
     * 该 GUID 指定类型的项目 (回标文件 type=3)
     */
    List<Project_Query> loadPrevTBQSubmissionProjectByGUID(@Param("tbqProjectGUID") String tbqProjectGUID, @Param("type") String type);

    /**
     * 子项目所属的、该用户的项目
     */
    Project_Query getMainBySubId(@Param("userid") String userid, @Param("subprojectid") String subprojectid);

    /**
     * 逻辑删除用户该 GUID 的全部项目
     */
    int deleteByProjectGUIDAndUserid(@Param("userid") String userid, @Param("tbqProjectGUID") String tbqProjectGUID);

    /**
     * 之前的版本中已没有有效单位工程的, 置为无效
     */
    int delPrevMainProject(@Param("queryprojectid") Integer queryprojectid, @Param("tbqProjectGUID") String tbqProjectGUID,
                           @Param("userid") String userid);

    /**
     * 本版本中新增的 (前一版本没有的) 单位工程 id, 逗号分隔
     */
    String getAllAddSid(Integer queryprojectid);

    /**
     * 项目中与 subprojectid (可能是前一版本的单位工程) 对应的单位工程名称
     */
    String getNewSubName(@Param("queryprojectid") Integer queryprojectid, @Param("subprojectid") Integer subprojectid);

    /**
     * 前一版本与本版本对应的单位工程: 每行 oldsid, newsid
     */
    List<Map<String, Object>> getOldSidandNewSid(@Param("queryprojectid") Integer queryprojectid, @Param("userid") String userid);
}

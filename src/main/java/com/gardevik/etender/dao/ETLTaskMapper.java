/*
 * MyBatis mapper over t_etl_task, where each row pairs a project id with an integer status. save
 * inserts a project with a status, updateStatus rewrites the status by projectId, and the reads
 * fetch by project or by status and count rows.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.ETLTask;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ETLTaskMapper {

    String TABLE_NAME = "t_etl_task";
    /**
     * Returns null when no row has the project; if more than one row matches, MyBatis throws,
     * because a single object is expected.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE projectId = #{projectId}")
    ETLTask findOne(@Param("projectId") int projectId);

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE status = #{status}")
    List<ETLTask> findAllByStatus(@Param("status") int status);

    @Select("SELECT count(1) FROM "+TABLE_NAME+" WHERE status = #{status}")
    int countByStatus(@Param("status") int status);

    @Select("SELECT count(1) FROM "+TABLE_NAME)
    int countAll();

    @Insert("INSERT INTO "+TABLE_NAME+" (projectId,status) VALUES (#{projectId},#{status})")
    int save(@Param("projectId") int projectId, @Param("status")int status);

    @Update("update "+TABLE_NAME+" set status = #{status} where projectId = #{projectId}")
    int updateStatus(@Param("projectId") int projectId, @Param("status") int status);

}

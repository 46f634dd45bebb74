/*
 * MyBatis mapper over t_project_delete_history, whose rows are keyed by tbqProjectGUID and carry
 * an extend string. findOne reads by GUID, save inserts a row, and update rewrites extend.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.ProjectDeleteHistory;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ProjectDeleteHistoryMapper {

    String TABLE_NAME = "t_project_delete_history";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE tbqProjectGUID = #{tbqProjectGUID}")
    ProjectDeleteHistory findOne(@Param("tbqProjectGUID")String tbqProjectGUID);

    @Insert("INSERT INTO "+TABLE_NAME+" (tbqProjectGUID,extend) VALUES (#{bean.tbqProjectGUID},#{bean.extend})")
    int save(@Param("bean") ProjectDeleteHistory bean);

    /**
     * MyBatis executes the annotation's text as given, so this runs an UPDATE and returns the
     * affected-row count, which is 0 when no row has the GUID.
     */
    @Insert("UPDATE "+TABLE_NAME+" SET extend=#{bean.extend} WHERE tbqProjectGUID = #{bean.tbqProjectGUID} ")
    int update(@Param("bean")ProjectDeleteHistory bean);
}

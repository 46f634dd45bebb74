/*
 * MyBatis mapper keeping one showContInfo text per project in t_tender_evaluation_showCont, keyed
 * by projectId rather than an id.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.ShowCont;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface TenderEvaluationShowContMapper {

    String TABLE_NAME = "t_tender_evaluation_showCont";

    /**
     * Maps the matching row onto ShowCont; the result is null when the project has no row, and
     * MyBatis throws if more than one row matches.
     */
    @Select("SELECT * FROM " + TABLE_NAME + " WHERE projectId = #{projectId}")
    ShowCont findOne(@Param("projectId") int projectId);

    @Insert("INSERT INTO " + TABLE_NAME + " (projectId,showContInfo) VALUES (#{projectId},#{showContInfo})")
    int insert(@Param("projectId") int projectId, @Param("showContInfo") String showContInfo);

    /**
     * Returns the affected row count; 0 means the project has no row yet, so insert is needed
     * instead.
     */
    @Update("UPDATE " + TABLE_NAME +" SET showContInfo = #{showContInfo} WHERE projectId = #{projectId}")
    int update(@Param("projectId") int projectId, @Param("showContInfo") String showContInfo);

    @Delete("delete from " + TABLE_NAME +" where projectId = #{projectId}")
    int delete(@Param("projectId") int projectId);
}

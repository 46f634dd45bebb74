/*
 * Maps one row of t_tender_tree_index per id to a TenderProjectPageIndex through MyBatis
 * annotation SQL, with lookups by id or projectId, an insert of every text column, deletion by id
 * and a rewrite of pageDataMap alone. Each value is bound with a #{} placeholder and so reaches
 * the database as a prepared-statement parameter, while the table name is joined into the SQL text
 * at compile time.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.TenderProjectPageIndex;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 项目页面索引类
 */
@Mapper
public interface TenderTreeIndexMapper {

    String TABLE_NAME = "t_tender_tree_index";

    @Select("SELECT id,projectId,elementTree,colTypeMap,pageDataMap FROM "+TABLE_NAME+" WHERE id = #{id}")
    TenderProjectPageIndex findOne(@Param("id") int id);

    @Select("SELECT id,projectId,elementTree,colTypeMap,pageDataMap FROM "+TABLE_NAME+" WHERE projectId = #{projectId}")
    TenderProjectPageIndex findByProjectId(@Param("projectId") int projectId);

    /**
     * Unlike findOne, this selects every column, so fields beyond the five listed there, such as
     * the sourceJsonString written by save, can also be filled.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    TenderProjectPageIndex findOneOfSource(@Param("id") int id);

    @Insert("INSERT INTO "+TABLE_NAME+" (id,projectId,elementTree,colTypeMap,pageDataMap,sourceJsonString)" +
            " VALUES (#{id},#{projectId},#{elementTree},#{colTypeMap},#{pageDataMap},#{souceJson})")
    int save(@Param("id") int id,
             @Param("projectId") int projectId,
             @Param("elementTree") String elementTree,
             @Param("colTypeMap") String colTypeMap,
             @Param("pageDataMap") String pageDataMap,
             @Param("souceJson") String souceJson);

    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int deleteBySubProjectId(@Param("id") int id);

    @Delete("update "+TABLE_NAME+" set pageDataMap = #{pageDataMap} where id = #{id}")
    int updateBySubProjectId(@Param("id") int id, @Param("pageDataMap") String pageDataMap);

}

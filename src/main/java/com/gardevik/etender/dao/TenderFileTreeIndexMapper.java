/*
 * Reads and writes rows of t_tender_file_tree_index. Each row holds an id, a projectid, a path and
 * a dbpath, and the method names treat id as a sub-project id. Rows can be looked up by either id
 * and deleted by id.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.TenderProjectFilePageIndex;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface TenderFileTreeIndexMapper {

    String TABLE_NAME = "t_tender_file_tree_index";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    TenderProjectFilePageIndex findBySubProjectId(@Param("id") int id);

    /**
     * Returns a single object, so MyBatis throws if more than one row shares this projectid, and
     * returns null if none does.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE projectid = #{projectid}")
    TenderProjectFilePageIndex findByProjectId(@Param("projectid") int projectid);

    /**
     * The caller supplies every column, including id, which nothing here generates.
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (id,projectid,path,dbpath) VALUES (#{id},#{projectid},#{path},#{dbpath})")
    int save(@Param("id") int id, @Param("projectid") int projectid, @Param("path") String path, @Param("dbpath") String dbpath);

    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int deleteBySubProjectId(@Param("id") int id);

}

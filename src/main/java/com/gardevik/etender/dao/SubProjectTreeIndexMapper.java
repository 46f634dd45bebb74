/*
 * Stores tree data in t_subproject_tree_index, one row per id that the method names treat as a
 * sub-project id. Each row holds a project id plus elementTree and dataLevelTree strings. Rows can
 * be read singly or as all rows of a project.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.SubProjectTreeIndex;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SubProjectTreeIndexMapper {

    String TABLE_NAME = "t_subproject_tree_index";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    SubProjectTreeIndex findOne(@Param("id") int id);

    /**
     * Returns every row whose projectId matches, as an empty list when none do.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE projectId = #{projectId}")
    List<SubProjectTreeIndex> findByProjectId(@Param("projectId") int projectId);

    /**
     * The caller supplies id. Nothing here generates it, so the caller must choose a value not yet
     * used.
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (id,projectId,elementTree,dataLevelTree) VALUES (#{id},#{projectId},#{elementTree},#{dataLevelTree})")
    int save(@Param("id") int id, @Param("projectId") int projectId, @Param("elementTree") String elementTree, @Param("dataLevelTree") String dataLevelTree);

    /**
     * Sets the tree column of the row with this id and returns 0 if no row has it.
     */
    @Update("update "+TABLE_NAME+" set tree = #{tree} where id = #{id}")
    int updateBySubProjectId(@Param("id") int id, @Param("tree") String tree);

    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int deleteBySubProjectId(@Param("id") int id);

}

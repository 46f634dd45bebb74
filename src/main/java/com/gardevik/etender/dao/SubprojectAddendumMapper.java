/*
 * Stores addenda in t_subproject_addendum, each identified by userId, tbqProjectGUID,
 * tbqSubProjectId and type, with extend as the payload. findOne and delete match on all four
 * fields. update locates its row by the generated id instead. Rows can be inserted with a
 * sequence-generated id (save) or with the caller's id (saveWithId). doSec realigns the id
 * sequence after explicit ids have been written.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.SubprojectAddendum;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SubprojectAddendumMapper {
    String TABLE_NAME = "t_subproject_addendum";
    /**
     * All four key fields must be set on bean. A null field compares as unknown in SQL, so no row
     * matches it.
     */
    @Select("SELECT * FROM "+TABLE_NAME+" WHERE userId = #{bean.userId} and tbqProjectGUID = #{bean.tbqProjectGUID} and tbqSubProjectId = #{bean.tbqSubProjectId} and type = #{bean.type}")
    SubprojectAddendum findOne(@Param("bean")SubprojectAddendum bean);
    /**
     * id is left out, so the database's default for it, the id sequence, supplies the value.
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (userId,tbqProjectGUID,tbqSubProjectId,type,extend) VALUES (#{bean.userId},#{bean.tbqProjectGUID},#{bean.tbqSubProjectId},#{bean.type},#{bean.extend})")
    int save(@Param("bean")SubprojectAddendum bean);
    @Insert("INSERT INTO "+TABLE_NAME+" (id,userId,tbqProjectGUID,tbqSubProjectId,type,extend) VALUES (#{bean.id},#{bean.userId},#{bean.tbqProjectGUID},#{bean.tbqSubProjectId},#{bean.type},#{bean.extend})")
    int saveWithId(@Param("bean")SubprojectAddendum bean);

    /**
     * Overwrites all five columns of the row whose id equals bean.id, so each field of bean must
     * be filled, not only the changed ones.
     */
    @Insert("UPDATE "+TABLE_NAME+" SET userId=#{bean.userId},tbqProjectGUID=#{bean.tbqProjectGUID},tbqSubProjectId=#{bean.tbqSubProjectId},type=#{bean.type},extend=#{bean.extend} WHERE id = #{bean.id} ")
    int update(@Param("bean")SubprojectAddendum bean);
    @Delete("DELETE FROM "+TABLE_NAME+" WHERE userId = #{bean.userId} and tbqProjectGUID = #{bean.tbqProjectGUID} and tbqSubProjectId = #{bean.tbqSubProjectId} and type = #{bean.type}")
    int delete(@Param("bean")SubprojectAddendum bean);
    /**
     * Uses PostgreSQL setval, which keeps ids generated by save clear of ids written by
     * saveWithId. Example: with max(id) = 10 the sequence is set to 11, so the next generated id
     * is 12.
     */
    @Update("select setval('"+TABLE_NAME+"_id_seq',(select max(id)+1 from "+TABLE_NAME+"))")
    int doSec();
}

/*
 * MyBatis mapper storing one config text per integer id in t_tender_evaluation_config.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.TenderEvaluationConfig;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface TenderEvaluationConfigMapper {

    String TABLE_NAME = "t_tender_evaluation_config";

    /**
     * The #{} values are bound as statement parameters; MyBatis returns null when no row matches.
     */
    @Select("SELECT * FROM " + TABLE_NAME + " WHERE id = #{id}")
    TenderEvaluationConfig findOne(@Param("id") int id);

    /**
     * Insert, update and delete return the number of rows affected, so 0 from update or delete
     * means no row has that id.
     */
    @Insert("INSERT INTO " + TABLE_NAME + " (id,config) VALUES (#{id},#{config})")
    int insert(@Param("id") int id, @Param("config") String config);

    @Update("UPDATE " + TABLE_NAME +" SET config = #{config} WHERE id = #{id}")
    int update(@Param("id") int id, @Param("config") String config);

    @Delete("delete from " + TABLE_NAME +" where id = #{id}")
    int delete(@Param("id") int id);
}

/*
 * Keeps one string record per string id in t_record, with SQL written in annotations.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Record;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface RecordMapper {

    String TABLE_NAME = "t_record";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    Record findOne(@Param("id") String id);


    /**
     * ON DUPLICATE KEY UPDATE is MySQL syntax. It inserts a new id, or replaces the record of an
     * id that exists. MySQL counts 1 for an insert, 2 for a replaced value, and 0 when the value
     * is unchanged.
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (id,record) VALUES (#{id},#{record}) " +
            "ON DUPLICATE KEY UPDATE record=VALUES(record)")
    int save(@Param("id") String id, @Param("record") String record);

    /**
     * Unlike save, this returns 0 and creates nothing when the id has no row.
     */
    @Update("update "+TABLE_NAME+" set record = #{record} where id = #{id}")
    int update(@Param("id") String id, @Param("record") String record);

    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int delete(@Param("id") String id);
}

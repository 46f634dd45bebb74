/*
 * Keeps one accuracy string per integer id in t_tender_accuracy, with find, save, update and
 * delete by id.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.TenderAccuracy;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface TenderAccuracyMapper {
    String TABLE_NAME = "t_tender_accuracy";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    TenderAccuracy findOne(@Param("id") int id);

    /**
     * A plain INSERT with no upsert clause, unlike RecordMapper.save, so changing an existing id
     * goes through update.
     */
    @Insert("INSERT INTO "+TABLE_NAME+" (id,accuracy) VALUES (#{id},#{accuracy})")
    int save(@Param("id") int id, @Param("accuracy") String accuracy);

    /**
     * Returns 0 and inserts nothing when no row has this id.
     */
    @Update("UPDATE "+TABLE_NAME+" SET accuracy=#{accuracy} WHERE id=#{id}")
    int update(@Param("id") int id, @Param("accuracy") String accuracy);

    @Delete("delete from "+TABLE_NAME+" where id = #{id}")
    int delete(@Param("id") int id);

}

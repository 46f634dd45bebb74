/*
 * Reads a t_user_active row by its String id into UserActive, and inserts a new row holding an id,
 * a long createTime and an email.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.UserActive;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 用户激活表 dao
 */
@Mapper
public interface UserActiveMapper {

    String TABLE_NAME = "t_user_active";

    @Select("SELECT * FROM " + TABLE_NAME + " WHERE id = #{id}")
    UserActive findOne(@Param("id") String id);

    /**
     * The caller supplies the id; the int result is the number of rows inserted.
     */
    @Insert("INSERT INTO " + TABLE_NAME + " (" +
            "id,createTime,email) VALUES (#{id},#{createTime},#{email})")
    int save(@Param("id") String id,
             @Param("createTime") long createTime,
             @Param("email") String email);
}

/*
 * Stores file-conversion tasks keyed by a String id. save writes the creation time as a long,
 * along with status, version, a delete flag and an extend string, and each later update changes
 * one column by id.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.FileConvertTask;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Mapper to manage file convert tasks.
 */
@Mapper
public interface FileConvertTaskMapper {

    String TABLE_NAME = "t_file_convert_task";

    @Select("SELECT * FROM "+TABLE_NAME+" WHERE id = #{id}")
    FileConvertTask findOne(@Param("id") String id);

    @Insert("INSERT INTO "+TABLE_NAME+" (id,createTime,status,version,isDelete,extend) " +
            "VALUES (#{id},#{createTime},#{status},#{version},#{isDelete},#{extend})")
    int save(@Param("id") String id, @Param("createTime") long createTime, @Param("status") int status,
                    @Param("version") int version, @Param("isDelete") boolean isDelete, @Param("extend")String extend);

    @Update("update "+TABLE_NAME+" set status = #{status} where id = #{id}")
    int updateStatus(@Param("id") String id, @Param("status") int status);

    /**
     * finishTime is not part of the insert, so it holds the column default until this update runs.
     */
    @Update("update "+TABLE_NAME+" set finishTime = #{finishTime} where id = #{id}")
    int updateFinishTime(@Param("id") String id,@Param("finishTime") long finishTime);

    /**
     * Sets a flag on the row rather than removing it; findOne does not filter on isDelete, so
     * flagged tasks are still returned.
     */
    @Update("update "+TABLE_NAME+" set isDelete = #{isDelete} where id = #{id}")
    int updateDeleted(@Param("id") String id, @Param("isDelete") boolean isDelete);

}

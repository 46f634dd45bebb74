/*
 * Writes one trial-application record per call into t_trial_licensing_activities, binding all
 * eleven values as prepared-statement parameters.
 */
package com.gardevik.etender.dao;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 申请试用信息记录
 */
@Mapper
public interface TrialLicensingActivitiesMapper {

    String TABLE_NAME = "t_trial_licensing_activities";

    /**
     * The column list and the VALUES list pair up by position, so a column added to one must go
     * into the other at the same place; createtime is stored from a String, and the int result is
     * the affected-row count.
     */
    @Insert("INSERT INTO " + TABLE_NAME + " (" +
            "name,email,phone,company,industry,product,country,ip,realcountry,createtime,source" +
            ") VALUES (" +
            "#{name},#{email},#{phone},#{company},#{industry},#{product},#{country},#{ip},#{realcountry},#{createtime},#{source})")
    int insert(@Param("name")String name,
               @Param("email")String email,
               @Param("phone")String phone,
               @Param("company")String company,
               @Param("industry")String industry,
               @Param("product")String product,
               @Param("country")String country,
               @Param("ip")String ip,
               @Param("realcountry")String realcountry,
               @Param("createtime")String createtime,
               @Param("source")String source);

}

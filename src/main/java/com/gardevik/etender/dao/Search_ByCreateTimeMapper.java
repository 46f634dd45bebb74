/*
 * Declares MyBatis queries that list Search_ByCreateTime rows and count new suppliers in a range.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Search_ByCreateTime;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface Search_ByCreateTimeMapper {
    List<Search_ByCreateTime> searchByCreatetime(@Param("createDate") String createDate);
    List<Search_ByCreateTime> searchByCreatetime2();
    int countNewSpplierNum(String start,String end);
}

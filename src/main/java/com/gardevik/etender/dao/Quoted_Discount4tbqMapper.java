/*
 * Declares MyBatis operations on quoted discount records, by primary key and by a user id and
 * sub-project id pair.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Quoted_Discount4tbq;

import org.apache.ibatis.annotations.Param;

public interface Quoted_Discount4tbqMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(Quoted_Discount4tbq record);

    int doSec();

    int insertSelective(Quoted_Discount4tbq record);

    Quoted_Discount4tbq selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(Quoted_Discount4tbq record);

    int updateByPrimaryKey(Quoted_Discount4tbq record);

    /**
     * Returns null when no row matches; MyBatis throws if more than one row matches.
     */
    Quoted_Discount4tbq selectBillitemQuoteDiscount(@Param("userid") String userid, @Param("subprojectid") int subprojectid);
}

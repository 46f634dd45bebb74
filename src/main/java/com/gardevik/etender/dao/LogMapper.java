/*
 * Declares insert, lookup, update and delete of Log records by an Integer primary key, plus
 * insertOrUpdate and getDescription, which returns a String for a Log.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Log;

public interface LogMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(Log record);

    int insertSelective(Log record);

    Log selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(Log record);

    int updateByPrimaryKey(Log record);
    
    int insertOrUpdate(Log log);
    
    String getDescription(Log log);
}

/*
 * Declares insert, select, update and delete of Project_Query_User records by an Integer primary
 * key, with insert and update each in two variants.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Project_Query_User;

public interface Project_Query_UserMapper {
    int deleteByPrimaryKey(Integer id);

    int insert(Project_Query_User record);

    int insertSelective(Project_Query_User record);

    Project_Query_User selectByPrimaryKey(Integer id);

    int updateByPrimaryKeySelective(Project_Query_User record);

    int updateByPrimaryKey(Project_Query_User record);
}

/*
 * Declares user persistence operations: by String id for select, delete and several updates, by
 * email for a single load, by name for a list, plus a list of all emails.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.User;

import java.util.List;

public interface UserMapper {
    int deleteByPrimaryKey(String id);

    int insert(User record);

    int insertSelective(User record);

    User selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(User record);

    int updateByPrimaryKey(User record);

    User loadByEmail4Gardevik(String email);

    List<String> loadEmails();

    List<User> getUserInfoByName(String name);
    int updateTokenValide(User record);

    int updateValide(User record);

    int updateValideForTrue(String id);
}

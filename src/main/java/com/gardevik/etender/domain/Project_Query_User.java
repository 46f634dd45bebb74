package com.gardevik.etender.domain;

/**
 * 项目与用户的关联 (Project_Query_UserMapper), 当前代码未读取其字段
 */
public class Project_Query_User {
}

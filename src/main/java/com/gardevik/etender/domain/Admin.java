package com.gardevik.etender.domain;

/**
 * 管理员列表 (AdminMapper.selecctbyjoin 的结果), 当前代码未读取其字段
 */
public class Admin {
}

package com.gardevik.etender.domain;

/**
 * 按创建时间统计的结果 (Search_ByCreateTimeMapper), 当前代码未读取其字段
 */
public class Search_ByCreateTime {
}

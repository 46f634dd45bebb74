package com.gardevik.etender.dto;

/**
 * 询价记录 (RecordService.loadInquireRecord), 成员随 RecordService 的实现补充
 */
public class InquireRecord {
}

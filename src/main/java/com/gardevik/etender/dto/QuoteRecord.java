package com.gardevik.etender.dto;

/**
 * 报价记录 (RecordService.loadQuoteRecord), 成员随 RecordService 的实现补充
 */
public class QuoteRecord {
}

/*
 * Pairs an int id with a config string in public fields, without accessors.
 */
package com.gardevik.etender.domain;

/**
 * 评标配置 (表 t_tender_evaluation_config)
 */
public class TenderEvaluationConfig {

    public int id;

    public String config;
}

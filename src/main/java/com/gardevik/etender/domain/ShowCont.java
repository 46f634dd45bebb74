/*
 * Public-field holder pairing a project id with its display-column settings string.
 */
package com.gardevik.etender.domain;

/**
 * 评标的取费展示列设置 (表 t_tender_evaluation_showCont)
 */
public class ShowCont {

    public int projectId;

    public String showContInfo;
}

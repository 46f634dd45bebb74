/*
 * Plain holder for a page's integer classification codes and its count of extended columns.
 */
package com.gardevik.etender.domain;

/**
 * Page的分类信息
 */
public class TenderPageCategroyInfo {

    public int businessKind;
    public int otherCategory;
    public int paperKind;
    // 页面分类
    public int itemKind;
    // 页面类别
    public int pageKind;
    //扩展列数量
    public int expandColNum;
}

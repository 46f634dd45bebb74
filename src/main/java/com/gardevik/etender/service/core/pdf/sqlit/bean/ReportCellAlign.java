/*
 * Holds one row of the sql query below, which joins report pages, column headers, body cells and
 * cell styles to give each column's alignment flags, width and height.
 */
package com.gardevik.etender.service.core.pdf.sqlit.bean;

/**
 * 单元格对齐
 *
 */
public class ReportCellAlign {

    /**
     * Filled from the page's ItemID column, not its Type column as in ReportCellStyle.
     */
    public int pageType;            //页面类型

    public int colItemId;           //列id

    public int align;               //对齐方式

    public double width;            //列宽

    public double height;           //行高

    // 获得单元格文本水平和竖直对齐设置
    public static final String sql = "SELECT rp.ItemID AS pageType," +
        "rph.ItemID as colItemId,rcs.Align,rph.Width,rph.Height " +
        "FROM   ReportPage rp, ReportPageHeaders rph," +
        "ReportCellStyles rcs,ReportPageBody rpb "
        + "WHERE  rp.ItemID = rph.ReportPageID AND rph.ItemID = rpb.ReportPageHeadersID AND rpb.ReportCellStylesID = rcs.ItemID";
}

/*
 * Holds one row of the sql query below, which joins each report page to its page setting to give
 * paper size, margin, and header and footer heights.
 */
package com.gardevik.etender.service.core.pdf.sqlit.bean;

/**
 * 页面设置
 *
 */
public class ReportPageSetting {

    public int pageType;     // 页面类型

    public double paperHeight;      // 页面高度

    public double paperWidth;       // 页面宽度

    public String margin;           // 边距

    public double headerHeight;     // 表头的高度

    public double footerHeight;     // 表尾的高度

    public static final String sql = "SELECT RP.ItemID AS pageType,RPS.PaperHeight,RPS.PaperWidth," +
        "RPS.Margin,RPS.HeaderHeight,RPS.FooterHeight,RPS.SpaceDifferItem "+
        "FROM ReportPage RP,ReportPageSetting RPS WHERE RP.ReportPageSettingID = RPS.ItemID";

}

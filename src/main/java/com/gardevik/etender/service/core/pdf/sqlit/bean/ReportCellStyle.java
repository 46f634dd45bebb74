/*
 * Holds one row of the sql query below, which joins each report page with its item styles and page
 * setting to give font name, size, style flags, colour and item spacing.
 */
package com.gardevik.etender.service.core.pdf.sqlit.bean;

/**
 * 页面样式设置
 *
 */
public class ReportCellStyle {
    
    public int pageType;             // 页面类型
    
    public int reportItemType;       // ReportItem样式
    
    public String fontName;              // 字体名称
    
    public double fontSize;             // 字体大小
    
    /**
     * Bit flags in the PDFFont.PDFFontStyle layout: 1 bold, 2 italic, 4 underline, 8 line-through.
     */
    public int fontStyle;
    
    public String fontColor;              // 字体颜色
    
    public double spaceDifferItem;
    
    /**
     * Not among the query's columns; when true, PDFFont.createFont loads a bold face whatever the
     * style flags say.
     */
    public boolean isLastOne;           //判断是否是项目组最后一行
    
    public static final float DEFAULT_SPACEDIFFERITEM = 1.0f;

    public static final String sql = "SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.FontName, "
    + "ris.FontSize, ris.FontStyle, "
    + "ris.FontColor,rps.SpaceDifferItem "
    + "FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps "
    + " WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID "
    + "AND rps.ItemID = rp.ReportPageSettingID";
}

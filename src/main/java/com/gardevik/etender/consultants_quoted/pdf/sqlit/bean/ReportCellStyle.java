/*
 * Row shape for the item-style queries, which join each report page to its item styles and page
 * settings. Each row carries font details and item spacing per page type and item type.
 */
package com.gardevik.etender.consultants_quoted.pdf.sqlit.bean;

public class ReportCellStyle {

	public static String SOFT_VERSION_1 = "4.0.2.5699";
	
	public static final String sql0 = "SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.FontName, ris.FontSize, ris.FontStyle, ris.FontColor,rps.SpaceDifferItem "
			+ "FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps  "
			+ "WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID AND rps.ItemID = rp.ReportPageSettingID";

	/**
	 * Same joins as sql0, plus ris.DescriptionAlign, which corresponds to descriptionAlign.
	 */
	public static final String sql1 = "SELECT rp.Type AS pageType, ris.Type as reportItemType,ris.DescriptionAlign as descriptionAlign, ris.FontName, ris.FontSize, ris.FontStyle, ris.FontColor,rps.SpaceDifferItem "
			+ "FROM   ReportPage rp, ReportItemsStyleRelation rsr, ReportItemStyles ris, ReportPageSetting rps  "
			+ "WHERE  rp.ItemID = rsr.ReportPageID AND ris.ItemID = rsr.ReportItemsStyleID AND rps.ItemID = rp.ReportPageSettingID";
	
	public int pageType;
	
	public int reportItemType;
	
	public String fontName;
	
	public float fontSize;
	
	public int fontStyle;
	
	public String fontColor;

	public int descriptionAlign;

	/**
	 * Static, so one value is shared by every instance and any change is seen everywhere.
	 */
	public static boolean isDscriptionAlign = false;
	
	public boolean isLastOne;

	public double spaceDifferItem;
	
	public static final float DEFAULT_SPACEDIFFERITEM = 1.0f;
	
}

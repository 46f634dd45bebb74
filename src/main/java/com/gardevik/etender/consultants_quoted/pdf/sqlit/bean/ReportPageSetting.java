/*
 * Row shape for each page's paper size, margin and header and footer heights, read from its page
 * setting. Here pageType holds the page's ItemID.
 */
package com.gardevik.etender.consultants_quoted.pdf.sqlit.bean;

public class ReportPageSetting {
	
	public static final String sql = "SELECT RP.ItemID AS pageType,RPS.PaperHeight,RPS.PaperWidth,RPS.Margin,RPS.HeaderHeight,RPS.FooterHeight,RPS.SpaceDifferItem "
			+ "FROM ReportPage RP,ReportPageSetting RPS WHERE RP.ReportPageSettingID = RPS.ItemID";
	
	public int pageType;
	
	public double paperHeight;
	
	public double paperWidth;
	
	public String margin;
	
	public double headerHeight;
	
	public double footerHeight;
	

}

/*
 * Row shape for a query joining report pages, page headers, page body and cell styles, giving each
 * header column its alignment, width and height.
 */
package com.gardevik.etender.consultants_quoted.pdf.sqlit.bean;

public class ReportCellAlign {

	/**
	 * Here pageType is filled from the page's ItemID, not from its Type column.
	 */
	public static final String sql = "SELECT rp.ItemID AS pageType,rph.ItemID as colItemId,rcs.Align,rph.Width,rph.Height "
			+ "FROM   ReportPage rp, ReportPageHeaders rph,ReportCellStyles rcs,ReportPageBody rpb "
			+ "WHERE  rp.ItemID = rph.ReportPageID AND rph.ItemID = rpb.ReportPageHeadersID AND rpb.ReportCellStylesID = rcs.ItemID";
	
	public int pageType;
	
	public int colItemId;
	
	public int align;
	
	public double width;
	
	public double height;

}

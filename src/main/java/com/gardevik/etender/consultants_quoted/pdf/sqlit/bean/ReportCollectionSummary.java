/*
 * Row shape for the summary-row style of each column. The inner query picks distinct page type,
 * header name and cell-style id from summary rows with RowNum 0. The outer query then joins those
 * to cell styles for font, colour and alignment.
 */
package com.gardevik.etender.consultants_quoted.pdf.sqlit.bean;

public class ReportCollectionSummary {

	public static final String sql = "SELECT re.Type AS pageType, re.Name as colName, re.reportCellStylesID, rcs.Align,rcs.FontName, rcs.FontSize, rcs.FontStyle, rcs.FontColor \r\n" +
			"FROM  (SELECT distinct rp.Type , rph.Name, rps.ItemID ,rps.ReportCellStylesID as reportCellStylesID\r\n" +
			"FROM   ReportPage rp, ReportPageSumary rps, ReportPageHeaders rph\r\n" +
			"WHERE  rp.ItemID = rph.ReportPageID AND rph.ItemID = rps.ReportPageHeadersID  AND rps.RowNum == 0) re, ReportCellStyles rcs\r\n" +
			"\t\t\tWHERE rcs.ItemID = re.ReportCellStylesID";

	public int pageType;

	public String colName;

	public String fontName;

	public float fontSize;

	public int fontStyle;

	public String fontColor;

	public int align;


}

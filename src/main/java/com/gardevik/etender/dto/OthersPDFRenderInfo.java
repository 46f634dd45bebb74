/*
 * Carries layout numbers for rendering a PDF page region: the data-area box, row heights,
 * paddings, headings and page items, plus a CalDataTool holding running layout state.
 * createCalDataTool must run before calDataTool is used; it sets the available height from the
 * data-area height through TenderPdfService.convertDpi and starts empty paragraph and page lists.
 * OtherBodyRenderInfo works out the gap between consecutive rows from a cell style's spacing
 * factor.
 */
package com.gardevik.etender.dto;

import com.gardevik.etender.consultants_quoted.pdf.dto.TableConfig;
import com.gardevik.etender.consultants_quoted.pdf.sqlit.bean.ReportCellStyle;
import com.gardevik.etender.consultants_quoted.service.imp.TenderPdfService;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class OthersPDFRenderInfo {
	public float dataareaX;
	public float dataareaY;
	public float dataareaW;
	public float dataareaH;
	public float billitemRowHeight;
	public float headingRowHeight;
	public float billitemPaddingTop;
	public float billitemPaddingBottom;
	public float billitemPaddingLeft;
	public float billitemPaddingRight;
	public float firstHeadingY;
	public List<OthersHeadingBodyFillCell> headings;
	public String pageNo;
	public int pageId;
	public List<PDFRenderInfo> pageItems;
	public int originalNo;
	public int others1No;
	public int others2No;
	public int others3No;
	public int othersxNo;
	public CalDataTool calDataTool;
	
	/**
	 * Each call replaces the existing tool, dropping any paragraphs and page numbers already
	 * collected.
	 */
	public void createCalDataTool(){
		this.calDataTool = new CalDataTool();
		this.calDataTool.init(this);
	}
	
	public static class CalDataTool{
		public PDFRenderInfo.FillCell headingFill;
		public Map<String, PDFRenderInfo.FillCell> fillMap;
		public float x;
		public float w;
		public float h;
		public float othersAvailableHeight;
		public float othersAvailableWidth;
		public int startPageNo;
		public List<OtherBodyRenderInfo> paragraphs;
		public List<Integer> pagesWithRows;
		public float originalAvailableHeight;
		public float originalAvailableWidth;
		
		/**
		 * Only othersAvailableHeight and the two lists are set here; every other float stays 0 and
		 * the map and heading fill stay null until the caller fills them.
		 */
		private void init(OthersPDFRenderInfo opri){
			this.othersAvailableHeight = TenderPdfService.convertDpi(opri.dataareaH);
			paragraphs = Lists.newArrayList();
			pagesWithRows = Lists.newArrayList();
		}
	}
	
	public static class OthersHeadingBodyFillCell{
		public float w;
		public String description;
	}
	
	public static class OtherBodyRenderInfo{
		public List<TableConfig.ParagraphConfig> paragraphs;
		public float h;
		public boolean isHeading;
		public boolean isMainHeading;
		public boolean isOthers;
		public float spaceDifferItem;
		public float rowSpace;
		
		public void calSpaceDifferItem(ReportCellStyle rcs){
			// With no cell style the spacing factor is 1, so row gaps equal the plain row heights.
			if(rcs == null){
				this.spaceDifferItem =  1;
			}else{
				this.spaceDifferItem =  (float) rcs.spaceDifferItem;
			}
		}
		
		public float calRowSpace(OthersPDFRenderInfo opri,boolean preIsHeading,boolean currentRowIsHeading){
			// Two headings in a row are spaced by the heading height, a switch between a heading
			// and an item uses the larger of the two heights, and two items use the item height,
			// each multiplied by spaceDifferItem. Example: heading 20, item 15 and factor 1.2 give
			// 24 for two headings, 24 for a switch and 18 for two items.
			if(preIsHeading && currentRowIsHeading){
				return opri.headingRowHeight * this.spaceDifferItem;
			}else if(preIsHeading && !currentRowIsHeading){
				return Math.max(opri.headingRowHeight, opri.billitemRowHeight) * this.spaceDifferItem;
			}else if(!preIsHeading && currentRowIsHeading){
				return Math.max(opri.headingRowHeight, opri.billitemRowHeight) * this.spaceDifferItem;
			}else{
				return opri.billitemRowHeight * this.spaceDifferItem;
			}
		}
	}
}

/*
 * Builds a page whose header cells all share one style: bold black 10-point Arial, thin borders on
 * all four sides, centered alignment and a light background fill. It registers no column builders,
 * so any rows appended through the base class are counted but produce no cells.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderFont;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;

import java.util.List;

public class OnePageBillItemPage2Builder extends Page2Builder {

	public OnePageBillItemPage2Builder(EvaluationDataContext excelContext, RenderStyleCache renderStyleCache) {
		super(excelContext, renderStyleCache);
	}
	
	/**
	 * rowIndex and colModel are ignored, so group cells and title cells get identical styling.
	 * Each call asks the cache with the same arguments.
	 */
	@Override
	protected RenderStyle getHeaderStyle(int rowIndex, String colModel) {
		RenderFont renderFont = renderStyleCache.getFont("Arial", 10, "#000000", true, false, false);
		RenderFormatter stringFormatter = renderStyleCache.getStringFormatter();
		RenderBorder renderBorder = renderStyleCache.getBorder(RenderBorder.Style.THIN, 
				RenderBorder.Style.THIN, RenderBorder.Style.THIN, RenderBorder.Style.THIN);
		RenderAlign renderAlign = renderStyleCache.getAlign(RenderAlign.HorizontalStyle.CENTER, 
				RenderAlign.VerticalStyle.CENTER, true);
		RenderBackgrand renderBackgrand = renderStyleCache.getBackgrand("#CEFFFF");
		
		RenderStyle renderStyle =  renderStyleCache.getStyle(renderFont, renderBorder, stringFormatter, 
				renderAlign, renderBackgrand);
		
		return renderStyle;
	}

	/**
	 * Left empty, so appendRowData loops over an empty list. It adds no cells but still advances
	 * the row count.
	 */
	@Override
	protected void createColumnDataBuilder(List<ColumnDataBuilder<?, ?>> columnDataBuilders, HeaderData headerData) {
	}

}

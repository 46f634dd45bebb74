/*
 * Lays out a table of mark conditions. build defines eight header columns and lets the base class
 * register the columns and column builders without drawing a header row. It then turns each mark
 * condition of the bill mark into a row map and appends it. The row maps use the header's column
 * keys, so the builders added in createColumnDataBuilder can find their values by those keys.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.MarkColumnDataBuilder;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class MarkInfoPage2Builder extends Page2Builder {

	public MarkInfoPage2Builder(EvaluationDataContext excelContext, RenderStyleCache renderStyleCache) {
		super(excelContext, renderStyleCache);
	}
	
	/**
	 * super.build must run before the loop because it creates the builder list and resets the row
	 * count that appendRowData uses. No header is drawn, so the first condition lands on row 0.
	 */
	public void build() {
		HeaderData headerData = createHeader();
		ColumnWidthHelper.ColumnWidth columnWidth = new ColumnWidthHelper.MarkInfoColumnWidth();
		
		super.build(headerData, columnWidth, false);
		
		// Each condition becomes one row, in list order. An empty list gives a table with columns
		// but no rows.
		for(MarkCondition markCondition: excelContext.billMark.markConditions) {
			Map<String, Object> data = getMarkConditionData(markCondition);
			appendRowData(data);
		}
	}
	
	private HeaderData createHeader() {
		HeaderData headerData = new HeaderData();
		headerData.insert(0, "none.1", "");
		headerData.insert(1, "none.2", "");
		headerData.insert(2, "left_percent", "left percent");
		headerData.insert(3, "left_symbol", "left symbol");
		headerData.insert(4, "reference", "reference");
		headerData.insert(5, "right_symbol", "right symbol");
		headerData.insert(6, "right_percent", "right percent");
		headerData.insert(7, "color", "");
		
		return headerData;
	}
	
	/**
	 * The two "none" columns get no entry. The reference column always holds the fixed text "x"
	 * between the two bounds.
	 */
	private Map<String, Object> getMarkConditionData(MarkCondition markCondition) {
		Map<String, Object> data = Maps.newHashMap();
		
		data.put("left_percent", markCondition.getLeftPercentage());
		data.put("left_symbol", markCondition.getLeftSymbol());
		data.put("reference", "x");
		data.put("right_symbol", markCondition.getRightSymbol());
		data.put("right_percent", markCondition.getRightPercentage());
		data.put("color", markCondition.getColor());
		
		return data;
	}
	
	/**
	 * In the shown code, only the base class's buildHeader asks for header styles, and build here
	 * passes false. So no header cell is styled through this method.
	 */
	@Override
	protected RenderStyle getHeaderStyle(int rowIndex, String colModel) {
		return null;
	}

	@Override
	protected void createColumnDataBuilder(List<ColumnDataBuilder<?, ?>> columnDataBuilders, HeaderData headerData) {
		ColumnDataBuilder.Params params = new ColumnDataBuilder.Params(renderStyleCache, renderColumnInfo, renderMergeInfo, renderCells, headerData);
		
		columnDataBuilders.add(new MarkColumnDataBuilder.Percent(params));
		columnDataBuilders.add(new MarkColumnDataBuilder.Symbol(params));
		columnDataBuilders.add(new MarkColumnDataBuilder.Reference(params));
		columnDataBuilders.add(new MarkColumnDataBuilder.Color(params));
	}

}

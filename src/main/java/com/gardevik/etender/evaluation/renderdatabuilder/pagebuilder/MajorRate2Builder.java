/*
 * Renders a major-rate table with one row per MajorRate. Its columns are an item column, an
 * optional trade code, the description, an optional unit, a PTE rate column and one rate column
 * for each visible user column. build first makes the header from excelContext.orderCols, hands it
 * with MajorRateColumnWidth to Page2Builder.build, and only then appends the rows. Each row is a
 * map holding the trade code's bean properties, the unit and the rate data, and each
 * MajorRateBuilder subclass from createColumnDataBuilder reads that map and places cells in its
 * own columns. Rate column models are built as rateData.<mutiRoundId>_<userId> both in the header
 * and in Amount, so the two must keep the same format.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderCell;
import com.gardevik.etender.common.renderobject.RenderColumnInfo;
import com.gardevik.etender.common.renderobject.RenderFont;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderMergeInfo;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.compress.utils.Lists;

public class MajorRate2Builder extends Page2Builder {
	/**
	 * Dotted names such as tradeCode.sn are column models; tradeCode, unit and rateData on their
	 * own are keys of the row map built in buildItems.
	 */
	private static final String TRADECODE = "tradeCode";
	private static final String RATEDATA_PTE = "rateData.pte";
	private static final String RATEDATA = "rateData";
	private static final String TRADECODESN = "tradeCode.sn";
	private static final String TRADECODECODE = "tradeCode.code";
	private static final String TRADECODEDESCRIPTION = "tradeCode.description";
	/**
	 * FU and RIGHT_FU are the minus sign and closing bracket that replaceFUNumber works with.
	 */
	private static final String FU = "-";
	private static final String RIGHT_FU = ")";
	private static final String UNIT = "unit";

	public MajorRate2Builder(EvaluationDataContext evaluationContext,
			RenderStyleCache renderStyleCache) {
		super(evaluationContext, renderStyleCache);
	}

	public void build(List<MajorRate> majorRates) {
		HeaderData headerData = createHeader();
		ColumnWidthHelper.ColumnWidth desColumnWidth = new MajorRateColumnWidth();
		super.build(headerData, desColumnWidth, true);
		buildItems(majorRates);
	}

	private static class MajorRateColumnWidth implements
			ColumnWidthHelper.ColumnWidth {
		/**
		 * Keyed by the column-model string itself rather than by a ColumnType.
		 */
		protected Map<String, Double> typeWidthIndex = Maps.newHashMap();

		protected MajorRateColumnWidth() {
			typeWidthIndex.put(TRADECODESN, 6.70);
			typeWidthIndex.put(TRADECODECODE, 19.7);
			typeWidthIndex.put(TRADECODEDESCRIPTION, 56.70);
			typeWidthIndex.put(UNIT, 12.7);
			typeWidthIndex.put("rate", 16.7);
		}

		@Override
		public double getWidth(String colModel) {
			Double width = null;
			// Every model containing rateData, which covers the PTE column and all user rate
			// columns, shares the rate width 16.7; a model with no entry falls back to 10.
			if (colModel.contains(RATEDATA)) {
				width = typeWidthIndex.get("rate");
			} else {
				width = typeWidthIndex.get(colModel);
			}
			return width == null ? 10 : width;
		}
	}

	private void buildItems(List<MajorRate> majorRates) {
		majorRates.forEach(majorRate -> {
			Map<String, Object> rowData = Maps.newHashMap();
			// BeanUtils.describe turns the trade code into a map of property names to string
			// values, which the builders read by name. If it throws, the trace is printed and the
			// row is appended without a tradeCode entry.
			try {
				rowData.put(TRADECODE, BeanUtils.describe(majorRate
						.getTradeCode()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			rowData.put(UNIT, majorRate.getUnit());
			rowData.put(RATEDATA, majorRate.getRateData());
			appendRowData(rowData);
		});
	}

	private Set<String> initColModelAndColNames(TenderProjectPageIndex.ColType colType) {
		// Collects hidden columns: the trade-code and unit columns when their colInfo is not
		// shown, and each hidden user column by its index value, which addUserGroupHeader checks.
		Set<String> hide = Sets.newHashSet();
		if (excelContext.orderCols != null
				&& excelContext.orderCols.colInfos != null) {
			excelContext.orderCols.colInfos
					.forEach(colInfo -> {
						if (!colInfo.show
								&& colInfo.colName.equals("Trade Code")) {
							hide.add(TRADECODECODE);
						}
						if (!colInfo.show && colInfo.colName.equals("Unit")) {
							hide.add(UNIT);
						}
					});
			excelContext.orderCols.userColumns
					.forEach(colInfo -> {
						if (!colInfo.show) {
							hide.add(colInfo.index);
						}
					});
		}
		// Both lists are filled in step, so position i of colNames labels position i of colModel,
		// as HeaderData expects; item and description are always added.
		colType.colNames = Lists.newArrayList();
		colType.colModel = Lists.newArrayList();

		colType.colNames.add("Item");
		colType.colModel.add(TRADECODESN);
		if (!hide.contains(TRADECODECODE)) {
			colType.colNames.add("Trade Code");
			colType.colModel.add(TRADECODECODE);
		}
		colType.colNames.add("Description");
		colType.colModel.add(TRADECODEDESCRIPTION);
		if (!hide.contains(UNIT)) {
			colType.colNames.add("Unit");
			colType.colModel.add(UNIT);
		}
		return hide;
	}

	private HeaderData createHeader() {
		TenderProjectPageIndex.ColType colType = new TenderProjectPageIndex.ColType();
		Set<String> hide = initColModelAndColNames(colType);
		// groupHeaders must exist before addPTEGroupHeader and addUserGroupHeader add to it.
		colType.groupHeaders = Lists.newArrayList();

		// The PTE column always follows the fixed columns, and user columns follow it in
		// userColumns order.
		addPTEGroupHeader(colType);
		if (excelContext.orderCols != null
				&& excelContext.orderCols.userColumns != null) {
			excelContext.orderCols.userColumns.forEach(userColumn -> {
				addUserGroupHeader(colType, userColumn, hide);
			});
		}

		return new HeaderData(colType);
	}

	private void addPTEGroupHeader(TenderProjectPageIndex.ColType colType) {
		TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
		// A one-column group labelled PTE sits over a column headed Rate.
		groupHeader.numberOfColumns = 1;
		groupHeader.startColumnName = RATEDATA_PTE;
		groupHeader.name = "PTE";
		colType.colModel.add(RATEDATA_PTE);
		colType.colNames.add("Rate");
		colType.groupHeaders.add(groupHeader);
	}

	private void addUserGroupHeader(TenderProjectPageIndex.ColType colType, OrderCols.ColInfo userColumn,
									Set<String> hide) {
		// A hidden user column gets neither a group nor a column.
		if (!hide.contains(userColumn.index)) {
			TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
			groupHeader.numberOfColumns = 1;
			colType.groupHeaders.add(groupHeader);

			// For example, mutiRoundId 3 and userId 42 give rateData.3_42; Amount builds the same
			// model to place that user's cells.
			String colModel = RATEDATA + "." + userColumn.mutiRoundId + "_" + userColumn.userId;
			colType.colModel.add(colModel);
			groupHeader.startColumnName = colModel;
			// The group label is the user column's index followed by the company name.
			groupHeader.name = userColumn.index + " " + userColumn.companyName;

			colType.colNames.add("Rate");
		}
	}

	private RenderStyle getHeaderStyle(String backgrandColor) {
		// All header cells share one style: bold black Arial 10, thin borders on all four sides,
		// centred both ways, and the given background.
		RenderFont font = renderStyleCache.getFont("Arial", 10, "#000000",
				true, false, false);

		RenderFormatter formatter = renderStyleCache.getStringFormatter();

		RenderBorder border = renderStyleCache.getBorder(
				RenderBorder.Style.THIN, RenderBorder.Style.THIN,
				RenderBorder.Style.THIN, RenderBorder.Style.THIN);

		RenderAlign align = renderStyleCache.getAlign(
				RenderAlign.HorizontalStyle.CENTER,
				RenderAlign.VerticalStyle.CENTER, false);

		RenderBackgrand backgrand = renderStyleCache
				.getBackgrand(backgrandColor);

		return renderStyleCache.getStyle(font, border, formatter, align,
				backgrand);
	}

	@Override
	protected RenderStyle getHeaderStyle(int row, String type) {
		// Row and type are ignored, so every header row gets the same background.
		return getHeaderStyle("#ceffff");
	}

	@Override
	protected void createColumnDataBuilder(
			List<ColumnDataBuilder<?, ?>> builders, HeaderData headerData) {

		// All builders share one Params, so they write into the same cell list against the same
		// header.
		MajorRateBuilder.Params params = new MajorRateBuilder.Params(
				renderStyleCache, renderColumnInfo, renderMergeInfo,
				renderCells, headerData, excelContext);
		builders.add(new MajorRateBuilder.Item(params));
		builders.add(new MajorRateBuilder.Description(params));
		builders.add(new MajorRateBuilder.TradeCode(params));
		builders.add(new MajorRateBuilder.Unit(params));
		builders.add(new MajorRateBuilder.Amount(params));
	}

	public static abstract class MajorRateBuilder
			extends
				ColumnDataBuilder<MajorRateBuilder.Params, MajorRateBuilder.Context> {

		private static class Context implements ColumnDataBuilder.Context {
			/**
			 * Per-row item type, set from the row before each doBuild; it is -1 until the first
			 * row.
			 */
			private int codeType = -1;

			public void setCodeType(Map<String, Object> rowData) {
				// itemType is read from the describe property map as a String; a missing or
				// non-numeric value makes Integer.valueOf throw NumberFormatException.
				codeType = Integer
						.valueOf((String) ((Map<String, Object>) rowData
								.get(TRADECODE)).get("itemType"));
			}
		}

		private static class Params extends ColumnDataBuilder.Params {
			private final EvaluationDataContext excelContext;
			private int accuracy;

			public Params(RenderStyleCache renderStyleCache,
					RenderColumnInfo renderColumnInfo,
					RenderMergeInfo renderMergeInfo, List<RenderCell> renderCells,
					HeaderData headerData, EvaluationDataContext excelContext) {
				super(renderStyleCache, renderColumnInfo, renderMergeInfo,
						renderCells, headerData);
				this.excelContext = excelContext;
				// Read once when Params is built; Amount passes it to getFormatter.
				this.accuracy = excelContext.accuracy.getAccuracy("MARKUPRATE");
			}
		}

		protected MajorRateBuilder(MajorRateBuilder.Params params) {
			super(params, new MajorRateBuilder.Context());
		}

		@Override
		public void build(int row, Map<String, Object> rowData) {
			// The type must be set before doBuild so that isFontBold sees the current row rather
			// than the previous one.
			context.setCodeType(rowData);
			doBuild(row, rowData);
		}

		@Override
		protected boolean isFontBold() {
			// Rows whose item type is 1 are bold; any other value is not.
			return context.codeType == 1;
		}

		protected abstract void doBuild(int row, Map<String, Object> rowData);

		private static class Item extends MajorRateBuilder {

			public Item(MajorRateBuilder.Params params) {
				super(params);
			}

			@Override
			public void doBuild(int row, Map<String, Object> rowData) {
				createCell(row, TRADECODESN, ((Map<String, Object>) rowData
						.get(TRADECODE)).get("sn"));
			}
		}

		private static class Amount extends MajorRateBuilder {

			public Amount(Params params) {
				super(params);
			}

			@Override
			protected RenderFormatter getFormatter() {
				return getFormatter(this.params.accuracy, false);
			}

			@Override
			public void doBuild(int row, Map<String, Object> rowData) {
				// Iterates tableData.userColumns: the pte entry fills rateData.pte, and each other
				// entry fills rateData.<mutiRoundId>_<userId>, the same model addUserGroupHeader
				// built.
				this.params.excelContext.tableData.userColumns
						.forEach(userColumn -> {
							Object value = null;
							if (userColumn.index.equals("pte")) {
								value = getNegativeValue(
										(Map<String, Object>) rowData
												.get(RATEDATA), "pte");
								// Only String values go through replaceFUNumber; other values are
								// placed as returned.
								if (value instanceof String) {
									value = replaceFUNumber((String) value);
								}
								createCell(row, RATEDATA_PTE, value);
							} else {
								String colModel = userColumn.mutiRoundId + "_"
										+ userColumn.userId;

								value = getNegativeValue(
										(Map<String, Object>) rowData
												.get(RATEDATA), colModel);
								if (value instanceof String) {
									value = replaceFUNumber((String) value);
								}
								createCell(row, RATEDATA + "." + colModel, value);
							}
						});
			}

			// Turns negative bounds of a range such as "-1~-2" into bracketed form "(1)~(2)"
			private String replaceFUNumber(String value) {
				// Worked cases: -1~-2 becomes (1~(2 after the replace, then (1)~(2 because the
				// first minus is before the tilde, then (1)~(2) because the last minus is after
				// it. In the same way 1~-2 becomes 1~(2) and -1~2 becomes (1)~2. Values without a
				// tilde are left unchanged even when negative.
				if (value.contains("~") && value.contains(FU)) {
					int spliterIndex = value.indexOf("~");
					int firstIndex = value.indexOf(FU);
					int lastIndex = value.lastIndexOf(FU);
					value = value.replace(FU, "(");
					if (firstIndex < spliterIndex) {
						value = value.replace("~", ")~");
					}
					if (lastIndex > spliterIndex) {
						value = value + RIGHT_FU;
					}
				}
				return value;
			}
		}

		private static class Description extends MajorRateBuilder {

			public Description(MajorRateBuilder.Params params) {
				super(params);
			}

			@Override
			public void doBuild(int row, Map<String, Object> rowData) {
				createCell(row, TRADECODEDESCRIPTION, ((Map<String, Object>) rowData
						.get(TRADECODE)).get("description"));
			}

			@Override
			protected RenderAlign getAlign() {
				// Descriptions are left-aligned and vertically centred, with true as the third
				// getAlign argument where the header style passes false.
				RenderAlign.HorizontalStyle horizontal = RenderAlign.HorizontalStyle.LEFT;
				return renderStyleCache.getAlign(horizontal,
						RenderAlign.VerticalStyle.CENTER, true);
			}
		}

		private static class TradeCode extends MajorRateBuilder {

			public TradeCode(Params params) {
				super(params);
			}

			@Override
			public void doBuild(int row, Map<String, Object> rowData) {
				// The code comes from the code property of the trade code's describe map.
				createCell(row, TRADECODECODE, ((Map<String, Object>) rowData
						.get(TRADECODE)).get("code"));
			}
		}

		private static class Unit extends MajorRateBuilder {

			public Unit(Params params) {
				super(params);
			}

			@Override
			public void doBuild(int row, Map<String, Object> rowData) {
				// The unit comes from the unit key of the row map, not from the trade code.
				createCell(row, UNIT, getString(rowData, UNIT));
			}
		}
	}
}

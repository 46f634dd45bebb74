/*
 * Base for page builders that produce a sheet's column list, merge ranges, cells and total row
 * count. build resets that state and asks the subclass for its column builders. It then records
 * each header column with its width and, on request, lays out a multi-row header with merged group
 * cells above a title row. After build, each appendRowData call hands one row map to every column
 * builder at the current row index. The getters expose the results and return null before build
 * has run.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.renderobject.RenderCell;
import com.gardevik.etender.common.renderobject.RenderColumnInfo;
import com.gardevik.etender.common.renderobject.RenderMergeInfo;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Page2Builder {
	
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected EvaluationDataContext excelContext;
	
	protected RenderStyleCache renderStyleCache = null;
	
	protected RenderColumnInfo renderColumnInfo = null;
	
	protected RenderMergeInfo renderMergeInfo = null;
	
	protected List<RenderCell> renderCells = null;
	
	protected List<ColumnDataBuilder<?, ?>> columnDataBuilders = null;
	
	/**
	 * Holds the row index for the next appended data row. After a header is built it equals the
	 * header's height, so data rows start directly beneath it.
	 */
	private int rowTotalCount = 0;
	
	protected Page2Builder(EvaluationDataContext excelContext, RenderStyleCache renderStyleCache) {
		this.excelContext = excelContext;
		this.renderStyleCache = renderStyleCache;
	}
	
	public int getTotalRowCount() {
		return rowTotalCount;
	}
	
	public RenderColumnInfo getColInfo() {
		return renderColumnInfo;
	}

	public List<RenderCell> getCells() {
		return renderCells;
	}
	
	public RenderMergeInfo getMergeInfo() {
		return renderMergeInfo;
	}
	
	/**
	 * Replaces all output state, so a second call discards earlier cells and merges. The subclass
	 * creates its builders first so they receive the fresh lists. build must run before
	 * appendRowData, which would otherwise meet a null builder list.
	 */
	protected void build(HeaderData headerData, ColumnWidthHelper.ColumnWidth columnWidth, boolean needBuildHeader) {
		this.renderColumnInfo = new RenderColumnInfo();
		this.renderMergeInfo = new RenderMergeInfo();
		this.renderCells = Lists.newArrayList();
		this.columnDataBuilders = Lists.newArrayList();
		this.rowTotalCount = 0;
		
		createColumnDataBuilder(columnDataBuilders, headerData);
		buildColumnInfo(headerData, columnWidth);
		
		if (needBuildHeader)
			buildHeader(headerData);
	}
	
	protected abstract RenderStyle getHeaderStyle(int rowIndex, String colModel);
	
	/**
	 * Every builder reads what it needs from the same row map at the same row index. The index
	 * then advances by one even if no builder added a cell.
	 */
	protected void appendRowData(Map<String, Object> rowData) {
		for(ColumnDataBuilder<?, ?> builder: columnDataBuilders) {
			builder.build(rowTotalCount, rowData);
		}
		
		updateTotalRowCount(1);
	}

	protected void updateTotalRowCount(int rowCount) {
		this.rowTotalCount += rowCount;
	}
	
	protected abstract void createColumnDataBuilder(List<ColumnDataBuilder<?, ?>> columnDataBuilders, HeaderData headerData);
	
	/**
	 * 构建列信息
	 */
	private void buildColumnInfo(HeaderData headerData, ColumnWidthHelper.ColumnWidth columnWidth) {
		// Appends columns in header index order, with each width chosen by column model through
		// the supplied width strategy.
		for (int colIndex = 0; colIndex<headerData.getColumnCount(); colIndex++) {
			HeaderData.Data data = headerData.getData(colIndex);
			String colMode = data.getColModel();
			renderColumnInfo.appendColumn(colMode, columnWidth.getWidth(colMode));
		}
	}

	/**
	 * 构建表头
	 */
	private int buildHeader(HeaderData headerData) {
		int rowIndex = 0;
		
		//创建每条合并字段的信息，在第一排做标记。在最后一排按偏移可以取到
		Map<Integer, Integer> colIndexMergeRowIndex = Maps.newHashMap();
		for (int i = 0; i<headerData.getGroupHeaderList().size(); i++) {
			HeaderData.GroupList groupList = headerData.getGroupHeaderList().get(i);
			// Gives the last row of this group band: a band of two rows starting at row 0 ends at
			// row 1.
			int mergeRowIndex = rowIndex + groupList.getRowCount() - 1;
			
			for (HeaderData.Group group : groupList.getList()) {
				int startColIndex = headerData.getData(group.getStartColModel()).getIndex();
				int endColIndex = headerData.getData(group.getEndColModel()).getIndex();
				
				RenderStyle style = getHeaderStyle(rowIndex, group.getType());
				RenderCell renderCell = new RenderCell(rowIndex, startColIndex, style);
				renderCell.setValue(group.getName());
				renderCells.add(renderCell);
				
				couldCreateMerge(renderCell, rowIndex, startColIndex, mergeRowIndex, endColIndex);
				for(int c=startColIndex; c<=endColIndex; c++) {
					// Stores the row just below the band, which is where this column's title merge
					// will start. A later band covering the same column overwrites the value.
					colIndexMergeRowIndex.put(Integer.valueOf(c), mergeRowIndex+1);
				}
			}
			
			rowIndex += groupList.getRowCount();
		}
		
		//处理组信息，通过renderMergeInfo storke方式画边框
		for (HeaderData.Group group : headerData.getColumnModelGroup().getList()) {
			int startColIndex = headerData.getData(group.getStartColModel()).getIndex();
			int endColIndex = headerData.getData(group.getEndColModel()).getIndex();
			// Each column-model group becomes a merge range on the title row only. No extra cells
			// are filled for it.
			renderMergeInfo.append(rowIndex, startColIndex, rowIndex, endColIndex);
		}
		
		//最后一行设置title
		for (int i=0; i<headerData.getColumnCount(); i++) {
			HeaderData.Data data = headerData.getData(i);
			RenderStyle style = getHeaderStyle(rowIndex, data.getColModel());
			
			RenderCell renderCell = new RenderCell(rowIndex, i, style);
			renderCell.setValue(data.getName());
			renderCells.add(renderCell);
			
			// Columns under no group merge from row 0, so their title fills the whole header
			// height. Example: one two-row band over columns 1..3 puts the title row at 2. Column
			// 0's title then spans rows 0..2, while columns 1..3 each get a single-cell range at
			// row 2.
			int startMergeRowIndex = 0;
			if (colIndexMergeRowIndex.containsKey(i))
				startMergeRowIndex = colIndexMergeRowIndex.get(i);
			
			couldCreateMerge(renderCell, startMergeRowIndex, i, rowIndex, i);
		}
		
		// Turns the title row index into the header's height. That height both seeds the data row
		// count and is returned.
		rowIndex++;
		updateTotalRowCount(rowIndex);
		
		return rowIndex;
	}
	
	/**
	 * 记录合并区域，并用默认单元格的样式和值填充区域内其余单元格
	 */
	private void couldCreateMerge(RenderCell defaultCell, int minRowIndex, int minColIndex, 
			int maxRowIndex, int maxColIndex) {
		// Even a one-cell range is appended. A 2-row by 3-column range adds five copies, because
		// the anchor cell itself is expected to have been added by the caller.
		renderMergeInfo.append(minRowIndex, minColIndex, maxRowIndex, maxColIndex);
		
		for(int row=minRowIndex; row<=maxRowIndex; row++) {
			for(int col=minColIndex; col<=maxColIndex; col++) {
				if (row != defaultCell.getRowIndex() || col != defaultCell.getColIndex()) {
					RenderCell renderCell = new RenderCell(row, col, defaultCell.getStyle());
					renderCell.setValue(defaultCell.getValue());
					renderCells.add(renderCell);
				}
			}
		}
	}
}

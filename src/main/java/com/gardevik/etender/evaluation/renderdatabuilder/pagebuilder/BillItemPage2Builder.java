/*
 * Builds one bill-item page of the evaluation sheet, with each bidder's values placed beside the
 * PTE. build first resolves the page category. It then makes a header from the page's column
 * types, adding five breakdown description columns and a page reference column, and filters the
 * page data. Page2Builder lays out the header and widths, rows are appended, and unused columns
 * are hidden last. A breakdown row is expanded by BreakdownItemBuilder into one row per breakdown
 * line; columns that are neither breakdown columns nor RATE are merged down those lines. Cell
 * content comes from BillItemDataBuilder column builders that share one Params object.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.renderobject.RenderAlign;
import com.gardevik.etender.common.renderobject.RenderBackgrand;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderFont;
import com.gardevik.etender.common.renderobject.RenderFormatter;
import com.gardevik.etender.common.renderobject.RenderStyle;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderPageCategroyInfo;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.BillItemDataBuilder;
import com.gardevik.etender.evaluation.renderdatabuilder.itembuilder.ColumnDataBuilder;
import com.gardevik.etender.evaluation.service.BillItemFilterService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;

import java.util.List;
import java.util.Map;

/**
 * 评标时使用 输出清单项, 清单项中有汇总行
 */
public class BillItemPage2Builder extends Page2Builder {
	private final BillItemFilterService billItemFilterService;
    /**
     * Set at the start of each build. build reads itemKind and pageKind from it for column widths,
     * and createColumnDataBuilder reads pageKind.
     */
    private TenderPageCategroyInfo pageInfo;
    
	public BillItemPage2Builder(EvaluationDataContext excelContext, RenderStyleCache renderStyleCache,
                                BillItemFilterService billItemFilterService) {
		super(excelContext, renderStyleCache);
		this.billItemFilterService = billItemFilterService;
	}
	
	public void build(TenderProjectPageIndex.ElementTree elementTree, boolean needBuildHeader, boolean hasBreakdown, boolean isSubPage) {
		pageInfo = PageTypeConvertor.categroyInfo(elementTree.pageType);
		HeaderData headerData = createHeader(String.valueOf(elementTree.id), isSubPage);
		TenderProjectPageIndex.PageData pageData = getPageData(String.valueOf(elementTree.id));
		ColumnWidthHelper.ColumnWidth columnWidth = ColumnWidthHelper.factory(pageInfo.itemKind, pageInfo.pageKind);
		// Rows are appended after super.build has handled header and widths. hiddenColumns then
		// only flags entries of renderColumnInfo as hidden and leaves the row data untouched.
		super.build(headerData, columnWidth, needBuildHeader);
		buildItems(pageData, elementTree.pageno);
		hiddenColumns(hasBreakdown);
	}

    // 根据ColType生成表头, 追加分解列和页码引用列
    private HeaderData createHeader(String elementTreeId, boolean isSubPage) {
        TenderProjectPageIndex.ColType colType = excelContext.tableData.colTypeMap.pageDatas.get(elementTreeId);
        HeaderData headerData = new HeaderData(colType);
        // 增加 其他分解
        appendBreakdownColumn(headerData);
        // Must run after appendBreakdownColumn: when there is no "linkpage" column, it looks for
        // "bd.desc.5" to place Page Ref.
        appendPageRefColumn(headerData);
        // Runs last, once the column inserts have set the first group's end column.
        modifyFirstGroup(headerData, isSubPage);
        return headerData;
    }

    private TenderProjectPageIndex.PageData getPageData(String elementTreeId) {
        TenderProjectPageIndex.PageData pageData = excelContext.tableData.pageDataMap.pageDatas.get(elementTreeId);
        // 过滤数据
        this.billItemFilterService.filterAllData(pageData, excelContext);
        return pageData;
    }

    // 隐藏不用的列, 
    private void hiddenColumns(boolean hasBreakdown) {
        // 如果有分解, 无需DESCRIPTION
        for (int i = 0;i < renderColumnInfo.size();i++) {
            // Three independent checks apply. Types in excelContext.hideColumnTypes are always
            // hidden. With breakdowns, the plain DESCRIPTION column is hidden; without them, the
            // breakdown columns are hidden. Nothing here ever unhides a column.
            String colModel = renderColumnInfo.getName(i);
            StaticConsts.ColumnType type = StaticConsts.getColumnType(colModel);
            // 评标时不显示部分列
            if (excelContext.hideColumnTypes.contains(type)) {
                renderColumnInfo.setHidden(i, true);
            }
            // 有分解
            if (hasBreakdown && type == StaticConsts.ColumnType.DESCRIPTION) {
                renderColumnInfo.setHidden(i, true);
            }
            // 没有分解
            if (!hasBreakdown && StaticConsts.isBreakdownColumnType(type)) {
                renderColumnInfo.setHidden(i, true);
            }
        }
    }

    // 添加五项分解, 合并单元格
    private void appendBreakdownColumn(HeaderData headerData) {
        List<HeaderData.GroupList> headerGroupList = headerData.getGroupHeaderList();
        HeaderData.Data desc = headerData.getData("description");
        // Example: description at index 3 puts bd.desc.1 to bd.desc.5 at indexes 4 to 8, directly
        // after it.
        int index = desc.getIndex();
        headerData.insert(++index, "bd.desc.1", "Description");
        headerData.insert(++index, "bd.desc.2", "Description");
        headerData.insert(++index, "bd.desc.3", "Description");
        headerData.insert(++index, "bd.desc.4", "Description");
        headerData.insert(++index, "bd.desc.5", "Description");
        HeaderData.Group normalColCroup = headerGroupList.get(0).getGroup(0);
        // The first group of the top header row is widened over the new columns only when it ended
        // at description.
        if (normalColCroup.getEndColModel().equals("description")) {
            normalColCroup.setEndColModel("bd.desc.5");
        }

        List<HeaderData.Group> columnModelGroup = headerData.getColumnModelGroup().getList();
        // Groups the five breakdown columns under one column-model group with an empty name.
        columnModelGroup.add(new HeaderData.Group("bd.desc.1", "bd.desc.5", ""));
    }
    
    private void appendPageRefColumn(HeaderData headerData) {
        HeaderData.Group normalColCroup = headerData.getGroupHeaderList().get(0).getGroup(0);
        String targetColModel;
        // Page Ref. goes right after linkpage if that column exists, else after bd.desc.5, else
        // after description. For example, linkpage at 9 puts pageref at 10; the first group is
        // widened only if it ended at that column.
        if (headerData.getData("linkpage") != null) {
            targetColModel = "linkpage";
        } else if (headerData.getData("bd.desc.5") != null) {
            targetColModel = "bd.desc.5";
        } else {
            targetColModel = "description";
        }
        HeaderData.Data colData = headerData.getData(targetColModel);
        int index = colData.getIndex() + 1;
        headerData.insert(index, "pageref", "Page Ref.");
        if (normalColCroup.getEndColModel().equals(targetColModel)) {
            normalColCroup.setEndColModel("pageref");
        }
    }
    
    private void modifyFirstGroup(HeaderData headerData, boolean isSubPage) {
        HeaderData.GroupList groupFirst = headerData.getGroupHeaderList().get(0);
        // On a sub-page the whole top group row is removed, so no PTE or bidder names appear above
        // the columns.
        if (isSubPage) {
            headerData.getGroupHeaderList().remove(groupFirst);
        } else {
            groupFirst.setRowCount(3);
            groupFirst.getGroup(0).setType("blank");
            groupFirst.getGroup(1).setType("pte");
            groupFirst.getGroup(1).setName("Pre-Tender Estimate (PTE)");

            List<UserColName> userColumns = excelContext.tableData.userColumns;
            // From position 2 onward, groups take userColumns entries starting at position 1.
            // Group 2 gets userColumns[1] and type "user.0"; group 3 gets userColumns[2] and
            // "user.1". The userColumns list must therefore have at least as many entries as
            // groups minus one.
            for (int i = 2;i < groupFirst.getList().size();i++) {
                UserColName user = userColumns.get(i - 1);
                groupFirst.getGroup(i).setType("user." + (i - 2));
                groupFirst.getGroup(i).setName(user.index + " " + user.companyName);
            }

        }
    }

    private void buildItems(TenderProjectPageIndex.PageData pageData, String pageNo) {
		for (int i = 0;i < pageData.pageDatas.size();i++) {
			TenderProjectPageIndex.PageTreeData data = pageData.pageDatas.get(i);
			int reportitemtype = data.reportitemtype;
			// 汇总行
			if (data.reportitemtype == 13) {
				// A summary row (13) whose id differs from its collectionId is rendered as type 0.
				// The collection's own summary row becomes 1029, unless it is the page's last row,
				// which keeps 13.
				if (data.id.intValue() != data.collectionId) {
					reportitemtype = 0;
				} else {
					if (i != pageData.pageDatas.size() - 1) {
						reportitemtype = 1029;
					}	
				}
			}
			Map<String, Object> rowData = data.rowData;
			// The computed type overwrites the row's reportitemtype, and rowId and pageno are
			// added. description is filled from the tree node only when the row has none.
			rowData.put("reportitemtype", reportitemtype);
			rowData.put("rowId", data.id);
			rowData.put("pageno", pageNo);
			rowData.computeIfAbsent("description", k -> data.description);
			// 分解项
			if (reportitemtype == 16) {
				// The breakdown row itself is never appended, only its lines, so a breakdown row
				// with no lines adds nothing.
				buildBreakdownItems(rowData);
			} else {
				appendRowData(rowData);
			}
		}
	}
	
	private void buildBreakdownItems(Map<String, Object> rowData) {
		List<Map<String, Object>> items = BreakdownItemBuilder.getItems(rowData, excelContext.tableData.userColumns);
		int bdcount = items.size();
		if (bdcount == 0) {
			return;
		}
		// The start is the row count before appending. Example: 10 existing rows and 3 lines give
		// start 10 and end 13, so the merge covers rows 10 to 12 inclusive.
		int startRowIndex = getTotalRowCount();
		int endRowIndex = startRowIndex + bdcount;
		for (Map<String, Object> item : items) {
			appendRowData(item);
		}
		
		for (int i = 0;i < renderColumnInfo.size();i++) {
			String colModel = renderColumnInfo.getName(i);
			StaticConsts.ColumnType type = StaticConsts.getColumnType(colModel);
			// Shared values show once across the lines, while the breakdown columns and RATE keep
			// one cell per line.
			if (!StaticConsts.isBreakdownColumnType(type) && type != StaticConsts.ColumnType.RATE) {
				renderMergeInfo.append(startRowIndex, i, endRowIndex - 1, i);
			}
		}
	}
	
	private RenderStyle getHeaderStyle(String backgrandColor) {
		// Every header cell is bold black Arial 10 with thin borders and centered text; only the
		// background changes.
		RenderFont font = renderStyleCache.getFont("Arial", 10, "#000000", true, false, false);
		RenderFormatter formatter = renderStyleCache.getStringFormatter();
		RenderBorder border = renderStyleCache.getBorder(RenderBorder.Style.THIN, RenderBorder.Style.THIN, RenderBorder.Style.THIN, RenderBorder.Style.THIN);
		RenderAlign align = renderStyleCache.getAlign(RenderAlign.HorizontalStyle.CENTER, RenderAlign.VerticalStyle.CENTER, false);
		RenderBackgrand backgrand = renderStyleCache.getBackgrand(backgrandColor);
		return renderStyleCache.getStyle(font, border, formatter, align, backgrand);
	}

	@Override
	protected RenderStyle getHeaderStyle(int row, String type) {
		// Unmatched types keep the default colour. For "user.N", the colour alternates by the
		// parity of N: user.0 and user.2 share one colour, user.1 gets the other. A non-numeric
		// suffix makes Integer.valueOf throw.
		String color = "#CEFFFF";
		if(type.equals("blank")){
			color = "#FFFFFF";
		}else if(type.equals("pte")){
			color = "#E9E9E9";
		}else if(type.startsWith("user.")){
			String index = type.substring(5, type.length());
			if(Integer.valueOf(index)%2==0){
				color = "#A9A9A9";
			}else{
				color="#C1C1C1";
			}
			
		}
		return getHeaderStyle(color);
	}
	
	@Override
	protected void createColumnDataBuilder(List<ColumnDataBuilder<?, ?>> builders, HeaderData headerData) {
	      List<UserColName> userColumns = excelContext.tableData.userColumns;
        EvaluationAccuracyService.AccuracyTool accuracyTool = excelContext.accuracy;
        BillMark billMark = excelContext.billMark;
		// All builders share this one Params, so they write into this page's renderColumnInfo,
		// renderMergeInfo and renderCells. pageInfo must already be set by build.
		BillItemDataBuilder.Params params = new BillItemDataBuilder.Params(renderStyleCache, renderColumnInfo, renderMergeInfo, renderCells, headerData, userColumns, pageInfo.pageKind, accuracyTool, billMark, super.excelContext.exportExcelType);
		// 添加创建列数据的类, 以及 设置了RenderMergeInfo, 等渲染信息
		builders.add(new BillItemDataBuilder.SN(params));
		builders.add(new BillItemDataBuilder.BQCode(params));
		builders.add(new BillItemDataBuilder.Description(params));
    	builders.add(new BillItemDataBuilder.Breakdown(params));
    	builders.add(new BillItemDataBuilder.PageNo(params));
    	builders.add(new BillItemDataBuilder.PageRef(params));
		builders.add(new BillItemDataBuilder.TradeCode(params));
		builders.add(new BillItemDataBuilder.ElementCode(params));
		builders.add(new BillItemDataBuilder.Unit(params));
		builders.add(new BillItemDataBuilder.Qty(params));
		builders.add(new BillItemDataBuilder.Rate(params));
		builders.add(new BillItemDataBuilder.Amount(params));
    	builders.add(new BillItemDataBuilder.DotS(params));
    	builders.add(new BillItemDataBuilder.Remarks(params));
    	builders.add(new BillItemDataBuilder.Difference(params));
    	builders.add(new BillItemDataBuilder.DifferencePercent(params));
	}
}

/*
 * Builds the sheets of an evaluation workbook from a loaded EvaluationDataContext and writes them
 * into a POIExcelExporter in a fixed order: an intelligent-analysis sheet, a major-rate sheet when
 * one applies, then the bill-item sheets. Bill-item pages from the context's element tree are
 * first grouped into PageTree lists, either per bill or per run of pages of the same page kind,
 * depending on the export type. Each group then becomes one sheet. Every bill-item sheet opens
 * with the same mark-info block, built once per export, and each page's cells are stacked below
 * it. An AtomicInteger carries the next free row from step to step. One RenderStyleCache, held in
 * a field, is handed to the major-rate, mark-info and bill-item builders.
 */
package com.gardevik.etender.evaluation.excel;

import com.gardevik.etender.common.excel.ExcelSheet;
import com.gardevik.etender.common.excel.POIExcelExporter;
import com.gardevik.etender.common.renderobject.RenderBorder;
import com.gardevik.etender.common.renderobject.RenderStyleCache;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderPageCategroyInfo;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.evaluation.excel_old.common.IntelligentAnalysisData;
import com.gardevik.etender.evaluation.major_rate.dto.MajorRate;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateService;
import com.gardevik.etender.evaluation.renderdatabuilder.EvaluationDataContext;
import com.gardevik.etender.evaluation.renderdatabuilder.dataloader.OneBillOneSheetFilter;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.AIPage2Builder;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.BillItemPage2Builder;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.MajorRate2Builder;
import com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder.MarkInfoPage2Builder;
import com.gardevik.etender.evaluation.service.BillItemFilterService;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.jsonwebtoken.lang.Collections;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class ExcelDataLoader {

    private final BillItemFilterService billItemFilterService;
    private final IntelligentAnalysisData intelligentAnalysisData;
    private final MajorRateService majorRateService;

    /**
     * Lives as long as this bean, which Spring makes a singleton by default, so the same cache
     * serves every export rather than a single request.
     */
    RenderStyleCache renderStyleCache = new RenderStyleCache();

    public ExcelDataLoader(BillItemFilterService billItemFilterService,
                           IntelligentAnalysisData intelligentAnalysisData, MajorRateService majorRateService) {
        this.intelligentAnalysisData =intelligentAnalysisData;
        this.billItemFilterService = billItemFilterService;
        this.majorRateService = majorRateService;
    }

    /**
     * Sheets are created in the order these calls run, and the bill-item sheets always come last.
     * The exporter is only filled here; writing and disposing of it are left to the caller.
     */
    public void exportSubmissionEval(EvaluationDataContext excelContext, POIExcelExporter excelExporter) {
        // 添加智能评标页签
        buildAISheet(excelContext,excelExporter);
        // 添加勾选页签
        buildMajorRateSheet(excelContext,excelExporter);

        // 添加表单明细页签
        buildBillItemSheet(excelContext,excelExporter);
    }

    /**
     * The analysis sheet is always created, with an empty suffix, and AIPage2Builder fills it from
     * the injected IntelligentAnalysisData rather than from the context.
     */
    private void buildAISheet(EvaluationDataContext excelContext, POIExcelExporter excelExporter){
        ExcelSheet sheet = excelExporter.createSheet("Intelligent Analysis", "");
        AIPage2Builder billItemBuilder = new AIPage2Builder(excelContext, sheet);
        billItemBuilder.build(intelligentAnalysisData);
    }

    /**
     * A sheet is created only when the context's isMAY flag is set and the service returns a list
     * that is neither null nor empty; otherwise no major-rate sheet exists.
     */
    private void buildMajorRateSheet(EvaluationDataContext excelContext, POIExcelExporter excelExporter) {
        if(excelContext.isMAY) {
            List<MajorRate> majorRates = majorRateService.findMajorRateData(excelContext.projectId);
            if (!Collections.isEmpty(majorRates)) {
                ExcelSheet marjorRateSheet = excelExporter.createSheet("Major Rate", "");
                MajorRate2Builder marjorRateBuilder = new MajorRate2Builder(excelContext, renderStyleCache);
                // The filter runs after the builder is made but before build, so build receives
                // the list as the filter leaves it.
                billItemFilterService.filterMajorRate(majorRates,excelContext);
                marjorRateBuilder.build(majorRates);
                // This sheet has no description block, so its content starts at row 0. Its column
                // info, cells and merges are taken from the builder only after build.
                marjorRateSheet.updateStartRow(0);
                marjorRateSheet.updateColumnInfo(marjorRateBuilder.getColInfo());
                marjorRateSheet.appendCells(marjorRateBuilder.getCells());
                marjorRateSheet.setMergeInfo(marjorRateBuilder.getMergeInfo());
            }
        }
    }

    /**
     * Any export type other than the two handled cases leaves pageTreeList empty, so genSheet
     * builds the mark info but creates no bill-item sheets.
     */
    private void genSheetByExportExcelType(EvaluationDataContext excelContext,
                                           POIExcelExporter excelExporter) {
        List<PageTree> pageTreeList = Lists.newArrayList();

        switch (excelContext.exportExcelType) {
            // Filtering runs on the tree and table data before the walk, so the grouping sees the
            // filtered tree.
            case ONEBILLONESHEET:
                // 1.过滤数据
                OneBillOneSheetFilter.filterData(excelContext.elementTree, excelContext.tableData);
                // 2.获取每个sheet页包含的报表页
                loopOneBillOneSheetElementTree(excelContext.elementTree, null, pageTreeList);
                break;
            case ONEELEMENTONESHEET:
                // 1.获取所有的Page
                loopOneElementOneSheetElementTree(excelContext.elementTree, null, pageTreeList);
                break;
            default:
                break;
        }

        genSheet(pageTreeList, excelContext,excelExporter);
    }

    /**
     * The mark info is built once and its cells are reused at the top of every sheet created in
     * the loop.
     */
    private void genSheet(List<PageTree> pageTreeList, EvaluationDataContext excelContext,
                          POIExcelExporter excelExporter) {
        MarkInfoPage2Builder markInfoBuilder = new MarkInfoPage2Builder(excelContext,renderStyleCache);
        markInfoBuilder.build();

        for(PageTree pageTree : pageTreeList) {
            // sheet name
            String name = pageTree.parent.label;
            String suffix = getSuffix(pageTree);

            // Page kind 4 replaces the parent label with a fixed name and drops the suffix;
            // pageKind() reads the category of the group's first page.
            if (pageTree.pageKind() == 4) {
                name = "Final Collection Summary";
                suffix = "";
            }
            ExcelSheet sheet = excelExporter.createSheet(name, suffix);
            // Shared by the description and page steps. Example: with 5 mark-info rows and pages
            // of 10 and 8 rows, the pages start at rows 5 and 15, and the next free row is 23.
            AtomicInteger startRow = new AtomicInteger(0);

            setSheetDescriptionArea(sheet, startRow, markInfoBuilder);

            Set<Integer> expandIds = Sets.newHashSet();
            // Worked out once for the whole group, so if any page has a breakdown item, every page
            // of the sheet is built with the flag set.
            boolean hasBreakdown = hasBreakdownItem(excelContext.tableData.pageDataMap.pageDatas, pageTree);

            ElementTree elementTree = null;
            for(int i = 0; i < pageTree.children.size(); i++) {
                elementTree = pageTree.children.get(i);
                // Only index 0 counts as the first page. Every later page is built with
                // isFirstPage false.
                setSheetPageArea(excelContext, (i == 0), elementTree, expandIds, hasBreakdown, sheet, startRow);
            }
            // The border is set after all areas are appended, so it applies to the sheet as
            // finally filled.
            sheet.setBorder(RenderBorder.Style.THIN);
        }
    }


    /**
     * Looks up each page's PageData by its id turned into a string key. It returns true at the
     * first row whose type is 16 and false when no page has such a row. Every child id is expected
     * to have an entry in the map.
     */
    private boolean hasBreakdownItem(Map<String, PageData> pageDatas, PageTree pageTree) {
        for(ElementTree elementTree : pageTree.children) {
            PageData pageData = pageDatas.get(String.valueOf(elementTree.id));
            for(int i = 0; i < pageData.pageDatas.size(); i++) {
                // 16 marks a breakdown item
                if(pageData.pageDatas.get(i).reportitemtype == 16) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Places the mark info at row 0 and moves the running row to its total row count, so the first
     * page begins right below it.
     */
    private void setSheetDescriptionArea(ExcelSheet sheet, AtomicInteger startRow, MarkInfoPage2Builder markInfoBuilder) {
        //采用实际的内容进行转换
        sheet.updateStartRow(0);
        sheet.updateColumnInfo (markInfoBuilder.getColInfo ());
        sheet.appendCells (markInfoBuilder.getCells ());
        sheet.setMergeInfo (markInfoBuilder.getMergeInfo ());
        startRow.set (markInfoBuilder.getTotalRowCount ());
    }

    /**
     * A fresh builder is made for each page. With ONEELEMENTONESHEET every page gets a header;
     * otherwise only the sheet's first page does. The last flag passed to build is true for every
     * page after the first.
     */
    private void setSheetPageArea(EvaluationDataContext excelContext, boolean isFirstPage,
                                  ElementTree elementTree, Set<Integer> expandIds,
                                  boolean hasBreakdown, ExcelSheet sheet, AtomicInteger startRow ) {
        BillItemPage2Builder billItemBuilder = new BillItemPage2Builder(excelContext, renderStyleCache,billItemFilterService);
        boolean needBuildHeader = isFirstPage;
        if(excelContext.exportExcelType == ExportExcelTypeVM.ExportExcelType.ONEELEMENTONESHEET) {
            needBuildHeader = true;
        }

        billItemBuilder.build(elementTree, needBuildHeader, hasBreakdown, !isFirstPage);

        // The start row is set before cells are appended so that they land below the previous
        // area. The counter is then advanced by this page's row count.
        sheet.updateStartRow (startRow.get());

        sheet.updateColumnInfo(billItemBuilder.getColInfo());
        sheet.appendCells(billItemBuilder.getCells());
        sheet.setMergeInfo(billItemBuilder.getMergeInfo());
        startRow.getAndAdd(billItemBuilder.getTotalRowCount ());
    }

    // 判断该扩展列是否已经被扩展了 扩展项是不是导出了
    private boolean isExpandSubPage(ColType colType, Set<Integer> expandIds) {
        boolean ret = false;
        // Without extension columns the entry counts as the main body, id -1: the first such call
        // returns false and every later one returns true.
        if(colType.extendCols == null) {
            ret = expandIds.contains(-1);
            expandIds.add(-1);
            return ret;
        }
        // Every id is added, even after a match is found. Example: starting from an empty set,
        // extendCols {a:-1, b:7} returns false and leaves {-1, 7}; a later call with {c:7} returns
        // true.
        for(Map.Entry<String, Integer> kv : colType.extendCols.entrySet()) {
            int expandId = kv.getValue(); // -1为主体  id为扩展项id
            if(expandIds.contains(expandId)) {
                ret = true;
            }
            expandIds.add(expandId);
        }
        return ret;
    }

    private void buildBillItemSheet(EvaluationDataContext excelContext,
                                    POIExcelExporter excelExporter) {
        genSheetByExportExcelType(excelContext,excelExporter);
    }

    /**
     * Walks the tree depth first. A page joins the last group when its page kind matches;
     * otherwise it starts a new group whose parent is the page's direct parent node. Example:
     * consecutive page kinds 2, 2, 3, 2 give three groups, [2,2], [3] and [2]. Same-kind pages
     * under different parents that follow each other share the first group and its label.
     */
    private void loopOneElementOneSheetElementTree(ElementTree elementTree,
                                                   ElementTree pElementTree,
                                                   List<PageTree> pageTreeList) {
        TenderPageCategroyInfo pageinfo = PageTypeConvertor.categroyInfo(elementTree.pageType);
        if(elementTree.isPage) {
            PageTree pageTree = (pageTreeList.isEmpty() ? null : pageTreeList.get(pageTreeList.size() - 1));
            if(pageTree == null || pageTree.pageKind() != pageinfo.pageKind) {
                pageTree = new PageTree(pElementTree);
                pageTreeList.add(pageTree);
            }
            pageTree.add(elementTree);
        } else {
            elementTree.children.forEach(child -> loopOneElementOneSheetElementTree(child,
                elementTree, pageTreeList));
        }
    }

    /**
     * A non-page node with reportType 1 opens a new group named after itself, and its pages append
     * to the last group. A group must already exist when the first page is reached, because the
     * last element of the list is read without a check.
     */
    private void loopOneBillOneSheetElementTree(ElementTree elementTree,
            ElementTree pElementTree,
            List<PageTree> pageTreeList) {
        PageTree pageTree = null;
        if(elementTree.isPage) {
            pageTree = pageTreeList.get(pageTreeList.size() - 1);
            if (PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                // A final-collection page gets its own group under its direct parent, unless the
                // current group's parent has reportType 0; in that case it stays in the current
                // group.
                if(pageTree.parent.reportType != 0) {
                    pageTree = new PageTree(pElementTree);
                    pageTreeList.add(pageTree);
                }
            }
            pageTree.add(elementTree);

        } else {
            if(elementTree.reportType == 1) {
                pageTree = new PageTree(elementTree);
                pageTreeList.add(pageTree);
            }
            elementTree.children.forEach(child -> loopOneBillOneSheetElementTree(child, elementTree, pageTreeList));
        }
    }

    /**
     * Examples: page kind 2 or 3 with item kind 2 gives " Collection"; page kind 2 with another
     * item kind gives " COL"; page kind 3 gives " COL SUM"; any other page kind gives an empty
     * suffix. Each suffix begins with a space.
     */
    private String getSuffix(PageTree pageTree) {
        String suffix = "";
        int itemKind = pageTree.itemKind();
        int pageKind = pageTree.pageKind();
        if((pageKind == 3 || pageKind == 2) && itemKind == 2) {
            suffix += " Collection";
        } else if(pageKind == 2) {
            suffix += " COL";
        } else if(pageKind == 3) {
            suffix += " COL SUM";
        }
        return suffix;
    }

    /**
     * Holds the pages written to one sheet, with parent supplying the sheet name. pageInfo is set
     * from the first added child only, so itemKind and pageKind describe that page, and calling
     * them before any add reads a null pageInfo.
     */
    private static class PageTree {
        private ElementTree parent;
        private List<ElementTree> children = Lists.newArrayList();
        private TenderPageCategroyInfo pageInfo = null;

        private PageTree(ElementTree parent) {
            this.parent = parent;
        }

        private void add(ElementTree child) {
            if(children.isEmpty()) {
                pageInfo = PageTypeConvertor.categroyInfo(child.pageType);
            }
            children.add(child);
        }

        private int itemKind() { return pageInfo.itemKind; }
        private int pageKind() { return pageInfo.pageKind; }
    }
}

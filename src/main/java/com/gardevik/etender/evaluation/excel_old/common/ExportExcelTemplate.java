/*
 * Builds the JSON model of a tender-evaluation Excel workbook. The output is an array of sheet
 * objects, and each sheet holds one table per report page: its header columns, the merge spans for
 * group headers, the row cells, and a per-bidder discount list. The public entry walks the page
 * tree depth first. Several AtomicReference slots on the shared EvaluationExcelContext choose
 * which sheet object each page's table is added to. Preliminary sheets are built during the walk
 * but emitted ahead of the bill sheets. Header building and row building skip the same hidden
 * columns, so the row cell keys "0", "1" and so on line up with the header columns.
 */
package com.gardevik.etender.evaluation.excel_old.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceTool;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.domain.OrderCols;
import com.gardevik.etender.evaluation.service.BillItemFilterService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose fields are all final and set once in the constructor. Everything that changes
 * during one export lives in the EvaluationExcelContext passed to each call.
 */
@Service
public class ExportExcelTemplate {

    /**
     * Supplies per-project rounding rules, used when formatting amounts and when computing the
     * benchmark difference column.
     */
    private final EvaluationAccuracyService tenderAccuracyService;
    private final IntelligentAnalysisData intelligentAnalysisData;
    private final BillItemFilterService billItemFilterService;
    /**
     * Fills the per-row max/min marker maps for price-comparison columns.
     */
    private final ContractorComparePrice contractorComparePrice;
    /**
     * Decides whether a bidder entry is marked on its rate or on its amount, and writes those
     * marks into a row.
     */
    private final ContractorMark contractorMark;


    public ExportExcelTemplate(BillItemFilterService billItemFilterService, EvaluationAccuracyService tenderAccuracyService, IntelligentAnalysisData intelligentAnalysisData, ContractorComparePrice contractorComparePrice, ContractorMark contractorMark) {
        this.tenderAccuracyService = tenderAccuracyService;
        this.intelligentAnalysisData = intelligentAnalysisData;
        this.billItemFilterService = billItemFilterService;
        this.contractorComparePrice = contractorComparePrice;
        this.contractorMark = contractorMark;
    }

    /**
     * 导出评标excel
     */
    public JSONArray convertToTenderExcelData(EvaluationExcelContext mutiRoundContext) throws Exception {

        // Output order is fixed: AI-analysis entries appended by aiExcel come first, then the
        // preliminaries sheet, then the preliminaries collection sheet, then every other sheet in
        // the order the tree walk first met it.
        TenderProjectPageIndex.ElementTree elementTree = mutiRoundContext.elementTree;
        JSONArray result = new JSONArray();
        // Bill sheets go into their own array so that they land after the preliminaries, even
        // though the walk meets them interleaved.
        JSONArray billItemResult = new JSONArray();
        intelligentAnalysisData.aiExcel(result, mutiRoundContext);
        loopElementTree(elementTree, elementTree, mutiRoundContext, billItemResult);
        // The two preliminary slots are only filled by loopElementTree, so these checks must run
        // after the walk. A slot that stays null means the tree had no such page, and no sheet is
        // emitted for it.
        if (mutiRoundContext.preliminaryItem.get() != null) result.add(mutiRoundContext.preliminaryItem.get());
        if (mutiRoundContext.preliminaryItemCollection.get() != null) result.add(mutiRoundContext.preliminaryItemCollection.get());
        result.addAll(billItemResult);
        return result;
    }

    /**
     * Recursive depth-first walk in which pElementTree is the enclosing group node; its label
     * becomes the sheet name. For each page, initData points billitemParent at the target sheet,
     * creating that sheet on first use. The page's table is then appended to it. Group nodes first
     * clear the per-group slots and then recurse into their children in list order.
     */
    private void loopElementTree(TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ElementTree pElementTree, EvaluationExcelContext mutiRoundContext, JSONArray billItemResult) {
        if (elementTree.isPage) {
            boolean isPreliminaryItem = false;
            // Page types below 18 are mapped by a fixed code table. Higher types are mapped from
            // the page's category info instead.
            if (elementTree.pageType < 18) {
                switch (elementTree.pageType) {
                    case 0:
                        // The preliminaryItem slot is never cleared during the walk, so every
                        // type-0 page in the whole tree adds its table to one shared sheet. Its
                        // type comes from the parent group, not from the page.
                        initData(pElementTree.label, pElementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.preliminaryItem, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    case 1:
                        // For example, a parent labelled "Prelims" gives a sheet named "Prelims
                        // Collection" that collects every type-1 page.
                        initData(pElementTree.label + " Collection", elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.preliminaryItemCollection, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    case 2:
                    case 6:
                    case 7:
                    case 17:
                        // The target slot is billitemParent itself, which is cleared on entering
                        // each group. The first such page in a group therefore creates a fresh
                        // sheet, and later pages in the same group reuse it.
                        initData(pElementTree.label, pElementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.billitemParent, elementTree.pageno);
                        break;
                    case 3:
                    case 8:
                    case 9:
                        // elementCollection is also cleared per group, so element pages share a
                        // sheet only within one group.
                        initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.elementCollection, elementTree.pageno);
                        break;
                    case 4:
                    case 10:
                    case 11:
                        // billCollection is cleared only when the walk enters a group whose
                        // reportType is 1. Collection pages in sibling groups can therefore share
                        // one sheet until such a group starts.
                        initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.billCollection, elementTree.pageno);
                        break;
                    case 5:
                        // finalSummaryCollection is never cleared, so all final-summary pages
                        // share one sheet.
                        initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.finalSummaryCollection, elementTree.pageno);
                        break;
                    // Unlisted codes leave billitemParent as it was, so this page's table is
                    // appended to the sheet it already refers to.
                    default:
                        break;
                }
            } else {
                // Both keys are expected in pagecategoryinfo; intValue is called on each lookup
                // result.
                int itemKind = elementTree.pagecategoryinfo.get("itemkind").intValue();
                int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind").intValue();

                // These branches mirror the fixed table above. Combinations not listed leave
                // billitemParent unchanged, with the same effect as the default case.
                if (itemKind == 2 && reportPageKind == 1) { // Preliminaries
                    initData(pElementTree.label, pElementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.preliminaryItem, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if (itemKind == 2 && (reportPageKind == 2 || reportPageKind == 3)) { // preliminaries collection
                    initData(pElementTree.label + " Collection", elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.preliminaryItemCollection, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 1) { // bill Item
                    initData(pElementTree.label, pElementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.billitemParent, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 2) { // element
                    initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.elementCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 3) { // element collection
                    initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.billCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 0 || itemKind == 3) && reportPageKind == 4) { // final summary
                    initData(pElementTree.label, elementTree.pageType, mutiRoundContext.billitemParent, mutiRoundContext.finalSummaryCollection, elementTree.pageno);
                }
            }
            // Preliminary sheets are emitted separately, so they are kept out of this list. The
            // contains check keeps a shared sheet from being listed again for each later page that
            // reuses it.
            if (!isPreliminaryItem && mutiRoundContext.billitemParent.get() != null && !billItemResult.contains(mutiRoundContext.billitemParent.get()))
                billItemResult.add(mutiRoundContext.billitemParent.get());
            // Column layout and row data for the page are looked up by the page id as a string.
            // Both lookups must find an entry for every page node.
            TenderProjectPageIndex.ColType colType = mutiRoundContext.tableData.colTypeMap.pageDatas.get(String.valueOf(elementTree.id));
            TenderProjectPageIndex.PageData pageData = mutiRoundContext.tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
            // billitemParent now holds the sheet that initData chose, including the preliminary
            // ones, so the page's table always goes to the right sheet.
            addEvaluationExcelData(mutiRoundContext, colType, pageData.pageDatas);
        } else if (elementTree.children != null && elementTree.children.size() > 0) {
            // The slots are cleared before the children are visited, so the first page of each
            // group starts new sheets instead of appending to the previous group's.
            if (elementTree.reportType == 1) mutiRoundContext.billCollection.set(null);
            mutiRoundContext.elementCollection.set(null);
            mutiRoundContext.billitemParent.set(null);
            elementTree.children.forEach(child -> {
                loopElementTree(child, elementTree, mutiRoundContext, billItemResult);
            });
        }
    }

    /**
     * Prefixes the remark with a price-type tag and, for Others items, with "[Others]". For
     * example, pricetype 2, itemType 3 and remark "abc" give "[Others][Rate Only]abc". A null
     * remark with pricetype 7 gives "[Prime Cost Sum]". An unlisted pricetype, such as the -1 used
     * when the field is missing, adds no tag.
     */
    private static String formatExcelRemark(String remark, int pricetype, int itemType, int flag) {
        String tChar;
        switch (pricetype) {
            case 2:
                tChar = "[Rate Only]";
                break;
            case 3:
                tChar = "[Fixed Amount]";
                break;
            case 4:
                tChar = "[Fixed Rate]";
                break;
            case 5:
                tChar = "[Empty Price]";
                break;
            case 6:
                tChar = "[Amount Only]";
                break;
            case 7:
                tChar = "[Prime Cost Sum]";
                break;
            default:
                tChar = "";
                break;
        }
        if (remark == null)
            remark = "";
        // Either itemType or flag alone is enough to add the Others tag. It is placed in front of
        // the price tag.
        if ((itemType == 3 || itemType == StaticConsts.OTHERS) || (flag == 3 || flag == StaticConsts.OTHERS)) {
            tChar = "[Others]" + tChar;
        }
        return tChar + remark;
    }

    /**
     * Appends one new table object for the page to the current sheet and fills it. The header is
     * built first, then the max/min markers, then the rows, and finally the discount list.
     */
    private void addEvaluationExcelData(EvaluationExcelContext mutiRoundContext, TenderProjectPageIndex.ColType colType, List<TenderProjectPageIndex.PageTreeData> pageDatas) {
        JSONObject data = mutiRoundContext.billitemParent.get();
        BillMark billMark = mutiRoundContext.billMark;
        ComparePrices comparePrices = mutiRoundContext.comparePrices;
        OrderCols orderCols = mutiRoundContext.orderCols;
        FileCache.TenderTableData tableData = mutiRoundContext.tableData;
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        // The table is attached before it is filled, so the sheet gets an entry for the page even
        // when no header is built.
        tables.add(tData);
        if (colType != null && pageDatas != null) {
            // Headers and the sheet column count are only set when both the layout and the rows
            // exist.
            assembleExcelHeader(colType, tData, comparePrices, orderCols);

            // Must follow assembleExcelHeader, which puts the "columns" entry this method reads.
            perfectExcelSheetInfo(data, tData);
        }
        //设置比较最大值最小值
        contractorComparePrice.setGreatLess(pageDatas, colType);
        // 组装数据
        assembleExcelData(mutiRoundContext, colType, pageDatas, tData, billMark, comparePrices, orderCols);
        // One discount entry per bidder column, carrying its display index and company name. The
        // percent and sumData values, formatted to two places, are added only when a discount is
        // recorded for that column's index.
        if (tableData.userColumns != null) {
            JSONArray datas = new JSONArray();
            tData.put("discount", datas);
            tableData.userColumns.forEach(userColumn -> {
                JSONObject column = new JSONObject();
                column.put("index", userColumn.indexShowName);
                column.put("name", userColumn.companyName);
                if (tableData.userDiscount != null && tableData.userDiscount.containsKey(userColumn.index)) {
                    Quoted_Discount4tbq dis = tableData.userDiscount.get(userColumn.index);
                    column.put("percent", FileCacheServiceTool.formatTwo(dis.getDiscountpercent()));
                    column.put("sumData", FileCacheServiceTool.formatTwo(dis.getDiscount()));
                }
                datas.add(column);
            });
        }
    }

    /**
     * The first table of a sheet sets colSize. A later table with a different top-level column
     * count leaves colSize as it is and sets isExtendMore. For example, tables of 12 and then 14
     * columns leave colSize 12 with isExtendMore true.
     */
    private void perfectExcelSheetInfo(JSONObject data, JSONObject tData) {
        //设置sheet列数（取略宽的数值）
        int colSize = data.getInteger("colSize");
        // Counts top-level column nodes, which include any "Page Ref." columns and the trailing
        // "type" column.
        JSONArray columns = JSON.parseArray(tData.get("columns").toString());
        if (colSize == 0) {
            data.put("colSize", Integer.valueOf(columns.size()));
        } else if (colSize != columns.size()) {
            data.put("isExtendMore", Boolean.valueOf(true));
        }
    }

    /**
     * Each row is a JSONObject with cells keyed "0", "1" and so on, plus five marker maps under
     * the keys "-1" to "-5". Those maps are keyed by cell index, so later code can flag single
     * cells. The index only advances for cells that are written, so it stays aligned with the
     * header columns built for the same layout.
     */
    private void assembleExcelData(EvaluationExcelContext mutiRoundContext, TenderProjectPageIndex.ColType colType, List<TenderProjectPageIndex.PageTreeData> pageDatas, JSONObject tData, BillMark billMark, ComparePrices comparePrices, OrderCols orderCols) {
        JSONObject data = mutiRoundContext.billitemParent.get();
        FileCache.TenderTableData tableData = mutiRoundContext.tableData;
        String pageNo = data.getString("pageNo");
        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                // The marker maps are created empty for every row, before any cell is written,
                // because the marking helpers fetch them by key and add entries to them.
                rData.put("-1", new JSONObject());  //最大值
                rData.put("-2", new JSONObject());  //最小值
                rData.put("-3", new JSONObject());  //未报价
                rData.put("-4", new JSONObject());  //数据类型
                rData.put("-5", new JSONObject());  //标记层数设置
                datas.add(rData);
                Map<String, Object> rowData = pageTreeData.rowData;
                int index = 0;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    String colName = colType.colModel.get(i);
                    // Splitting a name such as "a.b" gives ["a", "b"]. The first part is the key
                    // of a per-bidder map inside rowData, and the second part names a field or
                    // extended column.
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    // Columns hidden by the user's column settings get no cell; the header skips
                    // the same columns.
                    if (hideExcelCol(orderCols, colName)) {
                        continue;
                    }
                    // qty
                    if (colName.equalsIgnoreCase("qty")) {
                        rData.put(String.valueOf(index++), getNegativeQty(rowData.get(colType.colModel.get(i))));
                    } else if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        String id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(String.valueOf(index++), getNegativeQty(rowData.get("qty_" + id)));
                    } else if (colName.toLowerCase().contains("amount")) { // quotation 的 amount列
                        index = dealAmountValueAndMarkColor(mutiRoundContext, colType, pageTreeData, rData, index, userIndex, billMark);
                    } else if (colName.toLowerCase().contains("difference")) {  //差值
                        index = dealDifferenceOrPercentValue(mutiRoundContext, colType, pageTreeData, rData, index, userIndex, billMark, false);
                    } else if (colName.toLowerCase().contains("%")) { //百分比
                        index = dealDifferenceOrPercentValue(mutiRoundContext, colType, pageTreeData, rData, index, userIndex, billMark, true);
                    } else if (colName.toLowerCase().contains("description")) {
                        index = dealDescriptionData(colType, pageNo, pageTreeData, rData, index, i);
                    } else if (colName.toLowerCase().contains("linkpage") || colName.toLowerCase().contains("page no")) {
                        index = dealLinkpageData(colName, pageNo, pageTreeData, rData, rowData, index);
                    } else if (colName.toLowerCase().contains("rate")) { // quotation rate
                        index = dealRateValueAndMarkColor(mutiRoundContext, data, pageTreeData, rData, index, userIndex, billMark);
                    } else if (colName.toLowerCase().contains("remark")) {
                        index = dealRemarkData(pageTreeData, rData, rowData, index, userIndex);
                    } else if (colName.toLowerCase().contains("sn")) {
                        index = dealSnData(colType, tableData, rData, rowData, index, i);
                    } else if (userIndex.size() > 1) { // quotation 的分类标题
                        // Price-comparison columns (names containing ".s") get no cell when
                        // comparison is off, matching the header.
                        if (colName.lastIndexOf(".s") > -1 && !comparePrices.isComparePricesStatus()) continue;
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        rData.put(String.valueOf(index++), (userIndexMap == null || userIndexMap.get(userIndex.get(1)) == null) ? "" : userIndexMap.get(userIndex.get(1)));
                    } else {
                        // A plain column copies the row value as is, and a missing value becomes
                        // an empty string.
                        rData.put(String.valueOf(index++), rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                    }
                    // index - 1 is the last cell written by the branch above, so the unquoted flag
                    // lands on the rate or amount cell itself.
                    if (colName.toLowerCase().contains("amount") || colName.toLowerCase().contains("rate"))
                        markUnQuoted(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType, colName);
                    // Max/min marking applies only to comparison columns, and never to the "pte"
                    // entry.
                    if (colName.lastIndexOf(".s") > -1 && comparePrices.isComparePricesStatus() && !userIndex.get(0).equalsIgnoreCase("pte"))
                        contractorComparePrice.markMaxAndMin(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType);
                }
                // The final cell holds the row's report item type and lines up with the trailing
                // "type" header column. A type-13 row whose id differs from its collectionId is
                // written as 0 instead.
                rData.put(String.valueOf(index++), (pageTreeData.id != pageTreeData.collectionId && pageTreeData.reportitemtype == 13 ? 0 : pageTreeData.reportitemtype));
            });
        }
    }

    /**
     * Rewrites a serial number of the form "<userId>:<rest>" to use the bidder's display name. For
     * example, "u7:1.0" becomes "Competitor 1:1.0" when user u7 is shown as "Competitor 1". If no
     * bidder matches, the value is kept unchanged.
     */
    private int dealSnData(TenderProjectPageIndex.ColType colType, FileCache.TenderTableData tableData, JSONObject rData, Map<String, Object> rowData, int index, int i) {
        //sn
        String sn = (String) rowData.get(colType.colModel.get(i));
        /*
            sn 形如 <userId>:1.0，分割为 [<userId>, 1.0]
            需要把 <userId> 换成对应的显示名，如 Competitor 1
         */
        if (!StringUtils.isEmpty(sn) && sn.contains(":")) {
            List<String> names = Splitter.on(":").splitToList(sn);
            // Stops at the first bidder whose userId equals the part before the colon.
            for (UserColName userColumn : tableData.userColumns) {
                if (userColumn.userId.equals(names.get(0))) {
                    if (names.size() > 1)
                        sn = userColumn.indexShowName + ":" + names.get(1);
                    else sn = userColumn.indexShowName + ":";
                    break;
                }
            }
        }
        // Always writes exactly one cell; a null serial number becomes an empty string.
        rData.put(String.valueOf(index++), sn != null ? sn : "");
        return index;
    }

    /**
     * Reads the remark from the bidder's own map, with an empty string when the bidder or the
     * remark is missing. It then prefixes tags based on fields of the row.
     */
    private int dealRemarkData(TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, Map<String, Object> rowData, int index, List<String> userIndex) {
        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        String remark = null;
        if (userIndexMap != null) remark = userIndexMap.get("remark") != null ? (String) userIndexMap.get("remark") : "";
        else remark = "";

        int type = pageTreeData.rowData.get("type") != null ? Integer.valueOf(String.valueOf(pageTreeData.rowData.get("type"))) : -1;
        int pricetype = pageTreeData.rowData.get("pricetype") != null ? Integer.valueOf(String.valueOf(pageTreeData.rowData.get("pricetype"))) : -1;
        int itemType = pageTreeData.rowData.get("itemType") != null ? Integer.valueOf(String.valueOf(pageTreeData.rowData.get("itemType"))) : -1;
        // flag is cast straight to int, so when present it must be stored as an Integer. The other
        // fields are parsed from their string form.
        int flag = pageTreeData.rowData.get("flag") != null ? (int) pageTreeData.rowData.get("flag") : -1;

        remark = formatExcelRemark(remark, pricetype, itemType, flag);
        rData.put(String.valueOf(index++), remark);
        return index;
    }

    /**
     * Writes one rate cell. Rows of report item type 16 show the bidder's adjustbreakdown value,
     * and all other rows show the formatted adjustnetrateexp. The cell is then marked if the
     * bidder's entry is marked on its rate.
     */
    private int dealRateValueAndMarkColor(EvaluationExcelContext mutiRoundContext, JSONObject data, TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, int index, List<String> userIndex, BillMark billMark) {
        Map<String, Object> rowData = pageTreeData.rowData;
        FileCache.TenderTableData tableData = mutiRoundContext.tableData;
        int projectId = mutiRoundContext.projectId;
        boolean isHaveAccuracy = mutiRoundContext.isHaveAccuracy;
        Map<String, Map<String, Map<String, String>>> markingData = billMark.markingData;

        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        //quotation的rate
        if (pageTreeData.reportitemtype == 16) {
            Object value = userIndexMap == null ? null : userIndexMap.get("adjustbreakdown");
            rData.put(String.valueOf(index++), value == null ? "" : value);
            // Type-16 rows also set a sheet-level breakdownWidth of 5.
            data.put("breakdownWidth", Integer.valueOf(5));
        } else {
            rData.put(String.valueOf(index++), getNegativeValue(userIndexMap, "adjustnetrateexp", isHaveAccuracy, projectId));
        }
        // The mark goes on the cell just written (index - 1), and only when marking data exists
        // for this bidder and row id.
        if (!Objects.isNull(userIndexMap) && contractorMark.isMarkRate(userIndexMap)) {
            Map<String, String> userMarkData = contractorMark.getUserMarkData(markingData, userIndex.get(0), tableData.userColumnsMap, String.valueOf(pageTreeData.id));
            if (!userMarkData.isEmpty()) {
                contractorMark.markRateAndNoExtendAmount(index - 1, userMarkData, rData);
            }
        }
        return index;
    }

    /**
     * Writes two cells: the link value itself, then a "Page Ref." cell. The second cell holds the
     * sheet's current page number for report item types 7, 16 and 12, and is blank otherwise. This
     * matches the extra header column added after page-link columns.
     */
    private int dealLinkpageData(String colName, String pageNo, TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, Map<String, Object> rowData, int index) {
        rData.put(String.valueOf(index++), (rowData.get(colName) != null) ? rowData.get(colName) : "");
        if ((pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12))
            rData.put(String.valueOf(index++), pageNo);
        else rData.put(String.valueOf(index++), "");
        return index;
    }

    /**
     * Uses the row's own description field when it is set. Otherwise the description from rowData
     * is serialised with fastjson, so a string value keeps its JSON quotes.
     */
    private int dealDescriptionData(TenderProjectPageIndex.ColType colType, String pageNo, TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, int index, int i) {
        String colName = colType.colModel.get(i);
        //Description
        String desc = pageTreeData.description;
        if (null == desc)
            desc = (pageTreeData.rowData.get("description") == null) ? "" : JSON.toJSONString(pageTreeData.rowData.get("description"));
        rData.put(String.valueOf(index++), desc);
        // When the next column is not a page-link column, an extra "Page Ref." cell is written.
        // This matches the extra header column that getPageNoInColumnsOrColModels adds after such
        // a description column.
        if (i < colType.colModel.size() - 1 && colNoPageNo(colName, colType.colModel.get((i + 1)))) {
            if (pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12)
                rData.put(String.valueOf(index++), pageNo);
            else rData.put(String.valueOf(index++), "");
        }
        return index;
    }

    /**
     * Writes one amount cell for a bidder. With extended columns, the second name part maps to an
     * id: -1 selects the base "adjustnetamount", and any other id selects "adjustnetamount_<id>"
     * (for example, 2 gives "adjustnetamount_2"). Amount marks apply only when the entry is not
     * marked on its rate.
     */
    private int dealAmountValueAndMarkColor(EvaluationExcelContext mutiRoundContext, TenderProjectPageIndex.ColType colType, TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, int index, List<String> userIndex, BillMark billMark) {
        Map<String, Object> rowData = pageTreeData.rowData;
        FileCache.TenderTableData tableData = mutiRoundContext.tableData;
        int projectId = mutiRoundContext.projectId;
        boolean isHaveAccuracy = mutiRoundContext.isHaveAccuracy;
        Map<String, Map<String, Map<String, String>>> markingData = billMark.markingData;
        String id;
        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        String amountKey = "adjustnetamount";
        String amountExtendKey = "adjustnetamount_";
        if (colType.extendCols != null && colType.extendCols.size() > 0) {
            id = String.valueOf(colType.extendCols.get((userIndex.get(1))));
            if (Integer.valueOf(id) == -1) rData.put(String.valueOf(index++), getNegativeValue(userIndexMap, amountKey, isHaveAccuracy, projectId));
            else rData.put(String.valueOf(index++), getNegativeValue(userIndexMap, amountExtendKey + id, isHaveAccuracy, projectId));

            //其实这个判断条件是不重复的，因为不是markRate 就必定markExtendAmount
            if (!Objects.isNull(userIndexMap) && !contractorMark.isMarkRate(userIndexMap)) {
                Map<String, String> userMarkDataExtend = contractorMark.getUserMarkData(markingData, userIndex.get(0), tableData.userColumnsMap, String.valueOf(pageTreeData.id));
                if (!userMarkDataExtend.isEmpty()) {
                    // The extended-key name is passed so the mark can be matched against the
                    // chosen amount column.
                    contractorMark.markExtendAmount(index - 1, userMarkDataExtend, amountExtendKey + id, rData);
                }
            }
        } else {
            rData.put(String.valueOf(index++), getNegativeValue(userIndexMap, amountKey, isHaveAccuracy, projectId));

            if (!Objects.isNull(userIndexMap) && !contractorMark.isMarkRate(userIndexMap)) {
                Map<String, String> userMarkData = contractorMark.getUserMarkData(markingData, userIndex.get(0), tableData.userColumnsMap, String.valueOf(pageTreeData.id));
                if (!userMarkData.isEmpty()) {
                    contractorMark.markRateAndNoExtendAmount(index - 1, userMarkData, rData);
                }
            }
        }
        return index;
    }

    /**
     * Builds the header for one table. Second-level group headers sit at layer 1 and third-level
     * ones at layer 2. The flat column models and the name-to-position map are built first,
     * because assembleColumns needs those positions to decide which group header covers each
     * column.
     */
    private void assembleExcelHeader(TenderProjectPageIndex.ColType colType, JSONObject tData, ComparePrices comparePrices,
                                     OrderCols orderCols) {
        tData.put("colLayer", Integer.valueOf(2));
        // This call writes the adjusted span and start column back into the GroupHeader objects
        // held by colType, so those objects keep the adjusted values afterwards.
        Map<String, GroupHeader> groupHeaderSecMap = genSecGroupHeaderMap(colType, comparePrices, orderCols);
        Map<String, GroupHeader> groupHeaderThirdMap = genThirdGroupHeaderMap(colType.groupHeadersThird);
        Map<Integer, Map<String, GroupHeader>> rowIndexToGroupHeaderMap = Maps.newHashMap();
        rowIndexToGroupHeaderMap.put(1, groupHeaderSecMap);
        rowIndexToGroupHeaderMap.put(2, groupHeaderThirdMap);
        ExcelHeaderContext excelHeaderContext = getExcelHeaderContext(colType, comparePrices, orderCols, groupHeaderSecMap, groupHeaderThirdMap);
        // Two header rows without third-level groups, three with them. This number is also where
        // genColumnNode starts climbing through the layers.
        int rowNumber = colType.groupHeadersThird == null || colType.groupHeadersThird.isEmpty() ? 2 : 3;
        JSONArray columns = assembleColumns(colType, comparePrices, orderCols, rowNumber, rowIndexToGroupHeaderMap, excelHeaderContext.getColModelsNameToIndexMap());
        tData.put("colModels", excelHeaderContext.getColModels());
        tData.put("colModelsNameToIndexMap", excelHeaderContext.getColModelsNameToIndexMap());
        tData.put("mergeColumnsInfos", excelHeaderContext.getMergeColumnsInfos());
        tData.put("rowNumber", Integer.valueOf(rowNumber));
        tData.put("columns", columns);
    }

    /**
     * Carries the three header results from getExcelHeaderContext back to assembleExcelHeader.
     */
    static class ExcelHeaderContext {
        private JSONArray mergeColumnsInfos;
        private JSONArray colModels;
        private JSONObject colModelsNameToIndexMap;

        public ExcelHeaderContext() {
        }

        public JSONArray getMergeColumnsInfos() {
            return mergeColumnsInfos;
        }

        public void setMergeColumnsInfos(JSONArray mergeColumnsInfos) {
            this.mergeColumnsInfos = mergeColumnsInfos;
        }

        public JSONArray getColModels() {
            return colModels;
        }

        public void setColModels(JSONArray colModels) {
            this.colModels = colModels;
        }

        public JSONObject getColModelsNameToIndexMap() {
            return colModelsNameToIndexMap;
        }

        public void setColModelsNameToIndexMap(JSONObject colModelsNameToIndexMap) {
            this.colModelsNameToIndexMap = colModelsNameToIndexMap;
        }

    }

    /**
     * Builds the flat list of exported columns, each as a name/value pair followed by its "Page
     * Ref." entry when there is one. Alongside it goes a map from each column name to its position
     * and a merge entry for each group header starting at that column. The merge entries use row 1
     * for second-level headers and row 2 for third-level ones.
     */
    private ExcelHeaderContext getExcelHeaderContext(TenderProjectPageIndex.ColType colType, ComparePrices comparePrices, OrderCols orderCols, Map<String, GroupHeader> groupHeaderSecMap, Map<String, GroupHeader> groupHeaderThirdMap) {
        JSONArray mergeColumnsInfos = new JSONArray();
        JSONArray colModels = new JSONArray();
        JSONObject colModelsNameToIndexMap = new JSONObject();
        for (int i = 0; i < colType.colModel.size(); i++) {
            if (isNotNeedExport(colType.colModel.get(i),comparePrices,orderCols)) {
                continue;
            }
            String name = colType.colModel.get(i);
            String value = colType.colNames.get(i);

            colModels.addAll(dealColModels(colType, i, name, value));
            // The recorded position is that of the last entry added. For a description column at
            // position 3 that gains a "Page Ref." entry, the map gives 4.
            colModelsNameToIndexMap.put(name, Integer.valueOf(colModels.size() - 1));
            if (groupHeaderSecMap.containsKey(name)) {
                GroupHeader groupHeaderSecond = groupHeaderSecMap.get(name);
                mergeColumnsInfos.add(getMergeColumnsInfos(groupHeaderSecond.numberOfColumns, name, 1));
            }

            if (groupHeaderThirdMap.containsKey(name)) {
                GroupHeader groupHeaderThird = groupHeaderThirdMap.get(name);
                mergeColumnsInfos.add(getMergeColumnsInfos(groupHeaderThird.numberOfColumns, name, 2));
            }
        }

        ExcelHeaderContext excelHeaderContext = new ExcelHeaderContext();
        excelHeaderContext.setColModels(colModels);
        excelHeaderContext.setColModelsNameToIndexMap(colModelsNameToIndexMap);
        excelHeaderContext.setMergeColumnsInfos(mergeColumnsInfos);
        return excelHeaderContext;
    }

    /**
     * The shared skip rule for header building: a column is left out when it is a comparison
     * column and comparison is off, or when the user hid it.
     */
    private boolean isNotNeedExport(String name, ComparePrices comparePrices, OrderCols orderCols) {
        boolean isComparePriceClose = name.lastIndexOf(".s") > -1 && !comparePrices.isComparePricesStatus();
        boolean isHideCol = hideExcelCol(orderCols, name);
        return isComparePriceClose || isHideCol;
    }

    /**
     * Emits one nested column node per exported column, a flat "Page Ref." node right after it
     * when needed, and a final "type" column matching the last cell of each row.
     */
    private JSONArray assembleColumns(TenderProjectPageIndex.ColType colType, ComparePrices comparePrices,
                                      OrderCols orderCols, int rowNumber, Map<Integer, Map<String, GroupHeader>> rowIndexAndGroupHeaderMap, JSONObject colModelsNameToIndexMap) {
        JSONArray columns = new JSONArray();
        for (int i = 0; i < colType.colModel.size(); i++) {
            if (isNotNeedExport(colType.colModel.get(i),comparePrices,orderCols)) {
                continue;
            }
            String name = colType.colModel.get(i);
            String value = colType.colNames.get(i);

            JSONObject column = genColumnNode(name, value, rowNumber, rowIndexAndGroupHeaderMap, colModelsNameToIndexMap);
            columns.add(column);

            JSONObject pageNoColumns = getPageNoInColumnsOrColModels(colType, i, name);
            // The helper returns an empty object when no "Page Ref." column applies, so the
            // presence of "name" decides whether one is added.
            if (!Objects.isNull(pageNoColumns.get("name"))) columns.add(pageNoColumns);
        }
        columns.add(genColumnJsonObj("type", "type"));
        return columns;
    }

    private JSONObject genColumnJsonObj(String name, String value) {
        JSONObject column = new JSONObject();
        column.put("name", name);
        column.put("value", value);
        return column;
    }

    /**
     * Finds the group header that covers a column at one layer. A header starting at this column
     * matches directly. Otherwise a header covers the column if the column's position falls after
     * the header's start and inside its span. For example, a start at 2 with 3 columns covers
     * positions 3 and 4. Returns null when no header covers it.
     */
    private JSONObject genParentObj(String colModelName, int curLayer, Map<Integer, Map<String, GroupHeader>> rowIndexAndGroupHeaderMap, JSONObject colModelsNameToIndexMap) {
        Map<String, GroupHeader> curLayerHeaders = rowIndexAndGroupHeaderMap.get(curLayer);
        if (curLayerHeaders.containsKey(colModelName)) {
            return genColumnJsonObj(colModelName, curLayerHeaders.get(colModelName).name);
        }
        // The column name must be in the position map; assembleColumns ensures this by applying
        // the same skip rule used to build the map.
        int curColIndex = colModelsNameToIndexMap.getInteger(colModelName);
        for (GroupHeader groupHeader:curLayerHeaders.values()) {
            // Headers whose start column was not exported have no position and are ignored.
            if (colModelsNameToIndexMap.containsKey(groupHeader.startColumnName)) {
                int startColumnNum = colModelsNameToIndexMap.getInteger(groupHeader.startColumnName);
                int endColumnNum = startColumnNum + groupHeader.numberOfColumns - 1;
                if (curColIndex > startColumnNum && curColIndex <= endColumnNum) {
                    return genColumnJsonObj(colModelName, groupHeader.name);
                }
            }
        }
        return null;
    }

    /**
     * Climbs from the layer below rowNumber down to layer 1, wrapping the node in each covering
     * header. Each parent holds its child as a single "children" object. With rowNumber 3 the
     * result nests second-level header, then third-level header, then the column. Layers with no
     * covering header are skipped.
     */
    private JSONObject genColumnNode(String colModelName, String colModelValue, int curLayer, Map<Integer, Map<String, GroupHeader>> rowIndexAndGroupHeaderMap, JSONObject colModelsNameToIndexMap) {
        JSONObject curColumnObj = genColumnJsonObj(colModelName, colModelValue);
        while (curLayer > 1) {
            curLayer--;
            JSONObject parentObj = genParentObj(colModelName, curLayer, rowIndexAndGroupHeaderMap, colModelsNameToIndexMap);
            if (parentObj != null) {
                parentObj.put("children", curColumnObj);
                curColumnObj = parentObj;
            }
        }
        return curColumnObj;
    }

    /**
     * Returns one or two column-model entries: the column itself and, when applicable, its "Page
     * Ref." companion.
     */
    private JSONArray dealColModels(TenderProjectPageIndex.ColType colType, int i, String name, String value) {
        JSONArray colModels = new JSONArray();
        JSONObject colModel = new JSONObject();
        colModel.put("name", name);
        colModel.put("value", value);
        colModels.add(colModel);
        JSONObject pageNoColModels = getPageNoInColumnsOrColModels(colType, i, name);
        if (!Objects.isNull(pageNoColModels.get("name"))) colModels.add(pageNoColModels);
        return colModels;
    }

    /**
     * Group headers with an empty name, or whose start column is hidden, are left out. Each kept
     * header is stored under its start column after its length and start are adjusted to the
     * columns that will actually be exported.
     */
    private Map<String, GroupHeader> genSecGroupHeaderMap(TenderProjectPageIndex.ColType colType, ComparePrices comparePrices,
                                                          OrderCols orderCols) {
        Map<String, GroupHeader> groupHeaderSecMap = Maps.newHashMap();
        if (colType.groupHeadersSec != null && colType.groupHeadersSec.size() > 0) {
            for (GroupHeader groupHeader : colType.groupHeadersSec) {
                if (StringUtils.isEmpty(groupHeader.name) || hideExcelCol(orderCols, groupHeader.startColumnName)) {
                    continue;
                }
                groupHeader.numberOfColumns = getCurSecondHeaderLength(comparePrices, orderCols, groupHeader);
                groupHeader.startColumnName = getCurSecondHeaderStartName(comparePrices, colType, groupHeader);
                groupHeaderSecMap.put(groupHeader.startColumnName, groupHeader);
            }
        }
        return groupHeaderSecMap;
    }

    /**
     * When comparison is off, a header starting on a comparison column, which is not exported, is
     * moved to begin at the next column in the layout. If the start column is not found, the
     * original start is kept.
     */
    private String getCurSecondHeaderStartName(ComparePrices comparePrices, TenderProjectPageIndex.ColType colType,
                                               GroupHeader groupHeaderSecond) {
        if (!comparePrices.isComparePricesStatus() && groupHeaderSecond.startColumnName.contains(".s")) {
            for (int sIndex = 0; sIndex < colType.colModel.size(); sIndex++) {
                if (colType.colModel.get(sIndex).equalsIgnoreCase(groupHeaderSecond.startColumnName)) {
                    return colType.colModel.get(sIndex + 1);
                }
            }
        }
        return groupHeaderSecond.startColumnName;
    }

    /**
     * The "quotation" header loses one column when the remark column is hidden and one more when
     * comparison is off. For example, a span of 5 becomes 3 when both apply.
     */
    private int getCurSecondHeaderLength(ComparePrices comparePrices, OrderCols orderCols, GroupHeader groupHeaderSecond) {
        int curSecondHeaderLength = groupHeaderSecond.numberOfColumns;
        boolean isRemarkHide = hideExcelCol(orderCols, "remark");
        if (isRemarkHide && groupHeaderSecond.name.equalsIgnoreCase("quotation")) {
            curSecondHeaderLength--;
        }
        if (!comparePrices.isComparePricesStatus() && groupHeaderSecond.name.equalsIgnoreCase("quotation")) {
            curSecondHeaderLength--;
        }
        return curSecondHeaderLength;
    }

    /**
     * One merge instruction: the header row index, the column where the merge starts, and how many
     * columns it spans.
     */
    private JSONObject getMergeColumnsInfos(int curHeaderLength, String name, int rowIndex) {
        JSONObject mergeColumnsInfo = new JSONObject();
        mergeColumnsInfo.put("rowIndex", Integer.valueOf(rowIndex));
        mergeColumnsInfo.put("startColumnName", name);
        mergeColumnsInfo.put("numberOfColumns", Integer.valueOf(curHeaderLength));
        return mergeColumnsInfo;
    }

    /**
     * A "Page Ref." column follows every page-number or link-page column. It also follows a
     * description column whose next column is neither of those. Otherwise the returned object is
     * empty.
     */
    private JSONObject getPageNoInColumnsOrColModels(TenderProjectPageIndex.ColType colType, int i, String name) {
        JSONObject pageColumn = new JSONObject();
        if (name.indexOf("page no.") > -1 || name.indexOf("linkpage") > -1) {
            pageColumn.put("value", "Page Ref.");
            pageColumn.put("name", "Page Ref.");
        }
        if (i < colType.colModel.size() - 1 && colNoPageNo(name, colType.colModel.get((i + 1)))) {
            pageColumn.put("value", "Page Ref.");
            pageColumn.put("name", "Page Ref.");
        }
        return pageColumn;
    }

    /**
     * Third-level headers are only filtered for empty names; their start and span are used as
     * given.
     */
    private Map<String, GroupHeader> genThirdGroupHeaderMap(List<GroupHeader> groupHeaders) {
        Map<String, GroupHeader> groupHeaderThirdMap = Maps.newHashMap();
        if (groupHeaders != null && !groupHeaders.isEmpty()) {
            for (GroupHeader groupHeader : groupHeaders) {
                if (StringUtils.isEmpty(groupHeader.name)) {
                    continue;
                }
                groupHeaderThirdMap.put(groupHeader.startColumnName, groupHeader);
            }
        }
        return groupHeaderThirdMap;
    }

    /**
     * Writes one cell comparing this bidder's amount with the benchmark bidder's, either as a
     * difference or as a percent. Others rows and rows of report item type 24 get a blank cell.
     */
    private int dealDifferenceOrPercentValue(EvaluationExcelContext mutiRoundContext, TenderProjectPageIndex.ColType colType, TenderProjectPageIndex.PageTreeData pageTreeData, JSONObject rData, int index, List<String> userIndex, BillMark billMark, boolean isPercentColumn) {
        Map<String, Object> rowData = pageTreeData.rowData;
        int projectId = mutiRoundContext.projectId;
        if (isOhters(rowData) || pageTreeData.reportitemtype == 24) {
            rData.put(String.valueOf(index++), "");
            return index;
        }
        String curUser = userIndex.get(0);
        String benchmarkUser = billMark.benchmarkInfo.get("name");
        String amountKey = "adjustnetamount";
        String amountExtendKey = "adjustnetamount_";
        if (colType.extendCols != null && colType.extendCols.size() > 0) {
            // With extended columns, the amount id is looked up under "amount" plus the last
            // character of the second name part. For example, a part ending in "2" looks up
            // "amount2". An id of -1 selects the base amount key.
            String id = String.valueOf(colType.extendCols.get(("amount" + userIndex.get(1).substring(userIndex.get(1).length() - 1))));
            if (Integer.valueOf(id).intValue() == -1) {
                rData.put(String.valueOf(index++), getDifferenceOrPercentColumnValue(rowData, curUser, benchmarkUser, amountKey, projectId, isPercentColumn));
            } else {
                rData.put(String.valueOf(index++), getDifferenceOrPercentColumnValue(rowData, curUser, benchmarkUser, amountExtendKey + id, projectId, isPercentColumn));
            }
        } else {
            rData.put(String.valueOf(index++), getDifferenceOrPercentColumnValue(rowData, curUser, benchmarkUser, amountKey, projectId, isPercentColumn));
        }
        return index;
    }

    /**
     * A row counts as Others when its flag is 3 or StaticConsts.OTHERS. The flag is cast to int,
     * so it must be stored as an Integer. Rows without a flag are not Others.
     */
    private boolean isOhters(Map<String, Object> rowData) {
        if (rowData.containsKey("flag")) {
            //外部假数据 0，否则-1  31,Others 3,否则-1
            int flag = (int) rowData.get("flag");
            return flag == 3 || flag == StaticConsts.OTHERS;
        }
        return false;
    }

    /**
     * True when any column setting that is switched off matches this column under
     * hideColAndExcelColIsSame. With no settings, nothing is hidden.
     */
    @SuppressWarnings("all")
    public boolean hideExcelCol(OrderCols orderCols, String colName) {
        boolean result = false;
        if (orderCols != null && orderCols.colInfos != null) {
            for (int sh = 0; sh < orderCols.colInfos.size(); sh++) {
                boolean showCol = orderCols.colInfos.get(sh).show;
                boolean ishidecol = hideColAndExcelColIsSame(colName, orderCols.colInfos.get(sh).colName);
                if (!showCol && ishidecol) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The benchmark bidder gets a blank cell, and so does a row where neither bidder has the
     * amount. When only one amount is missing or not numeric, it counts as 0.
     */
    private Object getDifferenceOrPercentColumnValue(Map<String, Object> rowData, String curUser, String benchmarkUser, String amountKey, int projectId, boolean isPercentColumn) {
        boolean currentUserIsBenchmark = benchmarkUser.equalsIgnoreCase(curUser);
        if (currentUserIsBenchmark) {
            return "";
        }
        Map<String, Object> userBillItemMap = (Map<String, Object>) rowData.get(curUser);
        Map<String, Object> benchMarkBillItemMap = (Map<String, Object>) rowData.get(benchmarkUser);
        Object benchmarkAmount = benchMarkBillItemMap != null ? benchMarkBillItemMap.get(amountKey) : null;
        benchmarkAmount = benchmarkAmount == null ? "" : benchmarkAmount;
        Object compareAmount = userBillItemMap != null ? userBillItemMap.get(amountKey) : null;
        compareAmount = compareAmount == null ? "" : compareAmount;
        if (benchmarkAmount.equals("") && compareAmount.equals("")) return "";

        // The conditional mixes Double and int, so the 0 branch is promoted to a Double 0.0. That
        // keeps the later (double) casts valid.
        Object benchmarkValue = DataUtil.isNumeric(String.valueOf(benchmarkAmount)) ? Double.valueOf(String.valueOf(benchmarkAmount)) : 0;
        Object compareValue = DataUtil.isNumeric(String.valueOf(compareAmount)) ? Double.valueOf(String.valueOf(compareAmount)) : 0;
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        if (isPercentColumn) {
            BigDecimal bd1;
            BigDecimal bd2;
            BigDecimal difference = null;
            // The percent is returned as a fraction rounded half-up (mode 4) to four places. For
            // example, 120 against a benchmark of 100 gives "0.2000". A zero benchmark gives "-".
            if ((double) benchmarkValue != 0) {
                bd1 = new BigDecimal(compareValue.toString());
                bd2 = new BigDecimal(benchmarkValue.toString());
                difference = bd1.subtract(bd2);
                difference = (difference.divide(bd2, 4, 4));
                return difference.toString();
            } else return "-";
        } else {
            // The difference is subtracted and rounded under the project's AMOUNT rules, then
            // grouped with thousands separators. For example, 1500 against 1000 formats 500.
            double difference = accuracy.sub((double) compareValue, (double) benchmarkValue, "AMOUNT");
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(accuracy.formatNumber(difference, "AMOUNT"));
        }
    }

    /**
     * Matches an exported column to a hide setting by keyword. The export column is checked
     * case-sensitively, while the setting name is checked ignoring case. For example, "u1.remark"
     * matches a setting named "Remark", and a difference column matches a setting containing
     * "compare with benchmark".
     */
    @SuppressWarnings("all")
    public boolean hideColAndExcelColIsSame(String excelCol, String hideCol) {
        if (excelCol.contains("unit") && hideCol.equalsIgnoreCase("unit")) {
            return true;
        } else if (excelCol.contains("qty") && hideCol.equalsIgnoreCase("qty")) {
            return true;
        } else if (excelCol.contains("trade") && hideCol.toLowerCase().contains("trade")) {
            return true;
        } else if (excelCol.contains("element") && hideCol.toLowerCase().contains("element")) {
            return true;
        } else if (excelCol.contains("remark") && hideCol.toLowerCase().contains("remark")) {
            return true;
        } else if ((excelCol.contains("%") || excelCol.contains("Difference")) && hideCol.toLowerCase().contains("compare with benchmark")) {
            return true;
        }
        return false;
    }

    //标记报价为空
    private void markUnQuoted(int greatLessIndex, Map<String, Object> rowData, List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType, String colName) {
        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        // No entry for the bidder, or a "pte" entry, means there is nothing to flag.
        if (userIndexMap == null || userIndex.get(0).contains("pte")) return;     //无报价 || confirmed Prime Cost Sum--pte.0
        //忽略quotation 报价
        if (billType == 16) return;
        //忽略其他bill
        if (EvaluationExcelContext.othersBill(rowData)) return;
        Integer rateType = rowData.get("ratetype") == null ? 0 : Integer.valueOf(String.valueOf(rowData.get("ratetype")));
        // Rate types 3, 4 and 5 are never flagged.
        if (rateType == 3 || rateType == 4 || rateType == 5) return;

        boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item");
        boolean isOnlyRate = rateType == 2;//2-rate only;
        boolean isOnlyAmount = rowData.get("ratetype") == null ? false : Integer.valueOf(String.valueOf(rowData.get("ratetype"))) == 6;//6-amount only;
        boolean amountCol = colName.toLowerCase().contains("amount");

        // The && terms bind tighter than ||. A row counts as priced by amount when it is
        // amount-only (rate type 6), or when it is an "item"-unit row with no quantity that is
        // neither rate-only nor of type 3. Any other row is priced by rate.
        boolean isAmount = isOnlyAmount ||
                isItem && isEmptyQty(rowData) &&
                        !isOnlyRate && Integer.valueOf(String.valueOf(rowData.get("type"))) != 3;

        // These two checks confine the test to the column that matches how the row is priced.
        if (isAmount && !amountCol) return;
        if (!isAmount && amountCol) return;
        //悲剧，Amount only判断不了, type=3是fixed amount page 21.specialist item

        if (isAmount && amountCol) {
            //当扩展列存在 且 扩展列有值,需要判断扩展列金额的quoted是否为0，如果为0则提示"报价为空"，如果是1则不提示
            boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
            if (isExtend) {
                // itemType 31 rows are skipped; both tests compare with the same value.
                if (rowData.get("itemType").toString().equals("31") || rowData.get("itemType").toString().equals("31")) return;//Others
                if (userIndexMap != null && null != userIndexMap.get("quoted")) {
                    Object quoted = userIndexMap.get("quoted");
                    // An Integer quoted value is a single state for the whole entry. Any other
                    // value is read as a JSON array of states, one for each extended amount
                    // column.
                    if (!(quoted instanceof Integer)) {
                        JSONArray ja = JSONArray.parseArray(userIndexMap.get("quoted").toString());
                        String id = String.valueOf(colType.extendCols.get(userIndex.get(1)));
                        String exColName = "adjustnetamount_" + id;
                        // The amount_extend_key list gives the column name for each position in
                        // the quoted array. The state at the matching position is used, and "0"
                        // means not quoted. If the column is not listed, the state stays empty and
                        // no flag is set.
                        JSONArray exNames = JSONArray.parseArray(JSON.toJSONString(rowData.get("amount_extend_key")));
                        String quotedState = "";
                        for (int i = 0; i < exNames.size(); i++) {
                            if (exNames.get(i).equals(exColName)) {
                                quotedState = ja.getString(i);
                                break;
                            }
                        }
                        if (quotedState.equals("0")) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    } else {
                        if ((Integer) userIndexMap.get("quoted") == 0) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }

                } else {
                    JSONObject greatObj = rData.getJSONObject("-3");
                    greatObj.put(String.valueOf(greatLessIndex), "");
                }
            } else {
                //判断是否报价要扩展
                if (rowData.get("itemType") == null || rowData.get("itemType").toString().equals("31") || rowData.get("itemType").toString().equals("31")) return;//Others
                //暂时只做PC
                if (billType != 7 && billType != 10) return;
                // Without extended columns, only report item types 7 and 10 are checked, and a
                // missing or zero quoted flag marks the cell.
                if (null == userIndexMap.get("quoted") || (Integer) userIndexMap.get("quoted") == 0) {
                    //需要提示"amount 报价为空"
                    JSONObject greatObj = rData.getJSONObject("-3");
                    greatObj.put(String.valueOf(greatLessIndex), "");
                }
            }
        } else {
            //判断是否报价要扩展
            if (rowData.get("itemType") == null || rowData.get("itemType").toString().equals("31") || rowData.get("itemType").toString().equals("31")) return;//Others
            //暂时只做PC
            if (billType != 7 && billType != 10) return;
            // The rate column follows the same rule: only types 7 and 10, flagged when quoted is
            // missing or 0.
            if (null == userIndexMap.get("quoted") || (Integer) userIndexMap.get("quoted") == 0) {
                //需要提示"rate 报价为空"
                JSONObject greatObj = rData.getJSONObject("-3");
                greatObj.put(String.valueOf(greatLessIndex), "");
            }
        }
    }

    /**
     * A row has an empty quantity unless a numeric quantity is found. With extended quantities,
     * expandcolumns is read in pairs and only the first of each pair is tested. For example, in
     * [q1, x, q2, y] only q1 and q2 are tested. Otherwise the plain qty field is tested.
     */
    private boolean isEmptyQty(Map<String, Object> rowData) {
        //给当前关注行设置标记为空的条件
        /*
            当body=“此列数据具备 属性产品，工料机的qty都是空，且报价用了新投额展开出来的rate and amount”
        */
        AtomicBoolean ret = new AtomicBoolean(true);
        // AtomicBoolean is used so the lambda below can change these flags. isQty alternates
        // between true and false on each entry.
        if (rowData.get("qty_extend_key") != null) {
            AtomicBoolean isQty = new AtomicBoolean(true);
            JSONArray cols = (JSONArray) rowData.get("expandcolumns");
            cols.forEach(expandcolumn -> {
                if (isQty.get()) {
                    isQty.set(false);
                    if (DataUtil.isNumeric(((JSONObject) expandcolumn).get("value")))
                        ret.set(false);
                } else {
                    isQty.set(true);
                }
            });
        } else {
            if (rowData.get("qty") != null && DataUtil.isNumeric(rowData.get("qty")))
                ret.set(false);
        }
        return ret.get();
    }

    /**
     * Returns the formatted value stored under the key, or an empty string when the bidder map or
     * the value is missing. Values that are not numeric, such as "-", pass through unchanged.
     */
    public Object getNegativeValue(Map<String, Object> userIndexMap, String amountKey, boolean isHaveAccuracy, int projectId) {
        Object reuslt = userIndexMap != null && userIndexMap.get(amountKey) != null ? formatGrouping(userIndexMap.get(amountKey), isHaveAccuracy, projectId) : "";
        if (reuslt == null || reuslt.toString().equals("-") || reuslt.toString().equals("")) return reuslt;
        return reuslt;
    }

    //格式化保留小数位数
    private Object formatGrouping(Object object, boolean isHaveAccuracy, int projectId) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            if (isHaveAccuracy) {
                EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                amount = accuracy.formatNumber(amount, "AMOUNT");
            }
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(amount);
        }
        return object;
    }

    /**
     * Shows negative quantities in parentheses. For example, if separator formatting gives
     * "-1,234.5", the result is "(1,234.5)". Removing "-," first also handles a separator placed
     * right after the sign. A lone "-" and an empty value are returned unchanged, and null becomes
     * an empty string.
     */
    public Object getNegativeQty(Object qty) {
        String qtyV = qty == null ? "" : qty.toString();
        if (DataUtil.isNumeric(qty))
            qtyV = EvaluationAccuracyService.AccuracyTool.addThousandSeparator(qtyV);
        if (!qtyV.equals("") && !qtyV.equals("-") && qtyV.contains("-")) {
            qtyV = qtyV.toString().replace("-,", "");
            qtyV = qtyV.toString().replace("-", "");
            return "(" + qtyV + ")";
        }
        return qtyV;
    }

    //判断名字为description的列后面是否没有PageNo或LinkPage
    public boolean colNoPageNo(String name, String nextName) {
        if (nextName != null) {
            boolean desc = name.toLowerCase().contains("description");
            boolean pageno = nextName.indexOf("page no.") < 0;
            boolean linkpage = nextName.indexOf("linkpage") < 0;
            return desc && (pageno && linkpage);
        }
        return false;
    }


    //是否有sum行
    //报表项目类型 1普通项目，3空行，7章节小结，10element summary，13element collection总计，24bill summary，25Record of Construction Works，26Record of Preliminaries
    public boolean isSumRow(int repIteType) {
        return 13 == repIteType || 24 == repIteType || 25 == repIteType || 26 == repIteType || 10 == repIteType;
    }

    /**
     * Creates the sheet object in the reference slot on first use, with its name, type, empty
     * tables, a column count of 0 and isExtendMore false. Later calls reuse it, so a shared sheet
     * keeps the name and type of its first page. Every call updates pageNo to the current page's
     * number and points p at the sheet, so the next table is added there.
     */
    private void initData(String name, int type, AtomicReference<JSONObject> p, AtomicReference<JSONObject> reference, String pageNo) {
        JSONObject data = null;
        if (reference.get() == null) {
            data = new JSONObject();
            reference.set(data);
            data.put("name", name);
            data.put("type", Integer.valueOf(type));
            data.put("tables", new JSONArray());
            data.put("colSize", Integer.valueOf(0));
            data.put("isExtendMore", Boolean.valueOf(false));
        } else {
            data = reference.get();
        }
        data.put("pageNo", pageNo);
        p.set(data);
    }

}

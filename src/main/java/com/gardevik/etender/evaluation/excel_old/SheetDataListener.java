/*
 * Compares an uploaded sheet with a source document page by page and records which rows fail to
 * match. invoke only buffers rows that have a non-null cell, and the comparison runs when ocrExcel
 * is called after the read. For each source page, isHeader finds the row holding all of the page's
 * header names and maps sheet columns to them; dealRowData then builds a key from each later row
 * and looks it up among the page's unmatched source rows. A cell equal to the page number moves on
 * to the next page. Matched rows that carry entered values go to the caller's list, and unmatched
 * rows go to oeicBean.rowColPos.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelDataConvertException;
import com.alibaba.excel.metadata.CellExtra;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache;
import com.gardevik.etender.evaluation.service.ExcelCompareCacheService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SheetDataListener extends AnalysisEventListener<Map<Integer,String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SheetDataListener.class);
    private final YNReadExcelConvertor.OcrExcelInfoCache oeicBean;
    /**
     * Index of the current page in oeicBean.sourceSheetPageData.pageDatas. Once it reaches the
     * page count, ocrExcel ignores the remaining rows.
     */
    private final AtomicInteger pageIndex = new AtomicInteger(0);
    /**
     * True once the current page's header row has been found. While it is false, rows go to
     * isHeader instead of dealRowData.
     */
    private final AtomicBoolean isHeaderAtomic = new AtomicBoolean(false);
    /**
     * Set when a candidate row matched at least one header name, and reset only by a page-number
     * row in isHeader. Until then, later rows that fail as headers are flagged even if they match
     * no header name.
     */
    private final AtomicBoolean isMatchOneHeader = new AtomicBoolean(false);
    /**
     * Row index of the last flagged partial header row, where 0 means none. A partial header at
     * row 0 is therefore never unflagged.
     */
    private final AtomicInteger lastRedHeader = new AtomicInteger(0);
    /**
     * Caller's result list, which receives the UserDetailRowData of the matched rows that
     * dealRowData chooses to return.
     */
    private final List<UserDetailRowData> pageDatas;
    /**
     * Working list of the current page's source rows that are not yet matched. Each match removes
     * its row, so a source row is matched at most once.
     */
    private List<ExcelCompareCache.CompareRowData> pageDataIsRemoveSet = Lists.newArrayList();
    /**
     * Rows buffered by invoke in the order they were read, for ocrExcel to process.
     */
    private final List<SheetData> sheetDatas = Lists.newArrayList();
    /**
     * Caller's list of final-page summary entries, filled only while it is still empty.
     */
    private final List<YNReadExcelConvertor.FinalSummaryCompare> finalSummaryCompare;
    /**
     * Maps a sheet column index to the header column name that column matched on the current page.
     * Several columns can map to the same name.
     */
    private final Map<Integer,String> colRangeMap = Maps.newHashMap();
    /**
     * Links each final-page source row to its summary entry, so that a later match can attach the
     * user's row to it.
     */
    private final Map<ExcelCompareCache.CompareRowData, YNReadExcelConvertor.FinalSummaryCompare> finalSummaryCompareMap = Maps.newHashMap();

    /**
     * One buffered row: the cell map keyed by column index, plus the row index EasyExcel reported.
     */
    public static class SheetData{
        public Map<Integer,String> data;
        public int rowIndex;
        public SheetData(Map<Integer,String> data,int rowIndex) {
            this.data = data;
            this.rowIndex = rowIndex;
        }
    }

    public SheetDataListener(YNReadExcelConvertor.OcrExcelInfoCache oeicBean, List<UserDetailRowData> result, List<YNReadExcelConvertor.FinalSummaryCompare> finalSummaryCompare) {
        this.pageDatas = result;
        this.oeicBean = oeicBean;
        this.finalSummaryCompare = finalSummaryCompare;
    }

    /**
     * 这里会一行行的返回头
     *
     * @param headMap
     * @param context
     */
    @Override
    public void invokeHeadMap(Map<Integer,String> headMap, AnalysisContext context) {
        // Head rows are only logged and never buffered. Only rows delivered through invoke take
        // part in header detection and matching.
        LOGGER.debug("读取一行head:{}", JSON.toJSONString(headMap));
    }

    @Override
    public void invoke(Map<Integer,String> data, AnalysisContext context) {
        LOGGER.debug("读取一行数据:{}", JSON.toJSONString(data));
        if (data == null || data.size() <=0) {
            return;
        }
        // A row is kept only if some cell is non-null. The break stops it from being added once
        // per non-null cell.
        for(String value :data.values()){
            if(value!=null){
                sheetDatas.add(new SheetData(data,context.readRowHolder().getRowIndex()));
                break;
            }
        }
    }

    /**
     * Runs the comparison over the buffered rows, so it must be called after reading has filled
     * sheetDatas. Each row goes to isHeader until the current page's header is found, and to
     * dealRowData after that. Either method may advance pageIndex.
     */
    public void ocrExcel(){
        try {
            sheetDatas.forEach(sheetData -> {
                if(pageIndex.get() < oeicBean.sourceSheetPageData.pageDatas.size()){
                    ExcelCompareCache.PageCompareData page = oeicBean.sourceSheetPageData.pageDatas.get(pageIndex.get());
                    if(isHeaderAtomic.get()){
                        dealRowData(sheetData.data ,page,sheetData.rowIndex);
                    }else{
                        boolean isHeader = isHeader(sheetData.data,page,sheetData.rowIndex);
                        if(isHeader) {
                            isHeaderAtomic.set(true);
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // An exception stops the remaining rows and is only printed. The finally block still
            // sets ocrState to true whether or not the loop completed.
            oeicBean.ocrState.set(true);
        }
    }

    /**
     * Accepts a row as the current page's header when the number of distinct non-null cell values
     * that are keys of page.headerMap equals the map's size. For example, with keys Description,
     * Qty, Unit and Amount, a row holding those four values in columns 1, 3, 4 and 6 matches 4 of
     * 4. An empty headerMap makes any row with a value a header, since 0 equals 0.
     */
    private boolean isHeader(Map<Integer,String> data,ExcelCompareCache.PageCompareData page,int rowIndex ){
        boolean isHeader = false;
        if (data.size() > 0) {
            AtomicBoolean isEqalPageNo = new AtomicBoolean(false);
            // The mapping is rebuilt for every candidate row, so the mapping dealRowData uses
            // always comes from the row that was accepted as the header.
            colRangeMap.clear();// 清空重新来获取...  这里不要写为null 这样不便于调试
            // Each call takes a fresh copy of the page's source rows, so removals during matching
            // never change page.rowDatas.
            pageDataIsRemoveSet = Lists.newArrayList(page.rowDatas);// 这一步非常重要
            Set<String> seenValues = Sets.newHashSet();
            List<Integer> keyList = Lists.newArrayList();
            // Only non-null cells are considered, and they are visited in ascending column order.
            data.keySet().forEach(key->{
                if(data.get(key)!=null){
                    keyList.add(key);
                }
            });
            Collections.sort(keyList);
            int pageHeaderSize = page.headerMap.size();
            AtomicInteger matchTargetSize = new AtomicInteger(0);
            keyList.forEach(key->{
                String value = data.get(key);
                if (Objects.equals(page.pageNo, value)) {
                    isEqalPageNo.set(true);
                }
                if(page.headerMap.containsKey(value)){
                    // Each distinct header value counts once toward the match, but every column
                    // holding that value is mapped, so two columns with the same header name both
                    // map to it.
                    if(!seenValues.contains(value)){
                        isMatchOneHeader.set(true);
                        matchTargetSize.getAndIncrement();
                        seenValues.add(value);
                    }
                    colRangeMap.put(key, page.headerMap.get(value));
                }
            });
            if(pageHeaderSize == matchTargetSize.get()){
                isHeader = true;
                oeicBean.isHaveNotMatchRowIndex = false;// 头部行找到 取消提示
                // If the flagged partial header row sits directly above this full header, its flag
                // is removed from rowColPos. In every case lastRedHeader is then cleared.
                if(lastRedHeader.get()>0){
                    if(lastRedHeader.get()==rowIndex - 1){ // 突兀找红色表头要取反此步.
                        oeicBean.rowColPos.remove(lastRedHeader.get());
                    }
                    lastRedHeader.set(0);
                }

            }else if(isEqalPageNo.get()){
                // No header was found but the page-number cell was seen, so the current page is
                // abandoned and the next row is tested against the next page's header.
                isHeaderAtomic.set(false);
                isMatchOneHeader.set(false);
                pageIndex.getAndIncrement(); // 进入新的一页
            }else if(isMatchOneHeader.get()) {
                // 要保留更新的红色的表头 但最后一行找不上的时候 可以实现普通单元格也应该用红色表示...  这里在下面特殊处理.
                lastRedHeader.set(rowIndex);
                // A row that fails as a header after some header match is flagged with the list
                // [1]. The first such row is kept in notMatchRowIndex until a match clears
                // isHaveNotMatchRowIndex.
                oeicBean.rowColPos.put(rowIndex, Lists.newArrayList(1));
                if (!oeicBean.isHaveNotMatchRowIndex) {
                    oeicBean.isHaveNotMatchRowIndex = true;
                    oeicBean.notMatchRowIndex = rowIndex;
                }
            }
        }
        return isHeader;
    }

    /**
     * Treats empty strings as "0". When both values pass DataUtil.isNumeric, it compares them as
     * doubles, so "12.50" equals "12.5"; otherwise it returns false.
     */
    public static boolean isPriceEqual(String adjustnetamountexp, String adjustnetamount) {
        boolean isEqual = false;
        if (StringUtils.isEmpty(adjustnetamountexp)) {
            adjustnetamountexp = "0";
        }
        if (StringUtils.isEmpty(adjustnetamount)) {
            adjustnetamount = "0";
        }
        if (DataUtil.isNumeric(adjustnetamountexp) && DataUtil.isNumeric(adjustnetamount)) {
            isEqual = Double.valueOf(adjustnetamountexp).doubleValue() == Double.valueOf(adjustnetamount).doubleValue();
        }
        return isEqual;
    }
    /**
     * Exact string comparison, used for the comma-joined multi-currency amount list that
     * dealRowData builds.
     */
    public static boolean isMutPriceEqual(String adjustnetamountexp,String amountSet){
        return Objects.equals(adjustnetamountexp,amountSet);
    }

    /**
     * Turns a row below the header into a comparison key and a UserDetailRowData, then matches the
     * key against the page's remaining source rows. Cells are classified by the header name their
     * column mapped to. The checks run in the order qty, description, unit, markuprate, amount, so
     * a name containing several of these words is handled by the first one.
     */
    private void dealRowData(Map<Integer,String> data,ExcelCompareCache.PageCompareData page,int rowIndex){
        if (data.size() > 0) {
            List<Integer> descriptionIndex = Lists.newArrayList();
            String colName = null;
            String cellValue = null;
            String rowStr = "";
            UserDetailRowData udBean = new UserDetailRowData();
            boolean isEqalPageNo = false;
            String des = "";
            String qty = "";
            String unit = "";
            boolean isHaveData = false;
            String amountSet = "";
            JSONObject qtyMap = new JSONObject();

            List<Integer> sortKey = Lists.newArrayList(data.keySet());
            Collections.sort(sortKey);
            for (Integer rowNum : sortKey) {
                colName = colRangeMap.get(rowNum);
                cellValue = data.get(rowNum);
                // Any cell equal to the page number, mapped to a header or not, marks the row as
                // the page end.
                if (Objects.equals(page.pageNo, cellValue)) {
                    isEqalPageNo = true;
                }
                if (colName == null || cellValue == null) {
                    continue;
                }
                if (colName.contains("qty")) {
                    // A quantity of "0" or "-" adds nothing to the key.
                    if(cellValue.equals("0")|| cellValue.equals("-")){
                        cellValue = "";
                    }
                    qty = qty + cellValue;
                    if(page.amountMap.size()>0){
                        // The amount column is found by replacing qty with amount in the column
                        // name. The quantity stored under its currency is used only if the row
                        // turns out to be one text spread across columns.
                        String amountKey = page.amountMap.get(colName.replace("qty", "amount"));
                        if(amountKey!=null) {
                            qtyMap.put(amountKey,cellValue);
                        }
                    }
                } else if (colName.contains("description") && !des.contains(cellValue)) {
                    if (StringUtils.isEmpty(des)) {
                        des += cellValue;
                    } else {
                        des = des + " " + cellValue;
                    }
                    descriptionIndex.add(rowNum);
                } else if (colName.contains("unit")) {
                    unit = unit + cellValue;
                } else if (colName.contains("markuprate")) {
                    // Commas are stripped before the value is stored or checked, so "1,250.00"
                    // becomes "1250.00".
                    cellValue = cellValue.replaceAll(",", "");
                    udBean.setAdjustnetrate(cellValue);
                    udBean.setAdjustnetrateexp(cellValue);
                    if (!StringUtils.isEmpty(cellValue)) {
                        isHaveData = true;
                    }
                } else if (colName.contains("amount")) {
                    cellValue = cellValue.replaceAll(",", "");
                    // With currencies, the amount is a JSON object holding every currency in
                    // page.amountMap, with an empty currency stored as "". Each amount column
                    // fills its own key, and amountSet appends each value, normalised through
                    // Double when numeric: for example "100" and "25.5" give "100.0,25.5,".
                    if(page.amountMap.size()>0){
                        JSONObject adjustnetamountJson = null;
                        if(udBean.getAdjustnetamount()!= null){
                            adjustnetamountJson = JSON.parseObject(udBean.getAdjustnetamount());
                        }else{
                            adjustnetamountJson = new JSONObject();// 初始化全部多币种
                            for (String value:page.amountMap.values()) {
                                adjustnetamountJson.put(value,"");
                            }
                        }

                        String amountKey = page.amountMap.get(colName);
                        adjustnetamountJson.put(amountKey,cellValue);
                        udBean.setAdjustnetamount(adjustnetamountJson.toJSONString());
                        udBean.setAdjustnetamountexp(adjustnetamountJson.toJSONString());
                        if(DataUtil.isNumeric(cellValue)){
                            amountSet +=Double.valueOf(cellValue).toString() +",";
                        }else{
                            amountSet +=cellValue+",";
                        }
                    }else{
                        udBean.setAdjustnetamount(cellValue);
                        udBean.setAdjustnetamountexp(cellValue);
                    }

                    if (!StringUtils.isEmpty(cellValue)) {
                        isHaveData = true;
                    }
                }
            }
            boolean isAllSame = false;
            // A row whose description, unit and rate are the same non-empty text is treated as one
            // text spread across those columns. The key is then the description alone, quantities
            // replace the amounts, and the rate and amount expression are emptied.
            if (!StringUtils.isEmpty(des) && !StringUtils.isEmpty(unit) && des.equals(unit) && des.equals(udBean.getAdjustnetrate())){
                rowStr = rowStr + ExcelCompareCacheService.replaceBlank(des);
                isAllSame = true;
                if(qtyMap.size()>0){
                    udBean.setAdjustnetamount(qtyMap.toJSONString());
                    udBean.setAdjustnetamountexp(qtyMap.toJSONString());
                }
                udBean.setAdjustnetrate("");
                udBean.setAdjustnetamountexp("");
            }
            if (!isAllSame) {
                // Otherwise the key joins description, quantity without commas, and unit, each
                // passed through replaceBlank. For example, if replaceBlank leaves them unchanged,
                // "Concrete", "1,200" and "m3" give "Concrete1200m3".
                if (!StringUtils.isEmpty(des)) {
                    rowStr = rowStr + ExcelCompareCacheService.replaceBlank(des);
                }
                if (!StringUtils.isEmpty(qty)) {
                    rowStr = rowStr +ExcelCompareCacheService.replaceBlank(qty).replaceAll(",", "");
                }
                if (!StringUtils.isEmpty(unit)) {
                    rowStr = rowStr + ExcelCompareCacheService.replaceBlank(unit);
                }
            }
            boolean isMatchRow = false;
            // Page-number rows skip matching, so their isMatchRow stays false and they always
            // advance the page below.
            if (!StringUtils.isEmpty(rowStr) || isEqalPageNo) {
                // rowSource 一旦找过 怎么删除下页都没用？想做到每页清除 然后在对照下一页
                if (!isEqalPageNo) {
                    // On the final page, summary entries are built once, from the source rows
                    // still unmatched at that point, and only while the caller's list is empty.
                    if(page.isFinalPage && finalSummaryCompare.size()==0){
                        for (ExcelCompareCache.CompareRowData rowSource : pageDataIsRemoveSet) {
                            YNReadExcelConvertor.FinalSummaryCompare finalSummaryCompareBean = new YNReadExcelConvertor.FinalSummaryCompare(rowSource);
                            finalSummaryCompare.add(finalSummaryCompareBean);
                            finalSummaryCompareMap.put(rowSource,finalSummaryCompareBean);
                        }
                    }
                    // 发现一个问题  前期都不能往后面的页移动滞后的!!!  只能在变动的页返回出结果
                    for (ExcelCompareCache.CompareRowData rowSource : pageDataIsRemoveSet) {
                        // The first remaining source row with an identical key is taken and
                        // removed. The break at the end of this block leaves the loop right after
                        // the removal, because continuing the enhanced for loop after a removal
                        // could throw ConcurrentModificationException.
                        if (rowSource.rowValue.equals(rowStr)) {
                            udBean.setRowId(String.valueOf(rowSource.rowId));
                            pageDataIsRemoveSet.remove(rowSource);
                            oeicBean.isHaveNotMatchRowIndex = false;// 取消提示
                            if(page.isFinalPage){
                                finalSummaryCompareMap.get(rowSource).userDetailRowData = udBean;
                            }
                            // Totals, headers, titles, discounts and provisional-sum items match
                            // only when the user's row carries no rate or amount. Any entered
                            // value leaves the row unmatched, so it gets flagged.
                            switch (rowSource.reportitemtype) {
                                case 11: // page total < 1% of award 不高亮
                                case 17: // PROVISIONAL SUM
                                case 18: // 标题：Add／Deduct adjustments
                                case 19: // Provisional sum adjustments , 下面可能带金额或者没有带
                                case 1: // DISCOUNT
                                case 2: // COLUMN HEADER
                                case 0: // PAGE TITLE
                                case 3: // SUB TOTAL
                                case 4: // PAGE TOTAL
                                case 5: // SECTION HEADER
                                case 6: // SECTION TOTAL
                                case 9: // PROVISIONAL SUM TOTAL
                                case 16: // PROVISIONAL SUM MU
                                    if (isHaveData) {
                                        // 计价文件不能带单价！ 文件为固定价格没法计价 我们这边弄个规则遇到这种占比224 不参与计价类型的
                                        // 如果有的话马上高亮!(目前只针对合计；折扣；固定金额的来)
                                        isMatchRow = false;
                                        break;
                                    }
                                    isMatchRow = true;
                                    break;
                                default:
                                    // For fixed-rate rows, when the source has a fixPrice the
                                    // user's rate must equal it numerically; otherwise the row is
                                    // unmatched and not returned. With no fixPrice, any rate is
                                    // accepted and returned.
                                    if (rowSource.rateType == 4) { // 固定费率类型（单件事）
                                        // 下面可以不带金额(不比对) 也可以带数字比对
                                        if (!StringUtils.isEmpty(rowSource.fixPrice)) {
                                            if(!isPriceEqual(rowSource.fixPrice,udBean.getAdjustnetrate())){
                                                isMatchRow = false;
                                                break;
                                            }
                                        }
                                        pageDatas.add(udBean); // 固定金额也要返回值吧.
                                        isMatchRow = true;
                                        break;
                                    } else if (rowSource.rateType == 3) {
                                        // 需要进行金额比较(固定价格 + 数量*单价的类型可以不比较数量框 只要数值完全一致./)
                                        if( page.amountMap.size()>0){
                                            // For rateType 3 on multi-currency pages, amountSet
                                            // must equal fixPrice exactly; otherwise the single
                                            // amount is compared numerically. Either way the row
                                            // is matched or flagged but never added to the
                                            // results.
                                            if(isMutPriceEqual(rowSource.fixPrice,amountSet)){
                                                isMatchRow = true;
                                                break;
                                            }else{
                                                isMatchRow = false;
                                                break;
                                            }
                                        }else{
                                            if(isPriceEqual(rowSource.fixPrice,udBean.getAdjustnetamount())){
                                                isMatchRow = true;
                                                break;
                                            }else{
                                                isMatchRow = false;
                                                break;
                                            }
                                        }
                                    } else if (rowSource.rateType == 2) { // 原始文件可以编辑输入
                                        // 如果计价文件给固定金额(和原始文件不一样 马上进入返回数据 单独处理)
                                        // 如果计价文件不给 是重新提供
                                        pageDatas.add(udBean);// 变为计价文件出现破折号和单价！
                                        // rateType 2 rows are always returned and counted as
                                        // matched. A numeric amount also flags their description
                                        // columns in rowColPos.
                                        isMatchRow = true;
                                        // 需要把输入框也需要高亮出来!按道理来讲 不管哪边改动 一个高亮 一个不高亮!
                                        // 这里应该单独高亮出来
                                        if(DataUtil.isNumeric(udBean.getAdjustnetamount())) {
                                            oeicBean.rowColPos.put(rowIndex, descriptionIndex);
                                        }
                                        break;
                                    } else {
                                        // 需要进行费率比较(费率框是不可编辑的)
                                        // 单位是"%"的需要除以100转为小数
                                        if (Objects.equals(unit, "%") && DataUtil.isNumeric(udBean.getAdjustnetrate())){
                                            // Rates with a "%" unit are stored as fractions, for
                                            // example "15" becomes "0.15". The row is returned
                                            // only when it carries a rate or amount.
                                            udBean.setAdjustnetrate(String.valueOf(Double.valueOf(udBean.getAdjustnetrate()) / 100));
                                        }
                                        if (isHaveData) {// 计价文件不能带单价！  如果有的话马上高亮!(目前只针对合计；折扣；固定金额的来)
                                            pageDatas.add(udBean);
                                        }
                                        isMatchRow = true;
                                        break;
                                    }
                            }

                            break;
                        }
                    }
                }
            }
            // A page-number row ends the page, and header detection restarts for the next source
            // page.
            if (isEqalPageNo && !isMatchRow) {
                isHeaderAtomic.set(false);
                pageIndex.getAndIncrement(); // 进入新的一页
            } else if(!isMatchRow && !StringUtils.isEmpty(rowStr)){
                // Unmatched rows that have a key get their description columns flagged, except on
                // the final page when at most one source row is left. The first unmatched row
                // index is kept in notMatchRowIndex.
                if(!page.isFinalPage || pageDataIsRemoveSet.size()>1) {
                    oeicBean.rowColPos.put(rowIndex, descriptionIndex);
                    if (!oeicBean.isHaveNotMatchRowIndex) {
                        oeicBean.isHaveNotMatchRowIndex = true;
                        oeicBean.notMatchRowIndex = rowIndex;
                    }
                }
            }
        }
    }

    @Override
    public void onException(Exception exception, AnalysisContext context) {
        // The exception is only logged here and is not rethrown by this method.
        LOGGER.error("异常日志:{}", exception.getMessage());
        if (exception instanceof ExcelDataConvertException) {
            ExcelDataConvertException excelDataConvertException = (ExcelDataConvertException)exception;
            LOGGER.error("rowIndex:{} columnIndex{} ", excelDataConvertException.getRowIndex(), excelDataConvertException.getColumnIndex());
        }
    }

    @Override
    public void extra(CellExtra extra, AnalysisContext context) {
        LOGGER.debug("读取一行附加数据:{}", JSON.toJSONString(extra));
        switch (extra.getType()) {
            case COMMENT:
                break;
            case HYPERLINK:
                break;
            case MERGE:
                break;
            default:
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        LOGGER.debug("解析完成");
    }

}

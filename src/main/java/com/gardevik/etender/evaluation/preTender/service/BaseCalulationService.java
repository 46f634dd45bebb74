/*
 * Prices a tender evaluation's bill pages from a cached project file and totals each row up its
 * tree of parent, collection and summary rows. calculatePrice copies the cache's maps into a
 * BaseBillPricecCalculation, then loadDefaultEvaluationSubProjectDataTable runs a fixed sequence:
 * index the element tree, resolve column types, build each row's rowData, process breakdowns, sum
 * rows upward page by page, back-fill parent rate rows from their children, and finally fill the
 * final summary pages. Each step reads maps filled by earlier steps, such as billitemMap,
 * pageTreeDataMap, allPageTreeDataMap, rateItemMap and finalSumarryList, so the order cannot be
 * changed. The instance field colTypeMapWithCon is written and then read inside the same
 * synchronized call. Helpers for showing negative numbers and rates, plus bill item loading and
 * static file storage, are also exposed.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorOthersService;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.preTender.PublicService;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.gardevik.etender.evaluation.preTender.service.breakdown.BreakdownService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.service.EvaluationFileCacheServiceImp;
import com.gardevik.etender.evaluation.service.EvaluationHeaderService;
import com.gardevik.etender.evaluation.staticSourceData.ColHeaderHyper;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean with constructor injection; because the bean is shared, its mutable field
 * colTypeMapWithCon is only touched inside the synchronized calculatePrice path.
 */
@Service
public class BaseCalulationService extends PublicService {
    /**
     * Used only by evaluationbillItemListToMap, which reads every bill item through findAll.
     */
    private final BillItemDao billitemDao;

    /**
     * Does the row-level work for this class: builds each row's rowData, decides which rows are
     * dropped, and performs every amount and rate addition into parent rows.
     */
    private final CalculationRelateService fileCacheServiceTool;
    private final EvaluationAccuracyService tenderAccuracyService;
    private final BreakdownService breakdownService;
    private final StaticFileHandle staticFileHandle;
    private final ProjectDao projectDao;
    private final EvaluationHeaderService evaluationHeaderService;

    /**
     * Source of the per-page column type maps stored in colTypeMapWithCon, picked by
     * dealColTypeDate.
     */
    protected final ColHeaderHyper colHeaderHyper;


    /**
     * Per-calculation state: set by dealColTypeDate and read by assemblyLineData for every row, so
     * it always holds the column types of the project most recently calculated.
     */
    protected TenderProjectPageIndex.ColTypeMap colTypeMapWithCon;
    private ContractorOthersService contractorOthersService;

    /**
     * All collaborators come from the Spring container; none are null-checked, so each must be
     * supplied.
     */
    public BaseCalulationService(BillItemDao billitemDao, StaticFileHandle staticFileHandle, CalculationRelateService fileCacheServiceTool, ProjectDao projectDao, EvaluationAccuracyService tenderAccuracyService, BreakdownService breakdownService,EvaluationHeaderService evaluationHeaderService,
                                 ColHeaderHyper colHeaderHyper, ContractorOthersService contractorOthersService) {
        this.billitemDao = billitemDao;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.tenderAccuracyService = tenderAccuracyService;
        this.breakdownService = breakdownService;
        this.staticFileHandle = staticFileHandle;
        this.projectDao = projectDao;
        this.evaluationHeaderService = evaluationHeaderService;
        this.colHeaderHyper = colHeaderHyper;
        this.contractorOthersService = contractorOthersService;
    }

    /**
     * Synchronized so that only one calculation at a time can overwrite colTypeMapWithCon and the
     * shared tree state on the cache. The JSON store is switched to the project id before the
     * accuracy lookup and all later reads.
     */
    public synchronized void calculatePrice(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation baseBillPricecCalculation) {
        JsonDBThreadLocal.switchDb(String.valueOf(cache.project.getId()));
        // Rounding and formatting rules for this project; the same tool is passed through every
        // summing step below.
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(cache.project.getId());
        // These fields are plain reference assignments, so rows changed during the calculation are
        // the cache's own PageTreeData objects and not copies.
        baseBillPricecCalculation.colTypeMap = cache.colTypeMap;
        baseBillPricecCalculation.pageDataMap = cache.pageDataMap;
        // rateItemMap is the only map created fresh on each call; it collects parent-rate-row id
        // to child-rate-row ids during the tree pass.
        baseBillPricecCalculation.rateItemMap = Maps.newHashMap();
        baseBillPricecCalculation.detailTreeTable = cache.detailTreeTable;
        baseBillPricecCalculation.others = cache.others;
        loadDefaultEvaluationSubProjectDataTable(cache, baseBillPricecCalculation, accuracy);
    }


    /**
     * Does nothing when the cache has no page data, leaving tableData holding only the copied
     * references. Otherwise every step below depends on maps filled by the steps before it.
     */
    private void loadDefaultEvaluationSubProjectDataTable(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation tableData, EvaluationAccuracyService.AccuracyTool accuracy) {
        if (tableData.pageDataMap.pageDatas != null) {
            TenderProjectPageIndex.ElementTree elementTree = cache.elementTree;

            // Fills tableData.billitemMap from the cache's bill items; later steps look rows up in
            // it by their rId.
            fileCacheServiceTool.evaluationbillItemListToMap(tableData.billitemMap,cache.billItems);

            //遍历 elementTree 将数据转换为key，value形式
            treeNodeDataToMap(tableData, elementTree);

            // Must run before assemblyLineData, because that method reads colTypeMapWithCon for
            // every row.
            dealColTypeDate(cache, tableData);

            // After this update, rows are built by assemblyLineData, breakdown details are handled
            // with a 100-slot list from initBreaks, and the tree is summed starting from the root
            // with lastPageId 0 and an empty id set.
            contractorOthersService.updateEvaluationSubProjectTreeIndex(tableData);

            //组装分单：
            assemblyLineData(tableData, accuracy);

            //倒扎工料明细
            breakdownService.loopBreakdownData(elementTree, tableData, initBreaks(), tableData.userColumns);

            //递归遍历
            loopDefaultEvaluationSumElementTree(elementTree, elementTree, tableData, accuracy, new AtomicInteger(0), Sets.newHashSet());


            // Runs after the tree pass because rateItemMap is only filled while rate rows are
            // linked to their parents during that pass.
            initRateItemParentForEval(tableData);
            // Runs last because it adds up rowData values already summed by the tree pass,
            // following each summary row's linkSection.
            dealFinalSummaySection(tableData, accuracy);

        }
    }

    /**
     * A null or empty tenderProjectInfo.email means the headers are first calculated and saved,
     * and the column data is then read with getColDataWithPte. Any other email reads the locked
     * column values through getColDataWithCon without recalculating.
     */
    protected void dealColTypeDate(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation tableData) {
        if (cache.tenderProjectInfo.email == null || cache.tenderProjectInfo.email.equals("")) {
            evaluationHeaderService.calculateAndSave(cache.project.getId(), tableData.elementTreeMap, tableData.pageDataMap, tableData.colTypeMap);
            colTypeMapWithCon = colHeaderHyper.getColDataWithPte(cache.project.getId());

        } else {
            //招标方列值锁定方式
            colTypeMapWithCon = colHeaderHyper.getColDataWithCon(cache.project.getId());
        }
    }

    /**
     * 遍历 elementTree 将数据转换为key，value形式
     *
     * @param tableData
     * @param elementTree
     */

    public void treeNodeDataToMap(BaseBillPricecCalculation tableData, TenderProjectPageIndex.ElementTree elementTree) {
        // A null tree leaves tableData unchanged. The tree is indexed first, and the preamble flag
        // is then pushed down so that every node under a preamble node is marked as one.
        if (elementTree != null) {
            //遍历 elementTree 将数据转换为key，value形式
            elementEvaluationTreeToMap(elementTree, tableData);
            // Starts with false at the root, so only subtrees under a node already marked
            // ispreamble become preamble.
            setPreamble(elementTree, false);
        }
    }

    /**
     * 单子组装
     *
     * @param tableData
     * @param accuracy
     */

    public void assemblyLineData(BaseBillPricecCalculation tableData, EvaluationAccuracyService.AccuracyTool accuracy) {
        // Builds the rowData of every row on every page, and registers each row in the lookup maps
        // the summing pass uses to find parents.
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                // One counter per page, shared by all rows of that page inside
                // changeBillitemToMapForDefaultTenderEvaluation.
                AtomicInteger othersHeading = new AtomicInteger();
                // The filtered list replaces the page's list, so rows dropped here are missing
                // from every later step, including summing and final summaries.
                pageData.pageDatas = filterPteOthersBill(tableData, pageData.pageDatas);
                pageData.pageDatas.forEach(pageTreeData -> {
                    // Null when the row's rId has no bill item; such rows are still built and put
                    // into allPageTreeDataMap but not into pageTreeDataMap.
                    Billitem billitem = tableData.billitemMap.get(pageTreeData.rId);
                    String pageId = String.valueOf(pageTreeData.pageId);
                    // Keyed by the page id as a string; assumes dealColTypeDate has already set
                    // colTypeMapWithCon.
                    TenderProjectPageIndex.ColType pageColType = colTypeMapWithCon.pageDatas.get(pageId);
                    if (billitem != null) {
                        // Two-key index of bill item id and page id; the summing pass uses it to
                        // find a row's parent bill item on the same page.
                        tableData.pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                    }
                    // Every surviving row is indexed by its own id, which is how linkSumId,
                    // collectionId and link* values are resolved later.
                    tableData.allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                    // The rowData map is replaced wholesale by the built map, so any earlier
                    // entries survive only if the builder keeps them.
                    pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForDefaultTenderEvaluation(pageTreeData, billitem, tableData.elementTreeMap.get(pageData.pageId), pageColType, tableData, tableData.detailTreeTable, accuracy, othersHeading);

                    // Preamble rows always show "-" as adjustnetamount, whatever value the builder
                    // produced.
                    if (pageTreeData != null && pageTreeData.ispreamble) {
                        pageTreeData.rowData.put("adjustnetamount", "-");

                    }
                });
            }
        });
    }

    /**
     * Returns a new list holding the rows for which isRemoveOthers is false, in their original
     * order; the list passed in is not changed.
     */
    public List<TenderProjectPageIndex.PageTreeData> filterPteOthersBill(BaseBillPricecCalculation tableData, List<TenderProjectPageIndex.PageTreeData> pageDatas) {
        return pageDatas.stream().filter(pageTreeData -> {
            return !fileCacheServiceTool.isRemoveOthers(pageTreeData,tableData);
        }).collect(Collectors.toList());
    }

    /**
     * 汇总表汇总
     *
     * @param tableData
     * @param accuracy
     */
    private void dealFinalSummaySection(BaseBillPricecCalculation tableData, EvaluationAccuracyService.AccuracyTool accuracy) {

        // Shared across all final summary pages, so each row has its amount_extend_key cleared
        // only the first time it is reached in this pass.
        Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet = Sets.newHashSet();

        // Assumes each final collection element has a page entry under its id in pageDataMap.
        tableData.finalSumarryList.forEach(finalSumarry -> {
            tableData.pageDataMap.pageDatas.get(String.valueOf(finalSumarry.id)).pageDatas.forEach(pageTreeData -> {
                // Only rows that carry a linkSection map take part; other rows on the summary page
                // are left as the earlier passes made them.
                if (pageTreeData.rowData.containsKey("linkSection")) {
                    // The key is an extend id as a numeric string, and each value is a list of
                    // [rowId, extendId] pairs. For example {"3": [[120, 5]]} yields one
                    // FinalSummaryTemp with finalExtendId 3 that holds row 120 with billExtendId
                    // 5.
                    Map<String, List<List<Integer>>> linkSectionMap = (Map<String,
                            List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
                    List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps = Lists.newArrayList();
                    EvaluationFileCacheServiceImp.FinalSummaryTemp finalSummaryTemp = null;
                    EvaluationFileCacheServiceImp.FinalSummarySubTemp finalSummarySubTemp = null;
                    for (Map.Entry<String, List<List<Integer>>> linkSection : linkSectionMap.entrySet()) {
                        finalSummaryTemp = new EvaluationFileCacheServiceImp.FinalSummaryTemp();
                        finalSummaryTemp.finalSummarySubTemps = Lists.newArrayList();
                        // Integer.valueOf throws NumberFormatException if a key is not numeric,
                        // which aborts the whole calculation.
                        finalSummaryTemp.finalExtendId = Integer.valueOf(linkSection.getKey());
                        finalSummaryTemps.add(finalSummaryTemp);
                        for (List<Integer> rowIdWithExtendId : linkSection.getValue()) {
                            finalSummarySubTemp = new EvaluationFileCacheServiceImp.FinalSummarySubTemp();
                            // May be null when the linked row id was filtered out or does not
                            // exist; the temp still carries it.
                            finalSummarySubTemp.billCollection = tableData.allPageTreeDataMap.get(rowIdWithExtendId.get(0));
                            finalSummarySubTemp.billExtendId = rowIdWithExtendId.get(1);
                            finalSummaryTemp.finalSummarySubTemps.add(finalSummarySubTemp);
                        }
                    }

                    // Walks the linkSumId chain starting with the row itself, which is passed as
                    // both target and source on the first step. The walk stops at a missing row or
                    // a self link: row 40 linking to 12 and 12 linking to itself handles 40, then
                    // 12, then stops.
                    int lastId = 0;
                    TenderProjectPageIndex.PageTreeData p = pageTreeData;
                    while (p != null && p.id != lastId) {
                        lastId = p.id;
                        dealEvaluationFinalSummaryDefault(tableData, p, pageTreeData, accuracy, finalSummaryTemps, finalColltcionSet);
                        p = tableData.allPageTreeDataMap.get(p.linkSumId);
                    }
                }
            });
        });


    }

    /**
     * Tally for one parent rate row: whether any child is numeric, whether any child is empty,
     * whether all non-numeric markers are the same, and the last marker seen.
     */
    public class MarkNoQuoed {
        boolean hasNumberFlag = false;
        boolean hasNullFlag = false;
        boolean symbolEqualFlag = true;
        String lastChildValue = null;
    }

    //评标：根据费率子项设置父项的比率
    private void initRateItemParentForEval(BaseBillPricecCalculation tableData) {
        // For every parent in rateItemMap that has no numeric child rate, sets the parent's
        // adjustnetrate and adjustnetrateexp for the current user column from its children's
        // markers.
        Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
        if (null == rateItemMapData) {
            return;
        }
        Set<String> pIdSet = rateItemMapData.keySet();
        for (String pId : pIdSet) {
            Set<String> cIdSet = rateItemMapData.get(pId);

            // Holds a single mark, keyed by the current user column and new for each parent, so
            // tallies never carry over between parents.
            Map<String, MarkNoQuoed> userMarks = new HashMap<>();
            MarkNoQuoed mark = userMarks.get(tableData.userColumns.index);
            if (mark == null) {
                mark = new MarkNoQuoed();
                userMarks.put(tableData.userColumns.index, mark);
            }

            for (String cId : cIdSet) {//遍历子单
                // Child ids are stored as strings and parsed back here; the child row and its
                // user-column map are expected to exist.
                TenderProjectPageIndex.PageTreeData cPageTreeData = tableData.allPageTreeDataMap.get(Integer.valueOf(cId));

                // 判断子单是否已报价
                Object adjustnetrate = ((Map<String, Object>) cPageTreeData.rowData.get(tableData.userColumns.index)).get("adjustnetrate");
                // The child's rate is read as a String, so a non-string value would fail the cast.
                String cRate = (String) adjustnetrate;

                Object isNotUsedItem = cPageTreeData.rowData.get("isNotUsedItem");
                // True when the isNotUsedItem flag is absent or false; flagged rows neither count
                // nor update the marker.
                boolean notNU = isNotUsedItem == null || !(Boolean) isNotUsedItem;
                if (!notNU) {
                    continue;//如果是N/U清单项，不做计算
                }
                // Seeded from the first counted child, even if that child is empty, so the
                // equality check compares against the first real marker.
                if(mark.lastChildValue==null){
                    mark.lastChildValue = cRate;
                }

                // One numeric child ends the scan and leaves the parent untouched, since the
                // parent then has a real quoted rate.
                if (DataUtil.isNumeric(cRate)) {//子项为数值：说明有已报价项目
                    mark.hasNumberFlag = true;
                    break;
                } else if (StringUtils.isEmpty(cRate)) {//存在null:子项都是null时,则结果为null; 子项存在null-、-时，结果为null
                    // Null or "" children force the parent's result to null below, and the parent
                    // is not flagged as quoted.
                    mark.hasNullFlag = true;
                } else {//“-”时，设置为已报价标识
                    ((Map<String, Object>) cPageTreeData.rowData.get(tableData.userColumns.index)).put("quoted", 1);

                    //未报价标识一致，设置为此值
                    mark.symbolEqualFlag = mark.symbolEqualFlag && cRate.equals(mark.lastChildValue);
                    // Example: children "-" and "-" keep symbolEqualFlag true, so the parent gets
                    // "-". Children "-" and "N/A" clear the flag, so the parent falls back to "-".
                    mark.lastChildValue = cRate;
                }
            }

            // The same object as mark, fetched again by the same key.
            MarkNoQuoed parentMark = userMarks.get(tableData.userColumns.index);
            if (!parentMark.hasNumberFlag) {
                // When every marker matched, the parent takes that marker; otherwise it takes "-".
                String symbolTmp = parentMark.symbolEqualFlag ? parentMark.lastChildValue : "-";
                TenderProjectPageIndex.PageTreeData pPageTreeData = tableData.allPageTreeDataMap.get(Integer.valueOf(pId));

                // An empty child wins over any marker: the parent's rate becomes null and it is
                // not flagged as quoted.
                if (parentMark.hasNullFlag) {
                    symbolTmp = null;
                } else {
                    ((Map<String, Object>) pPageTreeData.rowData.get(tableData.userColumns.index)).put("quoted", 1);
                }

                ((Map<String, Object>) pPageTreeData.rowData.get(tableData.userColumns.index)).put("adjustnetrate", symbolTmp);
                ((Map<String, Object>) pPageTreeData.rowData.get(tableData.userColumns.index)).put("adjustnetrateexp", symbolTmp);
                tableData.allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
            }

        }
    }


    /**
     * Returns a list of exactly 100 null entries, so indexed set and get calls in the breakdown
     * service for indexes 0 to 99 work without growing the list.
     */
    private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
        List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
        for (int i = 0; i < 100; i++) {
            breakDowns.add(null);
        }
        return breakDowns;
    }

    /**
     * Depth-first walk that visits children from last to first and hands each page node to
     * dealDefaultEvaluationSumElementTree. A page node's own children are not walked. lastPageId
     * and idExist are shared by the whole walk, so values set on one page are seen by the pages
     * visited after it.
     */
    private void loopDefaultEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, BaseBillPricecCalculation tableData, EvaluationAccuracyService.AccuracyTool accuracy, AtomicInteger lastPageId, Set<Integer> idExist) {
        if (elementTree.isPage) {
            dealDefaultEvaluationSumElementTree(rootElementTree, elementTree, tableData, accuracy, lastPageId, idExist);

        } else {
            if (elementTree.children != null) {
                for (int i = elementTree.children.size() - 1; i >= 0; i--) {
                    TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
                    if (child != null) {
                        loopDefaultEvaluationSumElementTree(rootElementTree, child, tableData, accuracy, lastPageId, idExist);
                    }
                }
            }

        }
    }

    /**
     * True only for report item types 10, 13, 24, 25 and 26; getNegativeValue shows negatives in
     * parentheses only for these.
     */
    public boolean isSumRow(int repIteType) {
        return (13 == repIteType
                || 24 == repIteType
                || 25 == repIteType
                || 26 == repIteType
                || 10 == repIteType);
    }

    /**
     * 处理负数展示值，（负数在金额中的展示）
     */
    public Object getNegativeValue(int repIteType, Map<String, Object> userIndexMap, String amoutKey, boolean isHaveAccuracy, int projectId) {
        // A null map or a missing key gives "". Otherwise the value goes through formatGrouping,
        // so numbers gain thousand separators and, when asked, the project's AMOUNT accuracy.
        Object reuslt = null != userIndexMap && userIndexMap.get(amoutKey) != null ?
                formatGrouping(userIndexMap.get(amoutKey), isHaveAccuracy, projectId) : "";
        // Null, "-" and "" are returned as they are, so they never become "()".
        if (null == reuslt || reuslt.toString().equals("-") || reuslt.toString().equals("")) {
            return reuslt;
        }
        if (isSumRow(repIteType)) {
            //处理负数的显示,
            if (reuslt.toString().contains("-")) {
                // Removes a "-," pair first, then any remaining "-". For example "-1,234.50"
                // becomes "(1,234.50)" on a sum row, while a non-sum row keeps "-1,234.50".
                reuslt = reuslt.toString().replace("-,", "");
                reuslt = reuslt.toString().replace("-", "");
                return "(" + reuslt + ")";
            }

            return reuslt;
        } else {
            return reuslt;
        }
    }

    /**
     * 处理负数数量、处理负数的显示,
     */
    public Object getNegativeQty(Object qty) {

        // Null becomes "". Like getNegativeValue but with no row type check and no formatting:
        // "-12.5" becomes "(12.5)". The result is always a String.
        String qtyV = qty == null ? "" : qty.toString();
        if (qtyV.equals("") || qtyV.equals("-")) {
            return qtyV;
        }

        if (qtyV.contains("-")) {
            qtyV = qtyV.toString().replace("-,", "");
            qtyV = qtyV.toString().replace("-", "");
            return "(" + qtyV + ")";
        }
        return qtyV;
    }


    /**
     * Only numeric strings are changed. With accuracy on, the project's accuracy is looked up
     * again by id on each call and applied as AMOUNT before thousand separators are added.
     * Non-numeric input is returned as the original object, not as its string.
     */
    private Object formatGrouping(Object object, boolean isHaveAccuracy, int projectId) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            if (isHaveAccuracy) {
                EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                amount = accuracy.formatNumber(amount, "AMOUNT");
            }
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(amount);
        } else {
            return object;
        }
    }

    /**
     * Pre-order walk, so a parent is always registered before its children. Each page node is
     * added to elementTreeMapTbale under its top-level ancestor. Example: root 1 (pid -1), node 2,
     * page 5 climbs from 2 to 1, stops at the root, and files page 5 under 2.
     */
    private void elementEvaluationTreeToMap(TenderProjectPageIndex.ElementTree elementTree, BaseBillPricecCalculation tableData) {
        if (elementTree != null) {
            tableData.elementTreeMap.put(elementTree.id, elementTree);

            // A page whose parent is not registered, which cannot happen in a single pre-order
            // walk from the root, would be skipped.
            if (elementTree.isPage && tableData.elementTreeMap.containsKey(elementTree.pid)) {
                TenderProjectPageIndex.ElementTree temp = tableData.elementTreeMap.get(elementTree.pid);
                int hid = temp.id;
                // Also stops if an ancestor is not in the map; hid then holds the highest ancestor
                // that was found.
                while (temp != null && temp.pid != -1) {
                    hid = temp.id;
                    temp = tableData.elementTreeMap.get(temp.pid);
                }
                Set<Integer> list = tableData.elementTreeMapTbale.get(hid);
                if (list == null) {
                    list = Sets.newHashSet();
                    tableData.elementTreeMapTbale.put(hid, list);
                }
                list.add(elementTree.id);
            }

            // Final collection pages are kept in tree order; dealFinalSummaySection later walks
            // exactly this list.
            if (elementTree.isPage && PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                tableData.finalSumarryList.add(elementTree);
            }

            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, tableData);
                }
            }
        }
    }

    /**
     * The flag only spreads downward: a node already marked stays marked, a node under a marked
     * node becomes marked, and no node is ever unmarked.
     */
    private void setPreamble(TenderProjectPageIndex.ElementTree elementTree, boolean isPreamble) {
        boolean preamble = isPreamble;
        if (elementTree != null) {

            if (elementTree.ispreamble) {
                preamble = true;
            }
            elementTree.ispreamble = preamble;

            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    setPreamble(child, preamble);
                }
            }
        }
    }

    /**
     * Sums the original row into p and returns the next row in the chain. Town-house rows
     * (reportBusinessType 2) move on through linkSumId when flagged isTownHouseSumId, and
     * otherwise through rowData's linkTownHouseSumId. All other rows add into p and its collection
     * row and move on through linkSumId.
     */
    private TenderProjectPageIndex.PageTreeData dealEvaluationLoopSum(BaseBillPricecCalculation tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        if (p.reportBusinessType == 2) {
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealEvaluationTownHource(tableData, p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                // When the row is not flagged isTownHouseSumId, rowData must hold an int
                // linkTownHouseSumId, or the unboxing cast fails.
                int linkTownHouseSumId = (int) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }

        } else {
            dealEvaluationSumDefault(tableData, p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }

    /**
     * Adds the source row's user-column adjustnetamount into p, and again into p's collection row
     * when p has one. Target maps are created if missing, but the source map is passed even if
     * null.
     */
    private void dealEvaluationSumDefault(BaseBillPricecCalculation tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        TenderProjectPageIndex.PageTreeData pp;
        pp = p;

        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
        Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);
        pRowData = initRowDataIfNull(pp, pRowData, tableData.userColumns);
        fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);

        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            Map<String, Object> pteData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
            Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
            pPteData = initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);
            fileCacheServiceTool.sumEvaluationAdjustamount(pPteData, pteData, accuracy, "adjustnetamount", isExtend);

        }
    }


    /**
     * A preamble source only fills its own row through dealEvalFinalSummaryPreamble, and nothing
     * is added to p. Otherwise p, and then p's collection row, receive the source's amounts split
     * by the finalSummaryTemps.
     */
    private void dealEvaluationFinalSummaryDefault(BaseBillPricecCalculation tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, EvaluationAccuracyService.AccuracyTool accuracy, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet) {
        if (null != pageTreeData && pageTreeData.ispreamble) {
            dealEvalFinalSummaryPreamble(tableData, pageTreeData, finalSummaryTemps);
            return;
        }

        // Starts true and is set false only when p is reached for the first time in this pass,
        // which is also when p's amount_extend_key is removed.
        AtomicBoolean isHavePAmount = new AtomicBoolean(true);
        clearAmountExtendKey(tableData, p, finalColltcionSet, isHavePAmount);

        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
        Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(tableData.userColumns.index);
        pRowData = initRowDataIfNull(p, pRowData, tableData.userColumns);

        fileCacheServiceTool.sumEvaluationFinalSummaryAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", finalSummaryTemps, tableData.userColumns.index, isHavePAmount.get());

        // The collection row gets its own first-visit flag, so a row reached both as p and as a
        // collection row is cleared only once.
        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = tableData.allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {

            AtomicBoolean isHaveCollectionAmount = new AtomicBoolean(true);
            clearAmountExtendKey(tableData, plinkCollectionIdTreeData, finalColltcionSet, isHaveCollectionAmount);

            Map<String, Object> pteData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
            Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
            pPteData = initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);

            fileCacheServiceTool.sumEvaluationFinalSummaryCollectionAdjustamount(pPteData, pteData, accuracy, "adjustnetamount", finalSummaryTemps, tableData.userColumns.index, isHaveCollectionAmount.get());
        }

    }

    /**
     * Creates an empty map and attaches it under the user column key when missing, so that writes
     * to the returned map show up in the row.
     */
    private Map<String, Object> initRowDataIfNull(TenderProjectPageIndex.PageTreeData pageTreeData, Map<String, Object> rowData, Contractor userColumns) {
        if (rowData == null) {
            rowData = Maps.newHashMap();
            pageTreeData.rowData.put(userColumns.index, rowData);
        }
        return rowData;
    }

    /**
     * Only the first time a row is seen in this pass: removes amount_extend_key from its
     * user-column map and sets the flag false. On later visits the caller's flag stays true.
     */
    private void clearAmountExtendKey(BaseBillPricecCalculation tableData, TenderProjectPageIndex.PageTreeData p, Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet, AtomicBoolean isHavePAmount) {
        if (finalColltcionSet.contains(p) == false) {
            Map<String, Object> rowData = (Map<String, Object>) p.rowData.get(tableData.userColumns.index);
            rowData = initRowDataIfNull(p, rowData, tableData.userColumns);
            rowData.remove("amount_extend_key");
            isHavePAmount.set(false);
            finalColltcionSet.add(p);
        }
    }

    /**
     * The preamble row first receives summary values into its own map. Every key present after
     * that, for example adjustnetamount_3 and quoted, is listed in amount_extend_key. The row's
     * own adjustnetamount is then shown as "-".
     */
    private void dealEvalFinalSummaryPreamble(BaseBillPricecCalculation tableData, TenderProjectPageIndex.PageTreeData pageTreeData, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps) {
        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
        rowData = initRowDataIfNull(pageTreeData, rowData, tableData.userColumns);

        fileCacheServiceTool.sumEvalFinalSummaryPreamble(pageTreeData, rowData, "adjustnetamount", finalSummaryTemps);

        JSONArray amountExtendKey = new JSONArray();
        rowData.forEach((amountKey, amountValue) -> {
            amountExtendKey.add(amountKey);
        });
        rowData.put("amount_extend_key", amountExtendKey);

        rowData.put("adjustnetamount", "-");
    }

    /**
     * For a town-house sum row, the quantity row from linkTownHouseQtyId and the optional final
     * sum row from linkFinalTownHouseSumId are seeded with user-column data if they lack it, and
     * one call then combines them with p and the source row. Other rows are added into p and its
     * collection row as in dealEvaluationSumDefault.
     */
    private void dealEvaluationTownHource(BaseBillPricecCalculation
                                                  tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {

        TenderProjectPageIndex.PageTreeData pp = p;
        if (isTownHouseSumId) {

            // rowData must hold an int linkTownHouseQtyId, and that row must exist in the map,
            // because its rowData is read right after.
            int linkTownHouseQtyId = (int) p.rowData.get("linkTownHouseQtyId");
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);

            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            TenderProjectPageIndex.PageTreeData finalLinkFinalTownHouseSumData = linkFinalTownHouseSum;

            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);

            Map<String, Object> linkQtyTreeDataRowData = (Map<String, Object>) linkQtyTreeData.rowData.get(tableData.userColumns.index);
            //第一次初始化

            Map<String, Object> linkFinalTownHouseSumRowData = null;
            if (finalLinkFinalTownHouseSumData != null) {
                linkFinalTownHouseSumRowData = (Map<String, Object>) finalLinkFinalTownHouseSumData.rowData.get(tableData.userColumns.index);

                if (linkFinalTownHouseSumRowData == null) {
                    linkFinalTownHouseSumRowData = Maps.newHashMap();
                    // Null-safe comparison. The "pte" column is seeded with a shallow copy of the
                    // row's top-level rowData; any other column copies the row's "pte" map, with
                    // adjustnetamount_ keys blanked by finalTownNoValue.
                    if (Objects.equal(tableData.userColumns.index, "pte")) {
                        for (Map.Entry<String, Object> en : finalLinkFinalTownHouseSumData.rowData.entrySet()) {
                            linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                        }
                    } else {
                        //招标
                        for (Map.Entry<String, Object> en : ((Map<String, Object>) finalLinkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
                            finalTownNoValue(en, linkFinalTownHouseSumRowData);
                        }
                    }
                    finalLinkFinalTownHouseSumData.rowData.put(tableData.userColumns.index, linkFinalTownHouseSumRowData);
                }
            }

            // p's own map is created only after the linked rows are seeded, before the combining
            // call that writes into it.
            pRowData = initRowDataIfNull(pp, pRowData, tableData.userColumns);

            // The quantity row is seeded the same way, except that no keys are blanked for other
            // columns: "pte" values are copied as they are.
            if (linkQtyTreeDataRowData == null) {
                linkQtyTreeDataRowData = Maps.newHashMap();

                if (Objects.equal(tableData.userColumns.index, "pte")) {
                    for (Map.Entry<String, Object> en : linkQtyTreeData.rowData.entrySet()) {
                        linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                    }
                } else {
                    //招标
                    for (Map.Entry<String, Object> en : ((Map<String, Object>) linkQtyTreeData.rowData.get("pte")).entrySet()) {
                        linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                    }
                }

                linkQtyTreeData.rowData.put(tableData.userColumns.index, linkQtyTreeDataRowData);

            }
            fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, "adjustnetamount", isExtend, tableData.userColumns.index);

        } else {
            // Reads the source through the reference, which holds the row whose amounts started
            // this upward walk.
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(tableData.userColumns.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);
            pRowData = initRowDataIfNull(pp, pRowData, tableData.userColumns);

            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);

            TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                Map<String, Object> pteData = (Map<String, Object>) pageTreeData.get().rowData.get(tableData.userColumns.index);
                Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
                pPteData = initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);
                fileCacheServiceTool.sumEvaluationAdjustamount(pPteData, pteData, accuracy, "adjustnetamount", isExtend);
            }
        }
    }

    /**
     * Copies one "pte" entry into a final town-house sum map, but any key containing
     * "adjustnetamount_" gets "" instead. For example adjustnetamount_2 becomes "" while qty keeps
     * its value.
     */
    public void finalTownNoValue(Map.Entry<String, Object> pteAttribute, Map<String, Object> linkFinalTownHouseSumRowData) {
        if (pteAttribute.getKey().contains("adjustnetamount_")) {
            linkFinalTownHouseSumRowData.put(pteAttribute.getKey(), "");
        } else {
            linkFinalTownHouseSumRowData.put(pteAttribute.getKey(), pteAttribute.getValue());
        }
    }


    /**
     * Sets adjustnetrateexp from adjustnetrate in the user-column map, only when that key is
     * present. Non-numeric rates are copied as text, and a null rate becomes "". Numeric rates are
     * formatted as shown below.
     */
    private void dealEvalPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Billitem valueBillitem, Contractor userColumn, EvaluationAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        if (isPrime) {

            // Prime rows whose unit is not "%" are scaled by 100 and get a "%" sign. For example
            // 0.125 becomes 12.5 before being formatted with 4, and a rate of 0 gives "0.00%".
            if (!Objects.equal(pageTreeData.rowData.get("unit"), "%")) {

                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);

                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        userColumnRowData.put("adjustnetrateexp", (rate != 0 ? EvaluationAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }


            } else {
                // Prime rows whose unit is "%" are also scaled by 100 but use the MARKUPRATE
                // accuracy and get no "%" sign added.
                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);

                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            }
        } else {
            // Rows that are not prime are not scaled, and their rate is formatted with the
            // MARKUPRATE accuracy.
            Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                if (DataUtil.isNumeric(adjustnetrate)) {
                    double rate = Double.valueOf(adjustnetrate);
                    userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                } else {
                    userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                }
            }

        }
    }

    /**
     * 判断两个数值是否相等
     *
     * @param adjustnetamountexp
     * @param adjustnetamount
     */
    public static boolean isPriceEqual(Object adjustnetamountexp, Object adjustnetamount) {
        // Null or "" on either side counts as 0.0, so ("", "0") is equal. Two numeric values are
        // compared as doubles, and non-string values must be Double for the cast. If the first
        // value is not numeric, such as "--", the result is true. If only the second is not
        // numeric, the result is false.
        boolean isEqual = false;
        if (org.springframework.util.StringUtils.isEmpty(adjustnetamountexp)) {
            adjustnetamountexp = 0.0d;
        }
        if (org.springframework.util.StringUtils.isEmpty(adjustnetamount)) {
            adjustnetamount = 0.0d;
        }
        if (DataUtil.isNumeric(adjustnetamountexp) && DataUtil.isNumeric(adjustnetamount)) {
            isEqual = ((adjustnetamountexp instanceof String ? Double.valueOf((String) adjustnetamountexp) : (double) adjustnetamountexp) ==
                    (adjustnetamount instanceof String ? Double.valueOf((String) adjustnetamount) : (double) adjustnetamount));
        } else {
            if (!DataUtil.isNumeric(adjustnetamountexp)) {//如果修正值非法（如：--） 返回true
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Processes one page's rows from last to first. For each row with a bill item: find its parent
     * row, link rate rows to their parent, set the rate text, then add the row's amounts into its
     * parent, its collection row and every row up the linkSumId chain. Every row, with or without
     * a bill item, loses description and remark at the end.
     */
    private void dealDefaultEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, BaseBillPricecCalculation tableData, EvaluationAccuracyService.AccuracyTool accuracy, AtomicInteger lastPageId, Set<Integer> idExist) {


        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        Contractor userColumn = tableData.userColumns;
        if (pageData != null && pageData.pageDatas != null) {
            for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {//倒序循环
                TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
                Billitem valueBillitem = tableData.billitemMap.get(pageTreeData.rId);
                // The presence of the isExtend key, not its value, marks an extended row; the flag
                // is passed into every sum call for this row.
                boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
                if (valueBillitem != null) {
                    boolean isRate = false;
                    Object qty = pageTreeData.rowData.get("qty");

                    // The parent is looked up first as the row for the parent bill item on the
                    // same page.
                    TenderProjectPageIndex.PageTreeData p = tableData.pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);

                    if (p == null) {

                        // Fallback: sort the parent's page ids and take the entry at this page's
                        // pageNum. For example parent pages {7, 3, 9} sort to [3, 7, 9], so
                        // pageNum 1 picks page 7, and a pageNum of 3 or more leaves p null.
                        Map<Integer, TenderProjectPageIndex.PageTreeData> pages = tableData.pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                        if (pages != null && pages.size() > 0) {

                            ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                            Collections.sort(sort);
                            if (pageData.pageNum < sort.size())
                                p = pages.get(sort.get(pageData.pageNum));

                        } else {
                            // Used when the parent bill item has no rows indexed: tries the page
                            // last recorded by a row with a linkContinueId.
                            p = tableData.pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                        }

                    }
                    // Rows that continue onto another page record their page id, and later rows in
                    // this walk use it in the fallback above.
                    if (pageTreeData.linkContinueId != null) {
                        lastPageId.set(pageTreeData.pageId);
                    }


                    // Row types are read as Byte, so rowData must store them as Byte.
                    Byte type = (Byte) pageTreeData.rowData.get("type");


                    if (p != null) {


                        Byte ptype = (Byte) p.rowData.get("type");
                        boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
                        // Only a parent of type 2 that is not a not-used item becomes the row's
                        // linkSumId target here.
                        if (ptype != null && ptype == 2 && isNotUsedItem == false) {
                            pageTreeData.linkSumId = p.id;
                            // Type 3 rows are recorded under their parent in rateItemMap, take the
                            // parent's qty, and add their rate into the parent. They are then
                            // skipped by the amount summing below.
                            if (type != null && type == 3) {
                                //费率
                                if(java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))){
                                    Set<String> ids = new HashSet<String>();
                                    tableData.rateItemMap.put(p.id.toString(),ids);
                                }
                                tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());//记录费率清单id



                                qty = p.rowData.get("qty");
                                isRate = true;

                                //把费率加到分部分项明细处

                                TenderProjectPageIndex.PageTreeData pData = p;
                                boolean idIsExist = true;
                                // idExist is shared across all pages, so sumAdjustnetrate is told
                                // false only the first time a parent receives a rate in this
                                // calculation, and true after that.
                                if (!idExist.contains(pData.id)) {
                                    idIsExist = false;
                                    idExist.add(pData.id);
                                }
                                boolean finalIdIsExist = idIsExist;
                                //按照报价投标的费用进行调整
                                fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, "adjustnetrate", finalIdIsExist, accuracy);

                                //设置"已报价"标识
                                Integer quoted = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("quoted") != null ? (Integer) ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("quoted") : null;
                                // A quoted child marks its parent as quoted; the parent's
                                // user-column map is expected to exist by this point.
                                if (null != quoted && quoted == 1) {
                                    ((Map<String, Object>) pData.rowData.get(userColumn.index)).put("quoted", 1);
                                }
                            }

                        }

                    }

                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    boolean isPrime = false;
                    // Price type 7 marks the row as prime, which changes both how its rate text is
                    // formatted and how its amount is added below.
                    if (pricetype != null && pricetype == 7) {
                        isPrime = true;
                    }
                    dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);

                    // Amount summing runs for every typed row that is not a rate child.
                    if (!isRate && type != null) {

                        // With no parent found by bill item, the row's own linkSumId, set earlier
                        // or during assembly, is used instead.
                        if (p == null) {
                            p = tableData.allPageTreeDataMap.get(pageTreeData.linkSumId);
                        }
                        TenderProjectPageIndex.PageTreeData pData = p;

                        JSONArray amountJSONArray = (JSONArray) pageTreeData.rowData.get("amount_extend_key");

                        Object rateQty = qty;

                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        // Copies the row-level amount_extend_key into the user-column map if it
                        // has none; rowData is expected to be non-null here.
                        if (amountJSONArray != null && amountJSONArray.size() > 0 && null == rowData.get("amount_extend_key")) {
                            rowData.put("amount_extend_key", amountJSONArray);
                        }


                        // Created once on the root node, which is the cache's own tree, so its
                        // per-column map persists beyond this calculation.
                        if (rootElementTree.fixedPriceSourceAmount == null) {
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }

                        Integer isSubItem = (Integer) pageTreeData.rowData.get("isSubItem");

                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)) {
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index, Maps.newHashMap());
                        }
                        // Prime rows add their amounts together with the row named by linkpaId
                        // when present. Without linkpaId, a new empty map is passed that is not
                        // stored anywhere.
                        if (pricetype != null && pricetype == 7) {

                            Map<String, Object> linkpaDataRowData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                                TenderProjectPageIndex.PageTreeData linkpaData = tableData.allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map<String, Object>) linkpaData.rowData.get(userColumn.index);

                                    linkpaDataRowData = initRowDataIfNull(linkpaData, linkpaDataRowData, userColumn);
                                }
                            } else {
                                linkpaDataRowData = Maps.newHashMap();
                            }

                            if (pData != null) {

                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                pRowData = initRowDataIfNull(pData, pRowData, userColumn);
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, "adjustnetamount", accuracy,isExtend);
                            } else {
                                fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, "adjustnetamount", accuracy,isExtend);
                            }

                        } else {
                            // Rows whose user data has billitemmode 1 are not added into the
                            // parent here; null is passed as the parent instead.
                            boolean sumItemParent = rowData.containsKey("billitemmode") && (1 == (int) rowData.get("billitemmode")) ? true : false;
                            if (pData != null && !sumItemParent) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);

                                pRowData = initRowDataIfNull(pData, pRowData, userColumn);
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map<String, Object>) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), pRowData, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);

                            } else {
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map<String, Object>) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), null, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);

                            }
                        }

                        // pData and p are the same row here. A second addition is made into the
                        // parent unless its type is null, 1 or 4, or it has billitemmode 1.
                        Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                        boolean sumItemParent = false;
                        if (p != null) {
                            sumItemParent = p.rowData.containsKey("billitemmode") && 1 == (int) p.rowData.get("billitemmode");
                        }
                        if (ptype != null && ptype != 1 && ptype != 4 && !sumItemParent) {

                            Map<String, Object> currRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);

                            Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);


                            pRowData = initRowDataIfNull(pData, pRowData, userColumn);

                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, currRowData, accuracy, "adjustnetamount", isExtend);
                        }

                        // The row's collection row, when present, also receives the row's amounts.
                        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = tableData.allPageTreeDataMap.get(pageTreeData.collectionId);
                        if (linkCollectionIdTreeData != null) {
                            Map<String, Object> currRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) linkCollectionIdTreeData.rowData.get(userColumn.index);

                            pRowData = initRowDataIfNull(linkCollectionIdTreeData, pRowData, userColumn);

                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, currRowData, accuracy, "adjustnetamount", isExtend);
                        }

                        // lastId starts at 0 and holds the id of the row just processed, so the
                        // walk below stops as soon as a row links to itself.
                        int lastId = 0;
                        AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);

                        // Type 8 rows need a collection row; they take that row's linkSumId and
                        // start the walk from there.
                        if (pageTreeData.reportitemtype == 8) {
                            //暂估汇总行，采用联动本计量周期汇总行的父节点赋给它并作为下一行处理
                            pageTreeData.linkSumId = linkCollectionIdTreeData.linkSumId;
                            p = tableData.allPageTreeDataMap.get(linkCollectionIdTreeData.linkSumId);
                        }

                        // Walks up from the parent, adding the original row at each step. Types 1
                        // and 4 are passed over by jumping to the original row's linkSumId; a null
                        // type or any other type is added through dealEvaluationLoopSum.
                        while (p != null && p.id != lastId) {
                            lastId = p.id;
                            ptype = (Byte) p.rowData.get("type");
                            if ((ptype == null || ptype == 1 || ptype == 4)) {
                                if (ptype == null) {
                                    p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, tableData.allPageTreeDataMap, isExtend, accuracy);
                                } else {
                                    p = tableData.allPageTreeDataMap.get(pageTreeData.linkSumId);
                                }

                            } else {
                                p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, tableData.allPageTreeDataMap, isExtend, accuracy);
                            }
                            // Reaching a preamble row ends the walk: it shows "-" for amount and
                            // linkpage, and its linkSumId is reset to 0 so later walks stop there
                            // too.
                            if (p != null && p.ispreamble) {
                                Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(userColumn.index);
                                pRowData = initRowDataIfNull(p, pRowData, userColumn);

                                pRowData.put("adjustnetamount", "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId = 0;
                                p = null;
                            }

                        }
                    }

                }

                // Runs for every row on the page, including rows without a bill item.
                pageTreeData.rowData.remove("description");
                pageTreeData.rowData.remove("remark");

            }

        }
    }

    /**
     * A null value gives "" instead of being formatted.
     */
    public Object getAccuracyFormat(
            String value, EvaluationAccuracyService.AccuracyTool accuracy, String key) {
        return value != null ? accuracy.formatNumber(value, key) : "";
    }


    /**
     * Builds the tool from the cached accuracy without any database lookup; a missing accuracy
     * gives a default tool.
     */
    public EvaluationAccuracyService.AccuracyTool findProjectAccuracy(ProjectFileUtil.EvaluationFileBeanCache cache) {
        EvaluationAccuracy tenderAccuracy = cache.accuracy;
        EvaluationAccuracyService.AccuracyTool accuracyTool = null;
        if (tenderAccuracy != null) {
            accuracyTool = new EvaluationAccuracyService.AccuracyTool(tenderAccuracy);
        } else {
            accuracyTool = new EvaluationAccuracyService.AccuracyTool();
        }
        return accuracyTool;
    }


    /**
     * Reads every bill item through the DAO and keys it by billitemid; for a repeated id the later
     * item wins, and no items give an empty map.
     */
    public Map<Integer, Billitem> evaluationbillItemListToMap() {
        Map<Integer, Billitem> billitemMap = Maps.newHashMap();
        List<Billitem> billitems = billitemDao.findAll();
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {
                billitemMap.put(billitem.getBillitemid(), billitem);
            });
        }
        return billitemMap;
    }

    /**
     * The project's pteInfo is stamped with the current time in milliseconds and saved only after
     * storeFile succeeds; an exception leaves the project unchanged.
     */
    public void storageStaticDataFile(Project project, Object billItem) throws Exception {
        staticFileHandle.storageFile(project.getId(), billItem,"pteBillPrice");
        project.setPteInfo(String.valueOf(System.currentTimeMillis()));
        projectDao.save(project);
    }


}

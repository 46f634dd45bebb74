/*
 * Computes, for one user column of a tender evaluation, the row data and rolled-up amounts of
 * every priced bill page in a cached file tree. calculatePrice hands the cache's structures to a
 * BaseBillPricecCalculationV3 and then runs fixed phases in order: flattening the element tree
 * into lookup maps, building each row's data and remark records, filling breakdown detail, summing
 * amounts and rates bottom-up along each row's linkSumId chain, merging the rate symbols of child
 * items into their parents, and finally filling the extend amount columns of final-collection
 * pages. The phases share state through the calculation object (billitemMap, allPageTreeDataMap,
 * pageTreeDataMap, rateItemMap, finalSumarryList) and through the instance field
 * colTypeMapWithCon, so each phase relies on maps that earlier phases filled. The arithmetic for
 * amounts and rates is delegated to CalculationRelateServiceV3, and results are formatted by the
 * project's accuracy tool.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service.ContractorOthersServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.PublicServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.breakdown.BreakdownServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationAccuracyServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationHeaderServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.FileCacheServiceV3Imp;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.ColHeaderHyperV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageData;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BaseBillRecord_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BillItem_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.UserBillRecord_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.UserDetailRowData_v3;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring creates one bean of this class by default, so colTypeMapWithCon is shared by every call
 * on that bean. It is written only when the cache's currentUserIndex is 0 and is read for every
 * user after that.
 */
@Service
public class BaseCalulationServiceV3 extends PublicServiceV3 {

    /**
     * These are keys used inside row maps. ADJUST_NET_AMOUNT_ is the prefix of extend amount
     * columns, whose keys are adjustnetamount_ followed by an id, such as adjustnetamount_7.
     * AMOUNT_EXTEND_KEY holds the JSONArray that lists those column keys for a row.
     */
    public static final String BILL_ITEM_MODE = "billitemmode";
    public static final String ADJUST_NET_AMOUNT_ = "adjustnetamount_";
    public static final String ADJUST_NET_AMOUNT = "adjustnetamount";
    public static final String ADJUST_NET_RATE = "adjustnetrate";
    /**
     * QUOTED is stored as the Integer 1 in a user map. It is copied from child rate rows to their
     * parent, both while summing and while merging rate symbols.
     */
    public static final String QUOTED = "quoted";
    public static final String ADJUST_NET_RATE_EXP = "adjustnetrateexp";
    public static final String AMOUNT_EXTEND_KEY = "amount_extend_key";
    private final Upgrade_V3Dao.BillItem_v3Dao billitemDaoV3;
    /**
     * Builds row maps, decides which rows are removed, and performs every amount and rate addition
     * used here; this class only decides which maps are added together and in what order.
     */
    private final CalculationRelateServiceV3 fileCacheServiceTool;
    private final EvaluationAccuracyServiceV3 tenderAccuracyService;
    private final BreakdownServiceV3 breakdownServiceV3;

    private final EvaluationHeaderServiceV3 evaluationHeaderServiceV3;

    protected final ColHeaderHyperV3 colHeaderHyperV3;
    /**
     * Holds the column layout per page id, which assemblyLineData uses to build each row. It stays
     * null until dealColTypeDate has run on this bean.
     */
    protected TenderProjectPageIndexV3.ColTypeMap colTypeMapWithCon;

    private ContractorOthersServiceV3 contractorOthersServiceV3;


    public BaseCalulationServiceV3(Upgrade_V3Dao.BillItem_v3Dao billitemDaoV3,
                                   CalculationRelateServiceV3 fileCacheServiceTool, EvaluationAccuracyServiceV3 tenderAccuracyService,
                                   BreakdownServiceV3 breakdownServiceV3, EvaluationHeaderServiceV3 evaluationHeaderServiceV3,
                                   ColHeaderHyperV3 colHeaderHyperV3, ContractorOthersServiceV3 contractorOthersServiceV3) {
        this.billitemDaoV3 = billitemDaoV3;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.tenderAccuracyService = tenderAccuracyService;
        this.breakdownServiceV3 = breakdownServiceV3;
        this.evaluationHeaderServiceV3 = evaluationHeaderServiceV3;

        this.colHeaderHyperV3 = colHeaderHyperV3;
        this.contractorOthersServiceV3 = contractorOthersServiceV3;
    }

    /**
     * 计算清单汇总金额
     */
    public void calculatePrice(EvaluationCacheV3.EvaluationFileBeanCache cache, BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        // Runs before findOne and every later lookup, keyed by the project id as a string.
        JsonDBThreadLocal.switchDb(String.valueOf(cache.projectV3.getId()));
        // The accuracy tool returned here is passed to every sum and format call below.
        EvaluationAccuracyServiceV3.AccuracyTool accuracy = tenderAccuracyService.findOne(cache.projectV3.getId());
        // The cache's maps and tables are assigned by reference, not copied. Filtering pageDatas
        // and writing rowData later therefore also changes the cached structures. Only rateItemMap
        // starts fresh on each call, because the sum phase fills it for the current user.
        baseBillPricecCalculationV3.colTypeMap = cache.colTypeMap;
        baseBillPricecCalculationV3.pageDataMap = cache.pageDataMap;
        baseBillPricecCalculationV3.rateItemMap = Maps.newHashMap();
        baseBillPricecCalculationV3.detailTreeTable = cache.detailTreeTable;
        baseBillPricecCalculationV3.others = cache.others;
        this.loadDefaultEvaluationSubProjectDataTable(cache, baseBillPricecCalculationV3, accuracy);
    }

    /**
     * 加载评标数据
     */
    private void loadDefaultEvaluationSubProjectDataTable(EvaluationCacheV3.EvaluationFileBeanCache cache, BaseBillPricecCalculationV3 tableData,
                                                          EvaluationAccuracyServiceV3.AccuracyTool accuracy) {

        // When there is no page data, nothing is computed and the calculation object keeps only
        // the references set in calculatePrice.
        if (tableData.pageDataMap.pageDatas != null) {
            ElementTree elementTree = cache.elementTree;
            // Fills billitemMap from cache.billItems; later phases look rows up in it by their
            // rId.
            fileCacheServiceTool.evaluationbillItemListToMap(tableData.billitemMap, cache.billItems);

            // Must run before assemblyLineData, which reads elementTreeMap for each page. It also
            // fills finalSumarryList, which the last phase needs.
            this.treeNodeDataToMap(tableData, elementTree);

            //加载表头及列的信息
            if (cache.currentUserIndex == 0) {
                // Column headers are loaded only for the first user; later users reuse
                // colTypeMapWithCon as left on this bean. A call for a non-zero user index
                // therefore depends on an earlier call for index 0.
                dealColTypeDate(cache, tableData);
            }
            contractorOthersServiceV3.updateEvaluationSubProjectTreeIndex(tableData);
            // Builds rowData for every row and fills allPageTreeDataMap and pageTreeDataMap, which
            // the breakdown and summing phases below use to look rows up.
            this.assemblyLineData(tableData, accuracy);
            //加载清单明细
            breakdownServiceV3.loopBreakdownData(elementTree, tableData, initBreaks(), tableData.userColumns);
            //统计金额
            loopDefaultEvaluationSumElementTree(elementTree, elementTree, tableData, accuracy, new AtomicInteger(0), Sets.newHashSet());

            // Runs after summing because rateItemMap is filled only while summing, by
            // dealDefaultEvaluationSumElementTree.
            this.initRateItemParentForEval(tableData);

            // Runs last because final collection rows add up the amounts of collection rows that
            // the sum phase has already completed.
            this.dealFinalSummaySection(tableData, accuracy);
        }
    }

    /**
     * Chooses where the column layout comes from. A non-empty email on tenderProjectInfo selects
     * getColDataWithCon. Otherwise the headers are first computed and saved from the element tree
     * and page data, then read back with getColDataWithPte. Either way the result replaces the
     * shared field.
     */
    protected void dealColTypeDate(EvaluationCacheV3.EvaluationFileBeanCache cache, BaseBillPricecCalculationV3 tableData) {
        if (cache.tenderProjectInfo.email != null && !cache.tenderProjectInfo.email.equals("")) {
            colTypeMapWithCon = colHeaderHyperV3.getColDataWithCon(cache.projectV3.getId());
        } else {
            evaluationHeaderServiceV3.calculateAndSave(cache.projectV3.getId(), tableData.elementTreeMap, tableData.pageDataMap, tableData.colTypeMap);
            colTypeMapWithCon = colHeaderHyperV3.getColDataWithPte(cache.projectV3.getId());
        }
    }


    /**
     * 将文件目录树数据转换成map
     */
    public void treeNodeDataToMap(BaseBillPricecCalculationV3 tableData, ElementTree elementTree) {
        // With a null tree the element maps stay empty and no preamble flags are set.
        if (elementTree != null) {
            this.elementEvaluationTreeToMap(elementTree, tableData);
            this.setPreamble(elementTree, false);
        }
    }

    /**
     * 组装行数据并收集备注
     */
    public void assemblyLineData(BaseBillPricecCalculationV3 tableData, EvaluationAccuracyServiceV3.AccuracyTool accuracy) {
        // Records are collected across all pages and stored on tableData only after the loop,
        // replacing any earlier lists.
        List<BaseBillRecord_v3> pteRecords = Lists.newArrayList();
        List<UserBillRecord_v3> userRecords = Lists.newArrayList();
        // Pages whose pageDatas is null are skipped and produce neither row data nor records.
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                // The filtered list replaces the page's own list, so removed rows disappear from
                // every later phase, including the summing loop.
                pageData.pageDatas = this.filterPteOthersBill(tableData, pageData.pageDatas);
                pageData.pageDatas.forEach(pageTreeData -> {
                    // This can be null for rows without a bill item. Such rows still get row data
                    // and are added to allPageTreeDataMap, but they are not keyed in
                    // pageTreeDataMap, so no child can find them as a parent by bill item id.
                    BillItem_v3 billitemV3 = tableData.billitemMap.get(pageTreeData.rId);
                    String pageId = String.valueOf(pageTreeData.pageId);
                    // If the page id is missing from colTypeMapWithCon, this is null and is passed
                    // on unchanged.
                    ColType pageColType = colTypeMapWithCon.pageDatas.get(pageId);
                    if (billitemV3 != null) {
                        // Keyed by bill item id and page id, so a bill item that appears on
                        // several pages has one entry per page.
                        // dealDefaultEvaluationSumElementTree relies on this to find a parent row
                        // on the same page first.
                        tableData.pageTreeDataMap.put(billitemV3.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                    }
                    tableData.allPageTreeDataMap.put(pageTreeData.id, pageTreeData);

                    // Replaces any earlier rowData with a map built from the bill item, the page
                    // element, the column layout, the user detail table and the accuracy tool.
                    pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForDefaultTenderEvaluation(pageTreeData, billitemV3, tableData.elementTreeMap.get(pageData.pageId), pageColType, tableData, tableData.detailTreeTable, accuracy);

                    if (pageTreeData != null && pageTreeData.ispreamble) {
                        //前言行金额显示为 -
                        pageTreeData.rowData.put(ADJUST_NET_AMOUNT, "-");
                    }
                    //版本升级备注信息补充
                    dealMutiUpgradeRemark(tableData, pteRecords, userRecords, pageTreeData, billitemV3);

                });
            }
        });

        tableData.pteRecords = pteRecords;
        tableData.userRecords = userRecords;
    }


    private void dealMutiUpgradeRemark(BaseBillPricecCalculationV3 tableData, List<BaseBillRecord_v3> pteRecords, List<UserBillRecord_v3> userRecords, PageTreeData pageTreeData, BillItem_v3 billitemV3) {
        // Rows without a bill item get no remark record and no code backfill.
        if (!Objects.isNull(billitemV3)) {
            // For the "pte" column, the remark comes from the bill item itself, and the element
            // and trade codes are copied onto the row. For any other user, the remark comes from
            // that user's detail row for the bill item.
            if (tableData.userColumns.index.equals("pte")) {//pte
                //pte备注
                if (!"".equals(billitemV3.getRemark())) {
                    // A record is added unless the remark is the empty string; its id is the row
                    // id.
                    BaseBillRecord_v3 pteRecord = new BaseBillRecord_v3();
                    pteRecord.setId(pageTreeData.id);
                    pteRecord.setRecord(billitemV3.getRemark());
                    pteRecords.add(pteRecord);
                }
                //回填元素编码
                if (!Objects.isNull(billitemV3.getElementcode())
                        && !billitemV3.getElementcode().equals("")) {
                    pageTreeData.elementCode = billitemV3.getElementcode();
                }
                //回填专业编码
                if (!Objects.isNull(billitemV3.getTrade())
                        && !billitemV3.getTrade().equals("")) {
                    pageTreeData.tradeCode = billitemV3.getTrade();
                }

            } else {//user
                //user备注
                UserDetailRowData_v3 detailRowData = tableData.detailTreeTable.get(billitemV3.getBillitemid(), tableData.userColumns.userId);
                // A user with no detail row for this bill item produces no record.
                if (detailRowData != null) {
                    // True when either adjustremark or remark is neither null nor empty.
                    boolean isRemarkNotNull = (!Objects.isNull(detailRowData.getAdjustremark()) && !"".equals(detailRowData.getAdjustremark()))
                            || (!Objects.isNull(detailRowData.getRemark()) && !"".equals(detailRowData.getRemark()));
                    if (isRemarkNotNull) {
                        UserBillRecord_v3 userRecord = new UserBillRecord_v3();
                        // The record id is built from the user id and the row id; rowId keeps the
                        // row id alone as text.
                        userRecord.setId(detailRowData.getUserId() + pageTreeData.id);
                        userRecord.setUserId(detailRowData.getUserId());
                        userRecord.setRowId(String.valueOf(pageTreeData.id));

                        // adjustremark takes priority when both are set: with adjustremark "A" and
                        // remark "B", "A" is stored.
                        if (!Objects.isNull(detailRowData.getAdjustremark())
                        && !"".equals(detailRowData.getAdjustremark())) {
                            userRecord.setRecord(detailRowData.getAdjustremark());
                        }else {
                            userRecord.setRecord(detailRowData.getRemark());
                        }
                        userRecords.add(userRecord);
                    }
                }
            }
        }
    }

    //过滤掉需要移除的其他清单行
    public List<PageTreeData> filterPteOthersBill(BaseBillPricecCalculationV3 tableData, List<PageTreeData> pageDatas) {
        // Keeps, in order and in a new list, the rows for which isRemoveOthers returns false; the
        // input list itself is not modified.
        return pageDatas.stream().filter(pageTreeData -> fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData) == false).collect(Collectors.toList());
    }

    private void dealFinalSummaySection(BaseBillPricecCalculationV3 tableData, EvaluationAccuracyServiceV3.AccuracyTool accuracy) {
        // finalColltcionSet is shared by every final-collection page and row in this pass, so each
        // target row has its amount extend key cleared only on its first visit.
        final Set<PageTreeData> finalColltcionSet = Sets.newHashSet();
        tableData.finalSumarryList.forEach(finalSumarry -> {
            // Each final-collection element must have its page in pageDataMap. Only rows on that
            // page that carry linkSection are summed.
            tableData.pageDataMap.pageDatas.get(String.valueOf(finalSumarry.id)).pageDatas.forEach(pageTreeData -> {
                if (pageTreeData.rowData.containsKey("linkSection")) {
                    // linkSection maps a final extend id, as text, to a list of [row id, extend
                    // id] pairs. For example, {"5": [[101, -1], [102, 3]]} yields one
                    // FinalSummaryTemp with finalExtendId 5 and two sub entries: row 101 is read
                    // at plain adjustnetamount, and row 102 is read at adjustnetamount_3.
                    Map<String, List<List<Integer>>> linkSectionMap = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
                    List<FileCacheServiceV3Imp.FinalSummaryTemp> finalSummaryTemps = com.google.common.collect.Lists.newArrayList();
                    FileCacheServiceV3Imp.FinalSummaryTemp finalSummaryTemp = null;
                    FileCacheServiceV3Imp.FinalSummarySubTemp finalSummarySubTemp = null;
                    for (Map.Entry<String, List<List<Integer>>> linkSection : linkSectionMap.entrySet()) {
                        finalSummaryTemp = new FileCacheServiceV3Imp.FinalSummaryTemp();
                        finalSummaryTemp.finalSummarySubTemps = com.google.common.collect.Lists.newArrayList();
                        // Integer.valueOf requires each linkSection key to be numeric text.
                        finalSummaryTemp.finalExtendId = Integer.valueOf(linkSection.getKey());
                        finalSummaryTemps.add(finalSummaryTemp);
                        for (List<Integer> rowIdWithExtendId : linkSection.getValue()) {
                            finalSummarySubTemp = new FileCacheServiceV3Imp.FinalSummarySubTemp();
                            finalSummarySubTemp.billCollection = tableData.allPageTreeDataMap.get(rowIdWithExtendId.get(0));
                            finalSummarySubTemp.billExtendId = rowIdWithExtendId.get(1);
                            finalSummaryTemp.finalSummarySubTemps.add(finalSummarySubTemp);
                        }
                    }
                    // Walks from the row itself up its linkSumId chain. On the first pass p is
                    // pageTreeData itself, which builds the row's own extend columns; each later
                    // pass adds those columns into the next linked summary row. The loop stops at
                    // a missing row, or when a row links to itself, because p.id then equals
                    // lastId.
                    int lastId = 0;
                    PageTreeData p = pageTreeData;
                    while (p != null && p.id != lastId) {
                        lastId = p.id;
                        this.dealEvaluationFinalSummaryDefault(tableData, p, pageTreeData, accuracy, finalSummaryTemps, finalColltcionSet);
                        p = tableData.allPageTreeDataMap.get(p.linkSumId);
                    }
                }

            });

        });
    }


    /**
     * Holds per-parent state while child rate values are merged: whether any child has a numeric
     * rate, whether any child has an empty one, whether all symbol values match, and the last
     * symbol seen.
     */
    public class MarkNoQuoed {
        boolean hasNumberFlag = false;
        boolean hasNullFlag = false;
        boolean symbolEqualFlag = true;

        String lastChildValue = null;
    }

    /**
     * 合并评标中子目的内容
     */
    private void initRateItemParentForEval(BaseBillPricecCalculationV3 tableData) {
        // rateItemMap maps a parent row id, as text, to the ids of its type-3 child rows. It is
        // filled while summing.
        Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
        if (null == rateItemMapData) return;
        Set<String> pIdSet = rateItemMapData.keySet();
        for (String pId : pIdSet) {
            Set<String> cIdSet = rateItemMapData.get(pId);

            // A new map is created for every parent, so mark always starts from its default values
            // for each parent.
            Map<String, MarkNoQuoed> userMarks = new HashMap<>();

            // 获取用户自己的mark信息
            MarkNoQuoed mark = userMarks.get(tableData.userColumns.index);
            if (mark == null) {
                mark = new MarkNoQuoed();
                userMarks.put(tableData.userColumns.index, mark);
            }


            for (String cId : cIdSet) {
                PageTreeData cPageTreeData = tableData.allPageTreeDataMap.get(Integer.valueOf(cId));
                // Reads the child's rate from the current user's map inside rowData; that map must
                // exist.
                Object adjustnetrate = ((Map) (cPageTreeData.rowData.get(tableData.userColumns.index))).get(ADJUST_NET_RATE);
                String cRate = (String) adjustnetrate;

                // 不使用的项不计算进去
                Object isNotUsedItem = cPageTreeData.rowData.get("isNotUsedItem");
                // notNU is true unless isNotUsedItem is Boolean true. Unused children are skipped
                // entirely and cannot affect the parent.
                boolean notNU = isNotUsedItem == null || (boolean) isNotUsedItem == false;
                if (!notNU) {
                    continue;
                }

                // The first counted child seeds lastChildValue, so the first symbol is compared
                // with itself. While the value stays null, each child seeds it again.
                if (mark.lastChildValue == null) {
                    mark.lastChildValue = cRate;
                }

                //如果子目有数字或者为空清空父目的
                if (DataUtil.isNumeric(cRate)) {   // 数字
                    mark.hasNumberFlag = true;
                    break;
                } else if (StringUtils.isEmpty(cRate)) { // null
                    mark.hasNullFlag = true;
                    continue;
                } else {
                    ((Map) (cPageTreeData.rowData.get(tableData.userColumns.index))).put(QUOTED, 1);
                    // 判断是否一致
                    mark.symbolEqualFlag = mark.symbolEqualFlag && cRate.equals(mark.lastChildValue);
                    mark.lastChildValue = cRate;
                }

            }


            // This is the same object as mark.
            MarkNoQuoed parentMark = userMarks.get(tableData.userColumns.index);

            if (!parentMark.hasNumberFlag) {
                // Children "X" and "X" give the parent "X" and QUOTED 1. Children "X" and "Y" give
                // "-". Children "X" and an empty one give null and no QUOTED on the parent. The
                // chosen value is written to both adjustnetrate and adjustnetrateexp.
                String symbolTmp = parentMark.symbolEqualFlag ? parentMark.lastChildValue : "-";

                PageTreeData pPageTreeData = tableData.allPageTreeDataMap.get(Integer.valueOf(pId));
                //子目符号一致时设置给父目，有空值时父目置空
                if (parentMark.hasNullFlag) {
                    symbolTmp = null;
                } else {
                    ((Map) (pPageTreeData.rowData.get(tableData.userColumns.index))).put(QUOTED, 1);
                }
                ((Map) (pPageTreeData.rowData.get(tableData.userColumns.index))).put(ADJUST_NET_RATE, symbolTmp);
                ((Map) (pPageTreeData.rowData.get(tableData.userColumns.index))).put(ADJUST_NET_RATE_EXP, symbolTmp);
                tableData.allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
            }
        }
    }

    /**
     * 初始化Break清单明细
     */
    private List<PageTreeData> initBreaks() {
        // The list starts with exactly 100 null entries, at positions 0 to 99, and is passed to
        // loopBreakdownData.
        List<PageTreeData> breakDowns = com.google.common.collect.Lists.newArrayList();
        for (int i = 0; i < 100; i++) {
            breakDowns.add(null);
        }
        return breakDowns;
    }


    private void loopDefaultEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, BaseBillPricecCalculationV3 tableData, EvaluationAccuracyServiceV3.AccuracyTool accuracy, AtomicInteger lastPageId, Set<Integer> idExist) {
        // A depth-first walk that sums only page nodes. Children are visited from last to first,
        // so pages later in the tree are summed before earlier ones. lastPageId and idExist are
        // shared by the whole walk: they carry the page of the last continued row and the parents
        // whose rate sum has already started.
        if (elementTree.isPage) {
            this.dealDefaultEvaluationSumElementTree(rootElementTree, elementTree, tableData, accuracy, lastPageId, idExist);
        } else if (elementTree.children != null) {
            for (int i = elementTree.children.size() - 1; i >= 0; i--) {
                ElementTree child = elementTree.children.get(i);
                // Null children are skipped.
                if (child != null) {
                    this.loopDefaultEvaluationSumElementTree(rootElementTree, child, tableData, accuracy, lastPageId, idExist);
                }
            }
        }
    }

    /**
     * Registers every node by id in preorder, so a parent is always mapped before its children are
     * visited.
     */
    private void elementEvaluationTreeToMap(ElementTree elementTree, BaseBillPricecCalculationV3 tableData) {
        if (elementTree != null) {
            tableData.elementTreeMap.put(elementTree.id, elementTree);
            if (elementTree.isPage && tableData.elementTreeMap.containsKey(elementTree.pid)) {//保存页面的小树,可以加速计算
                ElementTree temp = tableData.elementTreeMap.get(elementTree.pid);
                int hid = temp.id;
                // The climb stops at the node whose pid is -1 and groups the page under the
                // ancestor just below that node. With root 1 (pid -1), then 2, then 3, then page
                // 9, hid ends as 2 and page 9 joins elementTreeMapTbale[2]. A page directly under
                // root 1 joins elementTreeMapTbale[1].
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
            //收集最终汇总的节点
            if (elementTree.isPage && PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                tableData.finalSumarryList.add(elementTree);
            }
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    this.elementEvaluationTreeToMap(child, tableData);
                }
            }
        }
    }


    /**
     * 设置前言数据，底下的子结点都被认为是前言
     */
    private void setPreamble(ElementTree elementTree, boolean isPreamble) {
        // Once a node is flagged, every descendant is flagged as well. A false argument never
        // clears a node that was already flagged: for root (not preamble), then A (preamble), then
        // B, both A and B end up true.
        boolean preamble = isPreamble;
        if (elementTree != null) {
            if (elementTree.ispreamble) {
                preamble = true;
            }
            elementTree.ispreamble = preamble;
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    this.setPreamble(child, preamble);
                }
            }
        }
    }


    /**
     * Performs one step up the summary chain from p and returns the next row to visit. The amounts
     * added come from the row the climb started from, held in pageTreeData.
     */
    private PageTreeData dealEvaluationLoopSum(BaseBillPricecCalculationV3 tableData, PageTreeData p, AtomicReference<PageTreeData> pageTreeData, Map<Integer, PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyServiceV3.AccuracyTool accuracy) {
        if (p.reportBusinessType == 2) { //如果是城镇住宅
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            this.dealEvaluationTownHource(tableData, p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {//修正后的汇总单元格，重新定位到最终单元格
                p = allPageTreeDataMap.get(p.linkSumId);
            } else { //修正后的工程量单元格，重新定位汇总单元格
                // A town-house row that is not a sum cell must carry linkTownHouseSumId as an int
                // in rowData.
                int linkTownHouseSumId = (int) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }
        } else {
            // Passes the starting row, not p, as the source of amounts.
            this.dealEvaluationSumDefault(tableData, p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }


    /**
     * 汇总 adjustnetamount 到父级及关联的汇总行
     */
    private void dealEvaluationSumDefault(BaseBillPricecCalculationV3 tableData, PageTreeData p, PageTreeData pageTreeData, Map<Integer, PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyServiceV3.AccuracyTool accuracy) {
        // The source is always pageTreeData's user map, taken from the row the climb started from,
        // not from p. With a chain L, then P, then G, both P and G are given L's map, rather than
        // G being given P's.
        PageTreeData pp = p;
        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
        Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);
        // Creates p's user map if it is missing, so the sum always has a target.
        pRowData = this.initRowDataIfNull(pp, pRowData, tableData.userColumns);

        this.fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, ADJUST_NET_AMOUNT, isExtend);

        //汇总最终合价
        PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            Map<String, Object> pteData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
            Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
            pPteData = this.initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);
            this.fileCacheServiceTool.sumEvaluationAdjustamount(pPteData, pteData, accuracy, ADJUST_NET_AMOUNT, isExtend);
        }


    }


    /**
     * Final-collection counterpart of the default sum. A preamble row only gets "-" in its extend
     * columns and in adjustnetamount, and then returns. Otherwise p's extend key is cleared on its
     * first visit in this pass, the row's extend columns are built and added into p, and the same
     * columns are added into p's collection row, whose key is likewise cleared once.
     */
    private void dealEvaluationFinalSummaryDefault(BaseBillPricecCalculationV3 tableData, PageTreeData p, PageTreeData pageTreeData, EvaluationAccuracyServiceV3.AccuracyTool accuracy, List<FileCacheServiceV3Imp.FinalSummaryTemp> finalSummaryTemps, Set<PageTreeData> finalColltcionSet) {
        if (null != pageTreeData && pageTreeData.ispreamble) {
            this.dealEvalFinalSummaryPreamble(tableData, pageTreeData);
            return;
        }
        // Starts as true. clearAmountExtendKey sets it to false only on p's first visit, which
        // tells the sum to drop p's old adjustnetamount_ keys before adding.
        final AtomicBoolean isHavePAmount = new AtomicBoolean(true);
        this.clearAmountExtendKey(tableData, p, finalColltcionSet, isHavePAmount);

        if (null != pageTreeData) {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
            Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(tableData.userColumns.index);
            pRowData = this.initRowDataIfNull(p, pRowData, tableData.userColumns);

            this.sumEvaluationFinalSummaryAdjustamount(pRowData, rowData, accuracy, ADJUST_NET_AMOUNT, finalSummaryTemps, tableData.userColumns.index, isHavePAmount.get());

            //汇总最终合价
            PageTreeData plinkCollectionIdTreeData = tableData.allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                final AtomicBoolean isHaveCollectionAmount = new AtomicBoolean(true);
                this.clearAmountExtendKey(tableData, plinkCollectionIdTreeData, finalColltcionSet, isHaveCollectionAmount);
                Map<String, Object> pteData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
                Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
                pPteData = this.initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);
                this.sumEvaluationFinalSummaryCollectionAdjustamount(pPteData, pteData, accuracy, isHaveCollectionAmount.get());
            }
        }

    }

    /**
     * Creates and attaches an empty user map when the row has none, so callers can always write
     * into the returned map.
     */
    private Map<String, Object> initRowDataIfNull(PageTreeData pageTreeData, Map<String, Object> rowData, ContractorV3 userColumns) {
        if (rowData == null) {
            rowData = Maps.newHashMap();
            pageTreeData.rowData.put(userColumns.index, rowData);
        }
        return rowData;
    }

    /**
     * On the first visit to p in this pass, removes p's amount extend list and reports false
     * through the flag. Later visits leave both the map and the flag unchanged. Visits are tracked
     * by membership in the shared set.
     */
    private void clearAmountExtendKey(BaseBillPricecCalculationV3 tableData, PageTreeData p, Set<PageTreeData> finalColltcionSet, AtomicBoolean isHavePAmount) {
        if (!finalColltcionSet.contains(p)) {
            Map<String, Object> rowData = this.initRowDataIfNull(p, (Map<String, Object>) p.rowData.get(tableData.userColumns.index), tableData.userColumns);
            rowData.remove(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY);
            isHavePAmount.set(false);
            finalColltcionSet.add(p);
        }
    }

    /**
     * Marks a preamble final row. Every expand column gets "-". amount_extend_key then lists every
     * key in the user map at that point, not only amount keys. adjustnetamount is set to "-" last,
     * so it appears in the list only if it was already present.
     */
    private void dealEvalFinalSummaryPreamble(BaseBillPricecCalculationV3 tableData, PageTreeData pageTreeData) {
        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(tableData.userColumns.index);
        rowData = this.initRowDataIfNull(pageTreeData, rowData, tableData.userColumns);
        this.sumEvalFinalSummaryPreamble(pageTreeData, rowData, ADJUST_NET_AMOUNT);
        JSONArray amountExtendKey = new JSONArray();
        rowData.forEach((amountKey, amountValue) -> {
            amountExtendKey.add(amountKey);
        });
        rowData.put(AMOUNT_EXTEND_KEY, amountExtendKey);
        rowData.put(ADJUST_NET_AMOUNT, "-");
    }

    /**
     * 城镇住宅类型的 adjustnetamount 汇总
     */
    private void dealEvaluationTownHource(BaseBillPricecCalculationV3 tableData, PageTreeData p, AtomicReference<PageTreeData> pageTreeData, Map<Integer, PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyServiceV3.AccuracyTool accuracy, boolean isTownHouseSumId) {
        PageTreeData pp = p;
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = (int) p.rowData.get("linkTownHouseQtyId");
            PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            // Without this id, both the final sum row and its map stay null.
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            PageTreeData linkFinalTownHouseSumData = linkFinalTownHouseSum;
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);
            Map<String, Object> linkQtyTreeDataRowData = (Map<String, Object>) linkQtyTreeData.rowData.get(tableData.userColumns.index);
            Map<String, Object> linkFinalTownHouseSumRowData = null;
            if (linkFinalTownHouseSumData != null) {
                linkFinalTownHouseSumRowData = (Map<String, Object>) linkFinalTownHouseSumData.rowData.get(tableData.userColumns.index);
                if (linkFinalTownHouseSumRowData == null) {
                    linkFinalTownHouseSumRowData = Maps.newHashMap();
                    // For "pte", the new map copies the row's top-level rowData entries. For
                    // another user, it copies the "pte" map but blanks the extend amounts through
                    // finalTownNoValue, so that user's final sum starts without pte's extend
                    // amounts.
                    if (com.google.common.base.Objects.equal(tableData.userColumns.index, "pte")) {
                        for (Map.Entry<String, Object> en : linkFinalTownHouseSumData.rowData.entrySet()) {
                            linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                        }
                    } else {
                        for (Map.Entry<String, Object> en : ((Map<String, Object>) linkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
                            this.finalTownNoValue(en, linkFinalTownHouseSumRowData);
                        }
                    }
                    linkFinalTownHouseSumData.rowData.put(tableData.userColumns.index, linkFinalTownHouseSumRowData);
                }
            }


            pRowData = this.initRowDataIfNull(pp, pRowData, tableData.userColumns);

            // The quantity row's user map is copied the same way but without blanking anything.
            // For a non-pte user, this requires the row's "pte" map to exist.
            if (linkQtyTreeDataRowData == null) {
                linkQtyTreeDataRowData = Maps.newHashMap();
                if (com.google.common.base.Objects.equal(tableData.userColumns.index, "pte")) {
                    for (Map.Entry<String, Object> en : linkQtyTreeData.rowData.entrySet()) {
                        linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                    }
                } else {
                    for (Map.Entry<String, Object> en : ((Map<String, Object>) linkQtyTreeData.rowData.get("pte")).entrySet()) {
                        linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                    }
                }
                linkQtyTreeData.rowData.put(tableData.userColumns.index, linkQtyTreeDataRowData);
            }

            this.fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, ADJUST_NET_AMOUNT, isExtend, tableData.userColumns.index);
        } else {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(tableData.userColumns.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(tableData.userColumns.index);
            pRowData = this.initRowDataIfNull(pp, pRowData, tableData.userColumns);

            this.fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, ADJUST_NET_AMOUNT, isExtend);

            //汇总最终合价
            PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                Map<String, Object> pteData = (Map<String, Object>) pageTreeData.get().rowData.get(tableData.userColumns.index);
                Map<String, Object> pPteData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(tableData.userColumns.index);
                pPteData = this.initRowDataIfNull(plinkCollectionIdTreeData, pPteData, tableData.userColumns);
                this.fileCacheServiceTool.sumEvaluationAdjustamount(pPteData, pteData, accuracy, ADJUST_NET_AMOUNT, isExtend);
            }

        }
    }

    /**
     * 复制 PTE 的属性，扩展金额列置为空
     */
    public void finalTownNoValue(Map.Entry<String, Object> pteAttribute, Map<String, Object> linkFinalTownHouseSumRowData) {
        // Any key containing adjustnetamount_, such as adjustnetamount_3, is copied as an empty
        // string; every other key keeps pte's value. The plain adjustnetamount key has no
        // underscore, so it is copied as it is.
        if (pteAttribute.getKey().contains(ADJUST_NET_AMOUNT_)) {
            linkFinalTownHouseSumRowData.put(pteAttribute.getKey(), "");
        } else {
            linkFinalTownHouseSumRowData.put(pteAttribute.getKey(), pteAttribute.getValue());
        }
    }

    /**
     * 根据单位和价格类型把 adjustnetrate 格式化为 adjustnetrateexp
     *
     * @param pageTreeData       当前数据
     * @param userColumn         用户
     * @param accuracy           精度
     * @param otherDefaultAmount pricetype 是否为 7
     */
    private void dealEvalPercent(PageTreeData pageTreeData, ContractorV3 userColumn, EvaluationAccuracyServiceV3.AccuracyTool accuracy, boolean otherDefaultAmount) {
        // Formats the rate in three ways. In every case a non-numeric rate is copied unchanged and
        // null becomes "". Nothing happens when the user map is missing or has no adjustnetrate
        // key.
        if (otherDefaultAmount) {
            // For pricetype 7 with a unit other than "%", a numeric rate is multiplied by 100,
            // formatted with 4 as the second argument, and given a % suffix. So "0.05" is
            // formatted from 5.0, and a zero rate gives "0.00%".
            if (!com.google.common.base.Objects.equal(pageTreeData.rowData.get("unit"), "%")) {
                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                if (null != userColumnRowData && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        userColumnRowData.put(ADJUST_NET_RATE_EXP, (rate != 0 ? EvaluationAccuracyServiceV3.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                    } else {
                        userColumnRowData.put(ADJUST_NET_RATE_EXP, adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            } else {
                // For pricetype 7 with unit "%", the rate is multiplied by 100 and formatted by
                // the MARKUPRATE rule, with no suffix added.
                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                if (null != userColumnRowData && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        userColumnRowData.put(ADJUST_NET_RATE_EXP, accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put(ADJUST_NET_RATE_EXP, adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            }
        } else {
            // For any other pricetype, the raw rate is formatted by the MARKUPRATE rule without
            // scaling, so "0.05" stays 0.05 before formatting.
            Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            if (null != userColumnRowData && userColumnRowData.containsKey("adjustnetrate")) {
                String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                if (DataUtil.isNumeric(adjustnetrate)) {
                    double rate = Double.valueOf(adjustnetrate);
                    userColumnRowData.put(ADJUST_NET_RATE_EXP, accuracy.formatNumber(rate, "MARKUPRATE"));
                } else {
                    userColumnRowData.put(ADJUST_NET_RATE_EXP, adjustnetrate != null ? adjustnetrate : "");
                }
            }
        }
    }

    /**
     * 倒序遍历页面清单行，汇总 adjustnetrate 与 adjustnetamount 到父级及汇总行
     *
     * @param tableData 清单数据
     */
    private void dealDefaultEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, BaseBillPricecCalculationV3 tableData, EvaluationAccuracyServiceV3.AccuracyTool accuracy, AtomicInteger lastPageId, Set<Integer> idExist) {
        // Walks a page's rows from last to first. Each row with a bill item looks for its parent
        // row by the parent bill item id: first on the same page; then among the pages holding
        // that parent, sorted by id, at this page's pageNum; otherwise on the page stored in
        // lastPageId. A type-3 row under a type-2 parent is a rate row: its rate is added into the
        // parent and registered in rateItemMap. Other typed rows add their amounts to the parent,
        // to their collection row, and up the linkSumId chain.
        PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        ContractorV3 userColumn = tableData.userColumns;
        if (pageData != null && pageData.pageDatas != null) {
            for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                PageTreeData pageTreeData = pageData.pageDatas.get(i);
                BillItem_v3 valueBillitemV3 = tableData.billitemMap.get(pageTreeData.rId);
                // Only the presence of the isExtend key matters, not its value.
                boolean isExtend = pageTreeData.rowData.containsKey("isExtend") ? true : false;
                if (valueBillitemV3 != null) {
                    boolean isRate = false;
                    Object qty = pageTreeData.rowData.get("qty");
                    PageTreeData p = tableData.pageTreeDataMap.get(valueBillitemV3.getTbqpbillitemid(), pageTreeData.pageId);
                    if (p == null) {
                        Map<Integer, PageTreeData> pages = tableData.pageTreeDataMap.row(valueBillitemV3.getTbqpbillitemid());
                        if (pages != null && pages.size() > 0) {
                            // For example, if the parent appears on pages 40, 12 and 31, the
                            // sorted list is [12, 31, 40], so pageNum 1 picks page 31. A pageNum
                            // of 3 or more finds no parent at this step.
                            ArrayList<Integer> sort = com.google.common.collect.Lists.newArrayList(pages.keySet());
                            Collections.sort(sort);
                            if (pageData.pageNum < sort.size())
                                p = pages.get(sort.get(pageData.pageNum));
                        } else {
                            p = tableData.pageTreeDataMap.get(valueBillitemV3.getTbqpbillitemid(), lastPageId.get());
                        }
                    }
                    // lastPageId stores the page of the most recent row with a linkContinueId in
                    // this reverse walk, and it carries over across pages.
                    if (pageTreeData.linkContinueId != null) {
                        lastPageId.set(pageTreeData.pageId);
                    }
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    if (p != null) {
                        Byte ptype = (Byte) p.rowData.get("type");
                        boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
                        // Only a used type-2 parent becomes this row's linkSumId; otherwise
                        // linkSumId keeps whatever value it already had.
                        if (ptype != null && ptype == 2 && !isNotUsedItem) {
                            pageTreeData.linkSumId = p.id;
                            if (type != null && type == 3) {
                                // The parent collects its rate children here for
                                // initRateItemParentForEval.
                                if (Objects.isNull(tableData.rateItemMap.get(p.id.toString()))) {
                                    Set<String> ids = new HashSet<>();
                                    tableData.rateItemMap.put(p.id.toString(), ids);
                                }
                                tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());

                                // Rate rows take the parent's qty, and isRate keeps them out of
                                // the amount summing below.
                                qty = p.rowData.get("qty");
                                isRate = true;
                                PageTreeData pData = p;
                                boolean idIsExist = true;
                                // The flag is false for the first child seen of a given parent in
                                // the whole walk and true after that; sumAdjustnetrate receives it
                                // as finalIdIsExist.
                                if (!idExist.contains(pData.id)) {
                                    idIsExist = false;
                                    idExist.add(pData.id);
                                }
                                final boolean finalIdIsExist = idIsExist;
                                this.fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, ADJUST_NET_RATE, finalIdIsExist, accuracy);
                                // A quoted child marks its parent as quoted as well.
                                Integer quoted = (Integer) ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get(QUOTED);
                                if (quoted != null && quoted.intValue() == 1) {
                                    ((Map<String, Object>) pData.rowData.get(userColumn.index)).put(QUOTED, 1);
                                }
                            }
                        }
                    }
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    //判断调整率是否采用其他类型的默认为百分比的小数点位数
                    boolean otherDefaultAmount = false;
                    // pricetype 7 selects the percent formatting in dealEvalPercent and the
                    // sumEvaluationPABase path further down.
                    if (pricetype != null && pricetype == 7) {
                        otherDefaultAmount = true;
                    }
                    this.dealEvalPercent(pageTreeData, tableData.userColumns, accuracy, otherDefaultAmount);
                    // Only typed rows that are not rate rows carry amounts upward.
                    if (!isRate && type != null) {
                        if (p == null) {
                            // When no parent was found by bill item, the row's existing linkSumId
                            // target is used instead.
                            p = tableData.allPageTreeDataMap.get(pageTreeData.linkSumId);
                        }
                        PageTreeData pData = p;
                        JSONArray amountJSONArray = (JSONArray) pageTreeData.rowData.get(AMOUNT_EXTEND_KEY);
                        Object rateQty = qty;
                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        // Gives the row's user map the row's top-level extend key list when the
                        // user map has none yet.
                        if (null != amountJSONArray && amountJSONArray.size() > 0 && null == rowData.get(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY)) {
                            rowData.put(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY, amountJSONArray);
                        }
                        // fixedPriceSourceAmount on the root tree holds one map per user column.
                        // Each map is created on first use and shared by every page of the walk.
                        if (rootElementTree.fixedPriceSourceAmount == null) {
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }
                        Integer isSubItem = (Integer) pageTreeData.rowData.get("isSubItem");
                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)) {
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index, Maps.newHashMap());
                        }
                        // pricetype 7 rows are summed together with the row named by linkpaId,
                        // whose user map is created if missing. Without a linkpaId key, a
                        // throwaway empty map is passed; when the id names no row, null is passed.
                        if (pricetype != null && pricetype == 7) {
                            Map<String, Object> linkpaDataRowData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                final int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                                final PageTreeData linkpaData = tableData.allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map<String, Object>) linkpaData.rowData.get(userColumn.index);
                                    linkpaDataRowData = this.initRowDataIfNull(linkpaData, linkpaDataRowData, userColumn);
                                }
                            } else {
                                linkpaDataRowData = Maps.newHashMap();
                            }
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                pRowData = this.initRowDataIfNull(pData, pRowData, userColumn);
                                // The parent inherits the row's extend key list only if it does
                                // not already have one.
                                if (null != amountJSONArray && !pRowData.containsKey(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY)) {
                                    pRowData.put(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY, amountJSONArray);
                                }
                                this.fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, ADJUST_NET_AMOUNT, accuracy, isExtend);
                            } else {
                                this.fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, ADJUST_NET_AMOUNT, accuracy, isExtend);
                            }
                        } else {
                            // A billitemmode of 1 in the row's user map keeps the parent out of
                            // this base sum, which then runs with a null parent.
                            boolean sumItemParent = rowData.containsKey(BILL_ITEM_MODE) ? (1 == (int) rowData.get(BILL_ITEM_MODE) ? true : false) : false;
                            if (pData != null && !sumItemParent) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                pRowData = this.initRowDataIfNull(pData, pRowData, userColumn);
                                if (null != amountJSONArray && !pRowData.containsKey(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY)) {
                                    pRowData.put(BaseCalulationServiceV3.AMOUNT_EXTEND_KEY, amountJSONArray);
                                }
                                this.fileCacheServiceTool.sumEvaluationAdjustamountBase((Map<String, Object>) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), pRowData, rowData, pageTreeData.rowData, accuracy, ADJUST_NET_AMOUNT, isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            } else {
                                this.fileCacheServiceTool.sumEvaluationAdjustamountBase((Map<String, Object>) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), null, rowData, pageTreeData.rowData, accuracy, ADJUST_NET_AMOUNT, isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            }
                        }

                        // In a separate step, amounts are added into the parent when its type is
                        // set and is neither 1 nor 4, and the parent's top-level rowData does not
                        // have billitemmode 1. Because ptype is only non-null when p is non-null,
                        // pData is set whenever this branch runs.
                        Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                        boolean sumItemParent = false;
                        if (p != null) {
                            sumItemParent = p.rowData.containsKey(BILL_ITEM_MODE) ? (1 == (int) p.rowData.get(BILL_ITEM_MODE) ? true : false) : false;

                        }
                        if (ptype != null && ptype != 1 && ptype != 4 && !sumItemParent) {
                            Map<String, Object> currRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                            pRowData = this.initRowDataIfNull(pData, pRowData, userColumn);
                            this.fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, currRowData, accuracy, ADJUST_NET_AMOUNT, isExtend);
                        }

                        //汇总最终合价
                        PageTreeData linkCollectionIdTreeData = tableData.allPageTreeDataMap.get(pageTreeData.collectionId);
                        // Rows with a collectionId also add their amounts to that collection row.
                        if (linkCollectionIdTreeData != null) {
                            Map<String, Object> currRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) linkCollectionIdTreeData.rowData.get(userColumn.index);
                            pRowData = this.initRowDataIfNull(linkCollectionIdTreeData, pRowData, userColumn);
                            this.fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, currRowData, accuracy, ADJUST_NET_AMOUNT, isExtend);
                        }

                        int lastId = 0;
                        AtomicReference<PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                        //重新定位最终汇总行
                        if (pageTreeData.reportitemtype == 8) {
                            pageTreeData.linkSumId = linkCollectionIdTreeData.linkSumId;
                            p = tableData.allPageTreeDataMap.get(linkCollectionIdTreeData.linkSumId);
                        }
                        // Climbs the chain and adds the starting row's amounts at each step
                        // through dealEvaluationLoopSum. A row of type 1 or 4 is not summed; the
                        // climb jumps to the starting row's linkSumId target, and if that is the
                        // same row, the next check ends the loop. A row that links to itself also
                        // ends the loop.
                        while (p != null && p.id != lastId) {
                            lastId = p.id;
                            ptype = (Byte) p.rowData.get("type");
                            // A row with no type counts as summable, the same as any type other
                            // than 1 and 4.
                            if ((ptype != null && ptype != 1 && ptype != 4) || ptype == null) {
                                p = this.dealEvaluationLoopSum(tableData, p, pageTreeDataRef, tableData.allPageTreeDataMap, isExtend, accuracy);
                            } else {
                                p = tableData.allPageTreeDataMap.get(pageTreeData.linkSumId);
                            }
                            // A preamble row reached on the climb shows "-" in its amount and in
                            // linkpage, loses its link, and ends the climb.
                            if (null != p && p.ispreamble) {
                                Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(userColumn.index);
                                pRowData = this.initRowDataIfNull(p, pRowData, userColumn);
                                pRowData.put(ADJUST_NET_AMOUNT, "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId = 0;
                                p = null;
                            }
                        }
                    }
                }
                //不需其他传递的属性
                pageTreeData.rowData.remove("description");
                // description and remark are dropped from every row of the page, with or without a
                // bill item, after the sums. assemblyLineData has already read remarks from bill
                // items and detail rows.
                pageTreeData.rowData.remove("remark");
            }
        }
    }

    /**
     * For each entry of expandcolumns, sets secKey + "_" + expandcolumnid to "-"; each entry must
     * be a JSONObject. An expandcolumnid of 7 with secKey adjustnetamount writes
     * adjustnetamount_7. Without expandcolumns, nothing changes.
     */
    public void sumEvalFinalSummaryPreamble(PageTreeData pageTreeData, Map<String, Object> rowData, final String secKey) {

        JSONArray amountJSONArray = (JSONArray) pageTreeData.rowData.get("expandcolumns");
        JSONArray allAmount = new JSONArray();

        if (amountJSONArray != null) {
            amountJSONArray.forEach(expandcolumn -> {
                JSONObject obj = (JSONObject) expandcolumn;
                String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
                allAmount.add(finalExtendAmountKey);
            });

            for (int i = 0; i < allAmount.size(); i++) {
                String amountKey = (String) allAmount.get(i);
                rowData.put(amountKey, "-");
            }
        }
    }

    /**
     * Adds a row's extend columns into its collection row. The target inherits the row's key list
     * when it has none. When the row has a list and the two maps differ, the first visit (flag
     * false) removes every adjustnetamount_ key from the target. Each listed key then becomes the
     * target value plus the row value, with non-numeric values counted as 0.
     */
    public void sumEvaluationFinalSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, EvaluationAccuracyServiceV3.AccuracyTool accuracy, boolean isHaveCollectionAmount) {
        JSONArray amountJSONArray = (JSONArray) rowData.get(AMOUNT_EXTEND_KEY);
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get(AMOUNT_EXTEND_KEY);
        if (pAmountJSONArray == null) {
            pRowData.put(AMOUNT_EXTEND_KEY, amountJSONArray);
        }
        double value = 0d;
        //跳过自已
        if (null != amountJSONArray && pRowData != rowData) {
            Object pAmountExtend, amountExtend;
            //首次汇总时清除已有的扩展金额列
            if (!isHaveCollectionAmount) {
                com.google.common.collect.Lists.newArrayList(pRowData.keySet()).forEach(key -> {
                    if (key.contains(BaseCalulationServiceV3.ADJUST_NET_AMOUNT_)) {
                        pRowData.remove(key);
                    }
                });
            }
            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                amountExtend = pRowData.get(amountKey);
                pAmountExtend = rowData.get(amountKey);
                if (!DataUtil.isNumeric(pAmountExtend)) {
                    pAmountExtend = "0";
                }
                if (!DataUtil.isNumeric(amountExtend)) {
                    amountExtend = "0";
                }
                try {
                    value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                    // A zero total is stored as an empty string; any other total is formatted by
                    // the AMOUNT rule. Target "100" plus row "25.5" gives 125.5 formatted, and a
                    // missing target plus row "0" gives "". If the sum throws, the stack trace is
                    // printed and that key keeps its previous value, or stays removed.
                    pRowData.put(amountKey, value == 0d ? "" : accuracy.formatNumber(value, "AMOUNT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param pRowData  父级数据
     * @param rowData   当前数据
     * @param accuracy  金额精度
     * @param secKey    金额键名
     */
    public void sumEvaluationFinalSummaryAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, EvaluationAccuracyServiceV3.AccuracyTool accuracy, final String secKey,
                                                      List<FileCacheServiceV3Imp.FinalSummaryTemp> finalSummaryTemps,
                                                      String userIndex, final boolean isHavePAmount) {
        // Works in two stages. If the row has no extend list yet, the first stage builds one: it
        // removes the row's own adjustnetamount_ keys, then for each FinalSummaryTemp lists the
        // key secKey_finalExtendId and totals it in pRowData from the referenced collection rows.
        // On the first pass of dealFinalSummaySection, p is the row itself, so both maps are the
        // row's user map: the removal makes each total start from zero, and later passes find the
        // list and skip this stage.
        JSONArray amountJSONArray = (JSONArray) rowData.get(AMOUNT_EXTEND_KEY);

        if (amountJSONArray == null) {
            amountJSONArray = new JSONArray();
            rowData.put(AMOUNT_EXTEND_KEY, amountJSONArray);

            final JSONArray amountJSONArrayTemp = amountJSONArray;
            com.google.common.collect.Lists.newArrayList(rowData.keySet()).forEach(key -> {
                if (key.contains(BaseCalulationServiceV3.ADJUST_NET_AMOUNT_)) {
                    rowData.remove(key);
                }
            });

            for (FileCacheServiceV3Imp.FinalSummaryTemp finalSummaryTemp : finalSummaryTemps) {
                String finalExtendAmountKey = secKey + "_" + finalSummaryTemp.finalExtendId;
                amountJSONArrayTemp.add(finalExtendAmountKey);
                for (FileCacheServiceV3Imp.FinalSummarySubTemp finalSummarySubTemp : finalSummaryTemp.finalSummarySubTemps) {
                    double value1 = 0d;
                    // Each referenced collection row must carry a user map for userIndex.
                    final Map<String, Object> billCollectionRowData = (Map<String, Object>) finalSummarySubTemp.billCollection.rowData.get(userIndex);
                    Object amountExtend1 = null, pAmountExtend1 = null;
                    // A billExtendId of -1 reads the plain secKey amount; any other id reads
                    // secKey_id. For example, with finalExtendId 5, row 101 at -1 holding "200",
                    // and row 102 at extend 3 holding "50", adjustnetamount_5 becomes 250,
                    // formatted by the AMOUNT rule.
                    if (finalSummarySubTemp.billExtendId != -1) {
                        amountExtend1 = billCollectionRowData.get(secKey + "_" + finalSummarySubTemp.billExtendId);//需要一个前缀
                    } else {
                        amountExtend1 = billCollectionRowData.get(secKey);
                    }

                    pAmountExtend1 = pRowData.get(finalExtendAmountKey);

                    if (!DataUtil.isNumeric(pAmountExtend1)) {
                        pAmountExtend1 = "0";
                    }
                    if (!DataUtil.isNumeric(amountExtend1)) {
                        amountExtend1 = "0";
                    }
                    try {
                        value1 = accuracy.sum(String.valueOf(amountExtend1), String.valueOf(pAmountExtend1), "AMOUNT");
                        pRowData.put(finalExtendAmountKey, value1 == 0d ? "" : accuracy.formatNumber(value1, "AMOUNT"));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        // The second stage follows the same rules as
        // sumEvaluationFinalSummaryCollectionAdjustamount. The target inherits the key list if it
        // has none; on a separate target, each listed key is added in after the target's old
        // adjustnetamount_ keys are cleared on its first visit.
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get(AMOUNT_EXTEND_KEY);
        if (pAmountJSONArray == null) {
            pRowData.put(AMOUNT_EXTEND_KEY, amountJSONArray);
        }

        double value = 0d;
        //跳过自已
        if (null != amountJSONArray && pRowData != rowData) {
            Object pAmountExtend, amountExtend;
            //首次汇总时清除已有的扩展金额列
            if (!isHavePAmount) {
                com.google.common.collect.Lists.newArrayList(pRowData.keySet()).forEach(key -> {
                    if (key.contains(BaseCalulationServiceV3.ADJUST_NET_AMOUNT_)) {
                        pRowData.remove(key);
                    }
                });
            }


            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                amountExtend = pRowData.get(amountKey);
                pAmountExtend = rowData.get(amountKey);
                if (!DataUtil.isNumeric(pAmountExtend)) {
                    pAmountExtend = "0";
                }
                if (!DataUtil.isNumeric(amountExtend)) {
                    amountExtend = "0";
                }
                try {
                    value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                    pRowData.put(amountKey, value == 0d ? "" : accuracy.formatNumber(value, "AMOUNT"));
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Derives three column-header layouts for every page of a project and writes them to the headers
 * file in one save: a base layout of descriptive and quantity columns, and two per-user layouts
 * labelled "pte" and "(user)" with rate, amount and remark columns. Each page's column type is
 * turned into a group-name map that both kinds of layout consult. The user layouts come from a
 * dealer object that records amount and markup-rate columns during the scan and builds the header
 * when it reaches "remark", so only columns before "remark" shape it. Pages with non-empty
 * extendCols keep every amount column; others keep only the last.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.StaticResourceServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColTypeMap;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.EvaluationHeadersColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.GroupHeader;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageDataMap;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

import static com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.isPreliminary;
import static com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.isSummary;

@Service
public class EvaluationHeaderServiceV3Impl implements EvaluationHeaderServiceV3 {

    /**
     * Receives the finished headers, keyed by project id, once all pages have been processed.
     */
    private final StaticResourceServiceV3 staticResourceServiceV3;

    EvaluationHeaderServiceV3Impl(StaticResourceServiceV3 staticResourceServiceV3) {
        this.staticResourceServiceV3 = staticResourceServiceV3;
    }

    @Override
    public void calculateAndSave(int projectId,
                                 Map<Integer, ElementTree> elementTreeMap,
                                 PageDataMap pageDataMap,
                                 ColTypeMap colTypeMap) {
        // Starts empty and is filled in place by calculateNormalColTypes, so nothing is written
        // until every page has been handled.
        EvaluationHeadersColType headersColType = new EvaluationHeadersColType();
        // 普通的列
        calculateNormalColTypes(elementTreeMap, pageDataMap, colTypeMap, headersColType);
        // 保存到文件
        staticResourceServiceV3.saveHeadersFile(projectId, headersColType);
    }

    private void calculateNormalColTypes(Map<Integer, ElementTree> elementTreeMap,
                                         PageDataMap pageDataMap,
                                         ColTypeMap colTypeMap,
                                         EvaluationHeadersColType headersColType) {

        // Outer entries with no inner page list are skipped; each inner entry names the page whose
        // headers are computed.
        pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas == null) return;

            // Created per outer entry, so it only stops repeats of a page id within one entry; a
            // page id seen under two outer entries is computed again and its earlier headers are
            // replaced by put.
            Set<String> pageIdFlags = Sets.newHashSet();
            pageData.pageDatas.forEach(pageTreeData -> {
                String pageId = String.valueOf(pageTreeData.pageId);
                if (!pageIdFlags.contains(pageId)) {
                    pageIdFlags.add(pageId);

                    // Every page id must be present in colTypeMap; a missing one leaves
                    // pageColType null and the following call throws a NullPointerException.
                    ColType pageColType = colTypeMap.pageDatas.get(pageId);
                    Map<String, String> groupHeadersMap = getGroupHeaderMap(pageColType.groupHeaders, pageColType.colModel);

                    // Looked up with the outer entry's pageId, so all inner pages of one entry
                    // share this tree; it drives the summary and preliminary checks below.
                    ElementTree elementTree = elementTreeMap.get(pageData.pageId);
                    ColType base = calculateBaseHeader(pageColType, groupHeadersMap, elementTree);
                    headersColType.base.pageDatas.put(pageId, base);

                    // The pte and con layouts are built the same way and differ only in the label
                    // that prefixes each column, e.g. "pte.rate" versus "(user).rate".
                    ColType pte = calculatePteHeader(pageColType, groupHeadersMap, elementTree, "pte");
                    headersColType.pte.pageDatas.put(pageId, pte);

                    ColType con = calculateConHeader(pageColType, groupHeadersMap, elementTree, "(user)");
                    headersColType.con.pageDatas.put(pageId, con);
                }
            });
        });
    }

    /**
     * Keeps every visible column except amount, markup-rate and remark columns, and inserts trade
     * and element code after the description unless the page is a summary. Example: colModel
     * [description, qty, unit, amount, remark] with nothing hidden on a non-summary page gives
     * description, tradeCode, elementCode, qty, unit, and one group header starting at description
     * spanning 5 columns.
     */
    private ColType calculateBaseHeader(ColType pageColType,
                                        Map<String, String> groupHeadersMap,
                                        ElementTree elementTree) {

        ColType colType = createColType(pageColType);

        // Without a column model only the settings copied by createColType are returned.
        if (pageColType.colModel == null) return colType;

        boolean isExtend = pageColType.extendCols != null && (pageColType.extendCols.size() > 0);

        // One group header is reused for the whole scan and added to the result only when "remark"
        // is reached; a page with no remark column gets no group header.
        GroupHeader groupHeader = new GroupHeader();
        int numberOfColumns = 0;
        for (int i = 0; i < pageColType.colModel.size(); i++) {
            String colModel = pageColType.colModel.get(i);
            String colName = pageColType.colNames.get(i);

            // Reset on every column, so the header that is added always carries an empty name.
            groupHeader.name = "";

            if (Objects.equal(colModel, "description")) {
                if (pageColType.hideCols == null || (!pageColType.hideCols.contains(colModel))) {
                    if (groupHeader.startColumnName == null)
                        groupHeader.startColumnName = colModel;

                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
                // Trade and element code are added even when the description itself is hidden;
                // summary pages leave both out.
                boolean isSum = isSummary(elementTree);
                if (!isSum) {
                    colType.colModel.add("tradeCode");
                    colType.colNames.add("Trade Code");
                    numberOfColumns++;
                    colType.colModel.add("elementCode");
                    colType.colNames.add("Element Code");
                    numberOfColumns++;
                }
            } else if (Objects.equal(colModel, "remark")) {
                // The span counts only the visible columns added before remark; remark itself is
                // never added to the base layout.
                groupHeader.numberOfColumns = numberOfColumns;
                colType.groupHeaders.add(groupHeader);
            } else if (colModel.toLowerCase().contains("qty")) {
                if (pageColType.hideCols == null || (!pageColType.hideCols.contains(colModel))) {
                    if (isExtend) {
                        dealExtendQty(colType, colModel, groupHeadersMap);
                    }
                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
            } else if (colModel.toLowerCase().contains("amount") || colModel.toLowerCase().contains("markuprate")) {
            } else {
                // Reached only when the name matches none of description, remark, qty, amount or
                // markuprate; amount and markuprate columns fall into the empty branch above and
                // appear only in the user layouts.
                if (pageColType.hideCols == null || (!pageColType.hideCols.contains(colModel))) {
                    if (groupHeader.startColumnName == null)
                        groupHeader.startColumnName = colModel;

                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
            }
        }

        return colType;
    }

    /**
     * Scans the page columns once, feeding amount and markup-rate columns to the dealer and asking
     * it for the user header when remark is met; returns null when colModel is null or no remark
     * column exists, and if remark appears twice the later header wins.
     */
    private ColType calculatePteHeader(ColType pageColType,
                                       Map<String, String> groupHeadersMap,
                                       ElementTree elementTree,
                                       String contractorIndex) {

        ColType colType = null;

        boolean isExtend = pageColType.extendCols != null && (pageColType.extendCols.size() > 0);

        // Extend pages keep every amount column with its group name; the others keep only the last
        // amount column.
        DealUserHeader userHeader = null;
        if (isExtend)
            userHeader = new DealExtendUserHeader(pageColType);
        else
            userHeader = new DealNoExtendUserHeader(pageColType);

        if (pageColType.colModel != null) {
            for (int i = 0; i < pageColType.colModel.size(); i++) {
                String colModel = pageColType.colModel.get(i);
                String colName = pageColType.colNames.get(i);

                if (Objects.equal(colModel, "remark")) {
                    String index = contractorIndex;
                    UserColName pteColName = new UserColName(index, index, "", "", "", "");
                    // getUserHeader reads only the index and name fields; index prefixes every
                    // column model and names the top group header.
                    colType = userHeader.getUserHeader(pteColName, elementTree, groupHeadersMap);
                } else if (colModel.toLowerCase().contains("amount")) {
                    // The display name is passed as amountValue; the no-extend dealer uses it as
                    // header text, while the extend dealer stores only the index and reads names
                    // from the page later.
                    userHeader.dealAmount(i, colModel, colName);
                } else if (colModel.toLowerCase().contains("markuprate")) {
                    // A hidden markup-rate column removes the rate column from the user layout.
                    userHeader.dealMarkUpRate(pageColType, colModel);
                }
            }
        }
        return colType;
    }

    private ColType calculateConHeader(ColType pageColType,
                                       Map<String, String> groupHeadersMap,
                                       ElementTree elementTree,
                                       String contractorIndex) {
        // Same layout as pte; only the label differs.
        return calculatePteHeader(pageColType, groupHeadersMap, elementTree, contractorIndex);
    }

    private void dealExtendQty(ColType colType, String colModel, Map<String, String> groupHeadersMap) {
        // groupHeadersSec exists here because createColType creates it under the same non-empty
        // extendCols test that guards every call to this method.
        String name = groupHeadersMap.get(colModel);
        if (name != null) {
            GroupHeader groupHeaderSec = new GroupHeader();
            groupHeaderSec.startColumnName = colModel;
            groupHeaderSec.numberOfColumns = 1;
            groupHeaderSec.name = name;
            colType.groupHeadersSec.add(groupHeaderSec);
        }
    }

    // 得到分组头部
    private Map<String, String> getGroupHeaderMap(List<GroupHeader> groupHeaders, List<String> colModels) {
        // Maps each group's start column, and the column right after it, to the group's name.
        // Example: group {start qty, name Tender} over [description, qty, unit] maps both qty and
        // unit to Tender; a start column that is last maps alone, and a later group overwrites a
        // shared entry.
        Map<String, String> groupHeadersMap = Maps.newHashMap();
        if (groupHeaders != null) {
            groupHeaders.forEach(groupHeader -> {
                boolean isNext = false;
                for (String colModel : colModels) {
                    if (isNext) {
                        groupHeadersMap.put(colModel, groupHeader.name);
                        isNext = false;
                        break;
                    }
                    if (Objects.equal(groupHeader.startColumnName, colModel)) {
                        isNext = true;
                    }
                }
                // Added even when the start column does not occur in colModels.
                groupHeadersMap.put(groupHeader.startColumnName, groupHeader.name);
            });
        }
        return groupHeadersMap;
    }

    /**
     * Copies item ids, extend columns and hidden columns into fresh collections, so the result
     * does not share them with the page's column type.
     */
    private static ColType createColType(ColType pageColType) {
        ColType colType = ColType.createColType();
        if (pageColType.colItemIds != null)
            colType.colItemIds = Maps.newHashMap(pageColType.colItemIds);
        if (pageColType.extendCols != null)
            colType.extendCols = Maps.newHashMap(pageColType.extendCols);
        if (pageColType.hideCols != null)
            colType.hideCols = Sets.newHashSet(pageColType.hideCols);

        boolean isExtend = pageColType.extendCols != null && (pageColType.extendCols.size() > 0);
        // Only extend pages get a secondary-header list; dealExtendQty depends on it.
        if (isExtend) {
            colType.groupHeadersSec = Lists.newArrayList();
        }
        return colType;
    }

    //********************************************************************************************
    // 计算用户列的内部类
    //********************************************************************************************

    /**
     * 用户列基类
     */
    static class DealUserHeader {

        /**
         * Set once a hidden markup-rate column is seen; drops the rate column from the header.
         */
        protected boolean isRateHide;

        /**
         * The page's column type; indexes recorded by dealAmount point into its colModel and
         * colNames.
         */
        protected ColType pageColType;

        protected DealUserHeader(ColType pageColType) {
            isRateHide = false;
            this.pageColType = pageColType;
        }

        /**
         * 子类实现 处理amount
         */
        public void dealAmount(int index, String amountName, String amountValue) {
        }

        /**
         * 处理markupRate
         */
        public void dealMarkUpRate(ColType pageColType, String colModel) {
            // Only ever hides; a later visible markup-rate column does not bring the rate back.
            if (pageColType.hideCols != null)
                if (pageColType.hideCols.contains(colModel)) isRateHide = true;
        }

        /**
         * 子类实现 获得表头
         */
        public ColType getUserHeader(UserColName userColName,
                                     ElementTree elementTree,
                                     Map<String, String> groupHeadersMap) {
            // The base dealer builds nothing; the subclasses supply the layout.
            return null;
        }
    }

    /**
     * 带拓展字段的
     */
    static class DealExtendUserHeader extends DealUserHeader {
        /**
         * Positions of every amount column in the page's colModel, in scan order.
         */
        private List<Integer> colModelExtendIndex;

        public DealExtendUserHeader(ColType pageColType) {
            super(pageColType);
            this.colModelExtendIndex = Lists.newArrayList();
        }

        @Override
        public void dealAmount(int index, String amountName, String amountValue) {
            // Hidden columns are kept here too and filtered out when the header is built.
            colModelExtendIndex.add(index);
        }

        /**
         * Builds rate (unless hidden or preliminary), s, each visible amount column and remark,
         * all prefixed by the label, under one top group header. Example: label pte, visible
         * amount1 (group Base) and amount2, rate shown: pte.rate, pte.s, pte.amount1, pte.amount2,
         * pte.remark, a top header from pte.rate spanning 5, and secondary header Base over
         * pte.amount1.
         */
        @Override
        public ColType getUserHeader(UserColName userColName,
                                     ElementTree elementTree,
                                     Map<String, String> groupHeadersMap) {
            ColType colType = ColType.createColType();
            colType.groupHeadersSec = Lists.newArrayList();
            GroupHeader groupHeader = new GroupHeader();
            groupHeader.name = userColName.index;
            groupHeader.userName = userColName.name;
            colType.groupHeaders.add(groupHeader);
            // Counts visible amount columns with the same hidden test as the loops below, so the
            // span matches the columns actually added.
            int colModelExtendIndexSize = (int) colModelExtendIndex.stream()
                    .filter(idx -> pageColType.hideCols == null || !pageColType.hideCols.contains(pageColType.colModel.get(idx)))
                    .count();
            colModelExtendIndex.forEach(colModelExtend -> {
                String colModelName = pageColType.colModel.get(colModelExtend);
                if (pageColType.hideCols == null || (!pageColType.hideCols.contains(colModelName))) {
                    String name = groupHeadersMap.get(colModelName);
                    if (name != null) {
                        GroupHeader groupHeaderSec = new GroupHeader();
                        groupHeaderSec.startColumnName = userColName.index + "." + colModelName;
                        groupHeaderSec.numberOfColumns = 1;
                        groupHeaderSec.name = name;
                        colType.groupHeadersSec.add(groupHeaderSec);
                    }
                }
            });
            // Span covers rate, s, the amounts and remark: 3 plus the amount count, or 2 plus it
            // when rate is left out and the header starts at s.
            if (isRateHide == false && !isPreliminary(elementTree)) {
                colType.colModel.add(userColName.index + ".rate");
                colType.colNames.add("Rate");
                groupHeader.startColumnName = userColName.index + ".rate";
                groupHeader.numberOfColumns = 3 + colModelExtendIndexSize;
            } else {
                groupHeader.startColumnName = userColName.index + ".s";
                groupHeader.numberOfColumns = 2 + colModelExtendIndexSize;

            }
            // The s column always follows rate and carries an empty header text.
            colType.colModel.add(userColName.index + ".s");
            colType.colNames.add("");

            colModelExtendIndex.forEach(index -> {
                String colModelIndex = pageColType.colModel.get(index);
                if (pageColType.hideCols == null || (!pageColType.hideCols.contains(colModelIndex))) {
                    String colNameIndex = pageColType.colNames.get(index);
                    colType.colModel.add(userColName.index + "." + colModelIndex);
                    colType.colNames.add(colNameIndex);
                }
            });
            {
                // Remark always closes the layout, after the amount columns.
                colType.colModel.add(userColName.index + ".remark");
                colType.colNames.add("Remarks");
            }

            return colType;
        }
    }

    /**
     * 不带拓展字段的
     */
    static class DealNoExtendUserHeader extends DealUserHeader {
        /**
         * Only the last amount column seen is kept, since each dealAmount call overwrites these.
         */
        String amountName;
        String amountValue;

        public DealNoExtendUserHeader(ColType pageColType) {
            super(pageColType);
            amountName = null;
            amountValue = null;
        }

        @Override
        public void dealAmount(int index, String amountName, String amountValue) {
            this.amountName = amountName;
            this.amountValue = amountValue;
        }

        @Override
        public ColType getUserHeader(UserColName userColName,
                                     ElementTree elementTree,
                                     Map<String, String> groupHeadersMap) {
            ColType colType = ColType.createColType();
            GroupHeader groupHeader = new GroupHeader();
            groupHeader.name = userColName.index;
            groupHeader.userName = userColName.name;
            colType.groupHeaders.add(groupHeader);
            // Set to -1 when the kept amount column is hidden, which both shrinks the span and
            // drops the column below.
            int amountSize = 0;
            if (pageColType.hideCols != null)
                if (pageColType.hideCols.contains(amountName)) amountSize = -1;

            // Span covers rate, s, amount and remark: 4 with rate, 3 without, each minus 1 for a
            // hidden amount. Example: rate shown and amount visible gives pte.rate, pte.s,
            // pte.<amount>, pte.remark spanning 4.
            if (isRateHide == false && !isPreliminary(elementTree)) {
                colType.colModel.add(userColName.index + ".rate");
                colType.colNames.add("Rate");
                groupHeader.startColumnName = userColName.index + ".rate";
                groupHeader.numberOfColumns = 4 + amountSize;
            } else {
                groupHeader.startColumnName = userColName.index + ".s";
                groupHeader.numberOfColumns = 3 + amountSize;
            }

            colType.colModel.add(userColName.index + ".s");
            colType.colNames.add("");
            if (amountSize == 0) {
                colType.colModel.add(userColName.index + "." + amountName);
                colType.colNames.add(amountValue);
            }
            colType.colModel.add(userColName.index + ".remark");
            colType.colNames.add("Remarks");
            return colType;
        }
    }
}

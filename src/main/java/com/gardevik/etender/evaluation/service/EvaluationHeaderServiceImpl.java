/*
 * Builds the column headers for the evaluation grid of a project and saves them through
 * StaticResourceService. For each distinct page it makes three header sets: a base header of the
 * page's own columns, and two contractor headers labelled "pte" and "(user)". It first derives a
 * map from column model to group name, which both kinds of header use. A contractor header comes
 * from a DealUserHeader variant, chosen by whether the page has extend columns. That variant is
 * fed each amount and mark-up-rate column as colModel is scanned, and it builds its header when
 * the scan reaches "remark", so only columns met before "remark" shape the result.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColTypeMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.EvaluationHeadersColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.staticSourceData.StaticResourceService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Keeps no state between calls apart from the injected service; all working data lives in locals
 * and in a DealUserHeader created per contractor header.
 */
@Service
public class EvaluationHeaderServiceImpl implements EvaluationHeaderService {
    private final StaticResourceService staticResourceService;

    /**
     * Package-private constructor; Spring supplies the StaticResourceService through constructor
     * injection.
     */
    EvaluationHeaderServiceImpl(StaticResourceService staticResourceService) {
        this.staticResourceService = staticResourceService;
    }

    /**
     * Fills a fresh EvaluationHeadersColType for every page and saves it once at the end, so if
     * any page throws, for example because its ColType is missing, nothing is saved for the
     * project.
     */
    @Override
    public void calculateAndSave(int projectId, Map<Integer, ElementTree> elementTreeMap, PageDataMap pageDataMap, ColTypeMap colTypeMap) {
        EvaluationHeadersColType headersColType = new EvaluationHeadersColType();
        calculateNormalColTypes(elementTreeMap, pageDataMap, colTypeMap, headersColType);
        staticResourceService.saveHeadersFile(projectId, headersColType);
    }

    /**
     * Walks every PageData and its nested tree entries. The entry's pageId, as a string, keys both
     * the ColType lookup and the three output maps. A pageId missing from colTypeMap gives a
     * NullPointerException when its groupHeaders are read.
     */
    private void calculateNormalColTypes(Map<Integer, ElementTree> elementTreeMap, PageDataMap pageDataMap, ColTypeMap colTypeMap, EvaluationHeadersColType headersColType) {
        pageDataMap.pageDatas.values().forEach((pageData) -> {
            // Entries without a nested list add no headers.
            if (pageData.pageDatas != null) {
                // The seen set is reset for each outer PageData, so a pageId repeated under two
                // outer entries is computed again and overwrites the earlier result.
                Set<String> pageIdFlags = Sets.newHashSet();
                pageData.pageDatas.forEach(pageTreeData -> {
                    // Converted to a string because colTypeMap and the output maps are keyed by
                    // strings.
                    String pageId = String.valueOf(pageTreeData.pageId);
                    if (!pageIdFlags.contains(pageId)) {
                        pageIdFlags.add(pageId);
                        //基础Header
                        ColType pageColType = colTypeMap.pageDatas.get(pageId);
                        //group name map 获取每个group中所有的name
                        Map<String, String> groupHeadersMap = getGroupHeaderMap(pageColType.groupHeaders, pageColType.colModel);
                        // The element tree is looked up with the outer PageData's id, not the
                        // nested entry's pageId.
                        ElementTree elementTree = elementTreeMap.get(pageData.pageId);
                        ColType base = calculateBaseHeader(pageColType, groupHeadersMap, elementTree);
                        headersColType.base.pageDatas.put(pageId, base);
                        //calculate user header， contractors=user and pte
                        ColType pte = calculatePteHeader(pageColType, groupHeadersMap, elementTree, "pte");
                        // "pte" becomes the prefix of every contractor column model, e.g.
                        // "pte.rate", and the name of the contractor group header.
                        headersColType.pte.pageDatas.put(pageId, pte);
                        // Same computation as pte, differing only in the "(user)" label.
                        ColType con = calculateConHeader(pageColType, groupHeadersMap, elementTree, "(user)");
                        headersColType.con.pageDatas.put(pageId, con);
                    }
                });
            }
        });
    }

    /**
     * Copies the page's visible columns, leaving out those whose model contains "amount" or
     * "markuprate", since those go to the contractor headers. It adds tradeCode and elementCode
     * after description, and spans one group header over the columns kept before "remark".
     * Example: [bqCode, description, unit, qty, amount, remark] with nothing hidden on a
     * non-summary tree gives [bqCode, description, tradeCode, elementCode, unit, qty] and a group
     * from bqCode spanning 6.
     */
    private ColType calculateBaseHeader(ColType pageColType, Map<String, String> groupHeadersMap, ElementTree elementTree) {
        ColType colType = createColType(pageColType);
        // With no colModel, the copy is returned without any columns or group headers.
        if (pageColType.colModel == null) {
            return colType;
        }
        boolean isExtend = pageColType.extendCols != null && pageColType.extendCols.size() > 0;
        GroupHeader groupHeader = new GroupHeader();
        // Counts the columns added so far; the value held when "remark" is met becomes the group's
        // span.
        int numberOfColumns = 0;
        for (int i = 0; i < pageColType.colModel.size(); i++) {
            String colModel = pageColType.colModel.get(i);
            // colNames is read by the same index, so it must be at least as long as colModel.
            String colName = pageColType.colNames.get(i);
            // The single group header is reused, and its name is reset to "" on every pass, so it
            // always ends up unnamed.
            groupHeader.name = "";
            // The tradeCode and elementCode columns below are added even when description itself
            // is hidden.
            if (Objects.equal(colModel, "description")) {
                if (pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
                    if (groupHeader.startColumnName == null) {
                        groupHeader.startColumnName = colModel;
                    }
                    //description
                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
                // 汇总列根据树类型不显示TradeCode,ElementCode
                boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
                // Summary trees show neither code column.
                if (!isSum) {
                    colType.colModel.add("tradeCode");
                    colType.colNames.add("Trade Code");
                    numberOfColumns++;
                    colType.colModel.add("elementCode");
                    colType.colNames.add("Element Code");
                    numberOfColumns++;
                }
            } else if (Objects.equal(colModel, "remark")) {
                // Columns after "remark" are still added to colModel but are not counted in this
                // span; "remark" itself is never added as a column.
                groupHeader.numberOfColumns = numberOfColumns;
                //remark，存在group
                colType.groupHeaders.add(groupHeader);
            } else if (colModel.toLowerCase().contains("qty")) {
                // Qty columns, matched case-insensitively, count toward the span but never set the
                // group's start column.
                if (pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
                    if (isExtend) {
                        // On extend pages each named qty column also gets its own one-column
                        // second-tier header.
                        dealExtendQty(colType, colModel, groupHeadersMap);
                    }
                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
            } else if (!colModel.toLowerCase().contains("amount")
                    && !colModel.toLowerCase().contains("markuprate")) {
                // Any other visible column is kept, and the first such column (or description)
                // becomes the group's start.
                if (pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
                    if (groupHeader.startColumnName == null) {
                        groupHeader.startColumnName = colModel;
                    }
                    colType.colModel.add(colModel);
                    colType.colNames.add(colName);
                    numberOfColumns++;
                }
            }
        }
        return colType;
    }

    /**
     * Returns null when colModel is null or contains no "remark" column, because only the "remark"
     * branch builds the header. Amount or mark-up-rate columns after "remark" reach the
     * DealUserHeader only after the header is built, so they do not appear in it.
     */
    private ColType calculatePteHeader(ColType pageColType, Map<String, String> groupHeadersMap, ElementTree elementTree, String contractorIndex) {
        ColType colType = null;
        // Same extend test as createColType, so a page is handled as extend in both headers or in
        // neither.
        boolean isExtend = pageColType.extendCols != null && pageColType.extendCols.size() > 0;
        DealUserHeader userHeader = null;
        if (isExtend) {
            userHeader = new DealExtendUserHeader(pageColType);
        } else {
            userHeader = new DealNoExtendUserHeader(pageColType);
        }
        if (pageColType.colModel != null) {
            for (int i = 0; i < pageColType.colModel.size(); i++) {
                String colModel = pageColType.colModel.get(i);
                String colName = pageColType.colNames.get(i);
                if (Objects.equal(colModel, "remark")) {
                    // The label is passed as both of the first two constructor arguments and the
                    // rest are empty; the header code reads the index and name fields.
                    UserColName pteColName = new UserColName(contractorIndex,contractorIndex,"","","","");
                    colType = userHeader.getUserHeader(pteColName, elementTree, groupHeadersMap);
                } else if (colModel.toLowerCase().contains("amount")) {
                    userHeader.dealAmount(i, colModel, colName);
                } else if (colModel.toLowerCase().contains("markuprate")) {
                    userHeader.dealMarkUpRate(pageColType, colModel);
                }
            }
        }
        return colType;
    }

    /**
     * The only difference from the pte header is the label passed in.
     */
    private ColType calculateConHeader(ColType pageColType, Map<String, String> groupHeadersMap, ElementTree elementTree, String contractorIndex) {
        return calculatePteHeader(pageColType, groupHeadersMap, elementTree, contractorIndex);
    }

    /**
     * Adds a one-column second-tier header over a qty column that getGroupHeaderMap has named.
     * groupHeadersSec is not null here because it is only called on extend pages, for which
     * createColType created the list.
     */
    private void dealExtendQty(ColType colType, String colModel, Map<String, String> groupHeadersMap) {
        //获取name
        String name = groupHeadersMap.get(colModel);
        if (name != null) {
            GroupHeader groupHeaderSec = new GroupHeader();
            groupHeaderSec.startColumnName = colModel;
            groupHeaderSec.numberOfColumns = 1;//只包含自己
            groupHeaderSec.name = name;
            colType.groupHeadersSec.add(groupHeaderSec);
        }
    }

    /**
     * Maps each group's start column, and the column straight after it in colModels, to the
     * group's name. Example: group {start "qty1", name "Stage A"} with colModels [..., qty1,
     * amount1, ...] gives qty1→Stage A and amount1→Stage A. A later group sharing a key overwrites
     * an earlier one, and colModels must not be null when groups exist.
     */
    private Map<String, String> getGroupHeaderMap(List<GroupHeader> groupHeaders, List<String> colModels) {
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
                // The start column is mapped even when it does not occur in colModels.
                groupHeadersMap.put(groupHeader.startColumnName, groupHeader.name);
            });
        }
        return groupHeadersMap;
    }

    /**
     * Gives the output its own HashMap and HashSet copies of colItemIds, extendCols and hideCols,
     * so adding to them does not touch the page's collections; the elements are not copied. The
     * second-tier list exists only for extend pages.
     */
    private static ColType createColType(ColType pageColType) {
        ColType colType = ColType.createColType();
        if (pageColType.colItemIds != null){
            colType.colItemIds = Maps.newHashMap(pageColType.colItemIds);
        }
        if (pageColType.extendCols != null){
            colType.extendCols = Maps.newHashMap(pageColType.extendCols);
        }
        if (pageColType.hideCols != null){
            colType.hideCols = Sets.newHashSet(pageColType.hideCols);
        }
        boolean isExtend = pageColType.extendCols != null && pageColType.extendCols.size() > 0;
        if (isExtend) {
            colType.groupHeadersSec = Lists.newArrayList();
        }
        return colType;
    }

    /**
     * Base of the two contractor-header variants, made anew for each header. Here dealAmount does
     * nothing and getUserHeader returns null; the subclasses override both. isRateHide is the
     * state they share: once any mark-up-rate column is hidden it stays true, and the rate column
     * and the rate-based start are then dropped.
     */
    static class DealUserHeader {
        protected ColType pageColType;
        protected boolean isRateHide = false;

        protected DealUserHeader(ColType pageColType) {
            this.pageColType = pageColType;
        }

        public void dealAmount(int index, String amountName, String amountValue) {
        }

        public void dealMarkUpRate(ColType pageColType, String colModel) {
            if (pageColType.hideCols != null && pageColType.hideCols.contains(colModel)) {
                isRateHide = true;
            }
        }

        public ColType getUserHeader(UserColName userColName, ElementTree elementTree, Map<String, String> groupHeadersMap) {
            return null;
        }
    }

    /**
     * Extend-page variant. It records the position of every amount column and builds one quotation
     * column per visible amount, followed by one Difference/% pair per visible amount, numbered
     * from 1.
     */
    static class DealExtendUserHeader extends DealUserHeader {
        /**
         * Positions in pageColType.colModel, in scan order; hidden ones are kept here and skipped
         * when headers are built.
         */
        private List<Integer> colModelExtendIndex = Lists.newArrayList();

        public DealExtendUserHeader(ColType pageColType) {
            super(pageColType);
        }

        @Override
        public void dealAmount(int index, String amountName, String amountValue) {
            colModelExtendIndex.add(index);
        }

        @Override
        public ColType getUserHeader(UserColName userColName, ElementTree elementTree, Map<String, String> groupHeadersMap) {
            ColType colType = ColType.createColType();
            //已去除隐藏
            int colModelExtendIndexSize = (int) colModelExtendIndex.stream()
                    .filter(index -> pageColType.hideCols == null || !pageColType.hideCols.contains(pageColType.colModel.get(index)))
                    .count();
            // The count of visible amount columns feeds the group spans, so it must match what
            // dealColModelExtend adds.
            dealColModelExtend(userColName, elementTree, colType);
            dealGroupHeadersExtend(userColName, elementTree, groupHeadersMap, colType, colModelExtendIndexSize);
            return colType;
        }

        /**
         * Example with label pte, visible amount1 and amount2, rate shown and a non-preliminary
         * tree: pte.rate, pte.s, pte.amount1, pte.amount2, pte.remark, pte.Difference1, pte.%1,
         * pte.Difference2, pte.%2, which is 9 columns.
         */
        private void dealColModelExtend(UserColName userColName, ElementTree elementTree, ColType colType) {
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                colType.colModel.add(userColName.index + ".rate");
                colType.colNames.add("Rate");
            }
            colType.colModel.add(userColName.index + ".s");
            colType.colNames.add("");
            colModelExtendIndex.forEach(index1 -> {
                String colModelIndex1 = pageColType.colModel.get(index1);
                if (pageColType.hideCols == null || !pageColType.hideCols.contains(colModelIndex1)) {
                    String colNameIndex = pageColType.colNames.get(index1);
                    colType.colModel.add(userColName.index + "." + colModelIndex1);
                    colType.colNames.add(colNameIndex);
                }
            });
            colType.colModel.add(userColName.index + ".remark");
            colType.colNames.add("Remarks");
            // Suffixes count only visible amount columns, so they run 1, 2, … without gaps; the
            // Compare group below starts at Difference1.
            int indexDifference = 1;
            for (Integer index : colModelExtendIndex) {
                String colModelIndex = pageColType.colModel.get(index);
                if (pageColType.hideCols != null && pageColType.hideCols.contains(colModelIndex)) {
                    continue;
                }
                colType.colModel.add(userColName.index + ".Difference" + indexDifference);
                colType.colNames.add("Difference");
                colType.colModel.add(userColName.index + ".%" + indexDifference);
                colType.colNames.add("%");
                indexDifference++;
            }
        }

        /**
         * The top span is rate, s and remark plus n amounts plus 2n Difference/% columns, which is
         * 3+3n, or 2+3n without rate; for n=2 that is 9, matching the example above. On the second
         * tier, Quotation spans 3+n (5 for n=2) and "Compare with Benchmark" spans the 2n pair
         * columns.
         */
        private void dealGroupHeadersExtend(UserColName userColName, ElementTree elementTree,
                                            Map<String, String> groupHeadersMap, ColType colType, int colModelExtendIndexSize) {
            //design vendor group header
            GroupHeader groupHeader = new GroupHeader();
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                groupHeader.startColumnName = userColName.index + ".rate";
                // 3 = rate , s, remark
                groupHeader.numberOfColumns = 3 + colModelExtendIndexSize + (2 * colModelExtendIndexSize);
            } else {
                groupHeader.startColumnName = userColName.index + ".s";
                // 2 = s, remark
                groupHeader.numberOfColumns = 2 + colModelExtendIndexSize + (2 * colModelExtendIndexSize);
            }
            groupHeader.name = userColName.index;
            groupHeader.userName = userColName.name;
            colType.groupHeaders.add(groupHeader);
            // second GroupHeader
            colType.groupHeadersSec = Lists.newArrayList();
            GroupHeader groupHeaderSec = new GroupHeader();
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                groupHeaderSec.startColumnName = userColName.index + ".rate";
                groupHeaderSec.numberOfColumns = 3 + colModelExtendIndexSize;
            } else {
                groupHeaderSec.startColumnName = userColName.index + ".s";
                groupHeaderSec.numberOfColumns = 2 + colModelExtendIndexSize;
            }
            groupHeaderSec.name = "Quotation";
            colType.groupHeadersSec.add(groupHeaderSec);
            GroupHeader groupHeaderSecCompare = new GroupHeader();
            groupHeaderSecCompare.startColumnName = userColName.index + ".Difference1";
            groupHeaderSecCompare.numberOfColumns = 2 * colModelExtendIndexSize;
            groupHeaderSecCompare.name = "Compare with Benchmark";
            colType.groupHeadersSec.add(groupHeaderSecCompare);
            // colType.groupHeadersThird Quantity
            dealExtendThirdGroupHeader(userColName, groupHeadersMap, colType);
        }

        /**
         * Adds a third tier: a one-column header over each visible amount column that has a group
         * name, then a two-column header over each Difference/% pair. Here the pair suffix
         * advances only when a named header is added, so it counts named columns rather than all
         * visible ones.
         */
        private void dealExtendThirdGroupHeader(UserColName userColName, Map<String, String> groupHeadersMap, ColType colType) {
            // colType.groupHeadersThird Quantity
            colType.groupHeadersThird = Lists.newArrayList();
            for (Integer integer : colModelExtendIndex) {
                String colModelName = pageColType.colModel.get(integer);
                if (pageColType.hideCols != null && pageColType.hideCols.contains(colModelName)) {
                    continue;
                }
                String name = groupHeadersMap.get(colModelName);
                if (name != null) {
                    GroupHeader groupHeaderThird = new GroupHeader();
                    groupHeaderThird.startColumnName = userColName.index + "." + colModelName;
                    groupHeaderThird.numberOfColumns = 1;
                    groupHeaderThird.name = name;
                    colType.groupHeadersThird.add(groupHeaderThird);
                }
            }
            // colType.groupHeadersThird Difference
            int indexDifference = 1;
            for (Integer colModelExtend : colModelExtendIndex) {
                String colModelName = pageColType.colModel.get(colModelExtend);
                if (pageColType.hideCols != null && pageColType.hideCols.contains(colModelName)) {
                    continue;
                }
                String name = groupHeadersMap.get(colModelName);
                if (name != null) {
                    GroupHeader groupHeaderThirdDifference = new GroupHeader();
                    groupHeaderThirdDifference.startColumnName = userColName.index + ".Difference" + indexDifference;
                    groupHeaderThirdDifference.numberOfColumns = 2;
                    groupHeaderThirdDifference.name = name;
                    colType.groupHeadersThird.add(groupHeaderThirdDifference);
                    indexDifference++;
                }
            }
        }
    }

    /**
     * Variant for pages without extend columns. Only the last amount column seen is kept, because
     * each dealAmount call overwrites the fields.
     */
    static class DealNoExtendUserHeader extends DealUserHeader {
        /**
         * Stay null when the scan meets no amount column before "remark".
         */
        String amountName = null;
        String amountValue = null;

        public DealNoExtendUserHeader(ColType pageColType) {
            super(pageColType);
        }

        @Override
        public void dealAmount(int index, String amountName, String amountValue) {
            this.amountName = amountName;
            this.amountValue = amountValue;
        }

        @Override
        public ColType getUserHeader(UserColName userColName, ElementTree elementTree, Map<String, String> groupHeadersMap) {
            ColType colType = ColType.createColType();
            int amountSize = 0;
            // A hidden amount column gives -1, which drops the amount column and shrinks each span
            // that includes it by one.
            if (pageColType.hideCols != null && pageColType.hideCols.contains(amountName)) {
                amountSize = -1;
            }
            dealColModelNoExtend(userColName, elementTree, colType, amountSize);
            dealGroupHeadersNoExtend(userColName, elementTree, colType, amountSize);
            return colType;
        }

        /**
         * With rate shown, the top span is rate, s, amount, remark, Difference and %, which is 6,
         * or 5 when the amount is hidden; without rate it is 5 or 4. Quotation spans all but the
         * last two, and "Compare with Benchmark" spans those two.
         */
        private void dealGroupHeadersNoExtend(UserColName userColName, ElementTree elementTree, ColType colType, int amountSize) {
            //design vendor group header
            GroupHeader groupHeader = new GroupHeader();
            groupHeader.name = userColName.index;
            groupHeader.userName = userColName.name;
            // Added before its start and span are set; the fields set below still show in the list
            // because it holds this same object.
            colType.groupHeaders.add(groupHeader);
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                groupHeader.startColumnName = userColName.index + ".rate";
                // 4 = rate , s, amount, remark
                // 2 = Difference , %
                groupHeader.numberOfColumns = 4 + amountSize + 2;
            } else {
                groupHeader.startColumnName = userColName.index + ".s";
                groupHeader.numberOfColumns = 3 + amountSize + 2;
            }
            // second GroupHeader
            colType.groupHeadersSec = Lists.newArrayList();
            GroupHeader groupHeaderSecRate = new GroupHeader();
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                groupHeaderSecRate.startColumnName = userColName.index + ".rate";
                groupHeaderSecRate.numberOfColumns = 4 + amountSize;
            } else {
                groupHeaderSecRate.startColumnName = userColName.index + ".s";
                groupHeaderSecRate.numberOfColumns = 3 + amountSize;
            }
            groupHeaderSecRate.name = "Quotation";
            colType.groupHeadersSec.add(groupHeaderSecRate);
            GroupHeader groupHeaderSecCompare = new GroupHeader();
            groupHeaderSecCompare.startColumnName = userColName.index + ".Difference";
            groupHeaderSecCompare.numberOfColumns = 2;
            groupHeaderSecCompare.name = "Compare with Benchmark";
            colType.groupHeadersSec.add(groupHeaderSecCompare);
        }

        /**
         * Example with label pte, rate shown and amount visible: pte.rate, pte.s, pte.<amount
         * model>, pte.remark, pte.Difference, pte.%. The amount column takes the page's display
         * name for that column.
         */
        private void dealColModelNoExtend(UserColName userColName, ElementTree elementTree, ColType colType, int amountSize) {
            if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
                //rate
                colType.colModel.add(userColName.index + ".rate");
                colType.colNames.add("Rate");
            }
            //s
            colType.colModel.add(userColName.index + ".s");
            colType.colNames.add("");
            if (amountSize == 0) {
                //amount
                colType.colModel.add(userColName.index + "." + amountName);
                colType.colNames.add(amountValue);
            }
            //remark
            colType.colModel.add(userColName.index + ".remark");
            colType.colNames.add("Remarks");
            //Difference
            colType.colModel.add(userColName.index + ".Difference");
            colType.colNames.add("Difference");
            //%
            colType.colModel.add(userColName.index + ".%");
            colType.colNames.add("%");
        }
    }

}

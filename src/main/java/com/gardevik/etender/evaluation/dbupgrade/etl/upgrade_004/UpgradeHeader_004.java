/*
 * Upgrades a project's stored column headers to the version 4 layout, adding a Difference and %
 * column pair for each amount column plus a "Compare with Benchmark" header over those pairs. run
 * reads the two old header sets (pte and con), the report hide-column settings and the evaluation
 * tree, and flattens the tree into a map keyed by page id. It then rebuilds every page's ColType
 * through genNewColType and transformColType and writes the results as pteHeader.json and
 * conHeader.json. Finally, each round that is not logically deleted gets a hidden
 * benchmark-comparison entry in its order columns, through the two nested DAOs.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_004;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColTypeMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.dao.upgrade.JsonDBDao;
import com.gardevik.etender.evaluation.dbupgrade.JsonDbEtl;
import com.gardevik.etender.evaluation.dbupgrade.UpgradeCommonMethod;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.staticSourceData.ColHeaderHyper;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ColInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v4.MutiRounds_v4;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v4.OrderCols_v4;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@JsonDbEtl(version = 4)
public class UpgradeHeader_004 {

    /**
     * Matched case-insensitively anywhere inside a colModel entry; each matching entry counts as
     * one amount column that gets its own Difference and % pair.
     */
    private static final String AMOUNT = "amount";

    private static final String RATE = "rate";

    private static final String DIFFERENCE = "Difference";

    private static final String PERCENT = "%";

    private static final String MARKUPRATE = "markuprate";

    private static final String QUOTATION = "Quotation";

    private static final String COMPARE_WITH_BENCHMARK = "Compare with Benchmark";

    /**
     * Appended after the round id to build each round's database name, e.g. project 12 and round
     * id 3 give "12/3 round".
     */
    public static final String ROUND = " round";

    /**
     * Stored as mutiRoundId on the hidden column entry added to every round's order columns.
     */
    private static final int CURRENT_ROUND = 1;

    private final ColHeaderHyper colHeaderHyper;

    private final StaticFileHandle staticFileHandle;

    private final StorageService storageService;

    private final OrderCols_v4Dao orderColsDao;

    private final MutiRounds_v4Dao mutiRoundsDao;

    private final UpgradeCommonMethod upgradeCommonMethod;

    public UpgradeHeader_004(ColHeaderHyper colHeaderHyper, StaticFileHandle staticFileHandle, StorageService storageService,
                             OrderCols_v4Dao orderColsDao, MutiRounds_v4Dao mutiRoundsDao, UpgradeCommonMethod upgradeCommonMethod) {
        this.colHeaderHyper = colHeaderHyper;
        this.staticFileHandle = staticFileHandle;
        this.storageService = storageService;
        this.orderColsDao = orderColsDao;
        this.mutiRoundsDao = mutiRoundsDao;
        this.upgradeCommonMethod = upgradeCommonMethod;
    }

    /**
     * Both header sets are rebuilt from the same tree map and report settings, and the round
     * update runs only after both files are written. Failures surface as exceptions, so the method
     * either throws or returns true.
     */
    public boolean run(int projectId) throws Exception {
        //旧表头数据
        ColTypeMap pteColTypeOld = colHeaderHyper.getColTypeMap(staticFileHandle.getPteColData(projectId));
        ColTypeMap userColTypeOld = colHeaderHyper.getColTypeMap(staticFileHandle.getConColData(projectId));

        //旧数据的隐藏列信息(reportColType.hideCols )
        ColTypeMap reportColTypeMap = upgradeCommonMethod.getColTypeData(projectId);

        //旧目录树信息
        Map<String, ElementTree> elementTreeMap = Maps.newHashMap();
        // Fills the map in pre-order, so every page anywhere in the tree can be looked up by its
        // id.
        elementEvaluationTreeToMap(staticFileHandle.getTreeData(projectId), elementTreeMap);
        //新表头数据
        ColTypeMap pteColTypeNew = genNewColType(pteColTypeOld, elementTreeMap, reportColTypeMap);
        ColTypeMap userColTypeNew = genNewColType(userColTypeOld, elementTreeMap, reportColTypeMap);
        //生成静态文件
        storageFile(projectId, pteColTypeNew, "pteHeader");
        storageFile(projectId, userColTypeNew, "conHeader");
        //多轮次显示隐藏列
        upgradeShowHideCol(projectId);
        return true;
    }

    /**
     * Each source page gets a fresh ColType, so transformColType always starts from an empty
     * target. reportColTypeMap needs an entry for every page id, because transformColType reads
     * that entry's hideCols.
     */
    private ColTypeMap genNewColType(ColTypeMap pteColType, Map<String, ElementTree> elementTreeMap, ColTypeMap reportColTypeMap) {
        ColTypeMap target = new ColTypeMap();
        target.pageDatas = Maps.newHashMap();
        for (Map.Entry<String, ColType> ent : pteColType.pageDatas.entrySet()) {
            String pageId = ent.getKey();
            ColType s = ent.getValue();
            ColType t = target.pageDatas.get(pageId);
            if (t == null) {
                t = ColType.createColType();
                target.pageDatas.put(pageId, t);
            }
            //Report页面的cHeader信息
            ColType reportColType = reportColTypeMap.pageDatas.get(pageId);
            ElementTree elementTree = elementTreeMap.get(pageId);
            transformColType(s, t, reportColType, elementTree);
        }

        return target;
    }

    /**
     * 获取金额column数量
     */
    private int getAmountNumber(ColType source) {
        // Example: colModel ["b.s", "b.rate", "b.Amount", "b.totalAmount"] gives 2, because each
        // entry is lowercased before the search for "amount".
        int amountNum = 0;
        for (int colModelIndex = 0; colModelIndex < source.colModel.size(); colModelIndex++) {
            if (source.colModel.get(colModelIndex).toLowerCase().contains(AMOUNT)) {
                amountNum++;
            }
        }
        return amountNum;
    }

    /**
     * 转换ColModel/ColNames/GroupHeaders/GroupHeadersSec/GroupHeadersThird/colItemIds/extendCols/hideCols
     */
    private void transformColType(ColType source, ColType target, ColType reportColType, ElementTree elementTree) {
        //transform colModel & colNames
        int amountNum = getAmountNumber(source);
        //旧数据的隐藏列信息(reportColType.hideCols )是否包含markuprate
        boolean isRateHide = false;
        // When markuprate is hidden, the Quotation header must start one column later and span one
        // column fewer.
        if (reportColType.hideCols != null && reportColType.hideCols.contains(MARKUPRATE)) {
            isRateHide = true;
        }

        //获取userName(colModel首列的前缀)
        List<String> userIndex = Splitter.on(".").splitToList(source.colModel.get(0));
        // The text before the first dot of the first colModel entry, e.g. "bidder.s" gives
        // "bidder"; it prefixes every new column and header start. source.colModel must be
        // non-empty or get(0) throws.
        String userName = userIndex.get(0);
        transformColModel(source, target, amountNum, userName);
        transformColNames(source, target, amountNum);

        //transform groupHeaders name
        for (GroupHeader groupHeader : source.groupHeaders) {
            // The JSON round trip gives an independent copy, so widening it leaves the source
            // header unchanged.
            GroupHeader groupHeaderSource = JSON.parseObject(JSON.toJSONString(groupHeader), GroupHeader.class);

            int numberOfColumns = groupHeaderSource.numberOfColumns;
            // Each amount column adds two columns, e.g. a 5-column header over two amount columns
            // becomes 9.
            numberOfColumns = numberOfColumns + amountNum * 2;
            groupHeaderSource.numberOfColumns = numberOfColumns;
            target.groupHeaders.add(groupHeaderSource);
        }

        //transform groupHeadersSec
        if (target.groupHeadersSec == null) {
            target.groupHeadersSec = Lists.newArrayList();
        }
        // The target is fresh, so these two headers, Quotation then Compare with Benchmark, make
        // up its whole second level.
        target.groupHeadersSec.addAll(genGroupHeaderSec(elementTree, amountNum, isRateHide, userName));

        //transform groupHeadersThird
        if (source.groupHeadersSec != null) {
            if (target.groupHeadersThird == null) {
                target.groupHeadersThird = Lists.newArrayList();
            }
            target.groupHeadersThird.addAll(genGroupHeaderThird(source, userName));
        }

        //transform colItemIds
        if (source.colItemIds != null && target.colItemIds == null) {
            target.colItemIds = Maps.newHashMap(source.colItemIds);
        }
        //transform extendCols
        if (source.extendCols != null && target.extendCols == null) {
            target.extendCols = Maps.newHashMap(source.extendCols);
        }
        //transform hideCols
        if (source.hideCols != null && target.hideCols == null) {
            target.hideCols = Sets.newHashSet(source.hideCols);
        }
    }

    /**
     * GroupHeadersThird复制旧数据的groupHeadersSec,并为每一项新增一个差异groupHeader
     */
    private List<GroupHeader> genGroupHeaderThird(ColType source, String userName) {
        // The result lists copies of all old second-level headers first, followed by one
        // Difference header for each of them in the same order. Example: two old headers with
        // userName "b" and two amount columns give [copy0, copy1, "b.Difference1",
        // "b.Difference2"].
        List<GroupHeader> groupHeadersThirdLists = Lists.newArrayList();
        List<GroupHeader> groupHeadersDifference = Lists.newArrayList();
        List<GroupHeader> groupHeadersSec = source.groupHeadersSec;
        for (int i = 0; i < groupHeadersSec.size(); i++) {
            GroupHeader groupHeader = groupHeadersSec.get(i);
            GroupHeader groupHeaderOldSec = JSON.parseObject(JSON.toJSONString(groupHeader), GroupHeader.class);
            groupHeadersThirdLists.add(groupHeaderOldSec);
            GroupHeader groupHeaderDifference = new GroupHeader();
            groupHeaderDifference.mergeid = groupHeaderOldSec.mergeid;
            groupHeaderDifference.name = groupHeaderOldSec.name;
            groupHeaderDifference.numberOfColumns = 2;
            // The numbered suffix depends on the source's amount-column count, not on the header
            // count, which keeps the names in step with transformColModel.
            groupHeaderDifference.startColumnName = userName + "." + DIFFERENCE + (getAmountNumber(source) > 1 ? String.valueOf(i + 1) : "");
            groupHeadersDifference.add(groupHeaderDifference);
        }
        groupHeadersThirdLists.addAll(groupHeadersDifference);
        return groupHeadersThirdLists;
    }

    /**
     * 重新生成groupHeaderSec与差异groupHeaderSec,二者相关属性均不同.
     */
    private List<GroupHeader> genGroupHeaderSec(ElementTree elementTree, int amountNum, boolean isRateHide, String userName) {
        List<GroupHeader> groupHeaderSecLists = Lists.newArrayList();
        //生成groupHeaderSec
        GroupHeader groupHeaderSec = new GroupHeader();
        // Example with amountNum 1 and userName "b": a hidden rate or a preliminary page gives
        // start "b.s" over 3 columns, otherwise start "b.rate" over 4 columns.
        if (isRateHide || TenderProjectPageIndex.isPreliminary(elementTree)) {
            groupHeaderSec.startColumnName = userName + ".s";
            groupHeaderSec.numberOfColumns = 2 + amountNum;
        } else {
            groupHeaderSec.startColumnName = userName + "." + RATE;
            groupHeaderSec.numberOfColumns = 3 + amountNum;
        }
        groupHeaderSec.name = QUOTATION;//固定值
        groupHeaderSecLists.add(groupHeaderSec);
        //生成groupHeaderSec - compared
        String differenceName = amountNum > 1 ? ".Difference1" : ".Difference";
        GroupHeader groupHeaderSecCompare = new GroupHeader();
        groupHeaderSecCompare.startColumnName = userName + differenceName;
        groupHeaderSecCompare.numberOfColumns = 2 * amountNum;//(差异1 / 差异2) +(%1 /%2)
        groupHeaderSecCompare.name = COMPARE_WITH_BENCHMARK;
        groupHeaderSecLists.add(groupHeaderSecCompare);
        return groupHeaderSecLists;
    }

    /**
     * colNames复制旧数据并新增(差异/%)
     */
    private void transformColNames(ColType source, ColType target, int amountNum) {
        // Names and colModel each grow by 2 × amountNum entries in the same order, so the two
        // lists stay parallel.
        for (String colName : source.colNames) {
            target.colNames.add(colName);
        }
        for (int differenceIndex = 0; differenceIndex < amountNum; differenceIndex++) {
            target.colNames.add(DIFFERENCE);
            target.colNames.add(PERCENT);
        }
    }

    /**
     * colModel复制旧数据并新增(差异/%)
     */
    private void transformColModel(ColType source, ColType target, int amountNum, String userName) {
        for (String colModel : source.colModel) {
            target.colModel.add(colModel);
        }
        // Example with userName "b": two amount columns append b.Difference1, b.%1, b.Difference2,
        // b.%2; one appends b.Difference, b.%; zero appends nothing.
        if (amountNum > 1) {
            for (int differenceIndex = 1; differenceIndex <= amountNum; differenceIndex++) {
                target.colModel.add(userName + "." + DIFFERENCE + differenceIndex);
                target.colModel.add(userName + "." + PERCENT + differenceIndex);
            }
        } else if (amountNum == 1) {
            target.colModel.add(userName + "." + DIFFERENCE);
            target.colModel.add(userName + "." + PERCENT);
        }
    }

    public void storageFile(int projectId, Object staticData, String fileName) throws Exception {

        // The file is created as fileName.json inside the project's static file directory and then
        // filled by staticFileHandle.
        String targetDir = staticFileHandle.getStaticFilePath(projectId);
        File file = storageService.createFile(fileName + ".json", targetDir);
        staticFileHandle.storageFileByDir(staticData, fileName, targetDir, file);
    }

    @Service
    static class OrderCols_v4Dao extends JsonDBDao<OrderCols_v4> {
        public OrderCols_v4Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class MutiRounds_v4Dao extends JsonDBDao<MutiRounds_v4> {
        public MutiRounds_v4Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    private void upgradeShowHideCol(int projectId) {
        // Called before any database switch, so it reads from whichever database is selected when
        // the method is entered.
        List<MutiRounds_v4> mutiRoundsAll = mutiRoundsDao.findAll();
        for (int mutiId = 0; mutiId < mutiRoundsAll.size(); mutiId++) {
            if (!mutiRoundsAll.get(mutiId).getLogicdelete()) {
                // Each subsequent DAO call in this iteration works on the round's own database,
                // e.g. "12/3 round".
                JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsAll.get(mutiId).getId() + ROUND);
                // Each round's database must hold an order-columns record with a non-null colInfos
                // list, since both are used without checks.
                OrderCols_v4 orderCols = orderColsDao.findOne();
                List<ColInfo> colInfos = orderCols.colInfos;
                ColInfo colInfo = new ColInfo();
                colInfo.show = false;
                colInfo.colName = COMPARE_WITH_BENCHMARK;
                colInfo.mutiRoundId = CURRENT_ROUND;// 默认隐藏
                // The entry is added to the loaded list in place, which is what the save below
                // writes back.
                colInfos.add(colInfo);
                orderColsDao.save(orderCols);
            }
        }
    }

    /**
     * 生成ElementEvaluationTree 转换成 Map的数据结构
     */
    private void elementEvaluationTreeToMap(ElementTree elementTree, Map<String, ElementTree> elementTreeMap) {
        // A null tree adds nothing, which leaves every page without a tree entry. Keys use the
        // id's string form so that the pageId strings of pageDatas can match them.
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id + "", elementTree);
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap);
                }
            }
        }
    }
}

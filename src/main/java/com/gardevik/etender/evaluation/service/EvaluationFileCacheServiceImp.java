package com.gardevik.etender.evaluation.service;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.base.Objects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final StorageService storageService;
    private final LoadingCache<Integer, FileCache> projectFileCache;
    private final RemovalListener<Integer, FileCache> projectRemovalListener;
    private final CacheLoader<Integer, FileCache> projectCacheLoader;
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;
    private final EvaluationBillItemManageService billItemManageService;
    private final EvaluationAccuracyService tenderAccuracyService;
    private final ProjectDao projectDao;
    public static final String NO_QUOTED_SYMBOL = "-";
    @Autowired
    private EvaluationSortConfigService tenderEvaluationSortConfigService;

    public LoadingCache<Integer, FileCache> getProjectFileCache() {
        return projectFileCache;
    }

    public EvaluationFileCacheServiceImp(StorageService storageService, EvaluationFileCacheServiceTool fileCacheServiceTool, EvaluationBillItemManageService billItemManageService, EvaluationAccuracyService tenderAccuracyService, ProjectDao projectDao) {
        this.storageService = storageService;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.billItemManageService = billItemManageService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.projectDao = projectDao;
        this.projectRemovalListener = new RemovalListener<Integer, FileCache>() {
            @Override
            public void onRemoval(RemovalNotification<Integer, FileCache> notification) {
                log.info(notification.getKey() + " was removed, cause is " + notification.getCause());
                try {
                    fileCacheServiceTool.removeFileCache(notification.getValue());
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            }
        };
        this.projectCacheLoader = new CacheLoader<Integer, FileCache>() {
            @Override
            public FileCache load(Integer key) throws Exception {
                return loadProjectCache(key);
            }
        };

        this.projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);
    }

    private FileCache loadProjectCache(Object key) throws NumberFormatException, IOException {
        return loadProjectFileCache(Integer.valueOf(String.valueOf(key)));
    }

    private FileCache loadSubMissionProjectFileCache(Project project, boolean isExcel) throws IOException {
        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();
        FileCache fileCache = FileCache.createInstance();
        JsonDBThreadLocal.switchDb(String.valueOf(project.getId()));
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getId());
        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        //载入投标数据
        EvaluationProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(project.getId());
        if (tenderProjectPageIndex != null) {
            TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
            TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
            TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;
            FileCache.TenderTableData tableData = new FileCache.TenderTableData();
            tableData.colTypeMap = colTypeMap;
            tableData.pageDataMap = pageDataMap;
            tableData.rootPageId = String.valueOf(elementTree.pageId);
            tableData.isExcel = isExcel;
            tableData.rateItemMap = Maps.newHashMap();
            rateItemMapData = tableData.rateItemMap;
            ets.add(elementTree);
            das.add(tableData);
        }
        File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        if (elementTreeFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
            jsonFileWriter.writeArrayOnce(ets);
            fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
            sourceList.add(elementTreeFile);
        }
        File dataLevelTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        if (dataLevelTreeFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
            jsonFileWriter.writeArrayOnce(das);
            fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
            sourceList.add(dataLevelTreeFile);
        }
        File subProjectFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        if (subProjectFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
            JSONObject config = new JSONObject();
            config.put("accuracy", accuracy);
            config.put("areatype", project.getAreaType());
            config.put("sumtype", project.getSumType());
            jsonFileWriter.writeObjectOnce(config);
            sourceList.add(subProjectFile);
        }
        File rateItemInfoFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        if (rateItemInfoFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(rateItemInfoFile);
            jsonFileWriter.writeObjectOnce(rateItemMapData);
            sourceList.add(rateItemInfoFile);
        }
        File zipFile = storageService.createFilePath(ObjectId.id() + ".zip", "file-cache-dir");
        if (zipFile != null) {
            storageService.zipFile(sourceList, zipFile);
            fileCache.zipPath = zipFile.getAbsolutePath();
        }
        return fileCache;
    }

    private List<Object> loadExcelProjectFileCache(Project project) throws IOException {
        List<Object> das = Lists.newArrayList();
        JsonDBThreadLocal.switchDb(String.valueOf(project.getId()));
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getId());
        //载入投标数据
        EvaluationProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(project.getId());
        if (tenderProjectPageIndex != null) {
            TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
            TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
            TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;
            FileCache.TenderTableData tableData = new FileCache.TenderTableData();
            tableData.colTypeMap = colTypeMap;
            tableData.pageDataMap = pageDataMap;
            tableData.rootPageId = String.valueOf(elementTree.pageId);
            tableData.rateItemMap = Maps.newHashMap();
            switch (TBQProjectAreaType.getAreaType(project.getAreaType())) {
                case INA: {
                    loadYNEvaluationSubProjectDataTable(project, elementTree, tableData, accuracy, project.getSumType());
                    break;
                }
                default:
                    loadDefaultEvaluationSubProjectDataTable(project, elementTree, tableData, accuracy);
                    break;
            }
            das.add(elementTree);
            das.add(tableData);
        }
        return das;
    }

    private void loadYNEvaluationSubProjectDataTable(Project project, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy, int sumType) {
        List<Billitem> billitems = Lists.newArrayList();
        List<UserDetailRowData> details = Lists.newArrayList();
        List<User> users = Lists.newArrayList();
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        Set<Integer> deleteElementIds = Sets.newHashSet();
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        Set<String> pageIdFlags = Sets.newHashSet();
        Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
        Map<Integer, Billitem> billitemMap = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        Set<Integer> elementAddendumflags = Sets.newHashSet();
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        Map<Integer, Set<Integer>> elementTreeMapList = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        List<TenderProjectPageIndex.ElementTree> finalSumarryList = Lists.newArrayList();

        fileCacheServiceTool.loadYNEvaluationData(project, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap, detailTreeTable);
        fileCacheServiceTool.evaluationbillItemListToMap(billitemMap, billitems, deleteBillItemIds);
        if (tableData.pageDataMap.pageDatas == null) {
            return;
        }

        if (elementTree != null) {
            elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList, finalSumarryList);
            setPreamble(elementTree, false);
        }
        billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, tableData.userColumns, elementTreeMapList);
        Map<String, TenderProjectPageIndex.ColType> colTypeMapTmp = Maps.newHashMap();
        Map<Integer, Integer> subTotalSumarryMap = Maps.newHashMap();
        Map<Integer, List<Integer>> extendFilter = Maps.newHashMap();
        colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();
                pageData.pageDatas.forEach(pageTreeData -> {
                    if (fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                        removes.add(pageTreeData);
                    } else {
                        Billitem billitem = billitemMap.get(pageTreeData.rId);
                        TenderProjectPageIndex.ColType pageColType = null;
                        String pageId = String.valueOf(pageTreeData.pageId);
                        int pageType = elementTreeMap.get(pageData.pageId).pageType;
                        pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                        if (!pageIdFlags.contains(pageId)) {
                            pageColType = changePageColTypeToEvaluationYN(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
                            tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                            pageIdFlags.add(pageId);
                        }
                        if (billitem != null) {
                            pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                        }
                        allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                        pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForYNTenderEvaluation(pageTreeData, billitem, elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
                        if (Objects.equal(pageTreeData.reportitemtype, 28)) {
                            subTotalSumarryMap.put(pageTreeData.linkSumId, pageTreeData.id);
                            int billitemid = (int) pageTreeData.rowData.get("billitemid");
                            List<Integer> values = extendFilter.get(billitemid);
                            if (values == null) {
                                values = Lists.newArrayList();
                                extendFilter.put(billitemid, values);
                            }
                            values.add(pageTreeData.id);
                        }
                    }
                    if (pageTreeData != null && pageTreeData.ispreamble) {
                        pageTreeData.rowData.put("adjustnetamount", NO_QUOTED_SYMBOL);
                    }
                });
                if (removes.size() > 0) removes.forEach(remove -> pageData.pageDatas.remove(remove));
            }
        });
        if (elementTree != null) {
            tableData.aiDatas = Lists.newArrayList();
            int levelIndex = -1;
            elementYNEvaluationTreeToMap(tableData.pageDataMap, elementTree, elementTreeMap, allPageTreeDataMap, tableData.aiDatas, sumType, subTotalSumarryMap, extendFilter, levelIndex, elementTree);
        }
        AtomicInteger lastPageId = new AtomicInteger(0);
        Set<Integer> idExist = Sets.newHashSet();
        Map<Integer, Set<Integer>> linkIdMap = Maps.newHashMap();
        Map<Integer, Set<Integer>> collectionIdMap = Maps.newHashMap();
        loopYNEvaluationSumElementTree(elementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
        initRateItemParentForEval(tableData, allPageTreeDataMap);
        dealYNEvaluationSumIsRight(tableData, linkIdMap, collectionIdMap, allPageTreeDataMap, accuracy);
        dealYNAIData(allPageTreeDataMap, tableData, sumType);
        dealFinalSummaySection(tableData, finalSumarryList, allPageTreeDataMap, accuracy);//处理投标汇总
        if (tableData.aiDatas != null && tableData.aiDatas.size() > 1 && !java.util.Objects.isNull(tableData.evaluationSortConfig) && tableData.evaluationSortConfig.getOrderModel() != OrderConfig.TIME_MODEL) {
            fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);
            SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
            List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
            TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
            rootData.rowData.putAll(rootRowData.rowData);
            SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
            UserColName pte = tableData.userColumns.get(0);
            pte.indexShowName = pte.index;
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, tableData.evaluationSortConfig.getOrderModel(), true);
            fileCacheServiceTool.filterShowCont(project, userColumns);
            userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.getOrderModel());
            int length = userColumns.size();
            for (int i = 0; i < length; i++) {
                userColumns.get(i).indexShowName = "C" + (i + 1);
            }
            rootData.rowData.clear();
            rootData.rowData.put("collectionIds", rootDataIds);
            userColumns.add(0, pte);
            tableData.userColumns = userColumns;
            tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);
            sortPageColType(tableData, elementTreeMap, true);
        } else {
            SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
            List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
            if (rootDataIds != null) {
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                rootData.rowData.putAll(rootRowData.rowData);
            }
            SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.DESC_MODEL, true);
            int length = tableData.userColumns.size();
            for (int i = 0; i < length; i++) {
                UserColName userColNameTmp = tableData.userColumns.get(i);
                if (i == 0) {
                    userColNameTmp.indexShowName = userColNameTmp.index;
                } else userColNameTmp.indexShowName = "C" + i;
                if (Objects.equal(userColNameTmp.index, "pte")) continue;
                UserColName uc;
                Iterator<UserColName> iterator = userColumns.iterator();
                while (iterator.hasNext()) {
                    uc = iterator.next();
                    if (Objects.equal(userColNameTmp.index, uc.index)) {
                        userColNameTmp.rank = uc.rank;
                        userColNameTmp.sumary = uc.sumary;
                        break;
                    }
                }
            }
            rootData.rowData.clear();
            rootData.rowData.put("collectionIds", rootDataIds);
        }
        if (java.util.Objects.isNull(tableData.evaluationSortConfig)) {
            tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getId());
        }
        tableData.evaluationSortConfig.userColumns = tableData.userColumns;
        tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);
        dealAiCoType(tableData);
        if (tableData.evaluationConfig.isNeedInit()) {
        }
    }

    private void sortOthersPageData(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap) {
        for (TenderProjectPageIndex.PageData pageData : tableData.pageDataMap.pageDatas.values()) {
            if (pageData.pageDatas == null || pageData.pageDatas.size() <= 0) continue;
            TenderProjectPageIndex.ElementTree elementTree = elementTreeMap.get(pageData.pageDatas.get(0).pageId);
            int size = pageData.pageDatas.size() - 1;
            if (TenderProjectPageIndex.isBillItem(elementTree)) {
                Map<String, List<TenderProjectPageIndex.PageTreeData>> pageDataMap = initPageDataMap(tableData.userColumns);
                List<TenderProjectPageIndex.PageTreeData> tmpData = new ArrayList<>();
                boolean hasOthers = false;
                for (int i = 0; i < pageData.pageDatas.size(); i++) {
                    TenderProjectPageIndex.PageTreeData treeData = pageData.pageDatas.get(i);
                    if (treeData.rowData.containsKey("sn")) {
                        String snStr = (String) treeData.rowData.get("sn");
                        if (snStr.contains(":")) {
                            hasOthers = true;
                            String indexKey = snStr.split(":")[0];
                            if (pageDataMap.containsKey(indexKey)) {
                                pageDataMap.get(indexKey).add(treeData);
                            }
                        } else {
                            if (hasOthers) {
                                for (UserColName userColumn : tableData.userColumns) {
                                    if (Objects.equal(userColumn.index, "pte")) {
                                        tmpData.addAll(pageDataMap.get("pte"));
                                        continue;
                                    }
                                    String userId = userColumn.userId;
                                    List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                                    if (tmp.size() > 0) tmpData.addAll(tmp);
                                }
                                pageDataMap = initPageDataMap(tableData.userColumns);
                                hasOthers = false;
                            }
                            pageDataMap.get("pte").add(treeData);
                        }
                    } else if (size != i) {
                        pageDataMap.get("pte").add(treeData);
                    }
                    if (i == size) {
                        for (UserColName userColumn : tableData.userColumns) {
                            if (Objects.equal(userColumn.index, "pte")) {
                                tmpData.addAll(pageDataMap.get("pte"));
                                continue;
                            }
                            String userId = userColumn.userId;
                            List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                            if (tmp.size() > 0) tmpData.addAll(tmp);
                        }
                        tmpData.add(treeData);
                    }
                }
                pageData.pageDatas = tmpData;
            }

        }
    }
}

package com.gardevik.etender.evaluation.service;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService.AccuracyTool;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Row data is kept in raw Object maps and cast on every read, which is why unchecked and rawtypes
 * warnings are suppressed for the whole class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

    private final Logger log = LoggerFactory.getLogger(getClass());
    // Creates file paths under the "file-cache-dir" area and zips lists of files; the loader uses
    // it for all four JSON files and the archive.
    private final StorageService storageService;
    // Maps a project id to the FileCache describing that project's files on disk; built once in
    // the constructor from the listener and loader below.
    private final LoadingCache<Integer, FileCache> projectFileCache;
    // Runs when an entry leaves the cache for any cause, so that the files written for it can be
    // removed.
    private final RemovalListener<Integer, FileCache> projectRemovalListener;
    // Runs on a cache miss; whatever it throws reaches callers of get() wrapped in an
    // ExecutionException.
    private final CacheLoader<Integer, FileCache> projectCacheLoader;
    // Does most of the per-row work: loading evaluation data, converting bill items to row maps,
    // summing amounts and removing cache files.
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;
    private final EvaluationBillItemManageService billItemManageService;
    private final EvaluationAccuracyService tenderAccuracyService;
    private final ProjectDao projectDao;
    // Placeholder put into an amount cell in place of a number; the INA pipeline writes it into
    // preamble rows.
    public static final String NO_QUOTED_SYMBOL = "-";
    // Field-injected, so unlike the constructor arguments it is not yet set while the constructor
    // runs; only the table-building methods use it.
    @Autowired
    private EvaluationSortConfigService tenderEvaluationSortConfigService;

    // Exposes the cache itself so that other beans can read or invalidate entries directly.
    public LoadingCache<Integer, FileCache> getProjectFileCache() {
        return projectFileCache;
    }

    // Constructor injection of the collaborators, followed by wiring the removal listener and
    // loader into a new cache; the cache is usable as soon as construction ends.
    public EvaluationFileCacheServiceImp(StorageService storageService, EvaluationFileCacheServiceTool fileCacheServiceTool, EvaluationBillItemManageService billItemManageService, EvaluationAccuracyService tenderAccuracyService, ProjectDao projectDao) {
        this.storageService = storageService;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.billItemManageService = billItemManageService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.projectDao = projectDao;
        // The listener receives the evicted FileCache so that the tool can remove what it points
        // to.
        this.projectRemovalListener = new RemovalListener<Integer, FileCache>() {
            @Override
            public void onRemoval(RemovalNotification<Integer, FileCache> notification) {
                // Logs the key together with the RemovalCause, so that explicit invalidation can
                // be told apart from size- or time-based eviction in the logs.
                log.info(notification.getKey() + " was removed, cause is " + notification.getCause());
                try {
                    // A failure to remove the files is logged and swallowed, so the entry still
                    // leaves the cache and any leftover files stay on disk.
                    fileCacheServiceTool.removeFileCache(notification.getValue());
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            }
        };
        // Delegates to loadProjectCache, so that the cache and direct callers build entries
        // through the same path.
        this.projectCacheLoader = new CacheLoader<Integer, FileCache>() {
            @Override
            public FileCache load(Integer key) throws Exception {
                return loadProjectCache(key);
            }
        };

        // The eviction policy is set inside CacheIniter, not here; this class only supplies the
        // listener and loader.
        this.projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);
    }

    // Round-trips the key through a String to get an Integer; a key whose text is not an integer
    // would raise NumberFormatException here.
    private FileCache loadProjectCache(Object key) throws NumberFormatException, IOException {
        return loadProjectFileCache(Integer.valueOf(String.valueOf(key)));
    }

    // Writes up to four JSON files and a zip of them for one project, recording their absolute
    // paths on a new FileCache; the isExcel flag is copied onto the table data.
    private FileCache loadSubMissionProjectFileCache(Project project, boolean isExcel) throws IOException {
        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();
        // The paths on this object are the only record of where the files live; the removal
        // listener later receives this same object.
        FileCache fileCache = FileCache.createInstance();
        // Points the thread-local JSON store at this project's id before the accuracy and
        // tender-index lookups that follow.
        JsonDBThreadLocal.switchDb(String.valueOf(project.getId()));
        EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getId());
        // Starts out as an empty map, so the rate-item file is still written, as "{}", when no
        // tender index exists.
        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        //载入投标数据
        EvaluationProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(project.getId());
        // With no tender index, ets and das stay empty and the first two files are written as
        // empty arrays.
        if (tenderProjectPageIndex != null) {
            TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
            TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
            TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;
            FileCache.TenderTableData tableData = new FileCache.TenderTableData();
            tableData.colTypeMap = colTypeMap;
            tableData.pageDataMap = pageDataMap;
            // The root page id is kept as text because the table data keys its page maps by String
            // page ids.
            tableData.rootPageId = String.valueOf(elementTree.pageId);
            tableData.isExcel = isExcel;
            tableData.rateItemMap = Maps.newHashMap();
            // Aliases the table's own map, so that what is written later is whatever that map
            // holds at write time; nothing in this method adds to it.
            rateItemMapData = tableData.rateItemMap;
            ets.add(elementTree);
            das.add(tableData);
        }
        // Each file gets a fresh ObjectId name, so repeated loads for the same project never
        // overwrite one another.
        File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        // createFilePath may return null; the step is then skipped and the matching path on
        // fileCache stays unset.
        if (elementTreeFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
            // The element tree is written as a one-element JSON array, so a reader indexes it the
            // same way as the table-data array.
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
        // The config file records accuracy, area type and sum type; its path is not kept on
        // fileCache, so it reaches readers only inside the zip.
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
        // Holds the rate-item map as a single JSON object; it is the last entry in sourceList and
        // so is zipped last.
        File rateItemInfoFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
        if (rateItemInfoFile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(rateItemInfoFile);
            jsonFileWriter.writeObjectOnce(rateItemMapData);
            sourceList.add(rateItemInfoFile);
        }
        // Zips whatever files were created, in the order element tree, table data, config, rate
        // items; files whose paths came back null are left out.
        File zipFile = storageService.createFilePath(ObjectId.id() + ".zip", "file-cache-dir");
        if (zipFile != null) {
            storageService.zipFile(sourceList, zipFile);
            fileCache.zipPath = zipFile.getAbsolutePath();
        }
        // The returned FileCache can have any of its paths unset when the storage service returned
        // no path for that file.
        return fileCache;
    }

    // Builds an in-memory table for export and returns [elementTree, tableData] when a tender
    // index exists, or an empty list otherwise; loadExcelData relies on that order.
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
            // Projects with the INA area type get the INA pipeline, which also needs the project's
            // sum type; every other area type goes through the default pipeline.
            switch (TBQProjectAreaType.getAreaType(project.getAreaType())) {
                case INA: {
                    loadYNEvaluationSubProjectDataTable(project, elementTree, tableData, accuracy, project.getSumType());
                    break;
                }
                default:
                    loadDefaultEvaluationSubProjectDataTable(project, elementTree, tableData, accuracy);
                    break;
            }
            // The element tree is added first and the table data second; loadExcelData casts by
            // position.
            das.add(elementTree);
            das.add(tableData);
        }
        return das;
    }

    // INA pipeline: it fills tableData in place with converted rows, INA column layouts,
    // aggregated amounts, checked sums, analysis rows and bidder ranks, and then saves the sort
    // configuration.
    private void loadYNEvaluationSubProjectDataTable(Project project, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy, int sumType) {
        List<Billitem> billitems = Lists.newArrayList();
        List<UserDetailRowData> details = Lists.newArrayList();
        List<User> users = Lists.newArrayList();
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        Set<Integer> deleteElementIds = Sets.newHashSet();
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        Set<String> pageIdFlags = Sets.newHashSet();
        // Keyed by an integer key and a String key, it holds each user's detail row data per bill
        // item; it is filled by the tool and read when rows are converted.
        Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
        Map<Integer, Billitem> billitemMap = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        Set<Integer> elementAddendumflags = Sets.newHashSet();
        // Keyed by tbqbillitemid and page id, it lets a child row find its parent row on the same
        // page during aggregation.
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        // Maps a top-level element id to the ids of the pages beneath it, filled by
        // elementEvaluationTreeToMap and passed to updateEvaluationSubProjectTreeIndex.
        Map<Integer, Set<Integer>> elementTreeMapList = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        // Collects the element-tree pages whose page type is a final collection;
        // dealFinalSummaySection processes them after all other sums are done.
        List<TenderProjectPageIndex.ElementTree> finalSumarryList = Lists.newArrayList();

        // The empty collections above are handed to the tool to fill; billitems, detailTreeTable
        // and the tableData fields read below are used after this call.
        fileCacheServiceTool.loadYNEvaluationData(project, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap, detailTreeTable);
        // Builds billitemMap from billitems with deleteBillItemIds passed along; rows later find
        // their bill item by pageTreeData.rId.
        fileCacheServiceTool.evaluationbillItemListToMap(billitemMap, billitems, deleteBillItemIds);
        // Without page data nothing else runs, so aiDatas, the column layouts and the sort
        // configuration stay as the loader left them.
        if (tableData.pageDataMap.pageDatas == null) {
            return;
        }

        if (elementTree != null) {
            // Must come before the row loop, which reads
            // elementTreeMap.get(pageData.pageId).pageType; a page missing from the tree would
            // fail there.
            elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList, finalSumarryList);
            // Pushes the preamble flag down the tree, so that rows and analysis nodes under a
            // preamble section can be tested on their own node.
            setPreamble(elementTree, false);
        }
        // Passes the page data, user columns and per-top-level page grouping to the bill item
        // service.
        billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, tableData.userColumns, elementTreeMapList);
        Map<String, TenderProjectPageIndex.ColType> colTypeMapTmp = Maps.newHashMap();
        Map<Integer, Integer> subTotalSumarryMap = Maps.newHashMap();
        Map<Integer, List<Integer>> extendFilter = Maps.newHashMap();
        // Snapshots the original column layouts before the loop rewrites them; the sort branch
        // restores this snapshot so that sortPageColType rebuilds from the originals rather than
        // from layouts already rebuilt.
        colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();
                pageData.pageDatas.forEach(pageTreeData -> {
                    // Rows the tool flags are gathered and removed after the inner forEach, since
                    // removing from the list while iterating it would throw
                    // ConcurrentModificationException.
                    if (fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                        removes.add(pageTreeData);
                    } else {
                        Billitem billitem = billitemMap.get(pageTreeData.rId);
                        TenderProjectPageIndex.ColType pageColType = null;
                        String pageId = String.valueOf(pageTreeData.pageId);
                        // pageType comes from the page's element node, while the layout key below
                        // comes from the row's own pageId.
                        int pageType = elementTreeMap.get(pageData.pageId).pageType;
                        pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                        // pageIdFlags ensures a page's layout is converted once, however many rows
                        // the page has; converting twice would nest user blocks inside user
                        // blocks.
                        if (!pageIdFlags.contains(pageId)) {
                            pageColType = changePageColTypeToEvaluationYN(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
                            tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                            pageIdFlags.add(pageId);
                        }
                        // Rows without a known bill item are not indexed here, so they cannot be
                        // found as a parent later.
                        if (billitem != null) {
                            pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                        }
                        // Every row kept is indexed by id; linkSumId, collectionId and
                        // collection-id lookups in later steps all resolve through this map.
                        allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                        // rowData is replaced by the tool's result, so later steps read the
                        // converted per-user maps, not the raw row.
                        pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForYNTenderEvaluation(pageTreeData, billitem, elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
                        // Type-28 rows are grouped for subtotal levels: their linkSumId target
                        // points back to the row, and their ids are grouped by billitemid. For
                        // example, rows 7 and 9 with billitemid 55 give extendFilter {55: [7, 9]}.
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
                    // Also runs for rows just marked for removal, so a removed preamble row still
                    // gets the placeholder in its rowData.
                    if (pageTreeData != null && pageTreeData.ispreamble) {
                        pageTreeData.rowData.put("adjustnetamount", NO_QUOTED_SYMBOL);
                    }
                });
                // Removal happens after the pass over the page, as the comment above on rows the
                // tool flags explains.
                if (removes.size() > 0) removes.forEach(remove -> pageData.pageDatas.remove(remove));
            }
        });
        if (elementTree != null) {
            tableData.aiDatas = Lists.newArrayList();
            // The root node is emitted at level -1 and its children at level 0; dealYNAIData later
            // resets the root to level 0 when it moves it.
            int levelIndex = -1;
            elementYNEvaluationTreeToMap(tableData.pageDataMap, elementTree, elementTreeMap, allPageTreeDataMap, tableData.aiDatas, sumType, subTotalSumarryMap, extendFilter, levelIndex, elementTree);
        }
        // lastPageId, idExist, linkIdMap and collectionIdMap span the whole tree walk and are not
        // reset between pages.
        AtomicInteger lastPageId = new AtomicInteger(0);
        Set<Integer> idExist = Sets.newHashSet();
        Map<Integer, Set<Integer>> linkIdMap = Maps.newHashMap();
        Map<Integer, Set<Integer>> collectionIdMap = Maps.newHashMap();
        // Aggregation runs bottom-up and fills rateItemMap, linkIdMap and collectionIdMap, which
        // the next three steps read, so it must run first.
        loopYNEvaluationSumElementTree(elementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
        // Needs the rate children gathered during aggregation to derive the parents' rate symbols.
        initRateItemParentForEval(tableData, allPageTreeDataMap);
        // Rechecks totals against the link and collection relations recorded during aggregation; a
        // sum computed before aggregation ended would be incomplete.
        dealYNEvaluationSumIsRight(tableData, linkIdMap, collectionIdMap, allPageTreeDataMap, accuracy);
        // After this call the root analysis node sits second to last and the rank row last; the
        // index arithmetic below depends on that.
        dealYNAIData(allPageTreeDataMap, tableData, sumType);
        // Final summary rows are processed after the section totals they draw on are complete.
        dealFinalSummaySection(tableData, finalSumarryList, allPageTreeDataMap, accuracy);//处理投标汇总
        // The sort path runs only when there are at least two analysis rows, a sort configuration
        // exists and its order model is not TIME_MODEL; otherwise the existing column order is
        // kept.
        if (tableData.aiDatas != null && tableData.aiDatas.size() > 1 && !java.util.Objects.isNull(tableData.evaluationSortConfig) && tableData.evaluationSortConfig.getOrderModel() != OrderConfig.TIME_MODEL) {
            fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);
            // The root node's collection row is merged into it for the moment, so that
            // sortUserColName can read each bidder's total from the root's rowData.
            SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
            List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
            // The first collection id of the root stands for the project total.
            TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
            rootData.rowData.putAll(rootRowData.rowData);
            SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
            // The first column is taken to be the pte column; it is kept out of ranking and put
            // back at the front afterwards.
            UserColName pte = tableData.userColumns.get(0);
            pte.indexShowName = pte.index;
            // Ranks the bidders and makes sure the rank row has a per-bidder map; the returned
            // list holds the same UserColName objects as tableData.
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, tableData.evaluationSortConfig.getOrderModel(), true);
            // The tool filters the ranked list for this project; the list is then sorted again, so
            // that ranks and positions cover only the columns that remain.
            fileCacheServiceTool.filterShowCont(project, userColumns);
            userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.getOrderModel());
            int length = userColumns.size();
            // Display names follow the new order: the first listed bidder becomes C1, the next C2,
            // and so on.
            for (int i = 0; i < length; i++) {
                userColumns.get(i).indexShowName = "C" + (i + 1);
            }
            // Puts the root node back to holding only its collectionIds, undoing the merge above.
            rootData.rowData.clear();
            rootData.rowData.put("collectionIds", rootDataIds);
            // pte goes back to index 0, which the later layout and header code expect.
            userColumns.add(0, pte);
            tableData.userColumns = userColumns;
            // Restores the original layouts and rebuilds every page with the new bidder order.
            tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);
            sortPageColType(tableData, elementTreeMap, true);
        } else {
            // Keeps the existing column order but still computes ranks and totals, in descending
            // order, for display.
            SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
            List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
            // A root node without collectionIds gets no merge, and bidders keep the totals already
            // stored on them.
            if (rootDataIds != null) {
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                rootData.rowData.putAll(rootRowData.rowData);
            }
            SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
            // Ranking runs with DESC_MODEL on a separate list, so that only rank and sumary are
            // copied back and the column order is left alone.
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.DESC_MODEL, true);
            int length = tableData.userColumns.size();
            for (int i = 0; i < length; i++) {
                UserColName userColNameTmp = tableData.userColumns.get(i);
                // Position 0, taken to be pte, shows its index as its name; the others show C plus
                // their position. For example, [pte, u1, u2] shows as pte, C1, C2.
                if (i == 0) {
                    userColNameTmp.indexShowName = userColNameTmp.index;
                } else userColNameTmp.indexShowName = "C" + i;
                if (Objects.equal(userColNameTmp.index, "pte")) continue;
                UserColName uc;
                Iterator<UserColName> iterator = userColumns.iterator();
                while (iterator.hasNext()) {
                    uc = iterator.next();
                    // Ranks are matched by column index, so a bidder is found whatever its place
                    // in the ranked list.
                    if (Objects.equal(userColNameTmp.index, uc.index)) {
                        userColNameTmp.rank = uc.rank;
                        userColNameTmp.sumary = uc.sumary;
                        break;
                    }
                }
            }
            // As in the sort path, the merged totals are removed and only collectionIds stay on
            // the root node.
            rootData.rowData.clear();
            rootData.rowData.put("collectionIds", rootDataIds);
        }
        // A project without a sort configuration gets one created, so that the save below has
        // something to store the column order on.
        if (java.util.Objects.isNull(tableData.evaluationSortConfig)) {
            tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getId());
        }
        // Stores the final column list, including pte at the front, on the configuration before
        // saving it.
        tableData.evaluationSortConfig.userColumns = tableData.userColumns;
        tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);
        // Must come after the display names are assigned, since the analysis header text is built
        // from indexShowName.
        dealAiCoType(tableData);
        if (tableData.evaluationConfig.isNeedInit()) {
        }
    }

    // On bill-item pages, groups runs of per-bidder rows, whose sn reads "key:...", by bidder in
    // column order, and places them before the next plain sn row.
    private void sortOthersPageData(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap) {
        for (TenderProjectPageIndex.PageData pageData : tableData.pageDataMap.pageDatas.values()) {
            // Pages with no rows are skipped; the element node is looked up from the first row's
            // pageId.
            if (pageData.pageDatas == null || pageData.pageDatas.size() <= 0) continue;
            // Only bill-item pages are regrouped; other pages keep their row order.
            TenderProjectPageIndex.ElementTree elementTree = elementTreeMap.get(pageData.pageDatas.get(0).pageId);
            // size is the index of the last row, which is handled separately at the end of the
            // loop.
            int size = pageData.pageDatas.size() - 1;
            if (TenderProjectPageIndex.isBillItem(elementTree)) {
                // One bucket for pte and one per bidder column, keyed by userId; the sn prefix
                // must match a userId to land in a bucket.
                Map<String, List<TenderProjectPageIndex.PageTreeData>> pageDataMap = initPageDataMap(tableData.userColumns);
                List<TenderProjectPageIndex.PageTreeData> tmpData = new ArrayList<>();
                boolean hasOthers = false;
                for (int i = 0; i < pageData.pageDatas.size(); i++) {
                    TenderProjectPageIndex.PageTreeData treeData = pageData.pageDatas.get(i);
                    if (treeData.rowData.containsKey("sn")) {
                        String snStr = (String) treeData.rowData.get("sn");
                        // A colon marks a per-bidder row; its prefix picks the bucket, and setting
                        // hasOthers makes the next plain row flush the buckets first.
                        if (snStr.contains(":")) {
                            hasOthers = true;
                            String indexKey = snStr.split(":")[0];
                            // A prefix that matches no bucket drops the row from the rebuilt list.
                            if (pageDataMap.containsKey(indexKey)) {
                                pageDataMap.get(indexKey).add(treeData);
                            }
                        } else {
                            // Buckets are emptied in column order, pte first when pte is the first
                            // column. For example, with columns [pte, u1, u2], rows A "1", B
                            // "u2:1", C "u1:1", D "2" come out as A, C, B, and then D starts a new
                            // pte bucket.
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
                            // A plain row opens the next group in the pte bucket.
                            pageDataMap.get("pte").add(treeData);
                        }
                    } else if (size != i) {
                        pageDataMap.get("pte").add(treeData);
                    }
                    // The last row flushes the remaining buckets and is then appended, so it ends
                    // the rebuilt list.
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
                // The page's row list is replaced by the regrouped list.
                pageData.pageDatas = tmpData;
            }

        }
    }

	// Default pipeline. It works like the INA one but converts rows with the default converter,
	// applies item breakdowns, runs no sum check, reorders per-bidder rows and records the
	// project's usergid.
	private void loadDefaultEvaluationSubProjectDataTable(Project project, ElementTree elementTree, TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy){
		List<Billitem> billitems = Lists.newArrayList();
		List<UserDetailRowData> details = Lists.newArrayList();
		List<User> users = Lists.newArrayList();
		Set<Integer> billItemChangeIds = Sets.newHashSet();
		Set<Integer> deleteElementIds = Sets.newHashSet();
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		Map<String,String> usersIndexUserIdMap = Maps.newHashMap();
		Set<Integer> deviceTypes = Sets.newHashSet();
		//用户对于每个billItem的明细数据
		Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
		Map<Integer, Billitem> billitemMap = Maps.newHashMap();
		//处理后的树形结构数据
		Map<Integer, ElementTree> elementTreeMap = Maps.newHashMap();
		//collection的type
		Set<Integer> elementAddendumflags = Sets.newHashSet();
		// tbqbillitemid=>pageId=>collection
		Table<Integer, Integer, PageTreeData> pageTreeDataMap = HashBasedTable.create();
		Map<Integer,Set<Integer>> elementTreeMapList = Maps.newHashMap();
		// id -> PageTreeData
		Map<Integer,PageTreeData> allPageTreeDataMap = Maps.newHashMap();
		// 最终汇总
		List<ElementTree> finalSumarryList = Lists.newArrayList();

		// 加载数据
		fileCacheServiceTool.loadDefaultEvaluationData(project, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap,  detailTreeTable);

		// billItem 对象map 过滤掉删除的
		fileCacheServiceTool.evaluationbillItemListToMap(billitemMap,billitems,deleteBillItemIds);
		// The tool fills the empty collections before this point; without page data, no layouts,
		// analysis rows or ranks are built.
		if (tableData.pageDataMap.pageDatas == null){
			return;
		}
		// 处理树形结构数据
		if(elementTree != null) {
			// Fills elementTreeMap, the page groups and finalSumarryList before any rows are
			// converted.
			elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList,finalSumarryList);

			// Marks whole preamble subtrees, as in the INA pipeline.
			setPreamble(elementTree,false);
		}
		// 重置eval子项目信息

		billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, tableData.userColumns,  elementTreeMapList);

		// Saved so that the sort branch can reset layouts before rebuilding them with the new
		// bidder order.
		HashMap<String, ColType> colTypeMapTmp = new HashMap<>();
		colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);

		// Same per-row pass as the INA pipeline, except that layouts are not converted while rows
		// are read.
		tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
						if (pageData.pageDatas == null)
							return;

							Set<PageTreeData> removes = Sets.newHashSet();

							pageData.pageDatas.forEach(pageTreeData -> {

								// Flagged rows are removed after the page's rows have been read.
								if(fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
									removes.add(pageTreeData);
								}else {
									Billitem billitem = billitemMap.get(pageTreeData.rId);

									ColType pageColType = null;
									String pageId = String.valueOf(pageTreeData.pageId);
									// The page's current layout is handed to the converter as it
									// stands.
									pageColType = tableData.colTypeMap.pageDatas.get(pageId);
									if (billitem != null){
										pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
									}
									allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
									// The row's rowData is replaced by the default converter's
									// per-bidder maps.
									pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForDefaultTenderEvaluation(pageTreeData, billitem,  elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
								}

								// Preamble rows get "-" as their amount, the same text as
								// NO_QUOTED_SYMBOL.
								if(pageTreeData != null && pageTreeData.ispreamble){
									pageTreeData.rowData.put("adjustnetamount", "-");
								}

							});

							// Removed after the iteration to avoid changing the list while
							// iterating it.
							if(removes.size()>0) {
								removes.forEach(remove->{
									pageData.pageDatas.remove(remove);

								});
							}
				});

		if(elementTree != null){

			// Analysis rows are built only when a tree exists; the ranking code below reads
			// aiDatas whichever branch runs.
			tableData.aiDatas = Lists.newArrayList();
			int levelIndex = -1;
			// The root is emitted at level -1, as in the INA pipeline.
			elementDefaultEvaluationTreeToMap(elementTree,elementTreeMap, allPageTreeDataMap,levelIndex,tableData.aiDatas);
		}

		// One slot per page number holds the last unused breakdown row seen on that page; page
		// numbers of 100 or more fall outside this list.
		List<PageTreeData> breakDowns = initBreaks();

		AtomicInteger lastPageId = new AtomicInteger(0);

		Set<Integer> idExist = Sets.newHashSet();
		// Breakdown rates are copied into parent rows before the sums run, so that aggregation
		// sees the rates that were filled in.
		loopEvaluationElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns, tableData.userColumns);

		// Walks pages from last to first, pushing each row's amounts into its parent and
		// collection rows.
		loopDefaultEvaluationSumElementTree(elementTree,elementTree,tableData,billitemMap,pageTreeDataMap,
				allPageTreeDataMap,accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,elementAddendumflags,
				lastPageId, idExist);

		// Runs after the sums, once rateItemMap holds the rate children found during aggregation.
		initRateItemParentForEval(tableData,allPageTreeDataMap);

		// Fills page numbers, moves the root to second to last as "Final Summary" and appends the
		// rank row.
		dealDefaultAIData(allPageTreeDataMap,tableData);

		// Final-summary rows draw on the section totals computed above.
		dealFinalSummaySection(tableData, finalSumarryList,allPageTreeDataMap, accuracy);

		// Same condition as the INA pipeline: at least two analysis rows, a sort configuration,
		// and an order model other than TIME_MODEL.
		if(tableData.aiDatas!=null && tableData.aiDatas.size()>1&&!java.util.Objects.isNull(tableData.evaluationSortConfig)&&tableData.evaluationSortConfig.getOrderModel()!=OrderConfig.TIME_MODEL) {

			fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);

			DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size()-2);
			List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");

			// Borrows the first collection row's per-bidder totals so that they can be ranked.
			PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));

			rootData.rowData.putAll(rootRowData.rowData);

			DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size()-1);

			// Column 0 is treated as pte and is put back at the front after ranking.
			UserColName pte = tableData.userColumns.get(0);
			pte.indexShowName = pte.index;
			// Ranks by adjustnetamount, since isYN is false here.
			List<UserColName> userColumns = sortUserColName(tableData, rootData,orderData, tableData.evaluationSortConfig.getOrderModel(), false);;
			fileCacheServiceTool.filterShowCont(project, userColumns);
			userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.getOrderModel());
			int length = userColumns.size();
			for(int i=0;i<length;i++) {
				userColumns.get(i).indexShowName = "C"+(i+1);
			}

			rootData.rowData.clear();
			rootData.rowData.put("collectionIds", rootDataIds);
			userColumns.add(0, pte);
			tableData.userColumns = userColumns;

			// Resets layouts to their saved state before they are rebuilt for the new order.
			tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);

			// Rebuilds every page layout with the default header rules.
			sortPageColType(tableData, elementTreeMap, false);

		}else {

			// Without reordering, ranks are still computed so that they can be shown.
			DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size()-2);
			List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");

			// This branch reads the first collection id without checking for null, so a root node
			// without collectionIds would fail here.
			PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));

			rootData.rowData.putAll(rootRowData.rowData);
			
			DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size()-1);

			// Descending ranking on a separate list; only rank and sumary are copied back.
			List<UserColName> userColumns = sortUserColName(tableData, rootData,orderData, OrderConfig.DESC_MODEL, false);
			int length = tableData.userColumns.size();
			for(int i=0;i<length;i++) {
				UserColName userColNameTmp = tableData.userColumns.get(i);

				// Position 0 shows its own index; later positions show C followed by their
				// position.
				if (i==0) {
					userColNameTmp.indexShowName = userColNameTmp.index;
				} else {
					userColNameTmp.indexShowName = "C"+i;
				}

				// The pte column gets no rank or sumary.
				if(!Objects.equal(userColNameTmp.index, "pte")){
					for (UserColName uc : userColumns) {
						if(Objects.equal(userColNameTmp.index, uc.index)){
							userColNameTmp.rank = uc.rank;
							userColNameTmp.sumary = uc.sumary;
							break;
						}
					}
				}
			}

			rootData.rowData.clear();
			rootData.rowData.put("collectionIds", rootDataIds);

		}

		// Creates a configuration for projects that have none, so that the column order can be
		// saved.
		if(java.util.Objects.isNull(tableData.evaluationSortConfig)){
			tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getId());

		}
		tableData.evaluationSortConfig.userColumns = tableData.userColumns;
		tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);

		// Per-bidder rows are regrouped after the final column order is known, because bucket
		// flushing follows that order.
		sortOthersPageData(tableData, elementTreeMap);

		// Header text uses the display names assigned above.
		dealAiCoType(tableData);

		if(tableData.evaluationConfig.isNeedInit()) {
		}

		// Copies the project's usergid onto the table; the INA pipeline does not set it.
		tableData.usergid = project.getUsergid();

	}

	// For final-collection pages, rows carrying linkSection are summed up their linkSumId chain,
	// together with the rows and extend ids that linkSection lists.
	private void dealFinalSummaySection(TenderTableData tableData, List<ElementTree> finalSumarryList, Map<Integer,PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy) {

		// Shared across all final rows, so that each target row has its amount_extend_key cleared
		// on the first visit and not on later ones.
		Set<PageTreeData> finalColltcionSet = Sets.newHashSet();
		finalSumarryList.forEach(finalSumarry -> {
			// The page data is looked up by element id as text, matching how page maps are keyed.
			tableData.pageDataMap.pageDatas.get(String.valueOf(finalSumarry.id)).pageDatas.forEach(pageTreeData->{
				// Rows without linkSection contribute nothing here.
				if(!pageTreeData.rowData.containsKey("linkSection")) return;
				Map<String, List<List<Integer>>> linkSectionMap = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
				List<FinalSummaryTemp> finalSummaryTemps = Lists.newArrayList();
				FinalSummaryTemp finalSummaryTemp = null;
				FinalSummarySubTemp finalSummarySubTemp = null;
				// Turns linkSection into temps. For example, {"3": [[101, 0], [102, 1]]} gives one
				// temp with finalExtendId 3 and two sub-temps: row 101 with extend id 0 and row
				// 102 with extend id 1.
				for (Map.Entry<String, List<List<Integer>>> linkSection : linkSectionMap.entrySet()) {
					finalSummaryTemp = new FinalSummaryTemp();
					finalSummaryTemp.finalSummarySubTemps = Lists.newArrayList();
					finalSummaryTemp.finalExtendId = Integer.valueOf(linkSection.getKey());
					finalSummaryTemps.add(finalSummaryTemp);
					for (List<Integer> rowIdWithExtendId : linkSection.getValue()) {
						finalSummarySubTemp = new FinalSummarySubTemp();
						finalSummarySubTemp.billCollection = allPageTreeDataMap.get(rowIdWithExtendId.get(0));
						finalSummarySubTemp.billExtendId = rowIdWithExtendId.get(1);
						finalSummaryTemp.finalSummarySubTemps.add(finalSummarySubTemp);
					}
				}
				// Starts at the final row itself and climbs linkSumId. A lookup miss ends the
				// walk, and so does a row linking to itself; since lastId starts at 0, a row whose
				// id is 0 is never processed.
				PageTreeData p = pageTreeData;
				int lastId = 0;
				while (p!=null && p.id != lastId){
					lastId = p.id;
					// 沿 linkSumId 逐级处理汇总
					dealEvaluationFinalSummaryDefault(tableData, p, pageTreeData, allPageTreeDataMap, accuracy, finalSummaryTemps, finalColltcionSet);
					p = allPageTreeDataMap.get(p.linkSumId);
				}


			});
		});

	}


	// One linkSection entry: the final row's extend id and the rows, each with its own extend id,
	// that feed it.
	public static class FinalSummaryTemp{
		/**
		 * Parsed from the linkSection map key, which is text.
		 */
		public int finalExtendId;
		/**
		 * One entry per [row id, extend id] pair in that linkSection entry.
		 */
		public List<FinalSummarySubTemp> finalSummarySubTemps;
	}

	// A single contributing row and the extend column it feeds from.
	public static class FinalSummarySubTemp{
		/**
		 * The second element of the [row id, extend id] pair.
		 */
		public int billExtendId;
		/**
		 * Resolved through allPageTreeDataMap; an id missing from that map leaves this null.
		 */
		public PageTreeData billCollection;
	}


	// Builds empty row buckets: "pte" for the pte column and one per other column keyed by userId,
	// so that two columns with the same userId share one key.
	private Map<String,List<PageTreeData>> initPageDataMap(List<UserColName> userColumns) {
		Map<String,List<PageTreeData>> pageItem = Maps.newHashMap();
		for (UserColName userColumn : userColumns) {
			if (Objects.equal(userColumn.index,"pte") ) {
				List<PageTreeData> pteData = new ArrayList();
				pageItem.put("pte",pteData);
				continue;
			} else {
				List<PageTreeData> conData = new ArrayList();
				pageItem.put(userColumn.userId,conData);
			}
		}

		return pageItem;
	}


	// Rebuilds every page's layout from its current colTypeMap entry using the current user column
	// order; calling it on a layout already rebuilt would nest user blocks twice.
	private void sortPageColType(TenderTableData tableData, Map<Integer, ElementTree> elementTreeMap, boolean isYN) {
		tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
			if (pageData.pageDatas == null) return;
			ColType pageColType = null;
			String pageId = String.valueOf(pageData.pageId);
			// Each page must be present in elementTreeMap, otherwise reading pageType fails.
			int pageType = elementTreeMap.get(pageData.pageId).pageType;
			pageColType = tableData.colTypeMap.pageDatas.get(pageId);
			if (isYN){
				pageColType = changePageColTypeToEvaluationYN(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
			}else {
				pageColType = changePageColTypeToEvaluationDefault(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
			}
			tableData.colTypeMap.pageDatas.put(pageId, pageColType);

		});
	}

	// Builds a bidder-facing layout from a page's original one: leading columns, tradeCode and
	// elementCode after description on non-summary pages, then one block per user at the remark
	// column.
	private ColType changePageColTypeToEvaluationDefault(ColType pageColType, List<UserColName> users, int pageType, ElementTree elementTree){
		ColType newPageColType = new ColType();
		newPageColType.colModel = Lists.newArrayList();
		newPageColType.colNames = Lists.newArrayList();
		newPageColType.groupHeaders = Lists.newArrayList();
		// Maps a column to its source group header name, for the header's start column and the
		// column right after it.
		Map<String, String> groupHeadersMap = Maps.newHashMap();

		// For example, a header starting at "qty1" named "Phase A" over [description, qty1, qty2]
		// maps both qty1 and qty2 to "Phase A".
		if(pageColType.groupHeaders !=null )
			pageColType.groupHeaders.forEach(g -> {
				boolean isNext = false;
				for (String colModel : pageColType.colModel) {
					if(isNext){
						groupHeadersMap.put(colModel, g.name);


						isNext = false;
						break;
					}else{
						if(Objects.equal(g.startColumnName, colModel)){
							isNext = true;
						}
					}

				}
				// The start column is mapped even when it is the last column and has no neighbour.
				groupHeadersMap.put(g.startColumnName, g.name);
			});

		// Extend columns carry over by reference; their presence decides which of the two building
		// modes runs.
		newPageColType.extendCols = pageColType.extendCols;

		// One leading header covers the shared columns before the user blocks; its start is the
		// first column kept.
		GroupHeader groupHeader = new GroupHeader();

		// In the non-extend mode, the amount column seen last before remark is the one each user
		// block repeats.
		String amountName = null;
		String amountValue = null;

		if(pageColType.colModel !=null) {
			// In the extend mode, these are the positions of amount columns, to be repeated inside
			// each user block.
			List<Integer> colModelExtendIndex = Lists.newArrayList();
			// The second header row exists only in the extend mode; qty and extended amount
			// columns get their group names there.
			if(pageColType.extendCols != null && pageColType.extendCols.size() > 0){
				newPageColType.groupHeadersSec = Lists.newArrayList();
			}
			int numberOfColumns = 0;
			boolean isRateHide = false;
			for (int i = 0;i < pageColType.colModel.size();i++) {
				String colModel = pageColType.colModel.get(i), colName = pageColType.colNames.get(i);
				// The extend mode applies when the source layout has extend columns; the else
				// branch handles plain layouts.
				if(pageColType.extendCols != null && pageColType.extendCols.size() > 0){
					groupHeader.name = "";
					// Description is kept unless hidden; non-summary pages then gain tradeCode and
					// elementCode columns, which count toward the leading header.
					if(Objects.equal(colModel, "description")){
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


						// Summary pages skip the code columns.
						boolean isSum = TenderProjectPageIndex.isSummary(elementTree);


						if(!isSum) {
							newPageColType.colModel.add("tradeCode");
							newPageColType.colNames.add("Trade Code");
							numberOfColumns++;

							newPageColType.colModel.add("elementCode");
							newPageColType.colNames.add("Element Code");
							numberOfColumns++;
						}

					}else if(Objects.equal(colModel, "remark")){
						// The remark column closes the leading header with the columns counted so
						// far and appends one block per user. A layout without remark gets neither
						// the header nor the blocks.
						groupHeader.numberOfColumns = numberOfColumns;
						newPageColType.groupHeaders.add(groupHeader);
						for (UserColName userColName : users) {
							dealEvalExtendUserHeader(userColName, elementTree, groupHeader, groupHeadersMap, newPageColType, colModelExtendIndex, pageColType, isRateHide);
						}
					}else if(colModel.toLowerCase().contains("qty")) {
						// Visible qty columns stay in the shared area; the ones with a source
						// group name also get a one-column second-row header.
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)){
							String name = groupHeadersMap.get(colModel);
							if(name != null){
								GroupHeader groupHeaderSec = new GroupHeader();
								groupHeaderSec.startColumnName = colModel;
								groupHeaderSec.numberOfColumns = 1;
								groupHeaderSec.name = name;
								newPageColType.groupHeadersSec.add(groupHeaderSec);
							}
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


					}else if(colModel.toLowerCase().contains("amount")){
						// Amount columns are not shared; their positions are kept for the user
						// blocks. Positions found after remark are added too late for the blocks
						// already built.
						colModelExtendIndex.add(i);
					}else if(colModel.toLowerCase().contains("markuprate")){
						// Hiding the markup rate column removes the Rate column from user blocks,
						// but only when it comes before remark.
						if(pageColType.hideCols != null && pageColType.hideCols.contains(colModel))
							isRateHide = true;
					}else{
						// Any other visible column is shared and counts toward the leading header.
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}
					}
				}else{
					// Plain layouts: the same rules, except that amount columns are tracked by
					// name and no second header row is built.
					groupHeader.name = "";
					if(Objects.equal(colModel, "description")){
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


						boolean isSum = TenderProjectPageIndex.isSummary(elementTree);


						if(!isSum) {
							newPageColType.colModel.add("tradeCode");
							newPageColType.colNames.add("Trade Code");
							numberOfColumns++;

							newPageColType.colModel.add("elementCode");
							newPageColType.colNames.add("Element Code");
							numberOfColumns++;
						}

					}else if(Objects.equal(colModel, "remark") && users != null){
						// Requires a non-null user list here, unlike the extend mode; each user
						// block repeats the amount column remembered so far.
						groupHeader.numberOfColumns = numberOfColumns;
						newPageColType.groupHeaders.add(groupHeader);
						for (UserColName userColName : users) {
							dealEvalNoExtendUserHeader(userColName, elementTree, groupHeader, newPageColType, pageColType, amountName, amountValue, isRateHide);
						}
					}else if(colModel.toLowerCase().contains("amount")){

						// A later amount column before remark replaces an earlier one, so user
						// blocks show the last one.
						amountName = colModel;
						amountValue = colName;
					}else if(colModel.toLowerCase().contains("markuprate")){
						if(pageColType.hideCols != null && pageColType.hideCols.contains(colModel))
							isRateHide = true;
					}else{
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}
					}
				}
			}
		}
		// The result contains no markup rate or amount columns from the source outside the user
		// blocks.
		return newPageColType;

	}

  // Follows the same column rules as changePageColTypeToEvaluationDefault step for step; the two
  // are separate methods, so an edit to one layout does not reach the other.
  private TenderProjectPageIndex.ColType changePageColTypeToEvaluationYN(
          TenderProjectPageIndex.ColType pageColType, List<UserColName> users, int pageType,
          TenderProjectPageIndex.ElementTree elementTree) {
    TenderProjectPageIndex.ColType newPageColType = new TenderProjectPageIndex.ColType();
    newPageColType.colModel = Lists.newArrayList();
    newPageColType.colNames = Lists.newArrayList();
    newPageColType.groupHeaders = Lists.newArrayList();
    final Map<String, String> groupHeadersMap = Maps.newHashMap();
    if (pageColType.groupHeaders != null) {
      pageColType.groupHeaders.forEach(header -> {
        boolean isNext = false;
        for (String colModelName : pageColType.colModel) {
          if (isNext) {
            groupHeadersMap.put(colModelName, header.name);
            isNext = false;
            break;
          }
          if (Objects.equal(header.startColumnName, colModelName)) {
            isNext = true;
          }
        }
        groupHeadersMap.put(header.startColumnName, header.name);
      });
    }
    newPageColType.extendCols = pageColType.extendCols;
    TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
    String amountName = null;
    String amountValue = null;
    if (pageColType.colModel != null) {
      List<Integer> colModelExtendIndex = Lists.newArrayList();
      if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
        newPageColType.groupHeadersSec = Lists.newArrayList();
      }
      int numberOfColumns = 0;
      boolean isRateHide = false;
      for (int i = 0; i < pageColType.colModel.size(); i++) {
        String colModel = pageColType.colModel.get(i);
        String colName = pageColType.colNames.get(i);
        if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
          groupHeader.name = "";
          if (Objects.equal(colModel, "description")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  if (groupHeader.startColumnName == null) {
                      groupHeader.startColumnName = colModel;
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
              boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
              if (!isSum) {
                  newPageColType.colModel.add("tradeCode");
                  newPageColType.colNames.add("Trade Code");
                  numberOfColumns++;

                  newPageColType.colModel.add("elementCode");
                  newPageColType.colNames.add("Element Code");
                  numberOfColumns++;
              }
          } else if (Objects.equal(colModel, "remark")) {
              groupHeader.numberOfColumns = numberOfColumns;
              newPageColType.groupHeaders.add(groupHeader);
              for (UserColName userColName : users) {
                  dealEvalExtendUserHeader(userColName, elementTree, groupHeader,
                          groupHeadersMap, newPageColType, colModelExtendIndex, pageColType,
                          isRateHide);
              }
          } else if (colModel.toLowerCase().contains("qty")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  String name = groupHeadersMap.get(colModel);
                  if (name != null) {
                      TenderProjectPageIndex.GroupHeader groupHeaderSec =
                              new TenderProjectPageIndex.GroupHeader();
                      groupHeaderSec.startColumnName = colModel;
                      groupHeaderSec.numberOfColumns = 1;
                      groupHeaderSec.name = name;
                      newPageColType.groupHeadersSec.add(groupHeaderSec);
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
          } else if (colModel.toLowerCase().contains("amount")) {
              colModelExtendIndex.add(i);
          } else if (colModel.toLowerCase().contains("markuprate")) {
              if (pageColType.hideCols != null &&
                      pageColType.hideCols.contains(colModel)) {
                  isRateHide = true;
              }
          } else if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModel)) {
              if (groupHeader.startColumnName == null) {
                  groupHeader.startColumnName = colModel;
              }
              newPageColType.colModel.add(colModel);
              newPageColType.colNames.add(colName);
              numberOfColumns++;
          }
        } else {
          groupHeader.name = "";
          if (Objects.equal(colModel, "description")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  if (groupHeader.startColumnName == null) {
                      groupHeader.startColumnName = colModel;
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
              boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
              if (!isSum) {
                  newPageColType.colModel.add("tradeCode");
                  newPageColType.colNames.add("Trade Code");
                  numberOfColumns++;

                  newPageColType.colModel.add("elementCode");
                  newPageColType.colNames.add("Element Code");
                  numberOfColumns++;
              }
          } else if (Objects.equal(colModel, "remark") && users != null) {
              groupHeader.numberOfColumns = numberOfColumns;
              newPageColType.groupHeaders.add(groupHeader);
              for (UserColName userColName : users) {
                  dealEvalNoExtendUserHeader(userColName, elementTree, groupHeader,
                          newPageColType, pageColType, amountName, amountValue, isRateHide);
              }
          } else if (colModel.toLowerCase().contains("amount")) {
              amountName = colModel;
              amountValue = colName;
          } else if (colModel.toLowerCase().contains("markuprate")) {
              if (pageColType.hideCols != null &&
                      pageColType.hideCols.contains(colModel)) {
                  isRateHide = true;
              }
          } else if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModel)) {
              if (groupHeader.startColumnName == null) {
                  groupHeader.startColumnName = colModel;
              }
              newPageColType.colModel.add(colModel);
              newPageColType.colNames.add(colName);
              numberOfColumns++;
          }
        }
      }
    }
    return newPageColType;
  }

  // Appends one bidder's block for plain layouts: optional Rate, a blank "s" column, the
  // remembered amount column unless it is hidden, and Remarks.
  private void dealEvalNoExtendUserHeader(UserColName userColName,
                                      TenderProjectPageIndex.ElementTree elementTree,
                                      TenderProjectPageIndex.GroupHeader groupHeader,
                                      TenderProjectPageIndex.ColType newPageColType,
                                      TenderProjectPageIndex.ColType pageColType,
                                      String amountName, String amountValue, boolean isRateHide) {
    // The parameter is replaced with a new header, so the caller's leading header keeps its
    // values.
    groupHeader = new TenderProjectPageIndex.GroupHeader();
    groupHeader.name = userColName.index;
    groupHeader.userName = userColName.name;
    newPageColType.groupHeaders.add(groupHeader);
    // A hidden amount column lowers the span by one. For example, with Rate shown and amount
    // hidden, the span is 4 - 1 = 3: Rate, s, Remarks.
    int amountSize = 0;
    if (pageColType.hideCols != null &&
            pageColType.hideCols.contains(amountName)) {
        amountSize = -1;
    }
    // Rate is shown unless markup rate is hidden or the element is a preliminary page; the header
    // then starts at Rate instead of "s".
    if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
        newPageColType.colModel.add(userColName.index + ".adjustnetrate");
        newPageColType.colNames.add("Rate");
        groupHeader.startColumnName = userColName.index + ".adjustnetrate";
        groupHeader.numberOfColumns = 4 + amountSize;
    } else {
        groupHeader.startColumnName = userColName.index + ".s";
        groupHeader.numberOfColumns = 3 + amountSize;
    }
    // Every block has the "s" column, with an empty title.
    newPageColType.colModel.add(userColName.index + ".s");
    newPageColType.colNames.add("");

    // The amount column is named with the user index as a prefix, for example "u1.amount".
    if (amountSize == 0) {
        newPageColType.colModel.add(userColName.index + "." + amountName);
      newPageColType.colNames.add(amountValue);
    }

    // Remarks ends every block.
    newPageColType.colModel.add(userColName.index + ".remark");
    newPageColType.colNames.add("Remarks");
  }

  // Appends one bidder's block for layouts with extend columns: optional Rate, "s", each visible
  // amount column, and Remarks.
  private void dealEvalExtendUserHeader(UserColName userColName,
                                    TenderProjectPageIndex.ElementTree elementTree,
                                    TenderProjectPageIndex.GroupHeader groupHeader,
                                    Map<String, String> groupHeadersMap,
                                    TenderProjectPageIndex.ColType newPageColType,
                                    List<Integer> colModelExtendIndex,
                                    TenderProjectPageIndex.ColType pageColType, boolean isRateHide) {
    groupHeader = new TenderProjectPageIndex.GroupHeader();
    groupHeader.name = userColName.index;
    groupHeader.userName = userColName.name;
    newPageColType.groupHeaders.add(groupHeader);
    // Counts the visible amount columns. For example, three amount columns with one hidden give 2,
    // so the span is 3 + 2 = 5 with Rate, or 2 + 2 = 4 without it.
    int colModelExtendIndexSize = (int) colModelExtendIndex.stream()
            .filter(index -> pageColType.hideCols == null || !pageColType.hideCols.contains(pageColType.colModel.get(index)))
            .count();
      // Amount columns that had a source group name get a one-column second-row header, prefixed
      // with the user index.
      colModelExtendIndex.forEach(colModelExtend -> {
        String colModelName = pageColType.colModel.get(colModelExtend);
          if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModelName)) {
              String name = groupHeadersMap.get(colModelName);
              if (name != null) {
                TenderProjectPageIndex.GroupHeader groupHeaderSec =
                        new TenderProjectPageIndex.GroupHeader();
                groupHeaderSec.startColumnName = userColName.index + "." + colModelName;
                groupHeaderSec.numberOfColumns = 1;
                groupHeaderSec.name = name;
                newPageColType.groupHeadersSec.add(groupHeaderSec);
              }
          }
      });
    // Same rule as in the plain block: hidden markup rate or a preliminary page drops the Rate
    // column.
    if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
        newPageColType.colModel.add(userColName.index + ".adjustnetrate");
        newPageColType.colNames.add("Rate");
        groupHeader.startColumnName = userColName.index + ".adjustnetrate";
        groupHeader.numberOfColumns = 3 + colModelExtendIndexSize;
    } else {
        groupHeader.startColumnName = userColName.index + ".s";
        groupHeader.numberOfColumns = 2 + colModelExtendIndexSize;
    }
    newPageColType.colModel.add(userColName.index + ".s");
    newPageColType.colNames.add("");
    // The amount columns appear in their original order, each prefixed with the user index.
    colModelExtendIndex.forEach(index -> {
      String colModelIndex = pageColType.colModel.get(index);
        if (pageColType.hideCols == null ||
                !pageColType.hideCols.contains(colModelIndex)) {
            String colNameIndex = pageColType.colNames.get(index);
            newPageColType.colModel.add(userColName.index + "." + colModelIndex);
            newPageColType.colNames.add(colNameIndex);
        }
    });
    newPageColType.colModel.add(userColName.index + ".remark");
    newPageColType.colNames.add("Remarks");
  }

  // Per-bidder state while initRateItemParentForEval scans one rate parent's children.
  public class MarkNoQuoed {
    /**
     * Set when an active child has a numeric rate; the parent is then left alone for that bidder.
     */
    boolean hasNumberFlag = false;
    /**
     * Set when an active child's rate is empty; the parent's rate then becomes null.
     */
    boolean hasNullFlag = false;
    /**
     * Stays true while every text rate seen matches the previous one.
     */
    boolean symbolEqualFlag = true;
    /**
     * Seeded from the first active child's rate, even when that rate is empty or numeric.
     */
    String lastChildValue = null;
  }

  // For each rate parent, derives per bidder a rate text from its rate-item children when none of
  // them has a number, and marks the quoted flags.
  private void initRateItemParentForEval(FileCache.TenderTableData tableData,
                                       Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
    Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
    // Without a rate-item map there are no parents to derive.
    if (null == rateItemMapData){
      return;
    }
    Set<String> pIdSet = rateItemMapData.keySet();
    //Key:PID, Value:CIDSet
    for (String pId : pIdSet) {
      Set<String> cIdSet = rateItemMapData.get(pId);
      //Key:UserIndex Name, Value:MarkNoQuoed data
      Map<String, MarkNoQuoed> userMarks = new HashMap<>();

      // Marks are keyed by column index, so two columns with the same index share a mark.
      for (int i = 0; i < tableData.userColumns.size(); i++) {
        MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
        if (mark == null) {
          mark = new MarkNoQuoed();
          userMarks.put(tableData.userColumns.get(i).index, mark);
        }
        // Child ids are text and parsed to Integer; a child missing from allPageTreeDataMap or
        // lacking the bidder's map would fail here.
        for (String cId : cIdSet) {
          TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
          Object adjustnetrate = ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .get("adjustnetrate");
          String cRate = (String)adjustnetrate;

          Object isNotUsedItem = cPageTreeData.rowData.get("isNotUsedItem");
          // Children whose isNotUsedItem is true are ignored; a missing flag counts as in use.
          boolean notNU = (null == isNotUsedItem) || (!(Boolean) isNotUsedItem);
          // Just calculate the active item whose isNotUsedItem is false.
          if (notNU) {
            // The first active child sets the comparison value.
            if (mark.lastChildValue == null) {
              mark.lastChildValue = cRate;
            }
            // A numeric rate stops the scan. The children come from a HashSet, so which child is
            // reached first, and which text children get quoted = 1, can vary.
            if (DataUtil.isNumeric(cRate)) {
              mark.hasNumberFlag = true;
              break;
            } else if (StringUtils.isEmpty(cRate)) {
              mark.hasNullFlag = true;
              continue;
            } else {
              //Update the flag of child item.
              ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                      .put("quoted", 1);
              // Text rates must all match. For example, "Incl", "Incl" keeps the flag true, while
              // "Incl", "N/A" clears it.
              mark.symbolEqualFlag = mark.symbolEqualFlag &&
                      (cRate.equals(mark.lastChildValue));
              mark.lastChildValue = cRate;
            }
          }
        }
      }
      // Writes the derived rate on the parent for bidders without a numeric child.
      for (int i = 0; i < tableData.userColumns.size(); i++) {
        MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
        if (!(mark.hasNumberFlag)) {
          // Matching texts give that text; differing texts give "-".
          String symbolTmp = (mark.symbolEqualFlag ? mark.lastChildValue : "-");
          TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
          // An empty child wins: the parent's rate and rate expression become null and quoted is
          // not set. Otherwise the parent is marked quoted.
          if (mark.hasNullFlag) {
            symbolTmp = null;
          } else {
            ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put(
                    "quoted", 1);
          }
          ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .put("adjustnetrate", symbolTmp);
          ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .put("adjustnetrateexp", symbolTmp);
          allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
        }
      }
    }
  }

  // One null slot per page number, 0 to 99, so that breakDowns.get or set with a page number needs
  // no bounds check.
  private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
    // prepare a list of 100 empty slots
    final List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
    for (int i = 0; i < 100; i++) {
      breakDowns.add(null);
    }
    return breakDowns;
  }

  // Visits pages depth-first in child order, applying item breakdowns page by page; breakDowns
  // carries state between pages that share a pageNum.
  private void loopEvaluationElementTree(TenderProjectPageIndex.ElementTree elementTree,
                                   FileCache.TenderTableData tableData,
                                   Map<Integer, Billitem> billitemMap,
                                   Table<Integer, Integer, TenderProjectPageIndex.PageTreeData>
                                           pageTreeDataMap,
                                   List<TenderProjectPageIndex.PageTreeData> breakDowns,
                                   List<UserColName> userColumns) {
    if (elementTree.isPage) {
      dealEvaluationBillItem(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns,
              userColumns);
    } else if (elementTree.children != null) {
      elementTree.children.forEach(child -> {
        loopEvaluationElementTree(child, tableData, billitemMap, pageTreeDataMap,
                breakDowns, userColumns);
      });
    }
  }

  // Gives analysis nodes a page number from their linked sum row, moves the tree root to second to
  // last as "Final Summary", and appends the rank row.
  private void dealYNAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                            FileCache.TenderTableData tableData, int sumtype) {
    List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
    if (aiDatas != null && aiDatas.size() > 0) {
      aiDatas.forEach(aiData -> {
        // Nodes without collectionIds get no page number.
        if (aiData.rowData.containsKey("collectionIds")) {
          List<Integer> collectionIds =
                  (List<Integer>)aiData.rowData.get("collectionIds");

              for(Integer collectionId : collectionIds) {
                if (allPageTreeDataMap.containsKey(collectionId)) {
                  TenderProjectPageIndex.PageTreeData pageTreeData =
                          allPageTreeDataMap.get(collectionId);
                  // The first collection row that has a linkSumId decides: the node takes that
                  // linked row's linkpage, or "" when the node is in a preamble section.
                  if (pageTreeData.linkSumId != 0) {
                    pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                    if (aiData.ispreamble) {
                      aiData.rowData.put("pageno", "");
                    } else {
                      aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                    }
                    break;
                  }
                }
              }
        }
      });
      // aiDatas[0] is the tree root, since the tree walk adds it first; after this move it sits at
      // size - 2 with the rank row at size - 1.
      SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
      rootDataLevelTree.name = "Final Summary";
      rootDataLevelTree.l = 0;
      rootDataLevelTree.isLeaf = true;
      aiDatas.add(rootDataLevelTree);
      // The rank row has id "100000" and an empty rowData; sortUserColName fills its per-bidder
      // maps.
      SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
      orderDataLevelTree.l = 0;
      orderDataLevelTree.id = "100000";
      orderDataLevelTree.isLeaf = true;
      orderDataLevelTree.name = "Rank by Quotation";
      orderDataLevelTree.rowData = Maps.newHashMap();
      aiDatas.add(orderDataLevelTree);
    }
  }

  // Rebuilds a project's evaluation table in memory, without the cache, and converts it to export
  // JSON; returns null when no tender index exists.
  @Override
  public JSONArray loadExcelData(int projectId) throws ExecutionException,
          IOException {
    JSONArray result = null;
    EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
    Project project = projectDao.findOne(projectId);
    // The INA flag picks the INA pipeline and, in the analysis sums, the expression amounts for
    // bidders.
    boolean isYN = project.getAreaType() == TBQProjectAreaType.INA.getValue();
    boolean isSubTotalType = project.getSumType() == SumarryType.YNSUBTOTAL.getValue();
    // Returns [elementTree, tableData], or an empty list when the project has no tender index.
    List<Object> fileCache = loadExcelProjectFileCache(project);
    // A list with fewer than two entries means there is nothing to convert, and result stays null.
    if (fileCache != null && fileCache.size() > 1) {
      boolean isHaveAccuracy = tenderAccuracyService.isHaveAccuracy(projectId);
      TenderProjectPageIndex.ElementTree elementTree =
              (TenderProjectPageIndex.ElementTree)fileCache.get(0);
      FileCache.TenderTableData tableData = (FileCache.TenderTableData)fileCache.get(1);
      if (elementTree != null && tableData != null) {
      result = convertToTenderExcelData(elementTree, tableData, accuracy,
              isHaveAccuracy, projectId, isYN, isSubTotalType);
      }
    }
    return result;
  }

  // Computes the analysis totals and ranks, writes them as the first sheet, then recomputes rate
  // parents over the non-removed rows.
  private JSONArray convertToTenderExcelData(TenderProjectPageIndex.ElementTree elementTree,
                                             FileCache.TenderTableData tableData,
                                             EvaluationAccuracyService.AccuracyTool accuracy,
                                             boolean isHaveAccuracy, int projectId,
                                             boolean isYN, boolean isSubTotalType) {
    JSONArray result = new JSONArray();
    JSONArray billItemResult = new JSONArray();
    AtomicReference<JSONObject> tradeItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> preliminaryItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);
    AtomicReference<JSONObject> collectionRateItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> collectionItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> lastCollectionItem = new AtomicReference<>(null);
    Set<String> tradeCodeMapItemNoNumbers = Sets.newHashSet();
    // Must run before the sheet is written, since it fills the per-bidder amounts and rank row
    // that the sheet reads.
    loadAIExcelData(tableData, accuracy, isYN);
    JSONObject data = new JSONObject();
    // The analysis sheet has type "0" and a single table filled by addEvaluationAIExcelData.
    data.put("name", "Intelligent Analysis");
    data.put("tables", new JSONArray());
    data.put("type", "0");
    String pname = "Intelligent Analysis";
    addEvaluationAIExcelData(data, tableData.aiColType, tableData.aiDatas, pname,
            tableData.userColumns, isHaveAccuracy);
    result.add(data);
    Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
    // Indexes the rows that isRemoveOthers does not flag; initRateItemParentForEval expects every
    // rate parent and child to be in this map.
    tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
      if (pageData.pageDatas != null) {
        pageData.pageDatas.forEach(pageTreeData -> {
          if (!fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
            allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
          }
        });
      }
    });
    // Derives rate symbols again over this map, writing to the same row objects the table holds.
    initRateItemParentForEval(tableData, allPageTreeDataMap);
    if (preliminaryItem.get() != null) {
      result.add(preliminaryItem.get());
    }
    if (preliminaryItemCollection.get() != null) {
      result.add(preliminaryItemCollection.get());
    }
    result.addAll(billItemResult);
    return result;
  }

  // Creates the shared JSON item the first time a reference is used and reuses it after that; each
  // call sets its pageNo and points p at it, so the last call's pageNo wins.
  private void initData(String name, int type, AtomicReference<JSONObject> p,
                        AtomicReference<JSONObject> reference, String pageNo) {
    JSONObject data = null;
    // create the shared item once, then reuse it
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

    // Fills per-bidder amounts on analysis nodes, the comparison with pte and the rank row; it
    // needs at least three analysis rows, since the last two are the root and the rank row.
    private void loadAIExcelData(FileCache.TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy, boolean isYN) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        // Indexes every row, including the ones the conversion step marked as others.
        tableData.pageDataMap.pageDatas.values().forEach(
                (pageData) -> {
                    if (pageData.pageDatas != null) pageData.pageDatas.forEach(pd -> {
                        allPageTreeDataMap.put(pd.id, pd);
                    });
                }
        );
        // The root and rank rows are located by position, which depends on dealYNAIData or
        // dealDefaultAIData having run.
        if (aiDatas != null && aiDatas.size() > 2) {
            SubProjectTreeIndex.DataLevelTree rootData = aiDatas.get(aiDatas.size() - 2);
            SubProjectTreeIndex.DataLevelTree orderData = aiDatas.get(aiDatas.size() - 1);
            // First pass: sums the amounts of a node's collection rows into the node's per-bidder
            // maps, creating the maps as needed.
            aiDatas.forEach(
                    (aiData) -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                            collectionIds.forEach(
                                    (collectionId) -> {
                                        if (allPageTreeDataMap.containsKey(collectionId)) {
                                            TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
                                            tableData.userColumns.forEach(
                                                    (userColumn) -> {
                                                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                                                        if (rowData != null) {
                                                            Map<String, Object> pRowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                                                            if (pRowData == null) {
                                                                pRowData = Maps.newHashMap();
                                                                aiData.rowData.put(userColumn.index, pRowData);
                                                            }
                                                            // Preamble nodes show an empty amount.
                                                            if (aiData.ispreamble) {
                                                                pRowData.put("adjustnetamount", "");
                                                            } else {
                                                                // For INA projects, bidder columns read
                                                                // adjustnetamountexp from the source row, while pte
                                                                // and default projects read adjustnetamount; the
                                                                // result is stored under adjustnetamount.
                                                                fileCacheServiceTool.sumAIEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isYN && !userColumn.index.equals("pte") ? "adjustnetamountexp" : "adjustnetamount");
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }
                    }
            );

            // Second pass, after every node total exists: compares each bidder with the node's pte
            // amount and with the bidder's root total.
            aiDatas.forEach(
                    (aiData) -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            tableData.userColumns.forEach(
                                    (userColumn) -> {
                                        if(!Objects.equal(userColumn.index,"pte")) {
                                            Map<String, Object> rowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                                            Map<String, Object> rootRowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                                            Map<String, Object> pteMap = (Map<String, Object>) aiData.rowData.get("pte");
                                            // A non-numeric or missing pte amount is passed as
                                            // null.
                                            Object pteAmount = pteMap != null ? pteMap.get("adjustnetamount") : null;
                                            Object pteValue = null;
                                            if (pteAmount != null && DataUtil.isNumeric(String.valueOf(pteAmount))) {
                                                pteValue = Double.valueOf(String.valueOf(pteAmount));
                                            }
                                            if (rowData != null) {
                                                fileCacheServiceTool.anyAIEvaluationAdjustamount(pteValue, rowData, accuracy, "adjustnetamount", rootRowData);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
            // Ranks ascending by root totals; in doing so it makes sure the rank row has a map for
            // each bidder.
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.ASC_MODEL, isYN);
            tableData.userColumns.forEach(
                    (userColumn) -> {
                        if(!Objects.equal(userColumn.index,"pte")) {
                            // The map was created by sortUserColName, so the rank text can be
                            // stored without a null check.
                            Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                            for (UserColName uc : userColumns) {
                                if (Objects.equal(userColumn.index, uc.index)) {
                                    pRowData.put("adjustnetamount", uc.rank);
                                    break;
                                }
                            }
                        }
                    }
            );
        }
    }

    // Default aggregation walk: children are visited from last to first, and
    // dealDefaultEvaluationSumElementTree also reads rows from last to first, so lastPageId holds
    // the page of the most recent continued row found further down.
    private void loopDefaultEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist) {
        if (elementTree.isPage) {
            dealDefaultEvaluationSumElementTree(rootElementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
        } else if (elementTree.children != null) {
            //Children are visited from last to first
            for (int i = (elementTree.children.size() - 1); i >= 0; i--) {
                TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
                if (child != null) {
                    loopDefaultEvaluationSumElementTree(rootElementTree, child, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
                }
            }
        }
    }

    // Rechecks one sum row: clears its bidder amounts, rebuilds them from the rows linked to it,
    // flags whether the bidder's stated total matched, and replaces the amount with the computed
    // expression.
    private void dealYNEvaluationSumRowDataIsRightForLinkId(Integer key, FileCache.TenderTableData tableData, Map<Integer, Set<Integer>> linkIdMap, Set<Integer> broughtIdSet, Set<Integer> notEqualCollectionSet, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy) {
        TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(key);
        boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
        // Set from the first linked row for the first bidder and shared by later bidders, so that
        // a brought-forward sum row gets no isPriceRight flag.
        AtomicInteger isBrought = new AtomicInteger(0);  //0 nothing 1=equal broughtId -1=not equal broughtId
        int pageType = pageTreeData.reportPageType;
        // Declared outside the bidder loop, so the collection ids found for one bidder carry over
        // to the next.
        Set<Integer> isSumByCollection = Sets.newHashSet();
        tableData.userColumns.forEach(
                (userColumn) -> {
                    if(!Objects.equal(userColumn.index,"pte")) {
                        Map<String, Object> pRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        JSONArray amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                        JSONArray amountexpJSONArray = (JSONArray) pRowData.get("amountexp_extend_key");
                        // The amount and any extended amounts are cleared so that the sum below
                        // starts from zero.
                        pRowData.put("adjustnetamount", "");
                        if (isExtend && amountJSONArray != null) {
                            for (int i = 0; i < amountJSONArray.size(); i++) {
                                String amountKey = (String) amountJSONArray.get(i);
                                pRowData.put(amountKey, "");
                            }

                        }
                        // The linked rows were recorded while aggregating; the key must be present
                        // in linkIdMap.
                        Set<Integer> value = linkIdMap.get(key);
                        value.forEach(
                                (valueId) -> {
                                    TenderProjectPageIndex.PageTreeData row = allPageTreeDataMap.get(valueId);
                                    // A linked row from a non-bill-item page of the same report
                                    // page type marks this row as brought forward, and records the
                                    // row's collection so that its collection check is not flagged
                                    // either.
                                    if (isBrought.get() == 0) {
                                        if (!PageTypeConvertor.isBillItem(row.reportPageType) && row.reportPageType == pageType) {
                                            isBrought.set(1);
                                            broughtIdSet.add(key);
                                            notEqualCollectionSet.add(row.collectionId);
                                        } else {
                                            isBrought.set(-1);
                                        }
                                    }
                                    // A linked row from a non-bill-item page of another page type
                                    // sends the sum through that row's collection row instead.
                                    if (!PageTypeConvertor.isBillItem(row.reportPageType) && row.reportPageType != pageType) {
                                        isSumByCollection.add(row.collectionId);
                                    }
                                    // Direct summing stops once a collection route has been found.
                                    if (isSumByCollection.size() == 0) {
                                        Map<String, Object> rowData = (Map<String, Object>) row.rowData.get(userColumn.index);
                                        // With extend keys, each child expression is added both to
                                        // its extended amount and to the total. For example, keys
                                        // [a1, a2] with child values 10 and 20 give a1 = 10, a2 =
                                        // 20, adjustnetamount = 30.
                                        if (isExtend) {
                                            if (amountJSONArray != null) {
                                                for (int i = 0; i < amountJSONArray.size(); i++) {
                                                    String amountKey = (String) amountJSONArray.get(i);
                                                    String amountexpKey = (String) amountexpJSONArray.get(i);
                                                    Object amountExtend = "0";
                                                    Object pAmountExtend = "0";
                                                    Object pAdjustnetamount = "0";
                                                    if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                                                        pAmountExtend = pRowData.get(amountKey);
                                                    }
                                                    if (DataUtil.isNumeric(rowData.get(amountexpKey))) {
                                                        amountExtend = rowData.get(amountexpKey);
                                                    }
                                                    if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                                                        pAdjustnetamount = pRowData.get("adjustnetamount");
                                                    }
                                                    try {
                                                        pRowData.put(amountKey, accuracy.sum(String.valueOf(pAmountExtend), String.valueOf(amountExtend), "AMOUNT"));
                                                        pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(amountExtend), "AMOUNT"));
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }
                                        } else {
                                            // Non-numeric values count as "0". For example, a
                                            // cleared parent "" plus a child "150" is passed to
                                            // accuracy.sum as "0" and "150".
                                            try {
                                                Object pAdjustnetamount = "0";
                                                Object adjustnetamount = "0";
                                                if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                                                    pAdjustnetamount = pRowData.get("adjustnetamount");
                                                }
                                                if (DataUtil.isNumeric(rowData.get("adjustnetamountexp"))) {
                                                    adjustnetamount = rowData.get("adjustnetamountexp");
                                                }
                                                pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(adjustnetamount), "AMOUNT"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                        );
                        // Sums the collection rows gathered above with the same rules as the
                        // direct case.
                        if (isSumByCollection.size() > 0) {
                            isSumByCollection.forEach(
                                    (id) -> {
                                        TenderProjectPageIndex.PageTreeData row = allPageTreeDataMap.get(id);
                                        Map<String, Object> rowData = (Map<String, Object>) row.rowData.get(userColumn.index);
                                        if (isExtend) {
                                            if (amountJSONArray != null) {
                                                for (int i = 0; i < amountJSONArray.size(); i++) {
                                                    String amountKey = (String) amountJSONArray.get(i);
                                                    String amountexpKey = (String) amountexpJSONArray.get(i);
                                                    Object amountExtend = "0";
                                                    Object pAmountExtend = "0";
                                                    Object pAdjustnetamount = "0";
                                                    if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                                                        pAmountExtend = pRowData.get(amountKey);
                                                    }
                                                    if (DataUtil.isNumeric(rowData.get(amountexpKey))) {
                                                        amountExtend = rowData.get(amountexpKey);
                                                    }
                                                    if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                                                        pAdjustnetamount = pRowData.get("adjustnetamount");
                                                    }
                                                    try {
                                                        pRowData.put(amountKey, accuracy.sum(String.valueOf(pAmountExtend), String.valueOf(amountExtend), "AMOUNT"));
                                                        pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(amountExtend), "AMOUNT"));
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }
                                        } else {
                                            try {
                                                Object pAdjustnetamount = "0";
                                                Object adjustnetamount = "0";
                                                if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                                                    pAdjustnetamount = pRowData.get("adjustnetamount");
                                                }
                                                if (DataUtil.isNumeric(rowData.get("adjustnetamountexp"))) {
                                                    adjustnetamount = rowData.get("adjustnetamountexp");
                                                }

                                                pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(adjustnetamount), "AMOUNT"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                        //For display characteristic items
                        if (isExtend) {
                            // Per extended key, marks 1 when the expression and the amount agree
                            // and 0 otherwise, writing the expression over any mismatched amount.
                            if (amountJSONArray != null) {
                                List<Integer> isPriceRight = Lists.newArrayList();
                                for (int j = 0; j < amountJSONArray.size(); j++) {
                                    String amountKey = (String) amountJSONArray.get(j);
                                    String amountexpKey = (String) amountexpJSONArray.get(j);
                                    Object adjustnetamountexp = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get(amountexpKey);
                                    Object adjustnetamount = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get(amountKey);
                                    // isPriceEqual treats a non-numeric expression as a match.
                                    if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                        isPriceRight.add(1);
                                    } else {
                                        isPriceRight.add(0);
                                        ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put(amountKey, adjustnetamountexp);
                                    }
                                }
                                // Brought-forward rows get no isPriceRight flag.
                                if (isBrought.get() != 1) {
                                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", isPriceRight);
                                }
                            }
                        } else {
                            // Plain rows compare the stated expression with the rebuilt total and
                            // then show the expression as the amount.
                            Object adjustnetamountexp = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamountexp");
                            Object adjustnetamount = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamount");
                            if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                if (isBrought.get() != 1) {
                                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 1);
                                }
                            } else {
                                if (isBrought.get() != 1) {
                                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                                }
                            }
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                        }
                    }
                }
        );
    }


    // Ranks the non-pte columns by their total in rootData and returns them in a new list,
    // ascending or, for DESC_MODEL, reversed; rank text is set on the shared UserColName objects.
    private List<UserColName> sortUserColName(FileCache.TenderTableData tableData, SubProjectTreeIndex.DataLevelTree rootData, SubProjectTreeIndex.DataLevelTree orderData, int orderModel, boolean isYN) {
        List<UserColName> userColumns = Lists.newArrayList();
        tableData.userColumns.forEach(
                userColumn -> {
                    if(!Objects.equal(userColumn.index,"pte")) {
                        Map<String, Object> rowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                        Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                        if (pRowData == null) {
                            pRowData = Maps.newHashMap();
                            orderData.rowData.put(userColumn.index, pRowData);
                        }
                        // INA ranking reads the expression amount; the default pipeline reads
                        // adjustnetamount.
                        String mapKey = isYN ? "adjustnetamountexp" : "adjustnetamount";
                        Object amount = rowData != null ? rowData.get(mapKey) : null;
                        double amountValue = 0D;
                        if (amount != null && DataUtil.isNumeric(String.valueOf(amount))) {
                            amountValue = Double.valueOf(String.valueOf(amount));
                        }
                        // A zero or non-numeric total leaves sumary unchanged, so a bidder keeps
                        // the value from an earlier ranking.
                        if (amountValue != 0) {
                            userColumn.sumary = amountValue;
                        }
                        userColumns.add(userColumn);
                    }
                }
        );
        // Sorts ascending by total, with equal totals ordered by column index.
        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }
            }
        });
        // The first gets "Lowest" and the last "Highest". Middle positions use position + 1 with
        // English suffixes, where only 11, 12 and 13 take "th": five bidders give Lowest, 2nd,
        // 3rd, 4th, Highest. A single bidder gets "Lowest".
        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == (userColumns.size() - 1)) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else {
                    if (lastStr == '1') {
                        userColumns.get(i).rank = index + "st";
                    } else if (lastStr == '2') {
                        userColumns.get(i).rank = index + "nd";
                    } else if (lastStr == '3') {
                        userColumns.get(i).rank = index + "rd";
                    } else {
                        userColumns.get(i).rank = index + "th";
                    }
                }

            }
        }

        // Reversing happens after the ranks are set, so "Lowest" stays on the smallest total.
        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    // Re-sorts and re-ranks a given list in place by its existing sumary values; used after
    // filtering, so that ranks cover only the columns that remain.
    private List<UserColName> sortUserColName(List<UserColName> userColumns, int orderModel) {
        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }
            }
        });
        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == (userColumns.size() - 1)) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else {
                    if (lastStr == '1') {
                        userColumns.get(i).rank = index + "st";
                    } else if (lastStr == '2') {
                        userColumns.get(i).rank = index + "nd";
                    } else if (lastStr == '3') {
                        userColumns.get(i).rank = index + "rd";
                    } else {
                        userColumns.get(i).rank = index + "th";
                    }
                }

            }
        }

        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    // Builds the analysis sheet layout: Description and Page No., then the pte amount, then four
    // columns per bidder under a header "indexShowName name", split on a second row into Quotation
    // and Compare with PTE.
    private void dealAiCoType(FileCache.TenderTableData tableData) {
        //Table header of information
        TenderProjectPageIndex.ColType aiColType = new TenderProjectPageIndex.ColType();
        aiColType.colModel = Lists.newArrayList();
        aiColType.colNames = Lists.newArrayList();
        aiColType.groupHeaders = Lists.newArrayList();
        aiColType.groupHeadersSec = Lists.newArrayList();
        tableData.aiColType = aiColType;
        // These two columns use a path without a user part; export treats a single-part name as
        // the node name and a two-part name as a rowData field.
        aiColType.colModel.add("name");
        aiColType.colNames.add("Description");
        aiColType.colModel.add("rowData.pageno");
        aiColType.colNames.add("Page No.");
        tableData.userColumns.forEach(
                (userColumn) -> {
                    // Every column, pte included, gets an amount cell at
                    // rowData.<index>.adjustnetamount.
                    aiColType.colModel.add("rowData." + userColumn.index + ".adjustnetamount");
                    if (Objects.equal(userColumn.index, "pte")) {
                        aiColType.colNames.add("PTE Amount");
                    } else {
                        aiColType.colNames.add("Amount");
                    }
                    if (!Objects.equal(userColumn.index, "pte")) {
                        aiColType.colModel.add("rowData." + userColumn.index + ".percent");
                        aiColType.colNames.add("Project (%)");
                        aiColType.colModel.add("rowData." + userColumn.index + ".pteSub");
                        aiColType.colNames.add("Difference");
                        aiColType.colModel.add("rowData." + userColumn.index + ".ptePercent");
                        aiColType.colNames.add("PTE (%)");
                        // For example, indexShowName "C1" and name "Supplier" give the header "C1
                        // Supplier", spanning amount, percent, pteSub and ptePercent.
                        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
                        groupHeader.name = userColumn.indexShowName + " " + userColumn.name;
                        groupHeader.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                        groupHeader.numberOfColumns = 4;
                        aiColType.groupHeaders.add(groupHeader);

                        // Each bidder gets two second-row headers of two columns each.
                        TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                        groupHeaderSec.name = "Quotation";
                        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                        groupHeaderSec.numberOfColumns = 2;
                        aiColType.groupHeadersSec.add(groupHeaderSec);
                        groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                        groupHeaderSec.name = "Compare with PTE";
                        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".pteSub";
                        groupHeaderSec.numberOfColumns = 2;
                        aiColType.groupHeadersSec.add(groupHeaderSec);
                    }
                }
        );
    }

    // Same page-number and reordering step as dealYNAIData, except that the moved root and the
    // rank row are not marked as leaves.
    private void dealDefaultAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, FileCache.TenderTableData tData) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tData.aiDatas;
        if (aiDatas != null && aiDatas.size() > 0) {

            //填充page data
            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                    for (Integer collectionId : collectionIds) {
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
                            if (pageTreeData.linkSumId != 0) {
                                pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                if (aiData.ispreamble) {
                                    aiData.rowData.put("pageno", "");
                                } else {
                                    aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                                }
                                break;
                            }
                        }
                    }
                }
            });

            // The root comes first from the tree walk; moving it makes aiDatas[size - 2] the
            // project total for ranking.
            DataLevelTree rootDataLevelTree = aiDatas.remove(0);
            rootDataLevelTree.name = "Final Summary";
            rootDataLevelTree.l = 0;
            aiDatas.add(rootDataLevelTree);
            DataLevelTree orderDataLevelTree = new DataLevelTree();
            orderDataLevelTree.l = 0;
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);
        }
    }

    // Loader body for the cache: returns null when the project does not exist and otherwise builds
    // the zipped files with isExcel false.
    public FileCache loadProjectFileCache(int projectID) throws IOException {
        FileCache fileCache = null;
        Project project = projectDao.findOne(projectID);
        if (project != null) {
            //如果是子项 需要读取子项的数据
            fileCache = loadSubMissionProjectFileCache(project, false);
        }
        return fileCache;
    }


    /**
     * 设置分析对标数据
     */
    private void setEvaluationBreakDown(List<UserColName> userColumns, PageTreeData p, PageTreeData value) {
        //填充默认分标 数据
        p.rowData.put("linkBreakdownId", value.id);
        // Copies the breakdown rate for each bidder when user columns are known, or the top-level
        // rate otherwise; linkBreakdownId records which row supplied it.
        if (userColumns != null) {
            for (UserColName userColName : userColumns) {
                setTenderBreakDown(userColName.index, p, value);
            }
        } else {
            setTenderBreakDown(p, value);
        }
    }

    // Uses the last entry of the breakdown row's adjustbreakdown list for this column; quoted
    // becomes 1 only when the last entry of the quoted list is 1, and 0 otherwise.
    private void setTenderBreakDown(String key, PageTreeData p, PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map) value.rowData.get(key)).get("adjustbreakdown");
        List<Integer> quoted = (List<Integer>) ((Map) value.rowData.get(key)).get("quoted");
        if (breakdown != null) {
            // A null last entry leaves the target untouched.
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                ((Map) p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
                // A missing or empty quoted list sets 0.
                if (quoted != null && quoted.size() > 0 && quoted.get(quoted.size() - 1) == 1) {
                    ((Map) p.rowData.get(key)).put("quoted", 1);
                } else {
                    ((Map) p.rowData.get(key)).put("quoted", 0);
                }
            }
        }

    }

    // Without user columns, the breakdown list is read from the row's description field.
    private void setTenderBreakDown(PageTreeData p, PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get("description");
        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));

            }
        }
    }

    // A row flagged with hasFormula takes the breakdown's rate; otherwise it takes rateExpr.
    // Either is stringified, and null stays null.
    public String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {
        if (rowData.get("hasFormula") != null && (boolean) rowData.get("hasFormula")) {
            return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
        } else {
            return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
        }
    }


    /**
     * 处理分析对标
     */
    private void dealEvaluationBreakDown(PageTreeData p, PageTreeData value, List<UserColName> userColumns, Byte ptype, List<PageTreeData> breakDowns, int pageNum) {
        // A breakdown row under a type-2 parent fills the parent's rate, subject to the checks
        // below; with no type-2 parent it is remembered for the page so that the following heading
        // rows can use it.
        if (ptype != null && ptype == 2) {
            boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
            // Not-used parents and parents with billitemmode 1 get no breakdown rate but are still
            // marked childIsRate 9.
            boolean sumItemParent = p.rowData.containsKey("billitemmode") && 1 == (int) p.rowData.get("billitemmode");
            if (!(isNotUsedItem || sumItemParent)) {
                Byte ppricetype = (Byte) p.rowData.get("pricetype");
                String billItemUnit = (String) p.rowData.get("unit");
                if (billItemUnit != null) {
                    billItemUnit = billItemUnit.toUpperCase();
                }
                // Only price types 1 and 2 qualify, and a price-type-1 item with unit "ITEM" (any
                // case) and no numeric qty is excluded.
                if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM") && isEmptyQty(p.rowData))) {
                    setEvaluationBreakDown(userColumns, p, value);
                }
            }
            // Marks the parent as having a breakdown child, which causes a later heading check to
            // skip it.
            p.rowData.put("childIsRate", 9);
        } else {
            //当前和后面的数据都不满足
            breakDowns.set(pageNum, value);
        }
    }

    /**
     * 处理分析对标 标题行
     */
    private void dealHeadingEvaluationBreakDown(List<PageTreeData> breakDowns, int pageNum, Byte type, PageTreeData value, List<UserColName> userColumns, Integer childIsRate) {
        // Applies a remembered breakdown to a type-2 row without childIsRate. The caller passes
        // only rows whose price type is 1 or 2, so the pricetype read below is not null.
        if (breakDowns.get(pageNum) != null && type != null && type == 2 && childIsRate == null) {
            //当前和后一条数据比较
            PageTreeData breakDown = breakDowns.get(pageNum);
            // Only rows with the same billitempid as the remembered breakdown row qualify.
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                //父子数据，查找条目对应的标准
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
                    String billItemUnit = (String) value.rowData.get("unit");
                    Byte pricetype = (Byte) value.rowData.get("pricetype");

                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;

                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }

                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }

                    boolean sumItemParent = value.rowData.containsKey("billitemmode") && 1 == (int) value.rowData.get("billitemmode");

                    // Units must match ignoring case, and the breakdown unit must not be the
                    // literal "[Null]". The ITEM rows with empty qty and parents with billitemmode
                    // 1 are excluded.
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && isEmptyQty(value.rowData)) && !sumItemParent) {
                        //单位相同且不等于null 就满足上面的规则
                        setEvaluationBreakDown(userColumns, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }

    // Report item types 10, 13, 24, 25 and 26 count as sum rows for negative formatting.
    public boolean isSumRow(int repIteType) {
        if (13 == repIteType
                || 24 == repIteType
                || 25 == repIteType
                || 26 == repIteType
                || 10 == repIteType) {
            return true;
        } else {
            return false;
        }
    }

    // Formats an amount with grouping and, on sum rows, shows negatives in parentheses; empty text
    // and "-" are returned unchanged.
    public Object getNegativeValue(int repIteType, Map<String, Object> userIndexMap, String amoutKey, boolean isHaveAccuracy, int projectId) {
        Object reuslt = userIndexMap == null || userIndexMap.get(amoutKey) == null ? "" : formatGrouping(userIndexMap.get(amoutKey), isHaveAccuracy,projectId);
        if (reuslt != null && !reuslt.toString().equals("-") && !reuslt.toString().equals("")) {
            if (isSumRow(repIteType)) {
                // "-," is stripped first, then "-". For example, "-1,234.50" becomes "(1,234.50)".
                if (reuslt.toString().contains("-")) {
                    reuslt = reuslt.toString().replace("-,", "");
                    reuslt = reuslt.toString().replace("-", "");
                    return "(" + reuslt + ")";
                }
            }
        }
        return reuslt;
    }

    // Same parenthesis rule for any quantity: "-5" becomes "(5)", and null becomes "".
    public Object getNegativeQty(Object qty) {
        String qtyV = qty == null ? "" : qty.toString();
        if (!qtyV.equals("") && !qtyV.equals("-")) {
            if (qtyV.contains("-")) {
                qtyV = qtyV.toString().replace("-,", "");
                qtyV = qtyV.toString().replace("-", "");
                return "(" + qtyV + ")";

            }
        }

        return qtyV;

    }


    /**
     * 判断qty是否为空
     */
    private boolean isEmptyQty(Map<String, Object> rowData) {
        // A row counts as empty unless a quantity is numeric; rows that have qty_extend_key read
        // expandcolumns instead of qty.
        AtomicBoolean ret = new AtomicBoolean(true);

        if (rowData.get("qty_extend_key") != null) {
            //非PTE
            AtomicBoolean isQty = new AtomicBoolean(true);
            // Entries alternate, with quantity at positions 0, 2, 4 and so on; only those are
            // tested. For example, [{value:""}, {value:"10"}] stays empty.
            JSONArray cols = (JSONArray) rowData.get("expandcolumns");
            cols.forEach(expandcolumn -> {
                if (isQty.get()) {
                    //QTY
                    isQty.set(false);
                    if (DataUtil.isNumeric(((JSONObject) expandcolumn).get("value"))) {
                        ret.set(false);
                    }
                } else {
                    isQty.set(true);
                }
            });
        } else {
            //PTE
            if (rowData.get("qty") != null && DataUtil.isNumeric(rowData.get("qty"))) {
                // Rows without qty_extend_key count as non-empty when their own qty is numeric.
                ret.set(false);
            }
        }
        return ret.get();
    }

    // Writes the analysis rows into one table of the sheet: a supplier list, then one object per
    // row keyed "-1" for level, "0" for row number and "1" upwards for the columns.
    private void addEvaluationAIExcelData(JSONObject data, ColType colType, List<DataLevelTree> pageDatas, String pname, List<UserColName> userColumns, boolean isHaveAccuracy) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        tData.put("name", "");

        //设置供应商
        if (userColumns != null) {
            // Lists the non-pte columns with their display index and name.
            JSONArray datas = new JSONArray();
            tData.put("suppliers", datas);
            userColumns.forEach(userColumn -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    JSONObject subData = new JSONObject();
                    subData.put("index", userColumn.indexShowName);
                    subData.put("name", userColumn.name);
                    datas.add(subData);
                }
            });
        }

        //设置表格内容
        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            // Row numbers start at 1.
            AtomicInteger index = new AtomicInteger(0);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                // The column at position i is stored under key i + 1, so
                // "rowData.u1.adjustnetamount" at position 2 lands under "3".
                rData.put("-1", pageTreeData.l);
                rData.put("0", index.incrementAndGet());
                datas.add(rData);

                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    // Splits on dots: one part gives the node name, two parts a rowData field,
                    // three parts a field inside a bidder's map.
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (userIndex.size() == 1) {
                        rData.put(String.valueOf(i + 1), pageTreeData.name);
                    } else if (userIndex.size() == 2) {
                        rData.put(String.valueOf(i + 1), rowData == null || rowData.get(userIndex.get(1)) == null ? "" : rowData.get(userIndex.get(1)));
                    } else {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(1));
                        // Bidder values get thousands separators without the project's accuracy
                        // rounding.
                        rData.put(String.valueOf(i + 1), userIndexMap == null || userIndexMap.get(userIndex.get(2)) == null ? "" : formatGrouping(userIndexMap.get(userIndex.get(2)), false,0));
                    }
                }
            });
        }
    }

    // Loads the entry on a miss; a loader failure is printed and null is returned.
    @Override
    public FileCache getProjectFileFromCache(int key) {
        try {
            return projectFileCache.get(key);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Invalidating triggers the removal listener, which removes the entry's files.
    @Override
    public void removeProjectFileFromCache(int key) {
        projectFileCache.invalidate(key);
    }

    // Non-numeric values come back unchanged. Numbers are optionally rounded with the project's
    // AMOUNT accuracy, fetched on each call, and then given thousands separators.
    private Object formatGrouping(Object object, boolean isHaveAccuracy,int projectId) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            if (isHaveAccuracy) {
                EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                amount = accuracy.formatNumber(amount,"AMOUNT");
            }
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(amount);
        } else {
            return object;
        }
    }



    // Pre-order walk that emits an analysis node for each non-page element, and for YNSUBTOTAL
    // projects also a subtotal node per type-28 bill item; levels grow by one per depth.
    private void elementYNEvaluationTreeToMap(PageDataMap pageDataMap, ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, PageTreeData> allPageTreeDataMap, List<DataLevelTree> aiDatas, int sumtype, Map<Integer, Integer> subTotalSumarryMap, Map<Integer, List<Integer>> extendFilter, int levelIndex, ElementTree pElementTree) {
        if (elementTree != null) {
            DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                // The fifth argument is false, as opposed to the true passed for subtotal nodes.
                dataLevelTree = new DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label, false);
                dataLevelTree.reportType = elementTree.reportType;
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                //归集应该有一样的Id归集
                dataLevelTree.rowData = Maps.newHashMap();

                //取父项详细信息
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    // The node holds the element's own collectionIds list, not a copy, so the
                    // pruning below also changes the element tree.
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    // An element without its own collection ids borrows its parent's list, which
                    // is likewise shared.
                    ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                
                // Drops collections whose row links to a row belonging to another listed
                // collection, so that a total is not counted twice. For example, with [5, 9], if
                // row 9 links to row 12 whose collectionId is 5, the list becomes [5].
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");

                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                //删除
                                removeIds.add(collectionId);
                            }
                        }
                    });
                    // Removal happens after the pass, avoiding changes to the list while iterating
                    // it.
                    collectionIds.removeAll(removeIds);
                }

            } else if (sumtype == SumarryType.YNSUBTOTAL.getValue()) {
                //增加一级 生成小计标题
                PageData pageData = pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
                // On a page, a row that a type-28 row links to starts a subtotal node at the
                // page's level, with the page's parent as its pid.
                int levelIndexFinal = levelIndex;
                pageData.pageDatas.forEach(pageTreeData -> {
                    // subTotalSumarryMap maps the link target to the type-28 row id, whose
                    // billitemid selects the group in extendFilter.
                    if (subTotalSumarryMap.containsKey(pageTreeData.id)) {
                        int collectionId = subTotalSumarryMap.get(pageTreeData.id);
                        int billitemid = (int) allPageTreeDataMap.get(collectionId).rowData.get("billitemid");
                        if (extendFilter.containsKey(billitemid)) {
                            // The node collects the type-28 rows that share the bill item; the
                            // entry is then removed, so a bill item yields one subtotal node.
                            DataLevelTree subDataLevelTree = new DataLevelTree(pageTreeData.id, pElementTree.id, levelIndexFinal, pageTreeData.description, true);
                            subDataLevelTree.rowData = Maps.newHashMap();
                            subDataLevelTree.rowData.put("collectionIds", Lists.newArrayList(extendFilter.get(billitemid)));
                            //小计详细内容
                            aiDatas.add(subDataLevelTree);
                            //增加一级后删除这部分
                            extendFilter.remove(billitemid);
                        }
                    }
                });
            }


            // Children are visited in order, so analysis rows follow the tree's order.
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementYNEvaluationTreeToMap(pageDataMap, child, elementTreeMap, allPageTreeDataMap, aiDatas, sumtype, subTotalSumarryMap, extendFilter, levelIndex + 1, elementTree);
                }
            }
        }
    }

    // Same walk as the INA version, without subtotal nodes.
    private void elementDefaultEvaluationTreeToMap(ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, PageTreeData> allPageTreeDataMap, int levelIndex, List<DataLevelTree> aiDatas) {
        if (elementTree != null) {
            DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                dataLevelTree = new DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label);
                dataLevelTree.reportType = elementTree.reportType;
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                //归集应该有一样的Id归集
                dataLevelTree.rowData = Maps.newHashMap();
                //取父项详细信息
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");

                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                //删除
                                removeIds.add(collectionId);
                            }
                        }
                    });

                    collectionIds.removeAll(removeIds);
                }
            }

            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementDefaultEvaluationTreeToMap(child, elementTreeMap, allPageTreeDataMap, levelIndex + 1, aiDatas);
                }
            }
        }
    }


    // Registers every element by id, groups page ids under their top-level ancestor and collects
    // final-collection pages. Parents must be registered before children, which the pre-order walk
    // provides.
    private void elementEvaluationTreeToMap(ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, Set<Integer>> elementTreeMapTbale, List<ElementTree> finalSumarryList) {
        if (elementTree != null) {
            // Registering before recursing lets a child find its parent during the climb.
            elementTreeMap.put(elementTree.id, elementTree);
            //建立 层级的子项关系表
            if (elementTree.isPage) {
                // Climbs until the parent's pid is -1. For example, root 1 → 2 → 3 → page 4 groups
                // page 4 under 2, while a page directly under the root groups under the root.
                if (elementTreeMap.containsKey(elementTree.pid)) {
                    ElementTree temp = elementTreeMap.get(elementTree.pid);
                    int hid = temp.id;
                    while (temp != null && temp.pid != -1) {
                        hid = temp.id;
                        temp = elementTreeMap.get(temp.pid);
                    }
                    Set<Integer> list = elementTreeMapTbale.get(hid);
                    if (list == null) {
                        list = Sets.newHashSet();
                        elementTreeMapTbale.put(hid, list);
                    }
                    list.add(elementTree.id);
                }
            }

            // Final-collection pages are processed later by dealFinalSummaySection.
            if (elementTree.isPage && PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                finalSumarryList.add(elementTree);
            }
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, elementTreeMapTbale, finalSumarryList);
                }
            }
        }
    }

    // Once a node is a preamble, its whole subtree becomes preamble; flags are only ever turned on
    // here.
    private void setPreamble(ElementTree elementTree, boolean isPreamble) {
        boolean preamble = isPreamble;
        if (elementTree != null) {
            if (elementTree.ispreamble) {
                preamble = true;
            }
            elementTree.ispreamble = preamble;
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    setPreamble(child, preamble);
                }
            }
        }
    }

    // For each row of a page that has a bill item, applies item breakdowns and marks parents whose
    // children are rate or sub items.
    private void dealEvaluationBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap,
            Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    // The parent is looked up by parent bill item id on the same page.
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                    //普通清单 类型
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    //清单 价格类型
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    //childIsRate
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");

                    //处理布局
                    if (p != null) {
                        //原始清单 类型
                        Byte ptype = (Byte) p.rowData.get("type");

                        //处理是否是分包
                        if(type != null && type == 9){
                            // Type-9 rows are breakdown rows.
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, ptype, breakDowns, pageData.pageNum);
                        }else{
                            // Other children of a type-2 parent mark it childIsRate 2 and drop any
                            // breakdown link, so the breakdown rate no longer applies to it.
                            if ((ptype != null && ptype == 2)) {
                                p.rowData.put("childIsRate", 2);
                                p.rowData.remove("linkBreakdownId");
                                pageTreeData.rowData.put("isSubItem", 2);
                            }
                        }

                        //处理分包报价原因
                        if((ptype != null && ptype == 2) && (type != null && type == 3)){
                            // A type-3 child clears the parent's rate and sets childIsRate 3,
                            // overriding the 9 or 2 set above.
                            p.rowData.put("adjustnetrate", null);
                            p.rowData.put("childIsRate", 3);
                            pageTreeData.rowData.put("isSubItem", 3);
                        }
                    }else{
                        if(type != null && type == 9){
                            // With no parent, the breakdown row is remembered for the page.
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, null, breakDowns, pageData.pageNum);
                        }
                    }

                    //处理多种形式
                    if(pricetype != null && (pricetype == 2 || pricetype == 1)){
                        // Rows with price type 1 or 2 may take the remembered breakdown.
                        dealHeadingEvaluationBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, userColumns, childIsRate);
                    }
                }
            });
        }
    }

    /**
     * 处理评分循环小计逻辑
     */
    private TenderProjectPageIndex.PageTreeData dealEvaluationLoopSum(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                                                      Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        // Performs one upward step of a sum: it sums into p and returns the next row in the chain.
        if (p.reportBusinessType == 2) {
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealEvaluationTownHource(tableData, p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                // Townhouse rows that are not townhouse sums must carry linkTownHouseSumId, since
                // the cast to int fails when it is missing.
                int linkTownHouseSumId = (int) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }
        } else {
            dealEvaluationSumDefault(tableData, p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }

    // Adds the source row's bidder amounts into p and into p's collection row, creating per-bidder
    // maps where they are missing.
    private void dealEvaluationSumDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                          boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy) {
        TenderProjectPageIndex.PageTreeData pp = p;
        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }

            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
        });

        // The collection row is found by p.collectionId; when it is missing, only p is updated.
        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });
        }
    }

    /**
     * 最终汇总表默认逻辑
     */
    private void dealEvaluationFinalSummaryDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                                   EvaluationAccuracyService.AccuracyTool accuracy, List<FinalSummaryTemp> finalSummaryTemps, Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet) {
        // Adds a final-summary row's amounts into p and its collection row; preamble source rows
        // go to the tool's preamble handling instead.
        if (null != pageTreeData && pageTreeData.ispreamble) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                fileCacheServiceTool.sumEvalFinalSummaryPreamble(pageTreeData, rowData, "adjustnetamount", finalSummaryTemps);
            });
            return;
        }

        TenderProjectPageIndex.PageTreeData pp = p;
        AtomicBoolean isHavePAmount = new AtomicBoolean(true);
        // On the first visit to a target, its amount_extend_key entries are removed and false is
        // passed, so that the tool treats it as not yet holding an amount.
        if (!finalColltcionSet.contains(p)) {
            //初始化插入eh表头数据，清空amount_extend_key
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                if (rowData != null) {
                    rowData.remove("amount_extend_key");
                }
            });

            isHavePAmount.set(false);
            finalColltcionSet.add(p);
        }

        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }

            // finalSummaryTemps carries the row and extend pairs from linkSection.
            fileCacheServiceTool.sumEvaluationFinalSummaryAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", finalSummaryTemps, userColumn.index, isHavePAmount.get());
        });

        // The collection row gets the same first-visit treatment through the shared set.
        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {

            //集合小计也需要初始化amount_extend_key
            AtomicBoolean isHaveCollectionAmount = new AtomicBoolean(true);
            if (!finalColltcionSet.contains(plinkCollectionIdTreeData)) {
                //初始化插入eh表头数据，清空amount_extend_key
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (rowData != null) {
                        rowData.remove("amount_extend_key");
                    }
                });

                isHaveCollectionAmount.set(false);
                finalColltcionSet.add(plinkCollectionIdTreeData);
            }

            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationFinalSummaryCollectionAdjustamount(pRowData, rowData, accuracy, "adjustnetamount",
                        finalSummaryTemps, userColumn.index, isHaveCollectionAmount.get());
            });
        }
    }

    // Townhouse sums: a townhouse sum row combines its qty row and optional final townhouse sum
    // row; other townhouse rows sum like default rows.
    private void dealEvaluationTownHource(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                          Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, EvaluationAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        TenderProjectPageIndex.PageTreeData pp = p;
        //当前行是楼盘小计，而且是汇总表楼盘小计
        if (isTownHouseSumId) {
            // Rows with isTownHouseSumId must carry linkTownHouseQtyId.
            int linkTownHouseQtyId = (int) p.rowData.get("linkTownHouseQtyId");
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSumData = linkFinalTownHouseSum;
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                Map<String, Object> linkQtyTreeDataRowData = (Map<String, Object>) linkQtyTreeData.rowData.get(userColumn.index);
                Map<String, Object> linkFinalTownHouseSumRowData = null;
                if (linkFinalTownHouseSumData != null) {
                    linkFinalTownHouseSumRowData = (Map<String, Object>) linkFinalTownHouseSumData.rowData.get(userColumn.index);
                    if (linkFinalTownHouseSumRowData == null) {
                        linkFinalTownHouseSumRowData = Maps.newHashMap();
                        // A missing bidder map is created as a one-level copy of the pte map, or
                        // of the row's own top-level map for the pte column.
                        if (Objects.equal(userColumn.index, "pte")) {
                            for (Map.Entry<String, Object> en : linkFinalTownHouseSumData.rowData.entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        } else {
                            for (Map.Entry<String, Object> en : ((Map<String, Object>) linkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        }
                        linkFinalTownHouseSumData.rowData.put(userColumn.index, linkFinalTownHouseSumRowData);
                    }
                }
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }

                if (linkQtyTreeDataRowData == null) {
                    linkQtyTreeDataRowData = Maps.newHashMap();
                    if (Objects.equal(userColumn.index, "pte")) {
                        for (Map.Entry<String, Object> en : linkQtyTreeData.rowData.entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    } else {
                        for (Map.Entry<String, Object> en : ((Map<String, Object>) linkQtyTreeData.rowData.get("pte")).entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    }
                    linkQtyTreeData.rowData.put(userColumn.index, linkQtyTreeDataRowData);
                }

                // The tool receives the final sum, the qty row and p for this bidder.
                fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, "adjustnetamount", isExtend, userColumn.index);
            });
        } else {
            // Same as dealEvaluationSumDefault, but the source row comes from the reference.
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) pp.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }

                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });

            TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(userColumn.index);
                    Map<String, Object> pRowData = (Map<String, Object>) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (pRowData == null) {
                        pRowData = Maps.newHashMap();
                        plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                    }

                    fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                });
            }
        }
    }

    // Fills adjustnetrateexp from adjustnetrate per bidder: non-numeric text is copied, null
    // becomes "", and numbers are formatted as below.
    private void dealEvalPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Billitem valueBillitem, List<UserColName> userColumns, EvaluationAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        if (isPrime) {
            //待确认，是否只有%的时候费率才需要展示
            if (!Objects.equal(pageTreeData.rowData.get("unit"), "%")) {
                // Price-type-7 rows whose unit is not "%" get rate × 100 with four-place
                // formatting and a "%" sign. For example, 0.125 becomes 12.5 before formatting,
                // and a zero rate gives "0.00%".
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = (Double.valueOf(adjustnetrate)) * 100.0;
                            userColumnRowData.put("adjustnetrateexp", (rate != 0 ? EvaluationAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            } else {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            // Price-type-7 rows with unit "%" get rate × 100 with MARKUPRATE
                            // precision and no sign.
                            double rate = (Double.valueOf(adjustnetrate)) * 100.0;
                            userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            }
        } else {
            userColumns.forEach(userColumn -> {
                Map<String, Object> userColumnRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        // Other rows keep the rate's own scale with MARKUPRATE precision.
                        double rate = (Double.valueOf(adjustnetrate));
                        userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            });
        }
    }

    // INA aggregation for one page: reads rows from last to first, links them to parents, collects
    // rate items, sums amounts, flags bidder totals and pushes sums up the chain while recording
    // link and collection relations.
    private void dealYNEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                                EvaluationAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
                                                Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist, Map<Integer, Set<Integer>> linkIdMap, Map<Integer, Set<Integer>> collectionIdMap) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData == null || pageData.pageDatas == null) {
            return;
        }
        //倒序
        for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
            // Rows are read from last to first, as the walk order above explains.
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
            boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
            if (valueBillitem != null) {
                boolean isRate = false;
                Object qty = pageTreeData.rowData.get("qty");
                // The parent is looked up first on the same page.
                TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                // Otherwise the pages holding the parent are sorted and the one at this page's
                // pageNum is used. For example, pages 40, 12 and 33 sort to [12, 33, 40], and
                // pageNum 1 picks 33; with no recorded pages, the lookup by lastPageId is tried.
                if (p == null) {
                    Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                    if (pages != null && pages.size() > 0) {
                        ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                        Collections.sort(sort);
                        if (pageData.pageNum < sort.size())
                            p = pages.get(sort.get(pageData.pageNum));
                    } else {
                        p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                    }
                }
                // Continued rows set lastPageId for rows read after them.
                if (pageTreeData.linkContinueId != null) {
                    lastPageId.set(pageTreeData.pageId);
                }
                Byte type = (Byte) pageTreeData.rowData.get("type");
                if (p != null) {
                    //data中的数据 判断是否为合计项 type=2
                    Byte ptype = (Byte) p.rowData.get("type");
                    // Type-2 parents are sum rows: the child records the link.
                    if (ptype != null && ptype == 2) {
                        //关联的合计项
                        pageTreeData.linkSumId = p.id;
                        //将费率数据汇总到合计项
                        if (type != null) {
                            // Type-3 children are rate items: they are registered in rateItemMap
                            // under the parent, take the parent's qty, and feed the parent's rate
                            // instead of its amount.
                            if (type == 3) {
                                if (java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString())))
                                {
                                    Set<String> ids = new HashSet<>();
                                    tableData.rateItemMap.put(p.id.toString(), ids);
                                }
                                tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                                qty = p.rowData.get("qty");
                                isRate = true;

                                TenderProjectPageIndex.PageTreeData pData = p;
                                boolean idIsExist = true;
                                // The first rate child of a parent passes false, so that the tool
                                // can treat the parent as not yet filled.
                                if (!idExist.contains(pData.id)) {
                                    idIsExist = false;
                                    idExist.add(pData.id);
                                }
                                final boolean finalIdIsExist = idIsExist;
                                tableData.userColumns.forEach(userColumn -> {
                                    fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, "adjustnetrate", finalIdIsExist, accuracy);
                                    Integer quoted = (Integer) ((Map) pageTreeData.rowData.get(userColumn.index)).get("quoted");
                                    // The parent's rate is replaced by its rate expression after
                                    // each child, and a quoted child marks the parent quoted.
                                    Object adjustnetrateexp = ((Map) pData.rowData.get(userColumn.index)).get("adjustnetrateexp");
                                    ((Map) pData.rowData.get(userColumn.index)).put("adjustnetrate", adjustnetrateexp);
                                    if (quoted != null && quoted == 1) {
                                        ((Map) pData.rowData.get(userColumn.index)).put("quoted", 1);
                                    }
                                });
                            }
                        }
                    }
                }

                Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                boolean isPrime = false;
                // Price type 7 selects the percentage formatting of dealEvalPercent.
                if (pricetype != null && pricetype == 7) {
                    isPrime = true;
                }
                dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);

                // Rows that are not rate items but have a type push amounts up; without a parent,
                // the linkSumId target is used.
                if (!isRate && type != null) {
                    if (p == null) p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                    TenderProjectPageIndex.PageTreeData pData = p;
                    Map<String, Object> pteRowData = (Map<String, Object>) pageTreeData.rowData.get("pte");
                    // Extended amount keys come from the pte map and are copied to each bidder's
                    // map.
                    JSONArray amountJSONArray = (JSONArray) pteRowData.get("amount_extend_key");
                    JSONArray amountexpJSONArray = (JSONArray) pteRowData.get("amountexp_extend_key");

                    Object rateQty = qty;

                    tableData.userColumns.forEach(userColumn -> {
                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                        if (amountJSONArray != null && amountJSONArray.size() > 0) {
                            rowData.put("amount_extend_key", amountJSONArray);
                        }
                        if (amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
                            rowData.put("amountexp_extend_key", amountexpJSONArray);
                        }
                        // Created on the root element the first time and kept there, with one map
                        // per bidder, across pages.
                        if (rootElementTree.fixedPriceSourceAmount == null) {
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }

                        Integer isSubItem = (Integer) pageTreeData.rowData.get("isSubItem");
                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)) {
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index, Maps.newHashMap());
                        }
                        // Price-type-7 rows are summed against their linkpa row.
                        if (pricetype != null && pricetype == 7) {
                            Map<String, Object> linkpaDataRowData = null;
                            // A row with linkpaId uses that row's bidder map, created if missing;
                            // a linkpaId pointing at no row passes null.
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (Integer) pageTreeData.rowData.get("linkpaId");
                                TenderProjectPageIndex.PageTreeData linkpaData = allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map) linkpaData.rowData.get(userColumn.index);
                                    if (linkpaDataRowData == null) {
                                        linkpaDataRowData = Maps.newHashMap();
                                        linkpaData.rowData.put(userColumn.index, linkpaDataRowData);
                                    }
                                }
                            } else {
                                // Rows without linkpaId pass a fresh empty map.
                                linkpaDataRowData = Maps.newHashMap();
                            }
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                // The first child to reach a parent sets its extend keys; later
                                // children do not replace them.
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                if (amountexpJSONArray != null && !pRowData.containsKey("amountexp_extend_key")) {
                                    pRowData.put("amountexp_extend_key", amountexpJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);

                            } else {
                                fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            }
                        } else {
                            // Other rows go through the base sum with qty, the qty extend keys,
                            // price type and isSubItem.
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                if (amountexpJSONArray != null && !pRowData.containsKey("amountexp_extend_key")) {
                                    pRowData.put("amountexp_extend_key", amountexpJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), pRowData, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            } else {
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), null, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            }
                        }
                        // Bidder columns are checked; pte is not.
                        if (!Objects.equal(userColumn.index, "pte")) {
                            //判断评标单价是否正确
                            if (isExtend) {
                                if (amountJSONArray != null) {
                                    List<Integer> isPriceRight = Lists.newArrayList();
                                    for (int j = 0; j < amountJSONArray.size(); j++) {
                                        String amountKey = (String) amountJSONArray.get(j);
                                        String amountexpKey = (String) amountexpJSONArray.get(j);
                                        Object adjustnetamountexp = ((Map) pageTreeData.rowData.get(userColumn.index)).get(amountexpKey);
                                        Object adjustnetamount = ((Map) pageTreeData.rowData.get(userColumn.index)).get(amountKey);
                                        if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                            isPriceRight.add(1);
                                        } else {
                                            // A mismatched extended amount is replaced by its
                                            // expression; the flag list is stored after each key.
                                            isPriceRight.add(0);
                                            //将不正确合计单价替换为系统默认合计单价；
                                            ((Map) pageTreeData.rowData.get(userColumn.index)).put(amountKey, adjustnetamountexp);
                                        }
                                        ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", isPriceRight);
                                    }
                                }
                            } else {
                                // Plain rows are flagged 1 or 0 and then show the expression as
                                // the amount.
                                Object adjustnetamount = ((Map) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamount");
                                Object adjustnetamountexp = ((Map) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamountexp");
                                if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                    ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 1);
                                } else {
                                    ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                                }
                                ((Map) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                            }
                        }
                    });

                    // Parents of type 1 or 4 do not take the row's amount here.
                    Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                    //目前合计单价只对合计项有效
                    if (ptype != null && ptype != 1 && ptype != 4) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                pData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }

                    // The row's collection row takes its amounts, and the row is recorded for the
                    // collection check.
                    TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                    if (linkCollectionIdTreeData != null) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map) linkCollectionIdTreeData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                linkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                        Set<Integer> cIds = collectionIdMap.get(pageTreeData.collectionId);
                        if (cIds == null) {
                            cIds = Sets.newHashSet();
                            collectionIdMap.put(pageTreeData.collectionId, cIds);
                        }
                        cIds.add(pageTreeData.id);
                    }

                    // A row with a parent link is recorded for the link check; rows without one
                    // are recorded under key 0 only in the walk below.
                    if (pageTreeData.linkSumId != 0) {
                        Set<Integer> linkids = linkIdMap.get(pageTreeData.linkSumId);
                        if (linkids == null) {
                            linkids = Sets.newHashSet();
                            linkIdMap.put(pageTreeData.linkSumId, linkids);
                        }
                        linkids.add(pageTreeData.id);
                    }

                    // Climbs the chain from the parent; p.id != lastId stops a row that links to
                    // itself.
                    int lastId = 0;
                    AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                    while (p != null && p.id != lastId) {
                        // Each row visited is recorded under its own linkSumId and collectionId,
                        // so that the checks can rebuild the chain later.
                        Set<Integer> linkids = linkIdMap.get(p.linkSumId);
                        if (linkids == null) {
                            linkids = Sets.newHashSet();
                            linkIdMap.put(p.linkSumId, linkids);
                        }

                        Set<Integer> cIds = collectionIdMap.get(p.collectionId);
                        if (cIds == null) {
                            cIds = Sets.newHashSet();
                            collectionIdMap.put(p.collectionId, cIds);
                        }
                        cIds.add(p.id);

                        linkids.add(p.id);
                        lastId = p.id;

                        ptype = (Byte) p.rowData.get("type");
                        // Sum rows step through dealEvaluationLoopSum; type 1 and 4 rows jump to
                        // the original row's link target, which equals p when p is that target, so
                        // the id check ends the loop.
                        if (ptype == null || (ptype != 1 && ptype != 4)) {
                            p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                        } else {
                            p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                        }

                        // Reaching a preamble row sets "-" amounts, clears the links of both rows
                        // so that the preamble does not count toward totals, and ends the walk.
                        if (p != null && p.ispreamble) {
                            for (UserColName userColumn : tableData.userColumns) {
                                Map<String, Object> pRowData = (Map) p.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    p.rowData.put(userColumn.index, pRowData);
                                }
                                pRowData.put("adjustnetamount", "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId = 0;
                                //不计入总价前置其linkSumId应为0
                                pageTreeData.linkSumId = 0;
                            }
                            p = null;
                        }
                    }
                }
            }
        }
    }

    // Adds a row's expression amount into pRowData; a brought-forward sum row is expanded into its
    // linked rows, so that underlying rows are counted instead of the carried total.
    private void loopBroughtSum(int pageType,
                                Integer valueId,
                                Map<Integer, Set<Integer>> linkIdMap,
                                Set<Integer> broughtIdSet,
                                JSONArray amountJSONArray,
                                JSONArray amountexpJSONArray,
                                boolean isExtend,
                                UserColName userColumn,
                                Map<String, Object> pRowData,
                                Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                EvaluationAccuracyService.AccuracyTool accuracy) {
        // Expansion recurses through nested brought-forward rows.
        if (broughtIdSet.contains(valueId)) {
            Set<Integer> value = linkIdMap.get(valueId);
            value.forEach(
                    subId -> loopBroughtSum(pageType, subId, linkIdMap, broughtIdSet, amountJSONArray, amountexpJSONArray, isExtend, userColumn, pRowData, allPageTreeDataMap, accuracy)
            );
        } else {
            // A leaf row adds its expressions with the same rules as the link check.
            Map<String, Object> rowData = (Map) allPageTreeDataMap.get(valueId).rowData.get(userColumn.index);
            if (isExtend) {
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        String amountexpKey = (String) amountexpJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        Object pAdjustnetamount = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountexpKey))) {
                            amountExtend = rowData.get(amountexpKey);
                        }
                        if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                            pAdjustnetamount = pRowData.get("adjustnetamount");
                        }
                        try {
                            pRowData.put(amountKey, accuracy.sum(String.valueOf(pAmountExtend), String.valueOf(amountExtend), "AMOUNT"));
                            pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(amountExtend), "AMOUNT"));
                        } catch (Exception e1) {
                        }
                    }
                }
            } else {
                try {
                    Object pAdjustnetamount = "0";
                    Object adjustnetamount = "0";
                    if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                        pAdjustnetamount = pRowData.get("adjustnetamount");
                    }
                    if (DataUtil.isNumeric(rowData.get("adjustnetamountexp"))) {
                        adjustnetamount = rowData.get("adjustnetamountexp");
                    }
                    pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(adjustnetamount), "AMOUNT"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 校验汇总行(collectionId)的合价是否正确，校验后以计算值(adjustnetamountexp)回填合价
     *
     * @param key                   汇总行ID
     * @param collectionIdMap       汇总行与其下属行的对应关系
     * @param linkIdMap             关联行的对应关系
     * @param notEqualCollectionSet 不标记校验结果的汇总行ID
     * @param accuracy              精度工具类
     */
    private void dealYNEvaluationSumRowDataIsRightForCollectionId(Integer key, TenderTableData tableData,
                                                                  Map<Integer, Set<Integer>> collectionIdMap, Map<Integer, Set<Integer>> linkIdMap, Set<Integer> broughtIdSet,
                                                                  Set<Integer> notEqualCollectionSet, Map<Integer, PageTreeData> allPageTreeDataMap,
                                                                  AccuracyTool accuracy) {
        // Rechecks a collection row from the rows gathered under it, expanding brought-forward
        // rows, then flags each bidder and shows the expression.
        PageTreeData pageTreeData = allPageTreeDataMap.get(key);
        boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
        AtomicInteger isBrought = new AtomicInteger(0);
        int pageType = pageTreeData.reportPageType;
        // Collections recorded by the link check as holding a brought-forward row get no
        // isPriceRight flag.
        if (notEqualCollectionSet.contains(key)) {
            isBrought.set(1);
        }
        tableData.userColumns.forEach(userColumn -> {
            if (!Objects.equal(userColumn.index, "pte")) {
                Map<String, Object> pRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                JSONArray amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                JSONArray amountexpJSONArray = (JSONArray) pRowData.get("amountexp_extend_key");
                // 先清空合价，再由下属行重新汇总
                pRowData.put("adjustnetamount", "");
                // Cleared amounts are rebuilt by loopBroughtSum.
                if (isExtend && amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        pRowData.put(amountKey, "");
                    }
                }
                // Members were recorded during aggregation; the key must be present in
                // collectionIdMap.
                Set<Integer> value = collectionIdMap.get(key);
                value.forEach(valueId -> loopBroughtSum(pageType, valueId, linkIdMap, broughtIdSet, amountJSONArray,
                        amountexpJSONArray, isExtend, userColumn, pRowData, allPageTreeDataMap, accuracy));
                // Flags and corrections follow the link-check rules.
                if (isExtend) {
                    if (amountJSONArray != null) {
                        List<Integer> isPriceRight = Lists.newArrayList();
                        for (int j = 0; j < amountJSONArray.size(); j++) {
                            String amountKey = (String) amountJSONArray.get(j);
                            String amountexpKey = (String) amountexpJSONArray.get(j);
                            Object adjustnetamountexp = pRowData.get(amountexpKey);
                            Object adjustnetamount = pRowData.get(amountKey);
                            if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                isPriceRight.add(1);
                            } else {
                                isPriceRight.add(0);
                                ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put(amountKey, adjustnetamountexp);
                            }
                        }
                        if (isBrought.get() != 1) {
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", isPriceRight);
                        }
                    }
                } else {
                    Object adjustnetamountexp = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamountexp");
                    Object adjustnetamount = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamount");
                    if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                        if (isBrought.get() != 1) {
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 1);
                        }
                    } else if (isBrought.get() != 1) {
                        ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                    }
                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                }
            }
        });
    }

    /**
     * 比较两个金额是否相等，空值按0处理；第一个值不是数字时视为相等
     */
    public static boolean isPriceEqual(Object adjustnetamountexp, Object adjustnetamount) {
        // Empty (null or "") counts as 0.0. Two numbers are compared exactly, so "100.00" and
        // 100.0 match. A non-numeric first value counts as a match, while a numeric first value
        // against text does not.
        boolean isEqual = false;
        if (StringUtils.isEmpty(adjustnetamountexp)) {
            adjustnetamountexp = 0.0;
        }
        if (StringUtils.isEmpty(adjustnetamount)) {
            adjustnetamount = 0.0;
        }
        if (DataUtil.isNumeric(adjustnetamountexp) && DataUtil.isNumeric(adjustnetamount)) {
            // Non-String values are cast to Double, so other number types are not accepted.
            double expValue = adjustnetamountexp instanceof String ? Double.valueOf((String) adjustnetamountexp) : (Double) adjustnetamountexp;
            double amountValue = adjustnetamount instanceof String ? Double.valueOf((String) adjustnetamount) : (Double) adjustnetamount;
            isEqual = expValue == amountValue;
        } else if (!DataUtil.isNumeric(adjustnetamountexp)) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * 依次校验关联行和汇总行的合价是否正确，ID为0的行不处理
     */
    private void dealYNEvaluationSumIsRight(TenderTableData tableData, Map<Integer, Set<Integer>> linkIdMap,
                                            Map<Integer, Set<Integer>> collectionIdMap,
                                            Map<Integer, PageTreeData> allPageTreeDataMap,
                                            AccuracyTool accuracy) {
        // Link rows are checked first because that pass fills broughtIdSet and
        // notEqualCollectionSet, which the collection pass reads.
        Set<Integer> notEqualCollectionSet = Sets.newHashSet();
        Set<Integer> broughtIdSet = Sets.newHashSet();
        // Key 0 gathers rows without a link or collection and is skipped.
        linkIdMap.keySet().forEach(key -> {
            if (key != 0) {
                dealYNEvaluationSumRowDataIsRightForLinkId(key, tableData, linkIdMap, broughtIdSet,
                        notEqualCollectionSet, allPageTreeDataMap, accuracy);
            }
        });
        collectionIdMap.keySet().forEach(key -> {
            if (key != 0) {
                dealYNEvaluationSumRowDataIsRightForCollectionId(key, tableData, collectionIdMap, linkIdMap,
                        broughtIdSet, notEqualCollectionSet, allPageTreeDataMap, accuracy);
            }
        });
    }

    /**
     * 倒序递归遍历节点树，遇到页面节点时进行汇总处理
     */
    private void loopYNEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, TenderTableData tableData,
                                                Map<Integer, Billitem> billitemMap,
                                                Table<Integer, Integer, PageTreeData> pageTreeDataMap,
                                                Map<Integer, PageTreeData> allPageTreeDataMap,
                                                AccuracyTool accuracy, Set<Integer> billItemChangeIds,
                                                Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags,
                                                AtomicInteger lastPageId, Set<Integer> idExist, Map<Integer, Set<Integer>> linkIdMap,
                                                Map<Integer, Set<Integer>> collectionIdMap) {
        // Walks children from last to first, matching the row order inside pages.
        if (elementTree.isPage) {
            dealYNEvaluationSumElementTree(rootElementTree, elementTree, tableData, billitemMap, pageTreeDataMap,
                    allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,
                    elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
        } else if (elementTree.children != null) {
            for (int i = elementTree.children.size() - 1; i >= 0; i--) {
                ElementTree child = elementTree.children.get(i);
                if (child != null) {
                    loopYNEvaluationSumElementTree(rootElementTree, child, tableData, billitemMap, pageTreeDataMap,
                            allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,
                            elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
                }
            }
        }
    }

    /**
     * 处理带投标人的报标项行数据，没有报标项的行不进行处理
     *
     * @param billitemMap        报标项信息
     * @param accuracy           精度工具类
     * @param billItemChangeIds  数据改变的报标项ID
     * @param deleteElementIds   删除的pageDtaId
     * @param deleteBillItemIds  删除的报标项ID
     */
    private void dealDefaultEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, PageTreeData> pageTreeDataMap, Map<Integer, PageTreeData> allPageTreeDataMap,
                                                     AccuracyTool accuracy,
                                                     Set<Integer> billItemChangeIds,
                                                     Set<Integer> deleteElementIds,
                                                     Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist) {
        // Default aggregation for one page: it works like the INA version, with no extend
        // expression keys, no sum check and no relation maps, and it skips not-used parents and
        // sum-item parents.
        PageData pageData = tableData.pageDataMap.pageDatas.get(elementTree.id + "");
        if (pageData != null && pageData.pageDatas != null) {
            for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                PageTreeData pageTreeData = pageData.pageDatas.get(i);
                Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
                boolean isExtend=pageTreeData.rowData.containsKey("isExtend");
                // Rows without a bill item are skipped.
                if (valueBillitem == null) {
                    continue;
                }
                boolean isRate = false;
                // The parent is found as in the INA version: same page first, then the pageNum-th
                // page holding the parent.
                PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                Object qty = pageTreeData.rowData.get("qty");
                if (p == null) {
                    Map<Integer, PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                    if (pages != null && pages.size() > 0) {
                        ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                        Collections.sort(sort);
                        if (pageData.pageNum < sort.size())
                            p = pages.get(sort.get(pageData.pageNum));
                    }else {
                        p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                    }
                }
                if (pageTreeData.linkContinueId != null) {
                    lastPageId.set(pageTreeData.pageId);
                }
                Byte type = (Byte) pageTreeData.rowData.get("type");
                if (p != null) {
                    Byte ptype = (Byte) p.rowData.get("type");
                    boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
                    // Not-used parents take no link and no rate.
                    if (ptype != null && ptype == 2 && !isNotUsedItem) {
                        pageTreeData.linkSumId = p.id;
                        // Rate items register under the parent and take its qty.
                        if (type != null && type == 3) {
                            if(java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))){
                                Set<String> ids=new HashSet<>();
                                tableData.rateItemMap.put(p.id.toString(),ids);
                            }
                            tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                            qty = p.rowData.get("qty");
                            isRate = true;
                            PageTreeData pData = p;
                            boolean idIsExist=true;
                            if (!idExist.contains(pData.id)) {
                                idIsExist=false;
                                idExist.add(pData.id);
                            }
                            boolean finalIdIsExist = idIsExist;
                            tableData.userColumns.forEach(userColumn -> {
                                // Sums the rate into the parent; the parent's rate is not replaced
                                // by its expression here.
                                fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, "adjustnetrate", finalIdIsExist, accuracy);
                                Integer quoted = (Integer) ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("quoted");
                                if (quoted != null && quoted == 1) {
                                    ((Map<String, Object>) pData.rowData.get(userColumn.index)).put("quoted", 1);
                                }
                            });
                        }
                    }
                }
                // 处理百分比计算
                Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                boolean isPrime = false;
                if (pricetype != null && pricetype == 7) {
                    isPrime = true;
                }
                // Percentages are formatted before amounts are summed.
                dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);
                if (!isRate && type != null) {
                    // 处理子节点行数据
                    if (p == null) {
                        // Without a parent, the row's link target is used.
                        p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                    }
                    PageTreeData pData = p;
                    Map<String, Object> pteRowData = (Map<String, Object>) pageTreeData.rowData.get("pte");
                    // Only the amount extend keys are copied to each bidder.
                    JSONArray amountJSONArray = (JSONArray) pteRowData.get("amount_extend_key");
                    Object rateQty = qty;
                    tableData.userColumns.forEach(userColumn -> {
                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        if (amountJSONArray != null && amountJSONArray.size() > 0) {
                            rowData.put("amount_extend_key", amountJSONArray);
                        }
                        if (rootElementTree.fixedPriceSourceAmount ==null ){
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }
                        Integer isSubItem=(Integer)pageTreeData.rowData.get("isSubItem");
                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)){
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index,Maps.newHashMap());
                        }

                        // PA rows are handled as in the INA version.
                        if (pricetype != null && pricetype == 7) { // 处理PA
                            Map<String, Object> linkpaDataRowData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                                PageTreeData linkpaData = allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map<String, Object>) linkpaData.rowData.get(userColumn.index);
                                    if (linkpaDataRowData == null) {
                                        linkpaDataRowData = Maps.newHashMap();
                                        linkpaData.rowData.put(userColumn.index, linkpaDataRowData);
                                    }
                                }
                            } else {
                                linkpaDataRowData = Maps.newHashMap();
                            }
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            } else {
                                fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            }
                        } else {
                            // A row with billitemmode 1 passes a null parent, so that its amount
                            // is not added into the parent.
                            boolean sumItemParent = rowData.containsKey("billitemmode") && 1 == (int) rowData.get("billitemmode");
                            if (pData != null && !sumItemParent) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index),pRowData, rowData,pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty,qtyJSONArray,pricetype,isSubItem);
                            } else {
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index),null,rowData,pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty,qtyJSONArray,pricetype,isSubItem);
                            }
                        }
                    });
                    // Type 1 and 4 parents, and parents with billitemmode 1, take no amount here.
                    Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                    boolean sumItemParent = false;
                    if (p != null) {
                        sumItemParent = p.rowData.containsKey("billitemmode") && 1 == (int) p.rowData.get("billitemmode");
                    }
                    if (ptype != null && ptype != 1 && ptype != 4 && !sumItemParent) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                pData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }
                    // The collection row takes the row's amounts.
                    PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                    if (linkCollectionIdTreeData != null) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) linkCollectionIdTreeData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                linkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }
                    AtomicReference<PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                    int lastId = 0;
                    // Type-8 rows take their collection row's link and start the climb from that
                    // link target.
                    if (pageTreeData.reportitemtype == 8) {
                        pageTreeData.linkSumId = linkCollectionIdTreeData.linkSumId;
                        p = allPageTreeDataMap.get(linkCollectionIdTreeData.linkSumId);
                    }
                    // Climbs until the lookup misses or a row repeats.
                    while (p != null && p.id != lastId) { //逐级向上汇总关联行
                        lastId = p.id;
                        ptype = (Byte) p.rowData.get("type");
                        // Type 1 and 4 rows jump to the original row's link target.
                        if (ptype != null && (ptype == 1 || ptype == 4)) {
                            p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                        } else {
                            p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                        }
                        // A preamble row ends the climb with "-" amounts and cleared links.
                        if (p != null && p.ispreamble) {
                            for (UserColName userColumn : tableData.userColumns) {
                                Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    p.rowData.put(userColumn.index, pRowData);
                                }
                                pRowData.put("adjustnetamount", "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId=0;//清空关联关系
                                pageTreeData.linkSumId=0;//清空关联关系
                            }
                            p = null;
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds, caches and exports the table data of a tender project as JSON files on disk. Two Guava
 * loading caches hold FileCache entries: one keyed by project id, one keyed by the current user's
 * id followed by the project id. On a miss, a loader chooses a build path from the project type,
 * turns each subproject's tree and row index into row maps, rolls rates and amounts up the row
 * hierarchy, and writes trees, tables and settings to JSON files plus a zip whose paths it
 * records. Removal listeners pass evicted entries to fileCacheServiceTool so their files go too.
 * Export methods later parse those files back to fill in unquoted values, ranks, column layouts
 * and min/max marks for Excel and PDF output.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.sqlite.SqliteThreadLocal;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.BillItemFilterService;
import com.gardevik.etender.service.core.dto.BillItemQuotedInfo;
import com.gardevik.etender.service.core.dto.ExcelExportType;
import com.gardevik.etender.service.core.dto.FileCache.TenderTableData;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.impl.TenderAccuracyService.AccuracyTool;
import com.gardevik.etender.service.core.util.DataUtil;
import com.gardevik.etender.service.core.version.VersionCompatibilityService;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton: every request shares the two loading caches built in the constructor, so an
 * entry built for one user's sub-project key is reused by later requests that carry the same user
 * id and project id.
 */
@SuppressWarnings("Duplicates")
@Service
public class FileCacheServiceImp implements FileCacheService {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Gives file locations in the "file-cache-dir" area for the JSON and zip files, zips them, and
     * loads database files for PDF export.
     */
    private final StorageService storageService;
    /**
     * Supplies the current user, whose id prefixes the sub-project cache keys and whose email and
     * id steer which rows are loaded.
     */
    private final SecurityService securityService;
    /**
     * Built in the constructor and handed to CacheIniter; on any removal of a sub-project entry it
     * deletes that entry's files through fileCacheServiceTool.
     */
    private final RemovalListener<String, FileCache> subProjectRemovalListener;
    private final RemovalListener<Integer, FileCache> projectRemovalListener;
    /**
     * Loader for the string-keyed cache; it strips the user prefix from the key and builds the
     * entry through loadSubProjectCache.
     */
    private final CacheLoader<String, FileCache> subProjectCacheLoader;
    private final CacheLoader<Integer, FileCache> projectCacheLoader;

    /**
     * Does the database reads, row-map conversions, per-column sums and file writes that this
     * class arranges; most numeric results come from its sum helpers.
     */
    private final FileCacheServiceTool fileCacheServiceTool;

    private final BillItemManageService billItemManageService;
    private final TenderAccuracyService tenderAccuracyService;
    private final TenderPdfService tenderPdfService;
    /**
     * Same type as tenderEvaluationConfigService below. This constructor-injected instance is used
     * only while writing Excel rows, for the colour config and marking data; the field-injected
     * one updates and saves the config and marks rate cells.
     */
    private final TenderEvaluationConfigService tecs;
    private final BillItemFilterService billItemFilterService;
    private final VersionCompatibilityService versionCompatibilityService;
    /**
     * Field-injected, so it is set only after the constructor has run; the constructor and the
     * cache loaders it builds must not touch it before the bean is fully wired.
     */
    @Autowired
    private   TenderEvaluationConfigService tenderEvaluationConfigService;
    @Autowired
    private  TenderEvaluationSortConfigService tenderEvaluationSortConfigService;
    /**
     * Exposes the sub-project cache so callers can read or invalidate entries directly; keys must
     * carry the same user-id prefix that getSubProjectFileFromCache adds.
     */
    public LoadingCache<String, FileCache> getSubProjectFileCache() {
        return subProjectFileCache;
    }

    /**
     * Exposes the project cache, keyed by the plain integer project id.
     */
    public LoadingCache<Integer, FileCache> getProjectFileCache() {
        return projectFileCache;
    }

    /**
     * Keys are the current user's id followed by the decimal project id, e.g. user "u7" and
     * project 42 give "u742", so each user gets a separate set of files for the same project.
     */
    private final LoadingCache<String, FileCache> subProjectFileCache;

    /**
     * Keyed by project id alone, so every user shares one entry per project.
     */
    private final LoadingCache<Integer, FileCache> projectFileCache;


    /**
     * The listeners and loaders must be assigned before the two caches are created at the end,
     * since CacheIniter takes them as arguments; any size or expiry limits are set inside
     * CacheIniter.
     */
    public FileCacheServiceImp(StorageService storageService, SecurityService securityService,
                               FileCacheServiceTool fileCacheServiceTool, BillItemManageService billItemManageService,
                               TenderAccuracyService tenderAccuracyService, TenderPdfService tenderPdfService,
                               TenderEvaluationConfigService tecs, BillItemFilterService billItemFilterService,
                               VersionCompatibilityService versionCompatibilityService) {
        this.storageService = storageService;
        this.securityService = securityService;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.billItemManageService = billItemManageService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.tenderPdfService = tenderPdfService;
        this.tecs = tecs;
        this.billItemFilterService = billItemFilterService;
        this.versionCompatibilityService = versionCompatibilityService;

        // Called by Guava for eviction, expiry and explicit invalidation alike; it deletes the
        // entry's files. An IOException is only printed and logged, so one failed delete never
        // breaks the cache operation that caused it.
        subProjectRemovalListener = new RemovalListener<String, FileCache>() {
            @Override
            public void onRemoval(RemovalNotification<String, FileCache> removalNotification) {
                log.info(removalNotification.getKey() + " was removed, cause is "
                        + removalNotification.getCause());
                try {
                    fileCacheServiceTool.removeFileCache(removalNotification.getValue());
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            }
        };

        // Same clean-up as the sub-project listener, for entries keyed by project id.
        projectRemovalListener = new RemovalListener<Integer, FileCache>() {
            @Override
            public void onRemoval(RemovalNotification<Integer, FileCache> removalNotification) {
                log.info(removalNotification.getKey() + " was removed, cause is "
                        + removalNotification.getCause());
                try {
                    fileCacheServiceTool.removeFileCache(removalNotification.getValue());
                } catch (IOException e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            }
        };
        // Guava runs load in the thread that called get, so the security context used inside
        // loadSubProjectCache is that of the request that missed the cache.
        subProjectCacheLoader = new CacheLoader<String, FileCache>() {
            @Override
            public FileCache load(String key) throws Exception {
                return loadSubProjectCache(key);
            }
        };

        // Converts the integer key back through its string form; see loadProjectCache.
        projectCacheLoader = new CacheLoader<Integer, FileCache>() {
            @Override
            public FileCache load(Integer key) throws Exception {
                return loadProjectCache(key);
            }
        };

        subProjectFileCache = CacheIniter.createStringCache(subProjectRemovalListener, subProjectCacheLoader);
        projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);
    }

    /**
     * Turns a cache key back into a project id: when the key starts with the current user's id
     * that prefix is cut off and the rest is parsed. Example: user "u7", key "u742" gives "42" and
     * project 42. A key without the prefix is parsed whole; any non-numeric rest throws
     * NumberFormatException. isExcel is always false on this path.
     */
    private FileCache loadSubProjectCache(String key) throws NumberFormatException, IOException {
        try {
            User user = securityService.getCurrentUser();
            String keyStr = String.valueOf(key);
            if (keyStr.startsWith(user.getUserid())) {
                keyStr = keyStr.substring(user.getUserid().length());
            }

            return loadSubProjectFileCache(Integer.valueOf(keyStr), false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Takes Object so one method fits any key type; the key is turned into a string and parsed as
     * an int.
     */
    private FileCache loadProjectCache(Object key) throws NumberFormatException, IOException {
        return loadProjectFileCache(Integer.valueOf(String.valueOf(key)));
    }


    /**
     * Evaluation build: for each evaluation subproject with a stored page index, it fills a
     * TenderTableData through loadEvaluationSubProjectDataTable, then writes element trees, table
     * data, accuracy and the rate-item map to separate JSON files and zips them. When no
     * subprojects are found, the FileCache comes back with every path null.
     */
    private FileCache loadEvaluationSubProjectFileCache(Project_Query project, boolean isExcel) throws IOException {

        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();

        FileCache fileCache = FileCache.createInstance();

        // 组装评标信息表格数据和标段树形菜单
        List<Subproject> subProjects = fileCacheServiceTool.loadEvaluationSubProjectsByProjectId(project.getQueryprojectid());

        // One accuracy setting per project, shared by every subproject's sums and also written to
        // the cache files.
        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());

        // Reassigned on every subproject, so the rate-item file written below holds the map of the
        // last subproject processed, not a merge of all of them.
        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        if (subProjects != null) {
            for (Subproject subProject : subProjects) {
                TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(subProject.getSubprojectid());
                // Subprojects without a stored page index add nothing to either list, so the list
                // positions of trees and tables stay matched.
                if (tenderProjectPageIndex != null) {
                    TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
                    // Stamped on the tree so the serialized tree tells which subproject it came
                    // from.
                    elementTree.subProjectId = subProject.getSubprojectid();

                    TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
                    TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;

                    FileCache.TenderTableData tableData = new FileCache.TenderTableData();
                    tableData.colTypeMap = colTypeMap;
                    tableData.pageDataMap = pageDataMap;
                    // The tree's own pageId, kept as a string, becomes the root page id for the
                    // table data.
                    tableData.rootPageId = String.valueOf(elementTree.pageId);
                    tableData.isExcel = isExcel;

                    // 行匹配图
                    tableData.rateItemMap = Maps.newHashMap();

                    // 加载评标信息表格树形菜单和 数据
                    loadEvaluationSubProjectDataTable(project, elementTree, subProject, tableData, accuracy);
                    // rateItemMap is filled during loadEvaluationSubProjectDataTable, so it must
                    // be read after that call.
                    rateItemMapData = tableData.rateItemMap;
                    ets.add(elementTree);
                    das.add(tableData);
                }
            }

            //树形菜单缓存
            File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            // Each part is written only when createFilePath returns a file; on null the matching
            // path on fileCache stays null and the part is left out of the zip.
            if (elementTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
                jsonFileWriter.writeArrayOnce(ets);
                fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
                sourceList.add(elementTreeFile);
            }
            // 表格数据缓存
            File dataLevelTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (dataLevelTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
                jsonFileWriter.writeArrayOnce(das);
                fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
                sourceList.add(dataLevelTreeFile);
            }

            // 精度配置缓存
            File subProjectFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            // Evaluation wraps accuracy under an "accuracy" key, while the tender build writes the
            // accuracy object itself, so readers must know which build made the file.
            if (subProjectFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
                JSONObject config = new JSONObject();
                config.put("accuracy", accuracy);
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
            // The zip holds only the files created above; zipPath is the one path the cache entry
            // keeps for the whole set.
            if (zipFile != null) {
                storageService.zipFile(sourceList, zipFile);
                fileCache.zipPath = zipFile.getAbsolutePath();
            }
        }

        return fileCache;
    }

    /**
     * Tender quote build: like the evaluation build, but it refreshes each subproject's stored
     * tree index for the current user first, keeps quoted-item info, and marks whether the tender
     * version has extra info. After the files are written it records the supplier's received time,
     * which happens only when subprojects were found.
     */
    private FileCache loadTenderSubProjectFileCache(Project_Query project) throws IOException {

        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();

        FileCache fileCache = FileCache.createInstance();

        // 组装清单计价表格数据和标段树形菜单
        List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(
                project.getQueryprojectid());

        // 组装已报价信息表数据
        List<BillItemQuotedInfo> quotedInfoList = Lists.newArrayList();

        // Holds the rate-item map of the last subproject processed, as in the evaluation build.
        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        if (subProjects != null) {
            // Loaded once inside the null check, so no accuracy lookup happens when there are no
            // subprojects.
            TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(
                    project.getQueryprojectid());

            for (Subproject subProject : subProjects) {
                TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(
                        subProject.getSubprojectid());
                if (tenderProjectPageIndex != null) {
                    TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
                    elementTree.subProjectId = subProject.getSubprojectid();

                    TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
                    // Writes the updated page data back into the stored tree index before the rows
                    // are converted below.
                    billItemManageService.updateTenderSubProjectTreeIndex(pageDataMap, subProject.getSubprojectid(),
                            securityService.getCurrentUser());
                    TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;

                    FileCache.TenderTableData tableData = new FileCache.TenderTableData();
                    tableData.colTypeMap = colTypeMap;
                    tableData.pageDataMap = pageDataMap;
                    tableData.rootPageId = String.valueOf(elementTree.pageId);
                    // The same list instance goes into every subproject's table data, so quoted
                    // info from all subprojects collects in one list, which is then written as one
                    // file.
                    tableData.quotedInfoList = quotedInfoList;
                    // 记录当前标段已报价信息
                    tableData.quotedInfoMap = Maps.newHashMap();

                    // 行匹配图
                    tableData.rateItemMap = Maps.newHashMap();

                    // 加载清单计价文件表格树形菜单和 数据
                    loadTenderSubProjectDataTable(project, elementTree, subProject, tableData, accuracy);
                    // Read after loadTenderSubProjectDataTable has filled the map.
                    rateItemMapData = tableData.rateItemMap;
                    ets.add(elementTree);
                    das.add(tableData);
                    // Set before the trees are written below, so the flag ends up in the
                    // element-tree file; get() on the project's extend object must yield an
                    // ExtendObject carrying tenderVersion.
                    boolean b = TenderPdfService.PdfConfig.checkVersion((
                        (Project_Query.ExtendObject) project.extendStrToObject().get()).tenderVersion);
                    elementTree.isHaveOthersInfo = b;
                }
            }

            //树形菜单缓存
            File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (elementTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
                jsonFileWriter.writeArrayOnce(ets);
                fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
                sourceList.add(elementTreeFile);
            }
            // 表格数据缓存
            File dataLevelTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (dataLevelTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
                jsonFileWriter.writeArrayOnce(das);
                fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
                sourceList.add(dataLevelTreeFile);
            }

            // 精度配置缓存
            File accuracyFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (accuracyFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(accuracyFile);
                // Written bare here, not wrapped in a key as in the evaluation build.
                jsonFileWriter.writeObjectOnce(accuracy);
                sourceList.add(accuracyFile);
            }

            // 已报价数据缓存
            File quotedInfoFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (quotedInfoFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(quotedInfoFile);
                // Holds entries from every subproject, since the list is shared.
                jsonFileWriter.writeObjectOnce(quotedInfoList);
                sourceList.add(quotedInfoFile);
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

            // 更新供应商已收到标书时间
            fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());
        }

        return fileCache;
    }

    /**
     * Stores the current time in start so the next interval can be measured from here.
     */
    private void getEndTime(AtomicLong start, String flag) {
        long end = System.currentTimeMillis();
        start.set(end);
    }

    /**
     * Submission files are built by versionCompatibilityService and are not stored in either
     * cache.
     */
    private FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone,
                                         String password) throws Exception {

        return versionCompatibilityService.loadSubmissionFile(projectID, companyName, name, phone, password);
    }

    /**
     * PDF export: needs a logged-in user and stored PDF render info. It points this thread's
     * SQLite access at the project's project.db, gets or builds the user's sub-project cache,
     * parses its element-tree and table files, fills unquoted rows and exports the first
     * subproject only. Returns null when any of these steps has nothing to work on.
     */
    private FileCache loadPdfFile(int projectId) throws Exception {
        String dbFilePath;
        User user = securityService.getCurrentUser();
        TenderProjectFilePageIndex bean = fileCacheServiceTool.findPDFRenderInfo(projectId);
        if (user != null && bean != null && bean.pdfRenderInfo != null
            ) {
            // The database lives under the render info's dbpath in "bqc-db-cache-dir"; without the
            // file nothing is exported.
            Resource dbFile = storageService.loadFile(bean.dbpath + File.separator + "project.db", "bqc-db-cache-dir");
            if (dbFile.exists()) {
                dbFilePath = dbFile.getFile().getAbsolutePath();
                // The thread-local switch comes before the cache lookup and the export, which both
                // run on this thread.
                SqliteThreadLocal.switchDb(dbFilePath);
                // Same key form as getSubProjectFileFromCache: user id followed by project id.
                FileCache f = subProjectFileCache.get(user.getUserid() + String.valueOf(projectId));

                File elementTreeFile = new File(f.elementTreePath);
                File tableDataFile = new File(f.tableDataPath);
                // Both files must still be on disk; if either is gone the method returns null
                // instead of rebuilding.
                if (elementTreeFile.exists() && tableDataFile.exists()) {
                    String tableDataFileString = Files.toString(tableDataFile, Charsets.UTF_8);
                    String elementTreeFileString = Files.toString(elementTreeFile, Charsets.UTF_8);
                    List<TenderProjectPageIndex.ElementTree> elementTree = JSON.parseArray(elementTreeFileString,
                            TenderProjectPageIndex.ElementTree.class);
                    List<FileCache.TenderTableData> tableData = JSON.parseArray(tableDataFileString,
                            FileCache.TenderTableData.class);
                    if (elementTree != null && tableData != null) {
                        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectId);
                        String tenderVersion = ((Project_Query.ExtendObject) project.extendStrToObject().get()).tenderVersion;
                        // Row id to carried-over text: pages fill it as they are walked in tree
                        // order, so a later summary page can pick up the text that earlier detail
                        // pages left for it.
                        Map<Integer, String> noQuotedCollRowV = new HashMap<>();
                        // 导出前处理未报价的数据
                        noQuotedElementTree(elementTree.get(0), tableData.get(0), noQuotedCollRowV);
                        // Only index 0 of each parsed list goes to the PDF, so a project with
                        // several subprojects exports its first one.
                        return tenderPdfService.exportPdf(bean, elementTree.get(0), tableData.get(0), tenderVersion);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first walk that handles page nodes and recurses into non-page nodes; the children of a
     * page node are never visited.
     */
    private void noQuotedElementTree(TenderProjectPageIndex.ElementTree elementTree,
                                     FileCache.TenderTableData tableData, Map<Integer, String> noQuotedCollRowV) {
        if (elementTree.isPage) {
            dealOperateNoQuoted(elementTree, tableData, noQuotedCollRowV);
        } else if (elementTree.children != null) {
            elementTree.children.forEach(element -> noQuotedElementTree(element, tableData, noQuotedCollRowV));
        }
    }

    /**
     * Picks one of four handlers from the page's summary and extend flags; the non-summary
     * handlers are skipped when the page has no row data.
     */
    private void dealOperateNoQuoted(TenderProjectPageIndex.ElementTree elementTree,
                                     FileCache.TenderTableData tableData, Map<Integer, String> noQuotedCollRowV) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
        boolean isExtend = TenderProjectPageIndex.isExtend(elementTree);
        if (isExtend) {
            if (isSum) {
                pdfNoQuotedForSumExtend(pageData, noQuotedCollRowV);
            } else if (pageData != null) {
                pdfNoQuotedForNotSumExtend(pageData, noQuotedCollRowV);
            }
        } else {
            if (isSum) {
                pdfNoQuotedForSumPage(pageData, noQuotedCollRowV);
            } else if (pageData != null) {
                pdfNoQuotedForNotSumPage(pageData, noQuotedCollRowV);
            }
        }
    }

    // 扣清单 未计价
    public void pdfNoQuotedForNotSumPage(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
        // For a non-summary page without extend columns: while the last row's adjustnetamount is
        // not numeric, it scans the rows and collects the distinct non-numeric, non-empty amount
        // texts of bill-item rows. A numeric or empty bill-item amount, or a bill item the filter
        // counts as others, empties the set and stops the scan. operateLastRowForNoExtend then
        // writes the result into the last row.
        Set<String> noQuotedMark = new HashSet<>();
        String noQuotedM = "";
        // The last row gets the combined value, and its linkSumId receives the carried-over text
        // for the summary page.
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
        // The guard reads the last row on every pass; if that row already holds a number the loop
        // never runs and nothing is written.
        for (int i = 0; i < pageData.pageDatas.size()
            && !DataUtil.isNumeric(
            pageData.pageDatas.get(pageData.pageDatas.size() - 1).rowData.get("adjustnetamount"));
             i++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            Map<String, Object> rowDatas = pageTreeData.rowData;
            if (null == pageTreeData || null == rowDatas) {
                continue;
            }
            int reportitemtype = pageTreeData.reportitemtype;
            // A missing flag counts as -1, which the filter is given as is.
            int flag = pageTreeData.rowData.get("flag") == null ? -1
                    : (int)pageTreeData.rowData.get("flag");
            //判断是否时其他部分未计价
            if (billItemFilterService.isOthers(flag) && billItemFilterService.isBillItem(reportitemtype)) {
                // An others bill item anywhere on the page cancels the carry-over for the whole
                // page.
                noQuotedMark = new HashSet<>();
                break;
            }
            String billItemUnit = (String)rowDatas.get("unit");

            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }

            if (billItemFilterService.isBillItem(reportitemtype)) {
                // Any priced bill item means the page has a real total, so no text is carried.
                if (DataUtil.isNumeric(rowDatas.get("adjustnetamount"))) {
                    noQuotedMark = new HashSet<>();
                    break;
                } else if (null == rowDatas.get("adjustnetamount") || "".equals(
                        rowDatas.get("adjustnetamount").toString()
                )) {
                    noQuotedMark = new HashSet<>();
                    break;
                } else {
                    // noQuotedM ends up as the last text seen; when the set holds one value it
                    // equals that value.
                    noQuotedM = pageTreeData.rowData.get("adjustnetamount").toString();
                    noQuotedMark.add(noQuotedM);
                }
            }
            // Rows whose id already has carried-over text from an earlier page take that text as
            // their amount.
            if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
                pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
            }
        }
        // Runs even after a break; an empty set writes nothing.
        operateLastRowForNoExtend(noQuotedM, lastPageTreeData, noQuotedCollRowV, noQuotedMark);
    }

    /**
     * Writes the carried-over text into the last row: one distinct text is copied as is, several
     * distinct texts become "-". Example: "Excluded" and "Excluded" give "Excluded"; "Excluded"
     * and "By Others" give "-". A null or empty set leaves the row and the map unchanged.
     */
    public void operateLastRowForNoExtend(String noQuotedM, TenderProjectPageIndex.PageTreeData lastPageTreeData,
                                          Map<Integer, String> noQuotedCollRowV, Set<String> noQuotedMark) {
        // 拿到续页末条数据 根据最后判断填充续页和分页末条数据
        if (null != noQuotedMark && noQuotedMark.size() == 1) {
            lastPageTreeData.rowData.put("adjustnetamount", noQuotedM);
            // Keyed by the last row's linkSumId, so the summary row it links to picks this up when
            // its page is processed.
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, noQuotedM);
        } else if (null != noQuotedMark && noQuotedMark.size() > 1) {
            lastPageTreeData.rowData.put("adjustnetamount", "-");
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, "-");
        }

    }

  
    /**
     * For a summary page without extend columns: scans until the first row whose id equals its
     * collectionId, which becomes the target row. For each reportitemtype 12 row it uses the text
     * carried over for that row; a numeric amount or a missing carried value sets the set to null,
     * which blocks any write for the rest of the page.
     */
    public void pdfNoQuotedForSumPage(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
    	Set<String> noQuotedMark = new HashSet<String>();
    	String noQuotedM = "";
    	TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);
    	for (int i = 0;i <pageData.pageDatas.size();i++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
    		int r = pageTreeData.reportitemtype;
    		// The collection row ends the scan; rows after it are not read.
    		if (pageTreeData.id == pageTreeData.collectionId) {
    			lastPageTreeData = pageTreeData;
    			break;
    		}
			if (r == 12) {
				Map<String, Object> rowDatas = pageTreeData.rowData;
				if (null == pageTreeData || null == rowDatas) {
					continue;
				}
				// Only rows that some earlier page linked to can supply text.
				if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
					if (DataUtil.isNumeric(pageTreeData.rowData.get("adjustnetamount"))) {
						noQuotedMark = null;
					} else {
						// The row shows the carried text too, not only the collection row.
						pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
						
						noQuotedM = noQuotedCollRowV.get(pageTreeData.id);
						// Once the set is null it stays null, so a single priced row anywhere
						// before the collection row cancels the carry-over.
						if(null != noQuotedMark) {
							noQuotedMark.add(noQuotedM);
						}
					}
				} else {
					noQuotedMark = null;
				}
    		}
    	}
    	operateLastRowForNoExtend(noQuotedM,lastPageTreeData,noQuotedCollRowV,noQuotedMark);
    }
    
    /**
     * For a non-summary page with extend columns, tracked per amount key. The keys come from the
     * last row's amount_extend_key; each starts as "-" with an empty set. Every row except the
     * last is scanned: an others bill item clears all keys, and for bill-item rows a numeric or
     * empty value drops that key, while other text is recorded for it.
     */
    public void pdfNoQuotedForNotSumExtend(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
		Map<String,Set<String>> noQuotedMap = new HashMap<String, Set<String>>();
		Map<String,Object> noQuotedV = new HashMap<String, Object>();
		//从清单内容最后一行获取key,不为子目页
		TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);

		// The last row has to carry amount_extend_key; if it does not, nothing is tracked and
		// nothing is written.
		JSONArray lastRowAmountKey = (JSONArray)lastPageTreeData.rowData.get("amount_extend_key");
		getNoQuotedValueAndCount(lastRowAmountKey,noQuotedV,noQuotedMap);
    	for (int j = 0;j < pageData.pageDatas.size()-1;j++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(j);//清单数据
    		Map<String, Object> rowDatas = pageTreeData.rowData;
    		if (null == pageTreeData || null == rowDatas) {
				continue;
			}
    		int flag=pageTreeData.rowData.get("flag")==null?-1:(int)pageTreeData.rowData.get("flag");
    		int reportitemtype = pageTreeData.reportitemtype;
    		if (billItemFilterService.isOthers(flag)&&billItemFilterService.isBillItem(reportitemtype)) {
    			// A fresh empty map means no key is written at the end.
    			noQuotedMap = new HashMap<>();			
    			break;
    		}
			String billItemUnit=(String)rowDatas.get("unit");
    		if(billItemUnit!=null){
		    		 billItemUnit=billItemUnit.toUpperCase();
		      }
    		JSONArray amountJSONArray = (JSONArray)rowDatas.get("amount_extend_key");
    		if (null != amountJSONArray) {
    			for (int i = 0;i <amountJSONArray.size();i++) {
					String amountKey = (String)amountJSONArray.get(i);
					if(billItemFilterService.isBillItem(reportitemtype)) {
						if (DataUtil.isNumeric(pageTreeData.rowData.get(amountKey))) {
							// Removal is final: a key dropped here cannot come back, because later
							// text is only added when the key still has a set.
							noQuotedMap.remove(amountKey);//金额有值的清单从统计次数的Map中排除
						} else if (null == rowDatas.get(amountKey) || "".equals(rowDatas.get(amountKey).toString())) {
							noQuotedMap.remove(amountKey);
						} else {
        					// noQuotedV keeps the latest text for each key, and that text is what
        					// gets written when the key has one distinct value.
        					noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
        					if(null != noQuotedMap.get(amountKey)) { //不空才需要加
        						noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
        					}
        				}
					}
    			}
    		}
    	}
    	// false: the last row here is never a summary row, so its numeric cells are not protected.
    	operateLastRowForExtend(false,lastPageTreeData,noQuotedCollRowV,lastRowAmountKey,noQuotedV,noQuotedMap);
	}

    /**
     * For a summary page with extend columns: it takes the amount keys from the last row, or from
     * the fourth row from the end when the last row has none, which needs at least four rows. The
     * scan stops at the collection row, which becomes the target and supplies the keys.
     * reportitemtype 12 rows read the JSON object that operateLastRowForExtend carried over for
     * them.
     */
    public void pdfNoQuotedForSumExtend(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
		Map<String,Set<String>> noQuotedMap = new HashMap<String, Set<String>>();
		Map<String,Object> noQuotedV = new HashMap<String, Object>();
		TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size()-1);
		JSONArray lastRowAmountKey = (JSONArray)lastPageTreeData.rowData.get("amount_extend_key");
		if (lastRowAmountKey == null) {
			// 最后一行没有key时,取倒数第四行的key
			lastRowAmountKey = (JSONArray)pageData.pageDatas.get(pageData.pageDatas.size()-4).rowData.get("amount_extend_key");
		}
		getNoQuotedValueAndCount(lastRowAmountKey,noQuotedV,noQuotedMap);
    	for (int i = 0;i < pageData.pageDatas.size()-1;i++) {
    		TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
    		int r = pageTreeData.reportitemtype;
    		// The collection row replaces both the target row and the key list set before the
    		// loop.
    		if (pageTreeData.id == pageTreeData.collectionId) {
    			lastRowAmountKey = (JSONArray)pageTreeData.rowData.get("amount_extend_key");
    			lastPageTreeData = pageTreeData;
    			break;
    		}
			if (r == 12) {
				Map<String, Object> rowDatas = pageTreeData.rowData;
				if (null == pageTreeData || null == rowDatas) {
					continue;
				}
				if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
					JSONArray rowAmountKey = (JSONArray)pageTreeData.rowData.get("amount_extend_key");
					for (int j = 0;j <rowAmountKey.size();j++) {
						String amountKey = (String)rowAmountKey.get(j);
						if (DataUtil.isNumeric(pageTreeData.rowData.get(amountKey))) {
							noQuotedMap.remove(amountKey);
						} else {
							// The carried value is the JSON text that operateLastRowForExtend
							// stored, e.g. {"amount_1":"Excluded"}, one entry per amount key.
							JSONObject jsonObj = JSONObject.parseObject(noQuotedCollRowV.get(pageTreeData.id));
							if (null != jsonObj.get(amountKey) && !"".equals(jsonObj.get(amountKey))) {
								pageTreeData.rowData.put(amountKey, jsonObj.get(amountKey));
								noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
								if(null != noQuotedMap.get(amountKey)) {
									noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
									if (null == rowDatas.get(amountKey) || "".equals(rowDatas.get(amountKey).toString())) {
										noQuotedMap.remove(amountKey);
									}
								}
							} else {
								noQuotedMap.remove(amountKey);
							}
						}
					}
				} else {
					// A type 12 row with nothing carried over cancels every key, so no text
					// reaches the collection row.
					noQuotedMap = new HashMap<>();
				}
    		}
    	}
    	// true: keys where the collection row already has a number are skipped when writing.
    	operateLastRowForExtend(true,lastPageTreeData,noQuotedCollRowV,lastRowAmountKey,noQuotedV,noQuotedMap);
	}

    /**
     * Sets up the tracking maps: each key gets an empty set of distinct texts and "-" as its
     * default value. A null key list leaves both maps empty.
     */
    public void getNoQuotedValueAndCount(JSONArray lastRowAmountKey,Map<String,Object> noQuotedV,Map<String,Set<String>> noQuotedMap) {
    	if(null == lastRowAmountKey) {
    		return;
    	}
    	for (int i = 0;i <lastRowAmountKey.size();i++) {
			String amountKey = (String)lastRowAmountKey.get(i);
			noQuotedMap.put(amountKey, new HashSet<String>());
			noQuotedV.put(amountKey,"-");//初始化以空来表示
		}
    }
	
    /**
     * Writes per-key results into the target row: one distinct text writes that text, several
     * write "-", none leaves the key alone. After each write the JSON of all key values is stored
     * under the target's linkSumId. Example: keys a and b, a saw {"Excluded"} and b saw {"X","Y"}:
     * a becomes "Excluded", b becomes "-", and the stored JSON is {"a":"Excluded","b":"-"}.
     */
    public void operateLastRowForExtend(boolean isSum,TenderProjectPageIndex.PageTreeData lastPageTreeData, Map<Integer, String> noQuotedCollRowV,JSONArray lastRowAmountKey,Map<String,Object> noQuotedV, Map<String,Set<String>> noQuotedMap) {
    	// A snapshot of noQuotedV taken before the loop; the "-" writes below update it, so the
    	// last JSON stored carries every change made here.
    	JSONObject jsonObj=new JSONObject(noQuotedV);
    	if(null == lastRowAmountKey) {
    		return;
    	}
		for (int i = 0;i <lastRowAmountKey.size();i++) {
			String amountKey = (String)lastRowAmountKey.get(i);
			// In sum mode a numeric cell is a real total and is not overwritten.
			if (isSum &&DataUtil.isNumeric(lastPageTreeData.rowData.get(amountKey))) {
				continue;
			}
			if(null != noQuotedMap.get(amountKey)) {
			int noQuotedCount = noQuotedMap.get(amountKey).size();
			if(noQuotedCount == 1) {
				lastPageTreeData.rowData.put(amountKey, noQuotedV.get(amountKey));
				noQuotedCollRowV.put(lastPageTreeData.linkSumId, jsonObj.toString());
			} else if(noQuotedCount>1) {
				lastPageTreeData.rowData.put(amountKey, "-");
				jsonObj.put(amountKey,"-");
				noQuotedCollRowV.put(lastPageTreeData.linkSumId, jsonObj.toString());
			}
		}
		}
    }
    /**
     * Build for project types other than 1 and 3: uses SubProjectTreeIndex data for each quote
     * subproject, merges quote rows into the level tree through loadSubProjectDataTable, and
     * writes trees, tables and the subproject list to JSON plus a zip. The supplier received time
     * is recorded only when subprojects were found.
     */
    private FileCache loadSubProjectFileCache(Project_Query project) throws IOException {
        List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TableData> das = Lists.newArrayList();
        List<File> sourceList=Lists.newArrayList();
        FileCache fileCache = FileCache.createInstance();
            List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());
            if (subProjects != null) {
                subProjects.forEach(subProject -> {
                    SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid());
                    if (subProjectTreeIndex != null) {
                        // The stored tree and level list are parsed from strings on each build, so
                        // changes made here touch only these copies.
                        SubProjectTreeIndex.ElementTree elementTree = (SubProjectTreeIndex.ElementTree) subProjectTreeIndex.elementTreeStrToObject().get();
                        List<SubProjectTreeIndex.DataLevelTree> dataLevelTree = (List<SubProjectTreeIndex.DataLevelTree>) subProjectTreeIndex.dataLevelTreeStrToObject().get();
                        FileCache.TableData tableData = new FileCache.TableData();
                        tableData.datas = dataLevelTree;
                        // Fills rowData on each node of dataLevelTree; tableData.datas points to
                        // the same list, so those changes are what gets written.
                        loadSubProjectDataTable(project, elementTree, subProject, dataLevelTree, tableData);
                        ets.add(elementTree);
                        das.add(tableData);
                    }
                });
                //将缓存数据存储起来
                //目录树
                File elementTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (elementTreeFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
                    jsonFileWriter.writeArrayOnce(ets);
                    fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
                    sourceList.add(elementTreeFile);
                }
                //数据
                File dataLevelTreeFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (dataLevelTreeFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
                    jsonFileWriter.writeArrayOnce(das);
                    fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
                    sourceList.add(dataLevelTreeFile);
                }
                //属性
                File subProjectFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
                if (subProjectFile != null) {
                    JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
                    // Writes the subproject list itself, which the two other builds do not write.
                    jsonFileWriter.writeArrayOnce(subProjects);
                    sourceList.add(subProjectFile);
                }
                //压缩
                File zipFile =storageService.createFilePath(ObjectId.id() + ".zip", "file-cache-dir");
                if (zipFile != null) {
                    storageService.zipFile(sourceList, zipFile);
                    fileCache.zipPath = zipFile.getAbsolutePath();
                }
                //更新供应商文件最新发送时间
               fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());  
            }
        return fileCache;
    }
    /**
     * 加载项目对应子项目的源文件缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadSubProjectFileCache(int projectID, boolean isExcel) throws IOException {
        // Picks the build by project type: "1" tender quote, "3" evaluation (isExcel is passed
        // on), anything else the generic sub-project build. Returns null when the project does not
        // exist.
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "1":
                    fileCache = loadTenderSubProjectFileCache(project);
                    break;
                case "3":
                    fileCache = loadEvaluationSubProjectFileCache(project, isExcel);
                    break;
                default:
                    fileCache = loadSubProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }
    
    /**
     * 加载项目缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadProjectFileCache(int projectID) throws IOException {
        // Project-level build: type "3" uses the evaluation build with isExcel false; every other
        // type uses the merged project build.
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "3":
                    fileCache = loadEvaluationSubProjectFileCache(project, false);
                    break;
                default:
                    fileCache = loadProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }

    /**
     * 加载招标项目对应子项目的源文件缓存
     * 
     * @param projectID
     *            项目id
     * @return
     * @throws IOException
     */
    public FileCache loadTenderSubProjectFileCache(int projectID) throws IOException {
        // Like loadSubProjectFileCache but without the evaluation case: type "3" projects take the
        // generic sub-project build here.
        FileCache fileCache = null;
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            switch (project.getType()) {
                case "1":
                    fileCache = loadTenderSubProjectFileCache(project);
                    break;
                default:
                    fileCache = loadSubProjectFileCache(project);
                    break;
            }
        }
        return fileCache;
    }

    /**
     * 集中评定缓存
     * 
     * @param project
     *            项目
     * @return
     * @throws IOException
     */
    public FileCache loadProjectFileCache(Project_Query project) throws IOException {
        // Merged evaluation over all readable subprojects of a project. It first records the
        // review time, then for each subproject with a tree index converts rows through
        // loadProjectDataTable and writes trees, tables and the subproject list via
        // fileCacheServiceTool, then zips them.
        int projectID = project.getQueryprojectid();
        fileCacheServiceTool.updateMainConReviewTime(projectID);
        User user = securityService.getCurrentUser();
        List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TableData> das = Lists.newArrayList();
        HashMap<String,Object> selectCondition=Maps.newHashMap();
        selectCondition.put("email", user.getEmail());
        selectCondition.put("queryProjectID", projectID);
        //查询此项目下的可读子项目
        List<Subproject> subProjects =fileCacheServiceTool.getSubProjectForEvaluation(projectID);
        List<File> sourceList=Lists.newArrayList();
        FileCache fileCache = new FileCache();
        subProjects.stream().forEach(subProject -> {
            SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid()); // 根据子工程id获取子项目数据主题信息
            if (subProjectTreeIndex != null) {
                SubProjectTreeIndex.ElementTree elementTree = (SubProjectTreeIndex.ElementTree) subProjectTreeIndex.elementTreeStrToObject().get(); // 获取子项目的目录数据
                List<SubProjectTreeIndex.DataLevelTree> dataLevelTree = (List<SubProjectTreeIndex.DataLevelTree>) subProjectTreeIndex.dataLevelTreeStrToObject().get(); // 获取子项目的清单list结构对象
                FileCache.TableData tableData = new FileCache.TableData();
                tableData.datas = dataLevelTree;
                loadProjectDataTable(project, elementTree, subProject, dataLevelTree, tableData);                
                ets.add(elementTree);
                das.add(tableData);  
            }
        });
        // fileCacheServiceTool.createFilePath writes the list and returns the file, or null, in
        // which case the path is not set.
        File elementTreeFile = fileCacheServiceTool.createFilePath(ets);
        if (elementTreeFile != null) {
            fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
            sourceList.add(elementTreeFile);
        }
        File dataLevelTreeFile = fileCacheServiceTool.createFilePath(das);
        if (dataLevelTreeFile != null) {
            fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
            sourceList.add(dataLevelTreeFile);
        }
        File subProjectFile = fileCacheServiceTool.createFilePath(subProjects);
        if (subProjectFile != null) {
            sourceList.add(subProjectFile);
        }
        // The zip gets the bare ObjectId as its name, with no ".zip" suffix, unlike the other
        // builds.
        File zipFile =storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if (zipFile != null) {
            storageService.zipFile(sourceList, zipFile);
            fileCache.zipPath = zipFile.getAbsolutePath();
        }
        return fileCache;
    }
    /**
     * Evaluation variant: adds one node to the result list and registers it. Element nodes (t 0)
     * record their name by rId. Bill-item nodes (t 1) get a row map for all users; if the bill
     * item has others rows, child t 2 nodes are added right after it, first the current user's,
     * then each listed user's. Any other node gets an empty user row map.
     */
    private void dealDataLeveltTrees(Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees, Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable, SubProjectTreeIndex.DataLevelTree dataLevelTree, Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap, Map<Integer, Quoted_Billitem4tbq> billitemMap, List<User> users, Table<Integer, String, Quoted_Detail4tbq> detailTreeTable, Map<Integer, Quoted_Adopt4tbq> adoptMap, Map<Integer, String> elementNames, Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable, List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList) {
        User mainUser = securityService.getCurrentUser();
        // Added before any others children, so the result list keeps each parent directly ahead of
        // its inserted children.
        resultDataLevelTreeList.add(dataLevelTree);
        if (dataLevelTree.t == 0)
            elementNames.put(dataLevelTree.rId, dataLevelTree.name);
        if (dataLevelTree.t == 1) {
            Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
            if (billitem != null) {
                dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitem, users, detailTreeTable, adoptMap.get(dataLevelTree.rId), elementNames);
                if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
                    // Inserted children are numbered from the parent's id plus one upward, one per
                    // child.
                    AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
                    Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(billitem.getBillitemid());
                    // The current user's others rows go first, ahead of the other users' rows in
                    // list order.
                    if (rows.containsKey(mainUser.getUserid())) {
                        List<Quoted_Billitem4tbq> mainUserOthers = rows.get(mainUser.getUserid());
                        if (mainUserOthers != null) {
                            mainUserOthers.forEach(mainUserOther -> {
                                dealOthers(index, detailTreeTable, mainUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap, users, adoptMap.get(mainUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
                            });
                        }
                    }
                    users.forEach(user -> {
                        if (rows.containsKey(user.getUserid())) {
                            List<Quoted_Billitem4tbq> subConUserOthers = rows.get(user.getUserid());
                            if (subConUserOthers != null) {
                                subConUserOthers.forEach(subConUserOther -> {
                                    dealOthers(index, detailTreeTable, subConUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap, users, adoptMap.get(subConUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
                                });
                            }
                        }
                    });
                }
            }
        } else {
            dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(users, dataLevelTree);
        }
        // Registered by (rId, t) so later steps can find a row by record id and node kind.
        billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
        // Grouped by level l; the roll-up walks these groups from the deepest level up.
        List<SubProjectTreeIndex.DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
        if (lValue == null) {
            lValue = Lists.newArrayList();
            dataLevelTrees.put(dataLevelTree.l, lValue);
        }
        lValue.add(dataLevelTree);
        dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
    }


	/**
	 * Quote variant: like the evaluation variant, but bill items use the quote conversion, only
	 * the current user's others rows are inserted, and non-bill nodes get a row map built with no
	 * users.
	 */
	private void dealDataLeveltTrees(
			Map<Integer, List<DataLevelTree>> dataLevelTrees,
			Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable,
			DataLevelTree dataLevelTree,
			Map<Integer, DataLevelTree> dataLevelIdMap,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
			final List<DataLevelTree> resultDataLevelTreeList) {
		User subConUser = securityService.getCurrentUser();

		resultDataLevelTreeList.add(dataLevelTree);
		if (dataLevelTree.t == 1) {
			Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
			if (billitem != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitem);
				if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
					final AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable
							.row(billitem.getBillitemid());
					if (rows.containsKey(subConUser.getUserid())) {
						List<Quoted_Billitem4tbq> subConUserOthers = rows.get(subConUser.getUserid());
						if (subConUserOthers != null) {
							subConUserOthers.forEach(subConUserOther -> dealOthers(index, subConUserOther, resultDataLevelTreeList,
									dataLevelTrees, dataLevelIdMap, dataLevelTree,
									billItemDataLevelTreeTable));
						}
					}
				}
			}
		} else {
			// null users: the row map has no per-user columns, matching the flat maps used in the
			// quote roll-up.
			dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(null, dataLevelTree);
		}
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Inserts one others row as a child of p: the new id comes from index, the level is the one
	 * below p's, t is 2, and p stops being a leaf. The row map is built for every user column,
	 * then the node is registered in the same three structures as ordinary nodes.
	 */
	public void dealOthers(AtomicInteger index,
			final Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
			Quoted_Billitem4tbq billitemOthers,
			final List<DataLevelTree> resultDataLevelTreeList,
			final Map<Integer, List<DataLevelTree>> dataLevelTrees,
			final Map<Integer, DataLevelTree> dataLevelIdMap,
			final List<User> users, Quoted_Adopt4tbq ado, DataLevelTree p,
			Map<Integer, String> elementNames,
			final Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable
			) {
		DataLevelTree dataLevelTree = new DataLevelTree(
				Integer.valueOf(index.incrementAndGet()), Integer.valueOf(p.id),
				p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		// The parent is no longer a leaf, so it is treated as a branch when the tree is shown.
		p.isLeaf = false;

		dataLevelTree.rId = billitemOthers.getBillitemid();
		dataLevelTree.t = 2;

		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitemOthers, users, detailTreeTable, ado,
						elementNames);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}
	/**
	 * Quote counterpart of dealOthers with a flat row map and no user columns.
	 */
	public void dealOthers(AtomicInteger index,
			Quoted_Billitem4tbq billitemOthers,
			final List<DataLevelTree> resultDataLevelTreeList,
			final Map<Integer, List<DataLevelTree>> dataLevelTrees,
			final Map<Integer, DataLevelTree> dataLevelIdMap, DataLevelTree p,
			final Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable
			) {
		DataLevelTree dataLevelTree = new DataLevelTree(
				Integer.valueOf(index.incrementAndGet()), Integer.valueOf(p.id),
				p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		p.isLeaf = false;

		dataLevelTree.rId = billitemOthers.getBillitemid();
		dataLevelTree.t = 2;

		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitemOthers);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Handles a rate item (type 3) whose parent is type 2; the parent is marked with childIsRate
	 * 3. For parent price types 5, 6 and 3 the child's rate and amount are removed from the pte,
	 * adopted and every user column. Otherwise the parent's rates are blanked, once per parent, as
	 * needClaerZero records. Parent price type 4 copies the child's pte rate into adopted.
	 */
	private void dealRateItem(Byte ptype, Byte ppricetype, Set<String> needClaerZero, List<User> users, DataLevelTree p,
							  DataLevelTree value) {

		p.rowData.put("childIsRate", 3);
		// Unboxing a null parent price type throws; the caller's catch then skips the node.
		if (ppricetype == 5 || ppricetype == 6 || ppricetype == 3) {
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetamount");

			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetamount");
			// User columns are keyed "A", then each next key comes from
			// fileCacheServiceTool.driver, one key per user.
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else if (!needClaerZero.contains(p.id)) {
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetrate", "");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetrate", "");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			// Recording the parent's id makes sure its rates are blanked only before the first
			// child is summed in, not again for each later child.
			needClaerZero.add(p.id);
		}
		if (ppricetype != null&&ppricetype==4) {
			((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
					((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
	}

	/**
	 * Adds the child's rate into the parent for the adopted, pte and every user column, rounded
	 * through accuracy; a child column marked quoted 1 also marks the parent column quoted.
	 */
	private void sumAdjustnetrate(List<User> users, DataLevelTree p, DataLevelTree value, AccuracyTool accuracy) {

		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "adopted", "adjustnetrate", accuracy);
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "pte", "adjustnetrate", accuracy);
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			Integer quoted = (Integer) ((Map<String, Object>) value.rowData.get(userIndex)).get("quoted");
			if (quoted != null && quoted == 1)
				((Map<String, Object>) p.rowData.get(userIndex)).put("quoted", 1);
			fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, userIndex, "adjustnetrate", accuracy);
			userIndex = fileCacheServiceTool.driver(userIndex);
		}

	}

	/**
	 * Records which breakdown row feeds the parent. With users it copies the breakdown rate into
	 * adopted, pte and each user column; with null users it copies into the flat row.
	 */
	private void setTenderBreakDown(List<User> users, PageTreeData p, PageTreeData value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (users != null) {
			setTenderBreakDown("adopted", p, value);
			setTenderBreakDown("pte", p, value);
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				setTenderBreakDown(userIndex, p, value);
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else {
			setTenderBreakDown(p, value);
		}
	}

	/**
	 * Evaluation counterpart: copies the breakdown rate into each user column by its index, or
	 * into the flat row when there are no columns.
	 */
	private void setEvaluationBreakDown(List<UserColName> userColumns, PageTreeData p, PageTreeData value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (userColumns != null) {
			for (UserColName userColName : userColumns) {
				setTenderBreakDown(userColName.index, p, value);
			}
		} else {
			setTenderBreakDown(p, value);
		}
	}

	/**
	 * Level-tree counterpart of setTenderBreakDown.
	 */
	private void setBreakDown(List<User> users, DataLevelTree p, DataLevelTree value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (users != null) {
			setBreakDown("adopted", p, value);
			setBreakDown("pte", p, value);

			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				setBreakDown(userIndex, p, value);
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else {
			setBreakDown(p, value);
		}
	}

	/**
	 * Takes the last entry of the child's adjustbreakdown list under key and writes its rateExpr,
	 * as a string, as the parent's rate under the same key. The list must not be empty when
	 * present.
	 */
	private void setBreakDown(String key, DataLevelTree p, DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (((Map<String, Object>) (value.rowData.get(key)))
				.get("adjustbreakdown"));
		if (breakdown != null) {
			com.gardevik.etender.service.core.dto.Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				((Map<String, Object>) p.rowData.get(key)).put("adjustnetrate",
						itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	/**
	 * Like the level-tree version, and also sets the parent's quoted flag from the last entry of
	 * the child's quoted list: 1 gives 1, anything else or an empty list gives 0.
	 */
	private void setTenderBreakDown(String key, PageTreeData p, PageTreeData value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (((Map<String, Object>) (value.rowData.get(key)))
				.get("adjustbreakdown"));
		List<Integer> quoted = (List<Integer>) (((Map<String, Object>) (value.rowData.get(key))).get("quoted"));
		if (breakdown != null) {
			Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				((Map<String, Object>) p.rowData.get(key)).put("adjustnetrate",
						itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
				if (quoted != null&&quoted.size()>0&&quoted.get(quoted.size()-1) == 1)
					((Map<String, Object>) p.rowData.get(key)).put("quoted", 1);
				else
					((Map<String, Object>) p.rowData.get(key)).put("quoted", 0);

			}
		}
	}

	/**
	 * Flat-row version: the breakdown list comes from the child's "description" value.
	 */
	private void setBreakDown(DataLevelTree p, DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (value.rowData.get("description"));
		if (breakdown != null) {
			Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	private void setTenderBreakDown(PageTreeData p, PageTreeData value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (value.rowData.get("description"));
		if (breakdown != null) {
			com.gardevik.etender.service.core.dto.Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	/**
	 * Addendum marking. A changed record marks the parent when it is a type 3 child of a type 2
	 * parent, otherwise itself, and flags the parent as a possible addendum. A deleted type 2 bill
	 * item is marked itself. When a node is a possible addendum or a deleted element, any element
	 * node among it and its parent is marked and recorded. Because levels are processed deepest
	 * first, the possible-addendum flag climbs one level per pass until it reaches an element.
	 */
	private void dealAddendumTag(Byte type, Byte ptype, Set<Integer> elementAddendumflags, List<User> users, DataLevelTree p,
								 DataLevelTree value, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
		if (billItemChangeIds.contains(value.rId)) {
			if (type != null && type == 3 && ptype != null && ptype == 2)
				p.rowData.put("IsAddendum", true);
			else
				value.rowData.put("IsAddendum", true);
			p.rowData.put("IsMayAddendum", true);
		}
		if (type != null && type == 2 && deleteBillItemIds.contains(value.rId))
			value.rowData.put("IsAddendum", true);
		if (value.rowData.containsKey("IsMayAddendum")
				|| deleteElementIds.contains(value.rId)) {
			if (value.t == 0) {
				value.rowData.put("IsAddendum", true);
				elementAddendumflags.add(value.rId);
			}
			if (p.t == 0) {
				p.rowData.put("IsAddendum", true);
				elementAddendumflags.add(p.rId);
			}
			p.rowData.put("IsMayAddendum", true);
		}
	}

	/**
	 * For a type 2 child under a type 2 parent, blanks the parent's rate and amount in every
	 * column, once per parent, so the parent shows no price of its own.
	 */
	private void dealSubBilitem(Byte type, Byte ptype, Set<String> needClaerZero, DataLevelTree p, DataLevelTree value,
								List<User> users) {
		if (type != null && type == 2 && ptype != null && ptype == 2&& !needClaerZero.contains(p.id)) {
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetamount", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetamount", "");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetrate", "");
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetamount", "");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			needClaerZero.add(p.id);
		}
	}

	/**
	 * Rolls the child's amount into the parent. Parents of type 1 or 4 are blanked once before the
	 * first child so their total is a fresh sum. For type 1 or 2 children whose parent has no
	 * childIsRate or childIsRate 3, price type 4 copies the pte rate into adopted and price type 3
	 * copies the pte amount into adopted before adopted is summed. Then every user column is
	 * summed.
	 */
	private void dealSumAdjustamount(Integer childIsRate, AccuracyTool accuracy, Byte type, Byte ptype,
			Set<String> needClaerZero, DataLevelTree p,
			DataLevelTree value, List<User> users) {
		if (ptype != null && (ptype == 1 || ptype == 4)) {
			if (!needClaerZero.contains(p.id)) {
				((Map<String, Object>) p.rowData.get("pte")).put("adjustnetamount", "");
				((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetamount", "");
				String userIndex = "A";
				for (int i = 0; i < users.size(); i++) {
					((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetamount", "");
					userIndex = fileCacheServiceTool.driver(userIndex);
				}
				needClaerZero.add(p.id);
			}
		}
		Byte pricetype = (Byte) value.rowData.get("pricetype");

		if ((childIsRate==null||childIsRate==3)&&type != null && (type == 1 || type == 2) && pricetype != null) {
			if (pricetype == 4)
				((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
						((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
		// pte is summed before the price type 3 copy, so adopted gets the child's own pte amount,
		// not the running parent total.
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "pte", "adjustnetamount");
		if ((childIsRate==null||childIsRate==3)&&type != null && (type == 1 || type == 2) && pricetype != null) {
			if (pricetype == 3)
				((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetamount",
						((Map<String, Object>) value.rowData.get("pte")).get("adjustnetamount"));
		}
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "adopted", "adjustnetamount");
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, userIndex, "adjustnetamount");
			userIndex = fileCacheServiceTool.driver(userIndex);
		}

	}

	/**
	 * Takes fixed values out of the rate columns. A type 3 child under a parent with price type 3
	 * loses its rate and amount in every column. Type 1 or 2 rows with price type 3 or 6 lose
	 * their rates and show an empty qty.
	 */
	private void dealFixedPrice(Byte pricetype, Byte ppricetype, Byte type, DataLevelTree value, List<User> users) {
		if (type != null && type == 3 && ppricetype != null && ppricetype == 3) {
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetamount");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetamount");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}

		}
		if (type != null && (type == 1 || type == 2) && pricetype != null && (pricetype == 3 || pricetype == 6)) {
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			value.rowData.put("qty", "");
		}
	}

	/**
	 * When any element was marked, flags the first row and the tree as addendum, then lets the
	 * tool walk the tree with the recorded element ids.
	 */
	private void dealAddendumTags(Set<Integer> elementAddendumflags,
			List<DataLevelTree> dataLevelTreeList, SubProjectTreeIndex.ElementTree elementTree) {
		if (elementAddendumflags.size() > 0) {
			dataLevelTreeList.get(0).rowData.put("IsAddendum", true);
			elementTree.isAddendum = true;
			fileCacheServiceTool.elementTreeLoop(elementTree, elementAddendumflags);
		}
	}

	/**
	 * Marks a changed record as addendum before the later tagging decides about its parent.
	 */
	private void addAddendumTag(Set<Integer> billItemChangeIds, DataLevelTree value) {
		if (billItemChangeIds.contains(value.rId)) {
			value.rowData.put("IsAddendum", true);
		}
	}

	/**
	 * A breakdown node under a type 1 parent is kept as the current heading breakdown for its
	 * level. Under a type 2 parent it sets childIsRate 9 on the parent and copies the breakdown
	 * rate into it at once.
	 */
	private void dealBreakDown(DataLevelTree p, DataLevelTree value, List<User> users, Byte ptype, AtomicReference<DataLevelTree> breakDownDataLevelTree) {
		if (ptype != null && ptype == 1) {
			breakDownDataLevelTree.set(value);
		} else if (ptype != null && ptype == 2) {
			p.rowData.put("childIsRate", 9);
			setBreakDown(users, p, value);
		}
	}



    /**
     * 招标报价处理分解节点
     */
    private void dealTenderBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, List<User> users, Byte ptype, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, FileCache.TenderTableData tableData) {
        // Type 2 parent: when its price type is 2, or 1 without the unit "ITEM" in any case, it is
        // marked priced and takes the breakdown rate; childIsRate 9 is set either way. Example:
        // price type 1 with unit "item" upper-cases to "ITEM", so no copy. Any other parent stores
        // the breakdown in the slot for this page number, for later rows on the page.
        if (ptype != null && ptype.byteValue() == 2) {
            //for pid
            Byte ppricetype = (Byte) p.rowData.get("pricetype");
            String billItemUnit = (String) p.rowData.get("unit");
            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }
            if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM"))) {
                // The parent must already have an entry in quotedInfoMap.
                tableData.quotedInfoMap.get(p.id).priced = true;
                setTenderBreakDown(users, p, value);
            }
            p.rowData.put("childIsRate", 9);
        } else {
            breakDowns.set(pageNum, value);//给当前子根节点添加分解节点
        }
    }

    /**
     * 评标处理分解节点
     */
    private void dealEvaluationBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, List<UserColName> userColumns, Byte ptype, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum) {
        // Evaluation counterpart of dealTenderBreakDown without quoted info; the breakdown rate
        // goes into each user column.
        if (ptype != null && ptype.byteValue() == 2) {
            Byte ppricetype = (Byte) p.rowData.get("pricetype");
            String billItemUnit = (String) p.rowData.get("unit");
            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }
            if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM"))) {
                setEvaluationBreakDown(userColumns, p, value);
            }
            p.rowData.put("childIsRate", 9);
        } else {
            breakDowns.set(pageNum, value);//给当前子根节点添加分解节点
        }
    }

    /**
     * 招标报价处理分解节点
     */
    private void dealHeadingBreakDown(AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree, Byte type, SubProjectTreeIndex.DataLevelTree value, List<User> users, Integer childIsRate, Byte pricetype) {
        // Uses the breakdown kept for this level, for type 2 rows whose parent has no childIsRate.
        // The rate is copied only when the breakdown's unit equals the row's unit ignoring case,
        // the breakdown unit is not "[Null]", and the last argument, which both callers pass as
        // the parent's price type, is not 1 with unit "ITEM". Example: units "m2" and "M2" match.
        if (breakDownDataLevelTree.get() != null && type.byteValue() == 2 && childIsRate == null) {
            List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDownDataLevelTree.get().rowData.get("description");
            // The last breakdown entry is the one whose unit is compared.
            if (breakdownList.get(breakdownList.size() - 1) != null) {
                String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                String breakdownUnitUp = null;
                String billItemUnitUp = null;
                if (breakdownUnit != null) {
                    breakdownUnitUp = breakdownUnit.toUpperCase();
                }
                String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                if (billItemUnit != null) {
                    billItemUnitUp = billItemUnit.toUpperCase();
                }
                if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                    setBreakDown(users, value, breakDownDataLevelTree.get());
                }
            }
        }
    }

    /**
     * 招标报价处理分解节点
     */
    private void dealHeadingTenderBreakDown(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type, TenderProjectPageIndex.PageTreeData value, List<User> users, Integer childIsRate, Byte pricetype, FileCache.TenderTableData tableData) {
        // Tender counterpart: the breakdown comes from the slot for this page number and must
        // share the row's billitempid. A match marks the row priced and copies the rate.
        if (breakDowns.get(pageNum) != null && type.byteValue() == 2 && childIsRate == null) {
            TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                    String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;
                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }
                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                        tableData.quotedInfoMap.get(value.id).priced = true;
                        setTenderBreakDown(users, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }

    /**
     * 评标报价处理分解节点
     */
    private void dealHeadingEvaluationBreakDown(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type, TenderProjectPageIndex.PageTreeData value, List<UserColName> userColumns, Integer childIsRate) {
        // Evaluation counterpart; unlike the tender one it reads the price type from the row
        // itself.
        if (breakDowns.get(pageNum) != null && type.byteValue() == 2 && childIsRate == null) {
            TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                    String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                    Byte pricetype = (Byte) value.rowData.get("pricetype");
                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;
                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }
                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                        setEvaluationBreakDown(userColumns, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }


    /**
     * Builds one evaluation subproject. Order: load users, columns and rows; map bill items; index
     * the element tree and mark preamble; update the stored index; convert each page's rows to
     * per-user maps and rewrite its column layout; build summary rows; run the breakdown pass,
     * then the bottom-up sum pass; settle rate-item parents; finish summary rows; rank user
     * columns; save sort and config data; regroup others rows; set the summary column layout.
     */
    private void loadEvaluationSubProjectDataTable(Project_Query project, TenderProjectPageIndex.ElementTree elementTree, Subproject subProject, FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        List<User> users = Lists.newArrayList();
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        Set<Integer> deleteElementIds = Sets.newHashSet();
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        Set<String> pageIdFlags = Sets.newHashSet();
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();

        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        Set<Integer> elementAddendumflags = Sets.newHashSet();
        //键为billItemId，因为一个子项可能有多个pageTreeData，需要对应多个表页，键为pageId
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        // Top-level section id to the set of page ids beneath it, built by
        // elementEvaluationTreeToMap.
        Map<Integer, Set<Integer>> elementTreeMapList = Maps.newHashMap();

        //所有的pageTreeData，键为id
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();

        // Fills users, user columns, bill items, details and change sets, and puts loaded settings
        // on tableData.
        fileCacheServiceTool.loadEvaluationData(project, subProject, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap, detailTreeTable);
        fileCacheServiceTool.evaluationbillItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds);
        if (tableData.pageDataMap.pageDatas != null) {
            if (elementTree != null) {
                elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList);
                // Must run before rows are converted, since the rows' preamble state follows the
                // tree.
                setPreamble(elementTree, false);
            }

            billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, subProject.getSubprojectid(), tableData.userColumns, elementTreeMapList);
            //注意不要对真实的数据造成改变
            HashMap<String, TenderProjectPageIndex.ColType> colTypeMapTmp = new HashMap<>();
            // A shallow copy of the original column layouts, taken before they are rewritten
            // below; the ranked branch restores them so sortPageColType can rebuild each layout
            // from the source one.
            colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);
            tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
                if (pageData.pageDatas != null) {
                    Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();
                    pageData.pageDatas.forEach(pageTreeData -> {
                        // Rows the tool reports as removable others are collected and dropped
                        // after the loop.
                        if (fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                            removes.add(pageTreeData);
                        } else {
                            Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                            TenderProjectPageIndex.ColType pageColType = null;
                            String pageId = String.valueOf(pageTreeData.pageId);
                            // Each page with rows must be in the tree map, or this lookup fails.
                            int pageType = elementTreeMap.get(pageData.pageId).pageType;
                            pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                            // The layout of a page is rewritten once, the first time one of its
                            // rows is met.
                            if (!pageIdFlags.contains(pageId)) {
                                pageColType = changePageColTypeToEvaluation(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
                                tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                                pageIdFlags.add(pageId);
                            }

                            if (billitem != null) {
                                // Indexed by (tbq bill item id, page id) so a child can find its
                                // parent row on the same page.
                                pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                            }
                            allPageTreeDataMap.put(pageTreeData.id, pageTreeData);

                            pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForTenderEvaluation(pageTreeData, billitem,
                                elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
                        }
                        if (pageTreeData != null && pageTreeData.ispreamble) {
                            pageTreeData.rowData.put("adjustnetamount", "-");
                        }

                    });
                    if (removes.size() > 0) {
                        // Removed after the forEach, since removing from the list while iterating
                        // it would throw ConcurrentModificationException.
                        removes.forEach(remove -> pageData.pageDatas.remove(remove));
                    }
                }
            });

            if (elementTree != null) {
                tableData.aiDatas = Lists.newArrayList();
                // Summary rows come from the non-page nodes and are built after conversion, since
                // they read rows from allPageTreeDataMap.
                elementEvaluationTreeToMap(elementTree, elementTreeMap, allPageTreeDataMap, tableData.aiDatas);
            }


            // 100 slots indexed by page number, so page numbers must stay below 100.
            List<TenderProjectPageIndex.PageTreeData> breakDowns = initBreaks();
            AtomicInteger lastPageId = new AtomicInteger(0);
            Set<Integer> idExist = Sets.newHashSet();
            // The breakdown pass must run before the sum pass, which reads the rates and
            // childIsRate flags it sets.
            loopEvaluationElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns, tableData.userColumns);

            loopEvaluationSumElementTree(elementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);

            // Runs after the sum pass, so a parent that got a numeric rate from its children keeps
            // it.
            initRateItemParentForEval(tableData, allPageTreeDataMap);
            dealAIData(allPageTreeDataMap, tableData);

            //处理排序
            if (tableData.aiDatas != null && tableData.aiDatas.size() > 1 && !java.util.Objects.isNull(tableData.evaluationSortConfig) && tableData.evaluationSortConfig.orderModel != OrderConfig.TIME_MODEL) {
                // Ranked branch, taken when there is more than one summary row, a sort config
                // exists and its order model is not TIME_MODEL.
                fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);
                //根据排序模式，给其他用户进行排序
                SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
                // dealAIData moved the root summary to the second-last place; its first collection
                // id gives the row whose totals are ranked.
                List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                // Copied in only for ranking, then cleared back to just collectionIds further
                // down.
                rootData.rowData.putAll(rootRowData.rowData);

                SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
                UserColName pte = tableData.userColumns.get(0);
                // The pte column keeps its own index as its shown name and stays first.
                pte.indexShowName = pte.index;
                List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, tableData.evaluationSortConfig.orderModel);
                // filterShowCont can drop columns, so ranks are worked out again on the list that
                // remains.
                fileCacheServiceTool.filterShowCont(project, userColumns, subProject);
                userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.orderModel);
                int length = userColumns.size();
                for (int i = 0; i < length; i++) {
                    // Shown names follow the sorted order: C1, C2 and so on.
                    userColumns.get(i).indexShowName = "C" + (i + 1);
                }
                rootData.rowData.clear();
                rootData.rowData.put("collectionIds", rootDataIds);
                userColumns.add(0, pte);
                tableData.userColumns = userColumns;
                //重新排序数据
                tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);
                // Needs the restored layouts, since the rewritten ones already hold user columns
                // in the old order.
                sortPageColType(tableData, elementTreeMap);

            } else {
                // Unranked branch: columns keep their order and are named C1, C2... after the
                // first column, which keeps its index. Ranks are still computed in descending
                // order and copied onto the matching columns.
                SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
                List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                rootData.rowData.putAll(rootRowData.rowData);

                SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
                List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.DESC_MODEL);
                int length = tableData.userColumns.size();
                for (int i = 0; i < length; i++) {
                    UserColName userColNameTmp = tableData.userColumns.get(i);
                    if (i == 0) {
                        userColNameTmp.indexShowName = userColNameTmp.index;
                    } else {
                        userColNameTmp.indexShowName = "C" + i;
                    }
                    if (!Objects.equal(userColNameTmp.index, "pte")) {
                        for (UserColName uc : userColumns) {
                            if (Objects.equal(userColNameTmp.index, uc.index)) {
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


            // A missing sort config is created here, so later builds take the ranked branch when
            // its order model allows.
            if (java.util.Objects.isNull(tableData.evaluationSortConfig)) {
                tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getQueryprojectid());
            }
            tableData.evaluationSortConfig.userColumns = tableData.userColumns;
            tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);

            // Stored config is updated after the columns are final.
            tenderEvaluationConfigService.updateEvaluationConfig(project.getQueryprojectid());
            //对其他内容以:进行排序
            sortOthersPageData(tableData, elementTreeMap);
            // Builds the summary layout from the final column order.
            dealAiCoType(tableData);
            // Marking data is saved only when the config says it needs first-time setup.
            if (tableData.evaluationConfig.needInit) {
                tenderEvaluationConfigService.saveMarkingData(tableData.evaluationConfig, project.getQueryprojectid());
            }
        }
    }


    /**
     * 清单页中sn带:的（其他）行，按:前的用户编号分组，再按用户列的顺序重新排列
     */
    private void sortOthersPageData(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap) {
        // Regroups rows on bill-item pages whose sn has the form "userId:rest" (others rows). They
        // are buffered per user until the next normal row, then written out after the pending
        // normal rows in user-column order. Example: rows A "1", X "u2:1", Y "u1:1", B "2", Last
        // with no sn, columns pte, u1, u2, give A, Y, X, B, Last. Others rows for a user id with
        // no column are dropped.
        for (TenderProjectPageIndex.PageData pageData : tableData.pageDataMap.pageDatas.values()) {
            if (pageData.pageDatas != null && pageData.pageDatas.size() > 0) {
                // The page's first row decides whether the page is a bill-item page.
                TenderProjectPageIndex.ElementTree elementTree = elementTreeMap.get(pageData.pageDatas.get(0).pageId);
                if (TenderProjectPageIndex.isBillItem(elementTree)) {

                    Map<String, List<TenderProjectPageIndex.PageTreeData>> pageDataMap = initPageDataMap(tableData.userColumns);
                    List<TenderProjectPageIndex.PageTreeData> tmpData = new ArrayList<>();

                    //判断是否有（其他）
                    boolean hasOthers = false;

                    for (int i = 0; i < pageData.pageDatas.size(); i++) {
                        TenderProjectPageIndex.PageTreeData treeData = pageData.pageDatas.get(i);
                        if (treeData.rowData.containsKey("sn")) {
                            String snStr = (String) treeData.rowData.get("sn");
                            if (snStr.contains(":")) {
                                hasOthers = true;

                                String indexKey = snStr.split(":")[0];
                                // Users without a column have no bucket, so their others rows are
                                // not kept.
                                if (pageDataMap.containsKey(indexKey)) {
                                    pageDataMap.get(indexKey).add(treeData);
                                }
                            } else {
                                // The first normal row after some others rows flushes the buckets,
                                // so the others stay under the group they followed.
                                if (hasOthers) {
                                    for (UserColName userColumn : tableData.userColumns) {
                                        if (Objects.equal(userColumn.index, "pte")) {
                                            tmpData.addAll(pageDataMap.get("pte"));
                                        } else {
                                            String userId = userColumn.userId;
                                            List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                                            if (tmp.size() > 0) {
                                                tmpData.addAll(tmp);
                                            }
                                        }
                                    }
                                    pageDataMap = initPageDataMap(tableData.userColumns);
                                    hasOthers = false;
                                }
                                pageDataMap.get("pte").add(treeData);
                            }
                        } else {
                            // Rows without sn stay with the normal rows, except the final row,
                            // which is kept for the very end.
                            if (i != pageData.pageDatas.size() - 1) {
                                pageDataMap.get("pte").add(treeData);
                            }
                        }

                        // At the last row every bucket is flushed, and then the last row itself is
                        // appended.
                        if (i == pageData.pageDatas.size() - 1) {
                            for (UserColName userColumn : tableData.userColumns) {
                                if (Objects.equal(userColumn.index, "pte")) {
                                    tmpData.addAll(pageDataMap.get("pte"));
                                } else {
                                    String userId = userColumn.userId;
                                    List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                                    if (tmp.size() > 0) {
                                        tmpData.addAll(tmp);
                                    }
                                }
                            }
                            tmpData.add(treeData);
                        }
                    }


                    pageData.pageDatas = tmpData;
                }

            }
        }
    }

    /**
     * 针对pte和user的
     */
    private Map<String, List<TenderProjectPageIndex.PageTreeData>> initPageDataMap(List<UserColName> userColumns) {
        // One empty list for pte and one per user id, in column order.
        Map<String, List<TenderProjectPageIndex.PageTreeData>> pageItem = Maps.newHashMap();
        userColumns.forEach(userColumn -> {
            if (Objects.equal(userColumn.index, "pte")) {
                List<TenderProjectPageIndex.PageTreeData> pteData = new ArrayList<>();
                pageItem.put("pte", pteData);
            } else {
                List<TenderProjectPageIndex.PageTreeData> conData = new ArrayList<>();
                pageItem.put(userColumn.userId, conData);
            }
        });
        return pageItem;
    }


    /**
     * 供应商模式排序列
     */
    private void sortPageColType(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> mapIndexElementTree) {
        // Rebuilds the layout of every page with rows from the layout stored in colTypeMap, using
        // the current user-column order.
        tableData.pageDataMap.pageDatas.values().stream()
                .forEach(pageData -> {
                    if (pageData.pageDatas != null) {
                        TenderProjectPageIndex.ColType pageColType = null;
                        String pageId = String.valueOf(pageData.pageId);
                        int pageType = mapIndexElementTree.get(pageData.pageId).pageType;
                        pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                        pageColType = changePageColTypeToEvaluation(pageColType, tableData.userColumns, pageType, mapIndexElementTree.get(pageData.pageId));
                        tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                    }
                });
    }

    /**
     * 处理评标AI特殊类型的表头
     */
    private void dealAiCoType(FileCache.TenderTableData tableData) {
        // Column layout for the summary sheet: description and page number, then an amount column
        // per user column. Non-pte columns also get percent, difference from pte and pte percent,
        // under a header spanning 4 columns with the shown name and user name, plus two 2-column
        // secondary headers.
        TenderProjectPageIndex.ColType aiColType = new TenderProjectPageIndex.ColType();

        aiColType.colModel = Lists.newArrayList();
        aiColType.colNames = Lists.newArrayList();
        aiColType.groupHeaders = Lists.newArrayList();
        aiColType.groupHeadersSec = Lists.newArrayList();
        tableData.aiColType = aiColType;

        aiColType.colModel.add("name");
        aiColType.colNames.add("Description");
        aiColType.colModel.add("rowData.pageno");
        aiColType.colNames.add("Page No.");
        tableData.userColumns.stream()
                .forEach(userColumn -> {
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

                        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
                        groupHeader.name = userColumn.indexShowName + " " + userColumn.name;
                        groupHeader.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                        groupHeader.numberOfColumns = 4;
                        aiColType.groupHeaders.add(groupHeader);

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

                });

    }

    /**
     * Fills pageno on each summary row from the linkpage of the sum row linked to its first
     * collection row that has a nonzero linkSumId; preamble rows get "". Then it moves the first
     * entry, the root, to the end as "Final Summary" and appends a "Rank by Quotation" row.
     * Example: [root, s1, s2] becomes [s1, s2, root, rank], which is why later code reads the last
     * two entries.
     */
    private void dealAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, FileCache.TenderTableData tableData) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
        if (aiDatas != null && aiDatas.size() > 0) {
            aiDatas.stream()
                    .forEach(aiData -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                            for (Integer collectionId : collectionIds) {
                                TenderProjectPageIndex.PageTreeData pageTreeData;
                                if (allPageTreeDataMap.containsKey(collectionId)) {
                                    pageTreeData = allPageTreeDataMap.get(collectionId);
                                    if (pageTreeData.linkSumId != 0) {
                                        pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                        if (aiData.ispreamble) {
                                            aiData.rowData.put("pageno", "");
                                            // return leaves this lambda only, so the next summary
                                            // row is still processed.
                                            return;
                                        }
                                        aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                    });
            SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
            rootDataLevelTree.name = "Final Summary";
            rootDataLevelTree.l = 1;
            aiDatas.add(rootDataLevelTree);

            SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
            orderDataLevelTree.l = 1;
            // Fixed id for the rank row.
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);
        }
    }


    /**
     * 给评标AI导表加载汇总数据
     */
    private void loadAIExcelData(FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        // Excel-only totals for the summary sheet: sums every collection row's amount per user
        // column into its summary row (preamble rows blank), then has the tool compare each
        // non-pte amount with pte and with the root total, then ranks the columns ascending and
        // writes each rank into the rank row. Needs more than two summary rows.
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;

        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();

        tableData.pageDataMap.pageDatas.values().stream().forEach(pageData -> {
            pageData.pageDatas.forEach(pd -> {
                allPageTreeDataMap.put(pd.id, pd);
            });
        });

        // More than two entries means at least one section row besides the root and rank rows.
        if (aiDatas != null && aiDatas.size() > 2) {


            SubProjectTreeIndex.DataLevelTree rootData = aiDatas.get(aiDatas.size() - 2);
            SubProjectTreeIndex.DataLevelTree orderData = aiDatas.get(aiDatas.size() - 1);

            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                    collectionIds.forEach(collectionId -> {
                        TenderProjectPageIndex.PageTreeData pageTreeData;
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            pageTreeData = allPageTreeDataMap.get(collectionId);

                            // Columns absent from a collection row are skipped, so a summary row
                            // only gets maps for columns that have data.
                            tableData.userColumns.forEach(userColumn -> {
                                Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                                if (rowData != null) {
                                    Map<String, Object> pRowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                                    if (pRowData == null) {
                                        pRowData = Maps.newHashMap();
                                        aiData.rowData.put(userColumn.index, pRowData);
                                    }
                                    if (aiData.ispreamble) {
                                        pRowData.put("adjustnetamount", "");
                                    } else {
                                        fileCacheServiceTool.sumAIEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount");
                                    }
                                }
                            });
                        }
                    });
                }
            });

            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    tableData.userColumns.forEach(userColumn -> {
                        if (!Objects.equal(userColumn.index, "pte")) {
                            Map<String, Object> rowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                            Map<String, Object> rootRowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                            Map<String, Object> pteMap = (Map<String, Object>) aiData.rowData.get("pte");
                            Object pteAmount = pteMap != null ? pteMap.get("adjustnetamount") : null;
                            Object pteValue = null;
                            // A pte amount that is not numeric passes null to the comparison.
                            if (pteAmount != null && DataUtil.isNumeric(String.valueOf(pteAmount))) {
                                pteValue = Double.valueOf(String.valueOf(pteAmount));
                            }

                            if (rowData != null) {
                                fileCacheServiceTool.anyAIEvaluationAdjustamount(pteValue, rowData, accuracy, "adjustnetamount", rootRowData);
                            }
                        }
                    });
                }
            });

            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.ASC_MODEL);

            tableData.userColumns.forEach(userColumn -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    // sortUserColName has already created a map on the rank row for every non-pte
                    // column, so this lookup never returns null.
                    Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                    for (UserColName uc : userColumns) {
                        if (Objects.equal(userColumn.index, uc.index)) {
                            pRowData.put("adjustnetamount", uc.rank);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Ranks the non-pte columns by the root row's numeric amount; columns whose amount is zero,
     * missing or not a number are left out. The total is stored on sumary, the list is sorted
     * ascending with ties ordered by index, ranks are set, and DESC_MODEL reverses the list but
     * keeps the ranks. Example: totals 300, 100, 200 in ascending order give 100 Lowest, 200 2nd,
     * 300 Highest.
     */
    private List<UserColName> sortUserColName(FileCache.TenderTableData tableData, SubProjectTreeIndex.DataLevelTree rootData, SubProjectTreeIndex.DataLevelTree orderData, int orderModel) {
        List<UserColName> userColumns = Lists.newArrayList();

        tableData.userColumns.forEach(userColumn -> {

            if (!Objects.equal(userColumn.index, "pte")) {
                Map<String, Object> rowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    // Every non-pte column gets an entry on the rank row here, even columns that
                    // are not ranked.
                    orderData.rowData.put(userColumn.index, pRowData);
                }
                Object amount = rowData != null ? rowData.get("adjustnetamount") : null;
                double amountValue = 0d;
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount))) {
                    amountValue = Double.valueOf(String.valueOf(amount));
                }
                if (amountValue != 0d) {
                    userColumn.sumary = amountValue;
                    userColumns.add(userColumn);
                }
            }

        });

        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == (double) 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }

            }
        });


        // First is "Lowest", last is "Highest", the rest get ordinals from their 1-based position:
        // 11, 12 and 13 take "th", otherwise the last digit picks st, nd or rd. Example: position
        // 22 gives "22nd". With one column it is "Lowest".
        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == userColumns.size() - 1) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else if (lastStr == '1') {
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
        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    /**
     * Same sorting and ranking on a list the caller provides, sorted in place, using the sumary
     * values set earlier.
     */
    private List<UserColName> sortUserColName(List<UserColName> userColumns, int orderModel) {

        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == (double) 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }

            }
        });


        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == userColumns.size() - 1) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else if (lastStr == '1') {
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
        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    /**
     * Builds an evaluation layout from a page's source layout. The shared leading columns form one
     * header group, with trade and element code added after description on non-summary pages. At
     * remark, a group is added for each user column: rate on non-preliminary pages, a ".s" column,
     * the amount column(s) and remarks. Example: sn, description, unit, qty, amount, remark with
     * users pte and u1 gives sn, description, tradeCode, elementCode, unit, qty, then
     * pte.adjustnetrate, pte.s, pte.amount, pte.remark and the same four for u1.
     */
    private TenderProjectPageIndex.ColType changePageColTypeToEvaluation(TenderProjectPageIndex.ColType pageColType, List<UserColName> users, int pageType, TenderProjectPageIndex.ElementTree elementTree) {
        TenderProjectPageIndex.ColType newPageColType = new TenderProjectPageIndex.ColType();

        newPageColType.colModel = Lists.newArrayList();
        newPageColType.colNames = Lists.newArrayList();
        newPageColType.groupHeaders = Lists.newArrayList();

        // Maps each source group header's start column, and the column right after it, to the
        // header name, so both halves of a two-column group keep the name.
        Map<String, String> groupHeadersMap = Maps.newHashMap();
        if (pageColType.groupHeaders != null) {
            pageColType.groupHeaders.forEach(groupHeader1 -> {
                boolean isNext = false;
                for (String colModel1 : pageColType.colModel) {
                    if (isNext) {
                        groupHeadersMap.put(colModel1, groupHeader1.name);
                        isNext = false;
                        break;
                    }
                    if (Objects.equal(groupHeader1.startColumnName, colModel1)) {
                        isNext = true;
                    }
                }
                groupHeadersMap.put(groupHeader1.startColumnName, groupHeader1.name);
            });
        }

        // The extend-column map is shared with the source layout, not copied.
        newPageColType.extendCols = pageColType.extendCols;

        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
        String amountName = null;
        String amountValue = null;
        if (pageColType.colModel != null) {
            List<Integer> colModelExtendIndex = Lists.newArrayList();

            // Secondary headers exist only when the page has extend columns.
            if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
                newPageColType.groupHeadersSec = Lists.newArrayList();
            }
            int numberOfColumns = 0;

            for (int i = 0; i < pageColType.colModel.size(); i++) {
                String colModel = pageColType.colModel.get(i);
                String colName = pageColType.colNames.get(i);

                if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
                    groupHeader.name = "";
                    if (Objects.equal(colModel, "description")) {
                        // The leading group starts at the first column kept.
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
                        if (!isSum) {
                            newPageColType.colModel.add("tradeCode");
                            newPageColType.colNames.add("Trade Code");
                            numberOfColumns += 1;
                            newPageColType.colModel.add("elementCode");
                            newPageColType.colNames.add("Element Code");
                            numberOfColumns += 1;
                        }
                    } else if (Objects.equal(colModel, "remark")) {
                        // Closes the leading group with the number of shared columns counted so
                        // far.
                        groupHeader.numberOfColumns = numberOfColumns;
                        newPageColType.groupHeaders.add(groupHeader);


                        // Amount columns seen before remark are repeated inside each user group,
                        // so they must come before remark in the source layout.
                        for (UserColName userColName : users) {

                            colModelExtendIndex.forEach(colModelExtend -> {
                                String colModelName = pageColType.colModel.get(colModelExtend);
                                String name = groupHeadersMap.get(colModelName);
                                if (name != null) {
                                    TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                                    // Secondary header names per user are prefixed with the user
                                    // index, e.g. "u1.amount_2".
                                    groupHeaderSec.startColumnName = userColName.index + "." + colModelName;
                                    groupHeaderSec.numberOfColumns = 1;
                                    groupHeaderSec.name = name;
                                    newPageColType.groupHeadersSec.add(groupHeaderSec);
                                }
                            });


                            groupHeader = new TenderProjectPageIndex.GroupHeader();
                            groupHeader.name = userColName.index;
                            groupHeader.userName = userColName.name;
                            newPageColType.groupHeaders.add(groupHeader);
                            if (!TenderProjectPageIndex.isPreliminary(elementTree)) {
                                newPageColType.colModel.add(userColName.index + ".adjustnetrate");
                                newPageColType.colNames.add("Rate");
                                groupHeader.startColumnName = userColName.index + ".adjustnetrate";
                                // Rate, ".s" and remark plus one per extend amount; preliminary
                                // pages have no rate column, hence one fewer.
                                groupHeader.numberOfColumns = 3 + colModelExtendIndex.size();
                            } else {
                                groupHeader.startColumnName = userColName.index + ".s";
                                groupHeader.numberOfColumns = 2 + colModelExtendIndex.size();
                            }

                            newPageColType.colModel.add(userColName.index + ".s");
                            newPageColType.colNames.add("");
                            colModelExtendIndex.forEach(index -> {
                                String colModelIndex = pageColType.colModel.get(index);
                                String colNameIndex = pageColType.colNames.get(index);

                                newPageColType.colModel.add(userColName.index + "." + colModelIndex);
                                newPageColType.colNames.add(colNameIndex);

                            });

                            newPageColType.colModel.add(userColName.index + ".remark");
                            newPageColType.colNames.add("Remarks");
                        }

                    } else if (colModel.toLowerCase().contains("qty")) {
                        // Qty columns stay among the shared columns and keep their secondary
                        // header name.
                        String name = groupHeadersMap.get(colModel);
                        if (name != null) {
                            TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                            groupHeaderSec.startColumnName = colModel;
                            groupHeaderSec.numberOfColumns = 1;
                            groupHeaderSec.name = name;
                            newPageColType.groupHeadersSec.add(groupHeaderSec);
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    } else if (colModel.toLowerCase().contains("amount")) {
                        // Only the position is remembered here; the column is written once per
                        // user at remark.
                        colModelExtendIndex.add(i);
                    } else if (colModel.toLowerCase().contains("markuprate")) {
                        //不处理
                    } else {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    }
                } else {
                    // Pages without extend columns use the same rules with a single amount column.
                    groupHeader.name = "";
                    if (Objects.equal(colModel, "description")) {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
                        if (!isSum) {
                            newPageColType.colModel.add("tradeCode");
                            newPageColType.colNames.add("Trade Code");
                            numberOfColumns += 1;
                            newPageColType.colModel.add("elementCode");
                            newPageColType.colNames.add("Element Code");
                            numberOfColumns += 1;
                        }
                    } else if (Objects.equal(colModel, "remark") && users != null) {
                        // Without users the remark column is dropped and no user groups are added.
                        groupHeader.numberOfColumns = numberOfColumns;
                        newPageColType.groupHeaders.add(groupHeader);
                        for (UserColName userColName : users) {
                            groupHeader = new TenderProjectPageIndex.GroupHeader();
                            groupHeader.name = userColName.index;
                            groupHeader.userName = userColName.name;
                            newPageColType.groupHeaders.add(groupHeader);
                            if (!TenderProjectPageIndex.isPreliminary(elementTree)) {
                                newPageColType.colModel.add(userColName.index + ".adjustnetrate");
                                newPageColType.colNames.add("Rate");
                                groupHeader.startColumnName = userColName.index + ".adjustnetrate";
                                // Rate, ".s", amount and remarks: 4 columns, or 3 on preliminary
                                // pages.
                                groupHeader.numberOfColumns = 4;
                            } else {
                                groupHeader.startColumnName = userColName.index + ".s";
                                groupHeader.numberOfColumns = 3;
                            }
                            newPageColType.colModel.add(userColName.index + ".s");
                            newPageColType.colNames.add("");
                            // amountName and amountValue hold the last amount column seen before
                            // remark, or null if there was none.
                            newPageColType.colModel.add(userColName.index + "." + amountName);
                            newPageColType.colNames.add(amountValue);

                            newPageColType.colModel.add(userColName.index + ".remark");
                            newPageColType.colNames.add("Remarks");
                        }
                    } else if (colModel.toLowerCase().contains("amount")) {
                        // Only the last amount column seen before remark is kept.
                        amountName = colModel;
                        amountValue = colName;
                    } else if (colModel.toLowerCase().contains("markuprate")) {
                        //不处理
                    } else {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    }
                }


            }
        }
        return newPageColType;
    }


    /**
     * 总包合并逻辑的处理
     *
     * @param project
     * @param subProject
     * @param dataLevelTreeList
     * @param tableData
     */
    private void loadProjectDataTable(Project_Query project, SubProjectTreeIndex.ElementTree elementTree, Subproject subProject, List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList, FileCache.TableData tableData) {
        /**
         * 表结构行记录表
         */
        Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
        /**
         * 表结构明细单价汇总表
         */
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();

        // Merged evaluation of one subproject: loads adoption, change sets, bill items, details
        // and users; expands the level tree with others rows for every user; then walks the levels
        // from deepest to shallowest. Each node is folded into its parent with rate, breakdown,
        // addendum, sub-bill-item, amount and fixed-price handling. A node that throws is printed
        // and skipped, so one bad row does not stop the rest.
        Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
        /**
         * 缓存定额Map
         */
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        /**
         * 缓存层级结构Map
         */
        Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
        /**
         * 缓存层级记录ID结构Map
         */
        Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap = Maps.newHashMap();
        /**
         * 暂估汇总价采用Map
         */
        Map<Integer, Quoted_Adopt4tbq> adoptMap = Maps.newHashMap();
        //记录增减定额变更的清单项
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        //记录增减定额变更的项目节
        Set<Integer> deleteElementIds = Sets.newHashSet();
        //记录增减定额变更的清单节
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        /**
         * 从数据库里取出来的定额记录
         */
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        /**
         * 从数据库里取出来的明细记录
         */
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        /**
         * 从数据库里取出的人员对象，以便设置人员名称
         */
        List<User> users = Lists.newArrayList();
        /**
         * 人员索引ID转换Map
         */
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        /**
         * 采用汇总信息
         */
        Map<String, Object> doptMap = Maps.newHashMap();

        List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();

        Map<Integer, String> elementNames = Maps.newHashMap();

        Set<String> needClaerZero = new HashSet<>();

        Set<Integer> elementAddendumflags = Sets.newHashSet();

        fileCacheServiceTool.loadData(project, subProject, doptMap, adoptMap, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details,
                users, tableData, usersIndexUserIdMap, detailTreeTable);
        // The same precision rules are used for every sum in this subproject.
        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());

        //定额Map
        fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,true);
        // The expansion must finish first: the level map and id map it fills drive the roll-up
        // below.
        dataLevelTreeList.forEach(dataLevelTree -> {
            dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap,
                    billitemMap, users, detailTreeTable, adoptMap, elementNames
                    , billItemOthersTable, resultDataLevelTreeList);
        });
        dataLevelTreeList = resultDataLevelTreeList;
        //sortIndex集合
        List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
        // Deepest level first, so a parent's total is complete before it is folded into its own
        // parent. Example: levels {1, 2, 3} run as 3, 2, 1.
        Collections.sort(sortIndexList, Ordering.natural().reverse());
        sortIndexList.forEach(l -> {
            /**
             * 累加调整合价专项
             */
            AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
            dataLevelTrees.get(l).forEach(value -> {
                /**
                 * 判断值节点是什么类型的，如果为3表示它是清单项,如果父节点是清单项,否则节点是工料机
                 */
                SubProjectTreeIndex.DataLevelTree p = value.p == null ? null : dataLevelIdMap.get(Integer.valueOf(value.p));
                //当前层级类型
                Byte type = (Byte) value.rowData.get("type");
                // Top-level nodes have no parent and are not summed into anything.
                if (p != null) {
                    try {
                        //取父节点层级类型
                        Byte ptype = (Byte) p.rowData.get("type");
                        Byte ppricetype = (Byte) p.rowData.get("pricetype");
                        Byte pricetype = (Byte) value.rowData.get("pricetype");
                        // Read before the handlers below change it, so the heading breakdown and
                        // amount sum see the parent's state from before this node.
                        Integer childIsRate = (Integer) p.rowData.get("childIsRate");

                        // Rate items add their rate into the parent; other nodes are checked for
                        // changes and breakdowns.
                        if (type != null && type.byteValue() == 3) {
                            if (ptype != null && ptype.byteValue() == 2) {
                                dealRateItem(ptype, ppricetype, needClaerZero, users, p, value);
                            }
                            sumAdjustnetrate(users, p, value, accuracy);
                        } else {
                            addAddendumTag(billItemChangeIds, value);
                            if (type != null && type.byteValue() == 9) {
                                dealBreakDown(p, value, users, ptype, breakDownDataLevelTree);
                            } else if (ptype != null && ptype.byteValue() == 2) {
                                p.rowData.put("childIsRate", 2);
                            }
                        }
                        //计算合价
                        /**
                         * 计算专项合价累计
                         */
                        dealHeadingBreakDown(breakDownDataLevelTree, type, value, users, childIsRate, ppricetype);
                        // The order matters: addendum tags first, then the parent is blanked, then
                        // amounts are summed, then fixed prices are taken out of the child, so the
                        // parent sum still holds the child's amount.
                        dealAddendumTag(type, ptype, elementAddendumflags, users, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds);
                        dealSubBilitem(type, ptype, needClaerZero, p, value, users);
                        dealSumAdjustamount(childIsRate, accuracy, type, ptype, needClaerZero, p, value, users);
                        dealFixedPrice(pricetype, ppricetype, type, value, users);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });
        dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
    }

    /**
     * Adds the child's rate into the parent on flat rows, rounded through accuracy with MARKUPRATE
     * precision. Empty or missing child rates are skipped; a missing parent rate counts as 0.
     */
    private void sumAdjustnetrate(SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value, TenderAccuracyService.AccuracyTool accuracy) {
        if (value.rowData.get("adjustnetrate") != null && !String.valueOf(value.rowData.get("adjustnetrate")).equals("")) {
            double value1 = 0.0;
            if (p.rowData.get("adjustnetrate") != null && !Objects.equal(String.valueOf(p.rowData.get("adjustnetrate")), "")) {
                value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
            }
            double value2 = Double.valueOf(String.valueOf(value.rowData.get("adjustnetrate")));
            p.rowData.put("adjustnetrate", accuracy.sum(value1, value2, "MARKUPRATE"));
        }
    }

    /**
     * Tender counterpart: both values must pass DataUtil.isNumeric, and a missing value becomes
     * the text "null", which fails that check. The result is formatted with MARKUPRATE precision.
     */
    private void sumTenderAdjustnetrate(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, TenderAccuracyService.AccuracyTool accuracy){
        String subAdjustnetrate = String.valueOf(value.rowData.get("adjustnetrate"));
        if (DataUtil.isNumeric(subAdjustnetrate)) {
            double value1 = 0.0;
            String adjustnetrate = String.valueOf(p.rowData.get("adjustnetrate"));
            if (DataUtil.isNumeric(adjustnetrate)) {
                value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
            }
            double value2 = Double.valueOf(subAdjustnetrate);
            p.rowData.put("adjustnetrate", accuracy.formatNumber(accuracy.sum(value1, value2, "MARKUPRATE"), "MARKUPRATE"));
        }
    }

    /**
     * 定额引用的定额值
     * @param ppricetype
     * @param type
     * @param value
     */
    private void dealFixedPrice(Byte ppricetype, Byte type, SubProjectTreeIndex.DataLevelTree value) {
        // Flat-row fixed price: a type 3 child under a price type 3 parent drops its rate and
        // amount and shows an empty qty; any row with price type 3 drops its rate and shows an
        // empty qty.
        if (type != null && type.byteValue() == 3) {
            if (ppricetype != null && ppricetype.byteValue() == 3) {
                //总包模块中综合单价取当前清单项的综合单价
                value.rowData.remove("adjustnetrate");
                //固定价取调整合价
                value.rowData.remove("adjustnetamount");
                //去除定额明细状态的数量
                value.rowData.put("qty", "");
            }
        }
        Byte pricetype = (Byte) value.rowData.get("pricetype");
        if (pricetype != null && pricetype.byteValue() == 3) {
            //固定价取调整合价
            value.rowData.remove("adjustnetrate");
            //去除定额明细状态的数量
            value.rowData.put("qty", "");
        }
    }

    /**
     * Flat-row counterpart of dealAddendumTag: the same changed and deleted rules, but only the
     * node itself can be recorded as an element, not its parent.
     */
    private void addAddendumTag(Byte type, SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags) {
        Byte ptype = (Byte) p.rowData.get("type");
        /**
         * 暂估项
         */
        if (billItemChangeIds.contains(value.rId)) {
            //增减定额时取暂估项，对rowData打上最新标秤
            if (type != null && type.byteValue() == 3 && ptype != null && ptype.byteValue() == 2) {
                p.rowData.put("IsAddendum", true);
            } else {
                value.rowData.put("IsAddendum", true);
            }
            p.rowData.put("IsMayAddendum", true);
        }
        /**
         * 清单项删除项
         */
        if (type != null && type.byteValue() == 2 && deleteBillItemIds.contains(value.rId)) {
            value.rowData.put("IsAddendum", true);
        }
        /**
         * 父级如果为Element标识为可能补充项不能作为最终抉择
         */
        if (value.rowData.containsKey("IsMayAddendum") || deleteElementIds.contains(value.rId)) {
            /**
             * 如果自己也是为Element
             */
            if (value.t == 0) {
                value.rowData.put("IsAddendum", true);
                elementAddendumflags.add(value.rId);
            }
            p.rowData.put("IsMayAddendum", true);
        }
    }

    /**
     * 子项目的合并逻辑处理
     * @param project
     * @param subProject
     * @param dataLevelTreeList
     * @param tableData
     */
    private void loadSubProjectDataTable(Project_Query project, SubProjectTreeIndex.ElementTree elementTree, Subproject subProject, List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList, FileCache.TableData tableData) {
        // Quote merge of one subproject: loads the quote's bill items, details and change sets by
        // tbq GUID, merges details into bill items, expands the level tree with the current user's
        // others rows, then rolls flat rows up from the deepest level. Each node adds its rate and
        // amount into its parent and gets breakdown, fixed-price and addendum handling; a node
        // that throws is printed and skipped.
        String tbqProjectGUID = project.getTbqProjectGUID();
            //重要 表结构行记录表
            Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
            Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
            List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
            //重要 缓存定额Map
            Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
            //重要 缓存层级结构Map
            Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
            //重要 缓存层级记录ID结构Map
            Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap = Maps.newHashMap();
            //记录增减定额变更的清单项
            Set<Integer> billItemChangeIds = Sets.newHashSet();
            //记录增减定额变更的项目节
            Set<Integer> deleteElementIds = Sets.newHashSet();
            //记录增减定额变更的清单节
            Set<Integer> deleteBillItemIds = Sets.newHashSet();
            //从数据库里取出来的定额记录
            List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
            //从数据库里取出来的明细记录
            List<Quoted_Detail4tbq> details = Lists.newArrayList();
            Set<Integer> elementAddendumflags = Sets.newHashSet();
            //查询报价书增减定额数据
            fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);
            // One precision setting per project.
            TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
            //定额Map
            fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,false);
            //将明细的序列化表汇总到Map
            if (details.size() > 0) {
                details.forEach(detail -> {
                    // Details must be merged before the expansion, which reads the merged bill
                    // items.
                    fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail);
                });
            }
            dataLevelTreeList.forEach(dataLevelTree -> {
                dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap, billitemMap, billItemOthersTable, resultDataLevelTreeList);
            });
            dataLevelTreeList = resultDataLevelTreeList;
            //sortIndex集合
            List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
            Collections.sort(sortIndexList, Ordering.natural().reverse());
            sortIndexList.forEach(l -> {

                /**
                 * 累加调整合价专项
                 */
                AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
                // Nodes of a level run in list order, which the heading breakdown kept for the
                // level depends on.
                dataLevelTrees.get(l).forEach(value -> {
                    /**
                     * 判断值节点是什么类型的，如果为3表示它是清单项,如果父节点是清单项,否则节点是工料机
                     */
                    SubProjectTreeIndex.DataLevelTree p = null;
                    if (value.p != null) {
                        p = dataLevelIdMap.get(Integer.valueOf(value.p));
                    }
                    Byte type = (Byte) value.rowData.get("type");
                    if (p != null) {
                        //重要 取父节点价格类型
                        Byte ppricetype = (Byte) p.rowData.get("pricetype");
                        //重要 取父节点层级类型
                        Byte ptype = (Byte) p.rowData.get("type");
                        Integer childIsRate = (Integer) p.rowData.get("childIsRate");
                        try {
                            if (type != null && type.byteValue() == 3) {
                                // Only rate items add into the parent's rate; every node adds into
                                // its amount below.
                                sumAdjustnetrate(p, value, accuracy);
                            }
                            if (type != null && type.byteValue() == 9) {
                                dealBreakDown(p, value, null, ptype, breakDownDataLevelTree);
                            } else if (ptype != null && ptype.byteValue() == 2) {
                                p.rowData.put("childIsRate", 2);
                            }
                            //计算合价
                            /**
                             * 计算专项合价累计
                             */
                            dealHeadingBreakDown(breakDownDataLevelTree, type, value, null, childIsRate, ppricetype);
                            // A null key means the flat row itself is summed, not a per-user
                            // column.
                            fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, null, "adjustnetamount");
                            dealFixedPrice(ppricetype, type, value);
                            addAddendumTag(type, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            });
            dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
    }

    /**
     * 招标报价模块逻辑处理
     * @param project
     * @param subProject
     * @param elementTree
     * @param tableData
     */
    private void loadTenderSubProjectDataTable(Project_Query project, TenderProjectPageIndex.ElementTree elementTree, Subproject subProject, FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        // Tender quote of one subproject: loads and merges bill items and details, lists page ids
        // in tree order, converts each row that has a bill item and indexes it by (tbq bill item
        // id, page id). It then runs the breakdown pass and the bottom-up sum pass, and finally
        // settles rate-item parents.
        String tbqProjectGUID = project.getTbqProjectGUID();
        Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
        //缓存定额Map
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        //记录增减定额变更的清单项
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        //记录增减定额变更的项目节
        Set<Integer> deleteElementIds = Sets.newHashSet();
        //记录增减定额变更的清单节
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        //从数据库里取出来的定额记录
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        //从数据库里取出来的明细记录
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        //初始化有数据的页签
        List<Integer> pageIds = Lists.newArrayList();

        Set<Integer> elementAddendumflags = Sets.newHashSet();

        //缓存层级结构Map
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        //缓存清单行，清单ID和页签ID作为key
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        //查询报价书增减定额数据
        fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);
        //清单Map
        fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable,false);
        //将明细的序列化表汇总到Map
        if (details.size() > 0) {
            details.forEach(detail -> {
                fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail);
            });
        }
            //开始初始化数据
            if (tableData.pageDataMap.pageDatas != null) {
                //element结构转换
                if (elementTree != null) {
                    // Pre-order, so pages are converted in the order they appear in the tree.
                    elementTenderTreeToMap(elementTree, elementTreeMap, pageIds);
                }
                //循环有数据的页签
                pageIds.forEach(pageId -> {
                    // Non-page nodes have no page data, so their lookup returns null and they are
                    // skipped.
                    TenderProjectPageIndex.PageData values = tableData.pageDataMap.pageDatas.get(String.valueOf(pageId));
                    if(pageId == 992){
                        System.out.println(333);
                    }
                    if (values != null) {
                        if (values.pageDatas != null) {
                            //循环坐标值
                            values.pageDatas.forEach(pageTreeData -> {
                                Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                                TenderProjectPageIndex.ColType pageColType = tableData.colTypeMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
                                // Rows without a bill item keep their stored row map but are still
                                // added to allPageTreeDataMap.
                                if (billitem != null) {
                                    //将清单转换为Map
                                    pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForTenderQuote(pageTreeData, billitem, elementTreeMap.get(pageId), pageColType, accuracy, tableData);

                                    // Parent lookups in both passes use this index, keyed by the
                                    // parent's tbq bill item id and page id.
                                    pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                                }
                                // Preamble rows always show "-" as their amount.
                                if (pageTreeData != null && pageTreeData.ispreamble) {
                                    pageTreeData.rowData.put("adjustnetamount", "-");
                                }
                                allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                            });
                        }
                    }
                });

                /**
                 * 累加调整合价专项
                 */
                List<TenderProjectPageIndex.PageTreeData> breakDowns = initBreaks();

                //循环设置汇总专业
                loopTenderElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns);

                // Shared across the whole reverse walk, so a row with no parent on its own page
                // can look on the continuation page seen most recently.
                AtomicInteger lastPageId = new AtomicInteger(0);
                // Must follow loopTenderElementTree, since summing reads the breakdown rates and
                // flags it set.
                loopTenderSumElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId);
                // Must come last, after every numeric rate has been summed into its parent.
                initRateItemParent(tableData, allPageTreeDataMap);
            }
    }

    /**
     * For each parent rate item in rateItemMap, checks its children's rates. A numeric child stops
     * the check and the parent keeps its summed rate. With no numeric child the parent gets the
     * children's shared text, or "-" when texts differ, or null when any child is empty;
     * adjustnetrateexp gets the same. Example: "Incl", "Incl" gives "Incl"; "Incl", "N/A" gives
     * "-"; "Incl", "" gives null.
     */
    private void initRateItemParent(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap){
        //遍历找到有需求的没数值的综合单价
        Map<String,Set<String>> rateItemMapData = tableData.rateItemMap;
        Set<String> pIdSet = rateItemMapData.keySet();
        for(String pId :pIdSet){
            Set<String> cIdSet = rateItemMapData.get(pId);
            boolean hasNumberFlag = false;
            boolean hasNullFlag = false;
            boolean symbolEqualFlag = true;
            String lastChildValue = null;
            for(String cId :cIdSet){
                TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
                String cRate = (String) cPageTreeData.rowData.get("adjustnetrate");
                // Seeded with the first child's value, empty or not, so the first text compared
                // has something to match.
                if(lastChildValue == null){
                    lastChildValue = cRate;
                }
                if(DataUtil.isNumeric(cRate)) {
                    hasNumberFlag = true;
                    break;
                }else if(StringUtils.isEmpty(cRate)){
                    hasNullFlag = true;
                    continue;
                }else{
                    symbolEqualFlag = symbolEqualFlag && (cRate.equals(lastChildValue));
                }
                lastChildValue = cRate;
            }
            // Only parents without a numeric child are overwritten, so sums from the sum pass are
            // kept.
            if(!hasNumberFlag){
                String symbolTmp = symbolEqualFlag ? lastChildValue : "-";
                if(hasNullFlag){
                    symbolTmp = null;
                }
                TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
                pPageTreeData.rowData.put("adjustnetrate", symbolTmp);
                pPageTreeData.rowData.put("adjustnetrateexp", symbolTmp);
                allPageTreeDataMap.put(Integer.valueOf(pId),pPageTreeData);
            }
        }
    }


	/**
	 * Per-column state for initRateItemParentForEval, playing the role of the four locals in
	 * initRateItemParent, with one instance per user column.
	 */
	public class MarkNoQuoed {
		boolean hasNumberFlag = false;
		boolean hasNullFlag = false;

		// 非纯数字的值是否都相等，相等才取
		boolean symbolEqualFlag = true;
		// 用来标识最后一个非数字的值，如果都相等，那么取出他
		String lastChildValue = null;
	}

	/**
	 * Per-user-column version of initRateItemParent for evaluation rows. Text children are marked
	 * quoted 1, and the parent is marked quoted 1 unless some child is empty. Does nothing when
	 * rateItemMap is null.
	 */
	private void initRateItemParentForEval(FileCache.TenderTableData tableData,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
		Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
		if (null == rateItemMapData) {
			return;
		}
		Set<String> pIdSet = rateItemMapData.keySet();
		// Map<String, Set<String>>中的Key是上级工料机的主键
		for (String pId : pIdSet) {
			Set<String> cIdSet = rateItemMapData.get(pId);
			Map<String, MarkNoQuoed> userMarks = new HashMap<>();
			// A separate mark per column, so a number in one user's column does not decide another
			// column.
			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks
						.get(tableData.userColumns.get(i).index);
				if (mark == null) {
					mark = new MarkNoQuoed();
					userMarks.put(tableData.userColumns.get(i).index, mark);
				}
				for (String cId : cIdSet) {
					TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer
							.valueOf(cId));
					// Every child row must carry a map for each user column.
					String cRate = (String) ((Map) cPageTreeData.rowData
							.get(tableData.userColumns.get(i).index))
							.get("adjustnetrate");
					if (mark.lastChildValue == null)
						mark.lastChildValue = cRate;
					if (DataUtil.isNumeric(cRate)) {
						mark.hasNumberFlag = true;
						break;
					} else if (StringUtils.isEmpty(cRate)) {
						mark.hasNullFlag = true;
						continue;
					} else {
						// 某一列有字符串时，我们找他本级是否都是字符串，如果都相等那么本级这一列可以取一样的，否则本级这一列用字符串“-”代替
						((Map) cPageTreeData.rowData
								.get(tableData.userColumns.get(i).index))
								.put("quoted", 1);
						mark.symbolEqualFlag = mark.symbolEqualFlag
								&& cRate.equals(mark.lastChildValue);
						mark.lastChildValue = cRate;
					}
				}
			}
			// 子级都没有数字时，给上级填入相同的文字或“-”
			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks
						.get(tableData.userColumns.get(i).index);
				// Columns where a child had a number keep the parent's summed rate.
				if (!mark.hasNumberFlag) {
					// 运行到现在说明只有字符串的情况，包含空
					String symbolTmp = mark.symbolEqualFlag ? mark.lastChildValue
							: "-";
					TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap
							.get(Integer.valueOf(pId));
					if (mark.hasNullFlag)
					{
						symbolTmp = null; // 子节点有空值，那么父级也是null
					} else
					{
						((Map) pPageTreeData.rowData
								.get(tableData.userColumns.get(i).index))
								.put("quoted", 1);
					}
					((Map) pPageTreeData.rowData
							.get(tableData.userColumns.get(i).index)).put(
							"adjustnetrate", symbolTmp);
					((Map) pPageTreeData.rowData
							.get(tableData.userColumns.get(i).index)).put(
							"adjustnetrateexp", symbolTmp);
					allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
				}
			}
		}
	}

	/**
	 * 100 null slots indexed by page number; a breakdown placed in a slot applies to later rows on
	 * pages with that number.
	 */
	private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
		// 预先放入100个空位
		List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
		for (int i = 0; i < 100; i++)
			breakDowns.add(null);
		return breakDowns;
	}

	/**
	 * Pre-order walk that runs dealEvaluationBillItem on each page node, so rows are handled
	 * top-down in tree order.
	 */
	private void loopEvaluationElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
		if (elementTree.isPage) {
			dealEvaluationBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, breakDowns, userColumns);
		} else if (elementTree.children != null) {
			elementTree.children.forEach(child -> {
				loopEvaluationElementTree(child, tableData, billitemMap,
						pageTreeDataMap, breakDowns, userColumns);
			});
		}
	}

	/**
	 * Tender counterpart of loopEvaluationElementTree.
	 */
	private void loopTenderElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			List<TenderProjectPageIndex.PageTreeData> breakDowns) {
		if (elementTree.isPage) {
			dealTenderBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, breakDowns);
		} else if (elementTree.children != null) {
			elementTree.children.forEach(child -> {
				loopTenderElementTree(child, tableData, billitemMap,
						pageTreeDataMap, breakDowns);
			});
		}
	}

	/**
	 * Walks children from last to first, and dealTenderSumBillItem walks rows from last to first,
	 * so the whole tree is summed bottom-up. Rows below a parent are added before the parent row
	 * is reached.
	 */
	private void loopTenderSumElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
		if (elementTree.isPage) {
			dealTenderSumBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, allPageTreeDataMap, accuracy,
					billItemChangeIds, deleteElementIds, deleteBillItemIds,
					elementAddendumflags, lastPageId);
		} else if (elementTree.children != null) {
			for (int i = elementTree.children.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
				// 子节点倒序递归
				loopTenderSumElementTree(child, tableData, billitemMap,
						pageTreeDataMap, allPageTreeDataMap, accuracy,
						billItemChangeIds, deleteElementIds, deleteBillItemIds,
						elementAddendumflags, lastPageId);
			}
		}
	}

	/**
	 * Evaluation counterpart of loopTenderSumElementTree; the root tree is passed all the way down
	 * because it holds the per-column fixed-price source amounts.
	 */
	private void loopEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree,
			TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId,
			Set<Integer> idExist) {
		if (elementTree.isPage) {
			dealEvaluationSumElementTree(rootElementTree, elementTree,
					tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap,
					accuracy, billItemChangeIds, deleteElementIds,
					deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
		} else if (elementTree.children != null) {
			for (int i = elementTree.children.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
				if (child != null) {// rootElementTree随递归一路传下去
					loopEvaluationSumElementTree(rootElementTree, child,
							tableData, billitemMap, pageTreeDataMap,
							allPageTreeDataMap, accuracy, billItemChangeIds,
							deleteElementIds, deleteBillItemIds,
							elementAddendumflags, lastPageId, idExist);
				}
			}
		}
	}

	/**
	 * Sums one evaluation page bottom-up. Each row with a bill item finds its parent row; a rate
	 * item (type 3 under a type 2 parent) adds its per-column rate into the parent. Any other
	 * typed row gets its own amount per column and adds it to its parent, to its collection row,
	 * and then up the parent chain through dealEvaluationLoopSum until no parent is left, a row
	 * points back to itself, or a preamble row is reached.
	 */
	private void dealEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree,
			TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId,
			Set<Integer> idExist) {
		TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String
				.valueOf(elementTree.id));
		if (pageData != null && pageData.pageDatas != null)
			for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
				Quoted_Billitem4tbq valueBillitem = billitemMap
						.get(pageTreeData.rId);
				boolean isExtend = pageTreeData.rowData
						.containsKey("isExtend");
				if (valueBillitem != null) {
					TenderProjectPageIndex.PageTreeData p;
					boolean isRate = false;
					Object qty = pageTreeData.rowData.get("qty");
					// 先按同一页查找上级条目
					p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
							pageTreeData.pageId);
					// The parent is looked up on the same page first. Otherwise its pages are
					// sorted by id and the one at this page's pageNum is used; with no pages at
					// all it tries the last continuation page. Example: parent on pages 12 and 15,
					// row on pageNum 1: sorted [12, 15] gives the parent on page 15.
					if (p == null) {
						Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap
								.row(valueBillitem.getTbqpbillitemid());
						if (pages != null && pages.size() > 0) {
							// 按顺序对应
							ArrayList<Integer> sort = Lists.newArrayList(pages
									.keySet());
							Collections.sort(sort);
							if (pageData.pageNum < sort.size())
								p = pages.get(sort.get(pageData.pageNum));
						} else
							p = pageTreeDataMap.get(
									valueBillitem.getTbqpbillitemid(),
									lastPageId.get());
					}
					// Remembers this continuation page for earlier rows, which are processed later
					// in this reverse walk.
					if (pageTreeData.linkContinueId != null)
						lastPageId.set(pageTreeData.pageId);
					Byte type = (Byte) pageTreeData.rowData.get("type");
					if (p != null) {
						// 如果 == 2 说明上级是工料机
						Byte ptype = (Byte) p.rowData.get("type");
						// A type 2 parent becomes the row's sum link whatever the row's type.
						if (ptype != null && ptype == 2) {
							pageTreeData.linkSumId = p.id;
							if (type != null && type == 3) {
								// 记录上级 p.id 对应的下级 pageTreeData.id
								if (java.util.Objects.isNull(tableData.rateItemMap
										.get(p.id.toString()))) {
									// rateItemMap maps parent id to child ids;
									// initRateItemParentForEval reads it after the sum pass.
									Set<String> ids = new HashSet<>();
									tableData.rateItemMap.put(p.id.toString(),
											ids);
								}
								tableData.rateItemMap.get(p.id.toString()).add(
										pageTreeData.id.toString());
								// A rate item is worked out with the parent's quantity.
								qty = p.rowData.get("qty");
								isRate = true;
								// 这里是工料机，在求和过程中 发现如果记录id不存在则新增，否则累加 ！
								TenderProjectPageIndex.PageTreeData pData = p;
								// idExist tells the sum helper whether this is the first child
								// added into this parent.
								boolean idIsExist = true;
								if (!idExist.contains(pData.id)) {
									idIsExist = false;
									idExist.add(pData.id);
								}
								final boolean finalIdIsExist = idIsExist;
								tableData.userColumns
										.forEach(userColumn -> {
											fileCacheServiceTool
													.sumAdjustnetrate(
															pData.rowData,
															pageTreeData.rowData,
															userColumn.index,
															"adjustnetrate",
															finalIdIsExist,
															accuracy);
											Integer quoted = (Integer) ((Map) pageTreeData.rowData
													.get(userColumn.index))
													.get("quoted");
											if (quoted != null && quoted == 1)
												((Map) pData.rowData
														.get(userColumn.index))
														.put("quoted",
																1);
										});
							}
						}
					}
					Byte pricetype = (Byte) pageTreeData.rowData
							.get("pricetype");
					boolean isPrime = false;
					// Price type 7 rows take the prime path in dealEvalPercent and the PA-base sum
					// below.
					if (pricetype != null && pricetype == 7) {// 固定金额费用，prime变量用来表示其是否是固定金额费用
						isPrime = true;
					}
					dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);
					// 非工料机条目，向上汇总
					if (!isRate && type != null) {
						// With no parent found by bill item, the row's sum link is used.
						if (p == null) {
							p = allPageTreeDataMap.get(pageTreeData.linkSumId);
						}
						final TenderProjectPageIndex.PageTreeData pData = p;
						Map<String, Object> pteRowData = (Map) pageTreeData.rowData
								.get("pte");
						JSONArray amountJSONArray = (JSONArray) pteRowData
								.get("amount_extend_key");
						final Object finalQty = qty;
						tableData.userColumns
								.forEach(userColumn -> {
									JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData
											.get("qty_extend_key");
									Map<String, Object> rowData = (Map) pageTreeData.rowData
											.get(userColumn.index);
									if (amountJSONArray != null
											&& amountJSONArray.size() > 0) {
										rowData.put("amount_extend_key",
												amountJSONArray);
									}
									// The per-column fixed-price amounts live on the root tree so
									// that every page of the subproject shares them.
									if (rootElementTree.fixedPriceSourceAmount == null)
										rootElementTree.fixedPriceSourceAmount = Maps
												.newHashMap();
									Integer isSubItem = (Integer) pageTreeData.rowData
											.get("isSubItem");
									if (!rootElementTree.fixedPriceSourceAmount
											.containsKey(userColumn.index))
										rootElementTree.fixedPriceSourceAmount
												.put(userColumn.index,
														Maps.newHashMap());
									if (pricetype != null && pricetype == 7) {
										// 固定金额费用，引用对应的固定金额控制项目
										Map<String, Object> linkpaDataRowData = null;
										// The linked row's per-column map is created when missing;
										// without a link an empty map is used.
										if (pageTreeData.rowData
												.containsKey("linkpaId")) {
											int linkpaId = (Integer) pageTreeData.rowData
													.get("linkpaId");
											TenderProjectPageIndex.PageTreeData linkpaData = allPageTreeDataMap
													.get(linkpaId);
											if (linkpaData != null) {
												linkpaDataRowData = (Map) linkpaData.rowData
														.get(userColumn.index);
												if (linkpaDataRowData == null) {
													linkpaDataRowData = Maps
															.newHashMap();
													linkpaData.rowData
															.put(userColumn.index,
																	linkpaDataRowData);
												}
											}
										} else {
											linkpaDataRowData = Maps
													.newHashMap();
										}
										// 父级
										if (pData != null) {
											Map<String, Object> pRowData = (Map) pData.rowData
													.get(userColumn.index);
											if (pRowData == null) {
												pRowData = Maps.newHashMap();
												pData.rowData.put(
														userColumn.index,
														pRowData);
											}
											if (amountJSONArray != null) {
												if (!pRowData
														.containsKey("amount_extend_key"))
													pRowData.put(
															"amount_extend_key",
															amountJSONArray);
											}

											fileCacheServiceTool
													.sumEvaluationPABase(
															pRowData,
															rowData,
															linkpaDataRowData,
															"adjustnetamount",
															accuracy, isExtend);
										} else
										{
											fileCacheServiceTool
													.sumEvaluationPABase(
															null,
															rowData,
															linkpaDataRowData,
															"adjustnetamount",
															accuracy, isExtend);

										}

									} else if (pData != null) {
										Map<String, Object> pRowData = (Map) pData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											pData.rowData.put(userColumn.index,
													pRowData);
										}
										if (amountJSONArray != null) {
											if (!pRowData
													.containsKey("amount_extend_key"))
												pRowData.put(
														"amount_extend_key",
														amountJSONArray);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamountBase(
														(Map) rootElementTree.fixedPriceSourceAmount
																.get(userColumn.index),
														pRowData,
														rowData,
														pageTreeData.rowData,
														accuracy,
														"adjustnetamount",
														isExtend,
														finalQty,
														qtyJSONArray,
														pricetype, isSubItem);
									} else
									{
										fileCacheServiceTool
												.sumEvaluationAdjustamountBase(
														(Map) rootElementTree.fixedPriceSourceAmount
																.get(userColumn.index),
														null,
														rowData,
														pageTreeData.rowData,
														accuracy,
														"adjustnetamount",
														isExtend,
														finalQty,
														qtyJSONArray,
														pricetype, isSubItem);
									}
								});

						Byte ptype = p != null ? (Byte) p.rowData
								.get("type") : null;
						// Parents of type 1 or 4 do not get this direct add; the chain walk below
						// moves past them.
						if (ptype != null
								&& ptype != 1 && ptype != 4) {// 上级类型不是1、4时，把本条金额加到上级
							tableData.userColumns
									.forEach(userColumn -> {
										Map<String, Object> rowData = (Map) pageTreeData.rowData
												.get(userColumn.index);
										Map<String, Object> pRowData = (Map) pData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											pData.rowData.put(userColumn.index,
													pRowData);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamount(
														pRowData,
														rowData,
														accuracy,
														"adjustnetamount",
														isExtend);
									});
						}
						// The collection row gets every amount directly, besides the chain sums.
						final TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap
								.get(pageTreeData.collectionId);
						if (linkCollectionIdTreeData != null) {
							tableData.userColumns
									.forEach(userColumn -> {
										Map<String, Object> rowData = (Map) pageTreeData.rowData
												.get(userColumn.index);
										Map<String, Object> pRowData = (Map) linkCollectionIdTreeData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											linkCollectionIdTreeData.rowData
													.put(userColumn.index,
															pRowData);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamount(
														pRowData,
														rowData,
														accuracy,
														"adjustnetamount",
														isExtend);
									});
						}
						int lastId = 0;
						AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(
								pageTreeData);
						// 遍历父节点，逐级累加到每一个上级节点
						while (p != null && p.id != lastId) {
							lastId = p.id;
							ptype = (Byte) p.rowData.get("type");
							// Parents that are not type 1 or 4, or have no type, are summed and
							// lead on to the next parent; type 1 or 4 jump to the row's own sum
							// link.
							if (ptype != null
									&& ptype != 1 && ptype != 4 || ptype == null) {
								p = dealEvaluationLoopSum(tableData, p,
										pageTreeDataRef, allPageTreeDataMap,
										isExtend, accuracy);
							} else
							{
								p = allPageTreeDataMap.get(pageTreeData.linkSumId);
							}
							// A preamble row ends the walk: every column shows "-" with linkpage
							// "-", and the sum links are cut.
							if (p != null && p.ispreamble) {
								for (UserColName userColumn : tableData.userColumns) {
									Map<String, Object> pRowData = (Map) p.rowData
											.get(userColumn.index);
									if (pRowData == null) {
										pRowData = Maps.newHashMap();
										p.rowData.put(userColumn.index,
												pRowData);
									}
									pRowData.put(
											"adjustnetamount",
											"-");
									p.rowData.put("linkpage",
											"-");
									p.linkSumId = 0;
									pageTreeData.linkSumId = 0;
								}
								p = null;
							}
						}
					}
				}
			}
	}

	/**
	 * 把金额累加到上级，并找出下一个要处理的上级
	 * 
	 * @return 下一个上级 pageTreeData
	 */
	private TenderProjectPageIndex.PageTreeData dealEvaluationLoopSum(FileCache.TenderTableData tableData,
			TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend,
			TenderAccuracyService.AccuracyTool accuracy) {

		// Town-house rows (reportBusinessType 2) are summed by dealEvaluationTownHource. A
		// town-house sum row then moves on through linkSumId; any other town-house row moves on
		// through linkTownHouseSumId, which must be present. All other rows are summed by the
		// default rule and move on through linkSumId.
		if (p.reportBusinessType == 2) {
			boolean isTownHouseSumId = (p.rowData
					.containsKey("isTownHouseSumId")) ? true : false;
			dealEvaluationTownHource(tableData, p, pageTreeData,
					allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
			if (isTownHouseSumId) {
				p = allPageTreeDataMap.get(p.linkSumId);
			} else {
				int linkTownHouseSumId = (int) p.rowData
						.get("linkTownHouseSumId");
				p = allPageTreeDataMap.get(linkTownHouseSumId);
			}
		} else {
			dealEvaluationSumDefault(tableData, p, pageTreeData.get(),
					allPageTreeDataMap, isExtend, accuracy);
			p = allPageTreeDataMap.get(p.linkSumId);
		}
		return p;
	}


    /**
     * Adds the row's amount, per user column, into p and into p's collection row, creating column
     * maps that are missing.
     */
    private void dealEvaluationSumDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        final TenderProjectPageIndex.PageTreeData pp = p;
        tableData.userColumns.forEach(userColumn -> {
            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
            Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
            if (pRowData == null) {
                pRowData = Maps.newHashMap();
                pp.rowData.put(userColumn.index, pRowData);
            }
            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
        });

        final TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });
        }
    }

    /**
     * For a town-house sum row, hands p, its quantity row and its optional final sum row to the
     * tool, per user column. Missing column maps on the linked rows are seeded with copies of
     * their pte values (for the pte column, the row map itself). Other town-house rows use the
     * default sum into p and its collection row.
     */
    private void dealEvaluationTownHource(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        final TenderProjectPageIndex.PageTreeData pp = p;
        if (isTownHouseSumId) {
            // Town-house sum rows must carry linkTownHouseQtyId, and the row it names must exist.
            int linkTownHouseQtyId = (Integer) p.rowData.get("linkTownHouseQtyId");
            final TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }
            final TenderProjectPageIndex.PageTreeData linkFinalTownHouseSumData = linkFinalTownHouseSum;
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
                Map<String, Object> linkQtyTreeDataRowData = (Map) linkQtyTreeData.rowData.get(userColumn.index);
                Map<String, Object> linkFinalTownHouseSumRowData = null;
                if (linkFinalTownHouseSumData != null) {
                    linkFinalTownHouseSumRowData = (Map) linkFinalTownHouseSumData.rowData.get(userColumn.index);
                    if (linkFinalTownHouseSumRowData == null) {
                        linkFinalTownHouseSumRowData = Maps.newHashMap();
                        if (Objects.equal(userColumn.index, "pte")) {
                            for (Map.Entry<String, Object> en : linkFinalTownHouseSumData.rowData.entrySet()) {
                                linkFinalTownHouseSumRowData.put(en.getKey(), en.getValue());
                            }
                        } else {
                            for (Map.Entry<String, Object> en : ((Map<String, Object>)linkFinalTownHouseSumData.rowData.get("pte")).entrySet()) {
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
                        for (Map.Entry<String, Object> en : ((Map<String, Object>)linkQtyTreeData.rowData.get("pte")).entrySet()) {
                            linkQtyTreeDataRowData.put(en.getKey(), en.getValue());
                        }
                    }
                    linkQtyTreeData.rowData.put(userColumn.index, linkQtyTreeDataRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(linkFinalTownHouseSumRowData, linkQtyTreeDataRowData, pRowData, pageTreeData, accuracy, "adjustnetamount", isExtend, userColumn.index);
            });
        } else {
            tableData.userColumns.forEach(userColumn -> {
                Map<String, Object> rowData = (Map) pageTreeData.get().rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map) pp.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    pp.rowData.put(userColumn.index, pRowData);
                }
                fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
            });

            final TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
            if (plinkCollectionIdTreeData != null) {
                tableData.userColumns.forEach(userColumn -> {
                    Map<String, Object> rowData = (Map) pageTreeData.get().rowData.get(userColumn.index);
                    Map<String, Object> pRowData = (Map) plinkCollectionIdTreeData.rowData.get(userColumn.index);
                    if (pRowData == null) {
                        pRowData = Maps.newHashMap();
                        plinkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                    }
                    fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                });
            }
        }
    }

    /**
     * Tender counterpart of dealEvaluationSumElementTree on flat row maps. Rate items add their
     * rate into the parent and mark it priced. Other typed rows get their own amount (through the
     * PA base for price type 7), a rate display, and sums into their linkBFId and collection rows,
     * then climb the parent chain through dealTenderLoopSum until it ends or reaches an unlinked
     * preamble row.
     */
    private void dealTenderSumBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            if (pageData.pageDatas != null) {
                for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                    boolean isRate = false;
                    TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
                    Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                    boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
                    if (valueBillitem != null) {
                        Object qty = pageTreeData.rowData.get("qty");
                        Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                        TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                        if (p == null) {
                            Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                            if (pages != null && pages.size() > 0) {
                                ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                                Collections.sort(sort);
                                // A page number beyond the parent's page count is caught and
                                // leaves the parent null.
                                try{
                                    p = pages.get(sort.get(pageData.pageNum));
                                }catch (Exception e){
                                }
                            } else {
                                p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                            }
                        }
                        if (pageTreeData.linkContinueId != null) {
                            lastPageId.set(pageTreeData.pageId);
                        }
                        Byte type = (Byte) pageTreeData.rowData.get("type");
                        if (p != null) {
                            Byte ptype = (Byte) p.rowData.get("type");
                            if (ptype != null && ptype == 2) {
                                pageTreeData.linkSumId = p.id;

                                if (type != null && type.byteValue() == 3) {
                                    if (java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))) {
                                        Set<String> ids = new HashSet<>();
                                        tableData.rateItemMap.put(p.id.toString(), ids);
                                    }
                                    tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                                    qty = p.rowData.get("qty");
                                    isRate = true;

                                    // Marked only when this parent has quoted info.
                                    BillItemQuotedInfo pNode = tableData.quotedInfoMap.get(p.id);
                                    if (pNode != null) {
                                        pNode.priced = true;
                                    }

                                    // Rates add up from rate items only; their amounts are not
                                    // summed here.
                                    sumTenderAdjustnetrate(p, pageTreeData, accuracy);
                                }
                            }
                        }
                        if (!isRate && type != null) {
                            if (p == null) {
                                p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                            }

                            if (pricetype != null && pricetype.byteValue() == 7) {
                                TenderProjectPageIndex.PageTreeData linkpaData = null;
                                if (pageTreeData.rowData.containsKey("linkpaId")) {
                                    int linkpaId = (Integer) pageTreeData.rowData.get("linkpaId");
                                    linkpaData = allPageTreeDataMap.get(linkpaId);
                                }
                                // The PA-base helper gets the linked PA row, the parent row or
                                // null, and this row.
                                fileCacheServiceTool.sumTenderpaBase(linkpaData, p != null ? p.rowData : null, pageTreeData.rowData, "adjustnetamount", accuracy, isExtend);
                            } else {
                                fileCacheServiceTool.sumTenderAdjustamountBase(qty, pricetype, p != null ? p.rowData : null, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }
                            boolean isPrime = false;
                            if (pricetype != null && pricetype.byteValue() == 7) {
                                isPrime = true;
                            }
                            dealQuotedPercent(pageTreeData, valueBillitem, accuracy, isPrime);

                            // A row may also feed a linked row through linkBFId.
                            TenderProjectPageIndex.PageTreeData linkBFPageTreeData = allPageTreeDataMap.get(pageTreeData.linkBFId);
                            if (linkBFPageTreeData != null) {
                                fileCacheServiceTool.sumTenderAdjustamount(linkBFPageTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }
                            TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                            if (linkCollectionIdTreeData != null) {
                                fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                            }

                            Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                            int lastId = 0;
                            TenderProjectPageIndex.PageTreeData lastSecond = null;
                            AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                            while (p != null && p.id != lastId) {
                                lastId = p.id;
                                ptype = (Byte) p.rowData.get("type");
                                pricetype = (Byte) p.rowData.get("pricetype");
                                lastSecond = p;
                                // Parents of type 1 or 4 jump to the row's own sum link instead of
                                // being summed.
                                if (ptype != null && (ptype.byteValue() == 1 || ptype.byteValue() == 4)) {
                                    p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                } else {
                                    p = dealTenderLoopSum(p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                                }
                                // An unlinked preamble row is shown as "-", and the link from the
                                // row before it is cut, so nothing later climbs into it.
                                if (p != null && p.ispreamble && p.linkSumId == 0) {
                                    p.rowData.put("adjustnetamount", "-");
                                    p.rowData.put("linkpage", "-");
                                    lastSecond.linkSumId = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //根据调整费率生成页面树行的费率显示值
    private void dealQuotedPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq valueBillitem, TenderAccuracyService.AccuracyTool accuracy, boolean isPrime){
        // 主计算执行
        if (isPrime) {
            // Prime rows (price type 7) whose unit is not "%" show their rate times 100 to four
            // places plus "%", or "0.00%" for zero; e.g. "0.125" becomes 12.5 before formatting.
            // Non-numeric rates are left without a display value on this path.
            if (!java.util.Objects.equals(pageTreeData.rowData.get("unit"), "%")) {
                if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        pageTreeData.rowData.put("adjustnetrateexp", (rate != 0 ? TenderAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                    }
                }
            } else {
                // Prime rows whose unit is "%" show the rate times 100 with MARKUPRATE precision
                // and no sign; text rates are shown as they are.
                if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate) * 100;
                        pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            }
            // 附属计算执行
        } else {
            // Other rows show a numeric rate with MARKUPRATE precision without scaling; text rates
            // as they are, and a null as "".
            if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                if (DataUtil.isNumeric(adjustnetrate)) {
                    if (!DataUtil.isNumeric(String.valueOf(adjustnetrate))) {
                        pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate);
                    } else {
                        double rate = Double.valueOf(adjustnetrate);
                        pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    }
                } else {
                    pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                }
            }
        }
    }

    //按用户列生成页面树行的费率显示值
    private void dealEvalPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq valueBillitem, List<UserColName> userColumns, TenderAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        // 主计算执行
        if (isPrime) {
            // Per-user-column version of dealQuotedPercent; unlike the tender one, prime rows
            // without "%" also copy text rates to the display value.
            if (!java.util.Objects.equals(pageTreeData.rowData.get("unit"), "%")) {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = Double.valueOf(adjustnetrate) * 100;
                            userColumnRowData.put("adjustnetrateexp", (rate != 0 ? TenderAccuracyService.AccuracyTool.formatNumber(rate, 4) : "0.00") + "%");
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            } else {
                userColumns.forEach(userColumn -> {
                    Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                    if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                        String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                        if (DataUtil.isNumeric(adjustnetrate)) {
                            double rate = Double.valueOf(adjustnetrate) * 100;
                            userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                        } else {
                            userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                        }
                    }
                });
            }
            // 附属计算执行
        } else {
            userColumns.forEach(userColumn -> {
                Map<String, Object> userColumnRowData = (Map) pageTreeData.rowData.get(userColumn.index);
                if (userColumnRowData != null && userColumnRowData.containsKey("adjustnetrate")) {
                    String adjustnetrate = userColumnRowData.get("adjustnetrate") != null ? String.valueOf(userColumnRowData.get("adjustnetrate")) : null;
                    if (DataUtil.isNumeric(adjustnetrate)) {
                        double rate = Double.valueOf(adjustnetrate);
                        userColumnRowData.put("adjustnetrateexp", accuracy.formatNumber(rate, "MARKUPRATE"));
                    } else {
                        userColumnRowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                    }
                }
            });
        }
    }

    private TenderProjectPageIndex.PageTreeData dealTenderLoopSum(TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        // Tender counterpart of dealEvaluationLoopSum: town-house rows go to dealTenderHouseTown,
        // others to dealTenderDefault, and the next parent is chosen by the same link rules.
        if (p.reportBusinessType == 2) {
            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealTenderHouseTown(p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                int linkTownHouseSumId = (Integer) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }
        } else {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        }
        return p;
    }


    private void dealTenderHouseTown(TenderProjectPageIndex.PageTreeData p,
                                     AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                     Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        // A town-house sum row passes its final-sum row (or null), its quantity row and itself to
        // the tool; the quantity row must exist.
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = ((int) p.rowData.get("linkTownHouseQtyId"));
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap
                        .get(linkFinalTownHouseSumId);
            }
            fileCacheServiceTool.sumTenderAdjustamount(linkFinalTownHouseSum != null ? linkFinalTownHouseSum.rowData : null,
                    linkQtyTreeData.rowData, p.rowData,
                    pageTreeData, accuracy, "adjustnetamount", isExtend);
        } else {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
        }
    }


    private void dealTenderDefault(TenderProjectPageIndex.PageTreeData p,
                                   TenderProjectPageIndex.PageTreeData pageTreeData,
                                   Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        // 投标汇总信息.adjustnetamount = 原表行.adjustnetamount
        fileCacheServiceTool.sumTenderAdjustamount(p.rowData, pageTreeData.rowData,
                accuracy, "adjustnetamount", isExtend);
        // 投标汇总信息.adjustnetamount = 源表.linkNode.tbqpbillsubitemid.adjustnetamount
        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap
                .get(p.collectionId);
        if (linkCollectionIdTreeData != null) {
            // 投标汇总信息.adjustnetamount = 投标汇总信息.adjustnetamount +
            // 源表.linkNode.tbqpbillsubitemid.adjustnetamount
            fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData,
                    pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        }
    }

    /**
     * Breakdown pass for one evaluation page, top-down. A row's parent is looked up on the same
     * page only. Type 9 rows are breakdowns; under a type 2 parent they set the parent's
     * childIsRate to 9, otherwise they are stored for the page number. A type 2 parent otherwise
     * gets childIsRate 2; a type 3 child clears it to childIsRate 3 with no rate. Rows with price
     * type 1 or 2 may then take a stored breakdown rate.
     */
    private void dealEvaluationBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                        Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
                                        List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
                            pageTreeData.pageId);
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    // The row's own childIsRate, read before this row changes anything, is what
                    // the heading check uses.
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");
                    if (p != null) {
                    	Byte ptype = (Byte) p.rowData.get("type");
                        if (type != null && type == 9) {
                            // 拆分项
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, ptype, breakDowns, pageData.pageNum);
                        } else if (ptype != null && ptype == 2) {
                            // 父节点是子项
                            // 子项符合率
                            p.rowData.put("childIsRate", 2);
                            // A parent that has ordinary children no longer shows a breakdown
                            // link.
                            p.rowData.remove("linkBreakdownId");
                            pageTreeData.rowData.put("isSubItem", 2);
                        }
                        // A rate-item child overrides the childIsRate 2 set above: the parent's
                        // rate is cleared so it can be rebuilt from its children later.
                        if (ptype != null && ptype == 2) {// 子项符合率=2的情况，清空单价.
                            if (type != null && type == 3) {
                                p.rowData.put("adjustnetrate", null);
                                p.rowData.put("childIsRate", 3);
                                pageTreeData.rowData.put("isSubItem", 3);
                            }
                        }
                    } else {
                        if (type != null && type == 9) {
                            // 拆分项
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, null, breakDowns, pageData.pageNum);
                        }
                    }
                    // Only rows with price type 1 or 2 can take a heading breakdown rate.
                    if (pricetype != null && (pricetype == 2 || pricetype == 1)) {
                        dealHeadingEvaluationBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, userColumns, childIsRate);
                    }
                }
            });
        }
    }

    /**
     * Tender counterpart of dealEvaluationBillItem: type 4 children do not set childIsRate 2, and
     * a rate-item child clears the parent's rate only when it is numeric.
     */
    private void dealTenderBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                    Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                    Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
                                    List<TenderProjectPageIndex.PageTreeData> breakDowns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
                            pageTreeData.pageId);
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");
                    if (p != null) {
                        Byte ptype = (Byte) p.rowData.get("type");
                        if (null != type && type == 9) {
                            // 拆分项
                            dealTenderBreakDown(p, pageTreeData, null, ptype, breakDowns, pageData.pageNum, tableData);
                        } else if (ptype != null && ptype == 2 && type != null && type != 4) {
                            // 父节点是子项
                            // 子项符合率
                            p.rowData.put("childIsRate", 2);
                            p.rowData.remove("linkBreakdownId");
                        }
                        if (ptype != null && ptype == 2 && type != null && type == 3) {// 子项符合率=2的情况，清空单价.
                            if (DataUtil.isNumeric(p.rowData.get("adjustnetrate"))) {
                                p.rowData.put("adjustnetrate", null);
                            }
                        }
                    } else {
                        if (null != type && type == 9) {
                            // 拆分项
                            dealTenderBreakDown(p, pageTreeData, null, null, breakDowns, pageData.pageNum, tableData);
                        }
                    }
                    if (pricetype != null && (pricetype == 2 || pricetype == 1)) {
                        dealHeadingTenderBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, null, childIsRate, pricetype, tableData);
                    }
                }
            });
        }
    }

    /**
     * Pre-order: maps every node by id and lists every node id, pages or not, in tree order.
     */
    private void elementTenderTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                        List<Integer> pageIds) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            pageIds.add(elementTree.id);
            if (elementTree.children != null) {
                elementTree.children.forEach(child -> {
                    elementTenderTreeToMap(child, elementTreeMap, pageIds);
                });
            }
        }
    }

    /**
     * Maps every node by id. A page whose parent has already been mapped is added to the set of
     * its top section: the ancestor just below the node with pid -1. Example: root(-1), A, B, page
     * P: the climb goes B then A and stops at root, so P is filed under A. The walk is pre-order,
     * so parents are always mapped before their children.
     */
    private void elementEvaluationTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                            Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                            Map<Integer, Set<Integer>> elementTreeMapTbale) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            if (elementTree.isPage && elementTreeMap.containsKey(elementTree.pid)) {
                TenderProjectPageIndex.ElementTree temp = elementTreeMap.get(elementTree.pid);
                int hid = temp.id;
                // 向上查找到最顶层下的节点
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
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, elementTreeMapTbale);
                }
            }
        }
    }

    /**
     * Preamble is inherited: once a node is preamble, all its descendants are too.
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
     * Builds one summary row per non-page node, in pre-order, carrying its own collection ids or
     * its parent's. Ids whose linked sum row's collectionId is also in the list are dropped, so
     * one total is not counted twice. Example: [10, 20] where row 10 links to a row whose
     * collectionId is 20 leaves [20]. When the list is borrowed from the parent, the same list
     * object is shared, so the removal changes both.
     */
    private void elementEvaluationTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                            Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                            Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                            List<SubProjectTreeIndex.DataLevelTree> aiDatas) {
        if (elementTree != null) {
            SubProjectTreeIndex.DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                dataLevelTree = new SubProjectTreeIndex.DataLevelTree(elementTree.id, elementTree.pid,
                        elementTree.reportType, elementTree.label);
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                dataLevelTree.rowData = Maps.newHashMap();
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    TenderProjectPageIndex.ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");
                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        // Each collection id must point to a row in allPageTreeDataMap.
                        TenderProjectPageIndex.PageTreeData collectionPageTreeData = allPageTreeDataMap
                                .get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap
                                    .get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                removeIds.add(collectionId);
                            }
                        }
                    });
                    collectionIds.removeAll(removeIds);
                }
            }
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, allPageTreeDataMap, aiDatas);
                }
            }
        }
    }

    /**
     * Reads the project cache's table file, finds the table whose first row belongs to
     * subProjectId, and takes the row with id treeIndexId plus every deeper row after it, up to
     * the next row at its level or above. Example: levels 1 (the start), 2, 3, 2, 1 take the first
     * four rows. A read failure is printed and an empty object is returned.
     */
    @Override
    public JSONObject loadExportDataForEvaluation(int projectId, String treeIndexId, int subProjectId) {
        JSONObject tableDataOfJson = new JSONObject();
        FileCache fileCache = getProjectFileFromCache(projectId);
        String tableDataStr = null;
        try {
            tableDataStr = IOUtils.toString(new FileReader(fileCache.tableDataPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<SubProjectTreeIndex.DataLevelTree> sourceDatas = Lists.newArrayList();
        if (tableDataStr != null) {
            // Shared over all tables, so a subtree is taken only from rows after the start row.
            AtomicBoolean start = new AtomicBoolean(false);
            AtomicInteger tempLevel = new AtomicInteger(0);
            List<FileCache.TableData> tableDatas = JSON.parseArray(tableDataStr, FileCache.TableData.class);
            tableDatas.forEach(tableData -> {
                List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
                if (!io.jsonwebtoken.lang.Collections.isEmpty(datas) && datas.get(0).subProjectId == subProjectId) {
                    datas.forEach(data -> {
                        if (start.get() && data.l <= tempLevel.get()) {
                            start.set(false);
                            // return leaves this row's lambda only; since start is false, later
                            // rows are skipped until the start id appears again.
                            return;
                        }
                        if (start.get() && data.l > tempLevel.get()) {
                            sourceDatas.add(data);
                        } else if (Objects.equal(data.id, treeIndexId)) {
                            tempLevel.set(data.l);
                            start.set(true);
                            sourceDatas.add(data);
                        }
                    });
                    // Export data is built only for the matching subproject's table.
                    loadTableDataForEvaluation(tableData.columns, sourceDatas, tableDataOfJson);
                    loadSupplierDataForEvaluation(tableData.columns, tableData.userDiscount, tableDataOfJson);
                    tableDataOfJson.put("adopted", "ADOPTED");
                    tableDataOfJson.put("pte", "Pre-Tender Estimate (PTE)");
                }
            });
        }
        return tableDataOfJson;
    }

    /**
     * Three rows per user column: index and name, discount percent, discount amount. Cell keys
     * continue across columns: the first column uses "0" and "1", the second "2" and "3". Columns
     * with no discount get blank cells; userDiscount itself must not be null.
     */
    private void loadSupplierDataForEvaluation(List<UserColName> columns,
                                               Map<String, Quoted_Discount4tbq> userDiscount,
                                               JSONObject tableDataOfJson) {
        if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
            List<Map<String, String>> userDiscounts = Lists.newArrayList();
            AtomicInteger index = new AtomicInteger(0);
            columns.forEach(column -> {
                Map<String, String> userDiscountMap = Maps.newHashMap();
                int idnexNumber1 = index.getAndIncrement();
                int idnexNumber2 = index.getAndIncrement();
                userDiscountMap.put(String.valueOf(idnexNumber1), column.index);
                userDiscountMap.put(String.valueOf(idnexNumber2), column.name);
                userDiscounts.add(userDiscountMap);
                userDiscountMap = Maps.newHashMap();
                Quoted_Discount4tbq userDiscountBean = userDiscount.get(column.index);
                if (userDiscountBean != null) {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
                    userDiscountMap.put(String.valueOf(idnexNumber2),
                            userDiscountBean.getDiscountpercent());
                } else {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "");
                    userDiscountMap.put(String.valueOf(idnexNumber2), "");
                }
                userDiscounts.add(userDiscountMap);
                userDiscountMap = Maps.newHashMap();
                if (userDiscountBean != null) {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
                    userDiscountMap.put(String.valueOf(idnexNumber2),
                            userDiscountBean.getDiscount());
                } else {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "");
                    userDiscountMap.put(String.valueOf(idnexNumber2), "");
                }
                userDiscounts.add(userDiscountMap);
            });
            tableDataOfJson.put("supplierData", userDiscounts);
        }
    }

    /**
     * Writes a header row and then one row per node: "0" sn from convertPriceType, "1" to "6" row
     * fields, "7" to "10" adopted, "11" to "14" pte, then four cells per user column from "15".
     * "-1" holds the level and "-2" the price type. Remarks take changeRemark, else remark.
     */
    private <Stirng> void loadTableDataForEvaluation(List<UserColName> columns,
                                                     List<SubProjectTreeIndex.DataLevelTree> sourceDatas,
                                                     JSONObject dataOfJson) {
        if (!io.jsonwebtoken.lang.Collections.isEmpty(sourceDatas)) {
            JSONArray tableDataOfJson = new JSONArray();
            dataOfJson.put("tableData", tableDataOfJson);
            createStaticQuoteCols(columns, tableDataOfJson);
            sourceDatas.forEach(sourceData -> {
                JSONObject cols = new JSONObject();
                cols.put("0", convertPriceType(sourceData.id, (Byte) sourceData.rowData.get("type"), (Byte) sourceData.rowData.get("pricetype")));
                cols.put("1", sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
                cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
                cols.put("3", sourceData.rowData.get("elementRef") != null ? sourceData.rowData.get("elementRef") : "");
                cols.put("4", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
                cols.put("5", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
                cols.put("6", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");

                Map<Stirng, Object> dataMap = (Map<Stirng, Object>) sourceData.rowData.get("adopted");
                if (dataMap != null) {
                    cols.put("7", dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                    cols.put("8", dataMap.get("s") != null ? dataMap.get("s") : "");
                    cols.put("9", dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                    cols.put("10", (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                }
                dataMap = (Map<Stirng, Object>) sourceData.rowData.get("pte");
                if (dataMap != null) {
                    cols.put("11", dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                    cols.put("12", dataMap.get("s") != null ? dataMap.get("s") : "");
                    cols.put("13", dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                    cols.put("14", (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                }
                // User cells are numbered in sequence, so a column with no map on this row shifts
                // the following columns left.
                int userIndex = 15;
                if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
                    for (UserColName uc : columns) {
                        dataMap = (Map<Stirng, Object>) sourceData.rowData.get(uc.index);
                        if (dataMap != null) {
                            cols.put(String.valueOf(userIndex++), dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                            cols.put(String.valueOf(userIndex++), dataMap.get("s") != null ? dataMap.get("s") : "");
                            cols.put(String.valueOf(userIndex++), dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                            cols.put(String.valueOf(userIndex++), (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                        }
                    }
                }
                cols.put("-1", sourceData.l);
                cols.put("-2", sourceData.rowData.get("pricetype") != null ? sourceData.rowData.get("pricetype") : "");
                tableDataOfJson.add(cols);
            });
        }
    }

    /**
     * Quote counterpart of loadExportDataForEvaluation over the current user's sub-project cache;
     * it returns an empty array when there is no cache or no table path.
     */
    @Override
    public JSONArray loadExportDataForQuote(int projectId, String treeIndexId, int subProjectId) {
        JSONArray tableDataOfJson = new JSONArray();
        FileCache fileCache = getSubProjectFileFromCache(String.valueOf(projectId));
        if (fileCache == null || fileCache.tableDataPath == null) {
            return tableDataOfJson;
        }
        String tableDataStr = null;
        try {
            tableDataStr = IOUtils.toString(new FileReader(fileCache.tableDataPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<SubProjectTreeIndex.DataLevelTree> sourceDatas = Lists.newArrayList();
        if (tableDataStr != null) {
            AtomicBoolean start = new AtomicBoolean(false);
            AtomicInteger tempLevel = new AtomicInteger(0);
            List<FileCache.TableData> tableDatas = JSON.parseArray(tableDataStr, FileCache.TableData.class);
            tableDatas.forEach((tableData -> {
                List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
                if (!io.jsonwebtoken.lang.Collections.isEmpty(datas)) {
                    if (datas.get(0).subProjectId == subProjectId) {
                        datas.forEach(data -> {
                            if (start.get() && data.l <= tempLevel.get()) {
                                start.set(false);
                                return;
                            } else if (start.get() && data.l > tempLevel.get()) {
                                sourceDatas.add(data);
                            } else if (Objects.equal(data.id, treeIndexId)) {
                                tempLevel.set(data.l);
                                start.set(true);
                                sourceDatas.add(data);
                            }
                        });
                    }
                }
            }));
        }
        loadTableDataForQueto(sourceDatas, tableDataOfJson);
        return tableDataOfJson;
    }

    /**
     * Writes a header row and then nine cells per node: sn, description, trade, unit, type, qty,
     * rate, amount and remark, plus level and price type under "-1" and "-2".
     */
    private void loadTableDataForQueto(List<SubProjectTreeIndex.DataLevelTree> sourceDatas, JSONArray tableDataOfJson) {
        if (!io.jsonwebtoken.lang.Collections.isEmpty(sourceDatas)) {
            //static cols for user_column_index 0
            createStaticQuoteCols(tableDataOfJson);
            //data from user_column_index 0
            sourceDatas.forEach(sourceData -> {
                //generate cols data
                JSONObject cols = new JSONObject();
                cols.put("0", convertPriceType(sourceData.id, (Byte) sourceData.rowData.get("type"), (Byte) sourceData.rowData.get("pricetype")));
                cols.put("1", sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
                cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
                cols.put("3", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
                cols.put("4", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
                cols.put("5", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");
                cols.put("6", sourceData.rowData.get("adjustnetrate") != null ? sourceData.rowData.get("adjustnetrate") : "");
                cols.put("7", sourceData.rowData.get("adjustnetamount") != null ? sourceData.rowData.get("adjustnetamount") : "");
                cols.put("8", (String) sourceData.rowData.get("changeRemark") != null ? sourceData.rowData.get("changeRemark") : "" + (String) sourceData.rowData.get("remark") != null ? sourceData.rowData.get("remark") : "");
                cols.put("-1", sourceData.l);
                cols.put("-2", sourceData.rowData.get("pricetype") != null ? sourceData.rowData.get("pricetype") : "");
                tableDataOfJson.add(cols);
            });
        }
    }

    /**
     * rownid=3276707 PriceType=2,type=2  ->  RO
     * rownid=3276707 PriceType=3,type=2  ->  FA
     * rownid=3276707 PriceType=4,type=2  ->  FR
     * rownid=3276707 PriceType=5,type=2  ->  EP
     * rownid=3276707 PriceType=6,type=2  ->  AO
     */
    private String convertPriceType(String rownId, Byte type, Byte priceType) {
        // Only type 2 rows with price types 2 to 6 get a code; anything else, including a missing
        // type, shows the row id.
        if (priceType == null || type == null) {
            return rownId;
        } else if (priceType == 2 && type == 2) {
            return "RO";
        } else if (priceType == 3 && type == 2) {
            return "FA";
        } else if (priceType == 4 && type == 2) {
            return "FR";
        } else if (priceType == 5 && type == 2) {
            return "EP";
        } else if (priceType == 6 && type == 2) {
            return "AO";
        }
        return rownId;
    }

    /**
     * Header row matching the nine cells of loadTableDataForQueto, keyed "0" to "8".
     */
    private void createStaticQuoteCols(JSONArray tableDataOfJson) {
        JSONObject cols = new JSONObject();
        cols.put("0", " S/N");
        cols.put("1", "Description");
        cols.put("2", " Trade");
        cols.put("3", " Unit");
        cols.put("4", " Type");
        cols.put("5", " Qty");
        cols.put("6", " Net Rate");
        cols.put("7", " Net Amount");
        cols.put("8", " Remarks");
        tableDataOfJson.add(cols);
    }

    /**
     * Eleven fixed headers, then four per user column from key "11": net rate, a blank, amount and
     * remarks.
     */
    private void createStaticQuoteCols(List<UserColName> columns, JSONArray tableDataOfJson) {
        JSONObject cols = new JSONObject();
        cols.put("0", " S/N");
        cols.put("1", "Description");
        cols.put("2", " Trade");
        cols.put("3", " ElementRef");
        cols.put("4", " Unit");
        cols.put("5", " Type");
        cols.put("6", " Qty");
        cols.put("7", " Net Rate");
        cols.put("8", " S");
        cols.put("9", " Amount");
        cols.put("10", " Remarks");
        //DYNAMIC SUPPLIER
        //  1 block 4 columns per column entry
        //  - Net rate
        //  - (blank)
        //  - Amount
        //  - Remarks
        //  Total columns = 4 x N

        int index = 11;
        if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
            for (int i = 0; i < columns.size(); i++) {

                cols.put(String.valueOf(index++), " Net Rate");
                cols.put( String.valueOf(index++), " ");
                cols.put( String.valueOf(index++), " Amount");
                cols.put( String.valueOf(index++), " Remarks");
            }
        }
        tableDataOfJson.add(cols);
    }

    /**
     * Builds the entry on a miss; a failed build is printed and null is returned.
     */
    @Override
    public FileCache getProjectFileFromCache(int key) {
        try {
            return projectFileCache.get(key);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the current user's id before the key, e.g. user "u7" and key "42" give "u742", the same
     * form that loadSubProjectCache strips.
     */
    @Override
    public FileCache getSubProjectFileFromCache(String key) {
        try {
            User user = securityService.getCurrentUser();
            key = user.getUserid() + key;
            return subProjectFileCache.get(key);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeProjectFileFromCache(int key) {
        projectFileCache.invalidate(key);
    }

    /**
     * Without a user, only an entry stored under the bare id is removed; entries stored with a
     * user prefix stay.
     */
    @Override
    public void removeSubProjectFileFromCache(int key) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            String cacheKey = user.getUserid() + String.valueOf(key);
            // Only the current user's entry for this project is removed; other users' entries stay
            // cached.
            subProjectFileCache.invalidate(cacheKey);
        } else {
            subProjectFileCache.invalidate(String.valueOf(key));
        }
    }

    /**
     * Drops the current user's sub-project entry and the shared project entry, and their files
     * through the removal listeners.
     */
    @Override
    public void removeAllProjectFileFromCache(int projectId) {
        removeSubProjectFileFromCache(projectId);
        removeProjectFileFromCache(projectId);
    }

    @Override
    public FileCache getSubmissionFileFromCache(int projectId, String companyName, String name, String phone, String password) {
        // Errors are printed and null is returned, so callers only see null.
        try {
            return loadSubmissionFile(projectId, companyName, name, phone, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FileCache getPdfFileFromCache(int projectId) {
        // Same error rule as getSubmissionFileFromCache.
        try {
            return loadPdfFile(projectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONArray loadTenderExcelData(int projectId, ExcelExportType excelExportType) throws ExecutionException, IOException {
        JSONArray result = null;
        FileCache fileCache = null;
        AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        // Evaluation exports build a fresh FileCache outside the loading cache, so the removal
        // listeners never see it; other exports use the current user's cached entry.
        if (excelExportType == ExcelExportType.Evaluation) {
            fileCache = loadSubProjectFileCache(projectId, false);
        } else {
            User user = securityService.getCurrentUser();
            fileCache = subProjectFileCache.get(user.getUserid() + String.valueOf(projectId));
        }
        // The cache entry must have both paths; only the first parsed tree and table are
        // converted.
        File elementTreeFile = new File(fileCache.elementTreePath);
        File tableDataFile = new File(fileCache.tableDataPath);
        if (elementTreeFile.exists() && tableDataFile.exists()) {
            boolean isHaveAccuracy = tenderAccuracyService.isHaveAccuracy(projectId);
            String elementTreeFileString = Files.toString(elementTreeFile, Charsets.UTF_8);
            String tableDataFileString = Files.toString(tableDataFile, Charsets.UTF_8);
            List<ElementTree> elementTree = JSON.parseArray(elementTreeFileString, ElementTree.class);
            List<TenderTableData> tableData = JSON.parseArray(tableDataFileString, TenderTableData.class);
            if (elementTree != null && tableData != null) {
                result = convertToTenderExcelData(excelExportType, elementTree.get(0), tableData.get(0), accuracy, isHaveAccuracy, projectId);
            }
        }
        return result;
    }

    /**
     * Builds the Excel sheets: for evaluation, an "Intelligent Analysis" sheet first; then a map
     * of all rows except removable others; then rate-item parents; then a tree walk that fills
     * group objects. Output order is analysis sheet, preliminary item, preliminary collection,
     * then the bill groups in the order they were met.
     */
    private JSONArray convertToTenderExcelData(ExcelExportType excelExportType, ElementTree elementTree, TenderTableData tableData, AccuracyTool accuracy,
                                               boolean isHaveAccuracy, int projectId) {
        JSONArray result = new JSONArray();
        JSONArray billItemResult = new JSONArray();
        AtomicReference<JSONObject> billitemParent = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItem = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> elementCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> billCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> finalSummaryCollection = new AtomicReference<>(null);
        Set<String> treeNameSet = Sets.newHashSet();
        if (excelExportType == ExcelExportType.Evaluation) {
            // Fills the summary rows' totals and ranks before they are written.
            loadAIExcelData(tableData, accuracy);
            JSONObject data = new JSONObject();
            data.put("name", "Intelligent Analysis");
            data.put("tables", new JSONArray());
            data.put("type", "0");
            String pname = "Intelligent Analysis";
            addEvaluationAIExcelData(data, tableData.aiColType, tableData.aiDatas, pname, tableData.userColumns, isHaveAccuracy);
            result.add(data);
        }
        //init pageTreeData map
        Map<Integer, PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                pageData.pageDatas.forEach(pageTreeData -> {
                    if (!fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                        allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                    }
                });
            }
        });
        // Done again on the parsed rows so parents without numeric children show the shared text,
        // "-" or null.
        initRateItemParentForEval(tableData, allPageTreeDataMap);
        //add excel data to jsonarray
        loopElementTree(excelExportType, billitemParent, elementTree, elementTree, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId);
        //add all data to result
        if (preliminaryItem.get() != null) {
            result.add(preliminaryItem.get());
        }
        if (preliminaryItemCollection.get() != null) {
            result.add(preliminaryItemCollection.get());
        }
        result.addAll(billItemResult);
        return result;
    }

    /**
     * Reuses the group held in reference or creates it with an empty table list, colSize 0 and
     * isExtendMore false; p then points to it. pageNo is overwritten each time, so it holds the
     * latest page's number.
     */
    private void initData(String name, int type, AtomicReference<JSONObject> p, AtomicReference<JSONObject> reference, String pageNo) {
        JSONObject data = null;
        if (reference.get() == null) {
            data = new JSONObject();
            reference.set(data);
            data.put("name", name);
            data.put("type", type);
            data.put("tables", new JSONArray());
            data.put("colSize", 0);
            data.put("isExtendMore", false);
        } else {
            data = reference.get();
        }
        data.put("pageNo", pageNo);
        p.set(data);
    }

    /**
     * At a page node, chooses which group receives the page: page types below 18 by a fixed table,
     * others by itemkind and reportpagekind, then adds the page's table. At a non-page node, it
     * resets the element-collection and current groups (and the bill collection for reportType 1)
     * before the children, so each section starts new groups.
     */
    private void loopElementTree(ExcelExportType excelExportType, AtomicReference<JSONObject> billitemParent, ElementTree pElementTree, ElementTree elementTree, TenderTableData tableData, JSONArray billItemResult, Set<String> treeNameSet,
                                 AtomicReference<JSONObject> preliminaryItem, AtomicReference<JSONObject> preliminaryItemCollection, AtomicReference<JSONObject> elementCollection,
                                 AtomicReference<JSONObject> billCollection, AtomicReference<JSONObject> finalSummaryCollection, boolean isHaveAccuracy, int projectId) {
        if (elementTree.isPage) {
            boolean isPreliminaryItem = false;
            // Example: page type 0 fills the preliminary item group named after the parent, and
            // type 1 fills the group named after the parent plus " Collection".
            if (elementTree.pageType < 18) {
                switch (elementTree.pageType) {
                    case 0: {
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    }
                    case 1: {
                        initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    }
                    case 2:
                    case 6:
                    case 7:
                    case 17: {
                        // Bill pages use billitemParent as their reference, so consecutive bill
                        // pages under one parent share a group until a non-page node resets it.
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                        break;
                    }
                    case 3:
                    case 8:
                    case 9: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                        break;
                    }
                    case 4:
                    case 10:
                    case 11: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                        break;
                    }
                    case 5: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                        break;
                    }
                }
            } else {
                // Page types 18 and up must carry pagecategoryinfo with both keys.
                int itemKind = elementTree.pagecategoryinfo.get("itemkind");
                int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
                if (itemKind == 2 && reportPageKind == 1) {
                    //preliminary
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if (itemKind == 2 && (reportPageKind == 2 || reportPageKind == 3)) {
                    //preliminary collection
                    initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 1) {
                    // Bill item
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 2) {
                    // element collection
                    initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 3) {
                    // Bill collection
                    initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 4) {
                    // summary final
                    initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                }
            }
            // Groups other than preliminary ones are added to the results once, the first time
            // they are used.
            if (!isPreliminaryItem && billitemParent.get() != null && !billItemResult.contains(billitemParent.get())) {
                billItemResult.add(billitemParent.get());
            }
            String pname = elementTree.label;
            ColType colType = tableData.colTypeMap.pageDatas.get(String.valueOf(elementTree.id));
            PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
            // The filter is applied to the page's rows before they are written.
            billItemFilterService.filterAllData(pageData, projectId, elementTree);
            if (pageData != null) {
                switch (excelExportType) {
                    case Tender:
                        addTenderExcelData(billitemParent.get(), colType, pageData.pageDatas, pname);
                        break;
                    case Evaluation:
                        addEvaluationExcelData(billitemParent.get(), colType, pageData.pageDatas, pname, tableData, isHaveAccuracy, projectId);
                        break;
                }
            }
        } else if (elementTree.children != null && elementTree.children.size() > 0) {
            if (elementTree.reportType == 1) {
                billCollection.set(null);
            }
            elementCollection.set(null);
            billitemParent.set(null);
            elementTree.children.forEach(child -> loopElementTree(excelExportType, billitemParent, elementTree, child, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId));
        }
    }


    /**
     * Adds one table to the group. The columns start with unique_id; a column that starts a group
     * header becomes a parent with child names covering the header's column count, and the others
     * are plain columns; a final "type" column closes the list. Rows: "-1" rate type (0 on
     * continuation rows), "-2" bill item id, "0" tbq id, then one cell per column, then
     * reportitemtype.
     */
    private void addTenderExcelData(JSONObject data, TenderProjectPageIndex.ColType colType
            , List<TenderProjectPageIndex.PageTreeData> pageDatas, String pname
    ) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        if (colType != null && pageDatas != null) {
            //col for table header
            if (colType.extendCols != null && colType.extendCols.size() > 0) {
                // Two header layers when the page has extend columns.
                tData.put("colLayer", 2);
            } else {
                tData.put("colLayer", 1);
            }
            JSONArray columns = new JSONArray();
            tData.put("columns", columns);
            String name = null, value = null;
            JSONObject column;
            Map<String, TenderProjectPageIndex.GroupHeader> groupHeaderMap = Maps.newHashMap();
            if (colType.groupHeaders != null && colType.groupHeaders.size() > 0) {
                for (TenderProjectPageIndex.GroupHeader groupHeader : colType.groupHeaders) {
                    groupHeaderMap.put(groupHeader.startColumnName, groupHeader);
                }
            }
            TenderProjectPageIndex.GroupHeader groupHeader = null;
            int numberOfColumns = 0;

            column = null;
            column = new JSONObject();
            columns.add(column);
            column.put("name", "unique_id");
            column.put("value", "unique");
            for (int i = 0; i < colType.colModel.size(); i++) {
                name = colType.colModel.get(i);
                value = colType.colNames.get(i);
                if (groupHeaderMap.containsKey(name)) {
                    groupHeader = groupHeaderMap.get(name);
                    numberOfColumns = 1;
                    column = new JSONObject();
                    columns.add(column);
                    column.put("name", groupHeader.name);
                    column.put("value", groupHeader.name);
                    column.put("children", new JSONArray());
                } else if (numberOfColumns != 0) {
                    // Example: a group of 2 starting at a covers a and b; at c the count has
                    // reached 2, so c starts a plain column.
                    if (numberOfColumns == groupHeader.numberOfColumns) {
                        groupHeader = null;
                        numberOfColumns = 0;
                        column = new JSONObject();
                        columns.add(column);
                    }

                    if (groupHeader != null) {
                        numberOfColumns++;
                    }
                } else {
                    column = new JSONObject();
                    columns.add(column);
                }
                if (groupHeader != null) {
                    column.getJSONArray("children").add(value);
                    if (name.contains("amount")) {
                        column.put("code", colType.extendCols.get(name));
                        column.put("showName", value);
                        column.put("amoutName", name);
                    } else if (name.contains("qty")) {
                        column.put("qtyName", name);
                    }
                } else {
                    column.put("name", name);
                    column.put("value", value);
                }
            }
            column = new JSONObject();
            column.put("name", "type");
            column.put("value", "type");
            columns.add(column);
        }

        if (colType != null && pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                datas.add(rData);
                Map<String, Object> rowData = pageTreeData.rowData;
                rData.put("-1", null == rowData.get("ratetype") ? 0 : rowData.get("ratetype"));
                rData.put("-2", null == rowData.get("billItemId") ? "" : rowData.get("billItemId"));
                /*
                 *若含有此字段且为true，行类别字段“-1”置为0。
                 */
                boolean isContinue = rowData.get("addcontinueflag") != null && (boolean) (rowData.get("addcontinueflag"));
                // Continuation rows are given row class 0.
                if (isContinue) {
                    rData.put("-1", 0);
                }
                // Breakdown-linked rows and rows whose itemType contains "3" show no id.
                if (rowData.get("linkBreakdownId") != null || (rowData.get("itemType") != null && rowData.get("itemType").toString().indexOf("3") > -1)) {
                    rData.put("0", "");
                } else {
                    rData.put("0", rowData.get("tbqBillItemId") == null ? "" : rowData.get("tbqBillItemId"));
                }
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    String index = String.valueOf(i + 1);
                    // With extend columns, qty and amount cells read the suffixed keys, e.g. qty_5
                    // and adjustnetamount_5, where the suffix is the column's extend id.
                    if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        //qty
                        String id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(index, rowData.get("qty_" + id) == null ? "" : rowData.get("qty_" + id));
                    } else if (colName.toLowerCase().contains("amount")) {
                        if (colType.extendCols != null && colType.extendCols.size() > 0) {
                            String id = String.valueOf(colType.extendCols.get(colName));
                            rData.put(index, rowData.get("adjustnetamount_" + id) == null ? "" : rowData.get("adjustnetamount_" + id));
                        } else {
                            rData.put(index, rowData.get("adjustnetamount") == null ? "" : rowData.get("adjustnetamount"));
                        }
                    } else if (colName.toLowerCase().contains("description")) {
                        // Rows without their own description use the row map's and widen the
                        // group's breakdown column to 5.
                        String desc = pageTreeData.description;
                        if (null == desc) {
                            desc = pageTreeData.rowData.get("description") == null ? "" : pageTreeData.rowData.get("description").toString();
                            data.put("breakdownWidth", 5);
                        }
                        rData.put(index, desc);
                    } else if (colName.toLowerCase().contains("markuprate")) {
                        rData.put(index, rowData.get("adjustnetrateexp") != null ? rowData.get("adjustnetrateexp") : "");
                    } else {
                        rData.put(index, rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                    }
                }
                // Type 13 rows that are not their own collection row are written as 0.
                rData.put(String.valueOf(colType.colModel.size() + 1), pageTreeData.id != pageTreeData.collectionId && pageTreeData.reportitemtype == 13 ? 0 : pageTreeData.reportitemtype);
            });
        }
    }

    /**
     * Adds thousand separators to numeric values through AccuracyTool; other values are returned
     * as they are.
     */
    private Object formatGrouping(Object object,boolean isHaveAccuracy){
        String amount = String.valueOf(object);
        if(DataUtil.isNumeric(amount)){
            return TenderAccuracyService.AccuracyTool.addThousandSeparator(amount);
        }else{
            return object;
        }
    }

    /**
     * Adds one evaluation table: colours from the project's config, headers with secondary names,
     * extra "Page Ref." columns, and ".s" columns left out when benchmarkInfo display is "false".
     * Each row gets marker objects "-1" to "-5": "-3" collects unquoted cells, "-4" maximum cells
     * and "-5" minimum cells, keyed by cell index. Discount details per user column are added
     * last.
     */
    private void addEvaluationExcelData(JSONObject data, TenderProjectPageIndex.ColType colType
            , List<TenderProjectPageIndex.PageTreeData> pageDatas
            , String pname, FileCache.TenderTableData tableData, boolean isHaveAccuracy, int projectId) {
        TenderEvaluationConfig.EvaluationConfig ec = tecs.findOne(projectId);
        JSONObject gl = (JSONObject) JSON.toJSON(ec);
        JSONArray tables = data.getJSONArray("tables");
        //для странички
        String pageNo = data.getString("pageNo");
        // The config must have highConfig and lowConfig with a color.
        data.put("greatestColor", gl.getJSONObject("highConfig").getString("color"));
        data.put("lessestColor", gl.getJSONObject("lowConfig").getString("color"));

        Map<String, Map<String, String>> markingData = tecs.findMarkingData(projectId);
        JSONObject tData = new JSONObject();
        tables.add(tData);
        if (colType != null && pageDatas != null) {
            //col for table header
            tData.put("colLayer", 2);
            JSONArray columns = new JSONArray();
            tData.put("columns", columns);
            String name = null, value = null;
            JSONObject column;
            Map<String, TenderProjectPageIndex.GroupHeader> groupHeaderMap = Maps.newHashMap();
            if (colType.groupHeadersSec != null && colType.groupHeadersSec.size() > 0) {
                for (TenderProjectPageIndex.GroupHeader groupHeader : colType.groupHeadersSec) {
                    if (!StringUtils.isEmpty(groupHeader.name)) {
                        groupHeaderMap.put(groupHeader.startColumnName, groupHeader);
                    }
                }
            }
            for (int i = 0; i < colType.colModel.size(); i++) {
                // The header and the row loop drop the same ".s" columns, so cell keys line up
                // with the header.
                if(colType.colModel.get(i).lastIndexOf(".s") <= -1 || !gl.getJSONObject("benchmarkInfo").getString("display").equals("false")){
                    TenderProjectPageIndex.GroupHeader groupHeader = null;
                    column = new JSONObject();
                    name = colType.colModel.get(i);
                    value = colType.colNames.get(i);
                    if (groupHeaderMap.containsKey(name)) {
                        groupHeader = groupHeaderMap.get(name);
                        column.put("name", name);
                        column.put("value", groupHeader.name);
                        column.put("children", new JSONArray());
                    }

                    if (groupHeader != null) {
                        column.getJSONArray("children").add(value);
                    } else {
                        column.put("name", name);
                        column.put("value", value);
                    }
                    columns.add(column);

                    // page columns are followed by an extra "Page Ref." column
                    if (name.indexOf("page no.") > -1 || name.indexOf("linkpage") > -1) {
                        column = new JSONObject();
                        column.put("value", "Page Ref.");
                        column.put("name", "Page Ref.");
                        columns.add(column);
                    }
                    // A description followed by a column other than a page column gets a "Page
                    // Ref." column after it.
                    if (i < colType.colModel.size() - 1 && colNoPageNo(name, colType.colModel.get(i + 1))) {
                        column = new JSONObject();
                        column.put("value", "Page Ref.");
                        column.put("name", "Page Ref.");
                        columns.add(column);
                    }
                }
            }
            column = new JSONObject();
            column.put("name", "type");
            column.put("value", "type");
            columns.add(column);
            // The first table sets the group's column count; a later table with a different count
            // marks the group isExtendMore.
            int colSize = data.getInteger("colSize");
            if (colSize == 0) {
                data.put("colSize", columns.size());
            } else if (colSize != columns.size()) {
                data.put("isExtendMore", true);
            }
        }
        // Must run before the rows are written, since markMaxAndMin reads the maxValue and
        // minValue it stores.
        setGreatLess(pageDatas, colType);

        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                rData.put("-1", new JSONObject());
                rData.put("-2", new JSONObject());
                rData.put("-3", new JSONObject());
                rData.put("-4", new JSONObject());
                rData.put("-5", new JSONObject());
                datas.add(rData);
                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                int index = 0;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    // Column names like "u1.adjustnetrate" split into the user index and the field
                    // name.
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        //qty
                        String id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(String.valueOf(index++), rowData.get("qty_" + id) == null ? "" : rowData.get("qty_" + id));
                    } else if (colName.toLowerCase().contains("amount")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if (colType.extendCols != null && colType.extendCols.size() > 0) {
                            String id = String.valueOf(colType.extendCols.get(userIndex.get(1)));
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get("adjustnetamount_" + id) != null ? 
                                formatGrouping(userIndexMap.get("adjustnetamount_" + id), isHaveAccuracy) : "");
                        } else {
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get("adjustnetamount")!=null? 
                                formatGrouping(userIndexMap.get("adjustnetamount"), isHaveAccuracy):"");
                        }
                    } else if (colName.toLowerCase().contains("description")) {
                        String desc = pageTreeData.description;
                        if (null == desc) {
                            desc = pageTreeData.rowData.get("description") == null ? "" : pageTreeData.rowData.get("description").toString();
                            data.put("breakdownWidth", 5);
                        }
                        rData.put(String.valueOf(index++), desc);
                        // Rows with reportitemtype 7, 16 or 12 show the group's page number in the
                        // page column; the others leave it blank.
                        if (i < colType.colModel.size() - 1 && colNoPageNo(colName, colType.colModel.get(i + 1))) {
                            if (pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12) {
                                rData.put(String.valueOf(index++), pageNo);
                            } else {
                                rData.put(String.valueOf(index++), "");
                            }
                        }
                    } else if (colName.toLowerCase().contains("linkpage") ||
                            colName.toLowerCase().contains("page no")) {
                        rData.put(String.valueOf(index++), rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                        if (pageTreeData.reportitemtype == 7 || pageTreeData.reportitemtype == 16 || pageTreeData.reportitemtype == 12) {
                            rData.put(String.valueOf(index++), pageNo);
                        } else {
                            rData.put(String.valueOf(index++), "");
                        }
                    } else if (colName.toLowerCase().contains("adjustnetrate")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if (userIndexMap != null && userIndexMap.containsKey("adjustbreakdown")) {
                            rData.put(String.valueOf(index++), userIndexMap.get("adjustbreakdown"));
                        } else {
                            rData.put(String.valueOf(index++), userIndexMap!=null  && userIndexMap.get("adjustnetrateexp")!=null?formatGrouping(userIndexMap.get("adjustnetrateexp"), isHaveAccuracy):"");
                        }
                        
                        // index - 1 is the cell just written, which is where the rate mark goes.
                        this.tenderEvaluationConfigService.markRate(index - 1, String.valueOf(pageTreeData.id), markingData, rowData, userIndex, rData, tableData.userColumnsMap);
                    } else if (colName.toLowerCase().contains("remark")) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        String remark = null;
                        if (userIndexMap != null) {
                            remark = (String) userIndexMap.get("remark") != null ? (String) userIndexMap.get("remark") : "";
                        } else {
                            remark = "";
                        }
                        // These values must be stored as Integer for the casts to work.
                        int type = pageTreeData.rowData.get("type") != null ? (int) pageTreeData.rowData.get("type") : -1;
                        int pricetype = pageTreeData.rowData.get("pricetype") != null ? (int) pageTreeData.rowData.get("pricetype") : -1;
                        int itemType = pageTreeData.rowData.get("itemType") != null ? (int) pageTreeData.rowData.get("itemType") : -1;
                        int flag = pageTreeData.rowData.get("flag") != null ? (int) pageTreeData.rowData.get("flag") : -1;
                        remark = FileCacheServiceTool.formatExcelRemark(type, remark, pricetype, itemType, flag);
                        rData.put(String.valueOf(index++), remark);
                    } else if (colName.toLowerCase().contains("sn")) {
                        String sn = (String) rowData.get(colType.colModel.get(i));
                        // replace the user id before ":" with the user's display index
                        if (!StringUtils.isEmpty(sn)) {
                            // Replaces the user id before ":" with that user's shown name, e.g.
                            // "u9:3" with u9 shown as C2 becomes "C2:3".
                            if (sn.contains(":")) {
                                List<String> names = Splitter.on(":").splitToList(sn);
                                for (UserColName userColumn : tableData.userColumns) {
                                    if (userColumn.userId.equals(names.get(0))) {
                                        if (names.size() > 1) {
                                            sn = userColumn.indexShowName + ":" + names.get(1);
                                        } else {
                                            sn = userColumn.indexShowName + ":";
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        rData.put(String.valueOf(index++), sn != null ? sn : "");
                    } else {
                        // Per-user fields are read from the user's map; plain fields from the row.
                        if (userIndex.size() > 1) {
                            if(colName.lastIndexOf(".s") > -1){
                                if(gl.getJSONObject("benchmarkInfo").getString("display").equals("false")){
                                    continue;
                                }
                            }
                            Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                            rData.put(String.valueOf(index++), userIndexMap != null && userIndexMap.get(userIndex.get(1)) != null ? userIndexMap.get(userIndex.get(1)) : "");
                        } else {
                            rData.put(String.valueOf(index++), rowData.get(colType.colModel.get(i)) != null ? rowData.get(colType.colModel.get(i)) : "");
                        }
                    }
                    
                    // Each amount or rate cell is checked for an unquoted mark right after it is
                    // written.
                    if (colName.toLowerCase().contains("amount") || colName.toLowerCase().contains("adjustnetrate")) {
                        markUnQuoted(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType, colName);
                    }
                    // Maximum and minimum marks go on non-pte ".s" cells only, and only when
                    // benchmarkInfo display is "true".
                    if (colName.lastIndexOf(".s") > -1) {
                        if(gl.getJSONObject("benchmarkInfo").getString("display").equals("true")){
                            if(!userIndex.get(0).toLowerCase().equals("pte")){
                                markMaxAndMin(index - 1, rowData, userIndex, rData, pageTreeData.reportitemtype, colType, colName);
                            }
                        }
                    }
                }
                rData.put(String.valueOf(index++), pageTreeData.id != pageTreeData.collectionId && pageTreeData.reportitemtype == 13 ? 0 : pageTreeData.reportitemtype);
            });
        }

        // One discount entry per user column; columns without a discount have only index and name.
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
     * For each row, collects the value that decides ranking from every non-pte ".s" column and
     * stores the row's maximum and minimum.
     */
    public void setGreatLess(List<TenderProjectPageIndex.PageTreeData> pageDatas, TenderProjectPageIndex.ColType colType) {
        if (pageDatas != null) {
            pageDatas.forEach(pageTreeData -> {
                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                List<Double> maxOrMin = new ArrayList<>();
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    int billType = pageTreeData.reportitemtype;
                    if (colName.lastIndexOf(".s") > -1) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if(!userIndex.get(0).toLowerCase().equals("pte")){
                            setMaxOrMin(rowData, billType, maxOrMin, userIndexMap, colType);
                        }
                    }
                }
                setMaxAndMin(maxOrMin, rowData);
            });
        }
    }

    public void setMaxAndMin(List<Double> maxOrMin, Map<String, Object> rowData) {
        // Stored only with at least two values that are not all the same. Example: [100.0, 90.0,
        // 100.0] gives max 100.0 and min 90.0; [50.0, 50.0] stores nothing.
        if (maxOrMin.size() > 1 && !Collections.max(maxOrMin).equals(Collections.min(maxOrMin))) {
            rowData.put("maxValue", Collections.max(maxOrMin));
            rowData.put("minValue", Collections.min(maxOrMin));
        }
    }


    public void setMaxOrMin(Map<String, Object> rowData, int billType, List<Double> maxOrMin, Map<String, Object> userIndexMap, TenderProjectPageIndex.ColType colType) {
        int result = rateOrAmount(rowData, billType);
        // rateOrAmount chooses the rate (0) or the amount (1); -1 rows add nothing.
        if (result >= 0 && userIndexMap != null) {
            //获取明细中的单价
            if (result == 0 && userIndexMap.get("adjustnetrate") != null && DataUtil.isNumeric(userIndexMap.get("adjustnetrate"))) {
                maxOrMin.add(Double.parseDouble(userIndexMap.get("adjustnetrate").toString()));
            }
            //获取明细中的总价
            if (result == 1) {
                // With extend columns the compared amount is the sum of the numeric values under
                // the keys in amount_extend_key; rows with no numeric value add nothing.
                boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
                //扩展列总价
                if (isExtend && userIndexMap != null && (null != userIndexMap.get("amount_extend_key"))) {
                    //获取amount_extend_key
                    JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                    Double amountCount = null;
                    for (int i = 0; i < exNames.size(); i++) {
                        if (userIndexMap.containsKey(exNames.get(i))) {
                            String am = userIndexMap.get(exNames.get(i)).toString();
                            if (DataUtil.isNumeric(am)) {
                                amountCount = amountCount == null ? Double.parseDouble(am) : amountCount + Double.parseDouble(am);
                            }
                        }
                    }
                    if (amountCount != null) {
                        maxOrMin.add(amountCount);
                    }
                } else if (userIndexMap.get("adjustnetamount") != null && DataUtil.isNumeric(userIndexMap.get("adjustnetamount").toString())) {
                    maxOrMin.add(Double.parseDouble(userIndexMap.get("adjustnetamount").toString()));
                }
            }
        }
    }

    /**
     * Decides what a row is compared on: -1 for others rows (itemType "3"), reportitemtype 10, 16
     * or 17, and rate types 0, 3, 4 or 5 (a missing rate type counts as 0). 1 for rate type 6, or
     * unit "item" in any case unless the rate type is 2. 0 otherwise. Example: rate type 1 with
     * unit "Item" gives 1; rate type 2 with unit "item" gives 0.
     */
    private int rateOrAmount(Map<String, Object> rowData, int billType) {
        //过滤断面和主项及其他清单
        boolean isBreak = billType == 16 || billType == 17;
        Integer rateType = rowData.get("ratetype") == null ? 0 : (Integer) rowData.get("ratetype");
        //过滤总价项和过程量
        boolean noQuotedPriceType = rateType == 0 || rateType == 3 || rateType == 4 || rateType == 5;
        //其他标识
        boolean isOthers = rowData.get("itemType") != null && rowData.get("itemType").toString().equals("3");
        //主项标识
        boolean isRateItem = billType == 10;
        if (isOthers || isRateItem || isBreak || noQuotedPriceType) {
            return -1; //断面和主项不做任何处理
        } else {
            //工程量清单项的的合价
            boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item");
            //工程量清单：只有单价
            boolean isOnlyRate = rateType == 2;
            //总价项
            boolean isOnlyAmount = rowData.get("ratetype") != null && (Integer) rowData.get("ratetype") == 6;
            //总价项或者单位item列显示含税总价
            boolean isAmount = isOnlyAmount || (isItem && !isOnlyRate);
            if (isAmount)
                return 1;
            else
                return 0;
        }
    }


    /**
     * 标记明细最大和最小值
     */
    private void markMaxAndMin(int greatLessIndex, Map<String, Object> rowData, List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType, String colName) {
        // Marks the cell "-4" when the column's value equals the row's stored maximum, or "-5"
        // when it equals the minimum. Values are compared as Double text, e.g. "100.0", so they
        // must be worked out exactly as setMaxOrMin did.
        int result = rateOrAmount(rowData, billType);
        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
        if (result >= 0 && userIndexMap != null) {
            //获取明细中的单价
            if (result == 0 && userIndexMap.get("adjustnetrate") != null) {
                String rate = userIndexMap.get("adjustnetrate").toString();
                if (DataUtil.isNumeric(rate)) {
                    double rateD = Double.parseDouble(rate);
                    // The maximum check comes first, so a value equal to both marks only as
                    // maximum.
                    if (rowData.get("maxValue") != null && (rateD + "").equals(rowData.get("maxValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    } else if (rowData.get("minValue") != null && (rateD + "").equals(rowData.get("minValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
            //获取明细中的总价
            if (result == 1 && userIndexMap.get("adjustnetamount") != null) {
                String amount = userIndexMap.get("adjustnetamount").toString();
                boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
                //扩展列总价
                if (isExtend && userIndexMap != null && (userIndexMap.get("amount_extend_key") != null)) {
                    //获取amount_extend_key
                    JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                    Double amountCount = null;
                    for (int i = 0; i < exNames.size(); i++) {
                        if (userIndexMap.containsKey(exNames.get(i))) {
                            String am = userIndexMap.get(exNames.get(i)).toString();
                            if (DataUtil.isNumeric(am)) {
                                amountCount = amountCount == null ? Double.parseDouble(am) : amountCount + Double.parseDouble(am);
                            }
                        }
                    }
                    if (amountCount != null) {
                        if (rowData.get("maxValue") != null && (amountCount + "").equals(rowData.get("maxValue").toString())) {
                            JSONObject greatObj = rData.getJSONObject("-4");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        } else if (rowData.get("minValue") != null && (amountCount + "").equals(rowData.get("minValue").toString())) {
                            JSONObject greatObj = rData.getJSONObject("-5");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }
                } else if (DataUtil.isNumeric(amount)) {
                    double amountV = Double.parseDouble(amount);
                    if (rowData.get("maxValue") != null && (amountV + "").equals(rowData.get("maxValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    } else if (rowData.get("minValue") != null && (amountV + "").equals(rowData.get("minValue").toString())) {
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
        }
    }

    /**
     * Marks a user column's amount or rate cell as unquoted under "-3". pte columns, breakdown
     * rows and rate types 3, 4 and 5 are never marked. Rows priced by amount are checked only on
     * amount cells, other rows only on rate cells. A cell is marked when its quoted flag is 0 or
     * missing, on reportitemtype 7 or 10 rows whose itemType is present and not "31"; extend
     * columns use the per-key quoted list.
     */
    private void markUnQuoted(int greatLessIndex, Map<String, Object> rowData, List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType, String colName) {

        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));

        //没有明细或为pte列时不处理
        if (userIndexMap == null || userIndex.get(0).contains("pte")) {
            return;
        }
        //含adjustbreakdown的明细不处理
        if (userIndexMap != null && userIndexMap.containsKey("adjustbreakdown")) {
            return;
        }

        Integer rateType = rowData.get("ratetype") == null ? 0 : (Integer) rowData.get("ratetype");
        //ratetype为3、4、5时不标记
        if (rateType == 3 || rateType == 4 || rateType == 5) {
            return;
        }
        //工程量清单项的的合价
        boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item");
        //工程量清单：只有单价
        boolean isOnlyRate = rateType == 2;
        //总价项
        boolean isOnlyAmount = rowData.get("ratetype") != null && (Integer) rowData.get("ratetype") == 6;
        //合价列
        boolean amountCol = colName.toLowerCase().contains("amount");

        //按合价报价
        boolean isAmount = isOnlyAmount || (isItem && !isOnlyRate && (Integer) rowData.get("type") != 3);
        // A cell in the column that does not match how the row is priced is never marked.
        if ((isAmount && !amountCol) || (!isAmount && amountCol)) {
            return;
        } else if (isAmount && amountCol) {
            boolean isExtend = colType.extendCols != null && colType.extendCols.size() > 0;
            //扩展列总价
            if (isExtend) {
                //itemType为31的不标记
                if (rowData.get("itemType").toString().equals("31") || rowData.get("itemType").toString().equals("31")) {
                    return;
                }
                //获取明细中的合价
                if (userIndexMap != null && (null != userIndexMap.get("quoted"))) {
                    // The quoted value is either one Integer for the whole row or a list parallel
                    // to amount_extend_key.
                    Object quoted = userIndexMap.get("quoted");
                    if ((quoted instanceof Integer)) {
                        if ((int) userIndexMap.get("quoted") == 0) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    } else {
                        JSONArray ja = JSONArray.parseArray(userIndexMap.get("quoted").toString());
                        //userIndex.get(1)为扩展列名,转换成 adjustnetamount_{id}
                        String id = String.valueOf(colType.extendCols.get(userIndex.get(1)));
                        String exColName = "adjustnetamount_" + id;
                        //1.获取amount_extend_key
                        JSONArray exNames = JSONArray.parseArray(userIndexMap.get("amount_extend_key").toString());
                        String quotedState = "";
                        // Finds this column's position in amount_extend_key and reads the quoted
                        // state at the same position.
                        for (int i = 0; i < exNames.size(); i++) {
                            if (exNames.get(i).equals(exColName)) {
                                //2.找到对应的quoted值
                                quotedState = ja.getString(i);
                                break;
                            }
                        }
                        if (quotedState.equals("0")) {
                            JSONObject greatObj = rData.getJSONObject("-3");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }
                } else {
                    // Extend amount cells with no quoted value are marked.
                    JSONObject greatObj = rData.getJSONObject("-3");
                    greatObj.put(String.valueOf(greatLessIndex), "");
                }
            } else if (rowData.get("itemType") != null && !rowData.get("itemType").toString().equals("31") && !rowData.get("itemType").toString().equals("31") && (billType == 7 || billType == 10) && (null == userIndexMap.get("quoted") || (int) userIndexMap.get("quoted") == 0)) {

                JSONObject greatObj = rData.getJSONObject("-3");
                greatObj.put(String.valueOf(greatLessIndex), "");
            }
        } else if (rowData.get("itemType") != null && !rowData.get("itemType").toString().equals("31") && !rowData.get("itemType").toString().equals("31") && (billType == 7 || billType == 10) && (null == userIndexMap.get("quoted") || (int) userIndexMap.get("quoted") == 0)) {
            JSONObject greatObj = rData.getJSONObject("-3");
            greatObj.put(String.valueOf(greatLessIndex), "");
        }
    }

    /**
     * 导出评标Excel数据
     */
    private void addEvaluationAIExcelData(JSONObject data, TenderProjectPageIndex.ColType colType, List<SubProjectTreeIndex.DataLevelTree> pageDatas, String pname, List<UserColName> userColumns, boolean isHaveAccuracy) {
        // Writes the summary sheet: a list of non-pte columns with shown name and user name, then
        // one row per summary row with its level under "-1", a running number under "0", and one
        // cell per summary column. Column names split by ".": one part is the row name, two parts
        // read the row field, three read the user's field, with thousand separators on numbers.
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        tData.put("name", "");

        //添加表头
        if (userColumns != null) {
            JSONArray datas = new JSONArray();
            tData.put("suppliers", datas);
            userColumns.forEach((userColumn) -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    JSONObject subData = new JSONObject();
                    subData.put("index", userColumn.indexShowName);
                    subData.put("name", userColumn.name);
                    datas.add(subData);
                }
            });
        }

        //添加内容
        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            // Running numbers start at 1, whatever the level.
            final AtomicInteger index = new AtomicInteger(0);


            pageDatas.forEach((pageTreeData) -> {
                JSONObject rData = new JSONObject();
                rData.put("-1", pageTreeData.l);
                rData.put("0", index.incrementAndGet());
                datas.add(rData);

                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (userIndex.size() == 1) {
                        rData.put(String.valueOf(i + 1), pageTreeData.name);
                    } else if (userIndex.size() == 2) {
                        rData.put(String.valueOf(i + 1), rowData == null || rowData.get(userIndex.get(1)) == null ? "" : rowData.get(userIndex.get(1)));
                    } else {
                        Map<String, Object> userIndexMap = rowData == null ? null : (Map<String, Object>) rowData.get(userIndex.get(1));
                        rData.put(String.valueOf(i + 1), (userIndexMap == null || userIndexMap.get(userIndex.get(2)) == null) ? "" : formatGrouping(userIndexMap.get(userIndex.get(2)), isHaveAccuracy));
                    }
                }
            });
        }
    }

    /**
     * 判断name为description列且nextName不含page no.和linkpage
     */
    public boolean colNoPageNo(String name, String nextName) {
        // True when name contains "description" in any case and the next column name contains
        // neither "page no." nor "linkpage"; the next name is matched case-sensitively. A null
        // next name gives false.
        if (nextName != null) {
            boolean desc = name.toLowerCase().contains("description") ? true : false;
            boolean pageno = nextName.indexOf("page no.") < 0 ? true : false;
            boolean linkpage = nextName.indexOf("linkpage") < 0 ? true : false;
            return desc && pageno && linkpage;
        }
        return false;
    }

    /**
     * Finds the main project of the subproject and drops the current user's sub-project entry and
     * the shared project entry; does nothing when no project is found.
     */
    @Override
    public void removeAllProjectFileFromCacheBySubProjectId(int subProjectId) {
        Project_Query project = fileCacheServiceTool.getMainBySubId(subProjectId);
        if (project != null) {
            removeSubProjectFileFromCache(project.getQueryprojectid());
            removeProjectFileFromCache(project.getQueryprojectid());
        }
    }

}

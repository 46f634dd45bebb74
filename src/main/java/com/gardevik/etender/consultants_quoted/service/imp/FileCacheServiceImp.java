/*
 * Builds and serves per-user cached tender quotation data for a project. For each subproject it
 * loads the page index, merges quoted bill items and details into row maps, copies breakdown
 * rates, and rolls amounts up the parent and collection chains. It then writes the element trees,
 * table data, accuracy settings, quoted info and rate item map as JSON files and zips them
 * together. The resulting FileCache is kept in a Spring cache keyed by user id and project id. The
 * PDF and Excel paths both go through getSubProjectCache and re-read the JSON files it points to;
 * submission loading is passed to the version compatibility service.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.sqlite.SqliteThreadLocal;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.consultants_quoted.version.VersionCompatibilityService;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.BillItemQuotedInfo;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.service.BillItemFilterService;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Every field is final and set once through the constructor, and built FileCache objects live in
 * the Spring cache named by SUBPROJECTFILE. Row maps are changed in place by many private helpers,
 * so the order in which loadTenderSubProjectDataTable calls them decides the final values.
 */
@Service("consultants_quoted_FileCacheService")
public class FileCacheServiceImp implements FileCacheService {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final StorageService storageService;
    private final SecurityService securityService;
    private final FileCacheServiceTool fileCacheServiceTool;
    private final BillItemManageService billItemManageService;
    private final TenderAccuracyService tenderAccuracyService;
    private final TenderPdfService tenderPdfService;
    private final BillItemFilterService billItemFilterService;
    private final VersionCompatibilityService versionCompatibilityService;

    private final CacheManager cacheManager;
    /**
     * Name of the Spring cache holding FileCache entries. Keys are the user id string followed
     * directly by the decimal project id, for example user id "u7" and project 42 give "u742".
     */
    private static final String SUBPROJECTFILE = "CONSULTANTSSUBPROJECTFILE";
    /**
     * Suffix for the JSON files written under the "file-cache-dir" storage area; each file name is
     * ObjectId.id() followed by this suffix.
     */
    private static final String JSON_FILE = ".json";

    public FileCacheServiceImp(StorageService storageService, SecurityService securityService, CacheManager cacheManager,
                               FileCacheServiceTool fileCacheServiceTool, BillItemManageService billItemManageService, TenderAccuracyService tenderAccuracyService,
                               TenderPdfService tenderPdfService, BillItemFilterService billItemFilterService, VersionCompatibilityService versionCompatibilityService) {
        this.storageService = storageService;
        this.securityService = securityService;
        this.cacheManager = cacheManager;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.billItemManageService = billItemManageService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.tenderPdfService = tenderPdfService;
        this.billItemFilterService = billItemFilterService;
        this.versionCompatibilityService = versionCompatibilityService;
    }

    /**
     * Uses the same userid-plus-projectId key that getFileCache reads, so both must build the key
     * the same way.
     */
    private void setFileCache(String userid, int projectId, FileCache cache) {
        cacheManager.getCache(SUBPROJECTFILE).put(userid + String.valueOf(projectId), cache);
    }

    /**
     * A miss returns null, which getSubProjectCache treats as the signal to build the cache.
     */
    private FileCache getFileCache(String userid, int projectId) {
        return cacheManager.getCache(SUBPROJECTFILE).get(userid + String.valueOf(projectId), FileCache.class);
    }

    /**
     * Takes a ready-made key because removeSubProjectFileFromCache may build one without a user
     * id. The entry is overwritten with null rather than evicted, and the previous FileCache is
     * returned so the caller can delete the files it points to; a miss returns null and writes
     * nothing.
     */
    private FileCache removeFileCache(String cacheKey) {
        FileCache cache = cacheManager.getCache(SUBPROJECTFILE).get(cacheKey, FileCache.class);
        if (cache != null) {
            cacheManager.getCache(SUBPROJECTFILE).put(cacheKey, null);
        }
        return cache;
    }

    /**
     * Read-through access: the first request per user and project builds the cache from storage
     * and the database, and later requests reuse it until removeSubProjectFileFromCache clears it.
     * An IOException from building is logged and rethrown. When no project is found the builder
     * returns null, and that null is stored and returned.
     */
    private FileCache getSubProjectCache(String userid, int projectId) throws IOException {
        try {
            FileCache cache = getFileCache(userid, projectId);
            if (cache == null) {
                cache = loadTenderSubProjectFileCache(projectId);
                setFileCache(userid, projectId, cache);
            }
            return cache;
        } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the per-project cache. Every subproject with a tender page index gets one
     * TenderTableData holding row maps and rolled-up amounts. Then all element trees, all table
     * data, the accuracy settings, the shared quoted info list and a rate item map are written to
     * separate JSON files and zipped. Only the element tree, table data and zip paths are recorded
     * on the returned FileCache.
     */
    private FileCache loadTenderSubProjectFileCache(Project_Query project) throws IOException {
        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();
        FileCache fileCache = FileCache.createInstance();

        // Subprojects are looked up by the query project id alone. A null list skips all
        // processing, including file writing and the received-time update, and an empty FileCache
        // is returned.
        List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());

        // The same list instance is given to every subproject's TenderTableData, so entries added
        // while each subproject is processed accumulate here and are written once as the quoted
        // info file.
        List<BillItemQuotedInfo> quotedInfoList = Lists.newArrayList();
        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();

        if (subProjects != null) {
            // One accuracy setting is read per project, reused for number formatting in every
            // subproject, then written to its own JSON file.
            TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
            for (Subproject subProject : subProjects) {
                TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(subProject.getSubprojectid());
                // Subprojects without a tender page index are skipped and leave no entry in either
                // list, so list positions do not match positions in subProjects.
                if (tenderProjectPageIndex != null) {
                    TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
                    // The subproject id is stamped onto the tree before it is serialised, so each
                    // element tree in the JSON array carries its subproject id.
                    elementTree.subProjectId = subProject.getSubprojectid();
                    TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
                    // Runs before the table is built, on the same PageDataMap object that
                    // tableData then references, so anything it changes in the page data is
                    // visible to loadTenderSubProjectDataTable.
                    billItemManageService.updateTenderSubProjectTreeIndex(pageDataMap, subProject.getSubprojectid(), securityService.getCurrentUser());
                    TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;
                    FileCache.TenderTableData tableData = new FileCache.TenderTableData();
                    tableData.colTypeMap = colTypeMap;
                    tableData.pageDataMap = pageDataMap;
                    // Stored as a string because the page data maps here are keyed by
                    // String.valueOf of integer ids.
                    tableData.rootPageId = String.valueOf(elementTree.pageId);
                    tableData.quotedInfoList = quotedInfoList;
                    tableData.quotedInfoMap = Maps.newHashMap();

                    // A fresh map for each subproject. dealTenderSumBillItem fills it with parent
                    // row id to child row ids for type 3 rows, and initRateItemParent reads it
                    // back.
                    tableData.rateItemMap = Maps.newHashMap();
                    loadTenderSubProjectDataTable(project, elementTree, subProject, tableData, accuracy);

                    // After the loop this holds the map of the last subproject that had a page
                    // index, and only that map is written to the rate item file; with no such
                    // subproject it stays the empty initial map.
                    rateItemMapData = tableData.rateItemMap;

                    ets.add(elementTree);
                    das.add(tableData);
                    // Set after the table is built, from the project's tender version as checked
                    // by PdfConfig, so the flag travels with the serialised tree.
                    elementTree.isHaveOthersInfo
                            = TenderPdfService.PdfConfig.checkVersion(project.extendStrToObject().get().tenderVersion);
                }
            }
            // 写入缓存文件并打包
            File elementTreeFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
            // Each file is written only when storage returns a path; a file that is not written is
            // left out of the zip.
            if (elementTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
                // The tree and table lists are written in the same order, so index 0 of each
                // belongs to the same subproject; the PDF and Excel readers rely on this and use
                // only index 0.
                jsonFileWriter.writeArrayOnce(ets);
                fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
                sourceList.add(elementTreeFile);
            }
            File dataLevelTreeFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
            if (dataLevelTreeFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
                jsonFileWriter.writeArrayOnce(das);
                fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
                sourceList.add(dataLevelTreeFile);
            }

            // The accuracy, quoted info and rate item files can be reached only inside the zip,
            // since their paths are not kept on the FileCache.
            File accuracyFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
            if (accuracyFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(accuracyFile);
                jsonFileWriter.writeObjectOnce(accuracy);
                sourceList.add(accuracyFile);
            }

            File quotedInfoFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
            if (quotedInfoFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(quotedInfoFile);
                jsonFileWriter.writeObjectOnce(quotedInfoList);
                sourceList.add(quotedInfoFile);
            }

            File rateItemInfoFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
            if (rateItemInfoFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(rateItemInfoFile);
                jsonFileWriter.writeObjectOnce(rateItemMapData);
                sourceList.add(rateItemInfoFile);
            }

            // Bundles every file written above; the zip path is recorded only if storage supplies
            // one.
            File zipFile = storageService.createIndexFilePath(ObjectId.id() + ".zip", "file-cache-dir");
            if (zipFile != null) {
                storageService.zipFile(sourceList, zipFile);
                fileCache.zipPath = zipFile.getAbsolutePath();
            }

            // Updated only after the files are written, and only when the subproject list was
            // non-null.
            fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());
        }

        return fileCache;
    }

    /**
     * Keeps no state here; the version compatibility service builds the FileCache from the project
     * id and the caller's company, name, phone and password as given.
     */
    private FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone, String password) throws Exception {
        return versionCompatibilityService.loadSubmissionFile(projectID, companyName, name, phone, password);
    }


    /**
     * 导出PDF文件
     *
     * @param projectId
     * @return
     * @throws Exception
     */
    private FileCache loadPdfFile(int projectId) throws Exception {
        // Returns null unless a user is logged in and the project has PDF render info.
        User user = securityService.getCurrentUser();
        TenderProjectFilePageIndex bean = fileCacheServiceTool.findPDFRenderInfo(projectId);
        if (user == null || bean == null || bean.pdfRenderInfo == null) {
            return null;
        }
        // Opens project.db inside the render info's dbpath under the "bqc-db-cache-dir" area; when
        // the file is absent the method returns null without touching the cache.
        Resource dbFile = storageService.loadIndexFile(bean.dbpath + File.separator + "project.db", "bqc-db-cache-dir");
        if (dbFile.exists()) {
            // Switches the thread-local SQLite database before the cache is fetched, so work done
            // through SqliteThreadLocal while the cache is built on a miss reads this project's
            // database.
            SqliteThreadLocal.switchDb(dbFile.getFile().getAbsolutePath());

            FileCache fileCache = getSubProjectCache(user.getUserid(), projectId);
            if (fileCache == null) {
                return null;
            }
            File elementTreeFile = new File(fileCache.elementTreePath);
            File tableDataFile = new File(fileCache.tableDataPath);
            // Both JSON files must still exist on disk; if either is gone the method returns null
            // rather than rebuilding the cache.
            if (elementTreeFile.exists() && tableDataFile.exists()) {
                String tableDataFileString = Files.toString(tableDataFile, Charsets.UTF_8);
                String elementTreeFileString = Files.toString(elementTreeFile, Charsets.UTF_8);

                List<TenderProjectPageIndex.ElementTree> elementTree
                        = JSON.parseArray(elementTreeFileString, TenderProjectPageIndex.ElementTree.class);
                List<FileCache.TenderTableData> tableData
                        = JSON.parseArray(tableDataFileString, FileCache.TenderTableData.class);
                // Only the first tree and its table are exported, matching the write order in
                // loadTenderSubProjectFileCache; a project with several subprojects exports just
                // the first one that had a page index.
                if (elementTree != null && tableData != null) {
                    // 获取项目属性
                    Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectId);
                    // 获取招标书版本
                    String tenderVersion = project.extendStrToObject().get().tenderVersion;

                    // Shared across the whole tree walk. Keys are row ids taken from a last row's
                    // linkSumId, and values are the unpriced marker recorded for that row: a plain
                    // string, or, from extended pages, a JSON object string of column key to
                    // marker. Pages visited later, such as summary pages, read the markers
                    // recorded by earlier pages.
                    Map<Integer, String> noQuotedCollRowV = new HashMap<>();
                    // Rewrites amount cells of the first tree's rows in place, so exportPdf
                    // receives tables in which unpriced markers have been carried up to page
                    // totals and summaries.
                    noQuotedElementTree(elementTree.get(0), tableData.get(0), noQuotedCollRowV);
                    return tenderPdfService.exportPdf(bean, elementTree.get(0), tableData.get(0), tenderVersion);
                }
            }

        }
        return null;
    }

    /**
     * Depth-first in child order. Only page nodes are processed, and a page node's own children
     * are not visited.
     */
    private void noQuotedElementTree(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                     Map<Integer, String> noQuotedCollRowV) {
        if (elementTree.isPage) {
            dealOperateNoQuoted(elementTree, tableData, noQuotedCollRowV);
        } else if (elementTree.children != null) {
            elementTree.children.forEach(child ->
                    noQuotedElementTree(child, tableData, noQuotedCollRowV));
        }
    }

    /**
     * Chooses one of four handlers from whether the page is a summary and whether it has extended
     * amount columns; the two non-summary handlers are skipped when the page id has no row data.
     */
    private void dealOperateNoQuoted(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                     Map<Integer, String> noQuotedCollRowV) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        // 判断当前页面是否为汇总页，且是否展开页
        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
        boolean isExtend = TenderProjectPageIndex.isExtendItem(elementTree);

        if (isExtend) {
            if (isSum) {
                // 展开汇总页
                pdfNoQuotedForSumExtend(pageData, noQuotedCollRowV);
            } else {
                if (null != pageData) {
                    // 展开非汇总页
                    pdfNoQuotedForNotSumExtend(pageData, noQuotedCollRowV);
                }
            }
        } else {
            if (isSum) {
                // 非展开汇总页
                pdfNoQuotedForSumPage(pageData, noQuotedCollRowV);
            } else {
                if (null != pageData) {
                    // 非展开非汇总页
                    pdfNoQuotedForNotSumPage(pageData, noQuotedCollRowV);
                }
            }
        }

    }

    /**
     * 非展开非汇总页
     *
     * @param pageData
     */
    private void pdfNoQuotedForNotSumPage(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {

        // 收集清单行的未报价标识：全部一致时最后一行回写该值，不一致时回写“-”；
        // 存在已报价或空值的清单行时不做处理
        Set<String> noQuotedMark = new HashSet<>();
        // Holds the last marker collected; when the set ends with one value, this is that value.
        String noQuotedM = "";
        // The page's final row is the target that receives the combined marker, so the page must
        // have at least one row.
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
        // The loop bound re-reads the last row each time, so the scan runs only while the page
        // total is not numeric. A page whose total is already a number is left alone and its set
        // stays empty. Example: bill rows marked "Incl", "Incl" give the set {"Incl"} and the
        // total becomes "Incl"; "Incl" and "N/A" give two values and the total becomes "-".
        for (int i = 0; i < pageData.pageDatas.size() && !DataUtil.isNumeric(pageData.pageDatas.get(pageData.pageDatas.size() - 1).rowData.get("adjustnetamount")); i++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            Map<String, Object> rowDatas = pageTreeData.rowData;
            if (null != pageTreeData && null != rowDatas) {
                int reportitemtype = pageTreeData.reportitemtype;
                // A missing flag maps to -1 before the others test.
                int flag = pageTreeData.rowData.get("flag") == null ? -1 : ((Integer) pageTreeData.rowData.get("flag"));
                // Any bill item flagged as others empties the set and stops the scan, so the total
                // keeps its value.
                if (billItemFilterService.isOthers(flag) && billItemFilterService.isBillItem(reportitemtype)) {
                    noQuotedMark = new HashSet<>();
                    break;
                }
                // 当前单位默认大写
                String billItemUnit = (String) rowDatas.get("unit");
                if (billItemUnit != null) {
                    billItemUnit = billItemUnit.toUpperCase();
                }
                // Only bill items that are not summary parents count toward the marker.
                if (billItemFilterService.isBillItem(reportitemtype) && notSumItemParent(rowDatas)) {
                    // A numeric amount means the page is at least partly priced; the set is
                    // emptied and nothing is written.
                    if (DataUtil.isNumeric(rowDatas.get("adjustnetamount"))) {
                        noQuotedMark = new HashSet<>();
                        break;
                    }
                    // A blank or missing amount also stops the scan, so the marker is written only
                    // when every counted row carries non-numeric text.
                    if (null == rowDatas.get("adjustnetamount") || "".equals(rowDatas.get("adjustnetamount").toString())) {
                        noQuotedMark = new HashSet<>();
                        break;
                    }
                    noQuotedM = pageTreeData.rowData.get("adjustnetamount").toString();
                    noQuotedMark.add(noQuotedM);
                }
                // 沿用已记录的汇总行未报价标识
                if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
                    pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
                }

            }
        }
        // Called even after the scan stops early; an empty set makes it write nothing.
        operateLastRowForNoExtend(noQuotedM, lastPageTreeData, noQuotedCollRowV, noQuotedMark);
    }

    /**
     * 是否不是汇总父项
     *
     * @param rowDatas
     * @return
     */
    private boolean notSumItemParent(Map<String, Object> rowDatas) {
        // Returns false only when billitemmode is 1; a missing mode counts as not a summary
        // parent.
        if (rowDatas.get("billitemmode") == null) {
            return true;
        }
        if (1 == (Integer) rowDatas.get("billitemmode")) {
            return false;
        }
        return true;
    }

    /**
     * 回写非展开页最后一行的未报价标识
     *
     * @param noQuotedM
     * @param lastPageTreeData
     * @param noQuotedCollRowV
     * @param noQuotedMark
     */
    private void operateLastRowForNoExtend(String noQuotedM, TenderProjectPageIndex.PageTreeData lastPageTreeData, Map<Integer, String> noQuotedCollRowV,
                                           Set<String> noQuotedMark) {
        // 最后一行汇总页处理
        if (null != noQuotedMark && noQuotedMark.size() == 1) {
            // With exactly one distinct marker, the marker is copied into the total cell. It is
            // also recorded under the last row's linkSumId so the summary row that row feeds can
            // show it. A null or empty set writes nothing.
            lastPageTreeData.rowData.put("adjustnetamount", noQuotedM);
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, noQuotedM);
        } else if (null != noQuotedMark && noQuotedMark.size() > 1) {
            // Several distinct markers collapse to "-" in both places.
            lastPageTreeData.rowData.put("adjustnetamount", "-");
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, "-");
        }
    }

    /**
     * 非展开汇总页
     */
    private void pdfNoQuotedForSumPage(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
        // Summary page handler: only rows of report item type 12 are read, and each must carry a
        // marker recorded by an earlier page. A row without one, or with a numeric amount, sets
        // the set to null so nothing is written at the end. Markers are still copied into later
        // rows after that. The target is the first collection row found, else the physical last
        // row.
        Set<String> noQuotedMark = new HashSet<>();
        String noQuotedM = "";
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
        for (int i = 0; i < pageData.pageDatas.size(); i++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            int r = pageTreeData.reportitemtype;
            // A row that is its own collection is the page's collection row; the scan stops there
            // and that row becomes the target.
            if (pageTreeData.id == pageTreeData.collectionId) {
                lastPageTreeData = pageTreeData;
                break;
            }
            if (r == 12) {
                Map<String, Object> rowDatas = pageTreeData.rowData;
                if (null != pageTreeData && null != rowDatas) {
                    if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
                        if (DataUtil.isNumeric(pageTreeData.rowData.get("adjustnetamount"))) {
                            noQuotedMark = null;
                        } else {
                            // On final collection pages the recorded marker may be a JSON object
                            // string from an extended page; the value of its first key is shown
                            // instead. A string that does not parse as JSON is used unchanged.
                            // Example: {"k":"Incl"} shows as "Incl".
                            if (pageTreeData.rowData.containsKey("pagetype") && PageTypeConvertor.isFinalCollection((int) pageTreeData.rowData.get("pagetype"))) {
                                String value = noQuotedCollRowV.get(pageTreeData.id);
                                try {
                                    JSONObject jsonObj = JSONObject.parseObject(value);
                                    Iterator iterator = jsonObj.keySet().iterator();
                                    if (iterator.hasNext()) {
                                        String key = (String) iterator.next();
                                        value = jsonObj.getString(key);
                                    }
                                } catch (Exception e) {
                                }
                                pageTreeData.rowData.put("adjustnetamount", value);
                            } else {
                                pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
                            }
                            // Updated even after the set has become null, but
                            // operateLastRowForNoExtend then ignores it.
                            noQuotedM = noQuotedCollRowV.get(pageTreeData.id);
                            if (null != noQuotedMark) {
                                noQuotedMark.add(noQuotedM);
                            }
                        }
                    } else {
                        noQuotedMark = null;
                    }
                }
            }
        }
        operateLastRowForNoExtend(noQuotedM, lastPageTreeData, noQuotedCollRowV, noQuotedMark);
    }

    /**
     * 展开非汇总页
     */
    private void pdfNoQuotedForNotSumExtend(TenderProjectPageIndex.PageData pageData,
                                            Map<Integer, String> noQuotedCollRowV) {
        // Extended handler, tracked per amount column key listed in the last row's
        // amount_extend_key. noQuotedMap holds the distinct markers per key and drops a key as
        // soon as a bill row has a numeric or blank value in that column. noQuotedV holds the
        // latest marker per key, seeded with "-".
        Map<String, Set<String>> noQuotedMap = new HashMap<>();
        Map<String, Object> noQuotedV = new HashMap<>();
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
        // 最后一行
        JSONArray lastRowAmountKey = (JSONArray) lastPageTreeData.rowData.get("amount_extend_key");
        // Only keys on the last row get a marker set, so columns that appear only on earlier rows
        // can update noQuotedV but never produce output.
        getNoQuotedValueAndCount(lastRowAmountKey, noQuotedV, noQuotedMap);
        // Stops before the last row, which is the target rather than a source.
        for (int j = 0; j < pageData.pageDatas.size() - 1; j++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(j);
            Map<String, Object> rowDatas = pageTreeData.rowData;
            if (null != pageTreeData && null != rowDatas) {
                int flag = pageTreeData.rowData.get("flag") == null ? -1 : ((Integer) pageTreeData.rowData.get("flag"));
                int reportitemtype = pageTreeData.reportitemtype;
                // An others-flagged bill item replaces the map with an empty one, so no column
                // gets a marker.
                if (billItemFilterService.isOthers(flag) && billItemFilterService.isBillItem(reportitemtype)) {
                    noQuotedMap = new HashMap<>();
                    break;
                }
                String billItemUnit = (String) rowDatas.get("unit");
                if (billItemUnit != null) {
                    billItemUnit = billItemUnit.toUpperCase();
                }
                JSONArray amountJSONArray = (JSONArray) rowDatas.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {

                        String amountKey = (String) amountJSONArray.get(i);
                        if (billItemFilterService.isBillItem(reportitemtype) && notSumItemParent(rowDatas)) {
                            Object extendAmount = pageTreeData.rowData.get(amountKey);
                            // Numeric and blank values both drop the column, matching the
                            // non-extended rule.
                            if (extendAmount != null && DataUtil.isNumeric(extendAmount)) {
                                noQuotedMap.remove(amountKey);
                            } else if (null == rowDatas.get(amountKey) || "".equals(rowDatas.get(amountKey).toString())) {
                                noQuotedMap.remove(amountKey);
                            } else {
                                noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
                                if (null != noQuotedMap.get(amountKey)) {
                                    noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
                                }
                            }
                        }

                    }
                }
            }
        }
        operateLastRowForExtend(false, lastPageTreeData, noQuotedCollRowV, lastRowAmountKey, noQuotedV, noQuotedMap);
    }

    /**
     * 展开汇总页
     */
    private void pdfNoQuotedForSumExtend(TenderProjectPageIndex.PageData pageData, Map<Integer, String> noQuotedCollRowV) {
        // Extended summary handler. It reads type 12 rows that have a recorded JSON marker object
        // and copies each column's marker into the row, tracking distinct values per column as the
        // non-summary handler does. A type 12 row without a recorded entry empties the map.
        Map<String, Set<String>> noQuotedMap = new HashMap<>();
        Map<String, Object> noQuotedV = new HashMap<>();
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
        // 最后一行
        JSONArray lastRowAmountKey = (JSONArray) lastPageTreeData.rowData.get("amount_extend_key");
        // The fallback reads the row four from the end, so a page whose last row has no keys needs
        // at least four rows.
        if (lastRowAmountKey == null) {
            // 最后一行没有展开列时取倒数第四行的展开列
            lastRowAmountKey = (JSONArray) pageData.pageDatas.get(pageData.pageDatas.size() - 4).rowData.get("amount_extend_key");
        }
        getNoQuotedValueAndCount(lastRowAmountKey, noQuotedV, noQuotedMap);
        for (int i = 0; i < pageData.pageDatas.size() - 1; i++) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            int r = pageTreeData.reportitemtype;
            // The collection row ends the scan and becomes the target, and its own keys replace
            // the last row's keys for writing.
            if (pageTreeData.id == pageTreeData.collectionId) {
                lastRowAmountKey = (JSONArray) pageTreeData.rowData.get("amount_extend_key");
                lastPageTreeData = pageTreeData;
                break;
            }
            if (r == 12) {
                Map<String, Object> rowDatas = pageTreeData.rowData;
                if (null != pageTreeData && null != rowDatas) {
                    if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
                        JSONArray rowAmountKey = (JSONArray) pageTreeData.rowData.get("amount_extend_key");
                        for (int j = 0; j < rowAmountKey.size(); j++) {
                            String amountKey = (String) rowAmountKey.get(j);
                            Object extendAmount = noQuotedV.get(amountKey);
                            // The current value in noQuotedV decides: a numeric value, or one not
                            // listed in Constants.UNPRICED, drops the column; otherwise the marker
                            // is taken from the recorded JSON object.
                            if (extendAmount != null && (DataUtil.isNumeric(extendAmount) || !Constants.UNPRICED.contains(extendAmount))) {
                                noQuotedMap.remove(amountKey);
                            } else {
                                // Parses the string that operateLastRowForExtend stored under this
                                // row's id.
                                JSONObject jsonObj = JSONObject.parseObject(noQuotedCollRowV.get(pageTreeData.id));
                                if (null != jsonObj.get(amountKey) && !"".equals(jsonObj.get(amountKey))) {
                                    pageTreeData.rowData.put(amountKey, jsonObj.get(amountKey));
                                    noQuotedV.put(amountKey, rowDatas.get(amountKey).toString());
                                    if (null != noQuotedMap.get(amountKey)) {
                                        noQuotedMap.get(amountKey).add(rowDatas.get(amountKey).toString());
                                        // A blank value that was just added still removes the
                                        // column.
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
                        noQuotedMap = new HashMap<>();
                    }
                }
            }
        }
        operateLastRowForExtend(true, lastPageTreeData, noQuotedCollRowV, lastRowAmountKey, noQuotedV, noQuotedMap);
    }

    /**
     * 获取未报价的统计
     *
     * @param lastRowAmountKey
     * @param noQuotedV
     * @param noQuotedMap
     */
    private void getNoQuotedValueAndCount(JSONArray lastRowAmountKey, Map<String, Object> noQuotedV,
                                          Map<String, Set<String>> noQuotedMap) {
        // With no keys nothing is seeded, so both maps stay empty and nothing is written later.
        if (null == lastRowAmountKey) {
            return;
        }
        for (int i = 0; i < lastRowAmountKey.size(); i++) {
            String amountKey = (String) lastRowAmountKey.get(i);
            noQuotedMap.put(amountKey, new HashSet<>());
            noQuotedV.put(amountKey, "-");
        }
    }

    /**
     * 回写展开页最后一行的未报价标识
     *
     * @param isSum
     * @param lastPageTreeData
     * @param noQuotedCollRowV
     * @param lastRowAmountKey
     * @param noQuotedV
     * @param noQuotedMap
     */
    private void operateLastRowForExtend(boolean isSum, TenderProjectPageIndex.PageTreeData lastPageTreeData, Map<Integer, String> noQuotedCollRowV,
                                         JSONArray lastRowAmountKey, Map<String, Object> noQuotedV, Map<String, Set<String>> noQuotedMap) {
        // The object grows as keys are processed, and the entry under linkSumId is rewritten with
        // its whole text each time, so the final entry holds every written column. Example: keys
        // k1 and k2 with sets {"Incl"} and {"Incl","N/A"} give k1 "Incl" and k2 "-", and the entry
        // becomes {"k1":"Incl","k2":"-"}.
        JSONObject collExAmount = new JSONObject();
        if (null == lastRowAmountKey) {
            return;
        }
        for (int i = 0; i < lastRowAmountKey.size(); i++) {
            String amountKey = (String) lastRowAmountKey.get(i);
            // On summary pages a column whose total is already numeric is kept. Columns dropped
            // from noQuotedMap, or whose set is empty, are left untouched.
            if ((!isSum || !DataUtil.isNumeric(lastPageTreeData.rowData.get(amountKey))) && null != noQuotedMap.get(amountKey)) {
                // 最后一行汇总页处理
                if (noQuotedMap.get(amountKey).size() == 1) {
                    lastPageTreeData.rowData.put(amountKey, noQuotedV.get(amountKey));
                    collExAmount.put(amountKey, noQuotedV.get(amountKey));
                    noQuotedCollRowV.put(lastPageTreeData.linkSumId, collExAmount.toString());
                } else if (noQuotedMap.get(amountKey).size() > 1) {
                    lastPageTreeData.rowData.put(amountKey, "-");
                    collExAmount.put(amountKey, "-");
                    noQuotedCollRowV.put(lastPageTreeData.linkSumId, collExAmount.toString());
                }
            }

        }
    }


    /**
     * Resolves the query project first; an unknown id gives null rather than an empty cache.
     */
    private FileCache loadTenderSubProjectFileCache(int projectID) throws IOException {
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
        if (project != null) {
            return loadTenderSubProjectFileCache(project);
        }
        return null;
    }

    /**
     * Links the parent row to the breakdown row by id. Every call in this class passes null users,
     * so the description-based overload does the copying here; the user branch reads the adopted,
     * pte and A column maps.
     */
    private void setTenderBreakDown(List<User> users, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        p.rowData.put("linkBreakdownId", value.id);
        if (users != null) {
            setTenderBreakDown("adopted", p, value);
            setTenderBreakDown("pte", p, value);
            String userIndex = "A";
            for (int i = 0; i < users.size(); i++) {
                setTenderBreakDown(userIndex, p, value);
            }
        } else {
            setTenderBreakDown(p, value);
        }
    }

    /**
     * Each column entry must be a map holding adjustbreakdown and quoted lists. The last breakdown
     * entry gives the rate, and the parent is marked quoted only when the last quoted value is 1.
     */
    private void setTenderBreakDown(String key, TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map) value.rowData.get(key)).get("adjustbreakdown");
        List<Integer> quoted = (List<Integer>) ((Map) value.rowData.get(key)).get("quoted");

        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                ((Map) p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
                if (quoted != null && quoted.size() > 0 && quoted.get(quoted.size() - 1) == 1) {
                    ((Map) p.rowData.get(key)).put("quoted", 1);
                } else {
                    ((Map) p.rowData.get(key)).put("quoted", 0);
                }
            }
        }
    }

    /**
     * The breakdown row keeps its entries as a list under description; the last entry supplies
     * both the rate and its displayed form.
     */
    private void setTenderBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get("description");

        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
                p.rowData.put("adjustnetrateexp", getBreakDValue(value.rowData, itembreakdown));
            }
        }
    }

    /**
     * hasFormula true selects the numeric rate, otherwise the rate expression is used; a null
     * source gives null.
     */
    private String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {
        if (rowData.get("hasFormula") != null && (Boolean) rowData.get("hasFormula")) {
            return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
        } else {
            return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
        }
    }

    /**
     * Handles a breakdown row (type 9). When the parent is not type 2, or there is no parent, the
     * row is parked in the breakDowns slot for this page number, where dealHeadingTenderBreakDown
     * can pick it up for later rows with the same page number. Under a type 2 parent, the parent
     * is always marked childIsRate 9, and its rate is copied only when the parent's price type and
     * quantity allow it.
     */
    private void dealTenderBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, List<User> users,
                                     Byte ptype, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum,
                                     FileCache.TenderTableData tableData) {
        if (ptype == null || ptype != 2) {
            breakDowns.set(pageNum, value);
        } else {
            Byte ppricetype = (Byte) p.rowData.get("pricetype");
            String billItemUnit = (String) p.rowData.get("unit");
            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }

            boolean isExpandAndHasQty = false;
            boolean isNeedSumBreakdown = false;
            if (p.rowData.containsKey("isExtend")
                    && (Boolean) p.rowData.get("isExtend")) {
                if (p.rowData.containsKey("hasQty")) {
                    isExpandAndHasQty = (Boolean) p.rowData.get("hasQty");
                }
                // For pricetype 1 the parent must either have a unit other than ITEM (ignoring
                // case) or, on extended rows, have hasQty set; pricetype 2 always qualifies.
                // Example: pricetype 1, unit "item", not extended, qty "3" copies the rate, while
                // qty "" does not.
                isNeedSumBreakdown = ppricetype != null && (ppricetype == 2 || ppricetype == 1)
                        && (ppricetype != 1 || !Objects.equal(billItemUnit, "ITEM") || isExpandAndHasQty);
            } else {
                // Non-extended rows test the qty text with DataUtil.isNumber instead of hasQty.
                isNeedSumBreakdown = ppricetype != null && (ppricetype == 2 || ppricetype == 1)
                        && (ppricetype != 1 || !Objects.equal(billItemUnit, "ITEM") || DataUtil.isNumber((String) p.rowData.get("qty")));
            }
            if (isNeedSumBreakdown) {
                // The priced flag is set even when the not-used check below skips copying the
                // rate.
                if (tableData.quotedInfoMap.containsKey(p.id)) {
                    tableData.quotedInfoMap.get(p.id).priced = true;
                }
                Object isNotUsedItem = p.rowData.get("isNotUsedItem");
                if (isNotUsedItem == null || !(Boolean) isNotUsedItem) {
                    setTenderBreakDown(users, p, value);
                }
            }
            p.rowData.put("childIsRate", 9);
        }
    }

    /**
     * Applies a parked breakdown to a type 2 heading row that has no childIsRate yet. The
     * breakdown must share the row's billitempid and have a non-null last entry. That entry's
     * applyUnit must equal the row unit ignoring case and not be the literal [Null]. The row must
     * be neither a summary parent nor report item type 8, must pass the pricetype 1 ITEM quantity
     * rule, and must have a quotedInfoMap entry.
     */
    private void dealHeadingTenderBreakDown(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type,
                                            TenderProjectPageIndex.PageTreeData value, List<User> users, Integer childIsRate, Byte pricetype,
                                            FileCache.TenderTableData tableData) {
        if (breakDowns.get(pageNum) != null && type == 2 && childIsRate == null) {
            TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (!Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                return;
            }
            List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
            if (breakdownList.get(breakdownList.size() - 1) == null) {
                return;
            }
            String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
            String billItemUnit = (String) value.rowData.get("unit");

            String breakdownUnitUp = null;
            String billItemUnitUp = null;
            if (breakdownUnit != null) {
                breakdownUnitUp = breakdownUnit.toUpperCase();
            }
            if (billItemUnit != null) {
                billItemUnitUp = billItemUnit.toUpperCase();
            }
            // isExtend is read only when the key exists, and hasQty is consulted only in that
            // case.
            boolean isExtend = false;
            boolean isExpandAndHasQty = false;
            if (value.rowData.containsKey("isExtend")) {
                isExtend = (Boolean) value.rowData.get("isExtend");
                if (value.rowData.containsKey("hasQty")) {
                    isExpandAndHasQty = (Boolean) value.rowData.get("hasQty");
                }
            }

            boolean sumItemParent = value.rowData.get("billitemmode") != null && (1 == (Integer) value.rowData.get("billitemmode"));
            boolean isSubItem = value.reportitemtype == 8;
            boolean notSubItemRel = !sumItemParent && !isSubItem;
            if (isExtend) {
                if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && (pricetype != 1 || !Objects.equal(billItemUnitUp, "ITEM") || isExpandAndHasQty) && notSubItemRel) {
                    tableData.quotedInfoMap.get(value.id).priced = true;
                    setTenderBreakDown(users, value, breakDowns.get(pageNum));
                }
            } else {
                if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && (pricetype != 1 || !Objects.equal(billItemUnitUp, "ITEM") || DataUtil.isNumber((String) value.rowData.get("qty"))) && notSubItemRel) {
                    tableData.quotedInfoMap.get(value.id).priced = true;
                    setTenderBreakDown(users, value, breakDowns.get(pageNum));
                }
            }

        }
    }

    /**
     * Rolls bill totals into final collection pages. For each row carrying linkSection, the map of
     * final extend id to [row id, bill extend id] pairs becomes FinalSummaryTemp objects; for
     * example {"3":[[101,1],[205,2]]} gives one temp with extend id 3 and two sub temps pointing
     * at rows 101 and 205. The sums are then pushed up the row's linkSumId chain, sharing one
     * finalColltcionSet across all final pages.
     */
    private void dealFinalTenderSection(FileCache.TenderTableData tableData, List<TenderProjectPageIndex.ElementTree> finalSumarryList,
                                        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy) {
        Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet = Sets.newHashSet();
        finalSumarryList.forEach(finalSumarry -> {
            tableData.pageDataMap.pageDatas.get(String.valueOf(finalSumarry.id)).pageDatas.forEach(pageTreeData -> {
                if (pageTreeData.rowData.containsKey("linkSection")) {
                    Map<String, List<List<Integer>>> linkSectionMap = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
                    List<FinalSummaryTemp> finalSummaryTemps = Lists.newArrayList();
                    FinalSummaryTemp finalSummaryTemp = null;
                    FinalSummarySubTemp finalSummarySubTemp = null;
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
                    TenderProjectPageIndex.PageTreeData p = pageTreeData;
                    int lastId = 0;
                    // Extended key lists are stripped from the source row and from every row on
                    // its chain, so later handling treats these rows as plain rows.
                    pageTreeData.rowData.remove("amount_extend_key");
                    // Stops when the chain ends or a row's linkSumId points back to itself.
                    while (p != null && p.id != lastId) {
                        p.rowData.remove("amount_extend_key");
                        lastId = p.id;
                        dealTenderFinalSummaryDefault(tableData, p, pageTreeData, allPageTreeDataMap, accuracy, finalSummaryTemps, finalColltcionSet);
                        p = allPageTreeDataMap.get(p.linkSumId);
                    }
                }
            });
        });
    }

    /**
     * One final extend column and the bill collection cells that feed it.
     */
    public static class FinalSummaryTemp {
        public int finalExtendId;
        public List<FinalSummarySubTemp> finalSummarySubTemps;
    }

    /**
     * One feeding cell: the bill collection row and which of its extend columns is read.
     */
    public static class FinalSummarySubTemp {
        public int billExtendId;
        public TenderProjectPageIndex.PageTreeData billCollection;
    }


    /**
     * Adds a child's rate to the parent's, treating a non-numeric parent rate as 0, and stores the
     * total formatted with the MARKUPRATE accuracy. Example: parent "0.05" plus child "0.10"
     * stores 0.15 in that format. A non-numeric child rate, including a missing one, leaves the
     * parent unchanged.
     */
    private void sumTenderAdjustnetrate(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, TenderAccuracyService.AccuracyTool accuracy) {
        String subAdjustnetrate = String.valueOf(value.rowData.get("adjustnetrate"));
        if (DataUtil.isNumeric(subAdjustnetrate)) {
            double value1 = 0.0;
            String adjustnetrate = String.valueOf(p.rowData.get("adjustnetrate"));
            if (DataUtil.isNumeric(adjustnetrate)) {
                value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
            }
            double value2 = Double.valueOf(subAdjustnetrate);
            p.rowData.put("adjustnetrate", accuracy.formatNumber(Double.valueOf(accuracy.sum(value1, value2, "MARKUPRATE")), "MARKUPRATE"));
        }
    }

    /**
     * Fills one subproject's table in a fixed order. It loads bill items and details, converts
     * page rows into row maps, applies breakdown rates in a forward pass and rolls amounts up in a
     * reverse pass. Then it settles rate item parents and fills final collection pages. Later
     * steps read values written by earlier ones, so reordering the steps changes the totals.
     */
    private void loadTenderSubProjectDataTable(Project_Query project, TenderProjectPageIndex.ElementTree elementTree, Subproject subProject, FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        String tbqProjectGUID = project.getTbqProjectGUID();
        Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        Set<Integer> deleteElementIds = Sets.newHashSet();
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        List<Integer> pageIds = Lists.newArrayList();
        Set<Integer> elementAddendumflags = Sets.newHashSet();

        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();

        List<TenderProjectPageIndex.ElementTree> finalSumarryList = Lists.newArrayList();

        // Fills the bill item and detail lists and the changed and deleted id sets in place for
        // this subproject.
        fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);
        // Indexes the loaded bill items by id into billitemMap, which the later passes reach
        // through each row's rId.
        fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable, false);


        if (details.size() > 0) {
            // Details are merged into their bill items before any row map is built.
            details.forEach(detail -> fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail));
        }


        // Without page data nothing below runs, and the table keeps its page data unchanged.
        if (tableData.pageDataMap.pageDatas != null) {

            if (elementTree != null) {
                // Collects every tree node id in pre-order, plus the final collection pages; ids
                // of non-page nodes simply find no page data in the first pass.
                elementTenderTreeToMap(elementTree, elementTreeMap, pageIds, finalSumarryList);
            }

            // First pass: each row with a matching bill item gets a fresh row map from the tool
            // and is indexed by bill item id and page id, so parents can be found on the same page
            // later. Every row, matched or not, is indexed by row id.
            pageIds.forEach(pageId -> { //第一轮
                TenderProjectPageIndex.PageData values = tableData.pageDataMap.pageDatas.get(String.valueOf(pageId));
                if (values != null && values.pageDatas != null) {
                    values.pageDatas.forEach(pageTreeData -> {
                        Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                        TenderProjectPageIndex.ColType pageColType = tableData.colTypeMap.pageDatas.get(String.valueOf(pageTreeData.pageId));
                        if (billitem != null) {

                            pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForTenderQuote(pageTreeData, billitem,
                                    elementTreeMap.get(pageId), pageColType, accuracy, tableData);
                            pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                        }

                        // Preamble rows show "-" as their amount from the start.
                        if (pageTreeData != null && pageTreeData.ispreamble) {
                            pageTreeData.rowData.put("adjustnetamount", "-");
                        }

                        allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                    });
                }
            });

            // One hundred slots indexed by page number, shared by the whole forward pass.
            List<TenderProjectPageIndex.PageTreeData> breakDowns = initBreaks();

            // Forward pass for breakdowns; it runs before summing so the rates set here feed the
            // rolled-up values.
            loopTenderElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns);

            // Shared across the whole reverse pass; holds the page of the latest row seen that has
            // a linkContinueId.
            AtomicInteger lastPageId = new AtomicInteger(0);

            // 计算汇总
            loopTenderSumElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId);

            // Rate item parents are settled after summing, because their rate totals are built
            // during it.
            initRateItemParent(tableData, allPageTreeDataMap);

            // Final collection pages are filled last, once all bill and collection totals are in
            // place.
            dealFinalTenderSection(tableData, finalSumarryList, allPageTreeDataMap, accuracy);
        }
    }

    /**
     * 初始化rateitem的父数据
     *
     * @param tableData
     * @param allPageTreeDataMap
     */
    private void initRateItemParent(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
        // For each rate item parent, looks at its used children. If any child rate is numeric, the
        // parent keeps the total made during summing. Otherwise the parent shows the shared symbol
        // when all non-blank children agree, "-" when they differ, and null when any child is
        // blank. Example: "Incl","Incl" gives "Incl"; "Incl","N/A" gives "-"; "Incl","" gives
        // null.
        Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
        Set<String> pIdSet = rateItemMapData.keySet();

        for (String pId : pIdSet) {
            Set<String> cIdSet = rateItemMapData.get(pId);
            boolean hasNumberFlag = false;
            boolean hasNullFlag = false;
            boolean symbolEqualFlag = true;
            String lastChildValue = null;
            for (String cId : cIdSet) {
                TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
                Object isNotUsedItem = cPageTreeData.rowData.get("isNotUsedItem");
                boolean notNU = (isNotUsedItem == null || !(Boolean) isNotUsedItem);
                if (!notNU) {
                    continue;
                }
                String cRate = (String) cPageTreeData.rowData.get("adjustnetrate");
                // The first used child seeds the comparison value; each later child is then
                // compared with the previous one.
                if (lastChildValue == null) {
                    lastChildValue = cRate;
                }
                if (DataUtil.isNumeric(cRate)) {
                    hasNumberFlag = true;
                    // A numeric child ends the scan, and the parent is left as summed.
                    break;
                } else if (StringUtils.isEmpty(cRate)) {
                    hasNullFlag = true;
                    continue;
                }
                symbolEqualFlag = symbolEqualFlag && cRate.equals(lastChildValue);
                lastChildValue = cRate;
            }
            if (!hasNumberFlag) {
                String symbolTmp = symbolEqualFlag ? lastChildValue : "-";

                if (hasNullFlag) {
                    symbolTmp = null;
                }

                TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
                pPageTreeData.rowData.put("adjustnetrate", symbolTmp);
                pPageTreeData.rowData.put("adjustnetrateexp", symbolTmp);
                allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
            }
        }
    }

    /**
     * Scratch state for one user column in initRateItemParentForEval, mirroring the local flags of
     * initRateItemParent.
     */
    public class MarkNoQuoed {
        boolean hasNumberFlag = false;
        boolean hasNullFlag = false;
        boolean symbolEqualFlag = true;
        String lastChildValue = null;
    }

    /**
     * Evaluation form of initRateItemParent: each row map holds one nested map per user column
     * index, and the same rules apply column by column. Non-blank, non-numeric child rates mark
     * the child quoted. When no child is numeric, the parent is marked quoted unless a child was
     * blank. tableData.userColumns must be set, and every child row needs a nested map for each
     * column.
     */
    private void initRateItemParentForEval(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
        Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
        if (null == rateItemMapData) {
            return;
        }
        Set<String> pIdSet = rateItemMapData.keySet();

        for (String pId : pIdSet) {
            Set<String> cIdSet = rateItemMapData.get(pId);
            Map<String, MarkNoQuoed> userMarks = new HashMap<>();
            for (int i = 0; i < tableData.userColumns.size(); i++) {
                // Columns with the same index share one mark.
                MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
                if (mark == null) {
                    mark = new MarkNoQuoed();
                    userMarks.put(tableData.userColumns.get(i).index, mark);
                }
                for (String cId : cIdSet) {
                    TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
                    Object adjustnetrate = ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                            .get("adjustnetrate");

                    String cRate = (String) adjustnetrate;
                    if (mark.lastChildValue == null) {
                        mark.lastChildValue = cRate;
                    }
                    if (DataUtil.isNumeric(cRate)) {
                        mark.hasNumberFlag = true;
                        // A numeric child stops the scan for this column only; other columns still
                        // see every child.
                        break;
                    } else if (StringUtils.isEmpty(cRate)) {
                        mark.hasNullFlag = true;
                        continue;
                    }
                    ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("quoted", 1);
                    mark.symbolEqualFlag = mark.symbolEqualFlag && cRate.equals(mark.lastChildValue);
                    mark.lastChildValue = cRate;
                }
            }
            for (int i = 0; i < tableData.userColumns.size(); i++) {
                MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
                if (!mark.hasNumberFlag) {
                    String symbolTmp = mark.symbolEqualFlag ? mark.lastChildValue : "-";
                    TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
                    if (mark.hasNullFlag) {
                        symbolTmp = null;
                    } else {
                        ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("quoted", 1);
                    }
                    ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("adjustnetrate", symbolTmp);
                    ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("adjustnetrateexp", symbolTmp);
                    allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
                }
            }
        }
    }

    /**
     * One slot per page number from 0 to 99; a page number of 100 or more fails on set or get.
     */
    private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
        List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
        for (int i = 0; i < 100; i++) {
            breakDowns.add(null);
        }
        return breakDowns;
    }

    /**
     * Forward depth-first walk, so a breakdown row parked during it is seen by later rows with the
     * same page number.
     */
    private void loopTenderElementTree(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, List<TenderProjectPageIndex.PageTreeData> breakDowns) {
        if (elementTree.isPage) {
            dealTenderBillItem(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns);
        } else if (elementTree.children != null) {
            elementTree.children.forEach(child -> {
                loopTenderElementTree(child, tableData, billitemMap, pageTreeDataMap, breakDowns);
            });
        }
    }

    /**
     * Children are walked last to first and dealTenderSumBillItem walks rows last to first, so the
     * whole tree is visited in exact reverse order and lastPageId reflects continued pages already
     * passed.
     */
    private void loopTenderSumElementTree(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
        if (elementTree.isPage) {
            dealTenderSumBillItem(elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId);
        } else if (elementTree.children != null) {
            for (int i = elementTree.children.size() - 1; i >= 0; i--) {
                TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
                loopTenderSumElementTree(child, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId);
            }
        }
    }

    /**
     * Preamble rows are summed by the tool on their own and the method returns. Otherwise the
     * row's amount is added into p and into p's collection row. The first time either target is
     * seen in the final pass, its amount_extend_key is removed, it joins finalColltcionSet and the
     * tool is told false; later visits pass true.
     */
    private void dealTenderFinalSummaryDefault(FileCache.TenderTableData tableData, TenderProjectPageIndex.PageTreeData p,
                                               TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer,
            TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy,
                                               List<FinalSummaryTemp> finalSummaryTemps, Set<TenderProjectPageIndex.PageTreeData> finalColltcionSet) {
        if (null != pageTreeData && pageTreeData.ispreamble) {
            fileCacheServiceTool.sumTenderFinalSummaryPreamble(pageTreeData.rowData, "adjustnetamount", finalSummaryTemps);
            return;
        }

        TenderProjectPageIndex.PageTreeData pp = p;
        Map<String, Object> rowData = pageTreeData.rowData;

        Map<String, Object> pRowData = pp.rowData;
        AtomicBoolean isHavePAmount = new AtomicBoolean(true);
        // 直接汇总
        if (!finalColltcionSet.contains(p)) {
            pRowData.remove("amount_extend_key");
            finalColltcionSet.add(p);
            isHavePAmount.set(false);
        }

        if (pRowData == null) {
            pRowData = Maps.newHashMap();
            pp.rowData = pRowData;
        }

        fileCacheServiceTool.sumTenderFinalSummaryAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", finalSummaryTemps, isHavePAmount.get());

        TenderProjectPageIndex.PageTreeData plinkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (plinkCollectionIdTreeData != null) {
            plinkCollectionIdTreeData.rowData.remove("amount_extend_key");
            AtomicBoolean isHaveCollectionAmount = new AtomicBoolean(true);
            pRowData = plinkCollectionIdTreeData.rowData;
            if (!finalColltcionSet.contains(plinkCollectionIdTreeData)) {
                pRowData.remove("amount_extend_key");
                isHaveCollectionAmount.set(false);
                finalColltcionSet.add(plinkCollectionIdTreeData);
            }

            fileCacheServiceTool.sumTenderSummaryCollectionAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", finalSummaryTemps, isHaveCollectionAmount.get());
        }

    }

    /**
     * Reverse pass for one page. For each row with a bill item it finds the parent row and records
     * rate items. Other typed rows have their amount added into the parent, the linked rows and
     * the collection row, then the code climbs the linkSumId chain adding the same row into each
     * ancestor.
     */
    private void dealTenderSumBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null && pageData.pageDatas != null) {
            // Rows are taken last to first.
            for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                boolean isRate;
                TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);

                boolean isExtend = pageTreeData.rowData.containsKey("isExtend");

                if (valueBillitem != null) {
                    isRate = false;
                    Object qty = pageTreeData.rowData.get("qty");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");

                    // The parent lookup first tries the same page.
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                    if (p == null) {
                        // Otherwise it picks among the parent's rows on other pages by this page's
                        // pageNum, after sorting their page ids. Example: parent rows on page ids
                        // 7 and 12 with pageNum 1 pick the row on page 12, and an out-of-range
                        // pageNum leaves p null. If the parent has no rows at all, the page held
                        // in lastPageId is tried.
                        Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                        if (pages != null && pages.size() > 0) {
                            ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                            Collections.sort(sort);

                            try {
                                // 按页序号查找父项所在页
                                p = pages.get(sort.get(pageData.pageNum));
                            } catch (Exception e) {
                                // ignore
                            }
                        } else {
                            p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                        }
                    }

                    // Rows continued onto another page record their page here for later fallbacks.
                    if (pageTreeData.linkContinueId != null) {
                        lastPageId.set(pageTreeData.pageId);
                    }

                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    if (p != null) {
                        Byte ptype = (Byte) p.rowData.get("type");

                        Object isNotUsedItem = p.rowData.get("isNotUsedItem");
                        boolean notNU = (isNotUsedItem == null || !(Boolean) isNotUsedItem);
                        // Only a used parent of type 2 becomes this row's linkSumId.
                        if (ptype != null && ptype == 2 && notNU) {
                            pageTreeData.linkSumId = p.id;

                            if (type != null) {
                                // Type 3 rows are rate items. Each is registered under the parent
                                // in rateItemMap, takes the parent's qty for the amount sum, marks
                                // the parent priced and adds its rate to the parent's rate.
                                if (type == 3) {
                                    if (java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))) {
                                        Set<String> ids = new HashSet<>();
                                        tableData.rateItemMap.put(p.id.toString(), ids);
                                    }
                                    tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                                    qty = p.rowData.get("qty");

                                    isRate = true;

                                    BillItemQuotedInfo pNode = tableData.quotedInfoMap.get(p.id);
                                    if (pNode != null) {
                                        pNode.priced = true;
                                    }
                                    sumTenderAdjustnetrate(p, pageTreeData, accuracy);
                                }
                            }
                        }

                        // Report item type 8 rows are summed through their collection row and skip
                        // the general handling.
                        if (pageTreeData.reportitemtype == 8) {
                            setSubItemSum(pageTreeData, qty, pricetype, p, accuracy, allPageTreeDataMap, isExtend, ptype);
                            continue;
                        }
                    }

                    // Rate items are excluded here; when no parent was found, the row's existing
                    // linkSumId target is used.
                    if (!isRate && type != null) {
                        if (p == null) {
                            p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                        }
                        // Price type 7 rows are summed together with the row named by linkpaId, if
                        // any, instead of by quantity.
                        if (pricetype != null && pricetype == 7) {
                            TenderProjectPageIndex.PageTreeData linkpaData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                                linkpaData = allPageTreeDataMap.get(linkpaId);
                            }
                            fileCacheServiceTool.sumTenderpaBase(linkpaData, p != null ? p.rowData : null, pageTreeData.rowData, "adjustnetamount", accuracy, isExtend);
                        } else {
                            fileCacheServiceTool.sumTenderAdjustamountBase(qty, pricetype, p != null ? p.rowData : null, pageTreeData.rowData, accuracy,
                                    "adjustnetamount", isExtend);

                        }

                        // 暂估项的比率按百分比显示
                        boolean isPrime = false;
                        if (pricetype != null && pricetype == 7) {
                            isPrime = true;
                        }
                        dealQuotedPercent(pageTreeData, valueBillitem, accuracy, isPrime);

                        // The same row amount is also added to its linkBFId row and its collection
                        // row when they exist.
                        TenderProjectPageIndex.PageTreeData linkBFPageTreeData = allPageTreeDataMap.get(pageTreeData.linkBFId);

                        if (linkBFPageTreeData != null) {
                            fileCacheServiceTool.sumTenderAdjustamount(linkBFPageTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                        }
                        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                        if (linkCollectionIdTreeData != null) {
                            fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
                        }

                        Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                        TenderProjectPageIndex.PageTreeData lastSecond;
                        int lastId = 0;
                        AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                        // Climbs from the parent upward, adding this row's amount at every node
                        // that is not type 1 or 4. Those types jump via the original row's
                        // linkSumId, and when that names the same node the lastId check ends the
                        // loop. A preamble top row with no further link shows "-", and the node
                        // below it has its link to that row cut.
                        while (p != null && p.id != lastId) {
                            lastId = p.id;
                            ptype = (Byte) p.rowData.get("type");
                            pricetype = (Byte) p.rowData.get("pricetype");
                            lastSecond = p;
                            if ((ptype != null && (ptype == 1 || ptype == 4)) && ptype != null) {
                                p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                            } else {
                                p = dealTenderLoopSum(p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                            }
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

    /**
     * Sums a report item type 8 row into its parent, its price type 7 linked row and its
     * collection row, then continues the climb from the collection row's parent. The row takes the
     * collection row's linkSumId, but pageTreeDataRef still holds the original row, so every
     * ancestor receives this row's amount rather than the collection's. Without a collection row
     * the climb is skipped.
     */
    private void setSubItemSum(TenderProjectPageIndex.PageTreeData pageTreeData, Object qty, Byte pricetype, TenderProjectPageIndex.PageTreeData p, TenderAccuracyService.AccuracyTool accuracy, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, Byte ptype) {
        fileCacheServiceTool.sumTenderAdjustamountBase(qty, pricetype, p != null ? p.rowData : null, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
        if (pricetype != null && pricetype == 7) {
            TenderProjectPageIndex.PageTreeData linkpaData = null;
            if (pageTreeData.rowData.containsKey("linkpaId")) {
                int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                linkpaData = allPageTreeDataMap.get(linkpaId);
            }
            fileCacheServiceTool.sumTenderpaBase(linkpaData, p != null ? p.rowData : null, pageTreeData.rowData, "adjustnetamount", accuracy, isExtend);
        }
        if (linkCollectionIdTreeData != null) {
            fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        }
        TenderProjectPageIndex.PageTreeData lastSecond;
        int lastId = 0;
        AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
        if (linkCollectionIdTreeData == null) {
            return;
        }
        pageTreeData.linkSumId = linkCollectionIdTreeData.linkSumId;
        pageTreeData = linkCollectionIdTreeData;
        p = allPageTreeDataMap.get(linkCollectionIdTreeData.linkSumId);
        while (p != null && p.id != lastId) {
            lastId = p.id;
            ptype = (Byte) p.rowData.get("type");
            pricetype = (Byte) p.rowData.get("pricetype");
            lastSecond = p;
            if ((ptype != null && (ptype == 1 || ptype == 4)) && ptype != null) {
                p = allPageTreeDataMap.get(pageTreeData.linkSumId);
            } else {
                p = dealTenderLoopSum(p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
            }
            if (p != null && p.ispreamble && p.linkSumId == 0) {
                p.rowData.put("adjustnetamount", "-");
                p.rowData.put("linkpage", "-");
                lastSecond.linkSumId = 0;
                break;
            }
        }
    }

    /**
     * Fills adjustnetrateexp for display. Price type 7 rows not in unit % show the rate times 100
     * to 4 decimals plus "%": "0.125" becomes 12.5 formatted plus "%", and 0 shows as "0.00%"; a
     * non-numeric rate leaves the display as it was. Price type 7 rows in unit % show the rate
     * times 100 in MARKUPRATE format. Other rows show a numeric rate in MARKUPRATE format or copy
     * the text, null becoming empty.
     */
    private void dealQuotedPercent(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq valueBillitem,
                                   TenderAccuracyService.AccuracyTool accuracy, boolean isPrime) {
        if (isPrime) {
            // 暂估项单位不是%时，比率乘以100后加%显示
            if (!Objects.equal(pageTreeData.rowData.get("unit"), "%") && pageTreeData.rowData.containsKey("adjustnetrate")) {
                String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                if (DataUtil.isNumeric(adjustnetrate)) {
                    double rate = Double.valueOf(adjustnetrate) * 100;
                    pageTreeData.rowData.put("adjustnetrateexp", (rate != 0 ? TenderAccuracyService.AccuracyTool.formatNumber(Double.valueOf(rate), 4) : "0.00") + "%");
                }
            } else if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                if (DataUtil.isNumeric(adjustnetrate)) {
                    double rate = Double.valueOf(adjustnetrate) * 100;
                    pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(Double.valueOf(rate), "MARKUPRATE"));
                } else {
                    pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                }
            }
        } else {
            if (pageTreeData.rowData.containsKey("adjustnetrate")) {
                String adjustnetrate = (String) pageTreeData.rowData.get("adjustnetrate");
                if (DataUtil.isNumeric(adjustnetrate)) {
                    if (!DataUtil.isNumeric(String.valueOf(adjustnetrate))) {
                        pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate);

                    } else {
                        double rate = Double.valueOf(adjustnetrate);
                        pageTreeData.rowData.put("adjustnetrateexp", accuracy.formatNumber(Double.valueOf(rate), "MARKUPRATE"));
                    }
                } else {
                    pageTreeData.rowData.put("adjustnetrateexp", adjustnetrate != null ? adjustnetrate : "");
                }
            }
        }
    }

    /**
     * Adds the row into p and returns the next node to climb to. Rows whose business type is not 2
     * use the default sum and follow linkSumId. For business type 2, a node with isTownHouseSumId
     * is summed through its quantity row and follows linkSumId. Otherwise the node is summed by
     * default and the climb jumps to linkTownHouseSumId, which must then be present.
     */
    private TenderProjectPageIndex.PageTreeData dealTenderLoopSum(TenderProjectPageIndex.PageTreeData p,
                                                                  AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                                                  boolean isExtend,
                                                                  TenderAccuracyService.AccuracyTool accuracy) {
        if (p.reportBusinessType != 2) {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
            p = allPageTreeDataMap.get(p.linkSumId);
        } else {

            boolean isTownHouseSumId = p.rowData.containsKey("isTownHouseSumId");
            dealTenderHouseTown(p, pageTreeData, allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);

            if (isTownHouseSumId) {
                p = allPageTreeDataMap.get(p.linkSumId);
            } else {
                int linkTownHouseSumId = (int) p.rowData.get("linkTownHouseSumId");
                p = allPageTreeDataMap.get(linkTownHouseSumId);
            }

        }

        return p;
    }


    /**
     * The town house sum uses the row named by linkTownHouseQtyId, which must exist, and
     * optionally the final sum row from linkFinalTownHouseSumId; the row reference is passed
     * through to the tool as given.
     */
    private void dealTenderHouseTown(TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                     Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend,
                                     TenderAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = (int) p.rowData.get("linkTownHouseQtyId");
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);

            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap.get(linkFinalTownHouseSumId);
            }

            fileCacheServiceTool.sumTenderAdjustamount(linkFinalTownHouseSum != null ? linkFinalTownHouseSum.rowData : null
                    , linkQtyTreeData.rowData, p.rowData, pageTreeData, accuracy, "adjustnetamount", isExtend);

        } else {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
        }
    }

    /**
     * Adds the source row into p and into p's collection row, if it has one.
     */
    private void dealTenderDefault(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData pageTreeData, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        fileCacheServiceTool.sumTenderAdjustamount(p.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
        if (linkCollectionIdTreeData != null) {
            fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        }
    }

    /**
     * Forward pass for one page. Breakdown rows (type 9) go to dealTenderBreakDown. A type 2
     * parent with any other child except type 4 is marked childIsRate 2 and loses its breakdown
     * link. Heading rows of price type 1 or 2 may take a parked breakdown.
     */
    private void dealTenderBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Quoted_Billitem4tbq> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, List<TenderProjectPageIndex.PageTreeData> breakDowns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    // Read before this row's own handling, so a row already marked by a row
                    // processed before it does not take a heading breakdown.
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");
                    if (p != null) {
                        Byte ptype = (Byte) p.rowData.get("type");
                        if (type != null && type == 9) {
                            dealTenderBreakDown(p, pageTreeData, null, ptype, breakDowns, pageData.pageNum, tableData);
                        } else if (ptype != null && ptype == 2 && type != null && type != 4) {
                            p.rowData.put("childIsRate", 2);
                            p.rowData.remove("linkBreakdownId");
                        }

                        // Clearing a numeric parent rate when a type 3 child appears makes
                        // sumTenderAdjustnetrate start that parent from zero in the reverse pass.
                        if (ptype != null && ptype == 2 && type != null && type == 3 && DataUtil.isNumeric(p.rowData.get("adjustnetrate"))) {
                            p.rowData.put("adjustnetrate", null);
                        }
                    } else {
                        if (type != null && type == 9) {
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
     * Pre-order flattening: every node id, page or not, goes into pageIds, and final collection
     * pages are also listed for dealFinalTenderSection.
     */
    private void elementTenderTreeToMap(TenderProjectPageIndex.ElementTree elementTree, Map<Integer,
            TenderProjectPageIndex.ElementTree> elementTreeMap, List<Integer> pageIds, List<TenderProjectPageIndex.ElementTree> finalSumarryList) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            pageIds.add(elementTree.id);
            // 额外处理最终汇总页
            if (elementTree.isPage && PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                finalSumarryList.add(elementTree);
            }
            if (elementTree.children != null) {
                elementTree.children.forEach(child -> elementTenderTreeToMap(child, elementTreeMap, pageIds, finalSumarryList));
            }
        }
    }


    /**
     * The key is the project id as text. Any failure, including a non-numeric key, no logged-in
     * user or a build error, is logged and gives null.
     */
    @Override
    public FileCache getSubProjectFileFromCache(String key) {
        try {
            User user = securityService.getCurrentUser();
            return getSubProjectCache(user.getUserid(), Integer.valueOf(key));
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is user id plus project id when a user is logged in, or the bare project id
     * otherwise. The cache entry is cleared before the files are deleted, so a failed delete is
     * only logged.
     */
    @Override
    public void removeSubProjectFileFromCache(int key) {
        User user = securityService.getCurrentUser();
        String cacheKey;
        if (user != null) {
            cacheKey = user.getUserid() + String.valueOf(key);
        } else {
            cacheKey = String.valueOf(key);
        }
        FileCache cache = removeFileCache(cacheKey);
        if (cache != null) {
            try {
                fileCacheServiceTool.removeFileCache(cache);
            } catch (IOException e) {
                log.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception becomes null after its stack trace is printed.
     */
    @Override
    public FileCache getSubmissionFileFromCache(int projectId, String companyName, String name, String phone, String password) {
        try {
            return loadSubmissionFile(projectId, companyName, name, phone, password);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any exception from the PDF build becomes null after its stack trace is printed.
     */
    @Override
    public FileCache getPdfFileFromCache(int projectId) {
        try {
            return loadPdfFile(projectId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Excel export reads the cached JSON rather than live objects. Accuracy and project
     * settings are looked up, the cache is fetched or built for the current user, and the first
     * tree and table are flattened. It returns null when no cache can be built or either JSON file
     * is missing. The project must exist, since its extension object is read without a check.
     */
    @Override
    public JSONArray loadTenderExcelData(int projectId) throws Exception {
        JSONArray result = null;
        FileCache fileCache = null;

        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectId);
        Project_Query.ExtendObject extendObject = project.extendStrToObject().get();
        // Both flags compare the project's extension values with enum values and are passed down
        // with the export.
        boolean isYN = extendObject.areaType == TBQProjectAreaType.INA.getValue();
        boolean isSubTotalType = extendObject.sumType == SumarryType.YNSUBTOTAL.getValue();

        User user = securityService.getCurrentUser();
        fileCache = getSubProjectCache(user.getUserid(), projectId);
        if (fileCache == null) {
            return null;
        }
        File elementTreeFile = new File(fileCache.elementTreePath);
        File tableDataFile = new File(fileCache.tableDataPath);
        if (elementTreeFile.exists() && tableDataFile.exists()) {
            boolean isHaveAccuracy = tenderAccuracyService.isHaveAccuracy(projectId);
            String elementTreeFileString = Files.toString(elementTreeFile, Charsets.UTF_8);
            String tableDataFileString = Files.toString(tableDataFile, Charsets.UTF_8);

            List<TenderProjectPageIndex.ElementTree> elementTree = JSON.parseArray(elementTreeFileString, TenderProjectPageIndex.ElementTree.class);
            List<FileCache.TenderTableData> tableData = JSON.parseArray(tableDataFileString, FileCache.TenderTableData.class);
            if (elementTree != null && tableData != null) {
                result = convertToTenderExcelData(elementTree.get(0), tableData.get(0), accuracy, isHaveAccuracy, projectId, isYN, isSubTotalType);
            }
        }
        return result;
    }

    /**
     * 访问缓存对象，导出excel
     *
     * @param elementTree
     * @param tableData
     * @return
     */
    private JSONArray convertToTenderExcelData(TenderProjectPageIndex.ElementTree elementTree
            , FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy, boolean isHaveAccuracy, int projectId, boolean isYN, boolean isSubTotalType) {

        // Output order is the preliminary item group, then its collection group, then every other
        // group in the order first reached; each group is a JSONObject with a tables array.
        JSONArray result = new JSONArray();
        JSONArray billItemResult = new JSONArray();
        AtomicReference<JSONObject> billitemParent = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItem = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> elementCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> billCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> finalSummaryCollection = new AtomicReference<>(null);

        Set<String> treeNameSet = Sets.newHashSet();
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        // Rows the tool marks as removable others are left out of the id index that rate parent
        // settling uses just below.
        tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas != null) {
                pageData.pageDatas.forEach(pageTreeData -> {
                    if (!fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                        allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
                    }
                });
            }
        });

        // 按各用户列汇总费率项父级的比率及报价标识
        initRateItemParentForEval(tableData, allPageTreeDataMap);

        loopElementTree(billitemParent, elementTree, elementTree, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId, isYN, isSubTotalType);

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
     * Gets or creates the group in reference. On first use the group gets its name, type, an empty
     * tables array and defaults, and every call overwrites pageNo with the current page's number.
     * p is then pointed at the group so the page's table is appended to it. Example: two
     * collection pages under one element share one group holding two tables, with the second
     * page's pageNo.
     */
    private void initData(String name, int type, AtomicReference<JSONObject> p,
                          AtomicReference<JSONObject> reference, String pageNo) {
        JSONObject data = null;
        if (reference.get() == null) {
            data = new JSONObject();
            reference.set(data);
            data.put("name", name);
            data.put("type", Integer.valueOf(type));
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
     * Maps each page to an output group. Page types below 18 are routed by a fixed switch, others
     * by itemkind and reportpagekind from pagecategoryinfo, and both keys must be present.
     * Preliminary groups take the parent label, with " Collection" added for the collection group.
     * Some routes take the type from the parent node, others from the page. A page that matches no
     * route keeps the current group.
     */
    private void loopElementTree(AtomicReference<JSONObject> billitemParent, TenderProjectPageIndex.ElementTree pElementTree, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, JSONArray billItemResult, Set<String> treeNameSet, AtomicReference<JSONObject> preliminaryItem, AtomicReference<JSONObject> preliminaryItemCollection, AtomicReference<JSONObject> elementCollection, AtomicReference<JSONObject> billCollection, AtomicReference<JSONObject> finalSummaryCollection, boolean isHaveAccuracy, int projectId, boolean isYN, boolean isSubTotalType) {
        if (elementTree.isPage) {
            boolean isPreliminaryItem = false;
            if (elementTree.pageType < 18) {
                switch (elementTree.pageType) {
                    case 0:
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    case 1:
                        initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    case 2:
                    case 6:
                    case 7:
                    case 17:
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                        break;
                    case 3:
                    case 8:
                    case 9:
                        initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                        break;
                    case 4:
                    case 10:
                    case 11:
                        initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                        break;
                    case 5:
                        initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                        break;
                }
            } else {
                int itemKind = elementTree.pagecategoryinfo.get("itemkind");
                int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
                if (itemKind == 2 && reportPageKind == 1) {
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if (itemKind == 2 && (reportPageKind == 2 || reportPageKind == 3)) {
                    initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 1) {
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 2) {
                    initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 3) {
                    initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 0 || itemKind == 3) && reportPageKind == 4) {
                    initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                }
            }

            // Non-preliminary groups are added to the result once, when first reached.
            if (!isPreliminaryItem && billitemParent.get() != null) {
                if (!billItemResult.contains(billitemParent.get())) {
                    billItemResult.add(billitemParent.get());
                }
            }

            String pname = elementTree.label;
            TenderProjectPageIndex.ColType colType = tableData.colTypeMap.pageDatas.get(String.valueOf(elementTree.id));
            TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
            if (pageData != null) {
                addTenderExcelData(billitemParent.get(), colType, pageData.pageDatas, pname);
            }

        } else if (elementTree.children != null && elementTree.children.size() > 0) {
            // Entering a non-page node starts new element-level groups. The bill collection group
            // is reset only for report type 1, and the preliminary and final summary groups are
            // never reset, so all such pages in the tree merge into single groups.
            if (elementTree.reportType == 1) {
                billCollection.set(null);
            }
            elementCollection.set(null);
            billitemParent.set(null);
            elementTree.children.forEach(child -> {
                loopElementTree(billitemParent, elementTree, child, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId, isYN, isSubTotalType);
            });
        }
    }


    /**
     * Appends one table to the group, with a header description in columns and one JSON object per
     * row in datas. A table object is appended even when colType or pageDatas is null, and it then
     * stays empty.
     */
    private void addTenderExcelData(JSONObject data, TenderProjectPageIndex.ColType colType, List<TenderProjectPageIndex.PageTreeData> pageDatas, String pname) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);

        if (colType != null && pageDatas != null) {
            // Two header layers when the page has extended columns, one otherwise.
            if (colType.extendCols != null && colType.extendCols.size() > 0) {
                tData.put("colLayer", Integer.valueOf(2));
            } else {
                tData.put("colLayer", Integer.valueOf(1));
            }

            //column
            JSONArray columns = new JSONArray();
            tData.put("columns", columns);
            // colNames colModel
            String name = null;
            String value = null;

            Map<String, TenderProjectPageIndex.GroupHeader> groupHeaderMap = Maps.newHashMap();
            // Group headers are found by the name of the column they start at.
            if (colType.groupHeaders != null && colType.groupHeaders.size() > 0) {
                for (TenderProjectPageIndex.GroupHeader groupHeader : colType.groupHeaders) {
                    groupHeaderMap.put(groupHeader.startColumnName, groupHeader);
                }
            }

            TenderProjectPageIndex.GroupHeader groupHeader = null;
            int numberOfColumns = 0;

            JSONObject column = null;

            column = new JSONObject();
            columns.add(column);

            column.put("name", "unique_id");
            column.put("value", "unique");

            for (int i = 0; i < colType.colModel.size(); i++) {
                name = colType.colModel.get(i);
                value = colType.colNames.get(i);
                // The start column opens a group column with count 1, and each later column raises
                // the count until it reaches the header's numberOfColumns. The next column after
                // that closes the group and becomes a plain column. Example: a 3-column group
                // starting at qty_a takes qty_a and the next two columns, and the fourth is plain.
                if (groupHeaderMap.containsKey(name)) {
                    groupHeader = groupHeaderMap.get(name);
                    numberOfColumns = 1;
                    column = new JSONObject();
                    columns.add(column);

                    column.put("name", groupHeader.name);
                    column.put("value", groupHeader.name);
                    column.put("children", new JSONArray());
                } else {
                    if (numberOfColumns != 0) {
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
                }

                if (groupHeader != null) {
                    column.getJSONArray("children").add(value);
                    // Inside a group, an amount column records its extend code, display name and
                    // model name, and a qty column records its model name, so the two can be
                    // paired when read.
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
            // A trailing type column matches the last cell written for each row.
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

                // Fixed keys: -1 is the rate type, forced to 0 for continuation rows; -2 is the
                // bill item id; 0 is the tbq bill item id, left blank for rows linked to a
                // breakdown or whose itemType text contains 3.
                rData.put("-1", null == rowData.get("ratetype") ? Integer.valueOf(0) : rowData.get("ratetype"));
                rData.put("-2", null == rowData.get("billItemId") ? "" : rowData.get("billItemId"));

                boolean isContinue = (rowData.get("addcontinueflag") != null && (boolean) rowData.get("addcontinueflag"));
                if (isContinue) {
                    rData.put("-1", Integer.valueOf(0));
                }
                if (rowData.get("linkBreakdownId") == null
                        && (rowData.get("itemType") == null || rowData.get("itemType").toString().indexOf("3") <= -1)) {
                    rData.put("0", rowData.get("tbqBillItemId") == null ? "" : rowData.get("tbqBillItemId"));
                } else {
                    rData.put("0", "");
                }

                String colName = null;

                // Keys 1 to n follow colModel. Extended qty and amount columns read qty_ or
                // adjustnetamount_ plus the column's extend id, so an amount column mapped to 7
                // reads adjustnetamount_7. Plain amount columns read adjustnetamount, markup rate
                // columns read adjustnetrateexp, and descriptions fall back to the row map text,
                // which also sets breakdownWidth 5 on the group. Missing values become empty
                // strings.
                for (int i1 = 0; i1 < colType.colModel.size(); i1++) {
                    colName = colType.colModel.get(i1);
                    String index = String.valueOf(i1 + 1);
                    String id;
                    if (colName.toLowerCase().contains("qty") && colType.extendCols != null && colType.extendCols.size() > 0) {
                        id = String.valueOf(colType.extendCols.get(colName));
                        rData.put(index, rowData.get("qty_" + id) == null ? "" : rowData.get("qty_" + id));
                    } else if (colName.toLowerCase().contains("amount")) {
                        if (colType.extendCols != null && colType.extendCols.size() > 0) {
                            id = String.valueOf(colType.extendCols.get(colName));
                            rData.put(index, rowData.get("adjustnetamount_" + id) == null ? "" : rowData.get("adjustnetamount_" + id));
                        } else {
                            rData.put(index, rowData.get("adjustnetamount") == null ? "" : rowData.get("adjustnetamount"));
                        }
                    } else if (colName.toLowerCase().contains("description")) {
                        String desc = pageTreeData.description;
                        if (null == desc) {
                            desc = pageTreeData.rowData.get("description") == null ? "" : pageTreeData.rowData.get("description").toString();
                            data.put("breakdownWidth", 5);
                        }
                        rData.put(index, desc);
                    } else if (colName.toLowerCase().contains("markuprate")) {
                        rData.put(index, rowData.get("adjustnetrateexp") != null ? rowData.get("adjustnetrateexp") : "");
                    } else {
                        rData.put(index, rowData.get(colType.colModel.get(i1)) != null ? rowData.get(colType.colModel.get(i1)) : "");
                    }
                }
                // Key n+1 holds reportitemtype, except that type 13 rows that are not their own
                // collection row report 0; with 5 model columns this is key 6.
                rData.put(String.valueOf(colType.colModel.size() + 1), pageTreeData.id == pageTreeData.collectionId || pageTreeData.reportitemtype != 13 ? pageTreeData.reportitemtype : 0);
            });
        }
    }
}

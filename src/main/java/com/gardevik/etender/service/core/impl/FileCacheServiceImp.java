package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.sqlite.SqliteThreadLocal;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.BillItemFilterService;
import com.gardevik.etender.service.core.dto.BillItemQuotedInfo;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.gardevik.etender.service.core.version.VersionCompatibilityService;
import com.google.common.base.Charsets;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final StorageService storageService;
    private final SecurityService securityService;
    private final RemovalListener<String, FileCache> subProjectRemovalListener;
    private final RemovalListener<Integer, FileCache> projectRemovalListener;
    private final CacheLoader<String, FileCache> subProjectCacheLoader;
    private final CacheLoader<Integer, FileCache> projectCacheLoader;

    private final FileCacheServiceTool fileCacheServiceTool;

    private final BillItemManageService billItemManageService;
    private final TenderAccuracyService tenderAccuracyService;
    private final TenderPdfService tenderPdfService;
    private final TenderEvaluationConfigService tecs;
    private final BillItemFilterService billItemFilterService;
    private final VersionCompatibilityService versionCompatibilityService;
    @Autowired
    private   TenderEvaluationConfigService tenderEvaluationConfigService;
    @Autowired
    private  TenderEvaluationSortConfigService tenderEvaluationSortConfigService;
    public LoadingCache<String, FileCache> getSubProjectFileCache() {
        return subProjectFileCache;
    }

    public LoadingCache<Integer, FileCache> getProjectFileCache() {
        return projectFileCache;
    }

    private final LoadingCache<String, FileCache> subProjectFileCache;

    private final LoadingCache<Integer, FileCache> projectFileCache;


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
        subProjectCacheLoader = new CacheLoader<String, FileCache>() {
            @Override
            public FileCache load(String key) throws Exception {
                return loadSubProjectCache(key);
            }
        };

        projectCacheLoader = new CacheLoader<Integer, FileCache>() {
            @Override
            public FileCache load(Integer key) throws Exception {
                return loadProjectCache(key);
            }
        };

        subProjectFileCache = CacheIniter.createStringCache(subProjectRemovalListener, subProjectCacheLoader);
        projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);
    }

    private FileCache loadSubProjectCache(String key) throws NumberFormatException, IOException {
        try {
            User user = securityService.getCurrentUser();
            String keyStr = String.valueOf(key).replace(user.getUserid(), "");

            return loadSubProjectFileCache(Integer.valueOf(keyStr), false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    private FileCache loadProjectCache(Object key) throws NumberFormatException, IOException {
        return loadProjectFileCache(Integer.valueOf(String.valueOf(key)));
    }


    private FileCache loadEvaluationSubProjectFileCache(Project_Query project, boolean isExcel) throws IOException {

        List<TenderProjectPageIndex.ElementTree> ets = Lists.newArrayList();
        List<FileCache.TenderTableData> das = Lists.newArrayList();
        List<File> sourceList = Lists.newArrayList();

        FileCache fileCache = FileCache.createInstance();

        // 组装评标信息表格数据和标段树形菜单
        List<Subproject> subProjects = fileCacheServiceTool.loadEvaluationSubProjectsByProjectId(project.getQueryprojectid());

        TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());

        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        if (subProjects != null) {
            for (Subproject subProject : subProjects) {
                TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(subProject.getSubprojectid());
                if (tenderProjectPageIndex != null) {
                    TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
                    elementTree.subProjectId = subProject.getSubprojectid();

                    TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
                    TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;

                    FileCache.TenderTableData tableData = new FileCache.TenderTableData();
                    tableData.colTypeMap = colTypeMap;
                    tableData.pageDataMap = pageDataMap;
                    tableData.rootPageId = String.valueOf(elementTree.pageId);
                    tableData.isExcel = isExcel;

                    // 行匹配图
                    tableData.rateItemMap = Maps.newHashMap();

                    // 加载评标信息表格树形菜单和 数据
                    loadEvaluationSubProjectDataTable(project, elementTree, subProject, tableData, accuracy);
                    rateItemMapData = tableData.rateItemMap;
                    ets.add(elementTree);
                    das.add(tableData);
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
            File subProjectFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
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
            if (zipFile != null) {
                storageService.zipFile(sourceList, zipFile);
                fileCache.zipPath = zipFile.getAbsolutePath();
            }
        }

        return fileCache;
    }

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

        Map<String, Set<String>> rateItemMapData = Maps.newHashMap();
        if (subProjects != null) {
            TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(
                    project.getQueryprojectid());

            for (Subproject subProject : subProjects) {
                TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(
                        subProject.getSubprojectid());
                if (tenderProjectPageIndex != null) {
                    TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
                    elementTree.subProjectId = subProject.getSubprojectid();

                    TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
                    billItemManageService.updateTenderSubProjectTreeIndex(pageDataMap, subProject.getSubprojectid(),
                            securityService.getCurrentUser());
                    TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;

                    FileCache.TenderTableData tableData = new FileCache.TenderTableData();
                    tableData.colTypeMap = colTypeMap;
                    tableData.pageDataMap = pageDataMap;
                    tableData.rootPageId = String.valueOf(elementTree.pageId);
                    tableData.quotedInfoList = quotedInfoList;
                    // 记录当前标段已报价信息
                    tableData.quotedInfoMap = Maps.newHashMap();

                    // 行匹配图
                    tableData.rateItemMap = Maps.newHashMap();

                    // 加载清单计价文件表格树形菜单和 数据
                    loadTenderSubProjectDataTable(project, elementTree, subProject, tableData, accuracy);
                    rateItemMapData = tableData.rateItemMap;
                    ets.add(elementTree);
                    das.add(tableData);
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
                jsonFileWriter.writeObjectOnce(accuracy);
                sourceList.add(accuracyFile);
            }

            // 已报价数据缓存
            File quotedInfoFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            if (quotedInfoFile != null) {
                JsonFileWriter jsonFileWriter = new JsonFileWriter(quotedInfoFile);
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

    private void getEndTime(AtomicLong start, String flag) {
        long end = System.currentTimeMillis();
        start.set(end);
    }

    private FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone,
                                         String password) throws Exception {

        return versionCompatibilityService.loadSubmissionFile(projectID, companyName, name, phone, password);
    }

    private FileCache loadPdfFile(int projectId) throws Exception {
        String dbFilePath;
        User user = securityService.getCurrentUser();
        TenderProjectFilePageIndex bean = fileCacheServiceTool.findPDFRenderInfo(projectId);
        if (user != null && bean != null && bean.pdfRenderInfo != null
            ) {
            Resource dbFile = storageService.loadFile(bean.dbpath + File.separator + "project.db", "bqc-db-cache-dir");
            if (dbFile.exists()) {
                dbFilePath = dbFile.getFile().getAbsolutePath();
                SqliteThreadLocal.switchDb(dbFilePath);
                FileCache f = subProjectFileCache.get(user.getUserid() + String.valueOf(projectId));

                File elementTreeFile = new File(f.elementTreePath);
                File tableDataFile = new File(f.tableDataPath);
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
                        Map<Integer, String> noQuotedCollRowV = new HashMap<>();
                        // 导出前处理未报价的数据
                        noQuotedElementTree(elementTree.get(0), tableData.get(0), noQuotedCollRowV);
                        return tenderPdfService.exportPdf(bean, elementTree.get(0), tableData.get(0), tenderVersion);
                    }
                }
            }
        }
        return null;
    }

    private void noQuotedElementTree(TenderProjectPageIndex.ElementTree elementTree,
                                     FileCache.TenderTableData tableData, Map<Integer, String> noQuotedCollRowV) {
        if (elementTree.isPage) {
            dealOperateNoQuoted(elementTree, tableData, noQuotedCollRowV);
        } else if (elementTree.children != null) {
            elementTree.children.forEach(element -> noQuotedElementTree(element, tableData, noQuotedCollRowV));
        }
    }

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
        Set<String> noQuotedMark = new HashSet<>();
        String noQuotedM = "";
        TenderProjectPageIndex.PageTreeData lastPageTreeData = pageData.pageDatas.get(pageData.pageDatas.size() - 1);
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
            int flag = pageTreeData.rowData.get("flag") == null ? -1
                    : (int)pageTreeData.rowData.get("flag");
            //判断是否时其他部分未计价
            if (billItemFilterService.isOthers(flag) && billItemFilterService.isBillItem(reportitemtype)) {
                noQuotedMark = new HashSet<>();
                break;
            }
            String billItemUnit = (String)rowDatas.get("unit");

            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }

            if (billItemFilterService.isBillItem(reportitemtype)) {
                if (DataUtil.isNumeric(rowDatas.get("adjustnetamount"))) {
                    noQuotedMark = new HashSet<>();
                    break;
                } else if (null == rowDatas.get("adjustnetamount") || "".equals(
                        rowDatas.get("adjustnetamount").toString()
                )) {
                    noQuotedMark = new HashSet<>();
                    break;
                } else {
                    noQuotedM = pageTreeData.rowData.get("adjustnetamount").toString();
                    noQuotedMark.add(noQuotedM);
                }
            }
            if (noQuotedCollRowV.containsKey(pageTreeData.id)) {
                pageTreeData.rowData.put("adjustnetamount", noQuotedCollRowV.get(pageTreeData.id));
            }
        }
        operateLastRowForNoExtend(noQuotedM, lastPageTreeData, noQuotedCollRowV, noQuotedMark);
    }

    public void operateLastRowForNoExtend(String noQuotedM, TenderProjectPageIndex.PageTreeData lastPageTreeData,
                                          Map<Integer, String> noQuotedCollRowV, Set<String> noQuotedMark) {
        // 拿到续页末条数据 根据最后判断填充续页和分页末条数据
        if (null != noQuotedMark && noQuotedMark.size() == 1) {
            lastPageTreeData.rowData.put("adjustnetamount", noQuotedM);
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, noQuotedM);
        } else if (null != noQuotedMark && noQuotedMark.size() > 1) {
            lastPageTreeData.rowData.put("adjustnetamount", "-");
            noQuotedCollRowV.put(lastPageTreeData.linkSumId, "-");
        }

    }

}

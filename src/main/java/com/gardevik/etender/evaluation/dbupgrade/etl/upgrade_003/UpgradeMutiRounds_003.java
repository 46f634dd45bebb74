/*
 * Migrates one project's JSON database to the version 3 layout, with every migrated record
 * belonging to round 1. run loads the project and calls startUpgrade, which works in a fixed
 * order. It first fills a shared cache with project info, element tree, column type map, page
 * data, bill items and a table of user detail rows. It then writes the first round record, then
 * static bill data, pre-tender data, page data and per-user price tables. Last it writes column
 * settings and mark and compare-price records, then deletes four old JSON files. Each later step
 * reads cache fields an earlier step filled, and JsonDBThreadLocal.switchDb selects the project's
 * database before DAO calls.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileUtils;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.dbupgrade.JsonDbEtl;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.cols.MutiRoundColsServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.comparePrices.ComparePricesServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.ContractorQuotedServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.EvaluationProjectInfoV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mark.BillMarkServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds.MutiRoundsServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.PreTenderServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationShowColServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationShowContServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationSortConfigServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.BillItemStaticInfoV3.BillStaticData;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.StaticResourceServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectFilePageIndexV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.vm.OrderColsVMV3;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationShowColInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationShowContInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.UserColName;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BillMark_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ColInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ComparePrices_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.MutiRounds_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.OrderConfig_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.Project_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ShowCol_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.UserDetailRowData_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.UserInfo_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.User_v3;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.util.CollectionUtils;

/**
 * Every collaborator is field-injected, and the only per-run field is DIRJSON, which run reassigns
 * on each call.
 */
@JsonDbEtl(version = 3)
public class UpgradeMutiRounds_003 {

    @Autowired
    Upgrade_V3Dao.Project_v3Dao projectDaoV3;

    @Autowired
    StorageService storageService;

    @Autowired
    StaticFileHandleV3 staticFileHandleV3;

    @Autowired
    Upgrade_V3Dao.UserDetailRowData_v3Dao userDetailRowDataDaoV3;

    @Autowired
    Upgrade_V3Dao.BillItem_v3Dao oldBillItemDaoV3;

    @Autowired
    ContractorQuotedServiceV3 contractorQuotedServiceV3;

    @Autowired
    PreTenderServiceV3 preTenderServiceV3;

    @Autowired
    Upgrade_V3Dao.MutiRounds_v3Dao newMutiRoundsDaoV3;

    @Autowired
    StaticResourceServiceV3 staticResourceServiceV3;

    @Autowired
    EvaluationSortConfigServiceV3 sortConfigService;

    @Autowired
    EvaluationShowColServiceV3 showColService;

    @Autowired
    EvaluationShowContServiceV3 showContService;

    @Autowired
    MutiRoundColsServiceV3 mutiRoundColsServiceV3;

    @Autowired
    ComparePricesServiceV3 comparePricesServiceV3;

    @Autowired
    BillMarkServiceV3 billMarkServiceV3;

    @Autowired
    ComparePricesServiceV3 newComparePricesServiceV3;

    @Autowired
    Upgrade_V3Dao.BillItemLog_v3Dao billItemLogDaoV3;

    @Autowired
    JsonDBService jsonDBService;

    @Autowired
    Upgrade_V3Dao.BillMark_v3Dao evaluationConfigDaoV3;

    @Autowired
    MutiRoundsServiceV3 mutiRoundsServiceV3;

    @Autowired
    IDDao idDao;

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Root of the jsondb directory, ending in a separator. savePageDataMap appends the project's
     * db path to it, so it must be set by run before startUpgrade; startUpgrade itself does not
     * set it.
     */
    private String DIRJSON; /* 目标目录 */

    /**
     * Round id used for every record this upgrade writes; it matches the id 1 given to the first
     * round in newMutiRoundsTable.
     */
    private static final int CURRENT_ROUND = 1;
    /**
     * Fallback columns for round 1 when the project has no stored ShowCol infos; each becomes a
     * shown column in this order.
     */
    private static final String[] defaultColName = new String[] {"Trade Code", "Element Code", "Qty", "Unit", "Remarks"};

    /**
     * 多轮内容升级
     *
     * @param projectId 工程index
     */
    public boolean run(int projectId) throws Exception {
        // json文件根目录
        DIRJSON = ServerConfiguration.getInstance().getEtenderDir() + File.separator + "jsondb" + File.separator;
        Project_v3 projectV3 = projectDaoV3.findOne(projectId);

        // Only returns true when every step finishes; any failure is printed, logged with the db
        // path and rethrown unchanged, so the caller sees the original exception.
        try {
            long startTime = System.currentTimeMillis();
            startUpgrade(projectV3);
            long endTime = System.currentTimeMillis();
            log.info("工程" + projectId + ":" + projectV3.getDbPath() + "工程升级完成,耗费时长" + (endTime - startTime) + "ms");
            return true;
        } catch (Exception ne) {
            ne.printStackTrace();
            log.info("工程:" + projectV3 + "多轮升级失败,dbpath:" + projectV3.getDbPath());
            throw ne;
        }
    }

    /**
     * Looks the file up in the project's file directory; storageService returns null for a missing
     * file, and then nothing is deleted.
     */
    public void deleteProjectFile(String fileName, int projectId) throws IOException {
        Resource resource = storageService.loadFile(fileName, staticFileHandleV3.getProjectFilePath(projectId));
        // 文件不存在时无需删除
        if (resource != null) {
            staticFileHandleV3.deleteFile(resource.getFile());
        }
    }

    /**
     * 工程升级主方法
     *
     * @param projectV3
     * @throws IOException
     * @throws NullPointerException
     */
    public void startUpgrade(Project_v3 projectV3) throws IOException, NullPointerException {
        // The single cache object threaded through all four steps below; reordering them would let
        // a step read cache fields that are not yet filled.
        EvaluationCacheV3.EvaluationFileBeanCache cache = EvaluationCacheV3.instanceEvaluation();
        /* 1.关联cache数据 */
        assembleContextCache(cache, projectV3);
        /* 2.创建第一轮 */
        newMutiRoundsTable(projectV3);
        /* 3.升级静态文件数据 */
        upgradeStaticResourceFile(cache, projectV3);
        /* 4.升级功能具体表 */
        upgradeFunctionTables(projectV3);
    }

    /**
     * 升级静态数据
     *
     * @param cache
     * @param projectV3
     * @throws IOException
     */
    public void upgradeStaticResourceFile(EvaluationCacheV3.EvaluationFileBeanCache cache, Project_v3 projectV3) throws IOException {
        // 清单数据表
        upgradeStaticTable(cache);
        // 用户和用户份数据表
        upgradePteAndUserTable(cache, projectV3);
        //树形结构数据
        staticResourceServiceV3.saveTreeNode(cache.elementTree, cache.projectV3.getId());
    }

    /**
     * Flattens every PageTreeData of every page in cache.pageDataMap into cache.billStaticDatas,
     * one BillStaticData.addOne call per tree row, then saves the static file. The list is reset
     * first, so each call starts empty.
     */
    private void upgradeStaticTable(EvaluationCacheV3.EvaluationFileBeanCache cache) {
        // 创建新的staticdata [[],[],[]] ,类似于 detaildata
        cache.billStaticDatas= new ArrayList<>();
        // A null pageDataMap or an empty pageDatas map skips the loop, but an empty list is still
        // saved below.
        if (cache.pageDataMap != null && !org.springframework.util.CollectionUtils.isEmpty(cache.pageDataMap.pageDatas) && cache.pageDataMap.pageDatas.size() > 0) {
            for (TenderProjectPageIndexV3.PageData pageData : cache.pageDataMap.pageDatas.values()) {
                // List<RowData[Map]>
                List<TenderProjectPageIndexV3.PageTreeData> pageTreeDatas = pageData.pageDatas;
                if (!org.springframework.util.CollectionUtils.isEmpty(pageTreeDatas) && pageTreeDatas.size() > 0) {
                    for (TenderProjectPageIndexV3.PageTreeData pageTreeData : pageTreeDatas) {
                        // 填充计量单位和工程量序号，因为这两个之前只存在于Map中
                        if (!CollectionUtils.isEmpty(pageTreeData.rowData)) {
                            Map<String, Object> rowData = pageTreeData.rowData;
                            // Copies unit and sn out of the row map into plain fields, with a
                            // missing or null value becoming an empty string. Example: rowData
                            // {unit="m2"} with no sn gives unit "m2" and sn "". A non-String value
                            // here would throw ClassCastException.
                            pageTreeData.unit = Objects.isNull(rowData.get("unit")) ? "" : (String) rowData.get("unit");
                            pageTreeData.sn = Objects.isNull(rowData.get("sn")) ? "" : (String) rowData.get("sn");
                        }
                        BillStaticData.addOne(cache.billStaticDatas, pageTreeData);
                    }
                }

            }
        }
        // Runs even when no rows were collected, so the static file is written for every project.
        staticResourceServiceV3.saveBillItemStaticFile(cache);

    }

    /**
     * 创建多轮表，填充第一轮数据
     *
     * @param projectV3
     */
    private void newMutiRoundsTable(Project_v3 projectV3) {
        // The first round takes the project's create time, order 1 and id 1. The fixed id 1 is
        // what CURRENT_ROUND refers to everywhere else.
        MutiRounds_v3 firstRound = new MutiRounds_v3();
        firstRound.setCreateTime(projectV3.getCreateTime());
        firstRound.setName("1st round");
        firstRound.setOrderId(1);
        firstRound.setLogicdelete(Boolean.FALSE);
        firstRound.setId(1);
        // Selects the project's database, keyed by the project id as a string, so the save lands
        // in that project.
        JsonDBThreadLocal.switchDb(String.valueOf(projectV3.getId()));
        newMutiRoundsDaoV3.save(firstRound);
    
        // Called after the save; the second argument 1 matches the id just given to the first
        // round.
        idDao.setCurrent("mutiRounds", 1, 3);
    }

    /**
     * 升级功能表
     * multiRounds、newComparePrices、maringData
     *
     * @param projectV3
     * @throws IOException
     */
    private void upgradeFunctionTables(Project_v3 projectV3) throws IOException {
        // 多轮json表，依赖上游升级文件orderConfig\\ShowCol\\ShowCont
        orderColsTable(projectV3);

        // 标记表
        markAndComparePriceTable(projectV3);

        // 删除旧json文件
        deleteProjectOldFiles(projectV3.getId());

    }

    /**
     * Deletes four old files from the project directory, skipping any that are absent.
     * upgradeFunctionTables calls it only after both table builders have run.
     */
    public void deleteProjectOldFiles(int projectId) throws IOException{
        deleteProjectFile("OrderConfig.json", projectId);
        deleteProjectFile("ShowCol.json", projectId);
        deleteProjectFile("ShowCont.json", projectId);
        deleteProjectFile("EvaluationConfig.json",projectId);
    }

    /**
     * 升级标记表以及比价表
     *
     * @param projectV3
     */
    private void markAndComparePriceTable(Project_v3 projectV3) throws IOException {
        // Starts from an empty mark object so that a project without markingData.json still gets a
        // mark record and a compare-price record.
        BillMark_v3 billMarkV3 = new BillMark_v3();
        Resource markingDataResource = storageService.loadFile("markingData.json", staticFileHandleV3.getProjectFilePath(projectV3.getId()));

        if (markingDataResource != null) {
            billMarkV3 = JSON.parseObject(JsonFileUtils.readJsonFile(markingDataResource.getFile()),  BillMark_v3.class);
        }

            // Selects the project's database before the mark and compare-price services write to
            // it.
            JsonDBThreadLocal.switchDb(String.valueOf(projectV3.getId()));
            // 升级标记表
            if (!Objects.isNull(billMarkV3.benchmarkInfo)){
                billMarkServiceV3.updateWithMarkingData(billMarkV3,projectV3.getId(), CURRENT_ROUND);
            } else {
                billMarkServiceV3.createOne(projectV3.getId(), CURRENT_ROUND);
            }
            // 升级新比价表
            ComparePrices_v3 comparePricesV3 = new ComparePrices_v3();
            // The display entry is converted with Boolean.valueOf. When benchmarkInfo or its
            // display entry is absent, the compare-price status defaults to true.
            if (!Objects.isNull(billMarkV3.benchmarkInfo)&& !Objects.isNull(billMarkV3.benchmarkInfo.get("display"))){
                comparePricesV3.setComparePricesStatus(Boolean.valueOf(billMarkV3.benchmarkInfo.get("display")));
            } else {
                comparePricesV3.setComparePricesStatus(Boolean.TRUE);
            }
            comparePricesServiceV3.save(comparePricesV3, projectV3.getId(), CURRENT_ROUND);



    }



    /**
     * 初始化升级多轮的cols和conts
     *
     * @param projectV3
     */
    private void orderColsTable(Project_v3 projectV3) {
        // Builds one view model for round 1 from three sources: column visibility from ShowCol,
        // order model and per-user settings from OrderConfig, and user columns from ShowCont. It
        // then saves the model through the cols service.
        OrderColsVMV3 orderColsVMV3 = new OrderColsVMV3();
        // 填充冻结列、序号列的开启关闭
        ShowCol_v3 showColV3 = showColService.findOne(projectV3.getId());
        List<ColInfo> colInfoList = Lists.newArrayList();

        // No ShowCol record, or one with no column infos, yields the five default columns, all
        // shown. Otherwise each stored column keeps its name and show flag in stored order.
        if (Objects.isNull(showColV3) || CollectionUtils.isEmpty(showColV3.showcolInfos)) {
            for (int colIndex = 0; colIndex < defaultColName.length; colIndex++) {
                ColInfo colInfo = new ColInfo();
                colInfo.show = Boolean.TRUE;
                colInfo.colName = defaultColName[colIndex];
                colInfo.mutiRoundId = CURRENT_ROUND;
                colInfoList.add(colInfo);
            }
        } else {
            List<EvaluationShowColInfo> showColInfos = showColV3.showcolInfos;
            for (EvaluationShowColInfo showColInfo : showColInfos) {
                ColInfo colInfo = new ColInfo();
                colInfo.show = showColInfo.show;
                colInfo.colName = showColInfo.colName;
                colInfo.mutiRoundId = CURRENT_ROUND;
                colInfoList.add(colInfo);
            }
        }

        orderColsVMV3.setColInfos(colInfoList);
        // 填充.userColumns={}
        OrderConfig_v3 orderConfigV3 = sortConfigService.findOne(projectV3.getId());
        // The order model is copied as is; user-specific order settings are merged per user in
        // assembleUserColumn.
        orderColsVMV3.setOrderModel(orderConfigV3.getOrderModel());
        // 用户栏
        List<ColInfo> userColumnList = Lists.newArrayList();
        // 遍历所有的投标人
        Map<String, User_v3> userInfosInProject = projectV3.userInfos;
        // userInfo is null  不进行填充
        if (!Objects.isNull(userInfosInProject) && !org.springframework.util.CollectionUtils.isEmpty(userInfosInProject)) {
            // 把所有投标人orderConfigColumn, showCont,user,外加mutiRound组装在一起
            assembleUserColumn(projectV3, orderConfigV3, userColumnList);
        }
        orderColsVMV3.setUserColumns(userColumnList);

        // 保存颗粒默认颗粒、index列之类的到cols表
        mutiRoundColsServiceV3.save(orderColsVMV3, projectV3.getId(), CURRENT_ROUND);
    }

    /**
     * Produces one user column per ShowCont entry, in ShowCont order. Each entry is enriched by
     * userId from the order config's user columns and from the project's users; a missing match
     * leaves those fields unset instead of failing.
     */
    private void assembleUserColumn(Project_v3 projectV3, OrderConfig_v3 orderConfigV3, List<ColInfo> userColumnList) {
        // 显示的用户权限集合
        // 从project中获取的user集合是email作为key
        Map<String, User_v3> userInfos = changeEmailKeyToIdKey(projectV3.userInfos); /* 以userId为key的集合 */
        List<UserColName> userColumnsList = orderConfigV3.getUserColumns();
        Map<String, UserColName> orderUserInfos = Maps.newHashMap();
        if(!CollectionUtils.isEmpty(userColumnsList)&&userColumnsList.size()!=0){
            // Maps.uniqueIndex throws IllegalArgumentException if two user columns share a userId,
            // and NullPointerException for a null userId. With no user columns the empty mutable
            // map from above is used.
            orderUserInfos = Maps.uniqueIndex(userColumnsList, user -> user.userId);
        }

        List<EvaluationShowContInfo> showContInfos = showContService.findOne(projectV3.getId());
        for (EvaluationShowContInfo showContInfo : showContInfos) {
            ColInfo colInfo = new ColInfo();
            colInfo.show = showContInfo.show;
            colInfo.userId = showContInfo.userId;
            colInfo.mutiRoundId = CURRENT_ROUND;
            // 通过userId获得userColumnsList里面的对应参数,避免因UserContinfo缺失导致的空指针异常
            UserColName orderUserInfo = orderUserInfos.get(showContInfo.userId);
            if (!Objects.isNull(orderUserInfo)) {
                // Both index and indexShowName take the order config's indexShowName value.
                colInfo.index = orderUserInfo.indexShowName;
                colInfo.indexShowName = orderUserInfo.indexShowName;
                colInfo.sumary = orderUserInfo.sumary;
                colInfo.rank = orderUserInfo.rank;

            }
            // 查找user表，补填user信息
            // 通过关联merge数据合并json字段
            User_v3 user_v3 = userInfos.get(showContInfo.userId);
            if (!Objects.isNull(user_v3)) {
                colInfo.name = user_v3.getName();
                colInfo.userName = user_v3.getName();
                colInfo.companyName = user_v3.getCompany();
                colInfo.colName = user_v3.getCompany();
                colInfo.phone = user_v3.getTel();
            }

            userColumnList.add(colInfo);
        }
    }

    /**
     * Re-keys users by userid. A null or empty input returns an empty map, and users sharing a
     * userid leave only the one seen last in iteration order.
     */
    private Map<String, User_v3> changeEmailKeyToIdKey(Map<String, User_v3> userInfos) {
        Map<String, User_v3> newUserInfos = Maps.newHashMap();
        if (!Objects.isNull(userInfos) && !org.springframework.util.CollectionUtils.isEmpty(userInfos)) {
            for (User_v3 user_v3 : userInfos.values()) {
                newUserInfos.put(user_v3.userid, user_v3);
            }
        }

        return newUserInfos;
    }

    /**
     * 装配升级依赖的基础文件（preTenders中依赖elementTree、colTypeMap和projectV3）
     *
     * @param cache
     * @param projectV3
     * @throws FileNotFoundException
     */
    public void assembleContextCache(EvaluationCacheV3.EvaluationFileBeanCache cache, Project_v3 projectV3) throws FileNotFoundException {
        // cache创建
        projectV3.setPteInfo(String.valueOf(System.currentTimeMillis()));
        // Stores the project and its id in the cache; the current time in milliseconds, as text,
        // was set as pteInfo just above.
        cache.projectV3 = projectV3;
        cache.projectId = projectV3.getId();
        // 对应原json项目信息
        EvaluationProjectInfoV3 evaluationProjectInfoV3 = new EvaluationProjectInfoV3();
        evaluationProjectInfoV3.name = projectV3.getName();
        evaluationProjectInfoV3.version = projectV3.getTenderVersion();
        evaluationProjectInfoV3.projectguid = projectV3.getGuid();
        evaluationProjectInfoV3.projectid = projectV3.getId();
        evaluationProjectInfoV3.softVersion = projectV3.getSoftVersion();
        evaluationProjectInfoV3.usergid = projectV3.getUsergid();
        evaluationProjectInfoV3.sumType = projectV3.getSumType();
        evaluationProjectInfoV3.areaType = projectV3.getAreaType();
        // Project-level info object; calculatorUserPriceTable later overwrites its user fields
        // once per user.
        cache.tenderProjectInfo = evaluationProjectInfoV3;
        // getTreeData and getColTypeData return null both for a missing file and for a read or
        // parse failure, so either case ends in the FileNotFoundException below.
        cache.elementTree = getTreeData(projectV3.getId());
        cache.colTypeMap = getColTypeData(projectV3.getId());
        cache.pageDataMap = staticFileHandleV3.getPageData(projectV3.getId());
        // 最关键的三个文件
        if (Objects.isNull(cache.elementTree) || Objects.isNull(cache.colTypeMap) || Objects.isNull(cache.pageDataMap)) {
            String message = "基础文件elementTree或colTypeMap或pageDataMap不存在";
            throw new FileNotFoundException(message);
        }
        // Bill items and user detail rows are read from the project's own database, so the switch
        // must come before these findAll calls.
        JsonDBThreadLocal.switchDb(String.valueOf(projectV3.getId()));
        // 填充清单
        // billItems 不能重复从库中出
        cache.billItems = oldBillItemDaoV3.findAll();

        // Later services read the round id from the cache rather than from CURRENT_ROUND.
        cache.mutiRoundsId = CURRENT_ROUND;
    
        List<UserDetailRowData_v3> details = userDetailRowDataDaoV3.findAll();
        // 新建表结构
        Table<Integer, String, UserDetailRowData_v3> detailTreeTable = HashBasedTable.create();
        // 依次填入具体details 和表格的index，作为key
        contractorQuotedServiceV3.parseDetailsToTable(details, detailTreeTable);
        cache.detailTreeTable = detailTreeTable;
    }

    /**
     * 获取所有currrency的userPriceBean的表
     *
     * @param cache
     * @param projectV3
     * @throws IOException
     */
    private void upgradePteAndUserTable(EvaluationCacheV3.EvaluationFileBeanCache cache, Project_v3 projectV3) throws IOException {
        // Pre-tender calculation reads the cache filled by assembleContextCache and must run
        // before the page data map is written and stored below.
        preTenderServiceV3.calculateAndSave(cache);
        savePageDataMap(cache, DIRJSON + projectV3.getDbPath());
        staticResourceServiceV3.storeBaseRowData(cache.projectV3.getId(), "pageDataMap");
        // A project without users skips the per-user price tables; the static data above is still
        // saved.
        if (!org.springframework.util.CollectionUtils.isEmpty(projectV3.userInfos) && projectV3.userInfos.size() > 0) {
            // 依次处理每个user
            long startTime = System.currentTimeMillis();
            List<User_v3> userV3s = new ArrayList<>();
            // Users are copied into a list in map iteration order so each one gets a stable index.
            // currentUserIndex is set before each calculation so the price service knows which
            // user it is working on.
            for (User_v3 user_v3 : projectV3.userInfos.values()) {
                userV3s.add(user_v3);
            }
            for (int userIndex = 0; userIndex < userV3s.size(); userIndex++) {
                cache.currentUserIndex = userIndex;
                calculatorUserPriceTable(cache, projectV3, userV3s, userIndex);
            }
            long endTime = System.currentTimeMillis();
            log.info("全部用户升级完成，耗费时间---------------" + (endTime - startTime));
        }
    }

    /**
     * 计算投标人的expression，untax，rate，subTotal
     *
     * @param cache
     * @param projectV3
     * @param userV3s
     * @param userIndex
     */
    private void calculatorUserPriceTable(EvaluationCacheV3.EvaluationFileBeanCache cache, Project_v3 projectV3, List<User_v3> userV3s, int userIndex) {
        // Overwrites the shared project info with this user's name, id, company and email, so
        // contractorQuotedServiceV3 works against the current user rather than the previous one.
        User_v3 userV3 = userV3s.get(userIndex);
        cache.tenderProjectInfo.userName = userV3.getName();
        cache.tenderProjectInfo.userId = userV3.getUserid();
        cache.tenderProjectInfo.companyName = userV3.getCompany();
        cache.tenderProjectInfo.userName = userV3.getName();
        cache.tenderProjectInfo.email = userV3.getEmail();
        // 补充用户权限
        UserInfo_v3 userInfoV3 = new UserInfo_v3();
        userInfoV3.setEmail(userV3.getEmail());
        // The update time is looked up by email; a user with no entry gets the text "null".
        userInfoV3.setUpdateTime(String.valueOf(projectV3.userInfoUpdateTimeMap.get(userV3.getEmail())));
        userInfoV3.setUserId(userV3.getUserid());
        userInfoV3.setCompany(userV3.getCompany());
        userInfoV3.setContactInfo(userV3.getContactinfo());
        userInfoV3.setName(userV3.getName());
        userInfoV3.setLogicDelete(userV3.getLogicdelete());
        userInfoV3.setTel(userV3.getTel());
        userInfoV3.setMutiRoundId(CURRENT_ROUND);
        mutiRoundsServiceV3.updateUserInfo(projectV3.getId(), cache.mutiRoundsId, userInfoV3);
        // Switches back to the project's database before querying the bill item log, after the
        // round service update.
        JsonDBThreadLocal.switchDb(String.valueOf(projectV3.getId()));
        String jxQuery;
        // Selects log records whose sourceFrom equals the user id; for user id u7 the query is
        // /.[sourceFrom='u7']. cache.others is replaced for every user, so each calculation sees
        // only its own records.
        jxQuery = String.format("/.[sourceFrom='%s']", userV3.getUserid());
        cache.others = billItemLogDaoV3.findByJxQuery(jxQuery);

        // 计算价格
        contractorQuotedServiceV3.calculateAndSave(cache);
    }

    /**
     * 读取projectId下的所有elementTree清单u文件
     *
     * @param projectId
     * @return
     */
    public TenderProjectPageIndexV3.ElementTree getTreeData(int projectId) {
        // Returns null when elementTree.json is absent or cannot be read or parsed; the exception
        // is printed and not rethrown, and assembleContextCache turns the null into a
        // FileNotFoundException.
        String targetDir = staticFileHandleV3.getProjectFilePath(projectId);
        TenderProjectPageIndexV3.ElementTree tree = null;
        try {
            Resource resource = storageService.loadFile("elementTree.json", targetDir);
            if (resource != null) {
                File elementTreeFile = resource.getFile();
                tree = TenderProjectFilePageIndexV3.elementTreeStrToObject(JsonFileUtils.readJsonFile(elementTreeFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tree;
    }

    /**
     * 读取projectId下的所有colTypeMap清单u文件
     *
     * @param projectId
     * @return
     */
    public TenderProjectPageIndexV3.ColTypeMap getColTypeData(int projectId) {
        // Same contract as getTreeData, for colTypeMap.json: null on a missing file or on any
        // failure, and no exception escapes.
        String targetDir = staticFileHandleV3.getProjectFilePath(projectId);
        TenderProjectPageIndexV3.ColTypeMap colTypeMap = null;
        try {
            Resource resource = storageService.loadFile("colTypeMap.json", targetDir);
            if (resource != null) {
                File colTypeMapMap = resource.getFile();
                colTypeMap = TenderProjectFilePageIndexV3.colTypeMapStrToObject(JsonFileUtils.readJsonFile(colTypeMapMap));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colTypeMap;
    }

    /**
     * Writes the cache's page data map to pageDataMap.json under the given directory in one write,
     * and does nothing when the map is null.
     */
    private void savePageDataMap(EvaluationCacheV3.EvaluationFileBeanCache cache, String dir) throws IOException {
        if (cache.pageDataMap != null) {
            File pageDataMap = new File(dir + File.separator + "pageDataMap" + ".json");
            JsonFileWriter jsonFileWriter = new JsonFileWriter(pageDataMap);
            jsonFileWriter.writeObjectOnce(cache.pageDataMap);
        }
    }


}

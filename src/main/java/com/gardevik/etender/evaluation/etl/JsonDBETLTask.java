/*
 * Migrates data from a legacy PostgreSQL database into the JSON-file store, one source project at
 * a time, then copies the user table, and records progress so that an interrupted run resumes
 * where it stopped. startETLTask is the entry point: it reads or creates the status file
 * etl/totalETLStatus.json and returns early when both flags are already 1, when the configured URL
 * is the "new User" marker, or when the legacy project table cannot be queried. Per-project
 * progress is kept in rows held by ETLStatusDao; these are created once from the source project
 * ids and set to 1 as each project finishes. For each project, the project record is written
 * first, which allocates its id and switches the JSON database to it; its bill items, detail rows,
 * logs, evaluation settings and index files then follow in a fixed order. A failure inside a
 * project deletes that project's JSON database and caches and rethrows, so its status stays 0 and
 * it is redone on the next run.
 */
package com.gardevik.etender.evaluation.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.evaluation.dao.ETLStatusDao;
import com.gardevik.etender.evaluation.dbupgrade.JsonDBMallocId;
import com.gardevik.etender.evaluation.domain.ETLDTO;
import com.gardevik.etender.evaluation.etl.dto.BillItemConvert;
import com.gardevik.etender.evaluation.etl.dto.ProjectConvert;
import com.gardevik.etender.evaluation.etl.dto.ResultSetDTO;
import com.gardevik.etender.evaluation.etl.dto.UserDetailConvert;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.BillItemLog_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.BillItem_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationAccuracy_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationConfig_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationShowColInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationShowContInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.OrderConfig_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.Project_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.ShowCol_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.ShowCont_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.UserDetailRowData_v0;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.User_v0;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose only fields are injected collaborators; the one piece of shared mutable state
 * it touches is the static connection DBUtil.con, which is closed at the end of a full run.
 */
@Service
@Component
public class JsonDBETLTask {
    private static final Logger log = LoggerFactory.getLogger(JsonDBETLTask.class);

    /**
     * Destination DAOs, one per v0 object type; each do...ETL step below passes its converted
     * records to the matching one.
     */
    @Autowired
    private PgSql2JsonDBDAO.BillItem_v0Dao billItemDao;
    @Autowired
    private PgSql2JsonDBDAO.BillItemLog_v0Dao billItemLogDao;
    @Autowired
    private PgSql2JsonDBDAO.EvaluationAccuracy_v0Dao evaluationAccuracyDao;
    @Autowired
    private PgSql2JsonDBDAO.EvaluationConfig_v0Dao evaluationConfigDao;
    @Autowired
    private PgSql2JsonDBDAO.ShowCont_v0Dao evaluationShowContDao;
    @Autowired
    private PgSql2JsonDBDAO.OrderConfig_v0Dao evaluationSortDao;
    @Autowired
    private PgSql2JsonDBDAO.Project_v0Dao projectDao;
    @Autowired
    private PgSql2JsonDBDAO.ShowCol_v0Dao showColDao;
    @Autowired
    private PgSql2JsonDBDAO.User_v0Dao userDao;
    @Autowired
    private PgSql2JsonDBDAO.UserDetailRowData_v0Dao userDetailDRowDataDao;

    /**
     * Holds one ETLDTO row per source project. Rows with status 0 are picked up as pending, and a
     * finished project's row is saved with status 1 and its new target project id.
     */
    @Autowired
    private ETLStatusDao eTLStatusDao;

    /**
     * Runs the per-project source queries; each returns a ResultSetDTO whose result set and
     * statement the caller must close, which every method here does in a finally block.
     */
    @Autowired
    private PGsqlDataService pGsqlDataService;
    /**
     * Opens the source connection, checks whether tables exist, runs raw queries and maps result
     * sets onto classes through populate.
     */
    @Autowired
    private DBUtil dbUtil;

    @Autowired
    private StorageService storageService;
    @Autowired
    private JsonDBService jsonDBService;
    /**
     * mallocMainId serves the main database, where the project record gets its id; mallocId serves
     * the per-project database and is called on bill items, detail rows and logs before they are
     * saved.
     */
    @Autowired
    private JsonDBMallocId.JsonDBMainMallocId mallocMainId;
    @Autowired
    private JsonDBMallocId.JsonDBProjectMallocId mallocId;
    @Autowired
    private FileCacheService fileCacheService;


    /**
     * Each of the status file's two flags, projectETLStatus and userETLStatus, is 0 for pending or
     * 1 for done. Only a run that reaches the end writes the updated flags and drops the cached
     * main database; the three early returns leave that cache alone.
     */
    public void startETLTask() throws Exception {

        File totalETLStatusFile = storageService.createFile("totalETLStatus.json", "etl" + File.separator);
        ETLJsonStatus totalEtlStatus = new ETLJsonStatus();
        JsonFileWriter jsonFileWriter = null;
        log.info(" ETL start");
        // A missing file means a first run, so both flags are written as 0 at once and the file
        // exists even if the run fails later.
        if (!totalETLStatusFile.exists()) {
            writeStatusToFile(0, 0, totalETLStatusFile, totalEtlStatus, jsonFileWriter);
        } else {
            String ETLString = JsonFileReader.readFileToString(totalETLStatusFile);
            totalEtlStatus = JSON.parseObject(ETLString, ETLJsonStatus.class);
            // A file whose content parses to null is treated like a missing one and reset to 0/0.
            if (totalEtlStatus == null) {
                totalEtlStatus = new ETLJsonStatus();
                writeStatusToFile(0, 0, totalETLStatusFile, totalEtlStatus, jsonFileWriter);
            } else if (totalEtlStatus.getProjectETLStatus() == 1 && totalEtlStatus.getUserETLStatus() == 1) {
                log.info("ETL SUCCESS ,projecctStatus:{},userStatus:{}", totalEtlStatus.getProjectETLStatus(), totalEtlStatus.getUserETLStatus());
                return;
            }
        }

        // The "new User" URL marks an installation with no legacy database; both flags are set to
        // 1 so that every later start stops at the check above.
        if(dbUtil.getUrl().equals("new User")){
            writeStatusToFile(1, 1, totalETLStatusFile, totalEtlStatus, jsonFileWriter);
            log.info("干净用户");
            return;
        }


        // Stops when the source cannot be reached; whether the flags were changed depends on the
        // kind of failure, as handled in getConnectionToPgsql.
        if (!getConnectionToPgsql(totalEtlStatus, jsonFileWriter, totalETLStatusFile))
            return;


        if (totalEtlStatus.getProjectETLStatus() == 0) {

            log.info("Start Init project Status Json，Date:{}   + totalEtlStatus.getProjectETLStatus():{}", new Date() , totalEtlStatus.getProjectETLStatus());
            startETLProject(totalEtlStatus);
        }
        // The flag comes from the status rows rather than from startETLProject: it becomes 1 only
        // when no row is still 0. If there was no t_project_query table, no rows exist and the
        // flag becomes 1. If a project failed, the exception has already left this method and the
        // flag stays 0.
        if (getStatuIsFalse().isEmpty()) {

            totalEtlStatus.setProjectETLStatus(1);
        }
        // A failed user copy removes every user saved so far, so the next run, which still sees
        // flag 0, starts from an empty user store.
        if (totalEtlStatus.getUserETLStatus() == 0) {
            if(transfromUserTable()){
                totalEtlStatus.setUserETLStatus(1);
            }else{
                userDao.deleteAll();
            }
        }
        // The static connection is closed before the flags are written; the next run opens a new
        // one in getConnectionToPgsql.
        if (DBUtil.con != null) {
            DBUtil.con.close();
        }
        // Both flags are written together, including a 0 left by a partial run, so the next start
        // resumes unfinished work and skips finished work.
        jsonFileWriter = new JsonFileWriter(totalETLStatusFile);
        jsonFileWriter.writeObjectOnce(totalEtlStatus);
        jsonDBService.deleteDBCache(JsonDBService.MAIN_DB, JsonDBService.CURRENT_VERSION);//工程由版本0的库写入, 丢掉缓存的当前版本主库
        log.info("projectETL:{}, userETL:{}", totalEtlStatus.getProjectETLStatus(), totalEtlStatus.getUserETLStatus());
    }

    /**
     * Sets both flags on the given status object and writes it out through a new writer. The
     * jsonFileWriter argument is only reassigned locally, so the caller's variable stays as it
     * was.
     */
    public void writeStatusToFile(int projectStatus, int userStatus, File totalETLStatusFile, ETLJsonStatus totalEtlStatus, JsonFileWriter jsonFileWriter) throws IOException {
        totalEtlStatus.setProjectETLStatus(projectStatus);
        totalEtlStatus.setUserETLStatus(userStatus);
        jsonFileWriter = new JsonFileWriter(totalETLStatusFile);
        jsonFileWriter.writeObjectOnce(totalEtlStatus);
    }

    /**
     * Returns true only if the connection opens and t_project_query can be queried. PSQLException
     * is a subclass of SQLException, so it must be caught first. The code treats it as the legacy
     * table being absent and sets both flags to 1, so the ETL is never tried again. Driver errors,
     * other SQL errors and unexpected errors return false without touching the file, which leaves
     * the flags at 0 for a retry on the next start.
     */
    public boolean getConnectionToPgsql(ETLJsonStatus totalEtlStatus, JsonFileWriter jsonFileWriter, File totalETLStatusFile) throws IOException {
        try {
            dbUtil.getConnection();
            dbUtil.getPGsqlResultSet("select * from t_project_query");
            return true;
        } catch (ClassNotFoundException e) {
            log.info("加载驱动失败");
        } catch (PSQLException e) {
            e.printStackTrace();
            writeStatusToFile(1, 1, totalETLStatusFile, totalEtlStatus, jsonFileWriter);
            log.info("无旧pgsql表不需要进行etl");
            return false;
        } catch (SQLException e) {
            log.info("连接失败");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If status rows already exist, only those still at 0 are processed, and when there are none
     * the project flag is set to 1 directly. With no rows yet, InitStatusTable creates them and
     * all of them are processed.
     */
    private void startETLProject(ETLJsonStatus totalEtlStatus) throws Exception {
        List<ETLDTO> projects;

        if (eTLStatusDao.findAll() != null && !eTLStatusDao.findAll().isEmpty()) {
            log.info("eTLStatusDao.findAll()");
            List<ETLDTO> statusIsFalseProject = getStatuIsFalse();
            if (statusIsFalseProject.isEmpty()) {
                totalEtlStatus.setProjectETLStatus(1);
                return;
            } else {
                doProjectTransform(statusIsFalseProject);
            }

        } else {
            projects = InitStatusTable();
            doProjectTransform(projects);
        }
    }

    /**
     * Saves the status rows before any project is migrated, so a crash mid-run leaves rows to
     * resume from. Without t_project_query it returns an empty list and saves nothing.
     */
    private List<ETLDTO> InitStatusTable() throws Exception {
        List<ETLDTO> etldtos = new ArrayList<>();
        if (!dbUtil.isTableExists("t_project_query"))
            return etldtos;
        ResultSetDTO resultSetProject = pGsqlDataService.getAllSourceProjectIdResultSet();
        try {
            etldtos = dbUtil.populate(resultSetProject.getResultSet(), ETLDTO.class);
        } finally {
            if (resultSetProject.getResultSet() != null) {
                resultSetProject.getResultSet().close();
            }
            if (resultSetProject.getStatement() != null) {
                resultSetProject.getStatement().close();
            }
        }
        eTLStatusDao.save(etldtos);
        log.info("初始化成功");
        return etldtos;
    }

    private List<ETLDTO> getStatuIsFalse() {

        return eTLStatusDao.findByStatus(0);
    }

    /**
     * Migrates projects in list order. A project counts as done only after every step below,
     * including copyFiles, has succeeded and its row is saved as 1. An exception ends the loop:
     * that project's partial data is removed and the exception propagates, while projects finished
     * earlier keep status 1.
     */
    private void doProjectTransform(List<ETLDTO> projectsETLDto) throws Exception {

        if (!projectsETLDto.isEmpty()) {
            for (ETLDTO projectETLDto : projectsETLDto) {
                List<BillItem_v0> billitems = null;
                Project_v0 projectHasETL = null;
                try {
                    projectHasETL = tansformProjectToPGsql(projectETLDto.getSourcePorjectId());
                    if (projectHasETL != null) {

                        log.info("Project:{} Start ETL,Date:{}", projectHasETL.name, new Date());
                        // The source-to-target id mapping is set on the row here but persisted
                        // only by the save after all steps succeed.
                        projectETLDto.setTargetProjectId(projectHasETL.getId());
                        billitems = doBillitemsETL(projectETLDto.getSourcePorjectId());
                        // Bill items are registered with the per-project allocator and saved here,
                        // not inside doBillitemsETL.
                        mallocId.updateMaxId(billitems);
                        billItemDao.save(billitems);
                        doDetailRowDataETL(projectETLDto.getSourcePorjectId());
                        doBillItemLogETL(projectETLDto.getSourcePorjectId());
                        doEvaluationAccuracyETL(projectETLDto.getSourcePorjectId());
                        doEvaluationConfigETL(projectETLDto.getSourcePorjectId());
                        doEvaluationShowContETL(projectETLDto.getSourcePorjectId());
                        doEvaluationSortETL(projectETLDto.getSourcePorjectId());
                        doShowColETL(projectETLDto.getSourcePorjectId());
                        copyFiles(projectETLDto.getSourcePorjectId(), projectHasETL.getId());
                        projectETLDto.setStatus(1);
                        eTLStatusDao.save(projectETLDto);
                        log.info("project:{} has ETL SUCCESS", projectHasETL.name);
                        System.gc();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // projectHasETL is non-null only after tansformProjectToPGsql has returned,
                    // that is, after the project record was saved. A failure before that point
                    // leaves nothing for deleteProject to remove.
                    if (projectHasETL != null) {
                        deleteProject(projectHasETL.getId());
                    }
                    throw e;
                }
            }
        } else {
            log.info("projects is Empty");
        }
    }

    /**
     * Every source row is converted into the same Project_v0 object. The new id is allocated
     * first, the database is then switched to that id, and only then is the record saved. The
     * per-project saves in doProjectTransform all happen after this switch.
     */
    private Project_v0 tansformProjectToPGsql(int projectId) throws Exception {

        ResultSetDTO resultSetProjectInfo = pGsqlDataService.getProjectResultSetByProjectId(projectId);
        Project_v0 subProject = new Project_v0();
        try {
            while (resultSetProjectInfo.getResultSet().next()) {
                ProjectConvert.convert(subProject, resultSetProjectInfo.getResultSet(), pGsqlDataService);
            }
        } finally {
            if (resultSetProjectInfo.getResultSet() != null) {
                resultSetProjectInfo.getResultSet().close();
            }
            if (resultSetProjectInfo.getStatement() != null) {
                resultSetProjectInfo.getStatement().close();
            }
        }
        mallocMainId.updateMaxId(subProject);//设置最大id
        JsonDBThreadLocal.switchDb(String.valueOf(subProject.getId()));//切换数据库
        projectDao.save(subProject);
        return subProject;
    }

    /**
     * Copies the whole user table; telephone is aliased to tel so that the column names line up
     * with User_v0 for populate. Mapping or SQL errors return false, which makes the caller delete
     * saved users; other exceptions leave startETLTask with the user flag still 0.
     */
    private boolean transfromUserTable() throws Exception {
        ResultSetDTO resultSetUser = dbUtil.getPGsqlResultSet("select userid, email, name, company, telephone as tel, contactinfo, logicdelete from t_user");
        try {
            List<User_v0> userList = dbUtil.populate(resultSetUser.getResultSet(),User_v0.class);
            userDao.save(userList);
        } catch (InstantiationException | IllegalAccessException | SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (resultSetUser.getResultSet() != null) {
                resultSetUser.getResultSet().close();
            }
            if (resultSetUser.getStatement() != null) {
                resultSetUser.getStatement().close();
            }
        }
        return true;
    }

    /**
     * Converts each bill item row with one BillItemConvert call and returns the list unsaved.
     */
    private List<BillItem_v0> doBillitemsETL(int projectId) throws Exception {

        ResultSetDTO resultSetBillItem = null;
        List<BillItem_v0> billitems;
        try {
            billitems = new ArrayList<>();
            resultSetBillItem = pGsqlDataService.getBillitemDatasByProjectId(projectId);
            while (resultSetBillItem.getResultSet().next()) {
                BillItem_v0 billitem = BillItemConvert.convert(resultSetBillItem.getResultSet());
                billitems.add(billitem);
            }
        } finally {
            if (resultSetBillItem.getResultSet() != null) {
                resultSetBillItem.getResultSet().close();
            }
            if (resultSetBillItem.getStatement() != null) {
                resultSetBillItem.getStatement().close();
            }
        }
        log.info("Billitem ETL Seccess ,Date:{}", new Date());
        return billitems;
    }

    /**
     * Detail rows get ids from mallocId.malloc and are saved only when at least one row exists.
     */
    private List<UserDetailRowData_v0> doDetailRowDataETL(int projectId) throws Exception {

        ResultSetDTO resultSetSDetailRowData = pGsqlDataService.getDetailRowDataByProjectId(projectId);
        List<UserDetailRowData_v0> userDetailRowDatas = Lists.newArrayList();
        try {
            while (resultSetSDetailRowData.getResultSet().next()) {
                UserDetailRowData_v0 userDetailRowData = UserDetailConvert.convert(resultSetSDetailRowData.getResultSet());
                userDetailRowDatas.add(userDetailRowData);
            }
        } finally {
            if (resultSetSDetailRowData.getResultSet() != null) {
                resultSetSDetailRowData.getResultSet().close();
            }
            if (resultSetSDetailRowData.getStatement() != null) {
                resultSetSDetailRowData.getStatement().close();
            }
        }
        if (!userDetailRowDatas.isEmpty()) {
            mallocId.malloc(userDetailRowDatas);
            userDetailDRowDataDao.save(userDetailRowDatas);
        }
        log.info("Detail Date ETL Seccess, Date:{}", new Date());
        return userDetailRowDatas;
    }


    /**
     * When t_billitem_log is absent the step returns null, and the project can still be marked as
     * migrated.
     */
    private List<BillItemLog_v0> doBillItemLogETL(int projectId) throws Exception {

        if (!dbUtil.isTableExists("t_billitem_log")) return null;
        ResultSetDTO resultSetBillItemLog = pGsqlDataService.getBillItemLogDataResultSet(projectId);
        List<BillItemLog_v0> billItemLogs = new ArrayList<>();
        try {
            billItemLogs = dbUtil.populate(resultSetBillItemLog.getResultSet(), BillItemLog_v0.class);
        } finally {
            if (resultSetBillItemLog.getResultSet() != null) {
                resultSetBillItemLog.getResultSet().close();
            }
            if (resultSetBillItemLog.getStatement() != null) {
                resultSetBillItemLog.getStatement().close();
            }
        }
        if (!billItemLogs.isEmpty()) {
            mallocId.malloc(billItemLogs);
            billItemLogDao.save(billItemLogs);
        }
        log.info("BillitemLog ETL Seccess , Date:{}", new Date());
        return billItemLogs;
    }

    /**
     * Column 2 of each row holds JSON text for EvaluationAccuracy_v0. With several rows only the
     * last parsed one is saved, and with none nothing is saved.
     */
    private EvaluationAccuracy_v0 doEvaluationAccuracyETL(int projectId) throws Exception {

        if (!dbUtil.isTableExists("t_tender_accuracy")) return null;
        ResultSetDTO resultSetEvaluationAccuracy = pGsqlDataService.getEvaluationAccuracyResultSetByProjectId(projectId);
        EvaluationAccuracy_v0 evaluationaccuracy = null;
        try {
            while (resultSetEvaluationAccuracy.getResultSet().next()) {
                evaluationaccuracy = JSON.parseObject(resultSetEvaluationAccuracy.getResultSet().getString(2), EvaluationAccuracy_v0.class);
            }
        } finally {
            if (resultSetEvaluationAccuracy.getResultSet() != null) {
                resultSetEvaluationAccuracy.getResultSet().close();
            }
            if (resultSetEvaluationAccuracy.getStatement() != null) {
                resultSetEvaluationAccuracy.getStatement().close();
            }
        }

        if (evaluationaccuracy != null) evaluationAccuracyDao.save(evaluationaccuracy);
        log.info("doEvaluationAccuracyETL Seccess,Date:{}", new Date());
        return evaluationaccuracy;
    }

    /**
     * Same pattern as the accuracy step: the last row's column 2 is parsed as EvaluationConfig_v0,
     * and the step is skipped when the table is missing or has no row.
     */
    private EvaluationConfig_v0 doEvaluationConfigETL(int projectId) throws Exception {

        if (!dbUtil.isTableExists("t_tender_evaluation_config")) return null;
        ResultSetDTO resultSetEvaluationConfig = pGsqlDataService.getEvaluationConfigResultSetByProjectId(projectId);
        EvaluationConfig_v0 evaluationConfig = null;
        try {
            while (resultSetEvaluationConfig.getResultSet().next()) {
                evaluationConfig = JSON.parseObject(resultSetEvaluationConfig.getResultSet().getString(2), EvaluationConfig_v0.class);
            }
        } finally {
            if (resultSetEvaluationConfig.getResultSet() != null) {
                resultSetEvaluationConfig.getResultSet().close();
            }
            if (resultSetEvaluationConfig.getStatement() != null) {
                resultSetEvaluationConfig.getStatement().close();
            }
        }

        if (evaluationConfig != null) evaluationConfigDao.save(evaluationConfig);
        log.info("doEvaluationConfigETL Seccess, Date{}", new Date());
        return evaluationConfig;
    }

    /**
     * Column 1 holds a JSON object whose "info" entry is itself JSON text, so parsing takes two
     * passes. The first pass reads the column into a string map; the second parses the "info"
     * string into the list of EvaluationShowContInfo. For example, {"info":"[...]"} yields a
     * one-key map whose value is the inner list text.
     */
    private ShowCont_v0 doEvaluationShowContETL(int projectId) throws Exception {

        if (!dbUtil.isTableExists("t_tender_evaluation_showcont")) return null;
        ResultSetDTO resultSetEvaluationShowCont = pGsqlDataService.getEvaluationShowContResultSetByProjectId(projectId);
        ShowCont_v0 showCont = null;
        try {
            while (resultSetEvaluationShowCont.getResultSet().next()) {
                showCont = new ShowCont_v0();
                Map<String, String> map = JSON.parseObject(resultSetEvaluationShowCont.getResultSet().getString(1), new TypeReference<Map<String, String>>() {
                });
                showCont.contInfos = JSON.parseObject(map.get("info"), new TypeReference<List<EvaluationShowContInfo>>() {
                });
            }
        } finally {
            if (resultSetEvaluationShowCont.getResultSet() != null) {
                resultSetEvaluationShowCont.getResultSet().close();
            }
            if (resultSetEvaluationShowCont.getStatement() != null) {
                resultSetEvaluationShowCont.getStatement().close();
            }
        }
        if (showCont != null) evaluationShowContDao.save(showCont);
        log.info("doEvaluationShowContETL Seccess, Date:{}", new Date());
        return showCont;
    }

    /**
     * Unlike the two show steps, column 1 here is parsed directly into OrderConfig_v0.
     */
    private OrderConfig_v0 doEvaluationSortETL(int projectId) throws Exception {

        if (!dbUtil.isTableExists("t_tender_evaluation_sort")) return null;
        ResultSetDTO resultSetEvaluationSort = pGsqlDataService.getEvaluationSortResultSetByProjectId(projectId);
        OrderConfig_v0 orderConfig = null;
        try {
            while (resultSetEvaluationSort.getResultSet().next()) {
                orderConfig = JSON.parseObject(resultSetEvaluationSort.getResultSet().getString(1), OrderConfig_v0.class);
            }
        } finally {
            if (resultSetEvaluationSort.getResultSet() != null) {
                resultSetEvaluationSort.getResultSet().close();
            }
            if (resultSetEvaluationSort.getStatement() != null) {
                resultSetEvaluationSort.getStatement().close();
            }
        }

        if (orderConfig != null) evaluationSortDao.save(orderConfig);
        log.info("doEvaluationSortETL Seccess ,Date:{}", new Date());
        return orderConfig;
    }

    /**
     * Uses the same two-pass parse as doEvaluationShowContETL and fills showcolInfos from the
     * "info" entry.
     */
    private ShowCol_v0 doShowColETL(int projectId) throws Exception {
        if (!dbUtil.isTableExists("t_tender_evaluation_showcol")) return null;
        ResultSetDTO resultSetShowCol = pGsqlDataService.getShowColResultSetByProjectId(projectId);
        ShowCol_v0 showCol = null;
        try {
            while (resultSetShowCol.getResultSet().next()) {
                showCol = new ShowCol_v0();
                Map<String, String> map = JSON.parseObject(resultSetShowCol.getResultSet().getString(1), new TypeReference<Map<String, String>>() {
                });
                showCol.showcolInfos = JSON.parseObject(map.get("info"), new TypeReference<List<EvaluationShowColInfo>>() {
                });
            }
        } finally {
            if (resultSetShowCol.getResultSet() != null) {
                resultSetShowCol.getResultSet().close();
            }
            if (resultSetShowCol.getStatement() != null) {
                resultSetShowCol.getStatement().close();
            }
        }

        if (showCol != null) showColDao.save(showCol);
        log.info("doShowColETL Seccess,Date:{}", new Date());
        return showCol;
    }


    /**
     * The source sub-path comes from the last row of the path query and stays empty when there is
     * none. The target sub-path is the dbPath of the project record saved earlier, so this step
     * must run after tansformProjectToPGsql.
     */
    private boolean copyFiles(int sourceProjectId, int targetProjectId) throws Exception {

        ResultSetDTO sourcePathResultSet = pGsqlDataService.getPathResultSetByProjectId(sourceProjectId);
        String sourcePath = "";
        try {
            while (sourcePathResultSet.getResultSet().next()) {
                sourcePath = sourcePathResultSet.getResultSet().getString(1);
            }
        } finally {
            if (sourcePathResultSet.getResultSet() != null) {
                sourcePathResultSet.getResultSet().close();
            }
            if (sourcePathResultSet.getStatement() != null) {
                sourcePathResultSet.getStatement().close();
            }
        }

        // For example, a source path p1 gives tender_index_file_dir/p1 and a dbPath d1 gives
        // jsondb/d1, joined with the platform separator.
        String sourceDir = "tender_index_file_dir" + File.separator + sourcePath;
        String targetDir = "jsondb" + File.separator + projectDao.findOne(targetProjectId).dbPath;

        // Each of the four files is copied only if it exists in the source directory; a missing
        // one is skipped without error.
        saveFiles(sourceDir, targetDir, "elementTree.json");
        saveFiles(sourceDir, targetDir, "colTypeMap.json");
        saveFiles(sourceDir, targetDir, "pageDataMap.json");
        saveFiles(sourceDir, targetDir, "markingData.json");
        log.info("copyFiles Seccess ,Date:{}", new Date());
        return true;
    }

    /**
     * Both files are resolved through storageService under the same file name in their own
     * directories, and the contents are copied with Guava Files.copy. A blank directory string
     * makes it return without copying.
     */
    private void saveFiles(String source, String target, String fileName) throws IOException {
        if (target.trim().equals("") || source.trim().equals("")) {
            return;
        }
        File sourceFile = storageService.createFile(fileName, source);
        if (sourceFile.exists()) {
            File targetFile = storageService.createFile(fileName, target);
            Files.copy(sourceFile, targetFile);
        }
    }


    /**
     * Removes a partly migrated project: it drops the cached data for its JSON database and its
     * file cache, then deletes its directory under jsondb. The dbPath lookup relies on the project
     * record saved by tansformProjectToPGsql.
     */
    private void deleteProject(int projectId) {
        String projectFileName = projectDao.findOne(projectId).dbPath;
        jsonDBService.deleteDBCache(projectFileName, 0);
        fileCacheService.removeSubProjectFileFromCache(projectId);//删除模型缓存信息
        deleteProjectFile(projectFileName);
    }

    /**
     * Resolves the project's directory under jsondb through storageService and deletes it
     * recursively.
     */
    private void deleteProjectFile(String fileName) {
        File projectFile = storageService.createFileDir(fileName, "jsondb" + File.separator);
        if (projectFile != null)
            deleteFile(projectFile);
    }

    private void deleteCacheFile(String fileDir) {
        File projectFile = new File(fileDir);
        if (projectFile != null)
            deleteFile(projectFile);
    }

    /**
     * Deletes children first, then removes the directory only if it is empty afterwards, so a
     * child that could not be deleted keeps its parent in place. Each deletion is logged, and a
     * failed delete raises no error.
     */
    public void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
            if (file.listFiles().length == 0) {
                log.info("删除文件夹：[{}]", file);
                file.delete();
            }
        } else {
            log.info("删除文件：[{}]", file);
            file.delete();
        }
    }


}

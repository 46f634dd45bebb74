/*
 * Starts the application in the evaluate profile against a PostgreSQL database seeded with one
 * old-format project, and checks that the startup migration into JsonDB runs only once.
 * startEvaluate points the application at a temporary data directory and the old database through
 * system properties. It then clears the cached ServerConfiguration singleton, so each start
 * re-reads them; resetSettings undoes both after the test. The first start must serve the old
 * project and write both ETL statuses as 1 to the status file. A project inserted after that must
 * not appear after the second start.
 */
package com.gardevik.etender.evaluation.etl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.EtenderApp;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.evaluation.dao.ProjectDao;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 评标模式启动时 PgsqlToJsonDBETLRunner 把旧版 PGsql 里的工程迁到 JsonDB, 状态记在 etl/totalETLStatus.json;
 * 再次启动时状态为已完成, 不再迁移. 需要 .ci/start-pg 起的 PostgreSQL (用户 etender/etender, 可建库).
 */
class PgsqlToJsonDBETLTest {

    /**
     * Base JDBC URL; sql appends the database name to it.
     */
    private static final String PG = "jdbc:postgresql://localhost:5432/";
    private static final String OLD_DB = "etender_etl_test";

    /**
     * Lists every property startEvaluate sets, so resetSettings leaves none behind for later tests
     * in the same JVM.
     */
    private static final String[] SETTINGS = {"etender.dir", "etender.pgsql.dir", "etender.pgsql.host", "etender.pgsql.port",
        "etender.db.name", "etender.pgsql.user", "etender.pgsql.password", "etender.jsondb.cipher-key"};

    /**
     * JUnit gives each test a fresh temporary directory, used as etender.dir and the storage
     * directory.
     */
    @TempDir
    Path dataDir;

    @AfterEach
    void resetSettings() throws Exception {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        // The singleton is cleared again so the next configuration read no longer sees this test's
        // directory.
        resetServerConfiguration();
    }

    @Test
    void evaluateStartMigratesTheOldProjectOnce() throws Exception {
        // The old install must exist before startup, because the migration runs while the context
        // starts.
        createOldInstall();

        // Closing the context ends the first run before the status file is read and before the
        // second start.
        try (ConfigurableApplicationContext ctx = startEvaluate()) {
            MockMvc mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) ctx).build();
            // A health statusCode of 1 shows the started application answers client API calls.
            mvc.perform(post("/etender/client/v1/api/project/health"))
                .andExpect(jsonPath("$.statusCode").value(1));
            // The migrated project keeps its old id 7 and its old name.
            mvc.perform(get("/server/api/consultants-evaluation/7/projectInfo"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.projectName").value("Old tender"));
            assertThat(ctx.getBean(ProjectDao.class).findAll()).hasSize(1);
        }
        // The status file lives under etender.dir, which is the temporary directory.
        String status = new String(Files.readAllBytes(dataDir.resolve("etl/totalETLStatus.json")), StandardCharsets.UTF_8);
        assertThat(JSON.parseObject(status).getIntValue("projectETLStatus")).isEqualTo(1);
        assertThat(JSON.parseObject(status).getIntValue("userETLStatus")).isEqualTo(1);

        // 旧库里又多了一个工程: 状态已完成, 第二次启动不再迁移
        sql(OLD_DB, "insert into t_project_query values (8, 'Second', false, 'guid-8', '2019-01-02', '" + EXTEND + "')");
        try (ConfigurableApplicationContext ctx = startEvaluate()) {
            // A single name, Old tender, proves the second start migrated nothing.
            assertThat(ctx.getBean(ProjectDao.class).findAll()).extracting("name").containsExactly("Old tender");
        }
    }

    /**
     * Shared extend JSON for both inserted projects: tender and software versions, md5, sumType
     * and areaType.
     */
    private static final String EXTEND = "{\"tenderVersion\":\"3\",\"softVersion\":\"2.1\",\"md5\":\"md5-7\",\"sumType\":0,\"areaType\":0}";

    /**
     * 旧版安装: PGsql 目录 + 一个只有一个工程的旧库 (PGsqlDataService 读的表)
     */
    private void createOldInstall() throws Exception {
        // An empty pgsql directory; etender.pgsql.dir points at it.
        Files.createDirectories(dataDir.resolve("pgsql"));
        // Connects to the etender database so the test database can be dropped and recreated. Each
        // run therefore starts with no rows left from earlier runs.
        sql("etender", "drop database if exists " + OLD_DB, "create database " + OLD_DB);
        // One chain of rows: project 7, subproject 70, element 700, bill item 7000 with a detail
        // for user u1. The supplier, user, tree index, sort and show rows all refer to the same
        // user or project. The showcont info is a JSON array stored as an escaped string.
        sql(OLD_DB,
            "create table t_project_query (queryprojectid int primary key, name varchar(255), logicdelete boolean,"
                + " tbq_project_guid varchar(64), createtime varchar(32), extend text)",
            "create table t_subproject (subprojectid int primary key, queryprojectid int, extend text)",
            "create table t_quoted_element4tbq (elementid int primary key, subprojectid int)",
            "create table t_quoted_billitem4tbq (billitemid int primary key, elementid int, tbqbillitemid int, tbqpbillitemid int,"
                + " unit varchar(32), type int, netrate varchar(32), adjustnetrate varchar(32), netamount varchar(32),"
                + " adjustnetamount varchar(32), qty varchar(32), pricetype int, remark text, itemtype int, extend text,"
                + " adjustnetrateexp varchar(64), netrateexp varchar(64), elementcode varchar(32), trade varchar(32), description text)",
            "create table t_quoted_detail4tbq (billitemid int, userid varchar(64), netrate varchar(32), netrateexp varchar(64),"
                + " netamount varchar(32), remarks text, adjustremark text, extend text)",
            "create table t_supplier_subproject (subprojectid int, email varchar(255), createtime timestamp)",
            "create table t_user (userid varchar(64), email varchar(255), name varchar(255), company varchar(255),"
                + " telephone varchar(64), contactinfo varchar(255), logicdelete boolean)",
            "create table t_tender_file_tree_index (projectid int, path varchar(255))",
            "create table t_tender_evaluation_sort (id int, config text)",
            "create table t_tender_evaluation_showcont (projectid int, showcontinfo text)",
            "insert into t_project_query values (7, 'Old tender', false, 'guid-7', '2019-01-01', '" + EXTEND + "')",
            "insert into t_subproject values (70, 7, '{\"userInfos\":{\"sub@mail.example\":{\"userid\":\"u1\",\"email\":\"sub@mail.example\",\"name\":\"Sub\"}}}')",
            "insert into t_quoted_element4tbq values (700, 70)",
            "insert into t_quoted_billitem4tbq values (7000, 700, 1, 0, 'm2', 2, '10', '10', '100', '100', '10', 0, null, 0,"
                + " null, null, null, 'E1', 'T1', 'Concrete')",
            "insert into t_quoted_detail4tbq values (7000, 'u1', '9', null, '90', null, null, null)",
            "insert into t_supplier_subproject values (70, 'sub@mail.example', '2019-01-01 10:00:00')",
            "insert into t_user values ('u1', 'sub@mail.example', 'Sub', 'Sub Ltd', '123', null, false)",
            "insert into t_tender_file_tree_index values (7, 'p7')",
            "insert into t_tender_evaluation_sort values (7, '{\"orderModel\":0,\"userColumns\":[{\"index\":\"A\","
                + "\"indexShowName\":\"A\",\"name\":\"Sub\",\"userId\":\"u1\"}]}')",
            "insert into t_tender_evaluation_showcont values (7, '{\"info\":\"[{\\\"show\\\":true,\\\"userId\\\":\\\"u1\\\"}]\"}')");
        // 旧版的招标文件索引 (工程目录树、列类型、页数据), 迁移时复制到 JsonDB 的工程目录
        Path index = Files.createDirectories(dataDir.resolve("tender_index_file_dir/p7"));
        // The tree's label matches the project name.
        Files.write(index.resolve("elementTree.json"), "{\"id\":1,\"label\":\"Old tender\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(index.resolve("colTypeMap.json"), "{\"pageDatas\":{}}".getBytes(StandardCharsets.UTF_8));
        Files.write(index.resolve("pageDataMap.json"), "{\"pageDatas\":{}}".getBytes(StandardCharsets.UTF_8));
    }

    private ConfigurableApplicationContext startEvaluate() throws Exception {
        // Every property is set before the context starts, because the beans read them during
        // startup.
        System.setProperty("etender.dir", dataDir.toString());
        System.setProperty("etender.pgsql.dir", dataDir.resolve("pgsql").toString());
        System.setProperty("etender.pgsql.host", "localhost");
        System.setProperty("etender.pgsql.port", "5432");
        System.setProperty("etender.db.name", OLD_DB);
        System.setProperty("etender.pgsql.user", "etender");
        System.setProperty("etender.pgsql.password", "etender");
        System.setProperty("etender.jsondb.cipher-key", "q2n9yY9hV0r1tq2c4Tt3sA==");
        // Clears the singleton so it picks up the etender.dir just set.
        resetServerConfiguration();
        // Port 0 lets the server take any free port, so two starts in one test don't clash;
        // storage also uses the temporary directory.
        return new SpringApplicationBuilder(EtenderApp.class)
            .profiles("evaluate")
            .run("--server.port=0", "--storage.file-dirs=" + dataDir);
    }

    private static void resetServerConfiguration() throws Exception {
        // ServerConfiguration 在第一次 getInstance 时读 etender.dir: 让它按本测试的目录重读
        Field instance = ServerConfiguration.class.getDeclaredField("instance");
        // Reflection reaches the static instance field. set(null, null) takes a null target
        // because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void sql(String db, String... statements) throws Exception {
        // Each call opens and closes its own connection as user etender. The statements run in
        // order with JDBC's default auto-commit; PostgreSQL requires this because it refuses drop
        // or create database inside a transaction.
        try (Connection con = DriverManager.getConnection(PG + db, "etender", "etender");
             Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }
}

/*
 * Boots the whole application in postgresql mode against a freshly created database and drives
 * TaskSchedulerJob by hand. The test drops and recreates the database, writes etl-data.json into a
 * temp directory, and points etender.dir there. It then clears the ServerConfiguration singleton
 * so the boot rereads the setting. After each runOneIteration call, rows and sequence values are
 * read back through a JdbcTemplate on the mainDataSource bean. The property and singleton are
 * reset after each test so later tests do not see the temp directory.
 */
package com.gardevik.etender.common.thread;

import static org.assertj.core.api.Assertions.assertThat;

import com.gardevik.etender.EtenderApp;
import com.gardevik.etender.config.ServerConfiguration;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * postgresql 模式: TaskSchedulerJob 每天跑一次 MysqlETLTask, PGsql 里还没有工程时导入 <数据目录>/etl-data.json
 * (旧版 MySQL 安装导出的数据) 并重置序列; 已有工程时不再导入. 需要 .ci/start-pg 起的 PostgreSQL.
 */
class TaskSchedulerJobTest {

    /**
     * A separate database, so dropping and recreating it on every run leaves the etender database
     * used for the admin connection untouched.
     */
    private static final String DB = "etender_pgmode_test";

    @TempDir
    Path dataDir;

    /**
     * Runs even when the test fails, so a half-configured singleton never leaks into the next
     * test.
     */
    @AfterEach
    void resetSettings() throws Exception {
        System.clearProperty("etender.dir");
        resetServerConfiguration();
    }

    @Test
    void postgresqlModeImportsEtlDataOnceAndResetsSequences() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/etender", "etender", "etender");
             Statement st = con.createStatement()) {
            // The statements run on a connection to the etender database because PostgreSQL cannot
            // drop a database that the current session is connected to.
            st.execute("drop database if exists " + DB);
            st.execute("create database " + DB);
        }
        // Nine arrays in a fixed order; the rows are linked by id: project 3, subproject 10 under
        // it, element 20 under that, bill item 30 under the element, detail 40 under the item, and
        // supplier subproject 50 under subproject 10. Positions 3, 5 and 6 are empty.
        Files.write(dataDir.resolve("etl-data.json"), ("["
            + "[{\"queryprojectid\":3,\"name\":\"Imported\",\"userid\":\"u1\",\"tbqProjectGUID\":\"g3\",\"type\":\"1\",\"logicdelete\":false}],"
            + "[{\"billitemid\":30,\"elementid\":20,\"tbqbillitemid\":1,\"tbqpbillitemid\":0,\"type\":2,\"unit\":\"m2\",\"qty\":\"5\",\"description\":\"Wall\"}],"
            + "[{\"detailid\":40,\"billitemid\":30,\"userid\":\"s1\",\"netrate\":\"2\"}],"
            + "[],"
            + "[{\"elementid\":20,\"subprojectid\":10,\"tbqelementid\":1,\"name\":\"Element\",\"type\":3}],"
            + "[],"
            + "[],"
            + "[{\"subprojectid\":10,\"queryprojectid\":3,\"tbqsubprojectid\":1,\"name\":\"Sub\",\"logicdelete\":false}],"
            + "[{\"suppliersubprojectid\":50,\"subprojectid\":10,\"userid\":\"u1\",\"email\":\"s@mail.example\",\"name\":\"Sub Co\"}]"
            + "]").getBytes(StandardCharsets.UTF_8));
        System.setProperty("etender.dir", dataDir.toString());
        // The singleton is cleared after the property is set, so the first getInstance during boot
        // sees the temp directory.
        resetServerConfiguration();

        // Port 0 lets the embedded server take any free port, and the storage directory is the
        // same temp directory that holds the ETL file.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(EtenderApp.class)
            .run("--server.port=0", "--storage.file-dirs=" + dataDir, "--apptype.type=postgresql",
                "--spring.datasource.url=jdbc:postgresql://localhost:5432/" + DB,
                "--spring.datasource.username=etender", "--spring.datasource.password=etender",
                "--spring.datasource.driver-class-name=org.postgresql.Driver")) {
            TaskSchedulerJob job = ctx.getBean(TaskSchedulerJob.class);
            job.awaitRunning(10, TimeUnit.SECONDS);// 程序启动时已启动 (每天一次, 首次在一天后)
            JdbcTemplate jdbc = new JdbcTemplate(ctx.getBean("mainDataSource", javax.sql.DataSource.class));

            // Runs one pass synchronously on this thread, so the queries below see its result
            // without waiting for the schedule.
            job.runOneIteration();
            assertThat(jdbc.queryForObject("select name from t_project_query where queryprojectid = 3", String.class)).isEqualTo("Imported");
            assertThat(jdbc.queryForObject("select count(*) from t_quoted_detail4tbq where billitemid = 30", Integer.class)).isEqualTo(1);
            assertThat(jdbc.queryForObject("select email from t_supplier_subproject where subprojectid = 10", String.class)).isEqualTo("s@mail.example");
            // 序列已越过导入的 id, 新插入的行不会撞主键
            assertThat(jdbc.queryForObject("select nextval(pg_get_serial_sequence('t_quoted_billitem4tbq', 'billitemid'))", Long.class)).isGreaterThan(30L);
            assertThat(jdbc.queryForObject("select nextval(pg_get_serial_sequence('t_project_query', 'queryprojectid'))", Long.class)).isGreaterThan(3L);

            // 库里已有工程: 第二次不再导入 (否则主键重复)
            job.runOneIteration();
            // Still one project: the second pass saw the existing project and skipped the import
            // instead of inserting its rows again.
            assertThat(jdbc.queryForObject("select count(*) from t_project_query", Integer.class)).isEqualTo(1);
        }
    }

    private static void resetServerConfiguration() throws Exception {
        // ServerConfiguration 在第一次 getInstance 时读 etender.dir: 让它按本测试的目录重读
        Field instance = ServerConfiguration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

/*
 * Builds a version 3 JsonDB on disk, boots the whole application under the evaluate profile on
 * that data directory, and checks the upgraded result. writeVersion3JsonDb uses the real
 * JsonDBService with the _v3 DAOs and domain classes. It switches the thread's current database
 * from the main one to the project and then to the round before each save, and writes the static
 * JSON files that the upgrade works on. The health endpoint and the DBInfo version are checked
 * while the context is running. The header and round files are read from disk after it has closed.
 */
package com.gardevik.etender.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.EtenderApp;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.storage.StorageProperties;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.dao.DBInfoDao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.domain.DBInfo;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * 评标模式启动时 JsonDbUpgradeRunner 把旧版本 (3) 的 JsonDB 升到最新: 升级 004 生成带差异列的表头、
 * 各轮次加上隐藏的 "Compare with Benchmark" 列, 库版本记为 4; 两个启动任务都完成后客户端健康检查为就绪.
 * 数据目录里没有旧版 PGsql (新用户), PGsql -> JsonDB 的迁移直接记为完成.
 */
class JsonDbUpgradeRunnerTest {

    /**
     * The data directory for both the hand-written version 3 databases and the booted application.
     */
    @TempDir
    Path dataDir;

    @AfterEach
    void resetSettings() throws Exception {
        System.clearProperty("etender.dir");
        System.clearProperty("etender.jsondb.cipher-key");
        resetServerConfiguration();
    }

    @Test
    void evaluateStartUpgradesAVersion3JsonDb() throws Exception {
        System.setProperty("etender.dir", dataDir.toString());
        // Set before the databases are written and left set through boot, so the writes and the
        // application's reads run under the same settings.
        System.setProperty("etender.jsondb.cipher-key", "q2n9yY9hV0r1tq2c4Tt3sA==");
        // Cleared again so that the next getInstance picks up the temp directory just set.
        resetServerConfiguration();
        writeVersion3JsonDb();

        // Port 0 lets the embedded server take any free port, and storage points at the same temp
        // directory.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(EtenderApp.class)
            .profiles("evaluate")
            .run("--server.port=0", "--storage.file-dirs=" + dataDir)) {
            MockMvc mvc = MockMvcBuilders.webAppContextSetup((WebApplicationContext) ctx).build();
            // Asserted once without polling, so this relies on the startup upgrade having
            // completed by the time run returns.
            mvc.perform(post("/etender/client/v1/api/project/health")).andExpect(jsonPath("$.statusCode").value(1));
            assertThat(ctx.getBean(DBInfoDao.class).findOne().getVersion()).isEqualTo(4);
        }
        // Read after the try block, so the files checked are the ones left once the application
        // has shut down.
        Path project = dataDir.resolve("jsondb").resolve("p5");
        TenderProjectPageIndex.ColTypeMap pteHeader = JSON.parseObject(
            new String(Files.readAllBytes(project.resolve("staticResource/pteHeader.json")), StandardCharsets.UTF_8),
            TenderProjectPageIndex.ColTypeMap.class);
        // The four original columns keep their order, and the two difference columns are appended
        // after them.
        assertThat(pteHeader.pageDatas.get("10").colModel).containsExactly("pte.rate", "pte.s", "pte.amount", "pte.remark",
            "pte.Difference", "pte.%");
        // The hidden comparison column is expected in the round's OrderCols file, which lives in
        // the round folder under the project's dbPath.
        assertThat(new String(Files.readAllBytes(project.resolve("1 round/OrderCols.json")), StandardCharsets.UTF_8))
            .contains("Compare with Benchmark");
    }

    /**
     * 版本 3 的库: 主库 (DBInfo 版本 3, 一个工程), 工程库 (第一轮), 轮次库 (列显示), 工程的静态表头文件
     */
    private void writeVersion3JsonDb() throws Exception {
        // Storage rooted at the same dataDir the application will use later.
        StorageProperties storage = new StorageProperties();
        storage.setFileDirs(Lists.newArrayList(dataDir.toString()));
        JsonDBService jsonDBService = new JsonDBService(new FileSystemStorageService(storage));
        DBInfoDao dbInfoDao = new DBInfoDao(jsonDBService);
        // findOne on a fresh directory is expected to return a record, which is then stamped with
        // version 3 and saved.
        DBInfo info = dbInfoDao.findOne();
        info.setVersion(3);
        dbInfoDao.save(info);

        JsonDBObjects_v3.Project_v3 project = new JsonDBObjects_v3.Project_v3();
        project.id = 5;
        project.dbPath = "p5";
        project.name = "V3 project";
        // Creates the project and round folders before any save.
        Files.createDirectories(dataDir.resolve("jsondb/p5/1 round"));
        new Upgrade_V3Dao.Project_v3Dao(jsonDBService).save(project);

        // Later DAO calls on this thread go to the database named by this key. The key uses the
        // project id 5, while the files checked above sit under p5, the project's dbPath.
        JsonDBThreadLocal.switchDb("5");
        JsonDBObjects_v3.MutiRounds_v3 round = new JsonDBObjects_v3.MutiRounds_v3();
        round.setId(1);
        round.setName("1st round");
        round.setOrderId(1);
        new Upgrade_V3Dao.MutiRounds_v3Dao(jsonDBService).save(round);

        // Switches to the round's database; its name matches the 1 round folder created above.
        JsonDBThreadLocal.switchDb("5/1 round");
        JsonDBObjects_v3.OrderCols_v3 cols = new JsonDBObjects_v3.OrderCols_v3();
        JsonDBObjects_v3.ColInfo qty = new JsonDBObjects_v3.ColInfo();
        qty.colName = "Qty";
        qty.show = true;
        // Links the column to round id 1, saved just before.
        qty.mutiRoundId = 1;
        cols.colInfos = Lists.newArrayList(qty);
        cols.userColumns = Lists.newArrayList();
        new Upgrade_V3Dao.OrderCols_v3Dao(jsonDBService).save(cols);

        Path p5 = dataDir.resolve("jsondb/p5");
        // Page key 10 matches the page node with id 10 in treeNode.json.
        write(p5.resolve("colTypeMap.json"), "{\"pageDatas\":{\"10\":{\"colModel\":[\"description\",\"qty\",\"unit\",\"markuprate\","
            + "\"amount\",\"remark\"],\"colNames\":[\"Description\",\"Qty\",\"Unit\",\"Rate\",\"Amount\",\"Remarks\"],\"hideCols\":[]}}}");
        // One page node, id 10 under root 1, marked isPage, so the upgrade has exactly one bill
        // page to process.
        write(p5.resolve("staticResource/treeNode.json"), "{\"id\":1,\"label\":\"Tender\",\"children\":[{\"id\":10,\"pid\":1,"
            + "\"label\":\"Bill 1\",\"isPage\":true,\"pageType\":2}]}");
        // %1$s is replaced by a prefix: with pte it yields pte.rate, pte.s, pte.amount and
        // pte.remark, with a single group header spanning all four columns.
        String header = "{\"pageDatas\":{\"10\":{\"colModel\":[\"%1$s.rate\",\"%1$s.s\",\"%1$s.amount\",\"%1$s.remark\"],"
            + "\"colNames\":[\"Rate\",\"\",\"Amount\",\"Remarks\"],\"groupHeaders\":[{\"startColumnName\":\"%1$s.rate\","
            + "\"numberOfColumns\":4,\"name\":\"%1$s\"}]}}}";
        write(p5.resolve("staticResource/pteHeader.json"), String.format(header, "pte"));
        // The second header uses the prefix (user) in the same template.
        write(p5.resolve("staticResource/conHeader.json"), String.format(header, "(user)"));
    }

    /**
     * Creates missing parent folders first, so callers can write into staticResource without
     * preparing it.
     */
    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private static void resetServerConfiguration() throws Exception {
        // ServerConfiguration 在第一次 getInstance 时读 etender.dir: 让它按本测试的目录重读
        Field instance = ServerConfiguration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}

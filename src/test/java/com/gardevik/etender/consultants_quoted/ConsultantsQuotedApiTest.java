/*
 * Drives the consultants-quoted feature end to end through MockMvc as a logged-in cloud user. A
 * Quote uploads a generated .bqd file, polls the conversion task, and finds the resulting project
 * by email. It then opens the project as a zip of JSON files, which Opened parses. Edits go
 * through the same JSON endpoints the client uses, and every check reopens the project or
 * downloads an export and reads the values back. Each Quote has a fresh email and project GUID, so
 * the tests share one application and database without seeing each other's projects.
 */
package com.gardevik.etender.consultants_quoted;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.TenderFileConvertTask;
import com.gardevik.etender.system.SystemApiTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 承包商给顾问的招标文件报价 (consultants_quoted), 经由接口: 导入 .bqd (任务轮询)、打开报价工程、填写单价与单价分析、
 * 添加/删除 others 条目、导出 .bqs 与 PDF。招标文件由 {@link SampleTender} 生成。
 */
class ConsultantsQuotedApiTest extends SystemApiTestSupport {

    /**
     * Pairs of names: at each even index is the file name the PDF code looks for, and the name
     * after it is the font file linked in its place.
     */
    private static final String[] FONTS = {"Arial.ttf", "DejaVuSans.ttf", "Arial Bold.ttf", "DejaVuSans-Bold.ttf",
            "Arial Italic.ttf", "DejaVuSans-Oblique.ttf", "Arial Bold Italic.ttf", "DejaVuSans-BoldOblique.ttf"};

    @Autowired
    private Project_QueryMapper projectMapper;

    @TempDir
    Path dir;

    /** PDF 代码读 <数据目录>/pdf_font_dir/Arial*.ttf: 链到 Debian fonts-dejavu-core 的字体 */
    @BeforeAll
    static void linkFonts() throws IOException {
        // The folder is resolved through ServerConfiguration, the same way the running application
        // resolves its data directory.
        Path fontDir = Paths.get(ServerConfiguration.getInstance().getEtenderDir(), "pdf_font_dir");
        Files.createDirectories(fontDir);
        for (int i = 0; i < FONTS.length; i += 2) {
            Path link = fontDir.resolve(FONTS[i]);
            // Files.exists follows links, so a broken link reads as missing. deleteIfExists clears
            // it first, because createSymbolicLink fails on a path that already exists.
            if (!Files.exists(link)) {
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, Paths.get("/usr/share/fonts/truetype/dejavu", FONTS[i + 1]));
            }
        }
    }

    /** 一个已登录的承包商和他导入的招标文件 */
    private final class Quote {
        /**
         * A fresh address per Quote, so selectByUserEmail finds only this Quote's projects.
         */
        final String email = newEmail();
        /**
         * Authorization header value returned by the login, attached to every request made through
         * perform.
         */
        final String bearer;
        /** 同一个招标文件: 再次 upload 是它的新版本 */
        final String projectGuid = UUID.randomUUID().toString();
        /**
         * Zero until imported fills it in from the database.
         */
        int projectId;

        Quote() throws Exception {
            bearer = cloudUserLogsIn(email, "pw-" + email);
        }

        ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
            return mockMvc.perform(request.header("Authorization", bearer));
        }

        /**
         * The file is always written with the default password, but the given password is the one
         * sent, so passing a wrong one exercises the password check. The last task state seen is
         * returned.
         */
        int upload(String password) throws Exception {
            File bqd = SampleTender.write(dir.resolve(email + ".bqd").toFile(), SampleTender.DEFAULT_PASSWORD, "Tender " + email, projectGuid);
            // The response body of the upload is the id of the conversion task.
            String taskId = perform(multipart("/server/api/tender/upload")
                    .file(new MockMultipartFile("file", "tender.bqd", "application/octet-stream", Files.readAllBytes(bqd.toPath())))
                    .param("password", password))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            int state = TenderFileConvertTask.WAITING;
            // Polls every 100 ms for at most 300 rounds, about 30 s. A state still WAITING or
            // RUNNING after that is returned as it is, and the caller's assertion then fails.
            for (int i = 0; i < 300 && (state == TenderFileConvertTask.WAITING || state == TenderFileConvertTask.RUNNING); i++) {
                Thread.sleep(100);
                // The task endpoint answers with the bare state number as text.
                state = Integer.parseInt(perform(get("/server/api/tender/task/" + taskId)).andReturn().getResponse().getContentAsString());
            }
            return state;
        }

        Quote imported() throws Exception {
            // Each call uploads again under the same GUID, so calling imported twice creates a new
            // version of the tender.
            assertThat(upload(SampleTender.DEFAULT_PASSWORD)).isEqualTo(TenderFileConvertTask.DONE);
            List<Project_Query> projects = projectMapper.selectByUserEmail(email);
            // Exactly one project must be listed even after a re-upload, which is how the test
            // that calls imported twice checks that the older version was replaced.
            assertThat(projects).hasSize(1);
            projectId = projects.get(0).getQueryprojectid();
            return this;
        }

        /** 打开报价工程 (zip 中的 json 文件), 返回 {elementTree, tableData} */
        Opened open() throws Exception {
            byte[] zip = perform(get("/server/api/project-file/consultants-quoted/" + projectId))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
            Opened opened = new Opened();
            // Entry names are ignored; each entry is recognised by the keys of the first object in
            // its JSON array.
            for (byte[] entry : unzip(zip)) {
                Object json = JSON.parse(new String(entry, StandardCharsets.UTF_8));
                // Non-array and empty entries are skipped.
                if (json instanceof JSONArray && !((JSONArray) json).isEmpty()) {
                    JSONObject first = ((JSONArray) json).getJSONObject(0);
                    if (first.containsKey("pageDataMap")) {
                        opened.tableData = first;
                    } else if (first.containsKey("subProjectId")) {
                        opened.elementTree = first;
                    }
                }
            }
            // Only the table data is required here, since every test reads rows from it.
            assertThat(opened.tableData).isNotNull();
            return opened;
        }

        /** 填写单价 (金额由服务器按工程量计算) */
        void saveRate(Opened opened, String description, String rate) throws Exception {
            // Finds the bill-page row whose top-level description matches.
            JSONObject row = opened.row(SampleTender.BILL_PAGE, description);
            JSONObject body = new JSONObject();
            body.put("rId", row.getIntValue("rId"));
            body.put("subProjectId", opened.subProjectId());
            JSONObject rowData = new JSONObject();
            // The same text is sent both as the rate value and as its expression.
            rowData.put("adjustnetrate", rate);
            rowData.put("adjustnetrateexp", rate);
            body.put("rowData", rowData);
            // The endpoint answers the literal text true on success.
            postJson("/server/api/bill-item/saveConsultantsQuoteDetail", body.toJSONString(), "true");
        }

        /** 单价分析一行的单价 (BreakDownVM.id = 清单id_行号_rate) */
        void saveBreakdown(String endpoint, Opened opened, int tbqBillItemId, int line, String rate) throws Exception {
            JSONObject body = new JSONObject();
            body.put("id", opened.tbqRow(tbqBillItemId).getIntValue("rId") + "_" + line + "_rate");
            body.put("value", rate);
            // The subproject id goes as a string here, whereas saveRate sends it as a number.
            body.put("subProjectId", String.valueOf(opened.subProjectId()));
            postJson("/server/api/bill-item/" + endpoint, body.toJSONString(), "true");
        }

        String postJson(String url, String body, String expected) throws Exception {
            String answer = perform(post(url).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            // A null expected answer skips the check, for endpoints that return data instead of
            // true.
            if (expected != null) {
                assertThat(answer).isEqualTo(expected);
            }
            return answer;
        }
    }

    private static final class Opened {
        JSONObject elementTree;
        JSONObject tableData;

        /**
         * Taken from the first object of the element tree entry.
         */
        int subProjectId() {
            return elementTree.getIntValue("subProjectId");
        }

        List<JSONObject> rows(int pageId) {
            // Path: pageDataMap, then pageDatas, then the page id as a string, then that page's
            // pageDatas row array.
            JSONArray rows = tableData.getJSONObject("pageDataMap").getJSONObject("pageDatas")
                .getJSONObject(String.valueOf(pageId)).getJSONArray("pageDatas");
            return rows.toJavaList(JSONObject.class);
        }

        JSONObject tbqRow(int tbqBillItemId) {
            // Matches on rowData.tbqBillItemId and takes the first hit; no match fails the test
            // with the id in the message.
            return rows(SampleTender.BILL_PAGE).stream()
                .filter(r -> r.getJSONObject("rowData").getIntValue("tbqBillItemId") == tbqBillItemId).findFirst()
                .orElseThrow(() -> new AssertionError("no row of bill item " + tbqBillItemId));
        }

        JSONObject row(int pageId, String description) {
            // Matches on the row's top-level description, not on the description inside rowData.
            return rows(pageId).stream().filter(r -> description.equals(r.getString("description"))).findFirst()
                .orElseThrow(() -> new AssertionError("no row " + description));
        }
    }

    private static List<byte[]> unzip(byte[] zip) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            // Each entry is read fully into its own array, in the order the zip lists them.
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.add(out.toByteArray());
            }
        }
        return entries;
    }

    @Test
    void tenderWithSeveralItemsUploadsConvertsAndOpens() throws Exception {
        Quote quote = new Quote().imported();

        Opened opened = quote.open();
        // contains rather than an exact list, so other rows on the page do not matter.
        assertThat(opened.rows(SampleTender.BILL_PAGE)).extracting(r -> r.getString("description"))
            .contains(SampleTender.HEADING, SampleTender.TOPSOIL, SampleTender.CONCRETE, SampleTender.FORMWORK, SampleTender.CARRIED);
        JSONObject topsoil = opened.row(SampleTender.BILL_PAGE, SampleTender.TOPSOIL);
        assertThat(topsoil.getJSONObject("rowData").getString("unit")).isEqualTo("m3");
        assertThat(topsoil.getJSONObject("rowData").getString("qty")).isEqualTo("120");
        // The others heading row is expected to carry itemType 3.
        assertThat(opened.row(SampleTender.OTHERS_PAGE, SampleTender.OTHERS).getJSONObject("rowData").getIntValue("itemType")).isEqualTo(3);
    }

    @Test
    void wrongFilePasswordEndsTheTaskInPasswordWrong() throws Exception {
        Quote quote = new Quote();

        // The task must end in PASSWORD_WRONG, and no project may be created for the user.
        assertThat(quote.upload("not-the-password")).isEqualTo(TenderFileConvertTask.PASSWORD_WRONG);
        assertThat(projectMapper.selectByUserEmail(quote.email)).isEmpty();
    }

    @Test
    void ratesAndBreakdownsSaveAndShowAgainOnReopening() throws Exception {
        Quote quote = new Quote().imported();
        Opened opened = quote.open();

        // Topsoil has a quantity of 120, so a rate of 12.5 should give an amount of 1500.
        quote.saveRate(opened, SampleTender.TOPSOIL, "12.5");
        // 单价分析, 无公式: 各行单价存在 rateExpr
        quote.saveBreakdown("saveQuoteBreakDownDetail", opened, SampleTender.BREAKDOWN_ID, 1, "40");
        // 单价分析, 合计行有公式: 前端算出的合计存在 rate, 即上一级清单项的单价
        quote.saveBreakdown("saveBreakDownHasFormula", opened, SampleTender.FORMULA_BREAKDOWN_ID, 3, "55");

        Opened reopened = quote.open();
        JSONObject topsoil = reopened.row(SampleTender.BILL_PAGE, SampleTender.TOPSOIL).getJSONObject("rowData");
        // 12.5 was sent, but 12.50 is stored: the rate is kept to two decimals, and the amount is
        // 120 x 12.50 = 1500.00.
        assertThat(topsoil.getString("adjustnetrate")).isEqualTo("12.50");
        assertThat(topsoil.getString("adjustnetamount")).isEqualTo("1500.00");
        JSONArray breakdown = reopened.tbqRow(SampleTender.BREAKDOWN_ID).getJSONObject("rowData").getJSONArray("description");
        assertThat(breakdown.getJSONObject(1).getString("description")).isEqualTo("Labour");
        assertThat(breakdown.getJSONObject(1).getString("rateExpr")).isEqualTo("40.00");
        assertThat(breakdown.getJSONObject(2).getString("rateExpr")).isEmpty();
        JSONObject formwork = reopened.row(SampleTender.BILL_PAGE, SampleTender.FORMWORK).getJSONObject("rowData");
        // The formula total becomes the parent item's rate as sent, 55, without decimals. The
        // amount 3300.00 means a quantity of 60, since 3300 / 55 = 60.
        assertThat(formwork.getString("adjustnetrate")).isEqualTo("55");
        assertThat(formwork.getString("adjustnetamount")).isEqualTo("3300.00");
        // The carried total adds the two priced items: 1500.00 + 3300.00 = 4800.00.
        assertThat(reopened.row(SampleTender.BILL_PAGE, SampleTender.CARRIED).getJSONObject("rowData").getString("adjustnetamount"))
            .isEqualTo("4800.00");
    }

    @Test
    void othersItemIsAddedAndDeleted() throws Exception {
        Quote quote = new Quote().imported();
        Opened opened = quote.open();
        JSONObject heading = opened.row(SampleTender.OTHERS_PAGE, SampleTender.OTHERS);

        // The body mirrors what the client sends to add an item under the heading. The heading row
        // goes in as a JSON string nested inside the JSON body.
        JSONObject create = new JSONObject();
        create.put("type", 1);
        create.put("subProjectId", opened.subProjectId());
        create.put("btype", 2);
        create.put("index", 0);
        create.put("data", JSON.toJSONString(Arrays.asList(heading)));
        // No expected answer; the response is the array of created rows.
        JSONArray created = JSON.parseArray(quote.postJson("/server/api/bill-item/create", create.toJSONString(), null));
        assertThat(created).hasSize(1);

        List<JSONObject> withOthers = quote.open().rows(SampleTender.OTHERS_PAGE);
        // The new item is found by itemType 31, and the failure message prints the rows actually
        // shown.
        JSONObject added = withOthers.stream().filter(r -> r.getJSONObject("rowData").getIntValue("itemType") == 31)
            .findFirst().orElseThrow(() -> new AssertionError("others item not shown: " + withOthers));
        // The row shown after reopening must be the one the create call returned.
        assertThat(added.getIntValue("rId")).isEqualTo(created.getJSONObject(0).getIntValue("rId"));

        // deleteOthers 删掉 others 条目的报价, 别的条目的报价还在
        Function<Opened, String> othersAmount = o -> o.rows(SampleTender.OTHERS_PAGE).stream()
            .filter(r -> r.getIntValue("rId") == added.getIntValue("rId")).findFirst().get().getJSONObject("rowData").getString("adjustnetamount");
        // othersAmount reads the new item's amount from whichever opened copy it is given. Topsoil
        // is priced here so the test can check afterwards that deleteOthers leaves other items'
        // prices alone.
        quote.saveRate(opened, SampleTender.TOPSOIL, "12.5");
        JSONObject price = new JSONObject();
        price.put("rId", added.getIntValue("rId"));
        price.put("subProjectId", opened.subProjectId());
        price.put("rowData", new JSONObject(Map.of("adjustnetamount", "250")));
        quote.postJson("/server/api/bill-item/saveConsultantsQuoteDetail", price.toJSONString(), "true");
        // An amount of 250 sent without a rate is stored with two decimals.
        assertThat(othersAmount.apply(quote.open())).isEqualTo("250.00");
        // The same body minus rowData identifies the item to deleteOthers by rId and subproject.
        price.remove("rowData");
        quote.postJson("/server/api/bill-item/deleteOthers", price.toJSONString(), "true");
        Opened unpriced = quote.open();
        // After deleteOthers the amount may come back as null or as an empty string; either counts
        // as unpriced.
        assertThat(othersAmount.apply(unpriced)).isNullOrEmpty();
        assertThat(unpriced.row(SampleTender.BILL_PAGE, SampleTender.TOPSOIL).getJSONObject("rowData").getString("adjustnetrate"))
            .isEqualTo("12.50");

        JSONObject delete = new JSONObject();
        delete.put("type", 1);
        delete.put("subProjectId", opened.subProjectId());
        // Deletion takes the row exactly as it was shown when opened, nested as a JSON string like
        // the create call.
        delete.put("data", JSON.toJSONString(Arrays.asList(added)));
        quote.postJson("/server/api/bill-item/delete", delete.toJSONString(), "true");

        // After deletion no others item remains on the page.
        assertThat(quote.open().rows(SampleTender.OTHERS_PAGE))
            .noneMatch(r -> r.getJSONObject("rowData").getIntValue("itemType") == 31);
    }

    /** /quoted/exportSubmission: 承包商把报价导出为 Excel, A 列是导入时认行的键, 单价分析行也在表里 */
    @Test
    void excelExportListsTheItemsWithTheirRatesAndImportKeys() throws Exception {
        Quote quote = new Quote().imported();
        quote.saveRate(quote.open(), SampleTender.TOPSOIL, "12.5");

        // The left-element fields are sent empty.
        byte[] xlsx = quote.perform(post("/server/api/project/quoted/exportSubmission")
                .param("projectId", String.valueOf(quote.projectId)).param("leftElementId", "")
                .param("leftElementName", "").param("leftElementType", ""))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            List<List<String>> rows = new ArrayList<>();
            workbook.getSheetAt(0).forEach(row -> {
                List<String> cells = new ArrayList<>();
                // Each cell is taken as its toString text, so numbers are compared as the sheet
                // formats them.
                row.forEach(cell -> cells.add(cell.toString()));
                rows.add(cells);
            });
            List<String> topsoil = rows.stream().filter(r -> r.contains(SampleTender.TOPSOIL)).findFirst().get();
            // Column A holds the row key, which starts with the bill item id followed by an
            // underscore.
            assertThat(topsoil.get(0)).startsWith(SampleTender.TOPSOIL_ID + "_");
            assertThat(topsoil).contains("120", "12.50", "1500.00");
            // The breakdown row must also appear, with its own key in column A.
            assertThat(rows).anyMatch(r -> !r.isEmpty() && r.get(0).startsWith(SampleTender.BREAKDOWN_ID + "_") && r.contains("Rate build-up"));
        }
    }

    @Test
    void bqsExportHoldsTheEnteredRates() throws Exception {
        Quote quote = new Quote().imported();
        Opened opened = quote.open();
        quote.saveRate(opened, SampleTender.CONCRETE, "210");
        // 单价分析有公式: 各行单价存在 rate (rateExpr 为空); 第 2 行不报价
        quote.saveBreakdown("saveBreakDownHasFormula", opened, SampleTender.FORMULA_BREAKDOWN_ID, 1, "17.5");
        quote.saveBreakdown("saveBreakDownHasFormula", opened, SampleTender.FORMULA_BREAKDOWN_ID, 3, "42.5");

        byte[] bqs = quote.perform(post("/server/api/project-file/submission/download")
                .param("projectId", String.valueOf(quote.projectId)).param("companyName", "Build Co")
                .param("name", "Anna").param("phone", "12345678").param("password", "bqs-pw"))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();

        List<byte[]> entries = unzip(bqs);
        // The .bqs download is a zip with a single entry.
        assertThat(entries).hasSize(1);
        byte[] file = entries.get(0);
        File plain = dir.resolve("submission.json").toFile();
        // The first byte gives a length n; the next n bytes are skipped and the AES data starts at
        // offset 1 + n. With n = 4, decryption reads from offset 5 to the end.
        new AES().decrypt(new ByteArrayInputStream(file, 1 + file[0], file.length - 1 - file[0]), plain);
        JSONArray submission = JSON.parseArray(new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
        // Element 0 of the submission holds the header and element 1 holds the content.
        assertThat(submission.getJSONObject(0).getJSONObject("header").getString("companyName")).isEqualTo("Build Co");
        // Takes the first content object that has a pageitem array.
        List<JSONObject> items = submission.getJSONObject(1).getJSONArray("content").stream().map(JSONObject.class::cast)
            .filter(c -> c.containsKey("pageitem")).findFirst().get().getJSONArray("pageitem").toJavaList(JSONObject.class);
        JSONObject concrete = items.stream().filter(i -> i.getIntValue("billitemid") == SampleTender.CONCRETE_ID).findFirst().get();
        // The rate is exported as entered, 210, not in the two-decimal form shown in the opened
        // project.
        assertThat(concrete.getString("markuprate")).isEqualTo("210");
        JSONArray formula = items.stream().filter(i -> i.getIntValue("billitemid") == SampleTender.FORMULA_BREAKDOWN_ID).findFirst().get()
            .getJSONArray("itembreakdown");
        assertThat(formula.subList(1, 4)).extracting(b -> ((JSONObject) b).getString("rateexpr")).containsExactly("17.5", "", "42.5");
    }

    @Test
    void pdfExportIsThePrintedTenderWithTheRatesFilledIn() throws Exception {
        Quote quote = new Quote().imported();
        quote.saveRate(quote.open(), SampleTender.TOPSOIL, "12.5");

        byte[] pdf = quote.perform(post("/server/api/project-file/pdf/download").param("projectId", String.valueOf(quote.projectId)))
            .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();

        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position puts each table row's text on one line in reading order, which
            // is what the line-end checks rely on.
            stripper.setSortByPosition(true);
            List<String> lines = Arrays.asList(stripper.getText(document).split("\\R"));
            // The sample tender prints on two pages.
            assertThat(document.getNumberOfPages()).isEqualTo(2);
            assertThat(lines).anyMatch(l -> l.contains(SampleTender.CONCRETE)).anyMatch(l -> l.contains(SampleTender.OTHERS));
            // The priced row ends with quantity, rate and amount, and the amount uses a thousands
            // separator.
            assertThat(lines).anyMatch(l -> l.contains(SampleTender.TOPSOIL) && l.endsWith("120 12.50 1,500.00"));
            // Only topsoil is priced, so the carried total equals its 1,500.00.
            assertThat(lines).anyMatch(l -> l.contains(SampleTender.CARRIED) && l.endsWith("1,500.00"));
        }
    }

    /** 再次上传同一招标文件 (同一 projectguid 的新版本): 前一版本不再列在用户的项目中, 只有新版本 */
    @Test
    void newVersionOfTheTenderReplacesThePreviousOne() throws Exception {
        Quote quote = new Quote().imported();
        int first = quote.projectId;

        // The second call uploads the same GUID again. A different id, together with the
        // single-project check inside imported, shows that the new version replaced the old one.
        assertThat(quote.imported().projectId).isNotEqualTo(first);
    }
}

/*
 * Runs end-to-end tests of the main contractor's bid evaluation through MockMvc on the shared
 * quote test support. quotedProject builds the fixture the first two tests start from: a main
 * contractor uploads a TBQ project, invites two fresh subcontractor logins, and each of them saves
 * a concrete rate and a labour breakdown rate and then submits. The tests read the evaluation
 * table from the zipped project data, post evaluation, adoption and discount edits and reload to
 * see them kept, or post the page's export payload and open the returned workbook with POI. A
 * third test checks that the column display log is kept per user and sub-project.
 */
package com.gardevik.etender.contractor_evaluation.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.SampleTender;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * 总包评标: 评标工程加载与评标值/采用值/折扣的保存, 导出 Excel, 显示设置日志
 */
class ContractorEvaluationApiTest extends ContractorQuotedTestSupport {

    /** TBQ 客户端上传的项目发给两个分包商询价, A (先) 与 B 都报了价并提交: 混凝土 100 / 90, 单价构成的人工 40 / 35 */
    private static class Project {
        /**
         * The main contractor who owns the project. bearer below is its Authorization value.
         */
        Login mainCon;
        String bearer;
        int projectId;
        int subProjectId;
        /**
         * billitemid of the Concrete item in this sub-project. row() and treeRow use it as the
         * rId.
         */
        int billItemId;
        /**
         * billitemid of the item that carries the rate breakdown. It is the prefix of the
         * breakdown ids posted in the tests.
         */
        int breakdownId;
        /**
         * The userid of each subcontractor, read from t_user. The posted rowData and userId fields
         * use these ids, while the loaded table keys the subcontractors by the letters "A" and
         * "B".
         */
        String subA;
        String subB;
        /**
         * These are the names that inquiry() gives the suppliers, by position, and the evaluation
         * columns are expected to show them.
         */
        String nameA = "Sub Co 1";
        String nameB = "Sub Co 2";
    }

    /**
     * The order matters: a subcontractor can only quote after the inquiry is sent. A submits
     * first, so A becomes column "A".
     */
    private Project quotedProject() throws Exception {
        Project p = new Project();
        p.mainCon = login();
        p.bearer = p.mainCon.bearer;
        Login a = login();
        Login b = login();
        // Putting a's email in the project name keeps the name unique across tests.
        Inquiry inquiry = inquiry(p.mainCon, uploadTbqProject(p.mainCon, "Evaluation " + a.email), a, b);
        p.projectId = inquiry.projectId;
        p.subProjectId = inquiry.sid;
        p.billItemId = concreteItem(inquiry.sid);
        p.breakdownId = billItem(inquiry.sid, SampleTender.BREAKDOWN_ID);
        String[][] quotes = {{"100", "40"}, {"90", "35"}};
        Login[] subs = {a, b};
        for (int i = 0; i < subs.length; i++) {
            // The quote page is loaded and its response discarded before any rate is saved,
            // following the page's own order of calls.
            getText(subs[i], "/server/api/project/quote/" + p.projectId);
            // Each save must answer "true", and the submit must answer isPost 0. A failed step
            // stops the fixture here rather than later in a confusing assertion.
            assertThat(saveRate(subs[i], inquiry.sid, quotes[i][0])).isEqualTo("true");
            assertThat(saveBreakdownRate(subs[i], inquiry.sid, quotes[i][1])).isEqualTo("true");
            assertThat(submitQuote(subs[i], inquiry).getIntValue("isPost")).isZero();
            // 评标表按提交的先后排列分包商
            Thread.sleep(1000);
        }
        // Ids are read straight from the database by email, since the helpers only know each
        // login's email.
        p.subA = jdbc.queryForObject("SELECT userid FROM t_user WHERE email = ?", String.class, a.email);
        p.subB = jdbc.queryForObject("SELECT userid FROM t_user WHERE email = ?", String.class, b.email);
        return p;
    }

    @Test
    void evaluationProjectShowsBothQuotesAndTheSavedValuesAfterReloading() throws Exception {
        Project p = quotedProject();
        String bearer = p.bearer;

        JSONObject table = loadTable(p);
        assertThat(table.getJSONArray("columns")).extracting(c -> ((JSONObject) c).getString("name"))
            .containsExactly(p.nameA, p.nameB);
        JSONObject row = row(table, p.billItemId);
        assertThat(row.getJSONObject("A").getString("adjustnetrate")).isEqualTo("100");
        // 1000 = 100 x 10 and 900 = 90 x 10, so the Concrete quantity in the project is 10.
        assertThat(row.getJSONObject("A").getString("adjustnetamount")).isEqualTo("1000");
        assertThat(row.getJSONObject("B").getString("adjustnetrate")).isEqualTo("90");
        assertThat(row.getJSONObject("B").getString("adjustnetamount")).isEqualTo("900");

        // An evaluated rate of 95 and a remark for A, keyed by A's userid. The detail endpoint
        // takes plain JSON.
        JSONObject evaluated = treeRow(p, new JSONObject().fluentPut(p.subA,
            new JSONObject().fluentPut("adjustnetrate", "95").fluentPut("remark", "agreed on site")));
        postJson(bearer, "/server/api/bill-item/saveEvaluationDetail", evaluated.toJSONString());
        // Adopts B's 90. The adopt endpoint takes a one-element array, zipped and Base64-encoded
        // the way the page sends it.
        JSONObject adopted = treeRow(p, new JSONObject().fluentPut("adopted",
            new JSONObject().fluentPut("adjustnetrate", "90").fluentPut("userId", p.subB)));
        postJson(bearer, "/server/api/bill-item/saveEvaluationAdopt", zip(JSON.toJSONString(new JSONArray().fluentAdd(adopted))));
        // A discount for B only, with dataType "1" and data "5". It reads back below as
        // discountpercent 5.
        postJson(bearer, "/server/api/bill-item/discount", new JSONObject().fluentPut("userId", p.subB)
            .fluentPut("subProjectId", String.valueOf(p.subProjectId)).fluentPut("dataType", "1").fluentPut("data", "5").toJSONString());
        // 单价构成: B 的人工费率评为 33, 采用 A 的 40 (id = 清单_行_类型_分包商 / 清单_行_分包商)
        postJson(bearer, "/server/api/bill-item/saveQuoteBreakDownEvaluationDetail", new JSONObject()
            .fluentPut("id", p.breakdownId + "_1_evaluate_" + p.subB).fluentPut("value", "33")
            .fluentPut("subProjectId", String.valueOf(p.subProjectId)).toJSONString());
        // Adopts A's 40 for breakdown row 1. The id names the subcontractor by userid with no type
        // part.
        postJson(bearer, "/server/api/bill-item/saveBreakDownEvaluationAdopt", zip(JSON.toJSONString(new JSONArray().fluentAdd(
            new JSONObject().fluentPut("id", p.breakdownId + "_1_" + p.subA).fluentPut("value", "40")
                .fluentPut("subProjectId", String.valueOf(p.subProjectId))))));

        table = loadTable(p);
        row = row(table, p.billItemId);
        assertThat(row.getJSONObject("A").getString("adjustnetrate")).isEqualTo("95");
        // The evaluated rate replaces adjustnetrate while netrate keeps the quoted 100, so the
        // original quote survives evaluation.
        assertThat(row.getJSONObject("A").getString("netrate")).isEqualTo("100");
        assertThat(row.getJSONObject("A").getString("remark")).isEqualTo("agreed on site");
        assertThat(row.getJSONObject("adopted").getString("adjustnetrate")).isEqualTo("90");
        // s holds the letter of the adopted subcontractor: B here, because the userId posted was
        // subB.
        assertThat(row.getJSONObject("adopted").getString("s")).isEqualTo("B");
        assertThat(table.getJSONObject("userDiscount").getJSONObject("B").getString("discountpercent")).isEqualTo("5");
        // No discount was posted for A, so A gets no entry at all rather than an empty one.
        assertThat(table.getJSONObject("userDiscount").containsKey("A")).isFalse();
        JSONObject breakdown = row(table, p.breakdownId);
        // Index 1 is breakdown row 1. The evaluated value 33 sits in adjustbreakdown, while
        // breakdown keeps B's quoted 35.
        assertThat(breakdown.getJSONObject("B").getJSONArray("adjustbreakdown").getJSONObject(1).getString("rateExpr")).isEqualTo("33");
        assertThat(breakdown.getJSONObject("B").getJSONArray("breakdown").getJSONObject(1).getString("rateExpr")).isEqualTo("35");
        assertThat(breakdown.getJSONObject("adopted").getJSONArray("adjustbreakdown").getJSONObject(1).getString("rateExpr")).isEqualTo("40");
        assertThat(breakdown.getJSONObject("adopted").getString("s")).isEqualTo("A");

        // A logged-in user with no link to the project must get 400 when loading its evaluation
        // data.
        String stranger = cloudUserLogsIn(newEmail(), "pwd-e2");
        mockMvc.perform(get("/server/api/project-file/mainConProject/" + p.projectId).header("Authorization", stranger))
            .andExpect(status().isBadRequest());
    }

    @Test
    void evaluationExportOpensInPoiWithBothPricesAndTheAdoptedValues() throws Exception {
        Project p = quotedProject();
        String bearer = p.bearer;
        JSONObject adopted = treeRow(p, new JSONObject().fluentPut("adopted",
            new JSONObject().fluentPut("adjustnetrate", "100").fluentPut("userId", p.subA)));
        postJson(bearer, "/server/api/bill-item/saveEvaluationAdopt", zip(JSON.toJSONString(new JSONArray().fluentAdd(adopted))));
        // The row is read after adoption so that its adopted object already holds the adopted
        // values used to fill the export line.
        JSONObject row = row(loadTable(p), p.billItemId);

        // 页面导出时提交的数据: 表头三行 (分包商名、折扣), 表格 (第 7 列起采用, 第 11 列起 PTE, 第 15 列起各分包商), 汇总
        JSONArray supplierData = new JSONArray()
            .fluentAdd(new JSONObject().fluentPut("0", "A").fluentPut("1", p.nameA).fluentPut("2", "B").fluentPut("3", p.nameB))
            .fluentAdd(new JSONObject().fluentPut("0", "Discount(%)").fluentPut("1", "").fluentPut("2", "Discount(%)").fluentPut("3", ""))
            .fluentAdd(new JSONObject().fluentPut("0", "Discount").fluentPut("1", "").fluentPut("2", "Discount").fluentPut("3", ""));
        // header and line are keyed by column index as strings. line also carries the keys "-1"
        // and "-2" besides the column indexes.
        JSONObject header = new JSONObject();
        JSONObject line = new JSONObject().fluentPut("-1", 1).fluentPut("-2", "2");
        // Seven fixed columns take indexes 0..6, so the value groups start at 7.
        String[] fixed = {"S/N", "Description", "Trade", "ElementRef", "Unit", "Type", "Qty"};
        Object[] values = {"1", row.get("description"), "", "Substructure", row.get("unit"), "2", row.get("qty")};
        for (int i = 0; i < fixed.length; i++) {
            header.put(String.valueOf(i), fixed[i]);
            line.put(String.valueOf(i), values[i]);
        }
        int col = fixed.length;
        // Four groups of four fields: adopted 7..10, pte 11..14, A 15..18 and B 19..22.
        for (String key : new String[]{"adopted", "pte", "A", "B"}) {
            JSONObject data = row.getJSONObject(key);
            for (String field : new String[]{"adjustnetrate", "s", "adjustnetamount", "remark"}) {
                header.put(String.valueOf(col), field);
                // A missing field is sent as "" so every column index has a value.
                line.put(String.valueOf(col++), data.getString(field) == null ? "" : data.getString(field));
            }
        }
        byte[] xlsx = mockMvc.perform(post("/server/api/project/evaluation/export4tbq").header("Authorization", bearer)
                .param("treeData", "Tower A").param("supplierData", supplierData.toJSONString())
                .param("tableData", new JSONArray().fluentAdd(header).fluentAdd(line).toJSONString())
                .param("statisticData", "[]").param("adopted", "ADOPTED").param("pte", "Pre-Tender Estimate (PTE)")
                .param("projectName", "Evaluation"))
            .andExpect(status().isOk())
            .andReturn().getResponse().getContentAsByteArray();

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 holds the group titles. Each subcontractor name appears two columns into its
            // group: 17 for A (group 15) and 21 for B (group 19).
            assertThat(sheet.getRow(0).getCell(7).getStringCellValue()).isEqualTo("ADOPTED");
            assertThat(sheet.getRow(0).getCell(17).getStringCellValue()).isEqualTo(p.nameA);
            assertThat(sheet.getRow(0).getCell(21).getStringCellValue()).isEqualTo(p.nameB);
            // The bill item is expected on sheet row 4, below the header rows.
            Row item = sheet.getRow(4);
            assertThat(item.getCell(1).getStringCellValue()).isEqualTo(SampleTender.CONCRETE);
            // Column 7 is the adopted rate and 8 its letter. Columns 15 and 19 are the rates of A
            // and B.
            assertThat(item.getCell(7).getStringCellValue()).isEqualTo("100");
            assertThat(item.getCell(8).getStringCellValue()).isEqualTo("A");
            assertThat(item.getCell(15).getStringCellValue()).isEqualTo("100");
            assertThat(item.getCell(19).getStringCellValue()).isEqualTo("90");
        }
    }

    @Test
    void columnDisplayLogSavesOnePerUserAndSubProject() throws Exception {
        String bearer = cloudUserLogsIn(newEmail(), "pwd-e4");
        // A fresh number serves as the sub-project id, so no earlier log exists for it.
        String subProjectId = String.valueOf(System.nanoTime());

        mockMvc.perform(post("/server/api/project/insertLog").header("Authorization", bearer)
                .param("subProjectID", subProjectId).param("Column", "rate,amount").param("Region", "A,B"))
            .andExpect(content().string("true"));
        // A second insert for the same user and sub-project. getLogInfo then returns only these
        // values, so the newer entry replaces the earlier one.
        mockMvc.perform(post("/server/api/project/insertLog").header("Authorization", bearer)
                .param("subProjectID", subProjectId).param("Column", "amount").param("Region", "B"))
            .andExpect(content().string("true"));
        mockMvc.perform(get("/server/api/project/getLogInfo").header("Authorization", bearer).param("subProjectID", subProjectId))
            .andExpect(jsonPath("$.column").value("amount"))
            .andExpect(jsonPath("$.region").value("B"));

        String other = cloudUserLogsIn(newEmail(), "pwd-e5");
        // Another user must get empty strings for the same sub-project, not the first user's log.
        mockMvc.perform(get("/server/api/project/getLogInfo").header("Authorization", other).param("subProjectID", subProjectId))
            .andExpect(jsonPath("$.column").value(""))
            .andExpect(jsonPath("$.region").value(""));
    }

    /** 评标页面的表格 (评标工程 zip 中的表格数据) */
    private JSONObject loadTable(Project p) throws Exception {
        // Loads the table as the main contractor sees it.
        return pageTable(p.mainCon, "/server/api/project-file/mainConProject/" + p.projectId);
    }

    /**
     * The row envelope that row() looks for: t 1 marks a bill-item row, and rId is the Concrete
     * item.
     */
    private static JSONObject treeRow(Project p, JSONObject rowData) {
        return new JSONObject().fluentPut("subProjectId", p.subProjectId).fluentPut("rId", p.billItemId)
            .fluentPut("t", 1).fluentPut("rowData", rowData);
    }

    /**
     * Any reply other than the body "true" fails the test.
     */
    private void postJson(String bearer, String url, String body) throws Exception {
        mockMvc.perform(post(url).header("Authorization", bearer).contentType(MediaType.APPLICATION_JSON).content(body))
            .andExpect(content().string("true"));
    }

    /** 页面提交采用值时的编码: zip 后 Base64 */
    private static String zip(String json) throws Exception {
        // Holds a single entry named "data". The stream is closed before toByteArray so the zip's
        // closing records are written and the archive is complete.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("data"));
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}

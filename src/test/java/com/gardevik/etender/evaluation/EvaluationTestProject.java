/*
 * Builds a small evaluation project in memory as fastjson trees. tenderJson gives the tender
 * document with estimate rates, submissionJson gives a bidder's copy of the same page with that
 * bidder's rates, and bqs wraps a submission in the encrypted zip format. importInto uploads the
 * tender through the client API and stores projectId and roundId on the instance. uploadSubmission
 * and importTwoContractors read those two fields, so importInto must run first on the same object.
 * The polling helpers cap each wait at about 60 seconds.
 */
package com.gardevik.etender.evaluation;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 评标测试工程: 一份小的招标文件(TenderDocument.json, TBQ 客户端上传的格式), 经客户端上传接口导入,
 * 以及由它生成的投标人提交文件(.bqs, consultants_quoted 导出的格式).
 * <p>
 * 工程: 一个分部 "Bill 1", 一页清单(pagetype 2), 一个标题行和三条清单项:
 * 501 Concrete 10 m3 (专业 A01, 标底单价 90), 502 Formwork 20 m2 (专业 A02, 标底单价 130),
 * 503 Concrete to columns 5 m3 (专业 A01, 标底单价 120).
 */
public class EvaluationTestProject {

    /**
     * Base path of the evaluation API; submission upload and task polling hang off it.
     */
    public static final String API = "/server/api/consultants-evaluation";

    public static final String BILL_NAME = "Bill 1";
    /**
     * Id of the single page; every row's pageid and the page node of the tree use it.
     */
    public static final int PAGE_ID = 100;
    /**
     * Item ids of the three bill rows, 1002 to 1004, following the heading row 1001.
     */
    public static final int ROW_CONCRETE = 1002;
    public static final int ROW_FORMWORK = 1003;
    public static final int ROW_COLUMNS = 1004;
    /**
     * Passed to pageItems for the tender; a bidder's rates go in the same three positions.
     */
    private static final String[] PTE_RATES = {"90", "130", "120"};

    /**
     * guid identifies this tender upload and is the key importInto looks the project up by;
     * projectGuid goes into both the tender and every submission header. Both are random per
     * instance, so instances never share a project.
     */
    public final String guid = UUID.randomUUID().toString();
    public final String projectGuid = UUID.randomUUID().toString();
    /**
     * Both fields stay 0 until importInto sets them.
     */
    public int projectId;
    public int roundId;

    public JSONArray tenderJson() {
        // JSONObject(true) keeps keys in insertion order, so the serialized header lists fields in
        // the order they are put.
        JSONObject header = new JSONObject(true);
        header.put("version", "0.0.0.5");
        header.put("tbqcversion", "1.0.0.1");
        header.put("projectguid", projectGuid);
        header.put("guid", guid);
        // 1 here for the tender; submissionJson writes 2.
        header.put("type", 1);
        // The first eight characters of guid make the project name distinct per instance.
        header.put("projectname", "Evaluation sample " + guid.substring(0, 8));
        header.put("user", "tester");
        header.put("datetime", "2026-12-10 10:00:00");
        header.put("sumtype", 0);
        header.put("areatype", 0);
        header.put("usergid", "usergid-1");

        // Content is a list of single-key objects, one per section, rather than one object with
        // four keys.
        JSONArray content = new JSONArray();
        content.add(obj("floatformat", floatFormat()));
        content.add(obj("pagetree", pageTree(true)));
        content.add(obj("pageitem", pageItems(true, PTE_RATES)));
        content.add(obj("tradecode", tradeCodes()));

        JSONArray doc = new JSONArray();
        doc.add(obj("header", header));
        doc.add(obj("content", content));
        return doc;
    }

    /**
     * 投标人提交文件的 json: 工程的 guid, 投标人信息, 三条清单项的单价(按行的顺序)和合价
     */
    public JSONArray submissionJson(String guid, String email, String company, String... rates) {
        JSONObject header = new JSONObject(true);
        header.put("version", "0.0.0.5");
        header.put("tbqcversion", "1.0.0.1");
        header.put("projectguid", projectGuid);
        header.put("guid", guid);
        // guid here is the argument; importTwoContractors passes the tender's guid so the
        // submission attaches to this project.
        header.put("type", 2);
        header.put("projectname", "Evaluation sample");
        header.put("email", email);
        header.put("companyName", company);
        header.put("userName", "Estimator " + company);
        header.put("phone", "123456");

        JSONArray content = new JSONArray();
        // A submission carries only the page tree, without page layout, and the rows; the float
        // format and trade code sections are left out.
        content.add(obj("pagetree", pageTree(false)));
        content.add(obj("pageitem", pageItems(false, rates)));

        JSONArray doc = new JSONArray();
        doc.add(obj("header", header));
        doc.add(obj("content", content));
        return doc;
    }

    /**
     * .bqs: zip 内一个文件 = [16][md5(aes(密码))][aes(json)]
     */
    public static byte[] bqs(JSONArray submission, String password) throws Exception {
        AES aes = new AES();
        // After the leading 16 come the MD5 of the AES-encrypted password and then the
        // AES-encrypted UTF-8 JSON, joined by Bytes.concat with no separators.
        byte[] md5Pass = Hashing.md5().hashBytes(aes.encrypt(password.getBytes())).asBytes();
        byte[] data = aes.encrypt(submission.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The single entry gets a random name ending in .json.
        return zip(UUID.randomUUID() + ".json", Bytes.concat(new byte[]{16}, md5Pass, data));
    }

    public static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The ZipOutputStream must be closed before toByteArray, because close finishes the entry
        // and writes the central directory; without it the bytes are not a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /**
     * 经客户端接口上传招标文件, 等导入完成, 记下工程id和第一轮的id
     */
    public EvaluationTestProject importInto(MockMvc mockMvc, ProjectDao projectDao, MutiRoundsService mutiRoundsService) throws Exception {
        // Unlike EvaluationSample.clientZip, the tender is packed here with the plain zip helper,
        // with no password.
        byte[] file = zip("TenderDocument.json", tenderJson().toJSONString().getBytes(StandardCharsets.UTF_8));
        int status = EvaluationSample.waitTask(mockMvc, EvaluationSample.upload(mockMvc, file));
        if (status != FileConvertTask.DONE) {
            throw new IllegalStateException("tender import ended with status " + status);
        }
        Project project = projectDao.findByGuid(guid);
        projectId = project.getId();
        // The first round returned by findByNormal becomes the round that submissions are sent to.
        roundId = mutiRoundsService.findByNormal(projectId).get(0).getId();
        // Returning this lets construction and import be chained.
        return this;
    }

    /**
     * 上传投标人提交文件(.bqs, 密码 secret)到本工程的轮次, 返回任务id
     */
    public String uploadSubmission(MockMvc mockMvc, JSONArray submission) throws Exception {
        // The password parameter must equal the one bqs encrypted with; both use the same literal.
        // The response body is the task id.
        return mockMvc.perform(multipart(API + "/" + projectId + "/mutiRounds/" + roundId + "/bqs")
                .file(new MockMultipartFile("file", "submission.bqs", "application/octet-stream", bqs(submission, "secret")))
                .param("password", "secret").param("isTestAccount", "false"))
            .andReturn().getResponse().getContentAsString();
    }

    /**
     * 等导入任务结束(状态 >= 2), 返回状态
     */
    public static int waitForTask(MockMvc mockMvc, String taskId) throws Exception {
        return waitFor(() -> {
            try {
                // The task endpoint answers with the bare status number as text. Checked
                // exceptions from MockMvc are wrapped because Supplier.get cannot throw them.
                return Integer.valueOf(mockMvc.perform(get(API + "/task/" + taskId)).andReturn().getResponse().getContentAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, status -> status >= FileConvertTask.DONE);
    }

    /**
     * 两个投标人(Alpha, Beta)的提交导入本轮, 返回它们的邮箱
     */
    public String[] importTwoContractors(MockMvc mockMvc) throws Exception {
        String[] emails = {"a-" + UUID.randomUUID() + "@example.com", "b-" + UUID.randomUUID() + "@example.com"};
        // Rates per bidder, in row order: the first bidder's Concrete amount is 10 × 100 = 1000,
        // the second's 10 × 110 = 1100.
        String[][] rates = {{"100", "150", "125"}, {"110", "140", "115"}};
        String[] companies = {"Alpha Build", "Beta Build"};
        // Submissions are imported one after another, each waited for before the next upload
        // starts.
        for (int i = 0; i < 2; i++) {
            int status = waitForTask(mockMvc, uploadSubmission(mockMvc, submissionJson(guid, emails[i], companies[i], rates[i])));
            if (status != FileConvertTask.DONE) {
                throw new IllegalStateException("submission import ended with status " + status);
            }
        }
        return emails;
    }

    /**
     * 轮询直到条件成立(最多 60 秒), 返回最后的值
     */
    public static int waitFor(Supplier<Integer> value, IntPredicate done) throws InterruptedException {
        // The first read happens before any sleep, so a value that is already done returns at
        // once. After that come up to 600 more reads 100 ms apart. On timeout the last value is
        // returned, so callers compare it themselves.
        int v = value.get();
        for (int i = 0; i < 600 && !done.test(v); i++) {
            Thread.sleep(100);
            v = value.get();
        }
        return v;
    }

    /**
     * Wraps one value under one key, the shape each document section and the header take.
     */
    private static JSONObject obj(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private static JSONObject floatFormat() {
        JSONObject f = new JSONObject(true);
        // Each of the three bill item fields gets DisplayDecimal 2 and FormulaMode 0.
        for (String k : new String[]{"BillItem_MkUpRate", "BillItem_Qty", "BillItem_Amount"}) {
            JSONObject a = new JSONObject(true);
            a.put("DisplayDecimal", 2);
            a.put("FormulaMode", 0);
            f.put(k, a);
        }
        return f;
    }

    /**
     * Tree shape: root item 1 (parent 0) holds bill item 2 (parent 1), which lists the single page
     * PAGE_ID. Only the tender version gives the page its type, numbering, header columns and
     * footer.
     */
    private JSONObject pageTree(boolean tender) {
        JSONObject page = new JSONObject(true);
        page.put("itemid", PAGE_ID);
        if (tender) {
            page.put("itempid", -1);
            page.put("pagetype", 2);
            page.put("description", "Page 1");
            page.put("recno", 1);
            page.put("pagekind", 0);
            page.put("pageno", "1/1");
            JSONArray cols = new JSONArray();
            String[][] header = {{"sn", "Item"}, {"description", "Description"}, {"qty", "Qty"}, {"unit", "Unit"},
                {"markuprate", "Rate"}, {"amount", "Amount"}};
            // Six header columns get item ids 200 to 205 and column numbers 0 to 5, all on header
            // row 0 and unmerged.
            for (int i = 0; i < header.length; i++) {
                JSONObject col = new JSONObject(true);
                col.put("itemid", 200 + i);
                col.put("name", header[i][0]);
                col.put("value", header[i][1]);
                col.put("colnum", i);
                col.put("rownum", 0);
                col.put("mergeid", -1);
                col.put("visible", true);
                cols.add(col);
            }
            page.put("pageheader", cols);
            JSONObject footer = new JSONObject(true);
            footer.put("description", "Carried to Collection");
            page.put("pagefooter", footer);
        }
        JSONObject bill = new JSONObject(true);
        bill.put("itemid", 2);
        bill.put("itempid", 1);
        bill.put("reporttype", 1);
        bill.put("billelementid", 2);
        bill.put("description", BILL_NAME);
        bill.put("recno", 1);
        bill.put("children", new JSONArray());
        JSONArray pages = new JSONArray();
        pages.add(page);
        bill.put("pages", pages);

        // The root holds the bill as its only child.
        JSONObject root = new JSONObject(true);
        root.put("itemid", 1);
        root.put("itempid", 0);
        root.put("reporttype", 0);
        root.put("description", "Evaluation sample");
        JSONArray children = new JSONArray();
        children.add(bill);
        root.put("children", children);
        return root;
    }

    /**
     * 招标文件(标底单价)或提交文件(投标人的单价)的清单行
     */
    private static JSONArray pageItems(boolean tender, String[] rates) {
        // One heading row plus three bill rows; rates is read by index in row order, so it must
        // hold at least three entries.
        JSONArray rows = new JSONArray();
        // The heading (item 1001, report item type 3) has bill item id 500 with parent 0; each
        // bill row names 500 as its parent.
        JSONObject heading = row(1001, 1, 3, "A", "SUBSTRUCTURE", 500, 0);
        heading.put("ratetype", 0);
        rows.add(heading);
        rows.add(billRow(ROW_CONCRETE, 2, "A.1", "Concrete", "10", "m3", 501, "A01", rates[0], tender));
        rows.add(billRow(ROW_FORMWORK, 3, "A.2", "Formwork", "20", "m2", 502, "A02", rates[1], tender));
        rows.add(billRow(ROW_COLUMNS, 4, "A.3", "Concrete to columns", "5", "m3", 503, "A01", rates[2], tender));
        return rows;
    }

    private static JSONObject billRow(int id, int recno, String sn, String description, String qty, String unit,
                                      int billItemId, String trade, String rate, boolean tender) {
        // Builds the shared row fields with report item type 7, then adds quantity, unit, rate,
        // amount and trade.
        JSONObject row = row(id, recno, 7, sn, description, billItemId, 500);
        row.put("qty", qty);
        row.put("unit", unit);
        row.put("ratetype", 1);
        row.put("markuprate", rate);
        // The amount is qty × rate parsed as doubles and written in Java's double form, so "10" ×
        // "90" gives "900.0"; qty and rate must parse as numbers.
        row.put("amount", String.valueOf(Double.parseDouble(qty) * Double.parseDouble(rate)));
        // The key is tradecode in the tender and trade in a submission; the value matches a code
        // from tradeCodes.
        row.put(tender ? "tradecode" : "trade", trade);
        return row;
    }

    private static JSONObject row(int id, int recno, int reportItemType, String sn, String description, int billItemId, int billItemPid) {
        // Fields shared by the heading and the bill rows; every row points at PAGE_ID.
        JSONObject row = new JSONObject(true);
        row.put("itemid", id);
        row.put("pageid", PAGE_ID);
        row.put("recno", recno);
        row.put("reportitemtype", reportItemType);
        row.put("sn", sn);
        // TBQ 写描述的格式: [{"description": ...}]
        JSONObject text = new JSONObject(true);
        text.put("description", description);
        JSONArray descriptions = new JSONArray();
        descriptions.add(text);
        row.put("description", descriptions);
        row.put("billitemid", billItemId);
        row.put("billitempid", billItemPid);
        return row;
    }

    private static JSONArray tradeCodes() {
        // Trade tree: A (id 1, parent 0, item type 1) over A01 and A02 (parent 1, item type 2),
        // the codes the bill rows refer to.
        JSONArray codes = new JSONArray();
        codes.add(tradeCode(1, 0, "A", 1, "Substructure"));
        codes.add(tradeCode(2, 1, "A01", 2, "Concrete work"));
        codes.add(tradeCode(3, 1, "A02", 2, "Formwork"));
        return codes;
    }

    private static JSONObject tradeCode(int id, int pid, String code, int itemType, String description) {
        JSONObject t = new JSONObject(true);
        t.put("itemid", id);
        t.put("itempid", pid);
        t.put("code", code);
        t.put("itemtype", itemType);
        t.put("description", description);
        // The code doubles as sn.
        t.put("sn", code);
        return t;
    }
}

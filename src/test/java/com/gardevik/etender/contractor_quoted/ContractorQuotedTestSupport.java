/*
 * Shared base for contractor inquiry and quote API tests, adding to the system test support. A
 * static initializer, run once when the class loads, copies the config files into the data
 * directory and starts a local object store on a free port. @DynamicPropertySource then points the
 * s3 settings at that store. The helpers chain roughly as: fresh logins, a tender import or TBQ
 * upload, an inquiry (default group, supplier added and looked up by name, first sub-project,
 * send), subcontractor rate saves and submit, then reading the zipped page table back.
 * JdbcTemplate fills in ids straight from the database, and mail() polls the GreenMail inbox for
 * sent mail.
 */
package com.gardevik.etender.contractor_quoted;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.consultants_quoted.SampleTender;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryHelper;
import com.gardevik.etender.domain.TenderFileConvertTask;
import com.gardevik.etender.system.SystemApiTestSupport;
import com.gardevik.stubs.s3.ObjectStoreServer;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 总包询价 / 分包报价接口测试的公共部分: 在 SystemApiTestSupport (用户中心替身、GreenMail) 之上, 启动对象存储替身 (stubs/),
 * 询价邮件用随代码发布的 SMTP 设置 (etender-mail.*, 端口除外), 把随代码发布的 config/ 资源放到数据目录下 (程序从
 * &lt;index-file-dir&gt;/config/ 读取)。提供登录、导入招标文件、发询价等步骤。
 */
public abstract class ContractorQuotedTestSupport extends SystemApiTestSupport {

    /**
     * The same access key is given to the store at start and to Spring's s3 settings, so the two
     * always match.
     */
    protected static final String S3_ACCESS_KEY = "test-access-key";
    protected static final String S3_BUCKET = "etender";

    /**
     * Assigned in the static block. If that block throws, class initialization fails and no
     * subclass test can run.
     */
    protected static final ObjectStoreServer S3;

    static {
        try {
            // Files are copied with REPLACE_EXISTING, so reruns against the same data directory
            // overwrite older copies.
            Path config = Paths.get(ServerConfiguration.getInstance().getEtenderDir(), "config");
            Files.createDirectories(config);
            for (String name : new String[]{"invitation.html", "subcontractors.xlsx", "excel_template.json"}) {
                try (InputStream in = new ClassPathResource("config/" + name).getInputStream()) {
                    Files.copy(in, config.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Port 0 lets the server pick a free port. inquirySettings later reads the port it
            // actually chose.
            S3 = ObjectStoreServer.start(0, Paths.get(ServerConfiguration.getInstance().getEtenderDir(), "s3-stand-in"), S3_ACCESS_KEY);
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbc;

    /**
     * Injected from this test's context. It is used only to reset InquiryHelper's static field
     * before each test.
     */
    @Autowired
    private SubProjectService subProjectService;

    /**
     * InquiryHelper 的 SubProjectService 是静态的, 由最后建立的 Spring 上下文写入 (同一 JVM 里别的测试建的上下文可能已关闭);
     * 让它指向本上下文的 bean
     */
    @BeforeEach
    void pointInquiryHelperAtThisContext() {
        ReflectionTestUtils.setField(InquiryHelper.class, "subProjectService", subProjectService);
    }

    @DynamicPropertySource
    static void inquirySettings(DynamicPropertyRegistry registry) {
        // Spring calls this static method of the class, which runs the static block first, so
        // S3.port() is already known. The secret key can be any value, since the store was started
        // with the access key alone.
        registry.add("etender.s3.url", () -> "http://localhost:" + S3.port());
        registry.add("etender.s3.bucket", () -> S3_BUCKET);
        registry.add("etender.s3.access-key", () -> S3_ACCESS_KEY);
        registry.add("etender.s3.secret-key", () -> "test-secret-key");
    }

    /** 一个已登录的用户 */
    protected static final class Login {
        public final String email;
        /**
         * Sent unchanged as the Authorization header value.
         */
        public final String bearer;

        Login(String email, String bearer) {
            this.email = email;
            this.bearer = bearer;
        }
    }

    protected Login login() throws Exception {
        String email = newEmail();
        // The password is a random six-character string. Callers never need it, because the login
        // keeps only the bearer.
        return new Login(email, cloudUserLogsIn(email, "pwd-" + UUID.randomUUID().toString().substring(0, 6)));
    }

    protected JSONObject getJson(Login user, String url, String... params) throws Exception {
        return JSON.parseObject(getText(user, url, params));
    }

    /**
     * params are name and value pairs. A trailing unpaired element is skipped by the i + 1 <
     * length check, so ("groupId", "7") gives one parameter.
     */
    protected String getText(Login user, String url, String... params) throws Exception {
        var request = get(url).header("Authorization", user.bearer);
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // The status is not checked. The body is returned whatever the status is.
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    protected String postText(Login user, String url, String... params) throws Exception {
        var request = post(url).header("Authorization", user.bearer);
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /**
     * 总包导入一个招标文件 (SampleTender), 用它向分包商询价; 返回项目 id
     */
    protected int importTender(Login user, String projectName) throws Exception {
        // The temp file is deleted in the finally block even when the import fails.
        File bqd = Files.createTempFile("tender", ".bqd").toFile();
        try {
            SampleTender.write(bqd, SampleTender.DEFAULT_PASSWORD, projectName);
            String taskId = mockMvc.perform(multipart("/server/api/tender/upload")
                    .file(new MockMultipartFile("file", "sample.bqd", "application/octet-stream", Files.readAllBytes(bqd.toPath())))
                    .param("password", SampleTender.DEFAULT_PASSWORD)
                    .header("Authorization", user.bearer))
                .andReturn().getResponse().getContentAsString();
            String status = "";
            // Polls up to 600 times at 100 ms, about 60 s, and stops early on DONE or FAIL. The
            // endpoint answers with plain text, so the codes are compared as strings.
            for (int i = 0; i < 600 && !String.valueOf(TenderFileConvertTask.DONE).equals(status) && !String.valueOf(TenderFileConvertTask.FAIL).equals(status); i++) {
                Thread.sleep(100);
                status = getText(user, "/server/api/tender/task/" + taskId);
            }
            // Fails on FAIL or on timeout, and the message shows the last status.
            assertThat(status).as("tender import task").isEqualTo(String.valueOf(TenderFileConvertTask.DONE));
        } finally {
            bqd.delete();
        }
        // 导入的招标文件 (type 1) 列在导入人的报价项目中 (导入时为自己建了询价记录)
        return projectId(user, projectName);
    }

    /**
     * 用户报价项目列表 (quoteList) 中名为 projectName 的项目 id
     */
    protected int projectId(Login user, String projectName) throws Exception {
        // The first exact name match wins, so project names must be unique per user.
        JSONArray projects = JSON.parseArray(getText(user, "/server/api/project/quoteList"));
        for (int i = 0; i < projects.size(); i++) {
            if (projectName.equals(projects.getJSONObject(i).getString("name"))) {
                return projects.getJSONObject(i).getIntValue("queryprojectid");
            }
        }
        throw new AssertionError("project " + projectName + " not in the quote list: " + projects);
    }

    /**
     * TBQ 客户端上传总包的项目 (src/test/resources/contractor_quoted/tbq-project.json: 两个单位工程, Tower A 的清单项与
     * SampleTender 的同号同名), 返回应答的项目 id; concreteChange (字段, 值) 改动 Tower A 的 "Concrete" 一项
     */
    protected int uploadTbqProject(Login mainCon, String projectName, String... concreteChange) throws Exception {
        JSONObject tbqData;
        // The resource is parsed fresh on every call, so changes made for one upload never carry
        // into the next.
        try (InputStream in = new ClassPathResource("contractor_quoted/tbq-project.json").getInputStream()) {
            tbqData = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The main contractor's userid comes from the database, tying the uploaded project to that
        // login.
        tbqData.put("userid", jdbc.queryForObject("SELECT userid FROM t_user WHERE email = ?", String.class, mainCon.email));
        tbqData.getJSONObject("project").put("name", projectName);
        // Only an exact pair is used. Any other number of values leaves the data unchanged.
        if (concreteChange.length == 2) {
            // The search stays inside subprojects[0].element[0]. orElseThrow fails fast if the
            // Concrete item is not there.
            tbqData.getJSONArray("subprojects").getJSONObject(0).getJSONArray("element").getJSONObject(0).getJSONArray("billitem")
                .stream().map(o -> (JSONObject) o).filter(i -> i.getIntValue("billItemID") == SampleTender.CONCRETE_ID).findFirst().orElseThrow()
                .put(concreteChange[0], concreteChange[1]);
        }
        // Sent without an Authorization header. A reply that is not a whole number throws
        // NumberFormatException.
        return Integer.parseInt(mockMvc.perform(post("/server/api/auth/tbq/upload")
                .contentType(MediaType.APPLICATION_JSON).content(tbqData.toJSONString()))
            .andReturn().getResponse().getContentAsString());
    }

    /**
     * 总包的默认分组 (第一次取分组列表时建立) 的 id
     */
    protected int defaultGroup(Login mainCon) throws Exception {
        // Takes the first group in the list. An empty list would throw an index error here.
        return getJson(mainCon, "/server/api/supplierNew/groupInfoList").getJSONArray("groupInfoList").getJSONObject(0).getIntValue("id");
    }

    /**
     * 总包手工新增一个分包商 (batchEdit), 返回应答
     */
    protected JSONObject addSupplier(Login mainCon, int groupId, String name, String email) throws Exception {
        JSONObject s = new JSONObject();
        s.put("supplierid", 0);
        s.put("name", name);
        s.put("email", email);
        s.put("trade", "Concrete");
        s.put("contacts", "Carl");
        s.put("groupId", String.valueOf(groupId));
        JSONArray data = new JSONArray();
        data.add(s);
        // The supplier goes as a one-element JSON array in the "data" form parameter.
        return JSON.parseObject(postText(mainCon, "/server/api/supplierNew/batchEdit", "data", data.toJSONString()));
    }

    /**
     * 分组中名称为 name 的分包商的 id
     */
    protected int supplierId(Login mainCon, int groupId, String name) throws Exception {
        // The first supplier with this exact name wins.
        JSONArray list = getJson(mainCon, "/server/api/supplierNew/selectSupplierList", "groupId", String.valueOf(groupId)).getJSONArray("supplierList");
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.getJSONObject(i).getString("name"))) {
                return list.getJSONObject(i).getIntValue("supplierid");
            }
        }
        throw new AssertionError("supplier " + name + " not in group " + groupId + ": " + list);
    }

    /**
     * 项目的 (第一个) 分包工程 id
     */
    protected int subProjectId(Login user, int projectId) throws Exception {
        JSONArray subs = JSON.parseArray(getText(user, "/server/api/project/getSubconList/" + projectId));
        // Only the first sub-project is used. An empty list throws an index error.
        return subs.getJSONObject(0).getIntValue("subprojectid");
    }

    /**
     * 总包把项目的分包工程发给分包商询价 (截止时间 dueTime), 返回应答
     */
    protected JSONObject sendInquiry(Login mainCon, int projectId, int subProjectId, String dueTime, int... supplierIds) throws Exception {
        // LinkedHashMap keeps insertion order, which sets the order of the meta and invitation
        // entries.
        Map<Integer, int[]> subProjects = new LinkedHashMap<>();
        subProjects.put(subProjectId, supplierIds);
        return sendInquiry(mainCon, projectId, dueTime, subProjects);
    }

    /**
     * 总包一次把几个分包工程 (分包工程 id -> 收到询价的分包商 id, 按页面上的次序) 发给分包商询价, 返回应答
     */
    protected JSONObject sendInquiry(Login mainCon, int projectId, String dueTime, Map<Integer, int[]> subProjects) throws Exception {
        JSONArray meta = new JSONArray();
        JSONArray invitations = new JSONArray();
        // Each sub-project yields one meta entry and one invitation entry with the same
        // subProjectID string. All ids are sent as strings.
        subProjects.forEach((subProjectId, supplierIds) -> {
            JSONObject sub = new JSONObject();
            sub.put("subProjectID", String.valueOf(subProjectId));
            JSONArray subcontractList = new JSONArray();
            for (int supplierId : supplierIds) {
                subcontractList.add(String.valueOf(supplierId));
            }
            sub.put("subcontractList", subcontractList);
            sub.put("dateTime", dueTime);
            sub.put("attachements", new JSONArray());
            meta.add(sub);
            JSONObject invitation = new JSONObject();
            invitation.put("subProjectID", String.valueOf(subProjectId));
            invitation.put("offer", "Supply and lay concrete to foundations");
            invitation.put("describe", "Prices to be fixed until completion");
            invitation.put("checklist_ids", "0");
            invitations.add(invitation);
        });
        // All four values go as form parameters. dueDate carries a zone offset string, not a date.
        return JSON.parseObject(postText(mainCon, "/server/api/inquire/send/" + projectId,
            "data", meta.toJSONString(), "inquiryType", "0", "dueDate", "GMT+08:00", "invitation", invitations.toJSONString()));
    }

    /** 发出的询价: 项目、它的 (第一个) 分包工程、收到询价的分包商在总包通讯录中的 id */
    protected static final class Inquiry {
        public int projectId;
        /**
         * The sub-project id.
         */
        public int sid;
        public int supplierId;
    }

    /**
     * 总包把各分包商加入通讯录的默认分组 ("Sub Co 1", "Sub Co 2", ...), 把项目的第一个分包工程发给它们询价
     * (截止时间 2099-12-31 18:00:00); supplierId 为第一个分包商的 id
     */
    protected Inquiry inquiry(Login mainCon, int projectId, Login... subCons) throws Exception {
        // Each supplier is added and then looked up by its positional name, so the first subCon
        // becomes "Sub Co 1". With no subCons, supplierIds[0] below throws.
        Inquiry inquiry = new Inquiry();
        inquiry.projectId = projectId;
        int group = defaultGroup(mainCon);
        int[] supplierIds = new int[subCons.length];
        for (int i = 0; i < subCons.length; i++) {
            addSupplier(mainCon, group, "Sub Co " + (i + 1), subCons[i].email);
            supplierIds[i] = supplierId(mainCon, group, "Sub Co " + (i + 1));
        }
        inquiry.supplierId = supplierIds[0];
        inquiry.sid = subProjectId(mainCon, inquiry.projectId);
        JSONObject sent = sendInquiry(mainCon, inquiry.projectId, inquiry.sid, "2099-12-31 18:00:00", supplierIds);
        // isPost 0 is the reply expected for a sent inquiry.
        assertThat(sent.getIntValue("isPost")).isZero();
        return inquiry;
    }

    /**
     * 页面加载的工程数据 (zip 中的各 json 文件) 里的表格: 报价页面 / 评标页面的 {datas: 数据树各行, ...}
     */
    protected JSONObject pageTable(Login user, String url) throws Exception {
        // The response body is read as a zip of JSON files. An entry that is not a JSON array
        // makes parseArray throw.
        byte[] zip = mockMvc.perform(get(url).header("Authorization", user.bearer)).andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                JSONArray array = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // The first entry whose first object has "datas" is taken as the table.
                if (!array.isEmpty() && array.getJSONObject(0).containsKey("datas")) {
                    return array.getJSONObject(0);
                }
            }
        }
        throw new AssertionError("no table data in the project zip of " + url);
    }

    /**
     * 表格中清单项 billItemId 那一行的 rowData
     */
    protected static JSONObject row(JSONObject table, int billItemId) {
        // Only rows with t 1 are bill items. The first match on rId is returned.
        for (Object data : table.getJSONArray("datas")) {
            JSONObject tree = (JSONObject) data;
            if (tree.getIntValue("t") == 1 && tree.getIntValue("rId") == billItemId) {
                return tree.getJSONObject("rowData");
            }
        }
        throw new AssertionError("bill item " + billItemId + " not in the table");
    }

    /**
     * 分包商提交报价, 返回应答
     */
    protected JSONObject submitQuote(Login subCon, Inquiry inquiry) throws Exception {
        // A GET request even though it submits the quote. inquiryType "0" matches the one used
        // when sending.
        return getJson(subCon, "/server/api/project/submitQuote4tbq2subproject",
            "subProjectID", String.valueOf(inquiry.sid), "inquiryType", "0", "projectId", String.valueOf(inquiry.projectId));
    }

    /**
     * 分包工程中 TBQ 清单 id 为 tbqBillItemId 的清单项 (billitemid)
     */
    protected int billItem(int sid, int tbqBillItemId) {
        // The join limits the search to this sub-project's elements. queryForObject throws when
        // there is no row or more than one.
        return jdbc.queryForObject("SELECT b.billitemid FROM t_quoted_billitem4tbq b JOIN t_quoted_element4tbq e ON e.elementid = b.elementid "
            + "WHERE e.subprojectid = ? AND b.tbqbillitemid = ?", Integer.class, sid, tbqBillItemId);
    }

    protected int concreteItem(int sid) {
        return billItem(sid, SampleTender.CONCRETE_ID);
    }

    /**
     * 分包商在报价页面填单价构成 (SampleTender.BREAKDOWN_ID) 第 1 行 (人工) 的费率, 返回应答
     */
    protected String saveBreakdownRate(Login subCon, int sid, String rate) throws Exception {
        // The id is "<billitemid>_1_rate", row 1 of the breakdown with its rate field, posted as
        // JSON.
        JSONObject breakdown = new JSONObject().fluentPut("id", billItem(sid, SampleTender.BREAKDOWN_ID) + "_1_rate").fluentPut("value", rate)
            .fluentPut("subProjectId", String.valueOf(sid));
        return mockMvc.perform(post("/server/api/bill-item/saveQuoteBreakDownDetail").header("Authorization", subCon.bearer)
                .contentType(MediaType.APPLICATION_JSON).content(breakdown.toJSONString()))
            .andReturn().getResponse().getContentAsString();
    }

    /**
     * 分包商在报价页面填 "Concrete" 清单项的单价, 返回应答 ("true" / "false")
     */
    protected String saveRate(Login subCon, int sid, String rate) throws Exception {
        // The same envelope as a table row (subProjectId, rId, t 1). rowData carries only
        // adjustnetrate.
        JSONObject row = new JSONObject();
        row.put("subProjectId", sid);
        row.put("rId", concreteItem(sid));
        row.put("t", 1);
        JSONObject rowData = new JSONObject();
        rowData.put("adjustnetrate", rate);
        row.put("rowData", rowData);
        return mockMvc.perform(post("/server/api/bill-item/saveContractorQuoteDetail").header("Authorization", subCon.bearer)
                .contentType(MediaType.APPLICATION_JSON).content(row.toJSONString()))
            .andReturn().getResponse().getContentAsString();
    }

    /**
     * 分包商保存的 "Concrete" 清单项单价
     */
    protected Double netrate(Login subCon, int sid) {
        // Casting to DECIMAL(10, 2) rounds to two places before the value is returned as a Double.
        // The row is matched by email.
        return jdbc.queryForObject("SELECT CAST(d.netrate AS DECIMAL(10, 2)) FROM t_quoted_detail4tbq d JOIN t_user u ON u.userid = d.userid "
            + "WHERE d.billitemid = ? AND u.email = ?", Double.class, concreteItem(sid), subCon.email);
    }

    /**
     * 等待发给 email、主题以 subjectPrefix 开头的邮件
     */
    protected MimeMessage mail(String email, String subjectPrefix) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s. Only the first TO address and the subject
        // prefix are checked, and the first match among all messages received so far is returned.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage m : MAIL.getReceivedMessages()) {
                Address[] to = m.getRecipients(Message.RecipientType.TO);
                if (to != null && to.length > 0 && email.equals(to[0].toString()) && m.getSubject().startsWith(subjectPrefix)) {
                    return m;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail \"" + subjectPrefix + "...\" to " + email);
    }

    /**
     * 等待发给 email、主题以 subjectPrefix 开头的邮件, 返回正文
     */
    protected String mailTo(String email, String subjectPrefix) throws Exception {
        // Returns the body text of the matched message.
        return GreenMailUtil.getBody(mail(email, subjectPrefix));
    }
}

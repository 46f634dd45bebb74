/*
 * Walks a subcontractor through a quote and the due-date rule. After the inquiry is sent, the
 * subcontractor opens the quote page and reads the Tower A bill items from the contractor-quoted
 * page data. It then saves a rate alone, saves a rate with an amount, and submits. An attachment
 * record put straight into the S3 bucket shows up through getQuoteUploadAttach. The main
 * contractor's inquireRecord shows the received, first-save and submit times. Moving the end time
 * into the past mails a notice, and a further submit then fails with isPost -4.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.SampleTender;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * 分包商打开报价页面、填单价、提交报价, 看到自己上传的附件; 总包在询价记录中看到提交。截止时间过后不能提交。
 */
class SubProjectControllerTest extends ContractorQuotedTestSupport {

    @Test
    void subcontractorQuotesAndSubmitsBeforeTheDueTimeOnly() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        Inquiry inquiry = inquiry(mainCon, uploadTbqProject(mainCon, "Quote " + subCon.email), subCon);
        int projectId = inquiry.projectId;
        int sid = inquiry.sid;

        // quote answers true when the page is opened, and opening it sets the receivedTime checked
        // later.
        assertThat(getText(subCon, "/server/api/project/quote/" + projectId)).isEqualTo("true");
        // 报价页面列出 TBQ 客户端上传的 Tower A 的清单项; 填的单价再打开时在
        String page = "/server/api/project-file/contractor-quoted/" + projectId;
        assertThat(row(pageTable(subCon, page), concreteItem(sid)).getString("description")).isEqualTo(SampleTender.CONCRETE);
        // The breakdown item of the same sub-project has a quantity of 2.
        assertThat(row(pageTable(subCon, page), billItem(sid, SampleTender.BREAKDOWN_ID)).getString("qty")).isEqualTo("2");
        assertThat(saveRate(subCon, sid, "12.5")).isEqualTo("true");
        // The saved rate reads back as adjustnetrate.
        assertThat(row(pageTable(subCon, page), concreteItem(sid)).getString("adjustnetrate")).isEqualTo("12.5");
        // 单价与合价一起保存: 两个都留下
        JSONObject rateAndAmount = new JSONObject(true).fluentPut("adjustnetrate", "20").fluentPut("adjustnetamount", "910");
        // With t set to 1, rowData carries both fields so the rate and amount are saved together.
        // No status is checked here; the page read back is.
        mockMvc.perform(post("/server/api/bill-item/saveContractorQuoteDetail").header("Authorization", subCon.bearer)
            .contentType(MediaType.APPLICATION_JSON).content(new JSONObject().fluentPut("subProjectId", sid)
                .fluentPut("rId", concreteItem(sid)).fluentPut("t", 1).fluentPut("rowData", rateAndAmount).toJSONString()));
        JSONObject saved = row(pageTable(subCon, page), concreteItem(sid));
        assertThat(saved.getString("adjustnetrate") + " / " + saved.getString("adjustnetamount")).isEqualTo("20 / 910");
        JSONObject submit = submitQuote(subCon, inquiry);
        assertThat(submit.getIntValue("isPost")).isZero();

        // 分包商上传的报价附件记在对象存储的 quote 记录中
        String subUserId = jdbc.queryForObject("SELECT userid FROM t_user WHERE email = ?", String.class, subCon.email);
        // The object key is record/quote/<user id>/<project id>/<sub-project id>.json, with the
        // user id taken from t_user above.
        S3.putObject(S3_BUCKET, "record/quote/" + subUserId + "/" + projectId + "/" + sid + ".json",
            "{\"attachments\": [{\"fileName\": \"prices.pdf\", \"fileSize\": \"2048\"}]}".getBytes(StandardCharsets.UTF_8));
        JSONObject uploads = JSON.parseObject(postText(subCon, "/server/api/project/getQuoteUploadAttach", "subProjectID", String.valueOf(sid)));
        // attachMentsSize counts the entries in the stored record, here one.
        assertThat(uploads.getIntValue("attachMentsSize")).isEqualTo(1);
        assertThat(uploads.getJSONArray("attachMents").getJSONObject(0).getString("fileName")).isEqualTo("prices.pdf");

        // inquireRecord lists the invited subcontractors. The row is picked by email, and
        // orElseThrow fails the test if no row matches.
        JSONObject record = JSON.parseArray(getText(mainCon, "/server/api/project/inquireRecord/" + projectId)).stream()
            .map(o -> (JSONObject) o).filter(r -> subCon.email.equals(r.getString("email"))).findFirst().orElseThrow();
        assertThat(record.getString("receivedTime")).isNotNull();
        assertThat(record.getString("firstSaveTime")).isNotNull();
        assertThat(record.getString("submitTime")).isNotNull();

        // 总包把截止时间改到过去: 分包商收到通知, 不能再提交
        JSONArray endTime = JSONArray.parseArray("[{\"subProjectID\": \"" + sid + "\", \"endTime\": \"2020-01-01 12:00:00\"}]");
        // The end time of this sub-project moves to 2020-01-01 12:00:00, which is already past.
        postText(mainCon, "/server/api/project/updateEndTime", "subProjectArray", endTime.toJSONString());
        submit = submitQuote(subCon, inquiry);
        // -4 is the refusal once the due time has passed.
        assertThat(submit.getIntValue("isPost")).isEqualTo(-4);
        assertThat(mailTo(subCon.email, "Notice of due date change")).contains("2020-01-01 12:00:00");
    }
}

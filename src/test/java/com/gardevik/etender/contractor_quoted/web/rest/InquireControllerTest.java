/*
 * Tests inquiry sending end to end through the shared test support, reading the outgoing mail with
 * GreenMail. Each test logs in fresh accounts, uploads a TBQ project, sends it and then inspects
 * the invitation body and the endpoints reached from it. The first test also reads the inquiry
 * history back, the second sends two subprojects in one request, and the third follows the mailed
 * token link through to a quote login.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/**
 * 总包把招标项目的分包工程发给分包商询价 (/server/api/inquire/send), 分包商收到按 config/invitation.html 填写的邀请邮件
 * (只用随代码发布的邮件设置)
 */
class InquireControllerTest extends ContractorQuotedTestSupport {

    @Test
    void sentInquiryMailsTheInvitationAndIsInTheHistory() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        // inquiry(...) sends the uploaded project to subCon and returns the created ids; the
        // project name embeds the subcontractor's email.
        int projectId = inquiry(mainCon, uploadTbqProject(mainCon, "Inquiry " + subCon.email), subCon).projectId;

        MimeMessage mail = mail(subCon.email, "Inquiry from");
        String body = GreenMailUtil.getBody(mail);
        // The subject continues after "Inquiry from" with the sender's company name.
        assertThat(mail.getSubject()).startsWith("Inquiry from Company");
        // The deadline and the autoLoginCloud link to this project in the body show that the
        // template was filled from this send.
        assertThat(body).contains("INVITATION TO QUOTE", "Supply and lay concrete to foundations", "2099-12-31 18:00:00",
            "/server/api/validate/autoLoginCloud/" + projectId);
        // 随代码发布的设置: SMTP 登录 (GreenMail 只收登录发来的信) 与勾选的附件 0 (inquiry.invite_enclosure_0)
        assertThat(body).contains("Priced bill of quantities");

        JSONObject history = getJson(mainCon, "/server/api/inquire/history/" + projectId);
        // The history nests records, meta and subcontractList; the first entry at each level is
        // the one just sent, since the project is new.
        JSONObject subcon = history.getJSONArray("records").getJSONObject(0).getJSONArray("meta").getJSONObject(0)
            .getJSONArray("subcontractList").getJSONObject(0);
        assertThat(subcon.getString("email")).isEqualTo(subCon.email);
    }

    /** 一次发出两个分包工程 (如询价页面): 只在第一个分包工程中的分包商也收到邀请 */
    @Test
    void subconOfOnlyTheFirstOfTwoSubProjectsSentTogetherGetsTheInvitation() throws Exception {
        Login mainCon = login();
        Login towerASubCon = login();
        Login towerBSubCon = login();
        int projectId = uploadTbqProject(mainCon, "Inquiry " + towerASubCon.email);
        int group = defaultGroup(mainCon);
        addSupplier(mainCon, group, "Tower A Co", towerASubCon.email);
        addSupplier(mainCon, group, "Tower B Co", towerBSubCon.email);
        JSONArray subs = JSON.parseArray(getText(mainCon, "/server/api/project/getSubconList/" + projectId));
        // LinkedHashMap keeps the first subproject first, which matters because the assertion
        // concerns the subcontractor of the first of the two.
        Map<Integer, int[]> sent = new LinkedHashMap<>();
        sent.put(subs.getJSONObject(0).getIntValue("subprojectid"), new int[]{supplierId(mainCon, group, "Tower A Co")});
        sent.put(subs.getJSONObject(1).getIntValue("subprojectid"), new int[]{supplierId(mainCon, group, "Tower B Co")});

        assertThat(sendInquiry(mainCon, projectId, "2099-12-31 18:00:00", sent).getIntValue("isPost")).isZero();

        // Only the Tower A subcontractor's mail is checked; no assertion is made about Tower B.
        assertThat(mailTo(towerASubCon.email, "Inquiry from")).contains("INVITATION TO QUOTE", "/server/api/validate/autoLoginCloud/" + projectId);
    }

    /** 新分包商 (还没有账户) 被邀请: 账户密码各不相同, 邮件里的链接凭其中的 token 登录, 只有邮箱不行 */
    @Test
    void invitedNewSubconGetsItsOwnPasswordAndATokenLink() throws Exception {
        Login mainCon = login();
        // The address has no account yet, so the send has to create one.
        String newSubCon = newEmail();
        int projectId = uploadTbqProject(mainCon, "Inquiry " + newSubCon);
        int group = defaultGroup(mainCon);
        addSupplier(mainCon, group, "New Co", newSubCon);
        sendInquiry(mainCon, projectId, subProjectId(mainCon, projectId), "2099-12-31 18:00:00", supplierId(mainCon, group, "New Co"));

        String body = (String) ((MimeMultipart) mail(newSubCon, "Inquiry from").getContent()).getBodyPart(0).getContent();
        // Captures the quote path after the base URL, including the query string up to the closing
        // quote, which carries the token.
        Matcher link = Pattern.compile("href='" + ETENDER_BASE + "(/server/api/validate/quote/" + projectId + "\\?[^']+)'").matcher(body);
        // The generated password is the link text after the "Password:" label, ending at the first
        // space or "<".
        Matcher password = Pattern.compile("Password:</span> <a[^>]*>([^< ]+) </a>").matcher(body);
        // as(body) prints the whole mail if either pattern fails to match.
        assertThat(link.find() && password.find()).as(body).isTrue();
        // Logging in with the literal "etender" must fail while the mailed password succeeds.
        assertThat(json(webLogin(newSubCon, "etender")).getBooleanValue("isLogin")).isFalse();
        assertThat(json(webLogin(newSubCon, password.group(1))).getBooleanValue("isLogin")).isTrue();

        // The same path with only sendEmail and no token is refused with 403.
        mockMvc.perform(get("/server/api/validate/quote/" + projectId).param("sendEmail", newSubCon)).andExpect(status().isForbidden());
        // Following the mailed link redirects to a login page. Splitting "/a/b/c/<uuid>" on "/"
        // gives "", "a", "b", "c", "<uuid>", so index 4 is the uuid passed to quotedLogin.
        String loginPage = mockMvc.perform(get(link.group(1))).andReturn().getResponse().getRedirectedUrl();
        mockMvc.perform(get("/server/api/validate/quotedLogin").param("uuid", loginPage.split("/")[4]))
            .andExpect(jsonPath("$.isLogin").value(true));
    }
}

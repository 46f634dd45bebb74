/*
 * Walks one project through repeated TBQ uploads. The first upload creates it and an identical
 * upload returns the same id. A rate change updates it in place and pushes a notice to an open
 * quote stream, while a quantity change creates a newer addendum project. Carrying the inquiry
 * forward then mails the changed subproject's subcontractor and sets each subproject's change
 * state.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * TBQ 客户端上传总包项目 (/server/api/auth/tbq/upload): 新项目、重复上传、PTE 单价变更 (通知正在报价的页面)、增补出新版本;
 * 总包把询价带到新版本 (autoSendPrevData) 时, 有变更的分包工程的分包商收到增补通知
 */
class TBQClientControllerTest extends ContractorQuotedTestSupport {

    @Test
    void uploadMakesTheProjectOnceAndNewVersionsOnChange() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        String name = "Client " + mainCon.email;
        int projectId = uploadTbqProject(mainCon, name);
        // The new user's inquire list holds just this project.
        assertThat(inquireList(mainCon)).containsExactly(projectId);
        assertThat(uploadTbqProject(mainCon, name)).isEqualTo(projectId);

        // 分包商收到 Tower A 的询价, 报价页面监听它; 总包改了 PTE 单价: 项目原地更新, 页面收到通知
        int sid = inquiry(mainCon, projectId, subCon).sid;
        // The request stays open as a stream; its body is read after the later upload to see what
        // was pushed.
        MvcResult stream = mockMvc.perform(get("/server/api/sysNotice/getAddendum/" + sid).header("Authorization", subCon.bearer)).andReturn();
        // 提交通道按项目 id 登记: 项目 id 与这个分包工程 id 同号时, 它不收报价页面的通知
        MvcResult submission = mockMvc.perform(get("/server/api/sysNotice/currUsePerson/" + subCon.email + "/" + sid)
            .header("Authorization", subCon.bearer)).andReturn();
        // Getting the same id back means the rate change made no new version.
        assertThat(uploadTbqProject(mainCon, name, "netRate", "95")).isEqualTo(projectId);
        assertThat(stream.getResponse().getContentAsString()).contains("/project/quote/" + projectId);
        assertThat(submission.getResponse().getContentAsString()).doesNotContain("/project/quote/");

        // 改了工程量: 增补出新版本, 询价列表只列最新版本
        int addendum = uploadTbqProject(mainCon, name, "qty", "12");
        // The addendum gets a larger id, and the inquire list drops the older version.
        assertThat(addendum).isGreaterThan(projectId);
        assertThat(inquireList(mainCon)).containsExactly(addendum);

        // 总包把询价带到新版本: 只有改了的 Tower A 算变更, 它的分包商收到增补通知 (链接到新版本)
        getText(mainCon, "/server/api/project/autoSendPrevData/" + addendum);
        // The "?" after the id keeps a link to project 40 from matching addendum 4.
        assertThat(mailTo(subCon.email, "Notice of addendum")).contains("/autoLoginCloud/" + addendum + "?");
        // Builds a map from subproject name to ChangeState; toMap throws on duplicate names.
        Map<String, Integer> changeState = getJson(mainCon, "/server/api/inquire/load/" + addendum + "/false").getJSONArray("subprojects")
            .stream().map(o -> (JSONObject) o).collect(Collectors.toMap(s -> s.getString("sname"), s -> s.getIntValue("ChangeState")));
        // 1 marks the changed subproject and 0 the unchanged one.
        assertThat(changeState).containsOnly(entry("Tower A", 1), entry("Tower B", 0));
    }

    /**
     * Project ids of the inquire list, in the order the endpoint returns them.
     */
    private List<Integer> inquireList(Login mainCon) throws Exception {
        return JSON.parseArray(getText(mainCon, "/server/api/project/inquireList")).stream()
            .map(p -> ((JSONObject) p).getIntValue("queryprojectid")).collect(Collectors.toList());
    }
}

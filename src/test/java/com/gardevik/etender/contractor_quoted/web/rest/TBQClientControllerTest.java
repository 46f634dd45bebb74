package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * TBQ 客户端上传总包项目 (/server/api/auth/tbq/upload): 新项目、重复上传、PTE 单价变更 (通知正在报价的页面)、增补出新版本
 */
class TBQClientControllerTest extends ContractorQuotedTestSupport {

    @Test
    void uploadMakesTheProjectOnceAndNewVersionsOnChange() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        String name = "Client " + mainCon.email;
        int projectId = uploadTbqProject(mainCon, name);
        assertThat(inquireList(mainCon)).containsExactly(projectId);
        assertThat(uploadTbqProject(mainCon, name)).isEqualTo(projectId);

        // 分包商的报价页面监听 Tower A; 总包改了 PTE 单价: 项目原地更新, 页面收到通知
        int sid = subProjectId(mainCon, projectId);
        MvcResult stream = mockMvc.perform(get("/server/api/sysNotice/getAddendum/" + sid).header("Authorization", subCon.bearer)).andReturn();
        assertThat(uploadTbqProject(mainCon, name, "netRate", "95")).isEqualTo(projectId);
        assertThat(stream.getResponse().getContentAsString()).contains("/project/quote/" + projectId);

        // 改了工程量: 增补出新版本, 询价列表只列最新版本
        int addendum = uploadTbqProject(mainCon, name, "qty", "12");
        assertThat(addendum).isGreaterThan(projectId);
        assertThat(inquireList(mainCon)).containsExactly(addendum);
    }

    private List<Integer> inquireList(Login mainCon) throws Exception {
        return JSON.parseArray(getText(mainCon, "/server/api/project/inquireList")).stream()
            .map(p -> ((JSONObject) p).getIntValue("queryprojectid")).collect(Collectors.toList());
    }
}

/*
 * Follows one inquired project through the /server/api/project endpoints. The subcontractor finds
 * it in quoteList and quoteRecord, and opening the quote page stamps receivedTime. The main
 * contractor's inquire data shows the trade filter and the mapping from sub-project to supplier. A
 * rename shows in the subcontractor's list, and the subcontractor's delete removes the project
 * from that list.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import org.junit.jupiter.api.Test;

/**
 * 项目列表与管理 (/server/api/project): 分包商的报价项目列表与报价记录, 总包的询价页面数据、改名, 分包商删除项目
 */
class ProjectControllerTest extends ContractorQuotedTestSupport {

    @Test
    void inquiredProjectIsListedForTheSubcontractorAndManagedByBoth() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        String name = "Listed " + subCon.email;
        Inquiry inquiry = inquiry(mainCon, uploadTbqProject(mainCon, name), subCon);
        int projectId = inquiry.projectId;
        int sid = inquiry.sid;

        assertThat(quoted(subCon, projectId).getString("name")).isEqualTo(name);
        // quoteRecord lists the sub-projects sent to this subcontractor. receivedTime stays null
        // until the quote page is opened.
        JSONObject record = JSON.parseArray(getText(subCon, "/server/api/project/quoteRecord/" + projectId)).getJSONObject(0);
        assertThat(record.getIntValue("subProjectID")).isEqualTo(sid);
        assertThat(record.getString("receivedTime")).isNull();
        // Opening the quote page is what sets receivedTime; the response itself is ignored.
        getText(subCon, "/server/api/project/quote/" + projectId);
        record = JSON.parseArray(getText(subCon, "/server/api/project/quoteRecord/" + projectId)).getJSONObject(0);
        assertThat(record.getString("receivedTime")).isNotNull();

        JSONObject inquire = getJson(mainCon, "/server/api/project/inquire/" + projectId);
        // containsExactly means the uploaded project yields Concrete as its only trade filter.
        assertThat(inquire.getJSONArray("tradeFilters")).containsExactly("Concrete");
        JSONObject mapping = inquire.getJSONArray("subProject_Subcontractors").getJSONObject(0);
        assertThat(mapping.getIntValue("subProjectID")).isEqualTo(sid);
        assertThat(mapping.getIntValue("supplierID")).isEqualTo(inquiry.supplierId);
        assertThat(mapping.getString("receivedTime")).isNotNull();

        // edit answers with the text true on success.
        assertThat(postText(mainCon, "/server/api/project/edit", "id", String.valueOf(projectId), "name", name + " (renamed)")).isEqualTo("true");
        assertThat(quoted(subCon, projectId).getString("name")).isEqualTo(name + " (renamed)");

        // No status is checked here; the effect is checked through quoteList.
        mockMvc.perform(delete("/server/api/project/deleteQuoteProject/" + projectId).header("Authorization", subCon.bearer));
        assertThat(quoted(subCon, projectId)).isNull();
    }

    /**
     * 分包商报价项目列表中的这个项目, 没有时为 null
     */
    private JSONObject quoted(Login subCon, int projectId) throws Exception {
        // Searches the whole list by queryprojectid. A missing project yields null, and the delete
        // check relies on that.
        JSONArray list = JSON.parseArray(getText(subCon, "/server/api/project/quoteList"));
        return list.stream().map(o -> (JSONObject) o).filter(p -> p.getIntValue("queryprojectid") == projectId).findFirst().orElse(null);
    }
}

/*
 * Tests the per-user, per-project store of unsent inquiry-page settings. One user saves
 * subcontract, time zone, end time, two suppliers and an attachment under the subcontract
 * "Concrete", deletes one supplier, and recoveryInquireStatus must return exactly what remains. A
 * second user opening the same project then sees none of those settings.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import org.junit.jupiter.api.Test;

/**
 * 询价页面上尚未发出的设置 (RecordController): 按用户和项目记下, recoveryInquireStatus 原样取回
 */
class RecordControllerTest extends ContractorQuotedTestSupport {

    @Test
    void unsentInquirySettingsComeBackForTheirUserAndProjectOnly() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        // The inquiry is actually sent to subCon, which gives the real sid and supplierId used for
        // the records below.
        Inquiry inquiry = inquiry(mainCon, uploadTbqProject(mainCon, "Record " + subCon.email), subCon);
        String sid = String.valueOf(inquiry.sid);
        String supplierId = String.valueOf(inquiry.supplierId);
        // 通讯录之外的两个分包商 id (不能与真实的 supplierId 相同)
        String otherId = String.valueOf(inquiry.supplierId + 100000);
        String unknownId = String.valueOf(inquiry.supplierId + 100001);
        // The record posts below carry no project id, so this request first opens the project's
        // inquire page for the user.
        getText(mainCon, "/server/api/project/inquire/" + inquiry.projectId);

        String url = "/server/api/project/";
        assertThat(postText(mainCon, url + "saveSubContractRecord", "subContract", "Concrete", "subProjectID", sid)).isEqualTo("true");
        assertThat(postText(mainCon, url + "saveTimeZoneRecord", "subContract", "Concrete", "timeZone", "GMT+08:00")).isEqualTo("true");
        assertThat(postText(mainCon, url + "saveEndTimeRecord", "subContract", "Concrete", "endTime", "2099-12-31 18:00:00")).isEqualTo("true");
        // Two suppliers are saved so that deleting one can be shown to leave the other intact;
        // neither response is asserted.
        postText(mainCon, url + "saveSupplierRecord", "subContract", "Concrete", "supplierID", supplierId, "name", "Sub Co", "email", subCon.email);
        postText(mainCon, url + "saveSupplierRecord", "subContract", "Concrete", "supplierID", otherId, "name", "Other Co", "email", "other@example.com");
        assertThat(postText(mainCon, url + "saveSupplierAttachRecord", "fileName", "spec.pdf", "attachPath", "inquiry/spec.pdf",
            "subContract", "Concrete", "supplierID", supplierId)).isEqualTo("true");
        // Deleting a saved id answers "true", and an id that was never saved answers "false".
        assertThat(deleteSupplier(mainCon, otherId)).isEqualTo("true");
        assertThat(deleteSupplier(mainCon, unknownId)).isEqualTo("false");

        // Asked with an empty lastSetting, the endpoint still reports the most recent subcontract,
        // "Concrete".
        JSONObject status = getJson(mainCon, url + "recoveryInquireStatus", "lastSetting", "");
        assertThat(status.getString("lastSetting")).isEqualTo("Concrete");
        assertThat(status.getString("subProjectID")).isEqualTo(sid);
        assertThat(status.getString("timeZone")).isEqualTo("GMT+08:00");
        assertThat(status.getString("endTime")).isEqualTo("2099-12-31 18:00:00");
        // subcontractors holds only the remaining supplier, with its attachment nested under it;
        // the deleted Other Co is gone.
        assertThat(status.getJSONArray("subcontractors")).isEqualTo(JSON.parseArray("[{\"supplierID\": \"" + supplierId
            + "\", \"name\": \"Sub Co\", \"email\": \"" + subCon.email + "\", \"attachments\": [{\"fileName\": \"spec.pdf\", \"attachPath\": \"inquiry/spec.pdf\"}]}]"));
        // suppliers and supplierNum reflect the inquiry actually sent to subCon: one supplier.
        assertThat(status.getJSONArray("suppliers").getJSONObject(0).getString("email")).isEqualTo(subCon.email);
        assertThat(status.getString("supplierNum")).isEqualTo("1");

        Login other = login();
        getText(other, "/server/api/project/inquire/" + inquiry.projectId);
        // Another user on the same project gets nulls even when asking for "Concrete" by name.
        status = getJson(other, url + "recoveryInquireStatus", "lastSetting", "Concrete");
        assertThat(status.getString("timeZone")).isNull();
        assertThat(status.getJSONArray("subcontractors")).isNull();
    }

    /**
     * Sends a DELETE with the user's bearer token and returns the raw body, "true" or "false".
     */
    private String deleteSupplier(Login user, String supplierId) throws Exception {
        return mockMvc.perform(delete("/server/api/project/deleteSupplierRecord").header("Authorization", user.bearer)
                .param("subContract", "Concrete").param("supplierID", supplierId))
            .andReturn().getResponse().getContentAsString();
    }
}

/*
 * Covers two pre-tender estimate routes on the shared test project. The first is the audit record
 * for a bill row: the test saves a record on the concrete row and reads it back. The second is the
 * estimate's bill prices, which come as a zip holding a JSON entry. The price route takes an
 * updateIdentify header. An empty header returns the full payload, and that payload carries an
 * identifier equal to the project's stored pteInfo. Sending that identifier back yields an empty
 * body.
 */
package com.gardevik.etender.evaluation;

import static com.gardevik.etender.evaluation.EvaluationTestProject.API;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 标底(pte)的监审记录和价格
 */
@SpringBootTest
@AutoConfigureMockMvc
class PreTenderTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;

    @Test
    void pteRecordsAndBillPricesSaveAndReadBack() throws Exception {
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);
        String records = API + "/" + p.projectId + "/pteRecord";

        // The body is a JSON array of {id, record} objects keyed by bill row id. The response is
        // not checked here; the GET below proves the save.
        mockMvc.perform(put(records).contentType(MediaType.APPLICATION_JSON)
            .content("[{\"id\":" + EvaluationTestProject.ROW_CONCRETE + ",\"record\":\"rate checked\"}]"));
        // One PUT with one element must leave exactly one stored record.
        assertThat(JSON.parseArray(body(records))).singleElement()
            .satisfies(r -> assertThat(((JSONObject) r).getString("record")).isEqualTo("rate checked"));

        // 导入时按标书单价算出的标底价格, 带更新标识; 前端已有同一标识时不再下发
        byte[] zip = mockMvc.perform(get(API + "/" + p.projectId + "/pteBillPrice").header("updateIdentify", ""))
            .andReturn().getResponse().getContentAsByteArray();
        JSONObject pte;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first zip entry is read, so the price JSON must be that entry.
            in.getNextEntry();
            pte = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertThat(pte.getJSONArray("ptePrice").toJavaList(JSONObject.class))
            .anySatisfy(row -> {
                assertThat(row.getInteger("id")).isEqualTo(EvaluationTestProject.ROW_CONCRETE);
                // The estimate's 90.00 rate times the concrete row's 10 m3 gives the 900.00
                // amount.
                assertThat(row.getString("rate")).isEqualTo("90.00");
                assertThat(row.getString("amount")).isEqualTo("900.00");
            });
        String identify = pte.getString("updateIdentify");
        // The identifier handed out equals the project's pteInfo, which lets the route compare a
        // client's header with it.
        assertThat(identify).isEqualTo(projectDao.findOne(p.projectId).getPteInfo());
        // A matching identifier means the client already has current prices, so the route sends
        // zero bytes.
        assertThat(mockMvc.perform(get(API + "/" + p.projectId + "/pteBillPrice").header("updateIdentify", identify))
            .andReturn().getResponse().getContentAsByteArray()).isEmpty();
    }

    /**
     * Plain GET that returns the body as text without checking the HTTP status.
     */
    private String body(String url) throws Exception {
        return mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }
}

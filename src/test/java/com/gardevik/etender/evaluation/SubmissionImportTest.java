/*
 * Imports contractor submission files (.bqs) into an evaluation round within the full Spring
 * context and checks the stored rates. Two contractors import successfully, and a file carrying
 * another project's guid fails as a version error. A second file from the same contractor is first
 * flagged as already uploaded and then re-imported for that same user. Rates are read back from
 * each contractor's zipped static data.
 */
package com.gardevik.etender.evaluation;

import static com.gardevik.etender.evaluation.EvaluationTestProject.API;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 投标人提交文件(.bqs)导入轮次
 */
@SpringBootTest
@AutoConfigureMockMvc
class SubmissionImportTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;

    @Test
    void twoContractorsImportIntoTheRoundAndAForeignSubmissionIsRefused() throws Exception {
        // Sets up the project and round whose ids the URLs below use.
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);
        // Returns the two contractor emails in import order; their submissions carry the rates
        // asserted below.
        String[] emails = p.importTwoContractors(mockMvc);

        Map<String, String> users = contractors(p);
        // Exactly the two imported emails appear among the round's contractors.
        assertThat(users).containsOnlyKeys(emails);
        assertThat(rates(p, users.get(emails[0]))).containsEntry(EvaluationTestProject.ROW_CONCRETE, "100.00")
            .containsEntry(EvaluationTestProject.ROW_FORMWORK, "150.00");
        assertThat(rates(p, users.get(emails[1]))).containsEntry(EvaluationTestProject.ROW_CONCRETE, "110.00")
            .containsEntry(EvaluationTestProject.ROW_FORMWORK, "140.00");

        // 别的工程(guid 不同)的提交文件: 版本错误, 不导入
        String foreign = p.uploadSubmission(mockMvc,
            p.submissionJson(UUID.randomUUID().toString(), "c-" + UUID.randomUUID() + "@example.com", "Gamma", "1", "1", "1"));
        assertThat(EvaluationTestProject.waitForTask(mockMvc, foreign)).isEqualTo(FileConvertTask.VERSION_ERROR);
        // The task endpoint returns the status code as plain text.
        assertThat(body("/server/api/submission/task/" + foreign)).isEqualTo(String.valueOf(FileConvertTask.VERSION_ERROR));
        // 同一投标人再次提交: 先报已上传, 确认后按原投标人重新导入
        String again = p.uploadSubmission(mockMvc, p.submissionJson(p.guid, emails[0], "Alpha Build", "95", "150", "125"));
        assertThat(EvaluationTestProject.waitForTask(mockMvc, again)).isEqualTo(FileConvertTask.HASUPLOAD);
        // The already-uploaded task maps to the first contractor's existing userId, so the
        // re-import targets that user.
        assertThat(body(API + "/userId/" + again)).isEqualTo(users.get(emails[0]));
        // Confirms the re-import; the response is not checked.
        body(API + "/import/" + again);
        // 重新导入在后台运行: 它开始前状态仍是"已上传", 上一次运行的完成回调也可能晚到; 先等价格写入, 再看任务完成
        EvaluationTestProject.waitFor(() -> "95.00".equals(rate(p, users.get(emails[0]))) ? 1 : 0, done -> done == 1);
        assertThat(EvaluationTestProject.waitForTask(mockMvc, again)).isEqualTo(FileConvertTask.DONE);

        // Re-importing leaves the set of contractors and their userIds unchanged.
        assertThat(contractors(p)).isEqualTo(users);
        assertThat(rates(p, users.get(emails[0]))).containsEntry(EvaluationTestProject.ROW_CONCRETE, "95.00");
    }

    /**
     * 轮次中的投标人: 邮箱 -> userId
     */
    private Map<String, String> contractors(EvaluationTestProject p) throws Exception {
        // toMap throws if two contractors share an email.
        JSONArray infos = JSON.parseArray(body(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/contractorsInfo"));
        return infos.stream().map(o -> (JSONObject) o)
            .collect(Collectors.toMap(o -> o.getString("email"), o -> o.getString("userId")));
    }

    /**
     * 投标人在轮次中的价格文件(staticData, zip): 行id -> 单价
     */
    private Map<Integer, String> rates(EvaluationTestProject p, String userId) throws Exception {
        // staticData is a zip whose first entry is a JSON array of rows; only that entry is read.
        byte[] zip = mockMvc.perform(get(API + "/" + p.projectId + "/mutiRounds/" + p.roundId + "/contractor/" + userId + "/staticData"))
            .andReturn().getResponse().getContentAsByteArray();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            in.getNextEntry();
            JSONArray prices = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Rows without a rate are dropped; a row {id: 3, rate: "100.00"} becomes 3 ->
            // "100.00", and duplicate ids would make toMap throw.
            return prices.stream().map(o -> (JSONObject) o).filter(o -> o.getString("rate") != null)
                .collect(Collectors.toMap(o -> o.getInteger("id"), o -> o.getString("rate")));
        }
    }

    /**
     * Turns the checked exceptions of rates() into IllegalStateException so it can be called from
     * the waitFor lambda.
     */
    private String rate(EvaluationTestProject p, String userId) {
        try {
            return rates(p, userId).get(EvaluationTestProject.ROW_CONCRETE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a GET without credentials and returns the body as text.
     */
    private String body(String url) throws Exception {
        return mockMvc.perform(get(url)).andReturn().getResponse().getContentAsString();
    }
}

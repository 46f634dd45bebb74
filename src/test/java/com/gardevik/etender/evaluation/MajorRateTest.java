/*
 * Checks the major-rate endpoint, which groups bill rows by trade code and unit and gives a rate
 * range for the pre-tender estimate and for each contractor. The test imports the shared test
 * project and adds two contractors. It then maps their emails to user ids through the round's user
 * infos, because rateData keys are the round id and the user id joined by an underscore. The
 * endpoint answers null while the calculation is still queued, so the test polls it until the
 * second contractor's key shows up.
 */
package com.gardevik.etender.evaluation;

import static com.gardevik.etender.evaluation.EvaluationTestProject.API;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 大指标(按专业编码和单位归组的单价区间), 单线程队列计算
 */
@SpringBootTest
@AutoConfigureMockMvc
class MajorRateTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ProjectDao projectDao;
    @Autowired
    private MutiRoundsService mutiRoundsService;

    @Test
    void ratesAreGroupedByTradeCodeAndUnitForPteAndEachContractor() throws Exception {
        EvaluationTestProject p = new EvaluationTestProject().importInto(mockMvc, projectDao, mutiRoundsService);
        String[] emails = p.importTwoContractors(mockMvc);
        // Collectors.toMap throws on a duplicate email, so this also requires the two imported
        // contractors to have distinct emails.
        Map<String, String> userIds = mutiRoundsService.findAllUserInfos(p.projectId, p.roundId).stream()
            .collect(Collectors.toMap(UserInfo::getEmail, UserInfo::getUserId));
        String keyA = p.roundId + "_" + userIds.get(emails[0]);
        String keyB = p.roundId + "_" + userIds.get(emails[1]);

        // 计算在队列中时答 null(空), 完成后答结果
        JSONArray[] rates = new JSONArray[1];
        EvaluationTestProject.waitFor(() -> {
            try {
                rates[0] = JSON.parseArray(mockMvc.perform(get(API + "/" + p.projectId + "/majorRate"))
                    .andReturn().getResponse().getContentAsString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Polling continues while the body parses to null or lacks keyB. Only the second
            // contractor's key is the completion signal.
            return rates[0] != null && rates[0].toJSONString().contains(keyB) ? 1 : 0;
        }, done -> done == 1);

        // containsExactly also checks order: the heading group A with an empty unit comes first,
        // then A01/m3, then A02/m2.
        assertThat(rates[0].stream().map(r -> ((JSONObject) r).getJSONObject("tradeCode").getString("code") + "/"
            + ((JSONObject) r).getString("unit"))).containsExactly("A/", "A01/m3", "A02/m2");
        // A01 m3: Concrete(10 m3) 和 Concrete to columns(5 m3) 两行, 取单价的最小~最大
        JSONObject a01 = rates[0].getJSONObject(1).getJSONObject("rateData");
        // A range is the minimum and maximum rate with two decimals: pte rates 90 and 120 give
        // "90.00~120.00", and contractor A's 100 and 125 give "100.00~125.00".
        assertThat(a01).containsEntry("pte", "90.00~120.00").containsEntry(keyA, "100.00~125.00")
            .containsEntry(keyB, "110.00~115.00");
        JSONObject a02 = rates[0].getJSONObject(2).getJSONObject("rateData");
        // A02/m2 holds a single row, so each entry is one value with no tilde.
        assertThat(a02).containsEntry("pte", "130.00").containsEntry(keyA, "150.00").containsEntry(keyB, "140.00");
        // The heading group A has no priced rows, so its rateData holds no entries.
        assertThat(rates[0].getJSONObject(0).getJSONObject("rateData")).isEmpty();
    }
}

package com.gardevik.etender.system.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.gardevik.etender.system.SystemApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 任务 5: 试用申请保存记录 (含来源 IP 和所在国家), 云平台试用激活被拒绝
 */
class TrialLicensingActivitiesControllerTest extends SystemApiTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void signUpIsSavedWhileActivationIsRefused() throws Exception {
        String email = newEmail();
        mockMvc.perform(post("/server/api/triLicenActiv/saveUserInfo")
                .header("X-Forwarded-For", "81.2.69.142, 10.0.0.1")
                .param("name", "Dana").param("email", email).param("company", "Dana Co")
                .param("product", "TBQ").param("country", "UK").param("source", "trial.company.example"))
            .andExpect(content().string("success"));

        Map<String, Object> row = jdbcTemplate.queryForMap(
            "select * from t_trial_licensing_activities where email = ?", email);
        assertThat(row).containsEntry("name", "Dana").containsEntry("product", "TBQ")
            .containsEntry("ip", "81.2.69.142").containsEntry("realcountry", "United Kingdom")
            .containsEntry("source", "trial.company.example");

        mockMvc.perform(post("/server/api/triLicenActiv/activity").contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"" + email + "\",\"product\":\"TBQ\"}"))
            .andExpect(jsonPath("$.success").value(false));
    }
}

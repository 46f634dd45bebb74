/*
 * Tests the trial sign-up endpoints in the shared context from SystemApiTestSupport. A sign-up row
 * is read straight from t_trial_licensing_activities with JdbcTemplate, and the activation call
 * must report failure. Mail is read from the GreenMail server the base class starts, using only
 * the mail settings in the app's configuration.
 */
package com.gardevik.etender.system.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.system.SystemApiTestSupport;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 试用申请保存记录 (含来源 IP 和所在国家), 云平台试用激活被拒绝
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

        // queryForMap needs exactly one row, which the fresh email gives.
        Map<String, Object> row = jdbcTemplate.queryForMap(
            "select * from t_trial_licensing_activities where email = ?", email);
        // realcountry must be the full country name, while the request sent the short code UK in
        // country.
        assertThat(row).containsEntry("name", "Dana").containsEntry("product", "TBQ")
            .containsEntry("ip", "81.2.69.142").containsEntry("realcountry", "United Kingdom")
            .containsEntry("source", "trial.company.example");

        // Activation takes a JSON body and must answer success false for a product just signed up
        // for.
        mockMvc.perform(post("/server/api/triLicenActiv/activity").contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"" + email + "\",\"product\":\"TBQ\"}"))
            .andExpect(jsonPath("$.success").value(false));
    }

    /**
     * 只用随代码发布的邮件设置 (GreenMail 要求登录): TAS 试用 (无来源) 给申请人寄手册 (config/ 下的 PDF), TBQ 试用通知联系邮箱
     */
    @Test
    void trialSignUpsAreMailed() throws Exception {
        // The attachment name is checked against this exact file name.
        String handbook = "BIM Modeling Handbook for Cost Estimating (V2.0).pdf";
        // createDirectories does not fail if the folder exists, and REPLACE_EXISTING lets reruns
        // overwrite the copied PDF.
        Path config = Paths.get(ServerConfiguration.getInstance().getEtenderDir(), "config");
        Files.createDirectories(config);
        try (InputStream in = new ClassPathResource("config/" + handbook).getInputStream()) {
            Files.copy(in, config.resolve(handbook), StandardCopyOption.REPLACE_EXISTING);
        }
        String email = newEmail();
        // No source is sent, which is the case that mails the handbook to the applicant.
        mockMvc.perform(post("/server/api/triLicenActiv/saveUserInfo").param("name", "Tas").param("email", email).param("product", "TAS"))
            .andExpect(content().string("success"));
        mockMvc.perform(post("/server/api/triLicenActiv/saveTbqUserInfo").param("name", "Tbq").param("email", email).param("product", "TBQ"))
            .andExpect(content().string("success"));

        // Passing the full address matches only this applicant's mail; exactly one message means
        // the second sign-up sent nothing to the applicant.
        MimeMessage[] toApplicant = MAIL.getReceivedMessagesForDomain(email);
        assertThat(toApplicant).hasSize(1);
        // Part 0 of the multipart message is the text and part 1 is the attachment.
        assertThat(((MimeMultipart) toApplicant[0].getContent()).getBodyPart(1).getFileName()).isEqualTo(handbook);
        // The contact mailbox may hold mail from other tests, so only messages whose body names
        // this applicant are kept, and exactly one subject must match.
        assertThat(MAIL.getReceivedMessagesForDomain("etender@localhost")).filteredOn(m -> GreenMailUtil.getBody(m).contains(email))
            .extracting(MimeMessage::getSubject).containsExactly("TBQC trial application");
    }
}

/*
 * Drives the email-validation, activation and password-reset endpoints through MockMvc, checking
 * the results against the stored user row, the mail server and later logins. Each test starts from
 * a fresh address made by newEmail and then registers it or logs it in through the cloud path.
 * Mailed links are read back with lastLink and followed, so the step that sends a mail must come
 * before the lookup.
 */
package com.gardevik.etender.system.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.SystemApiTestSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 邮箱验证链接, 重置密码
 */
class ValidateControlTest extends SystemApiTestSupport {

    /**
     * Reads user rows directly, for the validate flag and the token that the link endpoints
     * require.
     */
    @Autowired
    private UserMapper userMapper;

    @Test
    void theMailedLinkVerifiesTheEmailAndUnlocksLogin() throws Exception {
        String email = newEmail();
        register(email, "v-pwd");
        // Login is refused before validation, so the later success shows that the mailed link did
        // the unlocking.
        assertThat(json(webLogin(email, "v-pwd")).getString("msg")).isEqualTo("Inactive account. ");

        mockMvc.perform(get("/server/api/validate/sendValidateEmail").param("email", email));
        String link = lastLink(email);
        // The mailed link is absolute, and MockMvc needs only the path, so the base prefix is cut
        // off; success redirects to the base.
        mockMvc.perform(get(link.substring(ETENDER_BASE.length()))).andExpect(redirectedUrl(ETENDER_BASE));

        assertThat(userMapper.loadByEmail4Gardevik(email).getValidate()).isTrue();
        assertThat(webLogin(email, "v-pwd").getResponse().getHeader("Authorization")).startsWith("Bearer ");
    }

    @Test
    void theActivateLinkOfTheMailedLoginSendsTheActivationMail() throws Exception {
        String email = newEmail();
        register(email, "q-pwd");
        // 只有邮箱, 没有链接里的 token: 不发登录票
        mockMvc.perform(get("/server/api/validate/quote/1").param("sendEmail", email)).andExpect(status().isForbidden());
        // With the stored token, the endpoint redirects to a login page whose path carries the
        // uuid.
        String loginPage = mockMvc.perform(get("/server/api/validate/quote/1").param("sendEmail", email)
                .param("token", userMapper.loadByEmail4Gardevik(email).getToken()))
            .andReturn().getResponse().getRedirectedUrl();
        String uuid = loginPage.split("/")[4];
        // For an account that is not yet validated, quotedLogin answers isLogin false with a
        // message holding an activation href.
        String msg = mockMvc.perform(get("/server/api/validate/quotedLogin").param("uuid", uuid))
            .andExpect(jsonPath("$.isLogin").value(false)).andReturn().getResponse().getContentAsString();
        Matcher m = Pattern.compile("href='" + ETENDER_BASE + "([^']+)'").matcher(msg);
        assertThat(m.find()).as(msg).isTrue();

        // Following the activation path sends the validation mail, so the newest mail now links
        // under /validate/v/.
        mockMvc.perform(get(m.group(1))).andExpect(status().isOk());
        assertThat(lastLink(email)).startsWith(ETENDER_BASE + "/server/api/validate/v/");
    }

    @Test
    void resetPasswordChangesTheLocalAndTheCloudPassword() throws Exception {
        String email = newEmail();
        cloudUserLogsIn(email, "before");
        User user = userMapper.loadByEmail4Gardevik(email);

        // A wrong n token is rejected with isPost -1, while the stored token is accepted with 0.
        mockMvc.perform(get("/server/api/validate/password/reset")
                .param("u", user.getUserid()).param("n", "any").param("password", "other"))
            .andExpect(jsonPath("$.isPost").value(-1));
        mockMvc.perform(get("/server/api/validate/password/reset")
                .param("u", user.getUserid()).param("n", user.getToken()).param("password", "after"))
            .andExpect(jsonPath("$.isPost").value(0));

        // Grant checks the cloud password and webLogin checks the local one, so both must now
        // accept only the new password.
        mockMvc.perform(get("/server/api/auth/grant").param("email", email).param("pwd", "before"))
            .andExpect(jsonPath("$.msg").value("The password is incorrect."));
        mockMvc.perform(get("/server/api/auth/grant").param("email", email).param("pwd", "after"))
            .andExpect(jsonPath("$.isLogin").value(true));
        assertThat(webLogin(email, "after").getResponse().getHeader("Authorization")).startsWith("Bearer ");
    }

    private static String lastLink(String email) throws Exception {
        javax.mail.internet.MimeMessage[] mails = MAIL.getReceivedMessagesForDomain(email);
        // Takes the most recent mail for the address and casts its content to String, so it needs
        // at least one mail with a plain-text body.
        Matcher m = Pattern.compile("href='([^']+)'").matcher((String) mails[mails.length - 1].getContent());
        assertThat(m.find()).isTrue();
        return m.group(1);
    }
}

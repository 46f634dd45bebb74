/*
 * Tests registration and profile changes in the shared context from SystemApiTestSupport, reading
 * the saved user back through UserMapper and the verification mail from GreenMail. Registration is
 * checked for a new address, a repeated address and a wrong captcha; profile changes are checked
 * with a wrong and then the right old password.
 */
package com.gardevik.etender.system.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.SystemApiTestSupport;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 注册 (验证码, 云平台开通, 本地保存, 验证邮件) 和个人信息
 */
class UserControllerTest extends SystemApiTestSupport {

    @Autowired
    private UserMapper userMapper;

    @Test
    void registerSavesAnUnverifiedUserAndMailsTheLink() throws Exception {
        String email = newEmail();
        // check-name answers name_valid before registration and name_exist after it.
        mockMvc.perform(post("/server/api/user/check-name").param("email", email))
            .andExpect(jsonPath("$.msg").value("name_valid"));

        JSONObject jo = register(email, "reg-pwd");

        assertThat(jo.getBoolean("isRegister")).isTrue();
        User user = userMapper.loadByEmail4Gardevik(email);
        // The new user stays unverified until the mailed link is used; the stored password differs
        // from the one sent.
        assertThat(user.getValidate()).isFalse();
        assertThat(user.getName()).isEqualTo("Anna");
        assertThat(user.getPassword()).isNotEqualTo("reg-pwd");
        MimeMessage mail = MAIL.getReceivedMessagesForDomain(email)[0];
        // The mail body is plain text holding the base address, the validate path and the user's
        // token.
        assertThat((String) mail.getContent()).contains(ETENDER_BASE + "/server/api/validate/v/" + user.getToken());
        mockMvc.perform(post("/server/api/user/check-name").param("email", email))
            .andExpect(jsonPath("$.msg").value("name_exist"));

        // The helper fetches a new captcha, so only the repeated email can cause this refusal.
        assertThat(register(email, "reg-pwd").getString("msg")).isEqualTo("The email has been registered.");
        String[] captcha = captcha();
        // Name, phone and the other fields are left out, yet the expected message is the captcha
        // one.
        mockMvc.perform(post("/server/api/user/register").param("email", newEmail()).param("password", "x")
                .param("codeToken", captcha[0]).param("captcha", "wrong"))
            .andExpect(jsonPath("$.isRegister").value(false))
            .andExpect(jsonPath("$.msg").value("The verification code is incorrect."));
    }

    @Test
    void profileChangesNeedTheRightOldPassword() throws Exception {
        String email = newEmail();
        String bearer = cloudUserLogsIn(email, "old-pwd");

        // With a wrong old password the profile is not changed and isModify is false.
        mockMvc.perform(post("/server/api/user/modifyPersonalInfo").header("Authorization", bearer)
                .param("origPass", "wrong").param("inputPass", "new-pwd"))
            .andExpect(jsonPath("$.isModify").value(false))
            .andExpect(jsonPath("$.msg").value("The password is incorrect."));
        mockMvc.perform(post("/server/api/user/modifyPersonalInfo").header("Authorization", bearer)
                .param("origPass", "old-pwd").param("inputPass", "new-pwd")
                .param("name", "Carl").param("company", "Carl Ltd"))
            .andExpect(jsonPath("$.isModify").value(true));

        User user = userMapper.loadByEmail4Gardevik(email);
        assertThat(user.getName()).isEqualTo("Carl");
        assertThat(user.getCompany()).isEqualTo("Carl Ltd");
        // The new password now logs in through the web login and returns a bearer token.
        assertThat(webLogin(email, "new-pwd").getResponse().getHeader("Authorization")).startsWith("Bearer ");
    }
}

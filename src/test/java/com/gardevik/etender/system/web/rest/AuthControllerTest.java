/*
 * Runs the login endpoints end to end in the shared context from SystemApiTestSupport: accounts
 * are made on the user-centre server, and the local user row is read back through UserMapper. The
 * web login is checked before and after privacy consent; its bearer token is then used on
 * protected user endpoints and logged out. The grant login is checked against the local password,
 * and the captcha endpoint for its image and cached key.
 */
package com.gardevik.etender.system.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.SystemApiTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MvcResult;

/**
 * 网页登录 (云平台) 和 grant (本地), JWT, 登出, 验证码
 */
class AuthControllerTest extends SystemApiTestSupport {

    @Autowired
    private UserMapper userMapper;

    @Test
    void webLoginGivesJwtOnlyAfterConsentAndLogoutEndsTheSession() throws Exception {
        String email = newEmail();
        // The account is added only on the user-centre server; the local row is read only after
        // the consented login.
        USER_CENTRE.addAccount(email, "pwd-1", "Bob");

        // Without consent the login still answers, but with agreeGDPR false and no Authorization
        // header.
        MvcResult noConsent = webLogin(email, "pwd-1");
        assertThat(noConsent.getResponse().getHeader("Authorization")).isNull();
        assertThat(json(noConsent).getBoolean("agreeGDPR")).isFalse();

        mockMvc.perform(post("/server/api/user/updatePrivacyStatus").param("email", email))
            .andExpect(jsonPath("$.success").value(true));
        MvcResult login = webLogin(email, "pwd-1");
        String bearer = login.getResponse().getHeader("Authorization");
        assertThat(bearer).startsWith("Bearer ");
        // The local copy's userid is the UID in the login answer, it is marked validated, and its
        // stored password differs from the one typed.
        User local = userMapper.loadByEmail4Gardevik(email);
        assertThat(json(login).getString("UID")).isEqualTo(local.getUserid());
        assertThat(local.getValidate()).isTrue();
        assertThat(local.getPassword()).isNotEqualTo("pwd-1");

        // Without the header the protected endpoint answers 401.
        mockMvc.perform(get("/server/api/user/getPersonInfo")).andExpect(status().isUnauthorized());
        mockMvc.perform(get("/server/api/user/getPersonInfo").header("Authorization", bearer))
            .andExpect(jsonPath("$.email").value(email));
        mockMvc.perform(get("/server/api/user/isLogin").header("Authorization", bearer))
            .andExpect(jsonPath("$.isPost").value(0));

        // After logout the same token, still unexpired, reads isPost -1 instead of 0.
        mockMvc.perform(get("/server/api/auth/logout").header("Authorization", bearer));
        mockMvc.perform(get("/server/api/user/isLogin").header("Authorization", bearer))
            .andExpect(jsonPath("$.isPost").value(-1));

        // A wrong password gives only a message, not a token.
        assertThat(json(webLogin(email, "wrong")).getString("msg")).isEqualTo("The username or password invalid.");
    }

    @Test
    void grantChecksTheLocalPassword() throws Exception {
        String email = newEmail();
        // Creates the local row first, since grant checks the local password.
        cloudUserLogsIn(email, "pwd-2");

        // A wrong password and an unknown email get different messages; the "nobody-" prefix gives
        // an address that no account has.
        mockMvc.perform(get("/server/api/auth/grant").param("email", email).param("pwd", "wrong"))
            .andExpect(header().doesNotExist("Authorization"))
            .andExpect(jsonPath("$.isLogin").value(false))
            .andExpect(jsonPath("$.msg").value("The password is incorrect."));
        mockMvc.perform(get("/server/api/auth/grant").param("email", "nobody-" + email).param("pwd", "pwd-2"))
            .andExpect(jsonPath("$.msg").value("The email is incorrect."));
        // The token from grant works on the same protected endpoint as the web-login token.
        String bearer = mockMvc.perform(get("/server/api/auth/grant").param("email", email).param("pwd", "pwd-2"))
            .andExpect(jsonPath("$.isLogin").value(true))
            .andReturn().getResponse().getHeader("Authorization");
        mockMvc.perform(get("/server/api/user/getPersonInfo").header("Authorization", bearer))
            .andExpect(jsonPath("$.email").value(email));
    }

    @Test
    void captchaImageComesWithItsKeyCached() throws Exception {
        MvcResult result = mockMvc.perform(get("/server/api/auth/captcha"))
            .andExpect(status().isOk())
            .andExpect(header().string("Content-Type", "image/JPEG"))
            .andReturn();
        String codeToken = result.getResponse().getHeader("Pragma");
        assertThat(result.getResponse().getContentAsByteArray()).isNotEmpty();
        assertThat(USER_CENTRE.captchaCode(tokenCacheUtil.getToken(codeToken))).matches("\\d{4}");
    }
}

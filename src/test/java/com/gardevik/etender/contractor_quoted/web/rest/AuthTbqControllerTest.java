/*
 * Drives the TBQ client hand-off end to end. /auth/login takes a Base64 email and password plus a
 * target path, stores them under a UUID and redirects to the login page with that UUID. webLogin
 * then redeems the UUID for a login and returns an Authorization header, which getPersonInfo
 * accepts. The whole class runs only when ProjectServiceImp can be loaded.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.system.SystemApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/**
 * TBQ 客户端跳转登录: /auth/login 暂存登录信息并转到登录页, 登录页按 uuid 登录。
 * AuthTbqController 要用 ProjectService, 它的实现 ProjectServiceImp 进入构建后才运行。
 */
@EnabledIf("projectServiceIsBuilt")
class AuthTbqControllerTest extends SystemApiTestSupport {

    static boolean projectServiceIsBuilt() {
        try {
            Class.forName("com.gardevik.etender.contractor_quoted.service.imp.ProjectServiceImp");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Encodes the way the e and p parameters expect: UTF-8 bytes in the standard Base64 alphabet,
     * with padding.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void handOffRedirectsToTheLoginPageWhichLogsIn() throws Exception {
        String email = newEmail();
        USER_CENTRE.addAccount(email, "tbq-pwd", "Bob");
        // The c path carries the project id DES-encrypted with three keys, and webLogin later
        // reports it decrypted as projectid 42.
        String projectId = new DES().strEnc("42", "<des-key-1>", "<des-key-2>", "<des-key-3>");

        String location = mockMvc.perform(get("/auth/login")
                .param("e", b64(email)).param("p", b64("tbq-pwd")).param("c", "project/inquire/" + projectId))
            .andExpect(status().is3xxRedirection())
            .andReturn().getResponse().getRedirectedUrl();
        // The redirect is ETENDER_BASE/login/<36-character UUID>/1.
        assertThat(location).matches(ETENDER_BASE + "/login/[0-9a-f-]{36}/1");
        String uuid = location.split("/")[4];

        // The bearer token comes back in the Authorization response header, not in the JSON body.
        String bearer = mockMvc.perform(get("/server/api/auth/tbq/webLogin").param("uuid", uuid)
                .header("X-Forwarded-For", "81.2.69.142"))
            .andExpect(jsonPath("$.isLogin").value(true))
            .andExpect(jsonPath("$.agreeGDPR").value(false))
            .andExpect(jsonPath("$.projectid").value("42"))
            .andReturn().getResponse().getHeader("Authorization");
        mockMvc.perform(get("/server/api/user/getPersonInfo").header("Authorization", bearer))
            .andExpect(jsonPath("$.email").value(email));

        // A UUID that /auth/login never issued must give 400, not an empty login.
        mockMvc.perform(get("/server/api/auth/tbq/webLogin").param("uuid", "unknown"))
            .andExpect(status().isBadRequest());
    }
}

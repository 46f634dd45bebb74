/*
 * Checks that invitation_zinfo returns the logged-in main contractor's email and name with isPost
 * 0, and that invitation_postform also answers isPost 0 for the same user.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import org.junit.jupiter.api.Test;

/**
 * 邀请函上的发件人信息 (/server/api/invite/invitation_zinfo) 取自登录的总包
 */
class InvitationCtrlTest extends ContractorQuotedTestSupport {

    @Test
    void invitationInfoIsTheLoggedInUsers() throws Exception {
        Login mainCon = login();
        JSONObject info = getJson(mainCon, "/server/api/invite/invitation_zinfo");
        assertThat(info.getIntValue("isPost")).isZero();
        assertThat(info.getString("email")).isEqualTo(mainCon.email);
        // The account behind login() carries the name Bob.
        assertThat(info.getString("name")).isEqualTo("Bob");
        assertThat(getJson(mainCon, "/server/api/invite/invitation_postform").getIntValue("isPost")).isZero();
    }
}

/*
 * Checks that after a subcontractor calls currUsePerson with its own email and a project id, the
 * main contractor's getCurrSubmissionPerson for that project returns that email; the
 * subcontractor's call must come first.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.gardevik.etender.contractor_quoted.ContractorQuotedTestSupport;

import org.junit.jupiter.api.Test;

/**
 * 谁在提交报价 (/server/api/sysNotice): 分包商打开提交通道后, 总包查到提交人
 */
class SystemNoticeTest extends ContractorQuotedTestSupport {

    @Test
    void mainContractorSeesWhoIsSubmitting() throws Exception {
        Login mainCon = login();
        Login subCon = login();
        int projectId = uploadTbqProject(mainCon, "Notice " + subCon.email);

        // The response text is ignored; only the call's effect on the notice endpoint matters.
        getText(subCon, "/server/api/sysNotice/currUsePerson/" + subCon.email + "/" + projectId);
        assertThat(getJson(mainCon, "/server/api/sysNotice/getCurrSubmissionPerson", "projectId", String.valueOf(projectId))
            .getString("email")).isEqualTo(subCon.email);
    }
}

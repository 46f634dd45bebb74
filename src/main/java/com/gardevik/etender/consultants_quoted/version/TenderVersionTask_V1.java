/*
 * Tender-version task tagged V_1 that registers itself in the shared task list; its run does
 * nothing.
 */
package com.gardevik.etender.consultants_quoted.version;

import org.springframework.stereotype.Service;

@Service
public class TenderVersionTask_V1 extends VersionCompatibilityService.TenderVersionTask {

    private static final long serialVersionUID = 1L;

    public TenderVersionTask_V1() {
        this.setVersion(VersionCompatibilityService.TenderVersionLog.V_1);
    }

    @Override
    public void run() {
    }
}

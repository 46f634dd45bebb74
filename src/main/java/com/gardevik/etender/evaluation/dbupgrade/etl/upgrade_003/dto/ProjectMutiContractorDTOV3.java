package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto;

/**
 * 某工程某轮次的一个投标人, 用来定位投标人的文件目录 (升级 003 用)
 */
public class ProjectMutiContractorDTOV3 {
    private int projectId;
    private int mutiRoundsId;
    private String userEmail;
    private String userId;

    public ProjectMutiContractorDTOV3(int projectId, int mutiRoundsId, String userEmail, String userId) {
        this.projectId = projectId;
        this.mutiRoundsId = mutiRoundsId;
        this.userEmail = userEmail;
        this.userId = userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public int getMutiRoundsId() {
        return mutiRoundsId;
    }

    public String getUserEmail() {
        return userEmail;
    }
}

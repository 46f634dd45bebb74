/*
 * Carries two separate migration flags as plain ints, one for project data and one for user data,
 * read and written through the accessors; a flag that is never set stays at the int default of 0.
 */
package com.gardevik.etender.evaluation.etl;

/**
 * etl/totalETLStatus.json 的内容: PGsql -> JsonDB 迁移的总状态
 * 0 未完成, 1 已完成
 */
public class ETLJsonStatus {

    private int projectETLStatus;

    private int userETLStatus;

    public int getProjectETLStatus() {
        return projectETLStatus;
    }

    public void setProjectETLStatus(int projectETLStatus) {
        this.projectETLStatus = projectETLStatus;
    }

    public int getUserETLStatus() {
        return userETLStatus;
    }

    public void setUserETLStatus(int userETLStatus) {
        this.userETLStatus = userETLStatus;
    }
}

/*
 * Describes a serializable ETL job for one project, whose status takes the four codes 0 to 3
 * below.
 */
package com.gardevik.etender.domain;

import java.io.Serializable;

/**
 * etl task
 */
public class ETLTask implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int WAITING = 0; //等待

    public static final int RUNNING = 1; //运行中

    public static final int DONE = 2; //完成

    public static final int FAIL = 3; //失败

    public int projectId;   //项目id

    public int status;   //状态

    public static ETLTask createTask(int projectId) {
        // Every task built here starts with status WAITING (0).
        ETLTask bean = new ETLTask();
        bean.projectId = projectId;
        bean.status = WAITING;
        return bean;
    }
}

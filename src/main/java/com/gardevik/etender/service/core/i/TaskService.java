package com.gardevik.etender.service.core.i;

import com.gardevik.etender.domain.FileConvertTask;

/**
 * 后台任务调度业务接口。
 */
public interface TaskService {
    /**
     * 创建后台任务。
     *
     * @param task 任务信息。后台任务数据包含具体任务信息和前端返回信息。
     * @return            返回GUID
     */
    String createTask(FileConvertTask task);

    /**
     * 读取后台任务状态。
     *
     * @param projectId 招投标ID
     * @return 后台任务转换状态
     */
    int findStatus(String projectId);

    /**
     * 开始后台任务。
     *
     * @param projectId 招投标ID
     * @return 返回是否成功开启
     */
    boolean startTask(String projectId);

    /**
     * 后台查看任务详情
     *
     * @param projectId 招投标ID
     * @return 任务详情
     */
    FileConvertTask findTask(String projectId);
}

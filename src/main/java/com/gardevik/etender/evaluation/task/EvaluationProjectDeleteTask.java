/*
 * Deletes one evaluation project, identified by guid, as a task for the listening executor. run
 * looks up the project and refuses with RunFailException while evaluationProjectManage reports the
 * project's data.apply flag as true. Otherwise it removes the database record and then the
 * project's jsondb directory. Errors in that removal are logged rather than thrown. onSuccess logs
 * the guid. onFailure waits SLEEP_TIME on a new thread and then asks EvaluationProjectServiceImp
 * to delete the project again.
 */
package com.gardevik.etender.evaluation.task;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.task.TaskServiceImp;
import com.gardevik.etender.common.thread.ListeningExecutorServiceImp;
import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage;
import com.gardevik.etender.evaluation.service.EvaluationProjectServiceImp;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于删除工程
 *
 */
public class EvaluationProjectDeleteTask extends ListeningExecutorServiceImp.Task<String> {

    private static Logger logger = LoggerFactory.getLogger(EvaluationProjectDeleteTask.class);

    /**
     * Milliseconds: 300000 ms is five minutes between a failed attempt and the retry.
     */
    private static final int SLEEP_TIME = 300000;

    private final String        guid;
    private final ProjectDao    projectDao;
    private final EvaluationProjectManage evaluationProjectManage;
    private final EvaluationProjectServiceImp evaluationProjectServiceImp;
    public EvaluationProjectDeleteTask(String guid,
                                       ProjectDao projectDao,
                                       EvaluationProjectManage evaluationProjectManage,
                                       EvaluationProjectServiceImp evaluationProjectServiceImp){
        this.guid = guid;
        this.evaluationProjectManage = evaluationProjectManage;
        this.projectDao = projectDao;
        this.evaluationProjectServiceImp = evaluationProjectServiceImp;
    }
    @Override
    public void run() throws RuntimeException {
       startDeleteProject(guid);
    }
    @Override
    public void  onSuccess() {
        logger.info("工程:{}删除成功",guid);
    }

    @Override
    public void onFailure(Throwable thrown) {
        // A fresh thread keeps the five-minute wait off the executor's threads. The retry goes
        // through the service's deleteProject rather than rerunning this task. An interrupt during
        // the sleep cancels the retry and restores the interrupt flag.
        new Thread(() -> {
            try {
                Thread.sleep(SLEEP_TIME);
                evaluationProjectServiceImp.deleteProject(guid);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(),e);
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void startDeleteProject(String guid) throws TaskServiceImp.RunFailException {
        // The project is loaded before the open check, so a lookup failure surfaces from run
        // rather than being swallowed by the catch below.
        Project project = projectDao.findByGuid(guid);
        if (isProjectOpening(guid)) {
            throw new TaskServiceImp.RunFailException("工程正被打开");
        }
        try {
            projectDao.remove(project);
            // 删除数据本地目录
            String baseDir = ServerConfiguration.getInstance().getEtenderDir() + File.separator + "jsondb" + File.separator + project.getDbPath();
            FileUtils.deleteDirectory(FileUtils.getFile(baseDir));
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
        }
    }

    private boolean isProjectOpening(String guid) {
        try {
            JSONObject evaluationProject = evaluationProjectManage.findEvaluationProject(guid);
            JSONObject data = evaluationProject.getJSONObject("data");
            // fastjson's getBooleanValue yields false for a missing key, so a project without an
            // apply entry counts as not open; an encoding failure is logged and also yields false,
            // letting deletion proceed.
            return data.getBooleanValue("apply");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(),e);
        }
        return false;
    }

}

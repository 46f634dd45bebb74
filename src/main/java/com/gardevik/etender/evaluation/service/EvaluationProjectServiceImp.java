/*
 * Deletes an evaluation project in the background. deleteProject ignores a blank guid or one for
 * which ProjectDao finds no project. Otherwise it submits an EvaluationProjectDeleteTask that
 * receives the guid, the DAO, the cache manager and this service, and it returns once the task is
 * submitted rather than when the deletion finishes.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.common.thread.ListeningExecutorServiceImp;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.task.EvaluationProjectDeleteTask;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class EvaluationProjectServiceImp implements EvaluationProjectService {

    private final ListeningExecutorServiceImp listeningExecutorServiceImp;

    private final ProjectDao projectDao;

    private final EvaluationProjectManage evaluationProjectManage;

    public EvaluationProjectServiceImp(ListeningExecutorServiceImp listeningExecutorServiceImp, ProjectDao projectDao, EvaluationProjectManage evaluationProjectManage) {
        this.listeningExecutorServiceImp = listeningExecutorServiceImp;
        this.projectDao = projectDao;
        this.evaluationProjectManage = evaluationProjectManage;
    }

    /**
     * Both early returns are silent, so a caller cannot tell a skipped delete from a submitted
     * one.
     */
    @Override
    public void deleteProject(String guid) {
        if(StringUtils.isBlank(guid)){
            return;
        }
        if (!isProjectExist(guid)){
            return;
        }
        // The task also receives this service instance, along with the DAO and the cache manager.
        listeningExecutorServiceImp.newTask(new EvaluationProjectDeleteTask(guid, projectDao, evaluationProjectManage, this));
    }

    /**
     * A project exists when findByGuid returns a non-null Project.
     */
    private boolean isProjectExist(String guid) {
        Project project = projectDao.findByGuid(guid);
        return !Objects.isNull(project);
    }
}

/*
 * Stores and reads per-round filter settings inside a project's cached evaluation bean. Each
 * method loads the Project by id through ProjectDao, uses its guid to fetch the
 * EvaluationProjectCacheBean from EvaluationProjectManage, and then works on the bean's filters
 * map, keyed by round id. The update path passes the changed bean back to saveEvaluationProject,
 * while the read paths return what is in the map. When the project or its cache bean is missing,
 * updates do nothing and reads return null.
 */
package com.gardevik.etender.evaluation.filter;

import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage.EvaluationProjectCacheBean;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class FilterService {
	private final ProjectDao projectDao;
	private final EvaluationProjectManage evaluationProjectManage;

	public FilterService(ProjectDao projectDao,
			EvaluationProjectManage evaluationProjectManage) {
		this.projectDao = projectDao;
		this.evaluationProjectManage = evaluationProjectManage;
	}

	/**
	 * The put replaces any filter already stored for the same round id, and the whole bean is then
	 * handed to saveEvaluationProject.
	 */
	public void updateFilter(int projectId, int mutiRoundsId,
			EvaluationProjectCacheBean.Filter filter) {
		Project project = projectDao.findOne(projectId);
		if (project != null) {
			EvaluationProjectCacheBean evaluationProjectCacheBean = evaluationProjectManage
					.getdEvaluationProject(project.getGuid());
			if (evaluationProjectCacheBean != null) {
				evaluationProjectCacheBean.filters.put(mutiRoundsId, filter);
				evaluationProjectManage
						.saveEvaluationProject(evaluationProjectCacheBean);
			}

		}

	}

	/**
	 * Returns the bean's own map rather than a copy, so callers share it with the cached bean.
	 */
	public Map<Integer, EvaluationProjectCacheBean.Filter> getFilter(int projectId) {
		Map<Integer, EvaluationProjectCacheBean.Filter> filter = null;
		Project project = projectDao.findOne(projectId);
		if (project != null) {
			EvaluationProjectCacheBean evaluationProjectCacheBean = evaluationProjectManage
					.getdEvaluationProject(project.getGuid());
			if (evaluationProjectCacheBean != null) {
				filter = evaluationProjectCacheBean.filters;
			}

		}
		return filter;
	}

	/**
	 * Returns null in three cases that callers cannot tell apart: no project, no cache bean, or no
	 * filter for that round.
	 */
	public EvaluationProjectCacheBean.Filter getFilter(int projectId, int mutiRoundsId) {
		EvaluationProjectCacheBean.Filter filter = null;
		Project project = projectDao.findOne(projectId);
		if (project != null) {
			EvaluationProjectCacheBean evaluationProjectCacheBean = evaluationProjectManage
					.getdEvaluationProject(project.getGuid());
			if (evaluationProjectCacheBean != null) {
				filter = evaluationProjectCacheBean.filters.get(mutiRoundsId);
			}

		}
		return filter;
	}

}

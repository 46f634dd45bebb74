/*
 * Declares the evaluation import operations. It covers checks on whether a project has an upload
 * and how file versions compare, and transactional imports of several kinds of data from a cached
 * file bean or an Excel row list. It also covers registering a file conversion task and saving a
 * user name.
 */
package com.gardevik.etender.evaluation.i;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.task.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.evaluation.task.SubMissionFileConvertTask;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;
import com.gardevik.etender.system.web.rest.vm.UserNameDto;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface ImportEvaluationService {

	public boolean hasUpload(EvaluationProjectInfo evaluationProjectInfo);

	/**
	 * There are two overloads, one for submission conversion tasks and one for evaluation update
	 * tasks, and each yields an int comparison result.
	 */
	public int compareVersion(EvaluationProjectInfo evaluationProjectInfo, SubMissionFileConvertTask fileConvertTask);

	public int compareVersion(EvaluationProjectInfo evaluationProjectInfo,
			EvaluationUpdateFileConvertTask fileConvertTask);

	@Transactional
	public boolean importTBQEvaluationData(ProjectFileUtil.EvaluationFileBeanCache cache)
			throws Exception;

	@Transactional
	boolean importTBQEvaluationUpdateData(
			ProjectFileUtil.EvaluationFileBeanCache cache)
			throws Exception;

	@Transactional
	boolean importSubMissionData(
			ProjectFileUtil.EvaluationFileBeanCache cache)
			throws Exception;

	@Transactional
	boolean importYNExcelData(YNExcelFileConvertTask fileConvertTask, List<UserDetailRowData> userDetailRowDataList)
			throws Exception;

	public boolean searchAndPutTask(EvaluationProjectInfo projectInfo, FileConvertTask fileConvertTask);

	boolean checkVersion(EvaluationProjectInfo evaluationProjectInfo);

	void saveUserName(UserNameDto userNameDto);
}

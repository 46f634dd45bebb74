package com.gardevik.etender.service.core.i;

import com.gardevik.etender.domain.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.domain.SubMissionFileConvertTask;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.util.ProjectFileUtil;

import java.io.File;

import org.springframework.transaction.annotation.Transactional;

/**
 * 导入评标服务类
 */
public interface ImportEvaluationService {
    /* 设置功能项的完成状态
    *
    * @param  projectInfo 工程信息
    * @return true 成功； false 不成功
    */
    boolean hasUpload(TenderProjectInfo projectInfo);

    /**
     * Java picks between the two compareVersion overloads by the declared type of task, not its
     * runtime class. There is no overload taking FileConvertTask, so a task held in a variable of
     * that type must be cast first.
     */
    int compareVersion(TenderProjectInfo projectInfo, EvaluationUpdateFileConvertTask task);

    /**
     * Overload for whole-submission import tasks. It returns an int comparison result, just like
     * the evaluation-update form above.
     */
    int compareVersion(TenderProjectInfo projectInfo, SubMissionFileConvertTask task);

    /**
     * Same signature as ImportTenderService.checkPassword. A class implementing both interfaces
     * supplies one method that serves both.
     */
    boolean checkPassword(File file, String checkCode);

    /**
     * 导入评标利用清单数据，目前利用造价基础数据
     *
     * @return true 成功；false 不成功
     * @throws:异常信息
     */
    @Transactional
    boolean importTBQEvaluationData(ProjectFileUtil.TenderFileBeanCache fileBeanCache) throws Exception;

    /**
     * 导入评标利用更新清单数据，目前利用造价基础数据
     *
     * @return true 成功；false 不成功
     * @throws:异常信息
     */
    @Transactional
    boolean importTBQEvaluationUpdateData(ProjectFileUtil.TenderFileBeanCache fileBeanCache) throws Exception;


    /**
     * 导入整个投标文件清单数据，目前利用造价基础数据
     *
     * @return true 成功；false 不成功
     * @throws:异常信息
     */
    @Transactional
    boolean importSubMissionData(ProjectFileUtil.TenderFileBeanCache fileBeanCache) throws Exception;

    /**
     * 更新导入版本
     *
     * @param projectInfo
     * @param task        报价导入任务
     * @return 是否成功
     */
    boolean searchAndPutTask(TenderProjectInfo projectInfo, FileConvertTask task);

    /**
     * 存放评标版本,登记版本信息。
     *
     * @param projectInfo 工程信息
     * @return 是否成功登记
     */
    boolean checkVersion(TenderProjectInfo projectInfo);

}

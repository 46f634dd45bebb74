package com.gardevik.etender.service.core.i;

import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.util.ProjectFileUtil;

import java.io.File;

import org.springframework.transaction.annotation.Transactional;

/**
 * 导入招标服务类
 */
public interface ImportTenderService {
    /* 设置功能项的完成状态
    *
    * @param  projectInfo 工程信息
    * @return true 成功； false 不成功
    */
    boolean hasUpload(TenderProjectInfo projectInfo);

    /**
     * Takes the file and its check code and returns a boolean result, as
     * ImportEvaluationService.checkPassword does.
     */
    boolean checkPassword(File file, String checkCode);

    /**
     * 导入招标清单数据，目前利用造价基础数据
     *
     * @return true 成功；false 不成功
     * @throws:异常信息
     */
    @Transactional
    boolean importTBQData(ProjectFileUtil.TenderFileBeanCache fileBeanCache) throws Exception;

    /**
     * 登记版本,存放报价版本
     *
     * @param projectInfo              子工程信息
     * @return 是否成功登记
     */
    boolean checkVersion(TenderProjectInfo projectInfo);

    /**
     * Argument order matters: the old item comes first and the new item second.
     */
    boolean isBreakDownChange(Quoted_Billitem4tbq oldItem, Quoted_Billitem4tbq newItem);
}

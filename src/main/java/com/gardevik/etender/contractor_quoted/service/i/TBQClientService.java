package com.gardevik.etender.contractor_quoted.service.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.dto.TBQProjectInfo;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

public interface TBQClientService {

    /**
     * 验证各层级TBQ项目是否上传完毕
     */
    boolean hasUpload(TBQProjectInfo tenderProjectInfo);

    /**
     * 更新TBQ客户端清单模板
     *
     * @param templateJson 清单模板内容
     * @throws Exception
     */
    void updateTenderBase(JSONObject templateJson) throws Exception;

    /**
     * 比较供应商TBQ项目清单与投标报价数据
     *
     * @param account
     * @param subProjectGuid
     */
    void compareSubprjectForSupplier(String account, Subproject subProject, String subProjectGuid, String oldSubProjectGuid);

    /**
     * 比较招标TBQ项目清单与投标报价数据
     *
     * @param account
     * @param subProjectGuid
     * @param modelItems     投标报价汇总数据,key为id
     */
    void compareSubprjectForTender(String account, Subproject subProject, String subProjectGuid, String oldSubProjectGuid, Map<Integer, Quoted_Billitem4tbq> modelItems);

    /**
     * 保存各文件解析后的json数据到各TBQ数据库表
     *
     * @param tenderProjectInfo
     * @param fileCache         客户端提供的解析后数据 如果此参数为null则不执行数据对比
     * @throws Exception
     */
    @Transactional
    boolean importTBQData(TBQProjectInfo tenderProjectInfo, ProjectFileUtil.ProjectFileBeanCache fileCache) throws Exception;

    /**
     * @param json data=file_guid, user_id
     * @throws Exception
     */
    @Transactional
    int importTBQData(JSONObject json) throws Exception;

    JSONObject loadLastTBQProject(String projectData, int projectGUID);

    /**
     * 加载电子招投标招标方azureblob信息以供tbq客户端打开文件
     *
     * @param projectId
     * @param userId
     */
    void loadEtenderProject(String projectId, String userId, JSONObject repsonse);


    void loadEtenderSubProjectNew(String currentSid, int tenderId, int prevSuid, JSONObject subProjectInfo);

    void loadEtenderSubProject(String currentSid, int tenderId, int prevSuid, JSONObject subProjectInfo);
}

package com.gardevik.etender.service.core.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.service.core.dto.TBQProjectInfo;
import com.gardevik.etender.service.core.util.ProjectFileUtil;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;

/**
 * 软件处理交互服务类
 */
public interface TBQClientService {
    /**
     * 设置功能项的完成状态。
     *
     * @param projectInfo 工程信息
     * @return true 成功； false 不成功
     */
    boolean hasUpload(TBQProjectInfo projectInfo);

    /**
     * 更新标段基础配置的信息
     *
     * @param jsonObject
     * @throws: 异常信息
     */
    void updateTenderBase(JSONObject jsonObject) throws Exception;

    /**
     * Returns nothing, so any outcome shows only through side effects or a thrown exception.
     * projectId and subProjectId come in as Strings alongside the Subproject object.
     */
    void compareSubprjectForSupplier(String userId, Subproject subProject4TBQ, String projectId, String subProjectId);

    /**
     * Tender-side counterpart of compareSubprjectForSupplier, with the same leading arguments. It
     * also takes the quoted bill items in a map keyed by Integer.
     */
    void compareSubprjectForTender(String userId, Subproject subproject, String projectId, String subProjectId, Map<Integer, Quoted_Billitem4tbq> quoted_billitem4tbqMap);

    /**
     * 导入招标清单完整数据，目前利用造价基础数据
     *
     * @return true 成功；false 不成功
     * @throws:异常信息
     */
    @Transactional
    boolean importTBQData(TBQProjectInfo projectInfo, ProjectFileUtil.ProjectFileBeanCache fileBeanCache) throws Exception;

    /**
     * 导入招标清单完整数据，目前利用造价基础数据
     *
     * @return 0：成功 -1：已存在 2：结构已改变  -2：未解析完成
     * @throws: 异常信息
     */
    @Transactional
    int importTBQData(JSONObject tenderBase) throws Exception;

    /**
     * 导入最后导入的项目和文件信息
     *
     * @return 项目和文件信息
     */
    JSONObject loadLastTBQProject(String userId, int subProjectId);

    /**
     * 读取 造价项目信息。
     *
     * @param projectId
     */
     void loadEtenderProject(String userId, String projectId, JSONObject result);

    /**
     * 读取 造价项目信息。
     *
     * @param userId 当前用户id
     * @param subProjectId  子标段id
     * @param qtoId  qtoid
     */
    void loadEtenderSubProjectNew(String userId, int subProjectId, int qtoId, JSONObject result);

    /**
     * 导入最后导入的项目和文件信息
     */
    void loadEtenderSubProject(String userId, int subProjectId, int isEval, JSONObject result);

    /**
     * etl处理
     *
     * @param subProjectId
     * @return 是否成功
     */
    boolean etlSubProject(int subProjectId);

}

/*
 * Declares the exchange between the TBQ client and tendering data. It checks that every project
 * level has been uploaded, updates the bill template, and imports parsed file data into the TBQ
 * tables. It compares a sub-project's bill with quoted data from the supplier or tender side, and
 * loads storage details into a JSONObject supplied by the caller. Both importTBQData overloads
 * carry @Transactional on the interface, which takes effect when they are called through a Spring
 * transaction proxy.
 */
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
     * @param tbqProjectGUID
     * @param mainConUserId
     */
    void compareSubprjectForSupplier(String tbqProjectGUID, Subproject subproject, String mainConUserId, String supplierUserId);

    /**
     * 比较招标TBQ项目清单与投标报价数据
     *
     * @param tbqProjectGUID
     * @param mainConUserId
     * @param needETLDataMap 投标报价汇总数据,key为id
     */
    void compareSubprjectForTender(String tbqProjectGUID, Subproject subproject, String mainConUserId, String supplierUserId, Map<Integer, Quoted_Billitem4tbq> needETLDataMap);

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

    /**
     * Returns its result directly, unlike the loaders below, which fill a passed object.
     */
    JSONObject loadLastTBQProject(String userid, int tbqProjectID);

    /**
     * 加载电子招投标招标方azureblob信息以供tbq客户端打开文件
     *
     * @param userid
     * @param tbqProjectGUID
     */
    void loadEtenderProject(String userid, String tbqProjectGUID, JSONObject jsonData);


    /**
     * Both sub-project loaders share one signature and return void, so jsonData is their only way
     * to hand data back.
     */
    void loadEtenderSubProjectNew(String userid, int tbqSubProjectID, int etenderProjectID, JSONObject jsonData);

    void loadEtenderSubProject(String userid, int tbqSubProjectID, int etenderProjectID, JSONObject jsonData);
}

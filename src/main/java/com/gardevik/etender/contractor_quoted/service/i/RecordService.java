package com.gardevik.etender.contractor_quoted.service.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.dto.InquireRecord;
import com.gardevik.etender.dto.QuoteRecord;

import java.util.List;
import java.util.Set;

public interface RecordService {

    /**
     * 暂存：条件对应的过滤筛选条件（记录)-获取记录
     *
     * @param userId
     * @param prjId
     */
    JSONObject getInquireRecord(String userId, int prjId);
    /**
     * 暂存：条件对应的过滤筛选条件（记录)-保存变更
     *
     * @param prjId
     * @param userId
     * @param data
     */
    boolean saveInquireRecord(String userId, int prjId, JSONObject data);

    /**
     * 获取过滤信息
     * @param sid
     * @param prjId
     */
    JSONObject getFilter(String sid, String prjId);

    /**
     * 保存过滤信息
     * @param sid
     * @param prjId
     * @param value
     */
    boolean saveFilter(String sid, String prjId, JSONObject value);

    /**
     * 分包计价：子项名称、单位是否可编辑（记录）-保存变更
     *
     * @param status
     * @param subid
     * @param supplierId
     */
    boolean saveSubContractRecord(String status, int subid, String supplierId, String remark);

    /**
     * 供应商中标后——条件2对应的制定时区（记录）-保存变更
     *
     * @param sid
     * @param pId
     * @param supplierId
     */
    boolean saveTimeZoneRecord(String sid, int pId, String supplierId, String remark);

    /**
     * 供应商暂停后——条件3对应的截标时间（记录）-保存变更
     *
     * @param sid
     * @param pId
     * @param supplierId
     */
    boolean saveEndTimeRecord(String sid, int pId, String supplierId, String remark);


    /**
     * 电子询价-供应商数据管理-保存
     *
     * @param sid
     * @param projectId
     * @param supplierId
     * @param remark
     * @param status
     */
    int saveSupplierRecord(String sid, int projectId, String supplierId, String remark, String status, String remark1);

    /**
     * 数据管理-附件设置（记录)-删除
     * 电子询价-供应商数据管理-删除
     *
     * @param attachId
     */
    boolean deleteSupplierRecord(String attachId, int procjetId, String supplierId, String remark);

    /**
     * 数据管理-附件设置（记录)-保存
     * 电子询价-供应商附件类型设置记录-保存
     *
     * @param sid
     * @param name
     * @param status
     * @param supplierId
     * @param remark
     */
    int saveSupplierAttachRecord(String sid, int pId, String name, String status, String supplierId, String remark);

    /**
     * 数据管理-附件设置（记录)-删除之后失效
     * 电子询价-供应商附件设置删除之后失效（记录)-保存
     *
     * @param fileguid
     */
    boolean deleteSupplierAttachRecord(String fileguid, int tenderId, String attachType, String remark, String createType);

    /**
     * 电子报价工作台-条件1对应的过滤筛选条件（记录）-获取记录
     *
     * @param status
     * @param subid  0表示供应商、1表示采购方
     */
    Set<String> loadFilter(String status, String subid);

    /**
     * 解决当前某个分包和其上轮报价的类型不同导致不能自动传递附件问题
     * @param sub
     * @param tenderId
     * @param supplierId
     * @param sid
     */
    void samePrevUploadFile(Subproject sub, int tenderId, int supplierId, String sid);

    /**
     * 电子报价工作台-条件1对应的过滤筛选条件（记录）-保存
     * 电子报价工作台-条件1对应的过滤筛选条件（记录）-删除
     * 电子报价工作台-条件2对应的过滤筛选条件（记录）-保存
     * 电子报价工作台-条件2对应的过滤筛选条件（记录）-删除
     * 电子报价工作台-条件3对应的过滤筛选条件（记录）-保存
     * 电子报价工作台-条件3对应的过滤筛选条件（记录）-删除
     * 电子报价工作台-条件4对应的过滤筛选条件（记录）-保存
     * 电子报价工作台-条件4对应的过滤筛选条件（记录）-删除
     * 电子报价工作台-条件5对应的过滤筛选条件（记录）-保存
     * 电子报价工作台-条件5对应的过滤筛选条件（记录）-删除
     *
     * @param sid,status,query
     */
    Set<String> loadFilter(String sid, String query, String status);

    List<InquireRecord> loadInquireRecord(int tenderId);

    List<QuoteRecord> loadQuoteRecord(Integer tenderId, String sub);

}

package com.gardevik.etender.contractor_quoted.service.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.dto.InquireRecord;
import com.gardevik.etender.dto.QuoteRecord;

import java.util.List;
import java.util.Set;

/**
 * prjId is an int in the record methods but a String in getFilter and saveFilter, so one project
 * id is passed in two forms. The two loadFilter overloads differ only in arity. status moves from
 * the first place (status, subid) to the last (sid, query, status).
 */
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
     * @param userId
     * @param prjId
     * @param subContract
     */
    boolean saveSubContractRecord(String userId, int prjId, String subContract, String subProjectID);

    /**
     * 供应商中标后——条件2对应的制定时区（记录）-保存变更
     *
     * @param userId
     * @param prjId
     * @param subContract
     */
    boolean saveTimeZoneRecord(String userId, int prjId, String subContract, String timeZone);

    /**
     * 供应商暂停后——条件3对应的截标时间（记录）-保存变更
     *
     * @param userId
     * @param prjId
     * @param subContract
     */
    boolean saveEndTimeRecord(String userId, int prjId, String subContract, String endTime);


    /**
     * 电子询价-供应商数据管理-保存
     *
     * @param userId
     * @param prjId
     * @param subContract
     * @param supplierID
     * @param name
     */
    int saveSupplierRecord(String userId, int prjId, String subContract, String supplierID, String name, String email);

    /**
     * 数据管理-附件设置（记录)-删除
     * 电子询价-供应商数据管理-删除
     *
     * @param userId
     */
    boolean deleteSupplierRecord(String userId, int prjId, String subContract, String supplierID);

    /**
     * 数据管理-附件设置（记录)-保存
     * 电子询价-供应商附件类型设置记录-保存
     *
     * @param userId
     * @param fileName
     * @param attachPath
     * @param subContract
     * @param supplierID
     */
    int saveSupplierAttachRecord(String userId, int prjId, String fileName, String attachPath, String subContract, String supplierID);

    /**
     * 数据管理-附件设置（记录)-删除之后失效
     * 电子询价-供应商附件设置删除之后失效（记录)-保存
     *
     * @param userId
     */
    boolean deleteSupplierAttachRecord(String userId, int prjId, String attachPath, String subContract, String supplierID);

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

    /**
     * Unlike loadInquireRecord, quote records are also narrowed by the supplier's email.
     */
    List<QuoteRecord> loadQuoteRecord(Integer tenderId, String email);

}

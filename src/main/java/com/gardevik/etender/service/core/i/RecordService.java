package com.gardevik.etender.service.core.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.service.dto.InquireRecord;
import com.gardevik.etender.service.dto.QuoteRecord;

import java.util.List;
import java.util.Set;

/**
 * 历史记录服务类
 */
public interface RecordService {
    /**
     * 获取用户的查询信息
     *
     * @param userId        用户ID
     * @param itemCondition 具体的查询条件
     * @return 查询信息
     */
    JSONObject getInquireRecord(String userId, int itemCondition);

    /**
     * 保存用户的查询信息
     *
     * @param userId        用户ID
     * @param itemCondition 具体的查询条件
     * @param values        JSON格式的数据
     * @return 是否保存成功
     */
    boolean saveInquireRecord(String userId, int itemCondition, JSONObject values);

    /**
     * 获取用户的查询信息
     *
     * @param userId 用户ID
     * @return 查询信息
     */
    JSONObject getFilter(String userId, String type);

    /**
     * 保存用户的查询信息
     *
     * @param userId        用户ID
     * @param type          查询分类
     * @param values        JSON格式的数据
     * @return          是否保存成功
     */
    boolean saveFilter(String userId, String type, JSONObject values);

    /**
     * 保存工程分包信息
     * @param userId 用户id
     * @param supplierType 供应商类别
     * @param supplierId   供应商Id
     * @param subcontracts 工程分包信息
     * @return 是否保存成功
     */
    boolean saveSubContractRecord(String userId, int supplierType,
                                  String supplierId, String subcontracts);

    /**
     * 保存菜单栏的包，增加对应的时区和标签。
     * @param userId 用户id
     * @param tab 菜单栏的页签
     * @param index 被选中的时区标签
     * @param pack 选中的包
     * @return 是否保存成功
     */
    boolean saveTimeZoneRecord(String userId, int tab, String index, String pack);

    /**
     *保存二级菜单页签的内容。
     * @param userId 用户id
     * @param tab 菜单栏的页签
     * @param index 被选中的时区标签
     * @param subtab 选中的子页签
     * @return 是否保存成功
     */
    public boolean saveEndTimeRecord(String userId, int tab, String index, String subtab);

    /**
     * 保存报名相关信息，包括报名费金额，以及报名费输入时间
     * @param userId 用户ID
     * @param category 报名相关信息类型
     * @param value 报名费信息
     * @param subProjectId 标段ID
     * @param supplierId 供应商ID
     * @param remark 附加信息
     * @return 保存结果
     */
    int saveSupplierRecord(String userId, int category, String value, String subProjectId, String supplierId, String remark);
    /**
     * Unlike saveSupplierRecord, this takes no value or remark. A record is picked only by user,
     * category, sub-project and supplier.
     */
    public boolean deleteSupplierRecord(String userId, int category, String subProjectId, String supplierId);
    /**
     * 保存履约保证金相关信息
     * @param userId
     * @param category
     * @param value
     * @param subProjectId
     * @param supplierId
     * @param remark
     * @return 保存结果
     */
    int saveSupplierAttachRecord(String userId, int category,String value, String subProjectId, String supplierId, String remark);
    /**
     * Unlike deleteSupplierRecord, this also takes value, so the attachment record to delete is
     * picked with it as well.
     */
    boolean deleteSupplierAttachRecord(String userId, int category, String value, String subProjectId, String supplierId);
    /**
     * Returns a Set, so the result holds no duplicates and the type promises no order.
     */
    Set<String> loadFilter(String userId, String type);
    void samePrevUploadFile(Subproject subproject,int toTenderFlag, int subProjectId, String userId);

    /**
     * Overload that narrows the lookup by subType on top of type.
     */
    Set<String> loadFilter(String userId, String type, String subType);

    /**
     * Takes an int id, while most methods here take sub-project ids as String. Callers holding a
     * String must parse it first.
     */
    List<InquireRecord> loadInquireRecord(int subProjectId);

    /**
     * category is an Integer, not an int, so a null category can be passed.
     */
    List<QuoteRecord> loadQuoteRecord(Integer category,String supplierId);

}

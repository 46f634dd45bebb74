package com.gardevik.etender.service.core.i;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.service.dto.AttachMent;
import com.gardevik.etender.service.dto.SubProject_Subcontractor;

import java.util.List;

/**
 * 子工程服务类
 */
public interface SubProjectService {
    /**
     * 读取工程标段列表。
     *
     * @param projectId 项目ID
     */
    List<Subproject> loadSubProject(Integer projectId);

    /**
     *
     * @param userId    用户ID
     * @param projectId 项目ID
     * @param supplierList 供应商列表
     */
    List<SubProject_Subcontractor> getSubProjectSubcontractorMapping(String userId, int projectId, List<Supplier> supplierList);

    /**
     *
     * @param supplierId    供应商ID
     * @param projectId 标段ID
     * @param fileType 文件类别
     * @return 相关文件列表。
     */
    List<AttachMent> loadAttach(String supplierId, int projectId, String userId, String fileType);

    /**
     * 发送供应商信息
     *
     * @param  user 当前用户
     * @param  projectId 标段ID
     * @param  supplierId 供应商ID
     * @return 处理结果。
     */
    boolean sendSubProject(User user, int projectId, String supplierId, String mailSubject);

    /**
     * 供应商接收文标时间。
     *
     * @param supplierId    供应商ID
     * @param projectId 标段ID
     * @return 处理结果。
     */
    boolean updateSupplierReceivedTime(String supplierId, Integer projectId);

    /**
     * 更新时间。
     *
     * @param userId    用户ID
     * @param subProjectId 子标段ID
     * @param doubleCheckFlag 是否需要复核
     * @param remark 备注信息
     * @return 更新结果
     */
    int updateSupplierSubmitTime(String userId, int subProjectId, String doubleCheckFlag, String remark);

    /**
     * Returns nothing, unlike updateSupplierSubmitTime, which returns an int result. It also takes
     * subProjectId as a String, not an int.
     */
    void updateSupplierFirstSaveTime(String userId, String subProjectId);

    /**
     * 更新扣率和推荐单价
     *
     * @param subProjectId 标段ID
     * @param avgOffer 推荐单价
     * @param avgRate 推荐扣率
     * @return 更新结果
     */
    int updateBillitem4tbq2quote(User user, String subProjectId, String avgOffer, String avgRate, String discount);

    /**
     * 更新加载最新拆分消息流的标记，以便后续是否处理事件
     *
     * @param subProjectId 标段ID
     * @param i  更新标记
     * @return 更新结果
     */
    int updateChangeStatus(String subProjectId, String i);

    /**
     * 更新评标清单的扣率和推荐单价
     *
     * @param subProjectId 标段ID
     * @param supplierId   供应商ID
     * @param avgOffer  推荐单价
     * @param avgRate   推荐扣率
     * @param discount  选择的扣率
     * @param flag1     修改来源标记
     * @param tohtml    是否转html
     * @return 更新结果
     */
    String updateBillitem4tbq2evaluation(String subProjectId, String supplierId, String avgOffer,
                                         String avgRate, String discount, String flag1, String tohtml);

    /**
     * Takes the same seven String arguments in the same order as updateBillitem4tbq2evaluation and
     * also returns a String. A call can be switched between the two without reordering arguments.
     * flag1 and tohtml are strings here, not booleans, so callers pass their text form.
     */
    String adoptBillitem4tbq2evaluation(String subProjectId, String supplierId, String avgOffer, String avgRate, String discount, String flag1, String tohtml);

    /**
     * 登记时间
     *
     * @param projectId 标段ID
     * @return 是否成功更新
     */
    boolean updateMainConReviewTime(Integer projectId);

    /**
     * 确认标段是否已发送给供应商了
     *
     * @param subProjectId 标段ID
     * @return 是否发送了： true, 已发送；false，没有发送
     */
    boolean isSubProjectSubmit(User user, String subProjectId);

    /**
     * 读取工程文件列表。
     *
     * @param supplierId
     * @param projectId
     * @return 文件列表
     */
    List<AttachMent> loadAttachMents(String supplierId, String projectId);

    /**
     * 删除标段。
     *
     * @param subProjectId 标段ID
     */
    int deleteSubProject(String subProjectId);

    /* 更新截至时间

    * @param supplierId 供应商ID
    * @param subProjectId 标段ID
    */
    void updateEndTime(String supplierId, String subProjectId, String userId);


    /**
     * 选择表单时，默认被选择的供应商(最大offer)。
     *
     * @param subProjectId 子标段Id
     * @return 被选择的供应商
     */
    String selectQuotedSupplier(String subProjectId, String userId);

    /**
     * 读取子工程的配置信息
     *
     * @param result        子工程配置信息，
     * @param subProjectId 标段ID
     * @param projectInfo   工程信息
     */
    void getSubProjectInfo(String subProjectId, JSONObject result, int projectId, JSONObject projectInfo, String projectFileId, JSONObject resultValue);

    /**
     * 更新最后提交报价用户ID
     *
     * @param userId 用户ID
     * @param subProjectId 标段ID
     * @return 是否成功
     */
    boolean loadLastSupplierSubProject(String userId, String subProjectId);

    /**
     * 检查标段文件是否存在，如果是完整生成，也需要全部更新。
     *
     * @param parseInt
     * @param user
     */
    void createSubProjectList(int parseInt, User user);

    /**
     * 按用户ID和标段ID删除
     *
     * @param userId          用户ID
     * @param subProjectId    标段ID
     * @return 删除结果
     */
    int deleteByUserIdAndSubPId(String userId, String subProjectId);
}

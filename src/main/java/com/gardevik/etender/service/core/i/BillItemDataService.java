package com.gardevik.etender.service.core.i;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.web.rest.vm.BreakDownVM;

import java.util.List;

/**
 * 清单明细数据服务接口。
 * 提供报价或评标清单数据及拆分清单数据的保存，以及删除、统计等功能
 */
public interface BillItemDataService {
    /**
     * 保存报价清单数据。
     *
     * @param user          当前用户信息
     * @param treeDataLevel 分部分项的树节点信息
     * @return 是否成功
     */
    boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree treeDataLevel);

    /**
     * 保存报价拆分清单数据
     *
     * @param user       用户信息
     * @param billItemVM 待保存的拆分清单数据
     * @return 是否成功
     */
    boolean saveQuoteBreakDownDetail(User user, BreakDownVM billItemVM);

    /**
     * 保存评标拆分清单信息。
     *
     * @param user       当前用户信息
     * @param billItemVM 评标信息
     * @return 是否成功
     */
    boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM billItemVM);

    /**
     * 保存评标清单数据
     *
     * @param user          当前用户信息
     * @param treeDataLevel 评标树结构
     * @return 是否成功
     */
    boolean saveEvaluationDetail(User user, SubProjectTreeIndex.DataLevelTree treeDataLevel);

    /**
     * 保存评标采用推荐清单数据。
     *
     * @param user       当前用户信息
     * @param dataLevels 待保存的评标清单树形数据
     * @return 是否成功
     */
    boolean saveEvaluationAdopt(User user, List<SubProjectTreeIndex.DataLevelTree> dataLevels);

    /**
     * 保存评标采用推荐拆分清单数据
     *
     * @param user          当前用户信息
     * @param breakDownVMs  评标拆分清单信息
     * @return 是否成功
     */
    boolean saveBreakDownEvaluationAdopt(User user, List<BreakDownVM> breakDownVMs);

    /**
     * 删除清单中不属于当前用户的数据。
     *
     * @param user        当前用户信息
     * @param treeDataLevel 清单数据的根节点
     * @return 是否成功
     */
    boolean deleteOthers(User user, SubProjectTreeIndex.DataLevelTree treeDataLevel);

    /**
     * <pre>
     * 计算并更新评标环节的统计指标
     * 更新数据包括
     *      1.非0 空白 个数，
     *      2.推荐单价数据分布指标
     *      3.扣率数据分布指标
     * </pre>
     *
     * @param subProjectId 标段ID
     * @param supplierId   报价单位ID
     * @param billItemId   清单ID
     * @param avgOffer     评标单价
     * @param avgRate      评标扣率
     * @return          更新结果
     */
    public int updateDiscount4tbq2evaluation(String subProjectId, String supplierId, String billItemId
            , String avgOffer, String avgRate);
    /**
     * Overload of the five-argument form above, without avgOffer. Here avgRate is the fourth
     * argument, while the five-argument form has avgOffer in that place. A call moved from one
     * form to the other must therefore drop avgOffer and keep avgRate last, not just cut off the
     * final argument. Both forms return an int update result.
     */
    public int updateDiscount4tbq2evaluation(String subProjectId,String supplierId,String billItemId ,String avgRate);
}

package com.gardevik.etender.evaluation.contractorQuoted;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.google.common.collect.Table;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Contractor quote operations for one project and bidding round, identified by projectId and the
 * round id.
 */
public interface ContractorQuotedService {
    void calculateAndSave(ProjectFileUtil.EvaluationFileBeanCache context);


    /**
     * 加载承包商的标书文件
     * @param projectId 项目id
     * @param mutiRoundId 轮次id
     * @param contractorId 投标方的id
     * @return 标书文件资源，找不到投标方时为null
     */
    Resource loadConTender(int projectId, int mutiRoundId, String contractorId);


    /**
     * 更新投标方对应监审信息
     * @param projectId 项目id
     * @param mutiRoundId 轮次id
     * @param conRecords 需更新存入的list
     */
    void updateConRecord(int projectId, int mutiRoundId, List<UserBillRecord> conRecords);

    /**
     *  读取投标方的监审
     * @param projectId 项目id
     * @param mutiRoundId 轮次id
     * @param contractorId 投标方的id
     * @return 监审记录
     */
    List<UserBillRecord> getAllConRecord(int projectId, int mutiRoundId, String contractorId);

    void deleteConRecord(int projectId, int mutiRoundId, String contractorId);

    /**
     * Fills the table keyed by bill item id (row) and user id (column). A repeated pair keeps the
     * last detail put.
     */
    void parseDetailsToTable(List<UserDetailRowData> details, Table<Integer, String, UserDetailRowData> detailTreeTable);
}

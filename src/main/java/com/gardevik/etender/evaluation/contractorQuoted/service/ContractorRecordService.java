/*
 * Thin service over ContractorRecordDao for a contractor's review records. findAll reads them by
 * contractor id, save writes a given list, and delete reads them first and then removes what it
 * found. The round database must already be selected before any call.
 */
package com.gardevik.etender.evaluation.contractorQuoted.service;

import com.gardevik.etender.evaluation.contractorQuoted.dao.ContractorRecordDao;
import com.gardevik.etender.evaluation.domain.UserBillRecord;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 投标人的监审记录, 调用前要先切换到轮次库
 */
@Service
public class ContractorRecordService {

    private final ContractorRecordDao contractorRecordDao;

    public ContractorRecordService(ContractorRecordDao contractorRecordDao) {
        this.contractorRecordDao = contractorRecordDao;
    }

    /**
     * 投标人的全部监审记录
     */
    public List<UserBillRecord> findAll(String contractorId) {
        return contractorRecordDao.findById(contractorId);
    }

    public void save(List<UserBillRecord> records) {
        contractorRecordDao.save(records);
    }

    /**
     * 删除投标人的全部监审记录
     */
    public void delete(String contractorId) {
        List<UserBillRecord> records = contractorRecordDao.findById(contractorId);
        // The DAO delete runs only when the lookup returned a non-empty list, so deleting for a
        // contractor with no records does nothing.
        if (records != null && !records.isEmpty()) {
            contractorRecordDao.delete(records);
        }
    }
}

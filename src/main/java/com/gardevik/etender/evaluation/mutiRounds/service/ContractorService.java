/*
 * Passes round-database contractor lookups, saves and deletes straight to MutiContractorDao,
 * adding only a guard on delete. Users are found by user id or by email, and update saves either
 * one record or a whole list.
 */
package com.gardevik.etender.evaluation.mutiRounds.service;

import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.mutiRounds.dao.MutiContractorDao;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 轮次库里的投标人, 调用前要先切换到轮次库
 */
@Service
public class ContractorService {

    private final MutiContractorDao mutiContractorDao;

    public ContractorService(MutiContractorDao mutiContractorDao) {
        this.mutiContractorDao = mutiContractorDao;
    }

    public List<UserInfo> findAll() {
        return mutiContractorDao.findAll();
    }

    public UserInfo findByUserId(String userId) {
        return mutiContractorDao.findByUserId(userId);
    }

    public UserInfo findByEmail(String email) {
        return mutiContractorDao.findByEmail(email);
    }

    public void update(UserInfo contractor) {
        mutiContractorDao.save(contractor);
    }

    public void update(List<UserInfo> contractors) {
        mutiContractorDao.save(contractors);
    }

    /**
     * Looking the user up first makes deleting an unknown user id do nothing instead of handing
     * null to the DAO.
     */
    public void delete(String userId) {
        UserInfo contractor = mutiContractorDao.findByUserId(userId);
        if (contractor != null) {
            mutiContractorDao.delete(contractor);
        }
    }
}

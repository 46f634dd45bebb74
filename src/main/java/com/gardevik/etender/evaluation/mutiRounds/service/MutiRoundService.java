/*
 * Reads and changes rounds through MutiRoundsDao, offering the normal and price-comparison lists
 * with logically deleted rounds filtered out. findById and delete go to the DAO without that
 * filter, so findById can return a round already marked deleted.
 */
package com.gardevik.etender.evaluation.mutiRounds.service;

import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.mutiRounds.dao.MutiRoundsDao;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * 工程库里的轮次, 调用前要先切换到工程库
 */
@Service
public class MutiRoundService {

    private final MutiRoundsDao mutiRoundsDao;

    public MutiRoundService(MutiRoundsDao mutiRoundsDao) {
        this.mutiRoundsDao = mutiRoundsDao;
    }

    /**
     * 未删除的普通轮次
     */
    public List<MutiRounds> findByNormal() {
        return findByType(MutiRounds.NORMAL_TYPE);
    }

    /**
     * 未删除的价格对比轮次
     */
    public List<MutiRounds> findByComparePrice() {
        return findByType(MutiRounds.COMPARE_PRICE_TYPE);
    }

    private List<MutiRounds> findByType(int type) {
        List<MutiRounds> rounds = mutiRoundsDao.findByType(type);
        // A null DAO result passes through as null rather than becoming an empty list.
        if (rounds == null) {
            return null;
        }
        // Only Boolean.TRUE excludes a round, so a null flag counts as live: rounds flagged false,
        // null and true keep the first two.
        return rounds.stream().filter(mutiRound -> !Boolean.TRUE.equals(mutiRound.getLogicdelete()))
                .collect(Collectors.toList());
    }

    public MutiRounds findById(int mutiId) {
        return mutiRoundsDao.findOne(mutiId);
    }

    /**
     * 新轮次(id 为 0)分配 id 和创建时间
     */
    public void save(MutiRounds inserts) {
        mutiRoundsDao.save(inserts);
    }

    /**
     * 逻辑删除
     */
    public void delete(int mutiId) {
        MutiRounds mutiRound = mutiRoundsDao.findOne(mutiId);
        if (mutiRound != null) {
            mutiRoundsDao.delete(mutiRound);
        }
    }
}

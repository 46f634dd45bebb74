/*
 * Keeps one bill-mark configuration per evaluation round, creates a default when none exists, and
 * tells whether a stored one has real thresholds. Every read and write first points the calling
 * thread's JSON store at the round's database, named like "12/3 round" for project 12, round 3,
 * and only then calls the DAO.
 */
package com.gardevik.etender.evaluation.mark;

import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mark.dao.BillMarkDao;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class BillMarkService {

    private final BillMarkDao billMarkDao;

    public BillMarkService(BillMarkDao evaluationConfigDao) {
        this.billMarkDao = evaluationConfigDao;
    }

    public void updateWithMarkingData(BillMark evaluationConfig, int projectId, int mutiRoundsId) {
        // The fixed id makes each save replace the round database's single bill-mark record
        // instead of adding another one.
        evaluationConfig.setId("BillMark");
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        billMarkDao.save(evaluationConfig);
    }

    public BillMark findOne(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        return this.billMarkDao.findOne();
    }


    public BillMark findOneWithMarkingData(int projectId, int mutiRoundsId) {
        BillMark evaluationConfig = findOne(projectId, mutiRoundsId);
        if (Objects.isNull(evaluationConfig)) return null;
        return evaluationConfig;
    }

    public BillMark createOne(int projectId, int mutiRoundsId) {
        // This lookup also switches the thread to the round database, and the save below relies on
        // that because it does not switch again.
        BillMark evaluationConfig = findOne(projectId, mutiRoundsId);

        // A record that exists but has no mark conditions is replaced by the default, the same as
        // a missing one.
        if (Objects.isNull(evaluationConfig) || evaluationConfig.markConditions.isEmpty()) {
            evaluationConfig = new BillMark();

            evaluationConfig.benchmarkInfo = Maps.newHashMap();

            evaluationConfig.benchmarkInfo.put("name", "pte");
            evaluationConfig.benchmarkInfo.put("realName", "pte");
            evaluationConfig.benchmarkInfo.put("id", String.valueOf(projectId));
            evaluationConfig.benchmarkInfo.put("display", "true");

            List<MarkCondition> markConditionArray = Lists.newArrayList();
            // The default holds one condition with both percentages empty, so isNeedInit reports
            // false for it.
            MarkCondition mark = new MarkCondition();
            mark.setLeftPercentage("");
            mark.setLeftSymbol("<");
            mark.setRightPercentage("");
            mark.setRightSymbol("<");
            mark.setRangeType(2);
            mark.setColor("#f7c4a0");
            markConditionArray.add(mark);
            evaluationConfig.markConditions = markConditionArray;

            billMarkDao.save(evaluationConfig);
        }
        return evaluationConfig;
    }

    public boolean isNeedInit(BillMark evaluationConfig) {
        // True when there are two or more conditions, or when the first condition has a left or
        // right percentage that is neither null nor empty.
        boolean percentageIsEffective = evaluationConfig.markConditions.size() > 1 || !StringUtils.isEmpty(evaluationConfig.findFirstMarkCondition().getLeftPercentage()) || !StringUtils.isEmpty(evaluationConfig.findFirstMarkCondition().getRightPercentage());
        return percentageIsEffective;
    }
}

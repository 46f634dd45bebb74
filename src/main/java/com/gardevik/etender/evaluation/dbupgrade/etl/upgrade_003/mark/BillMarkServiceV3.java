/*
 * Reads and writes the single BillMark_v3 held in each project round's JSON DB. Every method first
 * switches the thread's database to projectId + "/" + round + " round", for example "7/2 round",
 * and leaves it switched on return. createOne returns the stored mark if there is one, and
 * otherwise saves and returns a default benchmark with one marking rule.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mark;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class BillMarkServiceV3 {

    private final Upgrade_V3Dao.BillMark_v3Dao billMarkDaoV3;

    public BillMarkServiceV3(Upgrade_V3Dao.BillMark_v3Dao evaluationConfigDao) {
        this.billMarkDaoV3 = evaluationConfigDao;
    }

    /**
     * The database is switched before saving, because the DAO call takes no project or round
     * argument.
     */
    public void updateWithMarkingData(JsonDBObjects_v3.BillMark_v3 evaluationConfig, int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        billMarkDaoV3.save(evaluationConfig);
    }

    /**
     * Returns whatever the DAO finds in that round's database; createOne treats a null result as
     * "none stored yet".
     */
    public JsonDBObjects_v3.BillMark_v3 findOne(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        return billMarkDaoV3.findOne();
    }


    public JsonDBObjects_v3.BillMark_v3 createOne(int projectId, int mutiRoundsId) {
        // findOne has already switched to this round's database, so the save below writes to the
        // same place.
        JsonDBObjects_v3.BillMark_v3 evaluationConfig = findOne(projectId, mutiRoundsId);
        if (Objects.isNull(evaluationConfig)) {
            evaluationConfig = new JsonDBObjects_v3.BillMark_v3();
            evaluationConfig.benchmarkInfo = Maps.newHashMap();
            evaluationConfig.benchmarkInfo.put("name", "pte");
            evaluationConfig.benchmarkInfo.put("realName", "pte");
            // The benchmark id is the project id as a string, and display is the string "true"
            // rather than a boolean.
            evaluationConfig.benchmarkInfo.put("id", String.valueOf(projectId));
            evaluationConfig.benchmarkInfo.put("display", "true");

            List<MarkCondition> markConditionArray = Lists.newArrayList();
            MarkCondition mark = new MarkCondition();
            mark.setLeftPercentage("");
            mark.setLeftSymbol("<");
            mark.setRightPercentage("");
            mark.setRightSymbol("<");
            mark.setRangeType(2);
            mark.setColor("#f7c4a0");
            markConditionArray.add(mark);
            evaluationConfig.markConditions = markConditionArray;
            // The default is saved only when nothing was found; an existing mark is returned
            // unchanged.
            billMarkDaoV3.save(evaluationConfig);
        }
        return evaluationConfig;
    }
}

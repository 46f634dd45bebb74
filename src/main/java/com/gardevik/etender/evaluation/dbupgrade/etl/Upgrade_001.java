/*
 * Upgrade step for version 1 of the JSON store. It loads the single stored evaluation config and
 * converts its lowConfig and highConfig threshold maps into MarkCondition entries. Those entries
 * are appended to markConditions, and the config is saved. The low threshold is processed before
 * the high one, so they appear in that order in the list.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl;

import com.gardevik.etender.evaluation.dao.upgrade.JsonDBDao;
import com.gardevik.etender.evaluation.dbupgrade.JsonDbEtl;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v1.EvaluationConfig_v1;
import com.google.common.collect.Lists;

import java.util.Map;

import org.springframework.stereotype.Service;

@JsonDbEtl(version = 1)
public class Upgrade_001 {
    private final EvaluationConfig_v1Dao currentDao;

    public Upgrade_001(EvaluationConfig_v1Dao currentDao) {
        this.currentDao = currentDao;
    }

    /**
     * An empty or missing percentage adds nothing. Otherwise symbol must be present. Example: "<"
     * with "10" gives rangeType 2, left "<" with "", and right "<" with "-10". ">=" with "10"
     * gives rangeType 4, left "<=" with "10", and right "<" with "".
     */
    private void makeMarkCondition(EvaluationConfig_v1 cfg, Map<String, String> mk) {
        String percentage = mk.get("percentage");
        if(percentage==null || percentage.equals(""))
            return;
        MarkCondition mc = new MarkCondition();

        int rangeType;
        String symbol = mk.get("symbol");
        if(symbol.equals("<") || symbol.equals("<=")) {
            rangeType = symbol.equals("<") ? 2 : 3;
            mc.setLeftSymbol("<");
            mc.setLeftPercentage("");
            mc.setRightSymbol(symbol);
            mc.setRightPercentage("-" + percentage);
        } else {
            // Every symbol other than "<", "<=" and ">" takes the rangeType 4 and "<=" path.
            rangeType =  symbol.equals(">") ? 2 : 4;
            mc.setLeftSymbol(symbol.equals(">")?"<":"<=");
            mc.setLeftPercentage(percentage);
            mc.setRightSymbol("<");
            mc.setRightPercentage("");
        }
        mc.setRangeType(rangeType);

        mc.setColor(mk.get("color"));
        cfg.markConditions.add(mc);
    }

    public boolean run(int projectId) throws Exception {
        EvaluationConfig_v1 currentCfg = currentDao.findOne();
        // With no stored config there is nothing to convert, and the step still reports success.
        if(currentCfg == null) return true;

        // The list is created only when absent, so existing conditions are kept and new ones are
        // appended after them.
        if(currentCfg.markConditions == null)
            currentCfg.markConditions = Lists.newArrayList();

        makeMarkCondition(currentCfg, currentCfg.lowConfig);
        makeMarkCondition(currentCfg, currentCfg.highConfig);

        currentDao.save(currentCfg);
        return true;
    }

    /**
     * A DAO typed to the version 1 config shape. It is registered as a service so the constructor
     * can receive it.
     */
    @Service
    static class EvaluationConfig_v1Dao extends JsonDBDao<EvaluationConfig_v1> {
        public EvaluationConfig_v1Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }
}

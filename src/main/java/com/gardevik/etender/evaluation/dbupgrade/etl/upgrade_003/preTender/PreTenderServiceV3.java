/*
 * Contract for the pre-tender upgrade step: calculate prices from an evaluation file cache and
 * persist them, and save a batch of pre-tender bill records.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import java.util.List;

public interface PreTenderServiceV3 {
    void calculateAndSave(EvaluationCacheV3.EvaluationFileBeanCache baseCache);

    void updatePteRecords(List<JsonDBObjects_v3.BaseBillRecord_v3> inserts);
}

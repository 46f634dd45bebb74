/*
 * Version 1 of the evaluation config extends the version 0 class, inheriting all its fields and
 * accessors. It adds only a list of MarkCondition entries and is tagged version 1 so that it is
 * told apart from the older shape.
 */
package com.gardevik.etender.evaluation.upgradedomain.versions;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;

import java.util.List;

public class JsonDBObjects_v1 {

    @JsonDbUpgradeVersion(version = 1)
    public static class EvaluationConfig_v1 extends JsonDBObjects_v0.EvaluationConfig_v0 {

        public List<MarkCondition> markConditions;

        public List<MarkCondition> getMarkConditions() {
            return markConditions;
        }

        public void setMarkConditions(List<MarkCondition> markConditions) {
            this.markConditions = markConditions;
        }
    }
}

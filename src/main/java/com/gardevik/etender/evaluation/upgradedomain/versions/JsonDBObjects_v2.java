/*
 * Version 2 of the evaluation config extends version 1, so it carries every version 0 and version
 * 1 field. It adds markingData, a three-level string-keyed map one level deeper than markData.
 */
package com.gardevik.etender.evaluation.upgradedomain.versions;

import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;

import java.util.Map;

public class JsonDBObjects_v2 {

    @JsonDbUpgradeVersion(version = 2)
    public static class EvaluationConfig_v2 extends JsonDBObjects_v1.EvaluationConfig_v1 {

        public Map<String, Map<String, Map<String, String>>> markingData;

        public Map<String, Map<String, Map<String, String>>> getMarkingData() {
            return markingData;
        }

        public void setMarkingData(Map<String, Map<String, Map<String, String>>> markingData) {
            this.markingData = markingData;
        }
    }
}

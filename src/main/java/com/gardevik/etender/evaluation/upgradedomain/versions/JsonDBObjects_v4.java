/*
 * Declares the version 4 shapes of two documents; both subclass their v3 form unchanged and are
 * only re-tagged as version 4.
 */
package com.gardevik.etender.evaluation.upgradedomain.versions;

import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;

public class JsonDBObjects_v4 {

    @JsonDbUpgradeVersion(version = 4)
    public static class OrderCols_v4 extends JsonDBObjects_v3.OrderCols_v3 {

    }

    @JsonDbUpgradeVersion(version = 4)
    public static class MutiRounds_v4 extends JsonDBObjects_v3.MutiRounds_v3 {

    }
}

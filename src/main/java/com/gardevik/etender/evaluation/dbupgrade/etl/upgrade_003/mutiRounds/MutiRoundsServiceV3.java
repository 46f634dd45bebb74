/*
 * Updates the user info stored in a given project round's database.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds;

import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

public interface MutiRoundsServiceV3 {

    void updateUserInfo(int projectId, int mutiRoundsId, JsonDBObjects_v3.UserInfo_v3 userInfoV3);
}

/*
 * Implements the round user-info update by selecting the round's JSON DB and passing the record to
 * ContractorServiceV3.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds.service.ContractorServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.mutiRounds.service.MutiRoundServiceV3;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundsServiceV3Imp implements MutiRoundsServiceV3 {

    private final MutiRoundServiceV3 mutiRoundServiceV3;

    private final ContractorServiceV3 contractorServiceV3;

    /**
     * Suffix for round database names, giving names such as "7/2 round" for project 7, round 2.
     */
    public static final String ROUND = " round";

    public MutiRoundsServiceV3Imp(MutiRoundServiceV3 mutiRoundServiceV3,
                                  ContractorServiceV3 contractorServiceV3) {
        this.mutiRoundServiceV3 = mutiRoundServiceV3;
        this.contractorServiceV3 = contractorServiceV3;
    }

    @Override
    public void updateUserInfo(int projectId,int mutiRoundsId, JsonDBObjects_v3.UserInfo_v3 userInfoV3) {

        // The switch must come first, because update takes no project or round argument. It is
        // thread-local and remains in effect after this method returns.
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        contractorServiceV3.update(userInfoV3);
    }

}

/*
 * Defines the operations on a project's evaluation rounds and on the contractor user records kept
 * per round, addressed by project id and round id.
 */
package com.gardevik.etender.evaluation.mutiRounds;

import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.web.rest.vm.PriceCompareRoundsVM;

import java.util.List;

public interface MutiRoundsService {
    List<MutiRounds> findByNormal(int projectId);

    List<MutiRounds> findByComparePrice(int projectId);

    MutiRounds findById(int projectId, int mutiRoundsId);

    void update(MutiRounds inserts, int projectId);

    /**
     * Saves a price-comparison round together with the user records it carries.
     */
    void savePriceComparisonRounds(PriceCompareRoundsVM inserts, int projectId);

    void delete(int projectId, int id);

    void updateUserInfo(int projectId, int mutiRoundsId, UserInfo userInfo);

    /**
     * Returns false when no user with that id exists in the round, and true after renaming it.
     */
    boolean updateUserName(int projectId, int mutiRoundsId, String userId, String userName);

    List<UserInfo> findAllUserInfos(int projectId, int mutiRoundsId);

    UserInfo findUserInfoByIds(int projectId, int mutiRoundsId, String userId);

    UserInfo findUserInfoByEmail(int projectId, int mutiRoundsId, String email);

    void deleteUserInfo(int projectId, int mutiRoundsId, String userId);

    void updateUserInfo(int projectId, int mutiRoundsId, List<UserInfo> userinfos);
}

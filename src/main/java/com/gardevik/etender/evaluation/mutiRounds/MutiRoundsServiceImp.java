/*
 * Implements round and contractor operations by selecting the calling thread's JSON database
 * before each delegate call, because those calls take no project or round id. Round records live
 * in a project database named by the bare project id, such as "7". User records live in a round
 * database such as "7/2 round" for project 7, round 2. Methods that touch both levels switch in
 * sequence, rounds first and users second.
 */
package com.gardevik.etender.evaluation.mutiRounds;

import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mutiRounds.service.ContractorService;
import com.gardevik.etender.evaluation.mutiRounds.service.MutiRoundService;
import com.gardevik.etender.evaluation.web.rest.vm.PriceCompareRoundsVM;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundsServiceImp implements MutiRoundsService {

    private final MutiRoundService mutiRoundService;
    private final ContractorService contractorService;
    /**
     * Suffix appended to "projectId/roundId" to form a round database name.
     */
    public static final String ROUND = " round";

    public MutiRoundsServiceImp(MutiRoundService mutiRoundService, ContractorService contractorService) {
        this.mutiRoundService = mutiRoundService;
        this.contractorService = contractorService;
    }

    @Override
    public List<MutiRounds> findByNormal(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return mutiRoundService.findByNormal();
    }

    @Override
    public List<MutiRounds> findByComparePrice(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return mutiRoundService.findByComparePrice();
    }

    @Override
    public MutiRounds findById(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));

        return mutiRoundService.findById(mutiRoundsId);
    }

    @Override
    public void update(MutiRounds inserts, int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        // Rounds without a name are dropped silently, after the database switch has already
        // happened.
        if (null == inserts.getName()) return;

        mutiRoundService.save(inserts);
    }

    @Override
    public void delete(int projectId, int id) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        mutiRoundService.delete(id);
    }

    @Override
    public void updateUserInfo(int projectId, int mutiRoundsId, UserInfo userInfo) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        contractorService.update(userInfo);
    }

    @Override
    public boolean updateUserName(int projectId, int mutiRoundsId, String userId, String userName) {
        // This lookup switches to the round database, and updateUserInfo switches to the same one
        // again before saving.
        UserInfo userInfo = findUserInfoByIds(projectId, mutiRoundsId, userId);
        if (!Objects.isNull(userInfo)) {
            // The new name is stored in the user record's company field.
            userInfo.setCompany(userName);
            updateUserInfo(projectId, mutiRoundsId, userInfo);
            return true;
        }
        return false;
    }

    @Override
    public List<UserInfo> findAllUserInfos(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        return contractorService.findAll();
    }

    @Override
    public UserInfo findUserInfoByIds(int projectId, int mutiRoundsId, String userId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        return contractorService.findByUserId(userId);
    }

    @Override
    public UserInfo findUserInfoByEmail(int projectId, int mutiRoundsId, String email) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        return contractorService.findByEmail(email);
    }

    @Override
    public void deleteUserInfo(int projectId, int mutiRoundsId, String userId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        contractorService.delete(userId);
    }

    @Override
    public void savePriceComparisonRounds(PriceCompareRoundsVM inserts, int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        // Returns before any user records are written when the request carries no round.
        if (null == inserts.getMutiRounds()) return;

        mutiRoundService.save(inserts.getMutiRounds());

        if (inserts.getUserInfos() != null) {
            // Each user's email is overwritten with its user id before saving.
            inserts.getUserInfos().forEach(userinfo -> {
                userinfo.setEmail(userinfo.getUserId());
            });
            // The round id is read only after the save, and the switch to the round database
            // inside saveUserInfos comes after the round has been written to the project database.
            saveUserInfos(projectId, inserts.getMutiRounds().getId(), inserts.getUserInfos());
        }
    }

    private void saveUserInfos(int projectId, int mutiRoundsId, List<UserInfo> userInfos) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        contractorService.update(userInfos);
    }


    @Override
    public void updateUserInfo(int projectId, int mutiRoundsId, List<UserInfo> userinfos) {
        saveUserInfos(projectId, mutiRoundsId, userinfos);
    }
}

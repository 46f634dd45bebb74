/*
 * Keeps a project's list of contractor display entries, each with a user id, company name and show
 * flag, in one ShowCont_v3 record of the JSON DB. findOne and save select the project's DB on this
 * thread first; createOne does not and works on whichever DB the thread already points at, so it
 * must be called after that selection.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.EvaluationShowContInfo;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.ShowCont_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.User_v3;

import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class EvaluationShowContServiceV3 {

    private final Upgrade_V3Dao.ShowCont_v3Dao evaluationShowContDaoV3;

    public EvaluationShowContServiceV3(Upgrade_V3Dao.ShowCont_v3Dao evaluationShowContDaoV3) {
        this.evaluationShowContDaoV3 = evaluationShowContDaoV3;

    }

    // 如果没有创建，创建一个
    public void createOne(User_v3 userV3) {
        // Updates the company name of an existing entry for the user, keeping its show flag, or
        // appends a new shown entry; the record is created when absent.
        ShowCont_v3 evaluationShowContV3Info = evaluationShowContDaoV3.findOne();
        // Used only when no record exists yet; otherwise replaced by the stored list, which is
        // appended to in place.
        List<EvaluationShowContInfo> ja = Lists.newArrayList();
        // 如果已有，则判断是否存在这个用户，不存在，追加。存在，更新。
        EvaluationShowContInfo contInfo = new EvaluationShowContInfo();
        contInfo.show = true;
        contInfo.userId = userV3.getUserid();
        contInfo.userName = userV3.getCompany();
        // 如果还没有创建，创建空的，并把当前用户修改为显示状态
        if (!Objects.isNull(evaluationShowContV3Info)) {
            ja = evaluationShowContV3Info.contInfos;
            for (int i = 0; i < ja.size(); i++) {
                EvaluationShowContInfo jo = ja.get(i);
                // Matched by user id; only the first match is updated, and the new entry built
                // above is discarded.
                if (userV3.getUserid().equals(jo.userId)) {
                    jo.userName = userV3.getCompany();
                    evaluationShowContDaoV3.save(evaluationShowContV3Info);
                    return;
                }
            }

        } else {
            evaluationShowContV3Info = new ShowCont_v3();
        }
        ja.add(contInfo);
        evaluationShowContV3Info.contInfos = ja;
        evaluationShowContDaoV3.save(evaluationShowContV3Info);
    }

    /**
     * 获取显示内容
     *
     */
    public List<EvaluationShowContInfo> findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        ShowCont_v3 evaluationShowContV3Info = evaluationShowContDaoV3.findOne();
        // Returns null rather than an empty list when there is no record or no list.
        if (evaluationShowContV3Info != null && evaluationShowContV3Info.contInfos != null) {
            return evaluationShowContV3Info.contInfos;
        }
        return null;
    }

    /**
     * 保存显示内容
     */
    public void save(List<EvaluationShowContInfo> contInfos, int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        ShowCont_v3 evaluationShowContV3Info = evaluationShowContDaoV3.findOne();
        if (evaluationShowContV3Info == null) {
            evaluationShowContV3Info = new ShowCont_v3();
        }
        // The whole list is replaced, so entries left out of contInfos are dropped.
        evaluationShowContV3Info.contInfos = contInfos;
        evaluationShowContDaoV3.save(evaluationShowContV3Info);
    }



}

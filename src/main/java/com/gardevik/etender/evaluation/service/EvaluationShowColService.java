/*
 * Keeps, for each project, one ShowCol record whose entries carry a show flag, together with
 * either a column name or a user id and name. Each read and write first points JsonDBThreadLocal
 * at the project id, so ShowColDao works on that project's store. createOne seeds the default
 * columns when no record exists. filterShowCont prunes the caller's user list against the hidden
 * entries, or seeds one shown entry per user when there is no record yet. deleteShowCont drops the
 * first entry whose user id matches.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.dao.ShowColDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.ShowCol;
import com.gardevik.etender.evaluation.domain.ShowCol.EvaluationShowColInfo;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class EvaluationShowColService {


    /**
     * Default column names; createOne turns each into an entry with show set to true, in this
     * order.
     */
    private final List<String> colLists = Arrays.asList("Trade Code", "Element Code", "Qty", "Unit", "Remarks");
    private final ShowColDao showColDao;

    public EvaluationShowColService(ShowColDao showColDao) {
        this.showColDao = showColDao;
    }

    /**
     * The database is switched to the project id as a string before the read, so the DAO reads
     * that project's store; a null result means no record exists yet.
     */
    public ShowCol findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return showColDao.findOne();
    }

    /**
     * Returns the stored record, or builds and persists a new one. For a fresh project that gives
     * five shown entries, "Trade Code" through "Remarks", with no user id.
     */
    public ShowCol createOne(int projectId) {
        ShowCol evaluationShowColInfo = findOne(projectId);
        if (Objects.isNull(evaluationShowColInfo)) {
            evaluationShowColInfo = new ShowCol();
            List<EvaluationShowColInfo> infos = Lists.newArrayList();
            for (String col : colLists) {
                EvaluationShowColInfo contInfo = new EvaluationShowColInfo();
                contInfo.show = true;
                contInfo.colName = col;
                infos.add(contInfo);
            }
            evaluationShowColInfo.showcolInfos = infos;
            save(evaluationShowColInfo, projectId);
        }
        return evaluationShowColInfo;
    }



    /**
     * Switches to the project before writing, so the record lands in that project's store whatever
     * the thread selected before.
     */
    public void save(ShowCol showContInfo, int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        showColDao.save(showContInfo);
    }



    // 去除不展示的用户
    public void filterShowCont(int projectId, List<UserColName> userColNames) {
        // Mutates the caller's userColNames in place: users whose matching entry has show false
        // are removed from it.
        ShowCol evaluationShowColInfo = findOne(projectId);
        if (null != evaluationShowColInfo) {
            List<EvaluationShowColInfo> infos = evaluationShowColInfo.showcolInfos;
            List<EvaluationShowColInfo> newInfos = Lists.newArrayList();
            Set<UserColName> needRemove = Sets.newHashSet();
            // Every user is compared with every entry through Objects.equals, so a null user id
            // also matches entries with no user id, such as the default column entries. Example:
            // users A (shown) and B (hidden) leave only A in the list.
            for (UserColName user : userColNames) {
                for (int i = 0; i < infos.size(); i++) {
                    ShowCol.EvaluationShowColInfo info = infos.get(i);
                    if (Objects.equals(user.userId, info.userId)) {
                        newInfos.add(info);
                        if (!info.show) {
                            needRemove.add(user);
                        }
                    }
                }
            }
            // Removal waits until the loop ends, because removing from userColNames while the
            // for-each walks it would throw ConcurrentModificationException.
            if (needRemove.size() > 0) {
                needRemove.forEach(remove -> {
                    userColNames.remove(remove);
                });
            }
            save(evaluationShowColInfo, projectId);
        } else {
            // With no record, a non-empty list seeds entries that are all shown, so nothing is
            // removed from the list on this call.
            if (userColNames.size() > 0) {
                createAllUsersByUserColName(projectId, userColNames);
            }
        }
    }

    /**
     * Builds a fresh record with one shown entry per user, copying the user id and name, and saves
     * it over any record in the project store.
     */
    private void createAllUsersByUserColName(int projectId, List<UserColName> users) {
        List<EvaluationShowColInfo> infos = Lists.newArrayList();
        for (UserColName user : users) {
            EvaluationShowColInfo contInfo = new EvaluationShowColInfo();
            contInfo.show = true;
            contInfo.userId = user.userId;
            contInfo.userName = user.name;
            infos.add(contInfo);
        }
        ShowCol evaluationShowContInfo = new ShowCol();
        evaluationShowContInfo.showcolInfos = infos;
        save(evaluationShowContInfo, projectId);
    }

    private void createAllUsers(int projectId, List<User> users, Project project) {
        if(project.userInfos == null) {
            project.userInfos = Maps.newHashMap();
        }
        List<EvaluationShowColInfo> infos = Lists.newArrayList();
        for (User user : users) {
            String userName = project.userInfos.get(user.getEmail()) != null ? project.userInfos.get(user.getEmail()).getCompany() : null;
            EvaluationShowColInfo contInfo = new EvaluationShowColInfo();
            contInfo.show = true;
            contInfo.colName = user.getUserid();
            contInfo.userName = userName;
            infos.add(contInfo);
        }
        ShowCol evaluationShowContInfo = new ShowCol();
        evaluationShowContInfo.showcolInfos = infos;
        save(evaluationShowContInfo, projectId);
    }

    /**
     * userId must be non-null because equals is called on it. The loop stops right after the first
     * removal, so removing by index position inside the loop cannot skip an element.
     */
    public void deleteShowCont(int projectId, String userId) {
        ShowCol evaluationShowColInfo = findOne(projectId);
        if (null == evaluationShowColInfo) {
            return;
        }
        List<EvaluationShowColInfo> infos = evaluationShowColInfo.showcolInfos;
        for (int i = 0; i < infos.size(); i++) {
            ShowCol.EvaluationShowColInfo info = infos.get(i);
            if (userId.equals(info.userId)) {
                infos.remove(info);
                break;
            }
        }
        evaluationShowColInfo.showcolInfos = infos;
        // Saves even when no entry matched.
        save(evaluationShowColInfo, projectId);
    }



}

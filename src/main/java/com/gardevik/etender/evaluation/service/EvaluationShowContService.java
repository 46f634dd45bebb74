/*
 * Maintains a per-project ShowCont list of user entries (user id, company name, show flag) that
 * decides which users are displayed in an evaluation. findOne, save and deleteShowCont switch
 * JsonDBThreadLocal to the project themselves. createOne, getShowCont, filterShowCont and the two
 * private builders call the DAO without switching, so they act on whichever database was last
 * selected for the current thread; callers must select the project first. getShowCont and
 * filterShowCont both prune the stored list to the given users and remove hidden users from the
 * caller's list. If the project has no record yet, they seed one entry per user instead.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.dao.EvaluationShowContDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.dao.UserDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.ShowCont;
import com.gardevik.etender.evaluation.domain.ShowCont.EvaluationShowContInfo;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.compress.utils.Lists;
import org.springframework.stereotype.Service;

@Service
public class EvaluationShowContService {

    private final EvaluationShowContDao evaluationShowContDao;
    private final ProjectDao projectDao;
    private final UserDao userDao;

    public EvaluationShowContService(EvaluationShowContDao evaluationShowContDao, ProjectDao projectDao, UserDao userDao) {
        this.evaluationShowContDao = evaluationShowContDao;
        this.projectDao = projectDao;
        this.userDao = userDao;
    }


    /**
     * Adds or refreshes the entry for one user in the currently selected database. If an entry
     * with the same user id exists, only its company name is updated and saved before returning.
     * Otherwise a shown entry is appended. Example: stored [u1] plus user u2 gives [u1, u2];
     * calling again for u1 with a new company keeps the size at one.
     */
    public void createOne(User user) {
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        List<EvaluationShowContInfo> infos = Lists.newArrayList();
        EvaluationShowContInfo contInfo = new EvaluationShowContInfo();
        contInfo.show = true;
        contInfo.userId = user.getUserid();
        contInfo.userName = user.getCompany();
        // When a record exists, infos becomes the stored list itself, so the append below grows
        // that list; a new record gets the fresh list.
        if (!Objects.isNull(evaluationShowContInfo)) {
            //表示已经有数据了,只需要添加某个用户相关的数据即可
            infos = evaluationShowContInfo.contInfos;
            for (int i = 0; i < infos.size(); i++) {
                ShowCont.EvaluationShowContInfo info = infos.get(i);
                //已经存在了公司名字有可能修改的情况
                if (user.getUserid().equals(info.userId)) {
                    info.userName = user.getCompany();
                    evaluationShowContDao.save(evaluationShowContInfo);
                    return;
                }
            }
        } else {
            evaluationShowContInfo = new ShowCont();
        }
        infos.add(contInfo);
        evaluationShowContInfo.contInfos = infos;
        evaluationShowContDao.save(evaluationShowContInfo);

    }



    /**
     * Returns the stored list itself, or null when either the record or its list is missing, so
     * callers must handle null.
     */
    public List<EvaluationShowContInfo> findOne(int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        if (evaluationShowContInfo != null && evaluationShowContInfo.contInfos != null) {
            return evaluationShowContInfo.contInfos;
        }
        return null;
    }



    /**
     * Replaces only the list on an existing record, keeping its other fields, or creates a record
     * when none exists.
     */
    public void save(List<EvaluationShowContInfo> contInfos,int projectId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        if (evaluationShowContInfo == null) {
            evaluationShowContInfo = new ShowCont();
        }
        evaluationShowContInfo.contInfos = contInfos;
        evaluationShowContDao.save(evaluationShowContInfo);
    }


    //获取某个个项目需要显示的数据(项目的所有的人员有可能已经被删除了，于是需要过滤一遍)

    public void getShowCont(int projectId,List<User> users) {
        // Rebuilds the stored list to hold only entries that match a given user, in the order of
        // users. Entries for users no longer in the project are therefore dropped. A user whose
        // entry is hidden is also removed from the caller's users list.
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        // Iterates over a copy because users is modified inside the loop; removing from the list
        // being iterated would throw ConcurrentModificationException.
        List<User> userList = new ArrayList<>(users);
        if (null != evaluationShowContInfo) {
            List<EvaluationShowContInfo> infos = evaluationShowContInfo.contInfos;
            List<EvaluationShowContInfo> newInfos = Lists.newArrayList();
            for (User user : userList) {
                for (int i = 0; i < infos.size(); i++) {
                    ShowCont.EvaluationShowContInfo info = infos.get(i);
                    if (Objects.equals(user.getUserid(), info.userId)) {
                        // A user matched by several entries gets each of them copied into
                        // newInfos.
                        newInfos.add(info);
                        //如果是不展示的，连带着项目中的users一起删除
                        if (!info.show) {
                            users.remove(user);
                        }
                    }
                }
            }
            evaluationShowContInfo.contInfos = newInfos;
            evaluationShowContDao.save(evaluationShowContInfo);
        } else {
            // With no record, an empty users list writes nothing; otherwise every user gets a
            // shown entry named from the project's user info.
            if (users.size() > 0) {
               createAllUsers(projectId,users);
            }
        }
    }



    // 去除不展示的用户
    public void filterShowCont(int projectId, List<UserColName> userColNames) {
        // Same pruning as getShowCont but on UserColName. Hidden users are gathered in a set, so a
        // user matched by several hidden entries is removed once.
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        if (null != evaluationShowContInfo) {
            List<EvaluationShowContInfo> infos = evaluationShowContInfo.contInfos;
            List<EvaluationShowContInfo> newInfos = Lists.newArrayList();
            Set<UserColName> needRemove = Sets.newHashSet();
            for (UserColName user : userColNames) {
                for (int i = 0; i < infos.size(); i++) {
                    ShowCont.EvaluationShowContInfo info = infos.get(i);
                    if (Objects.equals(user.userId, info.userId)) {
                        newInfos.add(info);
                        if (!info.show) {
                            needRemove.add(user);
                        }
                    }
                }
            }
            // Removal is deferred until after the loop, because userColNames is the list being
            // iterated above.
            if (needRemove.size() > 0) {
                needRemove.forEach(remove -> {
                    userColNames.remove(remove);
                });
            }
            evaluationShowContInfo.contInfos  = newInfos;
            evaluationShowContDao.save(evaluationShowContInfo);
        } else {
            if (userColNames.size() > 0) {
                createAllUsersByUserColName(projectId,userColNames);
            }
        }
    }

    /**
     * Writes a new record with one shown entry per user, copying id and name, over any record in
     * the selected database.
     */
    private void createAllUsersByUserColName(int projectId, List<UserColName> users) {
        List<EvaluationShowContInfo> infos = Lists.newArrayList();
        for (UserColName user : users) {
            EvaluationShowContInfo contInfo = new EvaluationShowContInfo();
            contInfo.show = true;
            contInfo.userId = user.userId;
            contInfo.userName = user.name;
            infos.add(contInfo);
        }
        ShowCont evaluationShowContInfo = new ShowCont();
        evaluationShowContInfo.contInfos = infos;
        evaluationShowContDao.save(evaluationShowContInfo);
    }

    /**
     * Looks up each user's company by email in the project's userInfos map and leaves the name
     * null when the email is absent. The empty map is assigned only so those lookups do not fail;
     * it is not saved here.
     */
    private void createAllUsers(int projectId, List<User> users) {
        Project p = projectDao.findOne(projectId);
        if(p.userInfos == null) {
            p.userInfos = Maps.newHashMap();
        }
        List<EvaluationShowContInfo> infos = Lists.newArrayList();
        for (User user : users) {
            EvaluationShowContInfo contInfo = new EvaluationShowContInfo();
            contInfo.show = true;
            contInfo.userId = user.getUserid();
            User u = p.userInfos.get(user.getEmail());
            contInfo.userName = u != null ? u.getCompany() : null;
            infos.add(contInfo);
        }
        ShowCont evaluationShowContInfo = new ShowCont();
        evaluationShowContInfo.contInfos = infos;
        evaluationShowContDao.save(evaluationShowContInfo);
    }

    /**
     * After switching to the project, removes the first entry matching userId (which must be
     * non-null) and saves. The cleanup of the project's userInfos then runs independently, even
     * when no ShowCont record exists. It expects projectDao to find the project.
     */
    public void deleteShowCont(Integer projectId, String userId) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        ShowCont evaluationShowContInfo = evaluationShowContDao.findOne();
        if (null != evaluationShowContInfo) {
            List<ShowCont.EvaluationShowContInfo> infos = evaluationShowContInfo.contInfos;
            for (int i = 0; i < infos.size(); i++) {
                ShowCont.EvaluationShowContInfo info = infos.get(i);
                if (userId.equals(info.userId)) {
                    infos.remove(info);
                    break;
                }
            }
            evaluationShowContDao.save(evaluationShowContInfo);
        }
        Project project = projectDao.findOne(projectId);
        User user = userDao.findById(userId);
        // The project is saved only when it has a userInfos map and the user id resolves to a
        // user; the user's email is the map key.
        if(project.userInfos != null && user != null) {
        	project.userInfos.remove(user.getEmail());
        	projectDao.save(project);
        }
    }
}

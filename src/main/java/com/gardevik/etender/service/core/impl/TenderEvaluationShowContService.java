/*
 * Keeps one JSON array of expert display entries per project. Each entry holds a show flag, a
 * userId and a userName, and the array is stored as the info string of an EvaluationShowContInfo,
 * which is itself serialized to JSON for the mapper. findOne reads and converts the stored row,
 * and save picks insert or update by calling findOne first. createOne adds or renames one user's
 * entry, while getShowCont and filterShowCont trim the stored array to the given users and remove
 * hidden users from the caller's list. When nothing is stored yet, those two seed a fresh array
 * with every user shown; deleteShowCont drops a single entry.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dao.TenderEvaluationShowContMapper;
import com.gardevik.etender.domain.ShowCont;
import com.gardevik.etender.domain.ShowCont.EvaluationShowContInfo;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Subproject.ExtendObject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.service.core.dto.UserColName;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * TenderEvaluationShowContService.
 *
 */
@Service
public class TenderEvaluationShowContService {

  private final TenderEvaluationShowContMapper tenderEvaluationShowContMapper;

  public TenderEvaluationShowContService(TenderEvaluationShowContMapper tenderEvaluationShowContMapper) {
    this.tenderEvaluationShowContMapper = tenderEvaluationShowContMapper;
  }

  /**
   * 新增.
   * @param showCont 对象
   */
  @Transactional
  public void insert(ShowCont showCont) {
    // Writes showcontInfo unchanged and always inserts; use save for insert-or-update behaviour.
    tenderEvaluationShowContMapper.insert(showCont.projectId, showCont.showcontInfo);
  }

  /**
   * 更新.
   * @param showCont 对象
   */
  @Transactional
  public void update(ShowCont showCont) {
    tenderEvaluationShowContMapper.update(showCont.projectId, showCont.showcontInfo);
  }

  /**
   * 根据ID查找.
   * @param projectId 项目ID
   * @return 对象
   */
  public EvaluationShowContInfo findOne(int projectId) {
    // A null result means nothing is stored yet; save and every create path rely on that signal.
    ShowCont showCont = tenderEvaluationShowContMapper.findOne(projectId);
    if (Objects.isNull(showCont)) {
      return null;
    }
    return showCont.toObject();
  }

  /**
   * 生成一份.
   * @param projectId 项目ID
   * @param user 用户信息
   */
  public void createOne(int projectId, User user) {
    EvaluationShowContInfo evaluationShowContInfo = findOne(projectId);
    JSONArray ja = new JSONArray();
    JSONObject contInfo = new JSONObject();
    contInfo.put("show", true);
    contInfo.put("userId", user.getUserid());
    contInfo.put("userName", user.getCompany());
    // With a stored record, ja is replaced by the parsed array, so a new entry is appended after
    // the existing ones rather than replacing them.
    if (!Objects.isNull(evaluationShowContInfo)) {
      ja = JSONArray.parseArray(evaluationShowContInfo.info);
      for (int i = 0; i < ja.size(); i++) {
        JSONObject jo = ja.getJSONObject(i);
        // A matching entry only has its userName refreshed and keeps its show flag; the method
        // returns at the first match without appending. Example: stored
        // [{show:false,userId:"7",userName:"A"}] and user 7 with company B gives the same entry
        // named B, still hidden, while user 9 would instead be appended as shown.
        if (user.getUserid().equals(jo.get("userId").toString())) {
          jo.put("userName", user.getCompany());
          evaluationShowContInfo.info = JSON.toJSONString(ja);
          save(evaluationShowContInfo, projectId);
          return;
        }
      }
    } else {
      // No stored record yet, so the saved array will contain only this user's entry.
      evaluationShowContInfo = new EvaluationShowContInfo();
    }
    ja.add(contInfo);
    evaluationShowContInfo.info = JSON.toJSONString(ja);
    save(evaluationShowContInfo, projectId);
  }

  /**
   * 保存.
   * @param showContInfo info
   * @param projectId 项目ID
   */
  @Transactional
  public void save(EvaluationShowContInfo showContInfo, int projectId) {
    // Existence is decided by a fresh read; the whole EvaluationShowContInfo is serialized, so the
    // info array ends up as a JSON string nested inside that object.
    if (Objects.isNull(findOne(projectId))) {
      ShowCont showCont = new ShowCont();
      showCont.projectId = projectId;
      showCont.showcontInfo = JSON.toJSONString(showContInfo);
      tenderEvaluationShowContMapper.insert(projectId, showCont.showcontInfo);
    } else {
      tenderEvaluationShowContMapper.update(projectId, JSON.toJSONString(showContInfo));
    }
  }

  /**
   * 收集项目专家的用户展示信息.

   * @param projectId 项目ID
   * @param users 专家信息
   * @param subProject 范围
   */
  public void getShowCont(int projectId, List<User> users, Subproject subProject) {
    EvaluationShowContInfo evaluationSortConfig = findOne(projectId);
    // Looping over a copy lets users.remove shrink the caller's list without disturbing the
    // iteration.
    List<User> us = new ArrayList<>(users);
    if (null != evaluationSortConfig) {
      JSONArray ja = JSONArray.parseArray(evaluationSortConfig.info);
      JSONArray newJa = new JSONArray();
      for (User user : us) {
        for (int i = 0; i < ja.size(); i++) {
          JSONObject jo = ja.getJSONObject(i);
          // Only entries matching a given user are kept, in the order of the users list; entries
          // for other users are dropped from storage on save. Example: stored users 1, 2 and 3
          // with 2 hidden, and users [1,2], leave storage with entries 1 and 2 and the list as
          // [1].
          if (user.getUserid().equals(jo.get("userId").toString())) {
            newJa.add(jo);
            // getBooleanValue reads a missing show as false, so such users are removed too; the
            // trimmed caller list is how the result is returned.
            if (!jo.getBooleanValue("show")) {
              users.remove(user);
            }
          }
        }
      }
      evaluationSortConfig.info = JSON.toJSONString(newJa);
      save(evaluationSortConfig, projectId);
    } else if (users.size() > 0) {
      // First use for the project: every user is recorded as shown and the list is left unchanged;
      // an empty list stores nothing.
      createAllUsers(projectId, users, subProject);
    }
  }


  /**
   * 收集项目专家的用户展示信息.

   * @param projectId 项目ID
   * @param us 专家信息
   * @param subProject 范围
   */
  public void filterShowCont(int projectId, List<UserColName> us, Subproject subProject) {
    EvaluationShowContInfo evaluationSortConfig = findOne(projectId);
    if (null != evaluationSortConfig) {
      JSONArray ja = JSONArray.parseArray(evaluationSortConfig.info);
      JSONArray newJa = new JSONArray();
      // Removal is deferred until after the loops because us itself is being iterated, and
      // removing during the for-each would break that iteration.
      Set<UserColName> needRemove = Sets.newHashSet();
      for (UserColName user : us) {
        for (int i = 0; i < ja.size(); i++) {
          JSONObject jo = ja.getJSONObject(i);
          if (Objects.equals(user.userId, jo.get("userId").toString())) {
            newJa.add(jo);
            if (!jo.getBooleanValue("show")) {
              needRemove.add(user);
            }
          }
        }
      }
      if (needRemove.size() > 0) {
        needRemove.forEach(remove -> us.remove(remove));
      }
      evaluationSortConfig.info = JSON.toJSONString(newJa);
      save(evaluationSortConfig, projectId);
    } else if (us.size() > 0) {
      createAllUsersByUserColName(projectId, us, subProject);
    }
  }

  /**
   * Builds an all-shown array using each UserColName's name directly.
   */
  private void createAllUsersByUserColName(int projectId, List<UserColName> users, Subproject subProject) {
    ExtendObject eo = null;
    Optional<ExtendObject> extendObject = subProject.extendStrToObject();
    if (extendObject.isPresent()) {
      eo = extendObject.get();
    } else {
      eo = new ExtendObject();
    }
    if (eo.userInfos == null) {
      eo.userInfos = Maps.newHashMap();
    }
    JSONArray ja = new JSONArray();
    for (UserColName user : users) {
      JSONObject contInfo = new JSONObject();
      contInfo.put("show", true);
      contInfo.put("userId", user.userId);
      contInfo.put("userName", user.name);
      ja.add(contInfo);
    }
    EvaluationShowContInfo evaluationShowContInfo = new EvaluationShowContInfo();
    evaluationShowContInfo.info = JSON.toJSONString(ja);
    save(evaluationShowContInfo, projectId);
  }

  private void createAllUsers(int projectId, List<User> users, Subproject subProject) {
    ExtendObject eo = null;
    Optional<ExtendObject> extendObject = subProject.extendStrToObject();
    if (extendObject.isPresent()) {
      eo = extendObject.get();
    } else {
      eo = new ExtendObject();
    }
    // Ensures userInfos is non-null so the lookup below works when the extend data lacks it.
    if (eo.userInfos == null) {
      eo.userInfos = Maps.newHashMap();
    }
    JSONArray ja = new JSONArray();
    for (User user : users) {
      JSONObject contInfo = new JSONObject();
      contInfo.put("show", true);
      contInfo.put("userId", user.getUserid());
      // The display name comes from the subproject's userInfos keyed by the user's email when an
      // entry exists, otherwise from the user's own company; e.g. an email mapped to a user with
      // company X yields X.
      contInfo.put("userName", eo.userInfos.get(user.getEmail()) != null
          ? eo.userInfos.get(user.getEmail()).getCompany() : user.getCompany());
      ja.add(contInfo);
    }
    EvaluationShowContInfo evaluationShowContInfo = new EvaluationShowContInfo();
    evaluationShowContInfo.info = JSON.toJSONString(ja);
    save(evaluationShowContInfo, projectId);
  }

  /**
   * 删除专家对应的userId的对象.
   * @param projectId 项目ID
   * @param userId 用户ID
   */
  public void deleteShowCont(int projectId, String userId) {
    // Expects a stored record for the project, and unlike save it always writes through update.
    EvaluationShowContInfo evaluationSortConfig = findOne(projectId);
    JSONArray ja = JSONArray.parseArray(evaluationSortConfig.info);
    for (int i = 0; i < ja.size(); i++) {
      JSONObject jo = ja.getJSONObject(i);
      // Only the first entry with this userId is removed; the break also avoids skipping elements
      // after the index shift.
      if (userId.equals(jo.get("userId").toString())) {
        ja.remove(jo);
        break;
      }
    }
    evaluationSortConfig.info = JSON.toJSONString(ja);
    // Serializes the whole object, matching the format save writes.
    tenderEvaluationShowContMapper.update(projectId, JSON.toJSONString(evaluationSortConfig));
  }
 
}

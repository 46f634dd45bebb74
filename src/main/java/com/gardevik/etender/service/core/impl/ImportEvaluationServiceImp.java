/*
 * Imports parsed tender evaluation files, held in a ProjectFileUtil.TenderFileBeanCache, into the
 * database as projects of type code "3", together with their subprojects, elements and bill items.
 * hasUpload and the two compareVersion overloads match an incoming file to stored projects by
 * projectguid and by the md5 kept in each project's extend JSON. They record the match on
 * TenderProjectInfo (oldProject, newProject, isNewProject), and later import calls read those
 * fields. importTBQEvaluationData then either inserts a fresh project tree, or compares the file
 * against the old version, records per-subproject addendum data and inserts the tree as a new
 * version. importTBQEvaluationUpdateData overwrites prices on existing bill items, and
 * importSubMissionData stores one bidder's quotes as detail rows.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.SubMissionFileConvertTask;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.TenderAccuracy;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.TenderProjectInfo;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.i.ImportEvaluationService;
import com.gardevik.etender.service.core.i.SubProjectService;
import com.gardevik.etender.service.core.i.TBQClientService;
import com.gardevik.etender.service.core.util.ProjectFileUtil;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.google.common.base.Objects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.jsonwebtoken.lang.Collections;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ImportEvaluationServiceImp implements ImportEvaluationService {

    private final Project_QueryMapper      projectMapper;                    // 招标文件主项目Mapper
    private final SubprojectMapper         subprojectMapper;                 // 子项目Mapper
    private final Quoted_Element4tbqMapper elementMapper;                    // 招标文件清单元素mapper
    private final Quoted_Billitem4tbqMapper       billitemMapper;                  // 招标文件清单元素项目mapper
    private final Quoted_Adopt4tbqMapper  quotedAdopt4tbqMapper;           // 中标采用mapper
    private final TenderTreeIndexService   tenderTreeIndexService;           // 项目树索引Mapper
    private final SubprojectAddendumMapper subprojectAddendumMapper;         // 子项目变更记录
    private final FileCacheService         fileCacheService;                 // 缓存service
    private final TBQClientService         tBQClientService;                 // tbq通信接口
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final String                   DEFAULT_USER = "-";   // 默认修改人为管理人
    private final UserMapper               userMapper;
    private final BillItemManageService    billItemManageService;            // 清单项管理<投标报价>
    private final SubProjectService        subProjectService;                // 子项目Service
    // 供应商
    private final Supplier_SubprojectMapper  supplierSubprojectMapper; // 报价供应商
    private final TenderAccuracyService      tenderAccuracyService;                // 投标精度设置
    private final TenderEvaluationConfigService tenderEvaluationConfigService; // 设置评分数据

    /**
     * Injected by field rather than through the constructor, so it is only filled once Spring has
     * built the bean; importSubMissionData is its only user here.
     */
    @Autowired
    private TenderEvaluationShowContService  tenderEvaluationShowContService;

    // 受控项目的上传暂存内存缓存
    private static Cache<Integer, FileConvertTask> projectConvertTaskMapCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.HOURS).build(); // 缓存2小时
    
    /**
     * Its type value decides the insert style: when it equals "postgresql", rows are inserted one
     * by one with insertOne, otherwise the list goes to insertBath in one call.
     */
    private AppTypeProperties appTypeProperties;

    /**
     * Receives every collaborator except tenderEvaluationShowContService, which is field-injected;
     * all assigned fields are final apart from appTypeProperties.
     */
    public ImportEvaluationServiceImp(
    		AppTypeProperties appTypeProperties,
    		Project_QueryMapper projectMapper,
    		Quoted_Element4tbqMapper elementMapper,
    		Quoted_Billitem4tbqMapper billitemMapper,
    		SubprojectMapper subprojectMapper,
    		Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
    		TenderTreeIndexService tenderTreeIndexService,
    		SubprojectAddendumMapper subprojectAddendumMapper,
            FileCacheService fileCacheService,
            TBQClientService tBQClientService,
            Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
            SubProjectService subProjectService,
            UserMapper userMapper,
            Supplier_SubprojectMapper supplierSubprojectMapper,
            BillItemManageService billItemManageService,
            TenderAccuracyService tenderAccuracyService,
            TenderEvaluationConfigService tenderEvaluationConfigService
            ) {
        this.projectMapper = projectMapper;
        this.elementMapper = elementMapper;
        this.billitemMapper = billitemMapper;
        this.subprojectMapper = subprojectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.tenderTreeIndexService = tenderTreeIndexService;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.fileCacheService = fileCacheService;
        this.tBQClientService = tBQClientService;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.userMapper = userMapper;
        this.subProjectService = subProjectService;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        
        this.appTypeProperties= appTypeProperties;
        this.billItemManageService = billItemManageService;
        this.tenderAccuracyService = tenderAccuracyService;
        this.tenderEvaluationConfigService = tenderEvaluationConfigService;
    }


	// 检查版本，是否属于评标版本
    @Override
	public boolean checkVersion(TenderProjectInfo tenderProjectInfo) {
        // A file counts as an evaluation version only when its version string is non-null and
        // starts with "0.0": "0.0.5" passes, while "1.0.0", "0.1" and null fail.
        if (tenderProjectInfo.version != null && tenderProjectInfo.version.startsWith("0.0"))
            return true;
    	return false;
    }

    // 检查是否上传过
    @Override
    public boolean hasUpload(TenderProjectInfo tenderProjectInfo) {
        // Returns true only when a stored type "3" project with the same projectguid already
        // carries this file's guid as its extend md5, which means the very same file was imported
        // before.
        boolean isUpload = false;
        List<Project_Query> oldProjects = projectMapper.loadPrevTBQEvaluationProjectByGUID(tenderProjectInfo.projectguid, "3");
        if (oldProjects != null && oldProjects.size() > 0) {
            Project_Query oldProject = null;
            for (Project_Query oldP : oldProjects) {
                Optional<Project_Query.ExtendObject> extend = oldP.extendStrToObject();
                // isUpload is overwritten on each pass, so it is true after the loop only if the
                // loop broke on a match; a project whose extend cannot be parsed never matches.
                isUpload = extend.isPresent() && Objects.equal(extend.get().md5, tenderProjectInfo.guid);
                if (isUpload) {
                    oldProject = oldP;
                    break;
                }
            }
            if (isUpload) {
                // On a repeat upload only the name is refreshed, and only when the file supplies a
                // non-null name that differs from the stored one; nothing else is written.
                if (tenderProjectInfo.name != null && !Objects.equal(oldProject.getName(), tenderProjectInfo.name)) {
                    oldProject.setName(tenderProjectInfo.name);
                    projectMapper.updateByPrimaryKey(oldProject);
                }
                return isUpload;
            } else {
                // Same projectguid but a different file: this is a new version of an existing
                // project. The last project in the mapper's result becomes oldProject, so which
                // one is picked depends on the order the query returns.
                tenderProjectInfo.isNewProject = false;
                tenderProjectInfo.oldProject = oldProjects.get(oldProjects.size() - 1);
                setNewProject(tenderProjectInfo);
                return isUpload;
            }
        } else {
            // No stored project for this projectguid: only a draft is prepared, and isNewProject
            // keeps whatever value the caller gave it.
            setNewProject(tenderProjectInfo);
            return isUpload;
        }
    }

    // 保存转换任务
    @Override
    public boolean searchAndPutTask(TenderProjectInfo tenderProjectInfo, FileConvertTask fileConvertTask) {
        // Guava's Objects.hashCode combines projectguid and guid into one int key, so repeat
        // submissions of the same file by the same project reach the same cache entry within its
        // two-hour write expiry.
        int hashCode = Objects.hashCode(tenderProjectInfo.projectguid, tenderProjectInfo.guid);
        FileConvertTask currFileConvertTask = projectConvertTaskMapCache.getIfPresent(hashCode);
        // A conversion for this file is already registered, so the existing task is also put into
        // TaskServiceImp's cache under the new task's id; lookups by the new id then reach the
        // running task.
        if (currFileConvertTask != null) {
            // 更新taskManageServiceImp中的缓存
            TaskServiceImp.fileConvertTaskMapCache.put(fileConvertTask.id, currFileConvertTask);
            fileConvertTask = currFileConvertTask;
        } else {
            // First sighting of this pair: the given task is cached, and the method returns false
            // so the caller goes on to convert it.
            projectConvertTaskMapCache.put(hashCode, fileConvertTask);
        }
        return currFileConvertTask != null;
    }

    /**
     * 比较文件版本比较新旧
     * 
     * 1、文件与已有项目相同 2、文件与已有项目相同，并且当前投标人已是该标列的供应商 0、其他
     * 
     * @param tenderProjectInfo
     *            新项目解析的数据
     * @param bean
     *            任务数据
     * @return
     */
    @Override
    public int compareVersion(TenderProjectInfo tenderProjectInfo, SubMissionFileConvertTask bean) {
        // Result codes: 0 means not an evaluation version, no project, or a different file; 1
        // means same file; 2 means same file and the submitting email already belongs to an active
        // supplier of the project.
        int isVersionRight = 0;
        // The project is looked up by the id carried in the task, not by GUID, and it is stored on
        // tenderProjectInfo whenever the version check passes.
        Project_Query oldProject = projectMapper.selectByPrimaryKey(bean.projectId);

        boolean versionRight = checkVersion(tenderProjectInfo);
        // 是评标版本且项目存在
        if (versionRight && oldProject != null) {
            tenderProjectInfo.oldProject = oldProject;

            Optional<Project_Query.ExtendObject> extend = oldProject.extendStrToObject();
            // Equality of the stored md5 with the file guid decides between 1 and 0; a missing
            // extend object yields 0.
            isVersionRight = extend.isPresent() && Objects.equal(extend.get().md5, tenderProjectInfo.guid) ? 1 : 0;
            // 项目文件相同
            if (isVersionRight == 1) {
                // 检查当前投标人是否已导入过该工程文件
                List<Subproject> subprojects = subprojectMapper.getSubProjectForEvaluationByType(oldProject.getQueryprojectid(),"3");
                // Only the first subproject of type "3" is consulted for the supplier list; the
                // supplier ids are those whose link has no end time.
                List<String> userIds = this.supplierSubprojectMapper.loadSupplierUserIdsWithNoEndTime(subprojects.get(0).getSubprojectid());
                // Each supplier id is resolved to a user and compared by email; the first email
                // match raises the result to 2, and users that no longer resolve are skipped.
                for(String userId : userIds) {
                    User user = userMapper.selectByPrimaryKey(userId);
                    if (user != null && Objects.equal(tenderProjectInfo.email, user.getEmail())) {
                        isVersionRight = 2;
                        break;
                    }
                }
            }

        }

        return isVersionRight;
    }

    /**
     * 比较文件版本比较新旧
     * 
     * 1 找到文件相同的项目 0 未找到
     * 
     * @param tenderProjectInfo
     *            新项目解析的数据
     * @param bean
     *            任务数据
     * @return
     */
    @Override
    public int compareVersion(TenderProjectInfo tenderProjectInfo, EvaluationUpdateFileConvertTask bean) {
        // Returns 1 and sets tenderProjectInfo.oldProject for the first stored project whose md5
        // equals the file guid; unlike hasUpload it neither renames nor prepares a new project.
        int isVersionRight = 0;
        // 根据GUID 搜索是否有对应项目
        List<Project_Query> oldProjects = projectMapper.loadPrevTBQEvaluationProjectByGUID(tenderProjectInfo.projectguid, "3");
        if (oldProjects != null && oldProjects.size() > 0) {
            for (Project_Query oldP : oldProjects) {
                Optional<Project_Query.ExtendObject> extend = oldP.extendStrToObject();
                isVersionRight = extend.isPresent() && Objects.equal(extend.get().md5, tenderProjectInfo.guid) ? 1 : 0;
                if (isVersionRight == 1) {
                    tenderProjectInfo.oldProject = oldP;
                    break;
                }
            }
        }

        return isVersionRight;
    }

    /**
     * 设置一个新的项目
     * 
     * @param tenderProjectInfo
     */
    private void setNewProject(TenderProjectInfo tenderProjectInfo) {
        // Builds an unsaved type "3" project owned by DEFAULT_USER from the parsed file info and
        // leaves it on tenderProjectInfo.newProject; nothing is written to the database here.
        Project_Query project = new Project_Query();
        project.setName(tenderProjectInfo.name);
        project.setCreateby("--");
        project.setUserid(DEFAULT_USER);
        project.setTbqProjectGUID(tenderProjectInfo.projectguid);
        project.setType("3");
        project.setLogicdelete(false);
        try {
            // 转换招标助手的文件导出时间
            if (tenderProjectInfo.datetime != null) {
                // The export time must look like "2000-01-31 08:15:00"; on a ParseException the
                // stack trace is printed, tbqCreatetime stays unset and the project is still
                // built.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                project.setTbqCreatetime(sdf.parse(tenderProjectInfo.datetime));
            }
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The new project starts at extend version 1 with type 0, and its md5 is the file guid,
        // which is the value hasUpload and compareVersion later match against.
        Project_Query.ExtendObject extendObject = new Project_Query.ExtendObject();
        extendObject.version = 1;
        extendObject.md5 = tenderProjectInfo.guid;
        extendObject.tenderVersion = tenderProjectInfo.version;
        extendObject.softVersion = tenderProjectInfo.softVersion;
        extendObject.type = 0;
        project.extendObjectToStr(extendObject);

        tenderProjectInfo.newProject = project;
    }

    /**
     * 保存招标文件解析的项目树数据
     *
     * @param cache
     *            解析对象
     */
    @Override
    public boolean importTBQEvaluationData(ProjectFileUtil.TenderFileBeanCache cache) throws Exception {
        // Both import paths return a project id, so a positive id is reported as success; the
        // branch follows the isNewProject flag left by hasUpload.
        if (cache.tenderProjectInfo.isNewProject)
            return importNewProject(cache) > 0;
        else
            return importChangeProject(cache) > 0;
    }

    /**
     * 更新招标助手导出的项目树数据，只是覆盖单价，合价，承包商等
     * 
     * @param cache
     * @return
     * @throws Exception
     */
    @Override
    public boolean importTBQEvaluationUpdateData(ProjectFileUtil.TenderFileBeanCache cache) throws Exception {
        // Without an oldProject from compareVersion nothing is changed, yet the method still
        // returns true.
        Project_Query oldProject = cache.tenderProjectInfo.oldProject;
        if (oldProject != null) {
            // 子项目确认
            List<Subproject> oldSubProjectList = subprojectMapper.getAllSubProjects(oldProject.getQueryprojectid());
            // 获取子项目主键列表
            List<Integer> subProjectIds = Lists.newArrayList();
            if (oldSubProjectList != null) {
                oldSubProjectList.forEach(prevSubProject -> {
                    subProjectIds.add(prevSubProject.getSubprojectid());
                });
            }

            // All bill items of every old subproject are loaded, and each one is matched to the
            // new file by its tbqbillitemid key in billItemTreeDataTreeMap; old items with no
            // match stay untouched.
            List<Quoted_Billitem4tbq> oldBillitems = billitemMapper.loadBillItemsBySubprojectIds(subProjectIds);
            if (oldBillitems != null) {

                oldBillitems.forEach(oldBillitem -> {
                    if (cache.billItemTreeDataTreeMap.containsKey(oldBillitem.getTbqbillitemid())) {
                        Quoted_Billitem4tbq newBillitem = cache.billItemTreeDataTreeMap.get(oldBillitem.getTbqbillitemid());
                        // For type 9 items only quantity, amounts, rates, rate expressions, remark
                        // and extend are copied. Other types additionally take trade and
                        // elementcode from the file.
                        if(newBillitem.getType().byteValue()==9) {
                            oldBillitem.setQty(newBillitem.getQty());
                            oldBillitem.setNetamount(newBillitem.getNetamount());
                            oldBillitem.setAdjustnetamount(newBillitem.getAdjustnetamount());
                            oldBillitem.setNetrate(newBillitem.getNetrate());
                            oldBillitem.setAdjustnetrate(newBillitem.getAdjustnetrate());
                            oldBillitem.setAdjustnetrateexp(newBillitem.getAdjustnetrateexp());
                            oldBillitem.setNetrateexp(newBillitem.getNetrateexp());
                            oldBillitem.setRemark(newBillitem.getRemark());
                            oldBillitem.setExtend(newBillitem.getExtend());
                            
                            
                            billitemMapper.updateByPrimaryKeySelective(oldBillitem);
                        }else {
                            // 更新数量和合价，覆盖
                            oldBillitem.setQty(newBillitem.getQty());
                            oldBillitem.setNetamount(newBillitem.getNetamount());
                            oldBillitem.setAdjustnetamount(newBillitem.getAdjustnetamount());
                            oldBillitem.setNetrate(newBillitem.getNetrate());
                            oldBillitem.setAdjustnetrate(newBillitem.getAdjustnetrate());
                            oldBillitem.setAdjustnetrateexp(newBillitem.getAdjustnetrateexp());
                            oldBillitem.setNetrateexp(newBillitem.getNetrateexp());
                            oldBillitem.setRemark(newBillitem.getRemark());
                            oldBillitem.setExtend(newBillitem.getExtend());
                            
                            oldBillitem.setTrade(newBillitem.getTrade());
                            oldBillitem.setElementcode(newBillitem.getElementcode());
                            
                            
                            billitemMapper.updateByPrimaryKeySelective(oldBillitem);
                        }
                        
                    }
                });
            }
            // 清除评分数据
            tenderEvaluationConfigService.clearMarkingData(oldProject.getQueryprojectid());
            // The stored data has changed, so the project's cached file is dropped; readers then
            // have to rebuild it from the updated rows.
            fileCacheService.removeProjectFileFromCache(oldProject.getQueryprojectid());
            return true;
        }
        return true;
    }

    /**
     * 招标助手 投标报价数据入库处理
     * 
     * @param cache
     * @return
     * @throws Exception
     */
    @Override
    public boolean importSubMissionData(ProjectFileUtil.TenderFileBeanCache cache) throws Exception {
        // The target project comes from tenderProjectInfo.projectid; if it does not exist, nothing
        // is written and true is still returned.
        Project_Query oldProject = projectMapper.selectByPrimaryKey(cache.tenderProjectInfo.projectid);
        if (oldProject != null) {
            // 合作企业 投标人
            User user = userMapper.loadByEmail4Gardevik(cache.tenderProjectInfo.email);
            // A bidder unknown by email is created with a fresh unique key and then reloaded by
            // email, so the rest of the method works with the stored row.
            if (user == null) {
                user = new User();
                user.setUserid(StringUtil.getUniqueKey());
                user.setEmail(cache.tenderProjectInfo.email);
                user.setName(cache.tenderProjectInfo.userName);
                user.setCompany(cache.tenderProjectInfo.companyName);
                user.setTel(cache.tenderProjectInfo.phone);
                user.setLogicdelete(false);
                userMapper.insertSelective(user);
                user = userMapper.loadByEmail4Gardevik(cache.tenderProjectInfo.email);
            }
            String userId = user.getUserid();
            // The lambdas below need an effectively final reference, and user may have been
            // reassigned above, so a final copy is taken.
            final User currUser = user;

            // 子项目确认
            List<Subproject> oldSubProjectList = subprojectMapper.getAllSubProjects(oldProject.getQueryprojectid());
            // 获取子项目主键列表
            List<Integer> subProjectIds = Lists.newArrayList();
            // 投标人信息
            User userInfo = new User();
            // Each subproject's extend JSON gets a userInfos map keyed by the bidder's email. A
            // later import by the same email replaces that entry instead of adding a second one,
            // and only the extend column is updated.
            if (oldSubProjectList != null) {
                oldSubProjectList.forEach(prevSubProject -> {
                    subProjectIds.add(prevSubProject.getSubprojectid());

                    // 报价导入，将用户信息保存进入子项目
                    Subproject.ExtendObject eo = null;
                    Optional<Subproject.ExtendObject> extendObject = prevSubProject.extendStrToObject();
                    if (extendObject.isPresent()) {
                        eo = extendObject.get();
                    } else {
                        eo = new Subproject.ExtendObject();
                    }
                    if (eo.userInfos == null) {
                        eo.userInfos = Maps.newHashMap();
                    }

                    userInfo.setUserid(userId);
                    userInfo.setEmail(cache.tenderProjectInfo.email);
                    userInfo.setName(cache.tenderProjectInfo.userName);
                    userInfo.setCompany(cache.tenderProjectInfo.companyName);
                    userInfo.setTel(cache.tenderProjectInfo.phone);

                    eo.userInfos.put(cache.tenderProjectInfo.email, userInfo);
                    prevSubProject.extendObjectToStr(eo);

                    subprojectMapper.updateExtendByPrimaryKeySelective(prevSubProject);
                });
            }

            // The old bill items are loaded before the manually added items are handled, and the
            // same list is passed to insertEvaluationOthers.
            List<Quoted_Billitem4tbq> oldBillitems = billitemMapper.loadBillItemsBySubprojectIds(subProjectIds);
            // 处理招标助手中人工新增的清单项
            if (!Collections.isEmpty(cache.othersList)) {
                // Manually added items are attached to the first subproject id, so this branch
                // needs at least one subproject whenever othersList is not empty.
                billItemManageService.insertEvaluationOthers(subProjectIds.get(0),cache.othersList,oldBillitems,user.getUserid(),cache.othersMap,cache.othersHeardMap,cache.billItemTreeDataTreeMap);
            }
            
            // 删除该投标人在这些子项目下已存在的详情，避免重复导入
            quotedDetail4tbqMapper.deleteDetailsByUserId(subProjectIds,user.getUserid());
            

            // 对清单项进行单价、合价覆盖
            if (oldBillitems != null) {
                // Detail rows are collected first and written in one step afterwards. This happens
                // after this bidder's earlier details for these subprojects have been deleted, so
                // a re-import replaces the quotes rather than adding to them.
                List<Quoted_Detail4tbq> details = Lists.newArrayList();
                // 已经处理过的tbqbillitem项
                Set<String> isDealTbqbillitemid = Sets.newHashSet();
                oldBillitems.forEach(oldBillitem -> {
                    if (cache.billItemTreeDataTreeMap.containsKey(oldBillitem.getTbqbillitemid())) {
                        Quoted_Billitem4tbq newBillitem = cache.billItemTreeDataTreeMap.get(oldBillitem.getTbqbillitemid());
                        // An item yields a detail only if the file gives it a remark, amount or
                        // rate (Spring's StringUtils.isEmpty treats null and "" as empty), or if
                        // the stored item is of type 9.
                        if (newBillitem != null && (!StringUtils.isEmpty(newBillitem.getRemark()) || !StringUtils.isEmpty(newBillitem.getNetamount()) || !StringUtils.isEmpty(newBillitem.getNetrate()) || oldBillitem.getType() != null && oldBillitem.getType().byteValue() == 9)) {
                            int billitemid = 0;
                            String key = null;
                            // For itemType 31 the detail points at the billitemid held by the
                            // file's item; otherwise it points at the stored item's billitemid.
                            if (newBillitem.getItemType() != null && newBillitem.getItemType() == 31) {
                                // 编制人员新增的清单项单独插入一条quoted_detail数据
                                billitemid = newBillitem.getBillitemid();
                                // The key is billitemid plus "_" plus userid, e.g. "57_u1". Two
                                // stored items that resolve to the same itemType 31 billitemid 57
                                // therefore produce a single detail.
                                key = newBillitem.getBillitemid()+"_"+currUser.getUserid();
                            } else {
                                // 非编制人员新增的清单项批量插入quoted_detail数据
                                billitemid = oldBillitem.getBillitemid();
                                key = oldBillitem.getBillitemid()+"_"+currUser.getUserid();
                            }
                            if (!isDealTbqbillitemid.contains(key)) {
                                Quoted_Detail4tbq detail = new Quoted_Detail4tbq();
                                detail.setUserid(currUser.getUserid());
                                detail.setBillitemid(billitemid);
                                detail.setNetamount(newBillitem.getNetamount());
                                detail.setNetrate(newBillitem.getNetrate());
                                detail.setNetrateexp(newBillitem.getNetrateexp());
                                detail.setRemark(newBillitem.getRemark());
                                detail.setExtend(newBillitem.getExtend());
                                details.add(detail);
                                isDealTbqbillitemid.add(key);
                            }
                        }
                    }
                });

                // Same dialect switch as in importNewProject: per-row insertOne for "postgresql",
                // one insertBath call otherwise, and an empty list skips the insert entirely.
                if(Objects.equal(this.appTypeProperties.getType(),"postgresql")) {
                    if (details.size() > 0) {
                        details.forEach(ds->{
                            quotedDetail4tbqMapper.insertOne(ds);
                        });
                    }
                }else {
                    // 保存详细数据
                    if (details.size() > 0) {
                        quotedDetail4tbqMapper.insertBath(details);
                    }
                }

            }

            // Registers the bidder's subproject list for this project; the full user row, not the
            // reduced importUser, is passed.
            subProjectService.createSubProjectList(oldProject.getQueryprojectid(), user);

            // Quotes changed, so the cached project file is dropped and marking data is cleared
            // for the project.
            fileCacheService.removeProjectFileFromCache(oldProject.getQueryprojectid());
            tenderEvaluationConfigService.clearMarkingData(oldProject.getQueryprojectid());
            
            // Only the user id and the company name from the file are handed on to the
            // show-content service.
            User importUser = new User();
            importUser.setUserid(user.getUserid());
            importUser.setCompany(cache.tenderProjectInfo.companyName);
            tenderEvaluationShowContService.createOne(oldProject.getQueryprojectid(), importUser);
        }
        return true;
    }


    /**
     * 导入一个新项目
     * 
     * @param cache
     * @return
     */
    private int importNewProject(ProjectFileUtil.TenderFileBeanCache cache) {
        // Each subproject gets its own page index object, filled and saved further down once the
        // subproject ids exist.
        Map<Subproject, TenderProjectFilePageIndex> tenderProjectPageIndexMaps = Maps.newHashMap();
        List<Quoted_Element4tbq> elements = null;
        List<Quoted_Billitem4tbq> billItems = Lists.newArrayList();
        // The project is inserted first because every child row below takes cache.project's
        // queryprojectid as its foreign key.
        projectMapper.insertSelective(cache.project);
        // 设置subproject外键

        cache.subprojects.stream().forEach(subproject -> {
            // Foreign keys are set before the batch insert, and the generated subproject ids are
            // then read from the same objects by the element and page index steps.
            subproject.setQueryprojectid(cache.project.getQueryprojectid());
            TenderProjectFilePageIndex tenderProjectPageIndex = new TenderProjectFilePageIndex();
            tenderProjectPageIndexMaps.put(subproject, tenderProjectPageIndex);
        });

        subprojectMapper.insertBath(cache.subprojects);

        elements = Lists.newArrayList();
        // 保存element
        List<Quoted_Element4tbq> els;
        for (Subproject subproject : cache.subprojects) {
            // elementMap is keyed by the Subproject objects themselves, so the same instances must
            // be used here as when the map was filled.
            els = cache.elementMap.get(subproject);
            // Subprojects that compareBillItemData marked as changed have their new ids appended
            // to the project's addendumSubprojectIds. This reads cache.project's extend with
            // get(), so that extend must be present.
            if(cache.subprojectChangeSet.contains(subproject)) {
                Project_Query.ExtendObject extendObject = cache.project.extendStrToObject().get();
                if(extendObject.addendumSubprojectIds == null) {
                    extendObject.addendumSubprojectIds = Lists.newArrayList();
                }
                extendObject.addendumSubprojectIds.add(subproject.getSubprojectid());
                cache.project.extendObjectToStr(extendObject);
            }
            if(els != null) {
                els.stream().forEach(element -> { // 设置subproject外键
                    element.setSubprojectid(subproject.getSubprojectid());
                });
                elements.addAll(els);
            }
            
        }
        // The project's extend is rewritten only when at least one subproject changed, and that
        // happens in a single update after the loop.
        if(cache.subprojectChangeSet.size() > 0) {
            projectMapper.updateExtendByPrimaryKeySelective(cache.project);
        }
        //兼容postgresql限制只能单个或少量插入
        if(Objects.equal(this.appTypeProperties.getType(),"postgresql")) {
        	// One insert per element; the element ids read back in the next loop come from these
        	// inserted objects.
        	elements.forEach(es -> {
        		elementMapper.insertOne(es);
        	});
        }else {
        	elementMapper.insertBath(elements);
        }

        List<Quoted_Billitem4tbq> bills;
        // 保存billitem
        for (Quoted_Element4tbq element : elements) {
            // The element tree node gets the stored element id as rId, so the saved tree points at
            // database rows.
            if (cache.elementToElementTreeMap.containsKey(element))
                cache.elementToElementTreeMap.get(element).rId = element.getElementid(); // 设置索引表外键

            bills = cache.billItemMap.get(element);
            if (bills != null) {
                // Bill items inherit the stored element id before they are inserted, and all bill
                // items are inserted together afterwards.
                bills.stream().forEach(billItem -> {
                    billItem.setElementid(element.getElementid());
                });
                billItems.addAll(bills);
            }
            
        }

        // 保存所有的billItem
        if (!Collections.isEmpty(billItems)) {
        	//兼容postgresql限制只能单个或少量插入
            if(Objects.equal(this.appTypeProperties.getType(),"postgresql")) {
            	billItems.forEach(bs -> {
            		billitemMapper.insertOne(bs);
            	});
            }else {
            	billitemMapper.insertBath(billItems);
            }

            // 回填页面树数据的清单项外键和续接链接
            billItems.forEach(bill -> {
                // Page rows of each inserted bill item get its billitemid as rId. Continuation
                // links are copied index by index only when both lists have equal length: with two
                // page rows and two continuation lists each row gets its match, while three rows
                // and two lists set no links.
                if (cache.billItemToPageTreeDataTreeMap.containsKey(bill)) {
                    List<List<Integer>> continPageTreeDataList = cache.continbillItemToPageTreeDataTreeMap.get(bill.getTbqbillitemid());
                    List<TenderProjectPageIndex.PageTreeData> pageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(bill);
                    for (int i = 0; i < pageTreeDataList.size(); i++) {
                        pageTreeDataList.get(i).rId = bill.getBillitemid();
                        if (continPageTreeDataList != null && pageTreeDataList.size() == continPageTreeDataList.size()) {
                            pageTreeDataList.get(i).linkContinueId = continPageTreeDataList.get(i);
                        }
                    }
                }
            });

        }

        // 存在汇总表链接
        if (cache.townHourseWithPageId.size() > 0) {
            // For each page that has a summary link, every row on that page without an
            // "isTownHouseSumId" entry gets linkSumId set to the summary id; summary rows
            // themselves are left unlinked.
            cache.townHourseWithPageId.keySet().forEach(pageid -> {
                int sumTownId = cache.townHourseWithPageId.get(pageid);
                // 非汇总行链接到汇总表
                TenderProjectPageIndex.PageData datas = cache.pageDataMap.pageDatas.get(String.valueOf(pageid));
                for (TenderProjectPageIndex.PageTreeData data : datas.pageDatas) {
                    if (!data.rowData.containsKey("isTownHouseSumId")) {
                        data.linkSumId = sumTownId;
                    }
                }
            });
        }

        // 保存TenderProjectPageIndex
        tenderProjectPageIndexMaps.keySet().stream().forEach(subProjectId -> {
            // Every subproject's index shares the same element tree, page data, column types and
            // source file, and differs only in its id, which is the subproject id.
            TenderProjectFilePageIndex tenderProjectPageIndex = tenderProjectPageIndexMaps.get(subProjectId);
            tenderProjectPageIndex.elementTree = cache.elementTree;
            tenderProjectPageIndex.pageDataMap = cache.pageDataMap;
            tenderProjectPageIndex.colTypeMap = cache.colTypeMap;
            tenderProjectPageIndex.sourceFile = cache.sourceFile;
            tenderProjectPageIndex.id = subProjectId.getSubprojectid();
            tenderProjectPageIndex.projectid = cache.project.getQueryprojectid(); // 设置项目外键
            tenderTreeIndexService.save(tenderProjectPageIndex);
        });


        // 处理子项目变更
        cache.subprojects.stream().forEach(subproject -> {
            // Writes an addendum record of type 0 for every subproject, including ones without
            // changes, using the project's userid as the record's user.
            dealSubprojectAddendum(cache.project.getUserid(), 0, cache, subproject);
        });
        
        // Accuracy settings are stored as JSON under the project id, and only when the file
        // supplied them.
        if(cache.accuracy != null) {
            TenderAccuracy tenderAccuracy = new TenderAccuracy();
            tenderAccuracy.id = cache.project.getQueryprojectid();
            tenderAccuracy.accuracy = JSON.toJSONString(cache.accuracy);
            tenderAccuracyService.save(tenderAccuracy);
        }

        // The returned id is cache.project's, which is the new version even when called from
        // importChangeProject.
        return cache.project.getQueryprojectid();
    }

    /**
     * Fills the two maps passed in: old subprojects keyed by tbqsubprojectid and their bill items
     * keyed by tbqbillitemid; when keys repeat, the later row overwrites the earlier one.
     */
    private void loadOldSubprojectData(
            Map<Integer, Quoted_Billitem4tbq> oldBillitemstables,
            Map<Integer, Subproject> prevSubProjectMap,
            ProjectFileUtil.TenderFileBeanCache cache) {
        // 加载旧项目的子项目
        Project_Query oldProject = cache.tenderProjectInfo.oldProject;
        // Requires tenderProjectInfo.oldProject to be set, which hasUpload does on the new-version
        // path.
        List<Subproject> oldSubProjectList = subprojectMapper.getAllSubProjects(oldProject.getQueryprojectid());
        if (oldSubProjectList != null) {
            oldSubProjectList.forEach(oldSubProject -> {
                prevSubProjectMap.put(oldSubProject.getTbqsubprojectid(), oldSubProject);
            });
        }
        // 获取子项目主键列表
        List<Integer> subProjectIds = Lists.newArrayList();
        // Ids are taken from the map's values, so an old subproject replaced by a later one with
        // the same tbqsubprojectid does not get its bill items loaded.
        prevSubProjectMap.values().forEach(prevSubProject -> {
            subProjectIds.add(prevSubProject.getSubprojectid());
        });
        List<Quoted_Billitem4tbq> oldBillitems = billitemMapper.loadBillItemsBySubprojectIds(subProjectIds);

        if (!Collections.isEmpty(oldBillitems)) {
            oldBillitems.stream().forEach(oldBillitem -> {
                oldBillitemstables.put(oldBillitem.getTbqbillitemid(), oldBillitem);
            });
        }
    }

    /**
     * 比较新旧清单项，记录发生变更的清单项和子项目
     *
     * @param cache
     */
    private void compareBillItemData(
            Map<Integer, Quoted_Billitem4tbq> oldBillitemstables,
            ProjectFileUtil.TenderFileBeanCache cache) {
        // Only bill items that exist in both versions are compared, matched by tbqbillitemid;
        // items new in the file are not recorded here.
        cache.subprojects.stream().forEach(subproject -> {
            List<Quoted_Element4tbq> els;
            if (cache.elementMap.containsKey(subproject)) {
                els = cache.elementMap.get(subproject);
                els.stream().forEach(element -> {
                    if (cache.billItemMap.containsKey(element)) {
                        List<Quoted_Billitem4tbq> bills = cache.billItemMap.get(element);
                        bills.stream().forEach(billItem -> {
                            Quoted_Billitem4tbq oldBillitem = oldBillitemstables.get(billItem.getTbqbillitemid());

                            // 比较各清单项是否发生了变更
                            if (oldBillitem != null && (isFixedChange(oldBillitem, billItem) || isBreakDownChange(oldBillitem, billItem) || isDataChange(oldBillitem, billItem))) {
                                // Changed items are grouped per subproject. The subproject is
                                // added to subprojectChangeSet, which importNewProject reads, so
                                // this comparison has to run before the insert.
                                List<Quoted_Billitem4tbq> changes = null;
                                if (!cache.billItemChangeMap.containsKey(subproject)) {
                                    changes = Lists.newArrayList();
                                    cache.billItemChangeMap.put(subproject, changes);
                                } else {
                                    changes = cache.billItemChangeMap.get(subproject);
                                }
                                changes.add(billItem);
                                cache.isAddendum = true;
                                cache.subprojectChangeSet.add(subproject); // 标记为变更子项目
                            }

                        });

                    }
                });

            }
        });
    }

    // 固定单价比较
    private boolean isFixedChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        // Only compares items whose price type is the same on both sides: with type 3 on both it
        // compares netamount, with type 4 on both it compares netrate. Example: both type 3 with
        // "100" against "120" gives true, while type 3 against type 4 gives false.
        boolean isFixedChange = false;
        if (billItem.getPricetype() == 3 && oldBillitem.getPricetype() == 3 && !Objects.equal(billItem.getNetamount(), oldBillitem.getNetamount())) { // 都是固定单价且固定单价不一样
            isFixedChange = true;
        }else if(billItem.getPricetype() == 4 && oldBillitem.getPricetype() == 4 && !Objects.equal(billItem.getNetrate(), oldBillitem.getNetrate())) {
            isFixedChange = true;
        }
        return isFixedChange;
    }

    // 人材机费率比较
    private boolean isBreakDownChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        // Applies only when both items are of type 9; any other pairing returns false.
        Byte oldBillitemType = oldBillitem.getType();
        Byte billItemType = billItem.getType();
        boolean isChange = false;
        if (oldBillitemType == 9 && billItemType == 9) { // 是人材机
            List<Itembreakdown> oldItembreakdown = oldBillitem.extendStrToObject().get().itembreakdown;
            List<Itembreakdown> newItembreakdown = billItem.extendStrToObject().get().itembreakdown;
            // A missing breakdown list on either side, or a different row count, counts as changed
            // without comparing rows.
            if (oldItembreakdown == null || newItembreakdown == null || oldItembreakdown.size() != newItembreakdown.size()) { // 人材机有增删改
                isChange = true;
                return isChange;
            } else {
                for (int i = 0; i < oldItembreakdown.size(); i++) {
                    // Row 0 is first checked with the first-row hash and the last row with the
                    // sum-row hash. When that hash matches, the else chain still compares the
                    // row's data hash. For three rows, row 0 uses the first-row and then the data
                    // hash, row 1 the data hash, and row 2 the sum-row and then the data hash.
                    if (i == 0 && oldItembreakdown.get(0).doFirtRowHashCode() != newItembreakdown.get(0).doFirtRowHashCode()) {
                        // 第一行分类信息合价单价数量 只比较类型
                        isChange = true;
                        return isChange;
                    } else if (i == oldItembreakdown.size() - 1 && oldItembreakdown.get(i).doSumRowHashCode() != newItembreakdown.get(i).doSumRowHashCode()) {
                        // 最后一行汇总信息合价单价数量 只比较类型
                        isChange = true;
                        return isChange;
                    } else if (oldItembreakdown.get(i).doDataRowHashCode() != newItembreakdown.get(i).doDataRowHashCode()) {
                        isChange = true;
                        return isChange;
                    }

                }
                return isChange;
            }
        }
        return isChange;
    }

    // 清单项整体重新比较
    private boolean isDataChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
        // Changed whenever either item lacks an extend object or the two stored hashCode values
        // differ; parsing happens again for each access.
        if (!oldBillitem.extendStrToObject().isPresent() || !billItem.extendStrToObject().isPresent() || !Objects.equal(oldBillitem.extendStrToObject().get().hashCode, billItem.extendStrToObject().get().hashCode))
            return true;
        return false;
    }

    // 处理子项目变更记录
    private void dealSubprojectAddendum(String userId, int type, ProjectFileUtil.TenderFileBeanCache cache, Subproject subproject) {

        // The record is looked up by user, project GUID, tbqsubprojectid and type. When no stored
        // record with a readable extend exists, the probe object itself becomes the record, with
        // empty maps.
        SubprojectAddendum sad = new SubprojectAddendum(userId, cache.project.getTbqProjectGUID(), subproject.getTbqsubprojectid(), type); // type 0 :管理人0
        SubprojectAddendum.ExtendObject extendObject = null;
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(sad);
        if (subprojectAddendum != null && subprojectAddendum.extendStrToObject().isPresent()) {
            extendObject = subprojectAddendum.extendStrToObject().get();
        } else {
            subprojectAddendum = sad;
            extendObject = new SubprojectAddendum.ExtendObject();
            extendObject.version = 1;
            extendObject.addendumIds = Maps.newHashMap();
            extendObject.deleteElementIds = Maps.newHashMap();
            extendObject.deleteBillItemIds = Maps.newHashMap();
            extendObject.historySubProjectIds = Lists.newArrayList();
            extendObject.addendumTakeDataIds = Maps.newHashMap();
        }

        // Each of the four maps is keyed by the new subproject id as a string, and an empty list
        // is stored when there is nothing to record, so every call leaves an entry per map.
        List<Integer> ids1 = Lists.newArrayList();
        if (cache.billItemChangeMap.containsKey(subproject)) {
            List<Quoted_Billitem4tbq> changes = cache.billItemChangeMap.get(subproject);
            changes.forEach(item -> {
                ids1.add(item.getBillitemid());
            });
        }

        if (extendObject.addendumIds == null) {
            extendObject.addendumIds = Maps.newHashMap();
        }
        // Changed bill items are recorded by billitemid. The element and bill item delete maps
        // below hold ids taken straight from the cache's sets.
        extendObject.addendumIds.put(String.valueOf(subproject.getSubprojectid()), ids1);

        List<Integer> ids2 = Lists.newArrayList();
        if (cache.elementChangeMap.containsKey(subproject)) {
            Set<Integer> changes = cache.elementChangeMap.get(subproject);
            changes.forEach(item -> {
                ids2.add(item);
            });
        }

        if (extendObject.deleteElementIds == null) {
            extendObject.deleteElementIds = Maps.newHashMap();
        }
        extendObject.deleteElementIds.put(String.valueOf(subproject.getSubprojectid()), ids2);

        List<Integer> ids3 = Lists.newArrayList();
        if (cache.billItemDeleteMap.containsKey(subproject)) {
            Set<Integer> changes = cache.billItemDeleteMap.get(subproject);
            changes.forEach(item -> {
                ids3.add(item);
            });
        }

        if (extendObject.deleteBillItemIds == null) {
            extendObject.deleteBillItemIds = Maps.newHashMap();
        }
        extendObject.deleteBillItemIds.put(String.valueOf(subproject.getSubprojectid()), ids3);

        List<Integer> ids4 = Lists.newArrayList();
        if (cache.billItemChangeTakeDataMap.containsKey(subproject)) {
            List<Quoted_Billitem4tbq> changes = cache.billItemChangeTakeDataMap.get(subproject);
            changes.forEach(item -> {
                ids4.add(item.getBillitemid());
            });
        }

        if (extendObject.addendumTakeDataIds == null) {
            extendObject.addendumTakeDataIds = Maps.newHashMap();
        }
        extendObject.addendumTakeDataIds.put(String.valueOf(subproject.getSubprojectid()), ids4);

        // Version grows by one on every call, so a record created here is stored as version 2. The
        // new subproject id is appended to the history each time.
        extendObject.version += 1;
        extendObject.historySubProjectIds.add(subproject.getSubprojectid());
        subprojectAddendum.extendObjectToStr(extendObject);
        // An id of 0 marks a record that was not found in storage, so it is inserted; otherwise
        // the existing row is updated.
        if (subprojectAddendum.id == 0) {
            subprojectAddendumMapper.save(subprojectAddendum);
        } else {
            subprojectAddendumMapper.update(subprojectAddendum);
        }
    }

    /**
     * 升级一个旧项目
     * 
     * @param cache
     * @return
     */
    private int importChangeProject(ProjectFileUtil.TenderFileBeanCache cache) {
        // The order matters. Old data is loaded and compared first so that the change sets exist,
        // then the new version is inserted, and only then are the superseded subprojects and
        // versions removed.
        Project_Query oldProject = cache.tenderProjectInfo.oldProject;
        // 子项目确认
        Map<Integer, Subproject> prevSubProjectMap = Maps.newHashMap();
        Map<Integer, Quoted_Billitem4tbq> oldBillitemstables = Maps.newHashMap();
        // 加载之前的清单项数据
        loadOldSubprojectData(oldBillitemstables, prevSubProjectMap, cache);
        // 重新计算出哪些清单项发生了变更
        compareBillItemData(oldBillitemstables, cache);

        Project_Query.ExtendObject oldProjectExtendObject = null;
        // An old project with unreadable extend data is treated as version 1 with an empty md5, so
        // the new version becomes 2.
        if (oldProject.extendStrToObject().isPresent()) {
            oldProjectExtendObject = oldProject.extendStrToObject().get();
        } else {
            oldProjectExtendObject = new Project_Query.ExtendObject();
            oldProjectExtendObject.version = 1;
            oldProjectExtendObject.md5 = "";
            oldProjectExtendObject.type = 0;
        }

        // The new project's extend must already exist; it takes version old plus one, this file's
        // guid as md5, and type 2.
        Project_Query.ExtendObject newProjectExtendObject = cache.project.extendStrToObject().get();
        newProjectExtendObject.version = oldProjectExtendObject.version + 1;
        newProjectExtendObject.md5 = cache.tenderProjectInfo.guid;
        newProjectExtendObject.type = 2;
        cache.project.extendObjectToStr(newProjectExtendObject);

        // The returned id is ignored because the new id stays on cache.project, which the
        // following steps use.
        importNewProject(cache);

        cache.subprojects.stream().forEach(subproject -> {
            if (prevSubProjectMap.containsKey(subproject.getTbqsubprojectid())) {
                // Old subprojects are deleted logically, and only those whose tbqsubprojectid
                // reappears in the new file; the others remain.
                subprojectMapper.deleteSubProjectByLogic(prevSubProjectMap.get(subproject.getTbqsubprojectid()).getSubprojectid()); // 删除对应的旧子项目
            }
        });

        // Called with the new project id and the GUID, for the step named
        // delPrevMainProjectNoUser.
        projectMapper.delPrevMainProjectNoUser(cache.project.getQueryprojectid(), cache.project.getTbqProjectGUID()); // 删除无用的版本

        // 通知tbq 有新的修改
        cache.subprojects.forEach(subproject -> {
            // TBQClientService is told about every new subproject, with empty strings for the last
            // two arguments.
            tBQClientService.compareSubprjectForSupplier(cache.project.getTbqProjectGUID(), subproject, "", "");
        });

        // 修改项目名称
        if (!Objects.equal(oldProject.getName(), cache.tenderProjectInfo.name)) {
            // The rename is applied to the old project row, not to the newly inserted one.
            oldProject.setName(cache.tenderProjectInfo.name);
            projectMapper.updateByPrimaryKey(oldProject);
        }

        // Cache eviction and the returned id both use the old project's id, although the data was
        // inserted under the new project.
        fileCacheService.removeProjectFileFromCache(oldProject.getQueryprojectid());
        return oldProject.getQueryprojectid();
    }

    // 逐个子项目查询是否存在采用的清单项
    public boolean getHasAdopt(List<Integer> subProjectIDs) {
        // Checks each subproject's element ids, then their bill item ids, then the adopt count,
        // and returns true at the first subproject with a positive count; an empty list of
        // subprojects gives false.
        for (Integer subProjectID : subProjectIDs) {
            List<Integer> eleIDs = elementMapper.loadTBQElementIDs(subProjectID);
            if (judgeExist(eleIDs)) {
                List<Integer> itemIDs = billitemMapper.loadBillItemIDs(eleIDs);
                if (judgeExist(itemIDs)) {
                    int count = quotedAdopt4tbqMapper.loadAdoptItemCount(itemIDs);
                    if (count > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 判断是否存在IDs
    public boolean judgeExist(List<Integer> ids) {
        // True only for a non-null list with at least one element; it guards the queries above
        // against null or empty id lists.
        if (ids != null && ids.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkPassword(File file, String password) {
        return false;
    }
}

/*
 * Imports tender documents into evaluation projects: it checks a submitted version and whether the
 * tender was uploaded before, then stores a new project, upgrades an existing one, records a
 * bidder's submission, or adds an Excel import as a new user. hasUpload and compareVersion leave
 * either an unsaved newProject or the loaded oldProject on the EvaluationProjectInfo, and
 * importTBQEvaluationUpdateData reads that oldProject. Each import calls
 * JsonDBThreadLocal.switchDb with the project id before using billItemDao or the detail row DAO,
 * so those DAOs act on that project's store. Writes end by evicting the project from the file
 * cache and, for three of the imports, starting a major rate calculation task. A static Guava
 * cache, shared by all instances, maps a project/tender pair to its conversion task so repeated
 * uploads reuse one task.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.common.task.TaskServiceImp;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.contractorQuoted.ContractorQuotedService;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorOthersService;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.dao.UserDao;
import com.gardevik.etender.evaluation.dao.UserDetailRowDataDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.dto.EvaluationProjectInfo;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.i.ImportEvaluationService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.major_rate.service.BillItemFileService;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateClcService;
import com.gardevik.etender.evaluation.major_rate.service.TradeCodeFileService;
import com.gardevik.etender.evaluation.major_rate.service.imp.MajorRateServiceImp;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.preTender.PreTenderService;
import com.gardevik.etender.evaluation.preTender.PreTenderUpdateService;
import com.gardevik.etender.evaluation.staticSourceData.StaticResourceService;
import com.gardevik.etender.evaluation.task.EvaluationUpdateFileConvertTask;
import com.gardevik.etender.evaluation.task.SubMissionFileConvertTask;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.etender.system.web.rest.vm.UserNameDto;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.jsonwebtoken.lang.Collections;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 标书导入service实现
 */
@Service
public class ImportEvaluationServiceImp implements ImportEvaluationService {


	private final ProjectDao projectDao;
	private final BillItemDao billItemDao;
	private final EvaluationTreeIndexService tenderTreeIndexService;
	private final EvaluationFileCacheService fileCacheService;
	private final UserDao userDao;
	private final EvaluationAccuracyService tenderAccuracyService;
	private final UserDetailRowDataDao uerDetailRowDataDao;
	private final StaticResourceService staticResourceService;
	private final PreTenderService preTenderService;
	private final PreTenderUpdateService preTenderUpdateService;
	private final ContractorQuotedService contractorQuotedService;
	private final MutiRoundsService mutiRoundsService;
	private final ContractorOthersService contractorOthersService;
	private final StaticFileHandle staticFileHandle;

	/**
	 * This dependency is injected by field; every other dependency arrives through the
	 * constructor.
	 */
	@Autowired
	private EvaluationShowContService tenderEvaluationShowContService;
	private final BillItemFileService billItemFileService;
	private final MajorRateClcService majorRateClcService;

	private final TradeCodeFileService tradeCodeService;

	//项目与项目任务对应的缓存
	private static Cache<Integer, FileConvertTask> projectConvertTaskMapCache = CacheBuilder.newBuilder()
			.expireAfterWrite(2, TimeUnit.HOURS).build();


	/**
	 * Spring calls this constructor with every final dependency.
	 */
	public ImportEvaluationServiceImp(ProjectDao projectDao, BillItemDao billItemDao, EvaluationTreeIndexService tenderTreeIndexService,
			EvaluationFileCacheService fileCacheService, UserDao userDao, EvaluationAccuracyService tenderAccuracyService,
			UserDetailRowDataDao uerDetailRowDataDao, StaticResourceService staticResourceService,
			PreTenderService preTenderService, PreTenderUpdateService preTenderUpdateService,
			ContractorQuotedService contractorQuotedService, MutiRoundsService mutiRoundsService,
			ContractorOthersService contractorOthersService, StaticFileHandle staticFileHandle,
			BillItemFileService billItemFileService, MajorRateClcService majorRateClcService,
			TradeCodeFileService tradeCodeService) {
		this.projectDao = projectDao;
		this.billItemDao = billItemDao;
		this.tenderTreeIndexService = tenderTreeIndexService;
		this.fileCacheService = fileCacheService;
		this.userDao = userDao;
		this.tenderAccuracyService = tenderAccuracyService;
		this.uerDetailRowDataDao = uerDetailRowDataDao;
		this.staticResourceService = staticResourceService;
		this.preTenderService = preTenderService;
		this.preTenderUpdateService = preTenderUpdateService;
		this.contractorQuotedService = contractorQuotedService;
		this.mutiRoundsService = mutiRoundsService;
		this.contractorOthersService = contractorOthersService;
		this.staticFileHandle = staticFileHandle;
		this.billItemFileService = billItemFileService;
		this.majorRateClcService = majorRateClcService;
		this.tradeCodeService = tradeCodeService;
	}

	/**
	 * 检查版本号
	 */
	@Override
	public boolean checkVersion(EvaluationProjectInfo tenderProjectInfo) {
		boolean checkVersion = true;
		// Only versions with the prefix "0.0" pass: "0.0.7" gives true, while "1.0.2" or a null
		// version gives false.
		if (null == tenderProjectInfo.version || !tenderProjectInfo.version.startsWith("0.0")) {
			checkVersion = false;
		}
		return checkVersion;
	}

	/**
	 * 检查是否已经上传过
	 */
	@Override
	public boolean hasUpload(EvaluationProjectInfo tenderProjectInfo) {
		boolean isUpload = false;
		// The guid decides whether the tender was uploaded before; a name change on a known tender
		// is saved at once as a side effect.
		Project oldProject =projectDao.findByGuid(tenderProjectInfo.guid);

		// For a new tender the Project is only built, not saved; the caller reads it from
		// tenderProjectInfo.newProject.
		if (null != oldProject && Objects.equals(oldProject.getGuid(), tenderProjectInfo.guid)) {
			isUpload = true;
			if (null != tenderProjectInfo.name && !Objects.equals(oldProject.getName(), tenderProjectInfo.name)) {
				oldProject.setName(tenderProjectInfo.name);
				projectDao.save(oldProject);
			}
		} else {
			//新项目
			setNewProject(tenderProjectInfo);
		}
		return isUpload;
	}

	@Override
	public boolean searchAndPutTask(EvaluationProjectInfo tenderProjectInfo, FileConvertTask fileConvertTask) {
		// The key is one int hash of the projectguid and guid pair, so the same pair maps to the
		// same entry for two hours after it was written.
		int hashCode = com.google.common.base.Objects.hashCode(tenderProjectInfo.projectguid, tenderProjectInfo.guid);
		FileConvertTask currFileConvertTask = projectConvertTaskMapCache.getIfPresent(hashCode);
		if (currFileConvertTask != null) {
			// The task already running is registered under the new task's id as well, so a lookup
			// by either id in the shared task cache returns the same task.
			TaskServiceImp.fileConvertTaskMapCache.put(fileConvertTask.id, currFileConvertTask);
			fileConvertTask = currFileConvertTask; //切换为同一个操作
		} else {
			projectConvertTaskMapCache.put(hashCode, fileConvertTask);
		}

		// true means a task for this pair already existed and was reused; false means the given
		// task is now the one stored.
		return (currFileConvertTask == null) ? false : true;
	}

	/**
	 * 版本号判断
	 */
	@Override
	public int compareVersion(EvaluationProjectInfo tenderProjectInfo, SubMissionFileConvertTask bean) {
		// Result codes: 0 when the version fails or the project id is unknown, 1 when the guid
		// matches (or, for a test account, the stored project has any guid), 2 when a bidder with
		// this email also exists in the round, in which case bean.userId is set to that bidder.
		int isVersionRight = 0;

		Project oldProject = projectDao.findOne(bean.projectId);
		boolean versionRight =checkVersion(tenderProjectInfo);

		if (versionRight && null != oldProject) {
			tenderProjectInfo.oldProject = oldProject;
			if(bean.isTestAccount){
				// Test accounts skip the guid comparison and only need the stored project to have
				// a guid.
				isVersionRight = (null != oldProject.getGuid())?1:0;
			}else {
				//版本号是否更新
				isVersionRight = Objects.equals(oldProject.getGuid(), tenderProjectInfo.guid)?1:0;
			}
			if (isVersionRight == 1) {
				// The bidder is searched by email within the given round of this project; an
				// unknown email keeps the result at 1.
				UserInfo userInfo = mutiRoundsService.findUserInfoByEmail(bean.projectId, bean.mutiRoundsId,
						tenderProjectInfo.email);
				if (!Objects.isNull(userInfo)) {
					bean.userId = userInfo.getUserId();

					isVersionRight = 2;
				}
			}

		}
		return isVersionRight;
	}

	/**
	 * 判断标书版本号是否能升级
	 */
	@Override
	public int compareVersion(EvaluationProjectInfo tenderProjectInfo, EvaluationUpdateFileConvertTask bean) {
		// Unlike the submission overload, no version prefix check runs here; a matching guid is
		// enough to allow the upgrade.
		int isVersionRight = 0; //0 未找到对应项目，1 可以升级
		Project oldProject = projectDao.findByGuid(tenderProjectInfo.guid);

		if (null == oldProject || !Objects.equals(oldProject.getGuid(), tenderProjectInfo.guid) ) {
			return isVersionRight;
		}
		isVersionRight = 1;
		// The loaded project is kept for importTBQEvaluationUpdateData, which reads it from
		// cache.tenderProjectInfo.oldProject.
		tenderProjectInfo.oldProject = oldProject;

		return isVersionRight;
	}

	/**
	 * 生成新的project，并存储在tenderProjectInfo中
	 */
	private void setNewProject(EvaluationProjectInfo tenderProjectInfo) {
		// The project is not saved here; dbPath gets a fresh generated id.
		Project project = new Project();
		project.setName(tenderProjectInfo.name);
		project.setTbqProjectGUID(tenderProjectInfo.projectguid);
		project.setLogicdelete(false);
		project.setGuid(tenderProjectInfo.guid);
		project.setTenderVersion(tenderProjectInfo.version);
		project.setSoftVersion(tenderProjectInfo.softVersion);
		project.setSumType(tenderProjectInfo.sumType);
		project.setAreaType(tenderProjectInfo.areaType);
		project.setCreateTime(tenderProjectInfo.datetime);
		project.setUsergid(tenderProjectInfo.usergid);
		project.setDbPath(ObjectId.id());
		tenderProjectInfo.newProject = project;
	}

	/**
	 * 新导入一个标书
	 *
	 */
	@Override
	public boolean importTBQEvaluationData(ProjectFileUtil.EvaluationFileBeanCache cache) throws Exception {
		// importNewProject returns the saved project's id, so any id above zero counts as success.
		return importNewProject(cache) > 0;
	}

	/**
	 * 版本号不同，升级标书
	 */
	@Override
	public boolean importTBQEvaluationUpdateData(ProjectFileUtil.EvaluationFileBeanCache cache) throws Exception {
		
		// The project comes from compareVersion; when it is null nothing is written but the method
		// still returns true.
		Project oldProject = cache.tenderProjectInfo.oldProject;
		cache.project = oldProject;
		if (null != oldProject) {
			// These two file writes are keyed by project id and happen before the database switch.
			billItemFileService.save(cache.project.getId(), cache.billItems, cache.billItemToPageTreeDataTreeMap);
			tradeCodeService.save(cache.project.getId(), cache.tradeCodes);

			// The switch must come before billItemDao.findAll so the items read are this
			// project's.
			JsonDBThreadLocal.switchDb(String.valueOf(oldProject.getId()));
			//修改原有目录项的基本信息
			List<Billitem> oldBillitems = billItemDao.findAll();
			if (null != oldBillitems) {
				oldBillitems.forEach(oldBillitem -> {
					// Items match on tbqbillitemid. Price, rate, breakdown, element code and trade
					// flow from the uploaded item to the stored one, while the stored id and qty
					// flow back onto the uploaded item so that later steps using cache.billItems
					// see the stored ids.
					if (cache.billItemTreeDataTreeMap.containsKey(oldBillitem.getTbqbillitemid())) {
						Billitem newBillitem = cache.billItemTreeDataTreeMap.get(oldBillitem.getTbqbillitemid());
						oldBillitem.setNetamount(newBillitem.getNetamount());
						oldBillitem.setAdjustnetamount(newBillitem.getAdjustnetamount());
						oldBillitem.setNetrate(newBillitem.getNetrate());
						oldBillitem.setAdjustnetrate(newBillitem.getAdjustnetrate());
						oldBillitem.setAdjustnetrateexp(newBillitem.getAdjustnetrateexp());
						oldBillitem.setNetrateexp(newBillitem.getNetrateexp());
						oldBillitem.itembreakdown = newBillitem.itembreakdown;
						oldBillitem.setElementcode(newBillitem.getElementcode());
						oldBillitem.setTrade(newBillitem.getTrade());
						newBillitem.setBillitemid(oldBillitem.getBillitemid());
						newBillitem.setQty(oldBillitem.getQty());
					}
				});

				// All stored items are written back, including those with no match, which keep
				// their values.
				billItemDao.update(oldBillitems);
			}
			//更新页面树数据中关联的billitem id
			updatePageTreeDataListId(cache);
			// Derived zip and json files are removed before the pre-tender figures are
			// recalculated and saved.
			removeNeedSyncFiles(cache.project.getId());
			preTenderUpdateService.calculateAndSave(cache);
			savePageDataMap(cache);
			// The whole cache is written to cache_sync.json for this project.
			staticFileHandle.storageFile(cache.project.getId(),cache,"cache_sync.json");
			// Eviction runs after every write so the next read rebuilds the project's files.
			fileCacheService.removeProjectFileFromCache(oldProject.getId());

			tradeCodeService.save(cache.project.getId(),cache.tradeCodes);
			// The ALL type asks for a full major rate recalculation for the project.
			majorRateClcService.startClcTask(new MajorRateServiceImp.MajorRateParms(cache.project.getId(), MajorRateServiceImp.MajorRateType.ALL));
		}

		return true;
	}

	/**
	 * 投标人提交标书信息
	 */
	@Override
	public boolean importSubMissionData(ProjectFileUtil.EvaluationFileBeanCache cache) {
		// A bidder is matched by email within the round; an unknown email creates a new bidder
		// with a fresh unique id, marked not deleted and tied to the round.
		Project oldProject = projectDao.findOne(cache.tenderProjectInfo.projectid);
		if (null != oldProject) {
			// 是否已存在该邮箱的投标人
			UserInfo userInfo = mutiRoundsService.findUserInfoByEmail(oldProject.getId(), cache.mutiRoundsId,
					cache.tenderProjectInfo.email);
			if (userInfo == null) {
				userInfo = new UserInfo();
				userInfo.setUserId(StringUtil.getUniqueKey());
				userInfo.setLogicDelete(false);
				userInfo.setMutiRoundId(cache.mutiRoundsId);
			}
			userInfo.setEmail(cache.tenderProjectInfo.email);
			userInfo.setName(cache.tenderProjectInfo.userName);
			userInfo.setCompany(cache.tenderProjectInfo.companyName);
			userInfo.setTel(cache.tenderProjectInfo.phone);
			// The update time is stored as epoch milliseconds in string form.
			userInfo.setUpdateTime(String.valueOf(System.currentTimeMillis()));

			mutiRoundsService.updateUserInfo(oldProject.getId(), cache.mutiRoundsId, userInfo);

			// The switch must come before billItemDao.findAll so the stored items of this project
			// are read.
			JsonDBThreadLocal.switchDb(String.valueOf(oldProject.getId()));

			// set billitems 逻辑
			List<Billitem> oldBillitems = billItemDao.findAll();

			// Extra items are inserted only when the upload carries any.
			if(!Collections.isEmpty(cache.othersList)){
				contractorOthersService.insertEvaluationOthers(cache, oldBillitems, userInfo.getUserId());
			}

			List<UserDetailRowData> details = Lists.newArrayList();
			if (null != oldBillitems) {
				final UserInfo submissionUser = userInfo;
				// Keys have the form billitemid_userId, so each stored item gets at most one
				// detail row per bidder.
				final Set<String> isDealTbqbillitemid = Sets.newHashSet();
				oldBillitems.forEach(oldBillitem -> {
					//把更新的信息生成投标人的明细数据
					if (cache.billItemTreeDataTreeMap.containsKey(oldBillitem.getTbqbillitemid())) {
						Billitem newBillitem = cache.billItemTreeDataTreeMap.get(oldBillitem.getTbqbillitemid());
						// A row is made only when the upload has a remark, amount or rate for the
						// item, or when the stored item has type 9.
						if (newBillitem != null
								&& (!StringUtils.isEmpty(newBillitem.getRemark())
										|| !StringUtils.isEmpty(newBillitem.getNetamount())
										|| !StringUtils.isEmpty(newBillitem.getNetrate()) || (oldBillitem.getType() != null && oldBillitem.getType() == 9))) {

							int billitemid = 0;
							String key = null;
							//closesum要用自己
							if(newBillitem.getItemType() == 31){
								billitemid = newBillitem.getBillitemid();
								key = newBillitem.getBillitemid()+"_"+submissionUser.getUserId();
							}else{
								billitemid = oldBillitem.getBillitemid();
								key = oldBillitem.getBillitemid()+"_"+submissionUser.getUserId();
							}
							if (!isDealTbqbillitemid.contains(key)) {
								UserDetailRowData detail = new UserDetailRowData();
								detail.setUserId(submissionUser.getUserId());
								detail.setBillitemId(billitemid);
								// An amount equal to the text "null" is skipped and leaves the
								// adjusted amount unset.
								if (!Objects.equals(newBillitem.getNetamount(), "null")) {
									detail.setAdjustnetamount(newBillitem.getNetamount());
								}
								detail.setAdjustnetrate(newBillitem.getNetrate());
								detail.setAdjustnetrateexp(newBillitem.getNetrateexp());
								detail.setRemark(newBillitem.getRemark());
								detail.itembreakdown = newBillitem.itembreakdown;
								details.add(detail);
								isDealTbqbillitemid.add(key);
							}
						}
					}
				});

				uerDetailRowDataDao.saveUserDetailRowData(details, false);
			}

			fileCacheService.removeProjectFileFromCache(oldProject.getId());

			// The cache is rebuilt from the stored project (id, tree, page data, columns and
			// stored bill items) before the quoted details are parsed and calculated.
			cache.project.setId(cache.tenderProjectInfo.projectid);
			// 存入Id
			cache.tenderProjectInfo.userId = userInfo.getUserId();
			cache.tenderProjectInfo.email = userInfo.getEmail();
			cache.elementTree = staticResourceService.getTreeNode(cache.tenderProjectInfo.projectid);
			cache.pageDataMap = staticResourceService.loadPageData(cache.tenderProjectInfo.projectid);
			cache.colTypeMap = staticResourceService.getColData(cache.tenderProjectInfo.projectid);
			cache.billItems = oldBillitems;
			contractorQuotedService.parseDetailsToTable(details, cache.detailTreeTable);
			contractorQuotedService.calculateAndSave(cache);

			// The MUTIROUND type carries the round id and bidder email so the calculation targets
			// this submission.
			majorRateClcService.startClcTask(new MajorRateServiceImp.MajorRateParms(cache.project.getId(), MajorRateServiceImp.MajorRateType.MUTIROUND, cache.mutiRoundsId, cache.tenderProjectInfo.email));
		}
		return true;
	}

	/**
	 * 导入文件
	 */
	@Override
	public boolean importYNExcelData(YNExcelFileConvertTask bean, List<UserDetailRowData> cache)
			throws Exception {
		// Each Excel import creates a new user whose id also serves as its email and whose company
		// is the file name.
		String userId = StringUtil.getUniqueKey();
		Project oldProject = projectDao.findOne(bean.projectId);
		User userInfo = new User();
		if (null != oldProject) {
			// Two User objects are built: one saved through userDao, the other stored in the
			// project's userInfos map.
			User user = new User();
			user.setUserid(userId);
			user.setEmail(userId);
			user.setCompany(bean.fileName);
			user.setLogicdelete(false);
			userDao.save(user);

			// The update time map is created together with userInfos, and only when userInfos is
			// missing.
			if (oldProject.userInfos == null) {
				oldProject.userInfos = Maps.newHashMap();
				oldProject.userInfoUpdateTimeMap = Maps.newHashMap();
			}
			userInfo.setUserid(userId);
			userInfo.setEmail(userId);
			userInfo.setCompany(bean.fileName);
			// 设置编制人字段不能重复
			Set<String> names = Sets.newHashSet();
			oldProject.userInfos.values().forEach(ui -> names.add(ui.getCompany()));
			// Duplicate company names get "-1" appended until unique: with "a.xlsx" and "a.xlsx-1"
			// present, the name becomes "a.xlsx-1-1".
			while (names.contains(userInfo.getCompany())) {
				userInfo.setCompany(userInfo.getCompany() + "-1");
			}
			oldProject.userInfos.put(userId, userInfo);
			oldProject.userInfoUpdateTimeMap.put(userId, new Date().getTime());
			projectDao.save(oldProject);

			// The switch must come before the detail rows are saved so they go to this project's
			// store.
			JsonDBThreadLocal.switchDb(String.valueOf(oldProject.getId()));

			if (cache != null) {
				cache.forEach(cbean -> {
					if (cbean != null) {
						cbean.setUserId(userId);
						// The row id joins rowId and userId, so the same rows from two imports get
						// distinct ids.
						cbean.setId(cbean.getRowId() + cbean.getUserId());
					}
				});
				uerDetailRowDataDao.saveUserDetailRowData(cache, false);
			}
			fileCacheService.removeProjectFileFromCache(bean.projectId);

		}
		return true;
	}

	/**
	 * 保存projuser的名称修改
	 */
	@Override
	public void saveUserName(UserNameDto userNameDto) {
		// The rename applies to each stored user whose userid matches; the project is saved and
		// evicted even when none matches.
		Project oldProject = projectDao.findOne(userNameDto.projectId);
		if (null != oldProject) {
			if (oldProject.userInfos == null) {
				oldProject.userInfos = Maps.newHashMap();
			}
			oldProject.userInfos.values().forEach(ui -> {
				if (Objects.equals(ui.getUserid(), userNameDto.userId)) {
					ui.setCompany(userNameDto.changeName);
				}
			});
			projectDao.save(oldProject);
			fileCacheService.removeProjectFileFromCache(userNameDto.projectId);
		}
	}

	/**
	 * 存储（新导入标书）
	 */
	private int importNewProject(ProjectFileUtil.EvaluationFileBeanCache cache) {
		// 存储project
		projectDao.save(cache.project);
		// The saved project's id names the per-project store; it must be selected before the bill
		// items are saved.
		JsonDBThreadLocal.switchDb(String.valueOf(cache.project.getId()));

		// 存储billitem数据
		if (!Collections.isEmpty(cache.billItems)) {
			// Page tree links are updated only after the items are saved, copying the ids the
			// items then hold.
			billItemDao.save(cache.billItems);
			updatePageTreeDataListId(cache);
		}

		//存储billItems文件
		billItemFileService.save(cache.project.getId(), cache.billItems, cache.billItemToPageTreeDataTreeMap);
		// 保存专业编码
		tradeCodeService.save(cache.project.getId(), cache.tradeCodes);
		//存储 townhouseWithPageId

		if(cache.townHourseWithPageId.size() > 0){
			// Each listed page must exist in pageDataMap, or datas is null when its rows are read.
			// Rows on the page without an isTownHouseSumId key get linkSumId set to the page's sum
			// id.
			cache.townHourseWithPageId.keySet().forEach(pageid -> {
				int sumTownId = cache.townHourseWithPageId.get(pageid);
				TenderProjectPageIndex.PageData datas = cache.pageDataMap.pageDatas.get(String.valueOf(pageid));
				for(TenderProjectPageIndex.PageTreeData data :datas.pageDatas){
					if(!data.rowData.containsKey("isTownHouseSumId")){
						data.linkSumId = sumTownId;
					}
				}
			});

		}
		// 保存accuracy
		if (cache.accuracy != null) {
			// Accuracy data is optional and saved only when the upload carries it.
			EvaluationAccuracy tenderAccuracy = cache.accuracy;
			tenderAccuracyService.save(tenderAccuracy, cache.project.getId());
		}
		// 存储static file
		staticResourceService.saveBillItemStaticFile(cache);
		// 存储目录树信息
		staticResourceService.saveTreeNode(cache.elementTree, cache.project.getId());
		// 存储标价快照
		preTenderService.calculateAndSave(cache);
		//保存最大的rowid
		preTenderService.saveMaxRowId(cache.maxRowId);
		
		// 存储轮次数据
		MutiRounds round = new MutiRounds();
		// A new project always starts with one round named "1st round".
		round.setName("1st round");
		mutiRoundsService.update(round, cache.project.getId());
		// 存储标书文件
		EvaluationProjectFilePageIndex tenderProjectPageIndex = new EvaluationProjectFilePageIndex();
		tenderProjectPageIndex.elementTree = cache.elementTree;
		tenderProjectPageIndex.pageDataMap = cache.pageDataMap;
		tenderProjectPageIndex.colTypeMap = cache.colTypeMap;
		tenderProjectPageIndex.projectid = cache.project.getId();
		// The page index bundles the tree, page data and column types under the new project id.
		tenderTreeIndexService.save(tenderProjectPageIndex);
		//将此次导入的基本数据（rowData）部分保存
		staticResourceService.storeBaseRowData(cache.project.getId(),"pageDataMap");

		// The PTE type starts the major rate calculation for the freshly imported project.
		majorRateClcService.startClcTask(new MajorRateServiceImp.MajorRateParms(cache.project.getId(), MajorRateServiceImp.MajorRateType.PTE));

		return cache.project.getId();
	}

	private void updatePageTreeDataListId(ProjectFileUtil.EvaluationFileBeanCache cache) {
		// Each bill item with page tree rows writes its billitemid into every row's rId.
		cache.billItems.forEach(bill -> {
			if (cache.billItemToPageTreeDataTreeMap.containsKey(bill)) {
				//读入content——1bill——n前后连续项
				List<List<Integer>> continPageTreeDataList = cache.continbillItemToPageTreeDataTreeMap.get(bill.getTbqbillitemid());
				List<TenderProjectPageIndex.PageTreeData> pageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(bill);
				for (int i = 0; i < pageTreeDataList.size(); i++) {

					pageTreeDataList.get(i).rId = bill.getBillitemid();
					// Continuation links pair rows by index and are set only when both lists have
					// the same length: 3 rows and 3 lists give row i list i, while 3 rows and 2
					// lists set none.
					if(continPageTreeDataList != null && pageTreeDataList.size() == continPageTreeDataList.size()) {
						pageTreeDataList.get(i).linkContinueId = continPageTreeDataList.get(i);
					}

				}
			}

		});
	}
	
	private void removeNeedSyncFiles(int projectId){
		// All removals share one try, so an IOException on one file skips the remaining files; the
		// error is printed and not rethrown.
		try {
			staticFileHandle.removeFile("aiRowData.zip",projectId);
			staticFileHandle.removeFile("aiRowData.json",projectId);
			staticFileHandle.removeFile("pteBillPrice.zip",projectId);
			staticFileHandle.removeFile("pteBillPrice.json",projectId);
			staticFileHandle.removeFile("pageDataMap.zip",projectId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//只需要把pagedata导入就行
	private void savePageDataMap(ProjectFileUtil.EvaluationFileBeanCache cache) throws IOException {
		// Builds the same index as a new import but stores it through savePageDataMap, then stores
		// the base rowData.
		EvaluationProjectFilePageIndex tenderProjectPageIndex = new EvaluationProjectFilePageIndex();
		tenderProjectPageIndex.elementTree = cache.elementTree;
		tenderProjectPageIndex.pageDataMap = cache.pageDataMap;
		tenderProjectPageIndex.colTypeMap = cache.colTypeMap;
		tenderProjectPageIndex.projectid = cache.project.getId();
		tenderTreeIndexService.savePageDataMap(tenderProjectPageIndex);
		//将此次导入的基本数据（rowData）部分保存
		staticResourceService.storeBaseRowData(cache.project.getId(),"pageDataMap");
	}

}

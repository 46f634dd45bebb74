/*
 * Imports a parsed tender bill-of-quantities file into the database, either as a first version or
 * as a later version compared against the previous import. hasUpload matches the file fingerprint
 * against earlier projects with the same project GUID and user, building the unsaved project and
 * choosing the comparison baseline on tenderProjectInfo; importTBQData then takes the new or the
 * change path. On the change path, old bill items are loaded and compared first, and the results
 * are recorded in the shared cache (billItemChangeMap, subprojectChangeSet, othersCompareSource).
 * importNewProject then inserts everything as fresh rows, and the old subprojects and projects are
 * retired afterwards. The TenderFileBeanCache argument carries all per-import state between these
 * steps.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.consultants_quoted.service.i.ImportTenderService;
import com.gardevik.etender.consultants_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.service.i.TBQClientService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Element4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.TenderAccuracy;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.TenderProjectInfo;
import com.google.common.base.Objects;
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
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;

/**
 * Spring bean built by constructor injection; its fields are only collaborators, so everything
 * specific to one import travels in the cache or TenderProjectInfo arguments.
 */
@Service
public class ImportTenderServiceImp implements ImportTenderService {
	
	private final Project_QueryMapper projectMapper;
	private final SubprojectMapper subprojectMapper;
	private final Quoted_Element4tbqMapper elementMapper;
	private final Quoted_Billitem4tbqMapper billitemMapper;
	private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
	/**
	 * Receives one TenderProjectFilePageIndex per subproject at the end of importNewProject.
	 */
	private final TenderTreeIndexService tenderTreeIndexService;
	private final SubprojectAddendumMapper subprojectAddendumMapper;
	private final FileCacheService fileCacheService;
	private final TBQClientService tBQClientService;
	private final SubProjectService subProjectService;
	private final BillItemManageService billItemManageService;
	private final TenderAccuracyService tenderAccuracyService;
	
	/**
	 * Each argument is stored as given; there is no other setup.
	 */
	public ImportTenderServiceImp(
    		Project_QueryMapper projectMapper,
    		Quoted_Element4tbqMapper elementMapper,
    		Quoted_Billitem4tbqMapper billitemMapper,
    		SubprojectMapper subprojectMapper,
    		Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
    		TenderTreeIndexService tenderTreeIndexService,
    		SubprojectAddendumMapper subprojectAddendumMapper,
    		FileCacheService fileCacheService,
    		TBQClientService tBQClientService,
    		SubProjectService subProjectService,
    		BillItemManageService billItemManageService,
    		TenderAccuracyService tenderAccuracyService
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
       this.subProjectService = subProjectService;
       this.billItemManageService = billItemManageService;
       this.tenderAccuracyService = tenderAccuracyService;
    }
	
	/**
	 * 通过文件全景码（指纹）判断是否已经导入，以决定是否需要导入
	 * true：表示已经导入过
	 * false：表示没导入
	 */
	@Override
	public boolean hasUpload(TenderProjectInfo tenderProjectInfo) {
		// The lambda below cannot assign a local variable, so the flag is held in an
		// AtomicReference; it becomes true if any earlier project's stored md5 equals this file's
		// guid.
		AtomicReference<Boolean> isUpload = new AtomicReference<>(false);
		// Earlier projects sharing the TBQ project GUID for this user; list order matters because
		// the last element becomes the comparison baseline.
		List<Project_Query> oldProjects = projectMapper.loadPrevTBQTenderProjectByGUID(tenderProjectInfo.projectguid, tenderProjectInfo.user.getUserid());
		if(oldProjects != null && oldProjects.size() > 0) {
			oldProjects.forEach((oldProject) -> {
				Optional<Project_Query.ExtendObject> extend = oldProject.extendStrToObject();
				// A project whose extend string is absent never counts as a match; Objects.equal
				// also tolerates a null md5 or guid.
				boolean isUploadLocal = extend.isPresent() && Objects.equal(extend.get().md5, tenderProjectInfo.guid);
				if(isUploadLocal) {
					//已经导入本地文件
					isUpload.set(true);
					// Re-uploading an identical file changes nothing but the project name, and
					// only when the name differs.
					if(!Objects.equal(oldProject.getName(), tenderProjectInfo.name)) {
						oldProject.setName(tenderProjectInfo.name);
						projectMapper.updateByPrimaryKey(oldProject);
					}
				}
				//项目全局guid一致，但不是最新版本文件，前次文件最后一个被作为差异比较的样本
				if(!isUploadLocal && tenderProjectInfo.oldProject == null) {
					tenderProjectInfo.isNewProject = false;
					tenderProjectInfo.oldProject = oldProjects.get(oldProjects.size() - 1);
					setNewProject(tenderProjectInfo);
				}
			});
		}else {
			// No earlier project: only the new project is prepared, and isNewProject is left as it
			// was.
			setNewProject(tenderProjectInfo);
		}
		
		return isUpload.get();
	}
	
	/**
	 * True only for a non-null version starting with "0.0": "0.0.3" gives true, while "1.0" and
	 * null give false.
	 */
	@Override
	public boolean checkVersion(TenderProjectInfo tenderProjectInfo) {
		if(tenderProjectInfo.version == null) {
			return false;
		}else {
			if(tenderProjectInfo.version.startsWith("0.0")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the unsaved project row from the file header and stores it in
	 * tenderProjectInfo.newProject; nothing is written to the database here.
	 */
	private void setNewProject(TenderProjectInfo tenderProjectInfo) {
		Project_Query project = new Project_Query();
		project.setName(tenderProjectInfo.name);
		project.setUserid(tenderProjectInfo.user.getUserid());
		project.setCreateby("--");
		project.setTbqProjectGUID(tenderProjectInfo.projectguid);
		project.setType("1");
		// A fresh formatter on each call; the header datetime must match this pattern exactly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// On a parse failure the stack trace is printed and tbqCreatetime stays unset; the
			// import still continues.
			project.setTbqCreatetime(sdf.parse(tenderProjectInfo.datetime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Project_Query.ExtendObject extendObject = new Project_Query.ExtendObject();
		// Version 1 starts the counter that importChangeProject raises by one on each later
		// import, and md5 holds the fingerprint that hasUpload compares on later uploads.
		extendObject.version = 1;
		extendObject.tenderVersion = tenderProjectInfo.version;
		extendObject.softVersion = tenderProjectInfo.softVersion;
		extendObject.md5 = tenderProjectInfo.guid;
		extendObject.type = 0;
		project.extendObjectToStr(extendObject);
		tenderProjectInfo.newProject = project;
	}
	
	/**
	 * Both paths return a project id, and any id above zero counts as success; the change path
	 * returns the old project's id, not the newly inserted one.
	 */
	@Override
	public boolean importTBQData(ProjectFileUtil.TenderFileBeanCache cache) throws Exception {
		if(cache.tenderProjectInfo.isNewProject) {
			return importNewProject(cache) > 0;
		}else {
			return importChangeProject(cache) > 0;
		}
	}
	/**
	 * 第一次导入
	 * @param cache
	 */
	private int importNewProject(ProjectFileUtil.TenderFileBeanCache cache) {
		// One empty page index per subproject, keyed by the Subproject object itself; each is
		// filled and saved after all rows are inserted.
		Map<Subproject, TenderProjectFilePageIndex> tenderProjectPageIndexMaps = Maps.newHashMap();
		List<Quoted_Billitem4tbq> billItems = Lists.newArrayList();
		// Inserted before its children, whose foreign keys are read from cache.project's id on the
		// following lines.
		projectMapper.insertSelective(cache.project);
		//向subproject表 插入数据
		cache.subprojects.stream().forEach((subproject) -> {
			subproject.setQueryprojectid(cache.project.getQueryprojectid());
			tenderProjectPageIndexMaps.put(subproject, new TenderProjectFilePageIndex());
		});
		// Batch insert after every subproject has its project id; subprojectid is read from these
		// same objects below.
		subprojectMapper.insertBath(cache.subprojects);
		//向Element表插入数据
		List<Quoted_Element4tbq> elements = Lists.newArrayList();
		cache.subprojects.stream().forEach((subproject1) -> {
			List<Quoted_Element4tbq> els = cache.elementMap.get(subproject1);
			// subprojectChangeSet is filled by compareBillItemData on the change path; each
			// changed subproject's id is appended to addendumSubprojectIds in the project's extend
			// JSON.
			if (cache.subprojectChangeSet.contains(subproject1)) {
				// The extend string is parsed and re-serialised for each changed subproject, so
				// the ids accumulate; get() requires the extend string to be present.
				Project_Query.ExtendObject extendObject = cache.project.extendStrToObject().get();
				if (extendObject.addendumSubprojectIds == null) {
					extendObject.addendumSubprojectIds = Lists.newArrayList();
				}
				extendObject.addendumSubprojectIds.add(subproject1.getSubprojectid());
				cache.project.extendObjectToStr(extendObject);
			}
			// A subproject without elements adds nothing but is still indexed and given an
			// addendum record below.
			if (els != null) {
				els.stream().forEach((element) -> {
					element.setSubprojectid(subproject1.getSubprojectid());
				});
				elements.addAll(els);
			}
		});
		// The project row was inserted before these ids existed, so the extend column is written
		// again, but only when at least one subproject changed.
		if (cache.subprojectChangeSet.size() > 0) {
			projectMapper.updateExtendByPrimaryKeySelective(cache.project);
		}
		elementMapper.insertBath(elements);
		//向quoted_billitme4tbq插入数据
		elements.stream().forEach((element) -> {
			// Gives the element tree node the element's database id so the saved page index can
			// point to the row.
			if(cache.elementToElementTreeMap.containsKey(element)) {
				cache.elementToElementTreeMap.get(element).rId = element.getElementid();
			}
			List<Quoted_Billitem4tbq> bills = cache.billItemMap.get(element);
			if(bills != null) {
				bills.stream().forEach((billItem) -> {
					billItem.setElementid(element.getElementid());
					// subprojectid is a plain field on the bill item, copied from its element
					// here.
					billItem.subprojectid = element.getSubprojectid();
				});
				billItems.addAll(bills);
			}
		});
		
		if(!Collections.isEmpty(billItems)) {
			// The "其中" handling runs only when a comparison against old data exists and found
			// unchanged headings, and it runs before the batch insert so whatever it does to
			// billItems reaches the inserted rows.
			if (cache.othersCompareSource != null && cache.othersCompareSource.notChangeHeadingSet.size() > 0) {
				//清理项目中的“其中”数据，以增补版为准
				billItemManageService.dealTenderRemoveBillItemOthers(cache, billItems);
				billItemManageService.dealTenderUpdateBillItemOthers(cache, billItems);
			}
			billitemMapper.insertBath(billItems);
			billItems.forEach((bill) -> {
				if(cache.billItemToPageTreeDataTreeMap.containsKey(bill)) {
					// Continuation links are keyed by the file's tbqbillitemid, whereas page tree
					// nodes are keyed by the bill object.
					List<List<Integer>> continPageTreeDataList = cache.continbillItemToPageTreeDataTreeMap.get(bill.getTbqbillitemid());
					List<TenderProjectPageIndex.PageTreeData> pageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(bill);
					// Every page tree node of the bill gets its database id; continuation links
					// are copied index by index only when both lists have the same length, so two
					// nodes with two link lists pair up as 0→0 and 1→1, while two nodes with three
					// link lists get none.
					for(int i = 0;i < pageTreeDataList.size();i++) {
						pageTreeDataList.get(i).rId = bill.getBillitemid();
						if (continPageTreeDataList != null && pageTreeDataList.size() == continPageTreeDataList.size()) {
							pageTreeDataList.get(i).linkContinueId = continPageTreeDataList.get(i);
						}
					}
				}
			});
		}
		//导入其中日志
		if(!Collections.isEmpty(cache.othersList)) {
			billItemManageService.insertTenderOthersLogs(cache);
		}
		//为页面中非汇总行设置关联的汇总行
		if(cache.townHourseWithPageId.size() > 0) {
			// For each page with a summary row, every row not carrying isTownHouseSumId gets
			// linkSumId set to that page's summary id; pages are looked up by the id as a string.
			cache.townHourseWithPageId.keySet().forEach((pageid) -> {
				int sumTownId = cache.townHourseWithPageId.get(pageid);
				TenderProjectPageIndex.PageData datas = cache.pageDataMap.pageDatas.get(String.valueOf(pageid));
				for(TenderProjectPageIndex.PageTreeData data : datas.pageDatas) {
					if(!data.rowData.containsKey("isTownHouseSumId")) {
						data.linkSumId = sumTownId;
					}
				}
			});
		}
		// Each subproject gets its own index record with id = subprojectid, yet all of them
		// reference the same element tree, page data and source files.
		tenderProjectPageIndexMaps.keySet().stream().forEach((subProjectId) -> {
			TenderProjectFilePageIndex tenderProjectPageIndex = tenderProjectPageIndexMaps.get(subProjectId);
			tenderProjectPageIndex.elementTree = cache.elementTree;
			tenderProjectPageIndex.pageDataMap = cache.pageDataMap;
			tenderProjectPageIndex.colTypeMap = cache.colTypeMap;
			tenderProjectPageIndex.sourceFile = cache.sourceFile;
			tenderProjectPageIndex.id = subProjectId.getSubprojectid();
			tenderProjectPageIndex.projectid = cache.project.getQueryprojectid();
			tenderProjectPageIndex.dbpath = cache.dbFilePath;
			tenderProjectPageIndex.pdfRenderInfo = cache.pdfJsons;
			tenderProjectPageIndex.othersPDFRenderInfos = cache.othersPDFRenderInfos;
			tenderProjectPageIndex.pdfSourceFile = cache.pdfSourceFile;
			tenderProjectPageIndex.othersPdfSourceFile = cache.othersPdfSourceFile;
			tenderTreeIndexService.save(tenderProjectPageIndex);
		});
		//加入单项数据对比结果到增补表subprojectaddendum，以便单项增补待办显示增补区分标示
		cache.subprojects.stream().forEach((subproject) -> {
			// Type 1 addendum records; changed bill ids come from billItemChangeMap, which is
			// empty for a first import unless earlier steps filled it.
			dealSubprojectAddendum(cache.project.getUserid(), 1, cache, subproject);
		});
		//设置单项信息		
		subProjectService.createSubProjectList(cache.project.getQueryprojectid(), cache.tenderProjectInfo.user);
		// 加入正确率数据并写入数据库
		if (cache.accuracy != null) {
			TenderAccuracy tenderAccuracy = new TenderAccuracy();
			tenderAccuracy.id = cache.project.getQueryprojectid();
			tenderAccuracy.accuracy = JSON.toJSONString(cache.accuracy);
			tenderAccuracyService.save(tenderAccuracy);
		}
		// The generated project id; importTBQData treats any value above zero as success.
		return cache.project.getQueryprojectid();
	}
	
	/**
	 * Splits the old bill items of the given subprojects by itemType: types 3 and 31 go to the
	 * others map, where the first row for a tbqbillitemid is kept; every other type, including a
	 * null itemType read as 0, goes to the main map, where a later row overwrites an earlier one
	 * with the same tbqbillitemid.
	 */
	private void loadOldSubprojectData(
			Map<Integer, Quoted_Billitem4tbq> oldBillitemstables,
			Map<Integer, Quoted_Billitem4tbq> oldOthersBillitemstables,
			List<Subproject> oldSubProjectList) {
		List<Integer> subProjectIds = Lists.newArrayList();
		oldSubProjectList.forEach((prevSubProject) -> {
			subProjectIds.add(prevSubProject.getSubprojectid());
		});
		List<Quoted_Billitem4tbq> oldBillitems = billitemMapper.loadBillItemsBySubprojectIds(subProjectIds);
		if(!Collections.isEmpty(oldBillitems)) {
			oldBillitems.stream().forEach((oldBillitem) -> {
				int itemType = oldBillitem.getItemType() != null ? oldBillitem.getItemType() : 0;
				if(itemType != 3 && itemType != 31) {
					oldBillitemstables.put(oldBillitem.getTbqbillitemid(), oldBillitem);
				}else if(!oldOthersBillitemstables.containsKey(oldBillitem.getTbqbillitemid())) {
					oldOthersBillitemstables.put(oldBillitem.getTbqbillitemid(), oldBillitem);
				}
			});
		}
	}
	/**
	 * 比较是否有无全费用变化
	 * @param oldBillitem
	 * @param billItem 待比较的清单项
	 * @return
	 */
	private boolean isFixedChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
		// True whenever the incoming item's pricetype is 3 or 4, whatever the old item holds, so
		// such items always count as changed when they have an old counterpart.
		boolean isFixedChange = false;
		if(billItem.getPricetype().byteValue() == 3 || billItem.getPricetype().byteValue() == 4) {
			isFixedChange = true;
		}
		return isFixedChange;
	}
	/**
	 * 判定导入Breakdown数据是不是变化过，此处只判定是否发生变化，并不参与物理表的更新
	 */
	@Override
	public boolean isBreakDownChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
		// Only compares when both items have type 9; any other combination returns false. Null or
		// different-sized breakdown lists count as changed. Every row's data hash is compared, and
		// in addition row 0 is checked by its first-row hash and the last row by its sum-row hash.
		// With three rows that gives row 0 first plus data, row 1 data, and row 2 sum plus data; a
		// single row is checked for first, sum and data.
		Byte oldBillitemType = oldBillitem.getType();
		Byte billItemType = billItem.getType();
		boolean isChange = false;
		if(oldBillitemType == 9 && billItemType == 9) {
			List<Itembreakdown> oldItembreakdown = oldBillitem.extendStrToObject().get().itembreakdown;
			List<Itembreakdown> newItembreakdown = billItem.extendStrToObject().get().itembreakdown;
			if(oldItembreakdown != null && newItembreakdown != null && oldItembreakdown.size() == newItembreakdown.size()) {
				for(int i = 0;i < oldItembreakdown.size();i++) {
					if(i == 0 && oldItembreakdown.get(0).doFirtRowHashCode() != newItembreakdown.get(0).doFirtRowHashCode()) {
						isChange = true;
						break;
					}else if(i == (oldItembreakdown.size() - 1) && oldItembreakdown.get(i).doSumRowHashCode() != newItembreakdown.get(i).doSumRowHashCode()) {
						isChange = true;
						break;
					}else {
						if(oldItembreakdown.get(i).doDataRowHashCode() != newItembreakdown.get(i).doDataRowHashCode()) {
							isChange = true;
							break;
						}
					}
				}
			}else {
				isChange = true;
			}
		}
		return isChange;
	}
	/**
	 * 判定数据是否发生变化
	 * @param oldBillitem
	 * @param billItem
	 * @return
	 */
	private boolean isDataChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
		// A missing extend object on either side counts as a change; otherwise only the stored
		// hashCode strings are compared.
		Optional<Quoted_Billitem4tbq.ExtendObject> oldOb = oldBillitem.extendStrToObject();
		Optional<Quoted_Billitem4tbq.ExtendObject> newOb = billItem.extendStrToObject();
		return (!oldOb.isPresent() || !newOb.isPresent() || !Objects.equal(oldOb.get().hashCode, newOb.get().hashCode));
	}
	private boolean isBillItemModeChange(Quoted_Billitem4tbq oldBillitem, Quoted_Billitem4tbq billItem) {
		// A null mode reads as 0, and only a switch from 0 to 1 counts; 1 to 0 is not a change.
		Integer oldMode = oldBillitem.getBillItemMode() == null ? 0 : oldBillitem.getBillItemMode();
		Integer newMode = billItem.getBillItemMode() == null ? 0 : billItem.getBillItemMode();
		return oldMode == 0 && newMode == 1;
	}
	/**
	 * Pairs each incoming bill item with its old row by tbqbillitemid; items with no old row are
	 * not recorded. Old rows of itemType 3 and 31 are not in this map, so
	 * compareBillItemDataOthers covers them. Any of the four tests marks the item: it is added to
	 * the subproject's change list, the cache is flagged as an addendum, and the subproject joins
	 * subprojectChangeSet, which importNewProject and dealSubprojectAddendum read later.
	 */
	private void compareBillItemData(Map<Integer, Quoted_Billitem4tbq> oldBillitemstables, ProjectFileUtil.TenderFileBeanCache cache) {
		cache.subprojects.stream().forEach((subproject) -> {
			if(cache.elementMap.containsKey(subproject)) {
				cache.elementMap.get(subproject).stream().forEach((element) -> {
					if(cache.billItemMap.containsKey(element)) {
						cache.billItemMap.get(element).stream().forEach((billItem) -> {
							Quoted_Billitem4tbq oldBillitem = oldBillitemstables.get(billItem.getTbqbillitemid());
							if(oldBillitem != null) {
								boolean isFixedChange = isFixedChange(oldBillitem, billItem);
								boolean isBreakDownChange = isBreakDownChange(oldBillitem, billItem);
								boolean isDataChange = isDataChange(oldBillitem, billItem);
								boolean isBillItemModeChange = isBillItemModeChange(oldBillitem, billItem);
								if(isFixedChange || isBreakDownChange || isDataChange || isBillItemModeChange) {
									List<Quoted_Billitem4tbq> changes = null;
									if(!cache.billItemChangeMap.containsKey(subproject)) {
										changes = Lists.newArrayList();
										cache.billItemChangeMap.put(subproject, changes);
									}else {
										changes = cache.billItemChangeMap.get(subproject);
									}
									changes.add(billItem);
									cache.isAddendum = true;
									cache.subprojectChangeSet.add(subproject);
								}
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Comparison state for itemType 3 headings and their itemType 31 descendants, old side from
	 * database rows and new side from the incoming file, keyed by tbqbillitemid; needETLDataMap
	 * starts empty and is handed to compareSubprjectForTender.
	 */
	public  static class OthersCompareSource{
		/**
		 * Heading id to every itemType 31 item whose nearest heading ancestor it is.
		 */
		Map<Integer, List<Quoted_Billitem4tbq>> oldHeadingWithItems;
		/**
		 * Same grouping restricted to items of type 1 or 4, keyed by the item's own id; only these
		 * are compared.
		 */
		Map<Integer, Map<Integer,Quoted_Billitem4tbq>> oldHeadingWithCompareItems;
		Set<Integer> oldHeadingSet;
		Map<Integer, List<Quoted_Billitem4tbq>> newHeadingWithItems;
		Map<Integer, Map<Integer,Quoted_Billitem4tbq>> newHeadingWithCompareItems;
		Set<Integer> newHeadingSet;
		Map<Integer, Quoted_Billitem4tbq> newItemMap;
		Map<Integer, Quoted_Billitem4tbq> oldItemMap;
		Map<Integer, Quoted_Billitem4tbq> needETLDataMap = Maps.newHashMap();
		Map<Integer, Quoted_Billitem4tbq> removeNewItemMap;
		Set<Integer> notChangeHeadingSet;
	}
	
	private OthersCompareSource createOthersCompareSource(Map<Integer, Quoted_Billitem4tbq> oldBillitemOthers, ProjectFileUtil.TenderFileBeanCache cache) {
		OthersCompareSource othersCompareSource = new OthersCompareSource();
		Map<Integer, List<Quoted_Billitem4tbq>> oldHeadingWithItems = Maps.newHashMap();
		Map<Integer, Map<Integer, Quoted_Billitem4tbq>> oldHeadingWithCompareItems = Maps.newHashMap();
		Set<Integer> oldHeadingSet = Sets.newHashSet();
		Map<Integer, Quoted_Billitem4tbq> newItemMap = Maps.newHashMap();
		Map<Integer, List<Quoted_Billitem4tbq>> newHeadingWithItems = Maps.newHashMap();
		Map<Integer, Map<Integer, Quoted_Billitem4tbq>> newHeadingWithCompareItems = Maps.newHashMap();
		Set<Integer> newHeadingSet = Sets.newHashSet();
		othersCompareSource.oldHeadingWithItems =oldHeadingWithItems;
		othersCompareSource.oldHeadingWithCompareItems = oldHeadingWithCompareItems;
		othersCompareSource.oldHeadingSet = oldHeadingSet;
		othersCompareSource.newHeadingWithItems = newHeadingWithItems;
		othersCompareSource.newHeadingWithCompareItems = newHeadingWithCompareItems;
		othersCompareSource.newHeadingSet = newHeadingSet;
		othersCompareSource.oldItemMap = oldBillitemOthers;
		othersCompareSource.newItemMap = newItemMap;
		//处理老数据
		oldBillitemOthers.values().forEach((item) -> {
			int itemType = item.getItemType();
			int type = item.getType();
			if(itemType == 3) {
				oldHeadingSet.add(item.getTbqbillitemid());
			}else if(itemType == 31) {
				Quoted_Billitem4tbq p = item;
				do {
					p = oldBillitemOthers.get(p.getTbqpbillitemid());
					if(p != null && p.getItemType() == 3) {
						if(type == 1 || type == 4) {
							Map<Integer, Quoted_Billitem4tbq> headingWithCompareList = oldHeadingWithCompareItems.get(p.getTbqbillitemid());
							if(headingWithCompareList == null) {
								headingWithCompareList = Maps.newHashMap();
								oldHeadingWithCompareItems.put(p.getTbqbillitemid(), headingWithCompareList);
							}
							headingWithCompareList.put(item.getTbqbillitemid(), item);
						}
						List<Quoted_Billitem4tbq> headingList = oldHeadingWithItems.get(p.getTbqbillitemid());
						if(headingList == null) {
							headingList = Lists.newArrayList();
							oldHeadingWithItems.put(p.getTbqbillitemid(), headingList);
						}
						headingList.add(item);
						// Clearing p ends the climb, so an item is grouped only under its nearest
						// heading.
						p = null;
					}
				}while(p != null);
			}
		});
		//处理集合数据
		cache.subprojects.stream().forEach((subproject) -> {
			if(cache.elementMap.containsKey(subproject)) {
				cache.elementMap.get(subproject).stream().forEach((element) -> {
					if(cache.billItemMap.containsKey(element)) {
						cache.billItemMap.get(element).stream().forEach((billItem) -> {
							int itemType = billItem.getItemType() != null ? billItem.getItemType() : 0;
							if(itemType == 3 || itemType == 31) {
								newItemMap.put(billItem.getTbqbillitemid(), billItem);
							}
						});
					}
				});
			}
		});
		newItemMap.values().forEach((item) -> {
			int itemType = item.getItemType();
			int type = item.getType();
			if(itemType == 3) {
				newHeadingSet.add(item.getTbqbillitemid());
			}else if(itemType == 31) {
				Quoted_Billitem4tbq p = item;
				do {
					p = newItemMap.get(p.getTbqpbillitemid());
					if(p != null && p.getItemType() == 3) {
						if(type == 1 || type == 4) {
							Map<Integer, Quoted_Billitem4tbq> headingWithCompareList = newHeadingWithCompareItems.get(p.getTbqbillitemid());
							if(headingWithCompareList == null) {
								headingWithCompareList = Maps.newHashMap();
								newHeadingWithCompareItems.put(p.getTbqbillitemid(), headingWithCompareList);
							}
							headingWithCompareList.put(item.getTbqbillitemid(), item);
						}
						List<Quoted_Billitem4tbq> headingList = newHeadingWithItems.get(p.getTbqbillitemid());
						if(headingList == null) {
							headingList = Lists.newArrayList();
							newHeadingWithItems.put(p.getTbqbillitemid(), headingList);
						}
						headingList.add(item);
						p = null;
					}
				}while(p != null);
			}
		});
		return othersCompareSource;
	}
	
	/**
	 * With no old others rows the comparison is skipped and cache.othersCompareSource stays null,
	 * which both import paths check. Each old heading starts as changed and becomes unchanged only
	 * if the new file has it, its own hash matches, and either neither side has compare items or
	 * both have the same count with every old key present and unchanged. Old compare items {10,
	 * 11} against new {10, 11} with equal hashes are unchanged; against {10, 12} the heading stays
	 * changed. Headings found only in the new file are never visited.
	 */
	private void compareBillItemDataOthers(Map<Integer, Quoted_Billitem4tbq> oldBillitemOthers, ProjectFileUtil.TenderFileBeanCache cache) {
		if(oldBillitemOthers.size() > 0) {
			OthersCompareSource othersCompareSource = createOthersCompareSource(oldBillitemOthers, cache);
			cache.othersCompareSource = othersCompareSource;
			//对以下两个对象，如果两侧都无增补数据，则以增补表为准，故有此集合
			Set<Integer> notChangeHeadingSet = Sets.newHashSet();
			Map<Integer, Quoted_Billitem4tbq> removeNewItemMap = Maps.newHashMap();
			othersCompareSource.notChangeHeadingSet = notChangeHeadingSet;
			othersCompareSource.removeNewItemMap = removeNewItemMap;
			//做比较
			othersCompareSource.oldHeadingSet.forEach((oldHeadingId) -> {
				boolean isChange = true;
				if(othersCompareSource.newHeadingSet.contains(oldHeadingId)) {
					Quoted_Billitem4tbq newHeading = othersCompareSource.newItemMap.get(oldHeadingId);
					Quoted_Billitem4tbq oldHeading = othersCompareSource.oldItemMap.get(oldHeadingId);
					boolean isHeadingDataChange = isDataChange(oldHeading, newHeading);
					if(!isHeadingDataChange) {
						//建立老清单项集合
						Map<Integer, Quoted_Billitem4tbq> oldHeadingWithCompareItemsList = othersCompareSource.oldHeadingWithCompareItems.get(oldHeadingId);
						//建立新清单项集合
						Map<Integer, Quoted_Billitem4tbq> newHeadingWithCompareItemsList = othersCompareSource.newHeadingWithCompareItems.get(oldHeadingId);
						// Equal size plus every old key found on the new side means the key sets
						// are identical; if only one side has compare items the heading stays
						// changed.
						if(oldHeadingWithCompareItemsList != null && newHeadingWithCompareItemsList != null && oldHeadingWithCompareItemsList.size() == newHeadingWithCompareItemsList.size()) {
							for(int key : oldHeadingWithCompareItemsList.keySet()) {
								if(newHeadingWithCompareItemsList.containsKey(key)) {
									Quoted_Billitem4tbq oldItem = oldHeadingWithCompareItemsList.get(key);
									Quoted_Billitem4tbq newItem = newHeadingWithCompareItemsList.get(key);
									isChange = isDataChange(oldItem, newItem);
									if(isChange) {
										break;
									}
								}else {
									isChange = true;
									break;
								}
							}
						}
						//老标题无项，新标题也无项，不用比较
						if(oldHeadingWithCompareItemsList == null && newHeadingWithCompareItemsList == null) {
							isChange = false;
						}
					}
				}
				if(!isChange) {
					if(104284 == oldHeadingId) {
						System.out.print("");
					}
					//本级无变化,不比较并加入缓存
					notChangeHeadingSet.add(oldHeadingId);
					if(othersCompareSource.newHeadingWithItems.containsKey(oldHeadingId)) {
						othersCompareSource.newHeadingWithItems.get(oldHeadingId).forEach((item) -> {
							removeNewItemMap.put(item.getTbqbillitemid(), item);
						});
					}
				}
			});
		}
	}
	
	/**
	 * Replaces any addendum record with the same user, project GUID, subproject and type with a
	 * fresh one whose extend JSON maps the subproject id, as a string, to the database ids of its
	 * changed bill items; a subproject without changes gets an empty list. It must run after the
	 * bill insert, because the changed items are the same objects from cache.billItemMap and only
	 * then carry their new billitemid.
	 */
	private void dealSubprojectAddendum(String userId, int type, ProjectFileUtil.TenderFileBeanCache cache,Subproject subproject) {
		SubprojectAddendum subprojectAddendum = new SubprojectAddendum(userId,
				cache.project.getTbqProjectGUID(), subproject.getSubprojectid(), type);
		subprojectAddendumMapper.delete(subprojectAddendum);
		SubprojectAddendum.ExtendObject extendObject = new SubprojectAddendum.ExtendObject();
		extendObject.version = 1;
		extendObject.addendumIds = Maps.newHashMap();
		List<Integer> ids1 = Lists.newArrayList();
		if(cache.billItemChangeMap.containsKey(subproject)) {
			List<Quoted_Billitem4tbq> changes = cache.billItemChangeMap.get(subproject);
			changes.forEach((item) -> {
				ids1.add(item.getBillitemid());
			});
			}
		extendObject.addendumIds.put(String.valueOf(subproject.getSubprojectid()), ids1);
		subprojectAddendum.extendObjectToStr(extendObject);
		subprojectAddendumMapper.save(subprojectAddendum);
	}
	/**
	 * 对二次及其以后导入做差异化处理
	 * @param cache
	 */
	private int importChangeProject(ProjectFileUtil.TenderFileBeanCache cache) {
		Project_Query oldProject = cache.tenderProjectInfo.oldProject;
		Map<Integer, Subproject> prevSubProjectMap = Maps.newHashMap();
		Map<Integer, Quoted_Billitem4tbq> oldBillitemstables = Maps.newHashMap();
		Map<Integer, Quoted_Billitem4tbq> oldOthersBillitemstables = Maps.newHashMap();
		// Kept on the cache for later steps, and indexed by the file's subproject id; a repeated
		// id keeps the last row.
		List<Subproject> oldSubProjectList = subprojectMapper.getAllSubProjects(oldProject.getQueryprojectid());
		cache.oldSubProjectList = oldSubProjectList;
		oldSubProjectList.forEach((prevSubProject) -> {
			prevSubProjectMap.put(prevSubProject.getTbqsubprojectid(), prevSubProject);
		});
		//加载老数据集
		loadOldSubprojectData(oldBillitemstables, oldOthersBillitemstables, oldSubProjectList);
		//比较数据变动
		compareBillItemData(oldBillitemstables, cache);
		compareBillItemDataOthers(oldOthersBillitemstables, cache);
		//任何情况，均新插入数据，只是我们作为变动处理，这里需要把全景码和文件版本号保持下来：以方便将来的图纸差异比较
		Project_Query.ExtendObject oldProjectExtendObject = null;
		// An old project without extend data is treated as version 1 with an empty md5, so the new
		// import becomes version 2.
		if(oldProject.extendStrToObject().isPresent()) {
			oldProjectExtendObject = oldProject.extendStrToObject().get();
		}else {
			oldProjectExtendObject = new Project_Query.ExtendObject();
			oldProjectExtendObject.version = 1;
			oldProjectExtendObject.md5 = "";
			oldProjectExtendObject.type = 0;
		}
		// get() needs cache.project to already hold an extend string. An old version of 3 makes
		// this 4; type 2 marks a changed import, and md5 is the new file's fingerprint.
		Project_Query.ExtendObject newProjectExtendObject = cache.project.extendStrToObject().get();
		newProjectExtendObject.version = oldProjectExtendObject.version + 1;
		newProjectExtendObject.md5 = cache.tenderProjectInfo.guid;
		newProjectExtendObject.type = 2;
		cache.project.extendObjectToStr(newProjectExtendObject);
		//插入
		importNewProject(cache);
		//设置历史单项自身无效标示
		cache.subprojects.stream().forEach((subproject) -> {
			// Only old subprojects whose tbqsubprojectid reappears in the new file are logically
			// deleted here.
			if(prevSubProjectMap.containsKey(subproject.getTbqsubprojectid())) {
				subprojectMapper.deleteSubProjectByLogic(prevSubProjectMap.get(subproject.getTbqsubprojectid()).getSubprojectid());
			}
		});
		//设置历史单项被替身无效标示，以保证长度为0的无效
		projectMapper.delPrevMainProject(cache.project.getQueryprojectid(), cache.project.getTbqProjectGUID(), cache.tenderProjectInfo.user.getUserid());
		//比较清单项和单价构成数据
		cache.subprojects.forEach((subproject) -> {
			// The user id is passed for both user arguments, and an empty map stands in when no
			// others comparison ran.
			tBQClientService.compareSubprjectForTender(cache.project.getTbqProjectGUID(), 
					subproject, 
					cache.tenderProjectInfo.user.getUserid(),
					cache.tenderProjectInfo.user.getUserid(),
					cache.othersCompareSource != null ? cache.othersCompareSource.needETLDataMap : Maps.newHashMap());
		});
		// The old project's name follows the latest file name.
		if(!Objects.equal(oldProject.getName(), cache.tenderProjectInfo.name)) {
			oldProject.setName(cache.tenderProjectInfo.name);
			projectMapper.updateByPrimaryKey(oldProject);
		}
		fileCacheService.removeSubProjectFileFromCache(oldProject.getQueryprojectid());
		// The old project's id is returned, not the new one's, and it only signals success to
		// importTBQData.
		return oldProject.getQueryprojectid();
	}
	
	/**
	 * 判断是否已经被确价
	 * @param subProjectIDs
	 * @return
	 */
	public boolean getHasAdopt(List<Integer> subProjectIDs) {
		// For each subproject this looks up element ids, then bill item ids, then counts adopt
		// rows, and returns true at the first subproject with any; an empty list or empty lookups
		// give false.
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
	
	/**
	 * True only for a non-null, non-empty list.
	 */
	public boolean judgeExist(List<Integer> ids) {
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

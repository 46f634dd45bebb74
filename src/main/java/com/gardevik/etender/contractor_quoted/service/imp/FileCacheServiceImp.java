/*
 * Builds and caches per-user file bundles of a contractor quote's sub-project trees, and serves an
 * export view read back from them. On a cache miss, getSubProjectCache loads the project's
 * sub-projects, fills each data-level row with bill-item values through loadSubProjectDataTable,
 * and writes element trees, table data and sub-projects as JSON files plus a zip.
 * loadSubProjectDataTable walks rows from the deepest level upward, so each child's amounts,
 * rates, breakdown links and addendum flags reach its parent before that parent is rolled into its
 * own parent. loadExportDataForQuote reads the cached table file back and turns one subtree into
 * spreadsheet-style JSON rows.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.contractor_quoted.service.i.FileCacheService;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("contractor_quoted_FileCacheService")
public class FileCacheServiceImp implements FileCacheService {
	/**
	 * Keys into each row's rowData map, shared by the roll-up, breakdown and export steps.
	 */
	private static final String ADJUSTNETRATE = "adjustnetrate";
	private static final String DESCRIPTION = "description";
	private static final String IS_ADDENDUM = "IsAddendum";
	private static final String CHILD_IS_RATE = "childIsRate";
	private static final String ADJUSTNETAMOUNT = "adjustnetamount";
	private static final String PRICETYPE = "pricetype";
	private static final String IS_MAY_ADDENDUM = "IsMayAddendum";
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final StorageService storageService;
	private final SecurityService securityService;
	private final FileCacheServiceTool fileCacheServiceTool;
	private final TenderAccuracyService tenderAccuracyService;
	private final CacheManager cacheManager;
	/**
	 * Name of the Spring cache holding FileCache entries, each keyed by user id followed by
	 * project id.
	 */
	private static final String SUBPROJECTFILE = "CONTRACTORSUBPROJECTFILE";
	private static final String JSON_FILE = ".json";

	public FileCacheServiceImp(StorageService storageService, SecurityService securityService,
			CacheManager cacheManager, FileCacheServiceTool fileCacheServiceTool,
			TenderAccuracyService tenderAccuracyService) {
		this.tenderAccuracyService = tenderAccuracyService;
		this.storageService = storageService;
		this.securityService = securityService;
		this.cacheManager = cacheManager;
		this.fileCacheServiceTool = fileCacheServiceTool;
	}

	/**
	 * The key is plain concatenation: user "u7" and project 12 give "u712"; getFileCache must
	 * build the key the same way to find the entry.
	 */
	private void setFileCache(String userid, int projectId, FileCache cache) {
		cacheManager.getCache(SUBPROJECTFILE).put(userid + String.valueOf(projectId), cache);
	}

	private FileCache getFileCache(String userid, int projectId) {
		return cacheManager.getCache(SUBPROJECTFILE).get(userid + String.valueOf(projectId), FileCache.class);
	}

	private FileCache removeFileCache(String cacheKey) {
		FileCache cache = cacheManager.getCache(SUBPROJECTFILE).get(cacheKey, FileCache.class);
		if (cache != null) {
			// The entry is overwritten with null rather than evicted, and the previous value is
			// returned so its files can be deleted.
			cacheManager.getCache(SUBPROJECTFILE).put(cacheKey, null);
		}
		return cache;
	}

	/**
	 * file key rule: user id is at front. use for clear file cache
	 * 
	 * @param userid
	 * @param projectId
	 * @return
	 * @throws IOException
	 */
	private FileCache getSubProjectCache(String userid, int projectId) throws IOException {
		try {
			FileCache cache = getFileCache(userid, projectId);
			// Loads and stores only on a miss; a null result from loading is stored too, so the
			// next call tries loading again.
			if (cache == null) {
				cache = loadSubProjectFileCache(projectId);
				setFileCache(userid, projectId, cache);
			}
			return cache;
		} catch (IOException e) {
			log.error(e.getMessage());
			e.printStackTrace();
			// The IOException is logged and rethrown; getSubProjectFileFromCache turns it into a
			// null result.
			throw e;
		}
	}

	/**
	 * Stores the current time in startTime; the second argument is not read.
	 */
	private void getEndTime(AtomicLong startTime, String log) {
		long endTime = System.currentTimeMillis();
		startTime.set(endTime);
	}

	/**
	 * Builds a FileCache for one project: each sub-project that has a tree index contributes an
	 * element tree and its data-level rows, which are filled in place before all three lists are
	 * written as JSON and zipped.
	 */
	private FileCache loadSubProjectFileCache(Project_Query project) throws IOException {
		List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
		List<FileCache.TableData> das = Lists.newArrayList();
		List<File> sourceList = Lists.newArrayList();
		FileCache fileCache = FileCache.createInstance();
		// load subprojects by projectid and email
		List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(
				project.getQueryprojectid());
		// With no sub-project list, no files are written, the received time is not updated, and an
		// empty FileCache is returned.
		if (subProjects != null) {
			subProjects.forEach(subProject -> {
				SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool
						.findOne(subProject.getSubprojectid());

				// Sub-projects without a tree index are skipped and appear only in the sub-project
				// file, not in the tree or table files.
				if (subProjectTreeIndex != null) {
					SubProjectTreeIndex.ElementTree elementTree = subProjectTreeIndex.elementTreeStrToObject().get();
					List<SubProjectTreeIndex.DataLevelTree> dataLevelTree =
							subProjectTreeIndex.dataLevelTreeStrToObject().get();
					FileCache.TableData tableData = new FileCache.TableData();
					// The table entry holds the same list that loadSubProjectDataTable fills next,
					// so the rowData it computes is what gets written.
					tableData.datas = dataLevelTree;
					// Runs before both lists are written, because it may also set addendum flags
					// on the element tree.
					loadSubProjectDataTable(project, elementTree, subProject, dataLevelTree);
					ets.add(elementTree);
					das.add(tableData);
				}
			});

			// Each output file gets a fresh ObjectId name; a null file means that part is neither
			// written nor zipped.
			File elementTreeFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
			if (elementTreeFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
				jsonFileWriter.writeArrayOnce(ets);
				fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
				sourceList.add(elementTreeFile);
			}

			File dataLevelTreeFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
			if (dataLevelTreeFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
				jsonFileWriter.writeArrayOnce(das);
				fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
				sourceList.add(dataLevelTreeFile);
			}

			File subProjectFile = storageService.createIndexFilePath(ObjectId.id() + JSON_FILE, "file-cache-dir");
			if (subProjectFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
				// Only the zip keeps this file; no path to it is stored on the FileCache.
				jsonFileWriter.writeArrayOnce(subProjects);
				sourceList.add(subProjectFile);
			}

			File zipFile = storageService.createIndexFilePath(ObjectId.id() + ".zip", "file-cache-dir");
			if (zipFile != null) {
				// The zip holds whichever of the three JSON files were created.
				storageService.zipFile(sourceList, zipFile);
				fileCache.zipPath = zipFile.getAbsolutePath();
			}
			// Called only after the cache files have been written.
			fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());
		}
		return fileCache;
	}


	/**
	 * load data by projectid
	 *
	 * @param projectID project id
	 * @return {@link FileCache}
	 * @throws IOException IOException
	 */
	private FileCache loadSubProjectFileCache(int projectID) throws IOException {
		// load the project by its id
		Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
		// An unknown project id yields null, which the caller caches as a miss.
		if (project != null) {
			return loadSubProjectFileCache(project);
		}
		return null;
	}

	/**
	 * Fills one row's rowData and indexes it three ways: by level in dataLevelTrees, by numeric id
	 * in dataLevelIdMap, and by (rId, t) in the table. Rows with t 1 use their bill item; other
	 * rows get a map built without one. Every row, and every extra row for the current user, is
	 * appended to resultDataLevelTreeList.
	 */
	private void dealDataLeveltTrees(
			Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees,
			Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable,
			SubProjectTreeIndex.DataLevelTree dataLevelTree,
			Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
			List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList) {
		final User subConUser = securityService.getCurrentUser();
		resultDataLevelTreeList.add(dataLevelTree);
		// For t 1 rows, rowData is filled only when rId matches a loaded bill item; otherwise it
		// stays as it was.
		if (dataLevelTree.t == 1) {
			Quoted_Billitem4tbq bi = billitemMap.get(dataLevelTree.rId);
			if (bi != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(bi);
				boolean b = billItemOthersTable.containsRow(bi.getBillitemid());
				if (b) {
					// Extra rows take ids counting up from this row's id; a row with id "40" and
					// two extras gives them 41 and 42.
					AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(bi.getBillitemid());
					// Only extra rows stored under the current user's id are added.
					if (rows.containsKey(subConUser.getUserid())) {
						List<Quoted_Billitem4tbq> subConUserOthers = rows.get(subConUser.getUserid());
						if (subConUserOthers != null) {
							subConUserOthers.forEach(subConUserOther -> dealOthers(index, subConUserOther,
									resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap,
									dataLevelTree, billItemDataLevelTreeTable));
						}
					}
				}
			}
		} else {
			dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(null, dataLevelTree);
		}
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		// add data to dataLevelTree and give parent child relationship
		List<SubProjectTreeIndex.DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		// Row ids must be numeric strings; Integer.valueOf throws otherwise.
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * deal other rows for each billitem
	 *
	 * @param index other rows id
	 * @param billitemOthers other rows data
	 * @param resultDataLevelTreeList id lists
	 * @param dataLevelTrees dataLevelTrees
	 * @param dataLevelIdMap dataLevelIdMap
	 * @param p parent
	 * @param billItemDataLevelTreeTable billItemTable
	 */
	public void dealOthers(AtomicInteger index, Quoted_Billitem4tbq billitemOthers,
			List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList,
			Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees,
			Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap,
			SubProjectTreeIndex.DataLevelTree p,
			Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable) {
		// Creates an extra row one level below parent p, with the next id from index, and
		// registers it in the same lists and maps as normal rows.
		SubProjectTreeIndex.DataLevelTree dataLevelTree = new SubProjectTreeIndex.DataLevelTree(
				index.incrementAndGet(), Integer.valueOf(p.id), p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		// set leaf value
		p.isLeaf = false;
		dataLevelTree.rId = billitemOthers.getBillitemid();
		// Extra rows are marked with t 2 so the (rId, t) table keeps them apart from their
		// parent's t 1 entry.
		dataLevelTree.t = 2;
		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitemOthers);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<SubProjectTreeIndex.DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Copies the last breakdown rate of value into parent p and records value's id as
	 * linkBreakdownId. Every call in this class passes null users, which takes the flat rowData
	 * path.
	 */
	private void setBreakDown(List<User> users, SubProjectTreeIndex.DataLevelTree p,
							  SubProjectTreeIndex.DataLevelTree value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (users != null) {
			setBreakDown("adopted", p, value);
			setBreakDown("pte", p, value);
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				setBreakDown(userIndex, p, value);
			}
		}
		else {
			setBreakDown(p, value);
		}

	}

	private void setBreakDown(String key, SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value) {
		// In the keyed form, both rows keep a nested map under the key, and the breakdown list is
		// read from its adjustbreakdown entry.
		List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map) value.rowData.get(key)).get("adjustbreakdown");
		if (breakdown != null) {
			// Only the last breakdown entry supplies the rate; an empty list would throw here.
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				((Map) p.rowData.get(key)).put(ADJUSTNETRATE, getBreakDValue(value.rowData, itembreakdown));
			}
		}

	}

	private void setBreakDown(SubProjectTreeIndex.DataLevelTree p,
							  SubProjectTreeIndex.DataLevelTree value) {
		// In the flat form, the breakdown list is read from the row's description entry.
		List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get(DESCRIPTION);
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				p.rowData.put(ADJUSTNETRATE, getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/**
	 * Returns the breakdown's rate as a string when the row's hasFormula is true, otherwise its
	 * rateExpr as a string, and null when the chosen field is null.
	 */
	public String getBreakDValue(Map<String, Object> rowdata, Itembreakdown itembreakdown) {
		if (rowdata.get("hasFormula") != null && (boolean) rowdata.get("hasFormula")) {
			return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
		} else {
			return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
		}
	}

	/**
	 * Runs once all levels are done: if any element was recorded, the first result row and the
	 * element tree are flagged, and the tool walks the tree with the recorded ids.
	 */
	private void dealAddendumTags(Set<Integer> elementAddendumflags,
								  List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList,
								  SubProjectTreeIndex.ElementTree elementTree) {
		if (!elementAddendumflags.isEmpty()) {
			dataLevelTreeList.get(0).rowData.put(IS_ADDENDUM, true);//设置顶层为true
			elementTree.isAddendum = true;
			fileCacheServiceTool.elementTreeLoop(elementTree, elementAddendumflags);
		}
	}

	/**
	 * A type 9 row under a parent of type 1 is remembered as the breakdown source for the rows
	 * that follow it on the same level. Under a parent of type 2, the parent gets childIsRate 9
	 * and takes the row's breakdown rate.
	 */
	private void dealBreakDown(SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value,
			List<User> users, Byte ptype,
			AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree) {
		//分包FR 修改 adjustnetrate时，乡下同步的逻辑
		if (ptype != null && ptype == 1) {
			breakDownDataLevelTree.set(value);
		} else if (ptype != null && ptype == 2) {
			p.rowData.put(CHILD_IS_RATE, 9);
			setBreakDown(users, p, value);
		}
	}

	/**
	 * Copies the remembered breakdown rate into a type 2 row whose parent had no childIsRate when
	 * the row was read. The units must match ignoring case, and the breakdown unit must not be the
	 * text "[Null]". Past that, a parent pricetype of 1 with unit "ITEM" is allowed only if the
	 * row has a quantity.
	 */
	private void dealHeadingBreakDown(AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree,
	        								Byte type, SubProjectTreeIndex.DataLevelTree value, List<User> users,
	        		                        Integer childIsRate, Byte pricetype) {
		//分包FR 修改 adjustnetrate时，乡下同步的逻辑，同时需要在equal的过程中，考虑Quantity是否应该为空的情况（通过billitem或spread sheet）
		if (breakDownDataLevelTree.get() != null && type == 2 && (childIsRate == null)) {
			// The remembered row must have a breakdown list under description; its last entry
			// gives the unit.
			List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDownDataLevelTree.get().rowData.get
					(DESCRIPTION);
			if (breakdownList.get(breakdownList.size() - 1) != null) {
				String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
				String breakdownUnitUp = null;
				String billItemUnitUp = null;
				// Units are compared upper-cased, so "m2" and "M2" match; the "[Null]" check uses
				// the unit as stored.
				if (breakdownUnit != null) {
					breakdownUnitUp = breakdownUnit.toUpperCase();
				}
				String billItemUnit = (String)value.rowData.get("unit");
				if (billItemUnit != null) {
					billItemUnitUp = billItemUnit.toUpperCase();
				}
				boolean isExtend = false;
				boolean isExpandAndHasQty = false;
				// hasQty counts only when isExtend is present; otherwise the else branch checks
				// whether qty parses as a number.
				if (value.rowData.containsKey("isExtend")) {
					isExtend = (boolean) value.rowData.get("isExtend");
					if (value.rowData.containsKey("hasQty"))
						isExpandAndHasQty = (boolean) value.rowData.get("hasQty");
				}
				// 当分别输入unit和qty的时候，就会有isExtend的出现，出现的时候，isExtend = true
				if (isExtend) {
					// Example: unit "item", parent pricetype 1, isExtend true and hasQty false
					// fails the test, so no rate is linked.
					if(Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit,"[Null]")

							&& (pricetype != 1 || !Objects.equal(billItemUnitUp, "ITEM") || isExpandAndHasQty)

					) {// 单位或者quantity equal

						// 同一单位,费率同步更新
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				} else {
					// Same test as above, except that the qty text must pass DataUtil.isNumber in
					// place of the hasQty flag.
					if(Objects.equal(breakdownUnitUp, billItemUnitUp)
							&&
							!Objects.equal(breakdownUnit,"[Null]")

							// 同一单位,费率同步更新 ,
							// 当分别输入unit和Item但Item不是数字的时候，不创建Breakdown行，就不应该出现link的问题
							&&
							(
									pricetype != 1 || !Objects.equal(billItemUnitUp, "ITEM")
											|| DataUtil.isNumber((String)value.rowData.get("qty"))

							)
							) {
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				}
			}
		}
	}

	//当子项是费率，计算网要率之和
	private void sumAdjustnetrate(SubProjectTreeIndex.DataLevelTree p,
	        							  SubProjectTreeIndex.DataLevelTree value,
										  TenderAccuracyService.AccuracyTool accuracy) {
		// Adds a child's adjustnetrate to the parent's. An empty parent rate counts as 0, so a
		// parent "" and a child "2.25" give accuracy.sum(0.0, 2.25, "MARKUPRATE").
		if (value.rowData.get(ADJUSTNETRATE) != null && !String.valueOf(value.rowData.get(ADJUSTNETRATE)).equals("")) {
			double value1 = 0.0;
			double value2 = 0.0;
			if (p.rowData.get(ADJUSTNETRATE) != null
					&& !Objects.equal(String.valueOf(p.rowData.get(ADJUSTNETRATE)), "")) {
				// Both values must parse as doubles; non-numeric text throws, and the caller
				// catches it.
				value1 = Double.parseDouble(String.valueOf(p.rowData.get(ADJUSTNETRATE)));
			}
			value2 = Double.parseDouble(String.valueOf(value.rowData.get(ADJUSTNETRATE)));
			// markuppercent的精度设置
			p.rowData.put(ADJUSTNETRATE, accuracy.sum(value1, value2, "MARKUPRATE"));
		}
	}


	//当子项和母项都是固定价格，清空子项的qty和adjustnetrate
	private void dealFixedPrice(Byte ppricetype, Byte type, SubProjectTreeIndex.DataLevelTree value) {
		// Type 3 rows under a parent with pricetype 3 lose rate and amount and get a blank qty.
		// This runs after the roll-up in loadSubProjectDataTable, so the parent's totals already
		// include them.
		if (type != null && type == 3 && ppricetype != null && ppricetype == 3) {
			value.rowData.remove(ADJUSTNETRATE);
			value.rowData.remove(ADJUSTNETAMOUNT);
			value.rowData.put("qty", "");
		}

		// Any row with its own pricetype 3 loses its rate and gets a blank qty, but keeps its
		// amount.
		Byte pricetype = (Byte)value.rowData.get(PRICETYPE);
		if (pricetype != null && pricetype == 3) {
			value.rowData.remove(ADJUSTNETRATE);
			value.rowData.put("qty", "");
		}
	}

	/**
	 * Sets IsAddendum and IsMayAddendum flags from the change and delete id sets. Because levels
	 * run deepest first, IsMayAddendum set on a parent here is already present when that parent is
	 * processed as a child, so the flag climbs level by level.
	 */
	private void addAddendumTag(Byte type,
			SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value,
			Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds,
			Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags) {
		Byte ptype = (Byte) p.rowData.get("type");
		//若子项或分项是iscover
		if (billItemChangeIds.contains(value.rId)) {
			// A changed type 3 row under a type 2 parent flags the parent, not itself.
			if (type != null && type == 3 && ptype != null && ptype == 2) {
				p.rowData.put(IS_ADDENDUM, true);
			} else {
				value.rowData.put(IS_ADDENDUM, true);
			}
			p.rowData.put(IS_MAY_ADDENDUM, true);
		}
		//若子项被删除
		if (type != null && type == 2 && deleteBillItemIds.contains(value.rId)) {
			// Only type 2 rows are flagged for being in the deleted bill-item set.
			value.rowData.put(IS_ADDENDUM, true);
		}
		//若子项或分项被删除
		if (value.rowData.containsKey(IS_MAY_ADDENDUM) || deleteElementIds.contains(value.rId)) {
			// Only element rows (t 0) are flagged and recorded for the element-tree pass; any row
			// carrying the flag passes IsMayAddendum up to its parent.
			if (value.t == 0) {
				//分项加标记
				value.rowData.put(IS_ADDENDUM, true);
				//记录被删除或有子项变更的分项树id集合
				elementAddendumflags.add(value.rId);
			}
			//都加主父节点标记之前，先加自身是否有增补标记
			p.rowData.put(IS_MAY_ADDENDUM, true);

		}
	}

	/**
	 * Loads bill items, details and change sets for one sub-project, fills every row, then rolls
	 * values up one level at a time from the deepest, and finally applies addendum flags to the
	 * element tree.
	 */
	private void loadSubProjectDataTable(Project_Query project,
										 SubProjectTreeIndex.ElementTree elementTree,
										 Subproject subProject,
										 List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList) {

		String tbqProjectGUID = project.getTbqProjectGUID();
		// create empty table
		Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable =
				HashBasedTable.create();
		Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
		List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
		Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
		Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
		Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap= Maps.newHashMap();
		Set<Integer> billItemChangeIds = Sets.newHashSet();
		Set<Integer> deleteElementIds = Sets.newHashSet();
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		List<Quoted_Billitem4tbq> billitems  = Lists.newArrayList();
		List<Quoted_Detail4tbq> details  = Lists.newArrayList();
		Set<Integer> elementAddendumflags = Sets.newHashSet();
		// Fills the empty lists and id sets passed in; everything below reads only what this call
		// loaded.
		fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds,
				deleteElementIds, deleteBillItemIds);
		TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
		// billitemMap
		// first real billitem
		// then other billitem
		fileCacheServiceTool.billItemListToMap(billitemMap, billitems, deleteBillItemIds, false);
		if (!details.isEmpty()) {
			details.forEach(detail -> fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail));
		}
		// Every row must be indexed before the roll-up, because parents are found by id in
		// dataLevelIdMap.
		dataLevelTreeList.forEach(dataLevelTree -> dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable,
				dataLevelTree, dataLevelIdMap, billitemMap,
				billItemOthersTable, resultDataLevelTreeList));

		List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
		// Levels run from highest number to lowest; with levels 3, 2, 1, level-3 rows add into
		// level-2 parents before those parents add into level 1.
		Collections.sort(sortIndexList, Ordering.natural().reverse());

		sortIndexList.forEach(l -> {
			// A fresh holder for each level, so a remembered breakdown row affects only later rows
			// on the same level.
			AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
			List<SubProjectTreeIndex.DataLevelTree> list = dataLevelTrees.get(l);
			list.forEach(value -> {
				SubProjectTreeIndex.DataLevelTree p = null;
				// Rows without a parent, or whose parent id is not indexed, are skipped by the
				// roll-up.
				if (value.p != null) {
					p = dataLevelIdMap.get(Integer.valueOf(value.p));
				}
				Byte type = (Byte) value.rowData.get("type");
				if (p != null) {
					Byte ppricetype = (Byte) p.rowData.get(PRICETYPE);
					Byte ptype = (Byte) p.rowData.get("type");
					// childIsRate is read before this row may set it, so it reflects only earlier
					// siblings.
					Integer childIsRate = (Integer) p.rowData.get(CHILD_IS_RATE);

					try {
						// ================================= 分包合计 ==================================

						if (type != null && type == 3) { // 本条value为费率
							// Rate sums happen before dealFixedPrice may clear this row's rate, so
							// the parent still receives it.
							sumAdjustnetrate(p, value, accuracy);
						}

						// ================================= 分包FR 修改 adjustnetrate时，乡下同步 ========================
						if (type != null && type == 9) {
							dealBreakDown(p, value, null, ptype, breakDownDataLevelTree);
						} else {
							// 当子项下一级为费率，或为Item，无公式，无formula
							if (ptype != null && ptype == 2) {
								// Any non-type-9 row under a type 2 parent sets childIsRate 2,
								// which blocks dealHeadingBreakDown for later siblings.
								p.rowData.put(CHILD_IS_RATE, 2);
							}
						}

						dealHeadingBreakDown(breakDownDataLevelTree, type, value, null, childIsRate, ppricetype);

						// ================================= 分包合计 ===================================

						fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, null, ADJUSTNETAMOUNT);

						// ==================================  固定价格合计 ==========================

						dealFixedPrice(ppricetype, type, value);
						// ==================== 增补合计 ===================
						addAddendumTag(type, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags);

					} catch (Exception e) {
						// A failure in one row is printed and skipped; the other rows on the level
						// are still processed.
						e.printStackTrace();
					}
				}
			});
		});
		// -============================================================== 增补合计 loop
		dealAddendumTags(elementAddendumflags,resultDataLevelTreeList,elementTree);
 	}

	/**
	 * Compares two amounts, treating null or empty as 0. Numeric values are compared as doubles,
	 * so ("", 0d) are equal. A non-numeric first value always counts as equal, and a numeric first
	 * with a non-numeric second counts as unequal.
	 */
	public static boolean isPriceEqual(Object adjustnetamountexp, Object adjustnetamount) {
		boolean isEqual = false;
		if (StringUtils.isEmpty(adjustnetamountexp)) {
			adjustnetamountexp = 0d;
		}
		if (StringUtils.isEmpty(adjustnetamount)) {
			adjustnetamount = 0d;
		}
		if (DataUtil.isNumeric(adjustnetamountexp) && DataUtil.isNumeric(adjustnetamount)) {
			// Values that are not strings are cast to Double.
			isEqual = (adjustnetamountexp instanceof String ? Double.parseDouble((String) adjustnetamountexp)
					: ((Double) adjustnetamountexp).doubleValue()) == (adjustnetamount instanceof String
					? Double.parseDouble((String) adjustnetamount) : ((Double) adjustnetamount).doubleValue());
		} else if (!DataUtil.isNumeric(adjustnetamountexp)) {
			isEqual = true;
		}
		return isEqual;
	}

	/**
	 * Returns a header row plus one row for the subtree rooted at treeIndexId in the given
	 * sub-project, read from the cached table file. It returns an empty array when no cache or
	 * table path exists, and only the header when the file cannot be read or nothing matches.
	 */
	@Override
	public JSONArray loadExportDataForQuote(int projectId, String treeIndexId, int subProjectId) {
		JSONArray tableDataOfJson = new JSONArray();
		// Uses the current user's cache entry, building it on a miss.
		FileCache fileCache = getSubProjectFileFromCache(String.valueOf(projectId));
		if (fileCache == null || fileCache.tableDataPath == null) {
			return tableDataOfJson;
		}
		String tableDataStr = null;
		try (FileReader reader = new FileReader(fileCache.tableDataPath)) {
			tableDataStr = IOUtils.toString(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<SubProjectTreeIndex.DataLevelTree> sourceDatas = Lists.newArrayList();
		if (tableDataStr != null) {
			AtomicBoolean start = new AtomicBoolean(false);
			AtomicInteger tempLevel = new AtomicInteger(0);
			List<FileCache.TableData> tableDatas = JSON.parseArray(tableDataStr, FileCache.TableData.class);
			tableDatas.forEach(tableData -> {
				List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
				// Only table entries whose first row belongs to subProjectId are scanned.
				if (!io.jsonwebtoken.lang.Collections.isEmpty(datas) && datas.get(0).subProjectId == subProjectId){
					datas.forEach(data -> {
						// Collection stops at the first row at or above the root's level. With
						// root id "5" at level 1 and rows at levels 1, 2, 3, 2, 1, the first four
						// are taken.
						if (start.get() && data.l <= tempLevel.get())
							start.set(false);
						if (start.get() && data.l > tempLevel.get()) {
							sourceDatas.add(data);
						} else if (Objects.equal(data.id, treeIndexId)) {
							// The matched row sets the level that later rows must be deeper than.
							tempLevel.set(data.l);
							start.set(true);
							sourceDatas.add(data);
						}
					});
				}

			});
		}
		// Called even when nothing was collected, so the result holds at least the header row.
		genData(sourceDatas, tableDataOfJson);
		return tableDataOfJson;
	}

	private void genData(List<SubProjectTreeIndex.DataLevelTree> sourceDatas, JSONArray tableDataOfJson) {

		if (sourceDatas != null) {
			createStaticQuoteCols(tableDataOfJson);
			sourceDatas.forEach(sourceData -> {
				JSONObject cols = new JSONObject();
				// Column 0 is the row id, or a price code for type 2 rows; columns 1 to 8 hold row
				// values with blanks for nulls.
				cols.put("0", convertPriceType(sourceData.id, (Byte)sourceData.rowData.get("type"), (Byte)sourceData.rowData.get(PRICETYPE)));
				cols.put("1", sourceData.rowData.get(DESCRIPTION) != null ? sourceData.rowData.get(DESCRIPTION) : "");
				cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
				cols.put("3", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
				cols.put("4", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
				cols.put("5", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");
				cols.put("6", sourceData.rowData.get(ADJUSTNETRATE) != null ? sourceData.rowData.get(ADJUSTNETRATE) : "");
				cols.put("7", sourceData.rowData.get(ADJUSTNETAMOUNT) != null ? sourceData.rowData.get(ADJUSTNETAMOUNT) : "");
				String changeRemark = (String)sourceData.rowData.get("changeRemark");
				String remark = (String)sourceData.rowData.get("remark");
				remark = remark != null ? remark : "";
				// changeRemark takes precedence over remark when present.
				cols.put("8", changeRemark != null ? changeRemark : remark);
				// Columns -1 and -2 carry level and pricetype for the spreadsheet builder.
				cols.put("-1", sourceData.l);
				cols.put("-2", sourceData.rowData.get(PRICETYPE) != null ? sourceData.rowData.get(PRICETYPE) : "");
				tableDataOfJson.add(cols);

			});
		}
	}

	/**
	 * Only type 2 rows with pricetype 2 to 6 get a code; every other combination, including nulls,
	 * returns the row id.
	 */
	private String convertPriceType(String rownId, Byte type, Byte priceType) {
		if (priceType == null || type == null) {
			return rownId;
		} else if (priceType == 2 && type == 2) {
			return "RO";
		} else if (priceType == 3 && type == 2) {
			return "FA";
		} else if (priceType == 4 && type == 2) {
			return "FR";
		} else if (priceType == 5 && type == 2) {
			return "EP";
		} else if (priceType == 6 && type == 2) {
			return "AO";
		} else {
			return rownId;
		}


	}

	/**
	 * Header row whose keys line up with the data columns built in genData.
	 */
	private void createStaticQuoteCols(JSONArray tableDataOfJson) {
		// create static cols for excel
		JSONObject cols = new JSONObject();
		cols.put("0", " S/N");
		cols.put("1", "Description");
		cols.put("2", " Trade");
		cols.put("3", " Unit");
		cols.put("4", " Type");
		cols.put("5", " Qty");
		cols.put("6", " Net Rate");
		cols.put("7", " Net Amount");
		cols.put("8", " Remarks");
		tableDataOfJson.add(cols);
	}

	@Override
	public FileCache getSubProjectFileFromCache(String key) {
		try {
			User user = securityService.getCurrentUser();
			// The key must parse as an int; any failure, including a missing user, is logged and
			// returns null.
			return getSubProjectCache(user.getUserid(), Integer.valueOf(key));
		} catch (Exception e) {
			log.error(e.getMessage());
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void removeSubProjectFileFromCache(int key) {
		User user = securityService.getCurrentUser();
		String cacheKey;
		if (user != null) {
			// Matches the key format used by setFileCache when a user is signed in.
			cacheKey = user.getUserid() + String.valueOf(key);
		} else {
			cacheKey = String.valueOf(key);
		}
		// The cache entry is cleared first; its files are deleted only if an entry existed, and a
		// delete failure is logged, not thrown.
		FileCache cache = removeFileCache(cacheKey);
		if (cache != null) {
			try {
				fileCacheServiceTool.removeFileCache(cache);
			} catch (IOException e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
		}
	}
}

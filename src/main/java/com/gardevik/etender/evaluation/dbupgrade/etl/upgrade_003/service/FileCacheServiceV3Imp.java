/*
 * Builds and caches the bill-of-quantities data for a project as a FileCache that points at JSON
 * and zip files on disk. Two Guava LoadingCaches call the private loaders on a miss. The
 * string-keyed cache strips the current user's id from its key and builds a sub-project cache with
 * quote-style row maps; the integer-keyed cache builds a main-contractor evaluation cache. Each
 * build loads the project's sub-projects and their stored tree indexes, then runs two passes. A
 * first pass turns every DataLevelTree node into rowData and inserts Others rows; a second pass
 * walks tree levels from deepest to shallowest, rolling child rates and amounts into parents,
 * applying breakdown rates and marking addendum rows. The element trees, table data and
 * sub-project lists are written to files and zipped, and an evicted or invalidated entry hands its
 * FileCache to the tool's removeFileCache.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.BillItemManageService;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService.AccuracyTool;
import com.gardevik.etender.consultants_quoted.service.imp.TenderPdfService;
import com.gardevik.etender.consultants_quoted.version.VersionCompatibilityService;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.SubProjectTreeIndex.ElementTree;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.FileCache.TableData;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.service.BillItemFilterService;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring creates this bean with every collaborator injected through the constructor; the two
 * caches are built there once and are held for the bean's lifetime.
 */
@Service
public class FileCacheServiceV3Imp implements FileCacheServiceV3 {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final StorageService storageService;

	private final SecurityService securityService;

	/**
	 * Both listeners log the key and removal cause, then give the evicted FileCache to
	 * fileCacheServiceTool.removeFileCache; an IOException from that call is logged and not
	 * rethrown, so a removal never propagates an error.
	 */
	private final RemovalListener<String, FileCache> subProjectRemovalListener;
	private final RemovalListener<Integer, FileCache> projectRemovalListener;
	/**
	 * The loaders only delegate: a miss on the string cache runs loadSubProjectCache, and a miss
	 * on the integer cache runs loadProjectCache.
	 */
	private final CacheLoader<String, FileCache> subProjectCacheLoader;
	private final CacheLoader<Integer, FileCache> projectCacheLoader;

	/**
	 * Does the data loading, row conversion, summing and file creation whose order this class
	 * decides.
	 */
	private final FileCacheServiceToolV3 fileCacheServiceTool;

	private final BillItemManageService billItemManageService;
	private final TenderAccuracyService tenderAccuracyService;
	private final TenderPdfService tenderPdfService;
	private final BillItemFilterService billItemFilterService;
	private final VersionCompatibilityService versionCompatibilityService;
	/**
	 * Keyed by a string that holds the current user's id together with a project id;
	 * loadSubProjectCache shows how the key is taken apart.
	 */
	private final LoadingCache<String, FileCache> subProjectFileCache;

	/**
	 * Keyed by the query project id; removeProjectFileFromCache drops entries from it.
	 */
	private final LoadingCache<Integer, FileCache> projectFileCache;

	/**
	 * Exposes the string-keyed cache so callers can read or invalidate entries directly; any
	 * removal still runs subProjectRemovalListener.
	 */
	public LoadingCache<String, FileCache> getSubProjectFileCache() {
		return subProjectFileCache;
	}

	/**
	 * Collaborators are stored first because the listeners and loaders created below call this
	 * instance's fields once the caches are in use.
	 */
	@SuppressWarnings("unchecked")
	public FileCacheServiceV3Imp(StorageService storageService,
								 SecurityService securityService, FileCacheServiceToolV3 fileCacheServiceTool,
								 BillItemManageService billItemManageService,
								 TenderAccuracyService tenderAccuracyService, TenderPdfService tenderPdfService,
								 BillItemFilterService billItemFilterService,
								 VersionCompatibilityService versionCompatibilityService) {
		this.storageService = storageService;
		this.securityService = securityService;
		this.fileCacheServiceTool = fileCacheServiceTool;
		this.billItemManageService = billItemManageService;
		this.tenderAccuracyService = tenderAccuracyService;
		this.tenderPdfService = tenderPdfService;
		this.billItemFilterService = billItemFilterService;
		this.versionCompatibilityService = versionCompatibilityService;

		subProjectRemovalListener =
				new RemovalListener<String, FileCache>() {
					@Override
					public void onRemoval(RemovalNotification<String, FileCache> notification) {
						log.info(notification.getKey() + " was removed, cause is "
								+ notification.getCause());
						try {
							fileCacheServiceTool.removeFileCache(notification.getValue());
						} catch (IOException e) {
							e.printStackTrace();
							log.error(e.getMessage());
						}
					}
				};


		// Same behaviour as the sub-project listener, for integer project keys.
		projectRemovalListener =
				new RemovalListener<Integer, FileCache>() {
					@Override
					public void onRemoval(RemovalNotification<Integer, FileCache> notification) {
						log.info(notification.getKey() + " was removed, cause is "
								+ notification.getCause());

						try {
							fileCacheServiceTool.removeFileCache(notification.getValue());
						} catch (IOException e) {
							e.printStackTrace();
							log.error(e.getMessage());
						}
					}
				};


		subProjectCacheLoader = new CacheLoader<String, FileCache>() {
			@Override
			public FileCache load(String key) throws Exception {
				return loadSubProjectCache(key);
			}
		};





		projectCacheLoader = new CacheLoader<Integer, FileCache>() {
			@Override
			public FileCache load(Integer key) throws Exception {
				return loadProjectCache(key);
			}
		};





		// Cache settings beyond the listener and loader come from CacheIniter.
		subProjectFileCache = CacheIniter.createStringCache(subProjectRemovalListener,
				subProjectCacheLoader);



		projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);



	}

	/**
	 * Turns a string cache key into a project id by deleting every occurrence of the current
	 * user's id and parsing what remains. For example, user id "u7" and key "u742" leave "42". Any
	 * failure, including a remainder that does not parse as an Integer, is printed and rethrown,
	 * so the cache stores nothing for that key.
	 */
	private FileCache loadSubProjectCache(String key)
			throws NumberFormatException, IOException {
		try {
			User user = securityService.getCurrentUser();
			String keyStr = String.valueOf(key).replace(user.getUserid(), "");
			// When no project exists the result is null, which Guava's LoadingCache does not
			// store; it raises an exception to the caller instead.
			return loadSubProjectFileCache(Integer.valueOf(keyStr), false);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Accepts any key whose string form parses as an Integer; the integer cache passes its Integer
	 * key straight through.
	 */
	private FileCache loadProjectCache(Object key)
			throws NumberFormatException, IOException {
		return loadProjectFileCache(Integer.valueOf(String.valueOf(key)));
	}

	/**
	 * Overwrites startTime with the current time in milliseconds.
	 */
	private void getEndTime(AtomicLong startTime, String log) {
		long endTime = System.currentTimeMillis();
		startTime.set(endTime);
	}







	/**
	 * Builds the quote-side cache for one project. Every sub-project with a stored tree index
	 * contributes one ElementTree and one TableData, in sub-project order, so the two lists stay
	 * aligned by index. Sub-projects without a tree index are skipped. A null sub-project list
	 * returns an empty FileCache with no files and no received-time update.
	 */
	private FileCache loadSubProjectFileCache(Project_Query project) throws IOException {

		List<ElementTree> ets = Lists.newArrayList();
		List<FileCache.TableData> das = Lists.newArrayList();
		List<File> sourceList = Lists.newArrayList();
		FileCache fileCache = FileCache.createInstance();
		List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());
		if (subProjects != null) {
			subProjects.forEach(subProject -> {
				SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid());
				if (subProjectTreeIndex != null) {
					ElementTree elementTree = subProjectTreeIndex.elementTreeStrToObject().get();
					List<DataLevelTree> dataLevelTree = subProjectTreeIndex.dataLevelTreeStrToObject().get();
					FileCache.TableData tableData = new FileCache.TableData();
					tableData.datas = dataLevelTree;
					// loadSubProjectDataTable fills tableData and mutates the nodes of
					// dataLevelTree in place, which is why the same list was already assigned to
					// tableData.datas.
					loadSubProjectDataTable(project,
							elementTree, subProject, dataLevelTree, tableData);
					ets.add(elementTree);
					das.add(tableData);
				}
			});

			// Each output is written once as a JSON array under a fresh ObjectId name in the
			// file-cache-dir area; when createFilePath returns null, that output is left out of
			// both the FileCache and the zip.
			File elementTreeFile = storageService.createFilePath(ObjectId.id()+".json", "file-cache-dir");
			if (elementTreeFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(elementTreeFile);
				jsonFileWriter.writeArrayOnce(ets);
				fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
				sourceList.add(elementTreeFile);
			}

			File dataLevelTreeFile = storageService.createFilePath(ObjectId.id()+".json", "file-cache-dir");
			if (dataLevelTreeFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(dataLevelTreeFile);
				jsonFileWriter.writeArrayOnce(das);
				fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
				sourceList.add(dataLevelTreeFile);
			}

			// The sub-project list goes only into the zip; the FileCache stores no path to it.
			File subProjectFile = storageService.createFilePath(ObjectId.id()+".json", "file-cache-dir");
			if (subProjectFile != null) {
				JsonFileWriter jsonFileWriter = new JsonFileWriter(subProjectFile);
				jsonFileWriter.writeArrayOnce(subProjects);
				sourceList.add(subProjectFile);
			}

			// The zip bundles whichever of the three JSON files were created, in element-tree,
			// table-data, sub-project order.
			File zipFile = storageService.createFilePath(ObjectId.id()+".zip", "file-cache-dir");
			if (zipFile != null) {
				storageService.zipFile(sourceList, zipFile);
				fileCache.zipPath = zipFile.getAbsolutePath();
			}

			// The received time is updated only after the files are built, and only when the
			// sub-project list was non-null.
			fileCacheServiceTool.updateSupplierReceivedTime(project.getQueryprojectid());
		}

		return fileCache;
	}



	/**
	 * Returns null when no query project exists for the id. Type "1" is sent to
	 * loadTenderSubProjectFileCache and every other type to the Project_Query overload. A null
	 * type makes the String switch throw NullPointerException.
	 */
	public FileCache loadSubProjectFileCache(int projectID, boolean isExcel) throws IOException {
		FileCache fileCache = null;
		Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
		if (project != null) {
			switch (project.getType()) {
				case "1":
					fileCache = loadTenderSubProjectFileCache(project.getQueryprojectid());
					break;
				default:
					fileCache = loadSubProjectFileCache(project);
					break;
			}
		}
		return fileCache;
	}





	/**
	 * Every project type takes the default branch, so any existing project is built by
	 * loadMainConProjectFileCache; a missing project gives null.
	 */
	public FileCache loadProjectFileCache(int projectID) throws IOException {
		FileCache fileCache = null;
		Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
		if (project != null) {
			switch (project.getType()) {
				default:
					fileCache = loadMainConProjectFileCache(project);
					break;
			}
		}
		return fileCache;
	}

	/**
	 * Reloads the project by id and dispatches on its type with the same switch as
	 * loadSubProjectFileCache(int, boolean). Types other than "1" build the quote-side cache from
	 * the loaded Project_Query.
	 */
	public FileCache loadTenderSubProjectFileCache(int projectID) throws IOException {
		FileCache fileCache = null;
		Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);
		if (project != null) {
			switch (project.getType()) {
				case "1":
					fileCache = loadTenderSubProjectFileCache(project.getQueryprojectid());
					break;
				default:
					fileCache = loadSubProjectFileCache(project);
					break;
			}
		}
		return fileCache;
	}






	/**
	 * Builds the evaluation cache for a whole project. The review time is stamped first, then each
	 * evaluable sub-project with a stored tree index is computed through loadProjectDataTable.
	 * Unlike the quote path, writing the JSON files is left to
	 * fileCacheServiceTool.createFilePath, and the zip name carries no extension.
	 */
	public FileCache loadMainConProjectFileCache(Project_Query project) throws IOException {
		int projectID = project.getQueryprojectid();

		// This update runs before any data is loaded, so it is recorded even when a later step
		// throws.
		fileCacheServiceTool.updateMainConReviewTime(projectID);
		User user = securityService.getCurrentUser();
		List<ElementTree> ets = Lists.newArrayList();
		List<TableData> das = Lists.newArrayList();

		HashMap<String, Object> selectCondition = Maps.newHashMap();
		selectCondition.put("email", user.getEmail());
		selectCondition.put("queryProjectID", projectID);

		List<Subproject> subProjects = fileCacheServiceTool.getSubProjectForEvaluation(projectID);
		List<File> sourceList = Lists.newArrayList();
		FileCache fileCache = new FileCache();
		subProjects.stream().forEach(subProject -> {
			SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid());
			if (subProjectTreeIndex != null) {
				ElementTree elementTree = subProjectTreeIndex.elementTreeStrToObject().get();
				List<DataLevelTree> dataLevelTree = subProjectTreeIndex.dataLevelTreeStrToObject().get();
				TableData tableData = new TableData();
				tableData.datas = dataLevelTree;
				loadProjectDataTable(project,
						elementTree, subProject, dataLevelTree, tableData);
				ets.add(elementTree);
				das.add(tableData);
			}
		});

		// A null file from the tool leaves the matching path unset and keeps that file out of the
		// zip.
		File elementTreeFile = fileCacheServiceTool.createFilePath(ets);
		if (elementTreeFile != null) {
			fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
			sourceList.add(elementTreeFile);
		}
		File dataLevelTreeFile = fileCacheServiceTool.createFilePath(das);
		if (dataLevelTreeFile != null) {
			fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
			sourceList.add(dataLevelTreeFile);
		}

		File subProjectFile = fileCacheServiceTool.createFilePath(subProjects);
		if (subProjectFile != null) {
			sourceList.add(subProjectFile);
		}

		File zipFile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
		if (zipFile != null) {
			storageService.zipFile(sourceList, zipFile);
			fileCache.zipPath = zipFile.getAbsolutePath();
		}

		return fileCache;
	}

	/**
	 * First-pass step for the evaluation build, run once per stored node in list order. Each node
	 * is appended to resultDataLevelTreeList before its Others rows, so Others rows always follow
	 * their bill item in the flat list. The node is then indexed by (rId, t) in
	 * billItemDataLevelTreeTable, grouped by level l in dataLevelTrees and keyed by numeric id in
	 * dataLevelIdMap for the second pass.
	 */
	private void dealDataLeveltTrees(Map<Integer, List<DataLevelTree>> dataLevelTrees,
									 Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable,
									 DataLevelTree dataLevelTree,
									 Map<Integer, DataLevelTree> dataLevelIdMap,
									 Map<Integer, Quoted_Billitem4tbq> billitemMap,
									 List<User> users,
									 Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
									 Map<Integer, Quoted_Adopt4tbq> adoptMap,
									 Map<Integer, String> elementNames,
									 Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
									 List<DataLevelTree> resultDataLevelTreeList) {

		final User mainUser = securityService.getCurrentUser();

		resultDataLevelTreeList.add(dataLevelTree);

		// Element rows (t 0) record their name by rId; when a bill item is converted, only
		// elements met earlier in the list are present in elementNames.
		if (dataLevelTree.t == 0) {
			elementNames.put(dataLevelTree.rId, dataLevelTree.name);
		}

		// Bill item rows (t 1) take their row data from the matching quoted bill item, and a node
		// with no matching bill item keeps the rowData it arrived with. Every other t, elements
		// included, gets its row from newBillitemToMap.
		if (dataLevelTree.t == 1) {
			Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
			if (billitem != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitem, users, detailTreeTable, adoptMap.get(dataLevelTree.rId), elementNames);


				if (billItemOthersTable.containsRow(billitem.getBillitemid())) {

					// Others row ids continue from the bill item's own id: for node id 10, the
					// first Others row added gets 11 and the second gets 12.
					final AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					final Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(billitem.getBillitemid());
					// 处理主分判 Others 项
					if (rows.containsKey(mainUser.getUserid())) {
						// The current user's Others rows are added first and then each user's in
						// users order, so the new ids follow that order.
						final List<Quoted_Billitem4tbq> mainUserOthers = rows.get(mainUser.getUserid());
						if (mainUserOthers != null) {
							mainUserOthers.forEach(mainUserOther -> {
								dealOthers(index, detailTreeTable, mainUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap,
										users, adoptMap.get(mainUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
							});
						}
					}

					// 处理分判项
					users.forEach(user -> {
						if (rows.containsKey(user.getUserid())) {
							final List<Quoted_Billitem4tbq> subConUserOthers = rows.get(user.getUserid());
							if (subConUserOthers != null) {
								subConUserOthers.forEach(subConUserOther -> {
									dealOthers(index, detailTreeTable, subConUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap,
											users, adoptMap.get(subConUserOther.getBillitemid()), dataLevelTree, elementNames, billItemDataLevelTreeTable);
								});
							}
						}
					});
				}
			}
		} else {
			dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(users, dataLevelTree);
		}
		// A later node with the same rId and t replaces this one in billItemDataLevelTreeTable,
		// and a later node with the same id replaces it in dataLevelIdMap.
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		// Nodes are grouped by level so the second pass can walk levels from deepest to
		// shallowest.
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}

		lValue.add(dataLevelTree);

		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Quote-side counterpart of the method above. Rows come from changeBillitemToMapForQuote with
	 * no user columns or element names, and only the current user's Others rows are added.
	 * Non-bill-item rows get newBillitemToMap with null users.
	 */
	private void dealDataLeveltTrees(Map<Integer, List<DataLevelTree>> dataLevelTrees,
									 Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable,
									 DataLevelTree dataLevelTree, Map<Integer, DataLevelTree> dataLevelIdMap,
									 Map<Integer, Quoted_Billitem4tbq> billitemMap,
									 Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
									 List<DataLevelTree> resultDataLevelTreeList) {
		final User subConUser = securityService.getCurrentUser();
		resultDataLevelTreeList.add(dataLevelTree);
		if (dataLevelTree.t == 1) {
			Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
			if (billitem != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitem);
				if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
					final AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					final Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(billitem.getBillitemid());
					if (rows.containsKey(subConUser.getUserid())) {
						final List<Quoted_Billitem4tbq> subConUserOthers = rows.get(subConUser.getUserid());
						if (subConUserOthers != null) {
							subConUserOthers.forEach(subConUserOther -> {
								dealOthers(index, subConUserOther, resultDataLevelTreeList, dataLevelTrees, dataLevelIdMap, dataLevelTree, billItemDataLevelTreeTable);
							});
						}
					}
				}
			}
		} else {
			dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(null, dataLevelTree);
		}

		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Adds one Others bill item as a new t 2 child of p at p's next level and marks p as no longer
	 * a leaf. The id comes from the shared counter, so successive calls for the same parent get
	 * consecutive ids. Its row data uses the Others item's own adopt record, and the node is
	 * registered in the same three lookup structures as stored nodes.
	 */
	public void dealOthers(AtomicInteger index,  Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,Quoted_Billitem4tbq billitemOthers, List<DataLevelTree> resultDataLevelTreeList, Map<Integer, List<DataLevelTree>> dataLevelTrees, Map<Integer, DataLevelTree> dataLevelIdMap, List<User> users,
						   Quoted_Adopt4tbq ado, DataLevelTree p, Map<Integer, String> elementNames, Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable) {
		DataLevelTree dataLevelTree = new DataLevelTree(index.incrementAndGet(), Integer.valueOf(p.id), p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		p.isLeaf = false;
		dataLevelTree.rId = billitemOthers.getBillitemid();
		dataLevelTree.t = 2;
		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitemOthers,
				users, detailTreeTable,  ado, elementNames);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Quote-side version: the node is created and registered the same way, with row data from
	 * changeBillitemToMapForQuote.
	 */
	public void dealOthers(AtomicInteger index, Quoted_Billitem4tbq billitemOthers, List<DataLevelTree> resultDataLevelTreeList, Map<Integer, List<DataLevelTree>> dataLevelTrees,
						   Map<Integer, DataLevelTree> dataLevelIdMap, DataLevelTree p, Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable) {
		DataLevelTree dataLevelTree = new DataLevelTree(index.incrementAndGet(), Integer.valueOf(p.id), p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		p.isLeaf = false;
		dataLevelTree.rId = billitemOthers.getBillitemid();
		dataLevelTree.t = 2;
		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitemOthers);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Runs for a resource row (type 3) under a type 2 parent and sets the parent's childIsRate to
	 * 3. When the parent's pricetype is 3, 5 or 6, the child's rate and amount are removed from
	 * pte, adopted and every user column. Otherwise the parent's adjustnetrate is blanked once per
	 * parent, before the first child's rate is summed into it.
	 */
	private void dealRateItem(Byte ptype, Byte ppricetype, Set<String> needClaerZero, List<User> users, DataLevelTree p, DataLevelTree value) {
		p.rowData.put("childIsRate", 3);
		if (ppricetype != null && (ppricetype == 5 || ppricetype == 6 || ppricetype == 3)) {
			((Map)value.rowData.get("pte")).remove("adjustnetrate");
			((Map)value.rowData.get("pte")).remove("adjustnetamount");
			((Map)value.rowData.get("adopted")).remove("adjustnetrate");
			((Map)value.rowData.get("adopted")).remove("adjustnetamount");
			// User columns are keyed "A" and then by each key fileCacheServiceTool.driver derives
			// from the previous one, one key per user; the other loops in this class walk the same
			// keys.
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map)value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map)value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else {
			// needClaerZero is shared with dealSubBilitem and dealSumAdjustamount, so whichever of
			// them clears a parent first stops the others from clearing it again.
			if (!needClaerZero.contains(p.id)) {
				((Map)p.rowData.get("pte")).put("adjustnetrate", "");
				((Map)p.rowData.get("adopted")).put("adjustnetrate", "");

				String userIndex = "A";
				for (int i = 0; i < users.size(); i++) {
					((Map)p.rowData.get(userIndex)).put("adjustnetrate", "");
					userIndex = fileCacheServiceTool.driver(userIndex);
				}
				needClaerZero.add(p.id);
			}
		}

		// A parent pricetype of 4 copies the child's pte rate into the child's adopted column.
		if (ppricetype != null && ppricetype == 4) {
			((Map)value.rowData.get("adopted")).put("adjustnetrate", ((Map)value.rowData.get("pte")).get("adjustnetrate"));
		}
	}

	/**
	 * Adds the child's adjustnetrate into the parent for adopted, pte and each user column, using
	 * the project's accuracy rules. A user column whose child row is quoted (1) also marks the
	 * parent's column as quoted; this method never resets that flag to 0.
	 */
	private void sumAdjustnetrate(List<User> users, DataLevelTree p, DataLevelTree value, AccuracyTool accuracy) {
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "adopted", "adjustnetrate", accuracy);
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "pte", "adjustnetrate", accuracy);
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			// The quoted value in a user column must be an Integer or absent.
			Integer quoted = (Integer)((Map)value.rowData.get(userIndex)).get("quoted");
			if (quoted != null && quoted == 1) {
				((Map)p.rowData.get(userIndex)).put("quoted", 1);
			}
			fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, userIndex, "adjustnetrate", accuracy);
			userIndex = fileCacheServiceTool.driver(userIndex);
		}
	}

	/**
	 * Links the parent row to the breakdown row by id, then copies the breakdown's last rate into
	 * the parent for adopted, pte and each user column, or into the flat row when users is null.
	 */
	private void setTenderBreakDown(List<User> users, PageTreeData p, PageTreeData value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (users != null) {
			setTenderBreakDown("adopted", p, value);
			setTenderBreakDown("pte", p, value);
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				setTenderBreakDown(userIndex, p, value);
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else {

			setTenderBreakDown(p, value);
		}
	}

	/***
	 *
	 * @param users
	 *            处理breakDown OR Null
	 * @param p
	 * @param value
	 */
	private void setBreakDown(List<User> users, DataLevelTree p, DataLevelTree value) {
		// With null users the flat overload reads the breakdown list from the row's description
		// instead of the per-column adjustbreakdown lists.
		p.rowData.put("linkBreakdownId", value.id);
		if (users != null) {
			setBreakDown("adopted", p, value);
			setBreakDown("pte", p, value);
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				setBreakDown(userIndex, p, value);
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		} else {
			setBreakDown(p, value);
		}
	}

	/***
	 *
	 * @param key
	 *            处理breakDown OR Null
	 * @param p
	 * @param value
	 */
	private void setBreakDown(String key, DataLevelTree p, DataLevelTree value) {
		// Only the last Itembreakdown counts; a non-null list must be non-empty, or get(size - 1)
		// throws.
		List<Itembreakdown> breakdown = (List<Itembreakdown>)((Map)value.rowData.get(key)).get("adjustbreakdown");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				((Map)p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/**
	 * @param key
	 *            处理breakDown OR Null
	 * @param p
	 * @param value
	 */
	private void setTenderBreakDown(String key, PageTreeData p, PageTreeData value) {
		// The parent's quoted flag follows the child: it becomes 1 only when the last entry of the
		// child's quoted list is 1, and 0 otherwise.
		List<Itembreakdown> breakdown = (List<Itembreakdown>)((Map)value.rowData.get(key)).get("adjustbreakdown");
		List<Integer> quoted = (List<Integer>)((Map)value.rowData.get(key)).get("quoted");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				((Map)p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
				if (quoted != null && quoted.size() > 0 && quoted.get(quoted.size() - 1) == 1) {
					((Map)p.rowData.get(key)).put("quoted", 1);
				} else {
					((Map)p.rowData.get(key)).put("quoted", 0);
				}
			}
		}
	}

	/***
	 *
	 * @param p
	 * @param value
	 */
	private void setBreakDown(DataLevelTree p, DataLevelTree value) {
		// Flat rows keep their breakdown list under description; a null list leaves the parent
		// unchanged.
		List<Itembreakdown> breakdown = (List<Itembreakdown>)((Map)value.rowData).get("description");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/***
	 * 导入的是 exp
	 *
	 * @param p
	 * @param value
	 */
	private void setTenderBreakDown(PageTreeData p, PageTreeData value) {
		// The same computed value is written to both adjustnetrate and adjustnetrateexp.
		List<Itembreakdown> breakdown = (List<Itembreakdown>)((Map)value.rowData).get("description");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
				p.rowData.put("adjustnetrateexp", getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/***
	 * 计算breakDown expr 或者 rate
	 *
	 * @param itembreakdown
	 * @return
	 */
	public String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {

		// A row with hasFormula true uses the numeric rate and any other row uses the rate
		// expression; a missing hasFormula counts as false. Either value is returned as a string,
		// or as null when the chosen field is null.
		if (rowData.get("hasFormula") != null && (Boolean)rowData.get("hasFormula")) {
			return itembreakdown.rate != null ? itembreakdown.rate.toString() : null;
		} else {
			return itembreakdown.rateExpr != null ? itembreakdown.rateExpr.toString() : null;
		}
	}

	/**
	 * Sets addendum flags for one child and its parent during the evaluation second pass. A
	 * changed row flags itself, except a resource row (type 3) under a type 2 parent, which flags
	 * the parent instead; either way the parent gets IsMayAddendum. Levels run deepest first, so a
	 * parent marked IsMayAddendum here is seen again when it is handled as a child, and the marker
	 * climbs level by level.
	 */
	private void dealAddendumTag(Byte type, Byte ptype, Set<Integer> elementAddendumflags, List<User> users, DataLevelTree p, DataLevelTree value,
								 Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {

		if (billItemChangeIds.contains(value.rId)) {
			if (type != null && type == 3 && ptype != null && ptype == 2) {
				p.rowData.put("IsAddendum", true);
			} else {
				value.rowData.put("IsAddendum", true);
			}

			p.rowData.put("IsMayAddendum", true);
		}

		if (type != null && type == 2) {
			if (deleteBillItemIds.contains(value.rId)) {
				// 补遗删除行
				value.rowData.put("IsAddendum", true);
			}
		}

		// Only element nodes (t 0) receive IsAddendum in this step, and they are collected in
		// elementAddendumflags so the element tree can be marked later; other rows only pass
		// IsMayAddendum up to their parent.
		if (value.rowData.containsKey("IsMayAddendum") || deleteElementIds.contains(value.rId)) {
			if (value.t == 0) {
				value.rowData.put("IsAddendum", true);
				elementAddendumflags.add(value.rId);
			}
			if (p.t == 0) {
				p.rowData.put("IsAddendum", true);
				elementAddendumflags.add(p.rId);
			}
			p.rowData.put("IsMayAddendum", true);
		}


	}

	/**
	 * For a type 2 row under a type 2 parent, the parent's rate and amount are blanked in pte,
	 * adopted and every user column, once per parent.
	 */
	private void dealSubBilitem(Byte type, Byte ptype, Set<String> needClaerZero, DataLevelTree p, DataLevelTree value, List<User> users) {
		if (type != null && type == 2 && ptype != null && ptype == 2) {
			if (!needClaerZero.contains(p.id)) {
				((Map)p.rowData.get("pte")).put("adjustnetrate", "");
				((Map)p.rowData.get("adopted")).put("adjustnetrate", "");

				((Map)p.rowData.get("pte")).put("adjustnetamount", "");
				((Map)p.rowData.get("adopted")).put("adjustnetamount", "");

				String userIndex = "A";
				for (int i = 0; i < users.size(); i++) {
					((Map)p.rowData.get(userIndex)).put("adjustnetrate", "");
					((Map)p.rowData.get(userIndex)).put("adjustnetamount", "");
					userIndex = fileCacheServiceTool.driver(userIndex);
				}
				needClaerZero.add(p.id);
			}
		}
	}

	/**
	 * Rolls the child's adjustnetamount into the parent for pte, adopted and every user column; a
	 * parent of type 1 or 4 has its amounts blanked once, before its first child is added.
	 * childIsRate is the parent's value as read before this child was handled, so a flag set by an
	 * earlier sibling counts, while one set by this child does not.
	 */
	private void dealSumAdjustamount(Integer childIsRate, AccuracyTool accuracy, Byte type, Byte ptype, Set<String> needClaerZero, DataLevelTree p, DataLevelTree value,
									 List<User> users) {
		if (ptype != null && (ptype == 1 || ptype == 4) && !needClaerZero.contains(p.id)) {
			((Map)p.rowData.get("pte")).put("adjustnetamount", "");
			((Map)p.rowData.get("adopted")).put("adjustnetamount", "");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map)p.rowData.get(userIndex)).put("adjustnetamount", "");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			needClaerZero.add(p.id);
		}

		// For type 1 or 2 rows whose parent has no rate flag or flag 3, pricetype 4 copies the pte
		// rate into adopted before summing. Pricetype 3 copies the pte amount into adopted between
		// the pte and adopted sums, so the adopted total uses the copied amount.
		Byte pricetype = (Byte)value.rowData.get("pricetype");
		if ((childIsRate == null || childIsRate == 3) && type != null && (type == 1 || type == 2) && pricetype != null
				&& pricetype == 4) {
			((Map)value.rowData.get("adopted")).put("adjustnetrate", ((Map)value.rowData.get("pte")).get("adjustnetrate"));
		}

		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "pte", "adjustnetamount");

		if ((childIsRate == null || childIsRate == 3) && type != null && (type == 1 || type == 2) && pricetype != null
				&& pricetype == 3) {
			((Map)value.rowData.get("adopted")).put("adjustnetamount", ((Map)value.rowData.get("pte")).get("adjustnetamount"));
		}

		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "adopted", "adjustnetamount");

		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, userIndex, "adjustnetamount");
			userIndex = fileCacheServiceTool.driver(userIndex);
		}
	}

	/**
	 * Runs after the amount sum, so parent totals already include this row before its values are
	 * removed. A resource row under a pricetype-3 parent loses rate and amount in every column. A
	 * type 1 or 2 row with pricetype 3 or 6 loses only its rates and gets an empty qty.
	 */
	private void dealFixedPrice(Byte pricetype, Byte ppricetype, Byte type, DataLevelTree value, List<User> users) {
		if (type != null && type == 3 && ppricetype != null && ppricetype == 3) {
			((Map)value.rowData.get("adopted")).remove("adjustnetrate");
			((Map)value.rowData.get("adopted")).remove("adjustnetamount");
			((Map)value.rowData.get("pte")).remove("adjustnetrate");
			((Map)value.rowData.get("pte")).remove("adjustnetamount");

			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map)value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map)value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		}

		if (type != null && (type == 1 || type == 2) && pricetype != null
				&& (pricetype == 3 || pricetype == 6)) {
			((Map)value.rowData.get("adopted")).remove("adjustnetrate");
			((Map)value.rowData.get("pte")).remove("adjustnetrate");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map)value.rowData.get(userIndex)).remove("adjustnetrate");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			value.rowData.put("qty", "");
		}
	}

	/**
	 * Runs once after all levels. If any element was flagged, the first row of the list and the
	 * element tree root are marked, and elementTreeLoop spreads the collected flags through the
	 * element tree.
	 */
	private void dealAddendumTags(Set<Integer> elementAddendumflags, List<DataLevelTree> dataLevelTreeList, ElementTree elementTree) {
		if (elementAddendumflags.size() > 0) {
			// The list holds rows whenever flags exist, since flags are only added while rows are
			// processed.
			dataLevelTreeList.get(0).rowData.put("IsAddendum", true);
			elementTree.isAddendum = true;
			fileCacheServiceTool.elementTreeLoop(elementTree, elementAddendumflags);
		}
	}

	private void addAddendumTag(Set<Integer> billItemChangeIds, DataLevelTree value) {
		if (billItemChangeIds.contains(value.rId)) {
			value.rowData.put("IsAddendum", true);
		}
	}

	/**
	 * Breakdown rows (type 9) under a type 1 parent are remembered in breakDownDataLevelTree for
	 * the rest of the level; under a type 2 parent they set childIsRate 9 and copy their rate
	 * straight into the parent.
	 */
	private void dealBreakDown(DataLevelTree p, DataLevelTree value, List<User> users, Byte ptype, AtomicReference<DataLevelTree> breakDownDataLevelTree) {
		if (ptype != null && ptype == 1) {
			breakDownDataLevelTree.set(value);
		} else if (ptype != null && ptype == 2) {
			p.rowData.put("childIsRate", 9);
			setBreakDown(users, p, value);
		}
	}

	/**
	 * Applies the remembered breakdown to a later type 2 row in the same level when its parent had
	 * no childIsRate. The last breakdown entry's applyUnit must equal the row unit ignoring case,
	 * so "m2" matches "M2", and the unit must not be exactly "[Null]". The pricetype argument is
	 * the parent's pricetype at both call sites; when it is 1 and the unit is ITEM, the row also
	 * needs a quantity: hasQty for extended rows, a numeric qty for the rest.
	 */
	private void dealHeadingBreakDown(AtomicReference<DataLevelTree> breakDownDataLevelTree,
									  Byte type, DataLevelTree value, List<User> users, Integer childIsRate, Byte pricetype) {
		// The remembered breakdown is not cleared when the parent changes, so it stays in force
		// for every later row of the same level.
		if (breakDownDataLevelTree.get() != null && type == 2 && childIsRate == null) {
			List<Itembreakdown> breakdownList = (List<Itembreakdown>)(List)breakDownDataLevelTree.get().rowData.get("description");
			if (breakdownList.get(breakdownList.size() - 1) != null) {
				String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
				String breakdownUnitUp = null;
				String billItemUnitUp = null;
				if (breakdownUnit != null) {
					breakdownUnitUp = breakdownUnit.toUpperCase();
				}

				String billItemUnit = (String)value.rowData.get("unit");
				if (billItemUnit != null) {
					billItemUnitUp = billItemUnit.toUpperCase();
				}

				boolean isExtend = false;
				boolean isExpandAndHasQty = false;
				if (value.rowData.containsKey("isExtend")) {
					// isExtend and hasQty must be Booleans when present, and hasQty is read only
					// for rows that carry isExtend.
					isExtend = (Boolean)value.rowData.get("isExtend");
					if (value.rowData.containsKey("hasQty")) {
						isExpandAndHasQty = (Boolean)value.rowData.get("hasQty");
					}
				}
				if (isExtend) {
					if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
							&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && !isExpandAndHasQty)) {
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				} else {
					if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
							&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && !DataUtil.isNumber((String)value.rowData.get("qty")))) {
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				}
			}
		}
	}

	/**
	 * Paged version: the candidate breakdown is the one stored at pageNum, and it must share
	 * billitempid with the row. Sub-items (reportitemtype 8) and summary parents (billitemmode 1)
	 * are excluded. A match sets priced on the row's quotedInfoMap entry before the rate is
	 * copied.
	 */
	private void dealHeadingTenderBreakDown(List<PageTreeData> breakDowns, int pageNum,
											Byte type, PageTreeData value, List<User> users, Integer childIsRate, Byte pricetype, FileCache.TenderTableData tableData) {
		// pageNum must fall inside the breakDowns list, which initBreaks sizes to 100 slots.
		if (breakDowns.get(pageNum) != null && type == 2 && childIsRate == null) {
			PageTreeData breakDown = breakDowns.get(pageNum);
			if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
				List<Itembreakdown> breakdownList = (List<Itembreakdown>)(List)breakDown.rowData.get("description");
				if (breakdownList.get(breakdownList.size() - 1) != null) {
					String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
					String billItemUnit = (String)value.rowData.get("unit");
					String breakdownUnitUp = null;
					String billItemUnitUp = null;
					if (breakdownUnit != null) {
						breakdownUnitUp = breakdownUnit.toUpperCase();
					}
					if (billItemUnit != null) {
						billItemUnitUp = billItemUnit.toUpperCase();
					}
					// notExpandItem ? hasQty : true
					boolean isExtend = false;
					boolean isExpandAndHasQty = false;
					if (value.rowData.containsKey("isExtend")) {
						isExtend = (Boolean)value.rowData.get("isExtend");
						if (value.rowData.containsKey("hasQty")) {
							isExpandAndHasQty = (Boolean)value.rowData.get("hasQty");
						}
					}

					boolean sumItemParent = value.rowData.get("billitemmode") != null && 1 == (int)value.rowData.get("billitemmode");
					boolean isSubItem = value.reportitemtype == 8;
					// 子项和有子项的汇总计算，定额行都没有综合单价
					boolean notSubItemRel = !sumItemParent && !isSubItem;
					if (isExtend) {
						if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
								&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && !isExpandAndHasQty) && notSubItemRel) {
							//替换单价的值，选择项中单价和组成合价为展开类所以不用修改
							tableData.quotedInfoMap.get(value.id).priced = true;
							setTenderBreakDown(users, value, breakDowns.get(pageNum));
						}
					} else {
						if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
								&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && !DataUtil.isNumber((String)value.rowData.get("qty"))) && notSubItemRel) {
							//替换单价的值 所有选择项 只有量为数字时 才会展开 所以都可以修改
							tableData.quotedInfoMap.get(value.id).priced = true;
							setTenderBreakDown(users, value, breakDowns.get(pageNum));
						}
					}
				}
			}
		}
	}

	/**
	 * Plain holders: FinalSummaryTemp groups FinalSummarySubTemp entries under a final extend id,
	 * and each sub entry pairs a bill extend id with a PageTreeData.
	 */
	public static class FinalSummaryTemp {
		public int finalExtendId;
		public List<FinalSummarySubTemp> finalSummarySubTemps;
	}

	public static class FinalSummarySubTemp {
		public int billExtendId;


		public PageTreeData billCollection;
	}

	/**
	 * 加载和计算项目的表格数据
	 */
	private void loadProjectDataTable(Project_Query project,
									  ElementTree elementTree,
									  Subproject subProject, List<DataLevelTree> dataLevelTreeList, TableData tableData) {

		// Every lookup structure is local to one sub-project build; loadData and billItemListToMap
		// fill them before the two passes read them.
		Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
		Table<Integer, String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();
		Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
		Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
		Map<Integer, List<DataLevelTree>> dataLevelTrees = Maps.newHashMap();
		Map<Integer, DataLevelTree> dataLevelIdMap = Maps.newHashMap();
		Map<Integer, Quoted_Adopt4tbq> adoptMap = Maps.newHashMap();
		Set<Integer> billItemChangeIds = Sets.newHashSet();
		Set<Integer> deleteElementIds = Sets.newHashSet();
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
		List<Quoted_Detail4tbq> details = Lists.newArrayList();
		List<User> users = Lists.newArrayList();
		Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
		Map<String, Object> doptMap = Maps.newHashMap();
		List<DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
		Map<Integer, String> elementNames = Maps.newHashMap();
		Set<String> needClaerZero = new HashSet<>();
		Set<Integer> elementAddendumflags = Sets.newHashSet();

		// loadData fills the passed collections and tableData in place; the size of users sets how
		// many user column keys the later loops visit.
		fileCacheServiceTool.loadData(project, subProject, doptMap, adoptMap, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData,
				usersIndexUserIdMap, detailTreeTable);

		AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
		fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable, true);

		// First pass: converts every stored node into rowData and inserts Others rows.
		dataLevelTreeList.forEach(dataLevelTree -> {
			dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap, billitemMap, users,
					detailTreeTable, adoptMap, elementNames, billItemOthersTable, resultDataLevelTreeList);
		});

		// From here the local list is the expanded one, with Others rows included.
		dataLevelTreeList = resultDataLevelTreeList;

		// Levels are visited in descending order, for example 3, 2, 1, 0. Each child's values are
		// therefore rolled into its parent before that parent is itself rolled into the level
		// above.
		List<Integer> tlList = Lists.newArrayList(dataLevelTrees.keySet());
		Collections.sort(tlList, Ordering.natural().reverse());
		tlList.forEach(l -> {
			// One remembered breakdown per level, starting empty for each level.
			AtomicReference<DataLevelTree> breakDownDataLevelTree = new AtomicReference(null);

			dataLevelTrees.get(l).forEach(value -> {
				// Rows whose parent id is absent or not in dataLevelIdMap, such as top-level rows,
				// are skipped.
				DataLevelTree p = value.p != null ? dataLevelIdMap.get(Integer.valueOf(value.p)) : null;
				Byte type = (Byte)value.rowData.get("type");
				if (p == null) {
					return;
				}

				// An exception on one row is printed and the rest of that row's steps are skipped;
				// the loop moves on to the next row.
				try {
					// 父项
					Byte ptype = (Byte)p.rowData.get("type");
					// 父项有满意材料定/暂
					Byte ppricetype = (Byte)p.rowData.get("pricetype");
					Byte pricetype = (Byte)value.rowData.get("pricetype");
					Integer childIsRate = (Integer)p.rowData.get("childIsRate");

					// 工料机没有综合单价
					if (type != null && type == 3) {
						// A resource row under a type 2 parent goes through dealRateItem before
						// its rate is summed, so the parent is blanked or the child trimmed first.
						if (ptype != null && ptype == 2) {
							dealRateItem(ptype, ppricetype, needClaerZero, users, p, value);
						}
						// 定额行导入处理
						sumAdjustnetrate(users, p, value, accuracy);
					} else {
						addAddendumTag(billItemChangeIds, value);

						// BreakDown
						if (type != null && type == 9) {
							// Any other non-breakdown row under a type 2 parent sets childIsRate
							// 2. Later siblings then read 2 and skip the breakdown and
							// adopted-copy steps that need no flag or flag 3.
							dealBreakDown(p, value, users, ptype, breakDownDataLevelTree);
						} else if (ptype != null && ptype == 2) {
							p.rowData.put("childIsRate", 2);
						}
					}

					// 处理定额BreakDown
					dealHeadingBreakDown(breakDownDataLevelTree, type, value, users, childIsRate, ppricetype);

					// 标记补遗内容
					dealAddendumTag(type, ptype, elementAddendumflags, users, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds);

					// F=E，子项的满意价类型为［暂定数量（定额）］，子项的所有单价和合价需要设置为“-”，调整单价用 E方式带入到父项
					dealSubBilitem(type, ptype, needClaerZero, p, value, users);

					// Amounts are summed into the parent before dealFixedPrice removes this row's
					// values; reversing the two would drop them from the totals.
					dealSumAdjustamount(childIsRate, accuracy, type, ptype, needClaerZero, p, value, users);
					// 定额/工料机修正合价
					dealFixedPrice(pricetype, ppricetype, type, value, users);

				} catch (Exception e) {
					e.printStackTrace();
				}

			});
		});

		dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
	}

	/**
	 * Skips a child whose adjustnetrate is null or empty, and treats a blank parent as 0. For
	 * parent "1.5" and child "2", the parent becomes accuracy.sum(1.5, 2.0, "MARKUPRATE"). A
	 * non-numeric child value makes Double.valueOf throw, which the caller's per-row handler
	 * catches.
	 */
	private void sumAdjustnetrate(DataLevelTree p, DataLevelTree value, AccuracyTool accuracy) {
		if (value.rowData.get("adjustnetrate") == null || String.valueOf(value.rowData.get("adjustnetrate")).equals("")) {
			return;
		}

		double value1 = 0d;
		if (p.rowData.get("adjustnetrate") != null && !Objects.equal(String.valueOf(p.rowData.get("adjustnetrate")), "")) {
			value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
		}
		double value2 = Double.valueOf(String.valueOf(value.rowData.get("adjustnetrate")));

		p.rowData.put("adjustnetrate", accuracy.sum(value1, value2, "MARKUPRATE"));
	}

	/**
	 * Works like the flat sum, but the numeric checks use DataUtil.isNumeric and the stored result
	 * goes through formatNumber with the MARKUPRATE rule.
	 */
	private void sumTenderAdjustnetrate(PageTreeData p, PageTreeData value, AccuracyTool accuracy) {
		String subAdjustnetrate = String.valueOf(value.rowData.get("adjustnetrate"));
		if (!DataUtil.isNumeric(subAdjustnetrate)) {
			return;
		}
		double value1 = 0d;
		String adjustnetrate = String.valueOf(p.rowData.get("adjustnetrate"));
		if (DataUtil.isNumeric(adjustnetrate)) {
			value1 = Double.valueOf(String.valueOf(p.rowData.get("adjustnetrate")));
		}
		double value2 = Double.valueOf(subAdjustnetrate);
		p.rowData.put("adjustnetrate", accuracy.formatNumber(accuracy.sum(value1, value2, "MARKUPRATE"), "MARKUPRATE"));
	}

	/**
	 * A resource row under a pricetype-3 parent loses its rate and amount and gets an empty qty. A
	 * row whose own pricetype is 3 loses its rate and gets an empty qty, whatever its type.
	 */
	private void dealFixedPrice(Byte ppricetype, Byte type, DataLevelTree value) {
		if ((type != null && type == 3) && (ppricetype != null && ppricetype == 3)) {
			value.rowData.remove("adjustnetrate");
			value.rowData.remove("adjustnetamount");
			value.rowData.put("qty", "");
		}

		Byte pricetype = (Byte)value.rowData.get("pricetype");
		if ((pricetype != null) && (pricetype == 3)) {
			value.rowData.remove("adjustnetrate");
			value.rowData.put("qty", "");
		}
	}

	/**
	 * Quote-side addendum marking with the rules of dealAddendumTag, except that a parent element
	 * node is not flagged here; it is flagged later, when it is itself handled as a child of its
	 * own parent.
	 */
	private void addAddendumTag(Byte type, DataLevelTree p, DataLevelTree value, Set<Integer> billItemChangeIds,
								Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags) {
		Byte ptype = (Byte)p.rowData.get("type");

		if (billItemChangeIds.contains(value.rId)) {
			if (type != null && type == 3 && ptype != null && ptype == 2) {
				p.rowData.put("IsAddendum", true);
			} else {
				value.rowData.put("IsAddendum", true);
			}

			p.rowData.put("IsMayAddendum", true);
		}

		if (type != null && type == 2) {
			if (deleteBillItemIds.contains(value.rId)) {
				// 补遗删除行
				value.rowData.put("IsAddendum", true);
			}
		}

		if (value.rowData.containsKey("IsMayAddendum") || deleteElementIds.contains(value.rId)) {
			if (value.t == 0) {
				value.rowData.put("IsAddendum", true);
				elementAddendumflags.add(value.rId);
			}
			p.rowData.put("IsMayAddendum", true);
		}
	}

	/**
	 * Quote-side counterpart of loadProjectDataTable. It loads bill items and details by the
	 * project's tbq GUID and merges each detail into its bill item. It then runs the same two
	 * passes, using flat row values instead of per-user columns.
	 */
	private void loadSubProjectDataTable(Project_Query project, ElementTree elementTree,
										 Subproject subProject, List<DataLevelTree> dataLevelTreeList, TableData tableData) {
		String tbqProjectGUID = project.getTbqProjectGUID();

		Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable = HashBasedTable.create();
		Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
		List<DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
		Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();

		Map<Integer, List<DataLevelTree>> dataLevelTrees = Maps.newHashMap();
		Map<Integer, DataLevelTree> dataLevelIdMap = Maps.newHashMap();

		Set<Integer> billItemChangeIds = Sets.newHashSet();
		Set<Integer> deleteElementIds = Sets.newHashSet();
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
		List<Quoted_Detail4tbq> details = Lists.newArrayList();
		Set<Integer> elementAddendumflags = Sets.newHashSet();

		fileCacheServiceTool.loadData(tbqProjectGUID, subProject, billitems, details, billItemChangeIds, deleteElementIds, deleteBillItemIds);

		AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());

		fileCacheServiceTool.billItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds, billItemOthersTable, false);

		if (details.size() > 0) {
			details.forEach(detail -> {
				fileCacheServiceTool.mergDetailToBillitem(billitemMap, detail);
			});
		}

		dataLevelTreeList.forEach(dataLevelTree -> {
			dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable,
					dataLevelTree, dataLevelIdMap, billitemMap, billItemOthersTable, resultDataLevelTreeList);
		});

		dataLevelTreeList = resultDataLevelTreeList;

		List<Integer> tlList = Lists.newArrayList(dataLevelTrees.keySet());
		Collections.sort(tlList, Ordering.natural().reverse());
		tlList.forEach(l -> {

			AtomicReference<DataLevelTree> breakDownDataLevelTree = new AtomicReference(null);

			dataLevelTrees.get(l).forEach(value -> {
				DataLevelTree p = null;
				if (value.p != null) {
					p = dataLevelIdMap.get(Integer.valueOf(value.p));
				}

				Byte type = (Byte)value.rowData.get("type");

				if (p == null) {
					return;
				}
				Byte ppricetype = (Byte)p.rowData.get("pricetype");
				Byte ptype = (Byte)p.rowData.get("type");
				Integer childIsRate = (Integer)p.rowData.get("childIsRate");
				try {

					// Unlike the evaluation pass, a type 3 row also reaches the check below, so
					// under a type 2 parent it sets childIsRate 2 as well.
					if (type != null && type == 3) {
						// 定额行导入处理
						sumAdjustnetrate(p, value, accuracy);
					}
					// 处理BreakDown
					if (type != null && type == 9) {
						// Null users sends dealBreakDown and dealHeadingBreakDown to the flat
						// breakdown setters.
						dealBreakDown(p, value, null, ptype, breakDownDataLevelTree);
					} else if (ptype != null && ptype == 2) {
						p.rowData.put("childIsRate", 2);
					}

					// 处理定额BreakDown
					dealHeadingBreakDown(breakDownDataLevelTree, type, value, null, childIsRate, ppricetype);

					// Passes a null column key, matching the flat rows this path builds.
					fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, null, "adjustnetamount");

					// 定额/工料机修正合价
					dealFixedPrice(ppricetype, type, value);

					addAddendumTag(type, p, value, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags);
				} catch (Exception e) {
					e.printStackTrace();
				}

			});
		});

		dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
	}



	/**
	 * Per-column scan state for initRateItemParentForEval: whether any child rate is numeric,
	 * whether any is empty, whether all non-empty symbols matched, and the last symbol seen.
	 */
	public class MarkNoQuoed {
		boolean hasNumberFlag = false, hasNullFlag = false, symbolEqualFlag = true;
		String lastChildValue = null;
	}

	/**
	 * 科目引用计算比较特殊，要根据子节点集合来判断本节点是否已经报价；本节点只要有一个子项目是已报价状态，本节点就可以计算
	 *
	 * @param tableData
	 * @param allPageTreeDataMap
	 */
	private void initRateItemParentForEval(FileCache.TenderTableData tableData, Map<Integer, PageTreeData> allPageTreeDataMap) {

		// For each parent in rateItemMap and each user column, scans the children's adjustnetrate.
		// A numeric child stops the scan and leaves the parent for normal calculation. Otherwise
		// the parent gets the children's common symbol, "-" when they differ, or null when any
		// child is empty; the parent is marked quoted only in the non-null cases. For children
		// "N/A" and "N/A" the parent gets "N/A"; for "N/A" and "TBC" it gets "-".
		Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
		// A table without rateItemMap is left untouched.
		if (null == rateItemMapData) {
			return;
		}

		Set<String> pIdSet = rateItemMapData.keySet();
		Iterator<String> iterator = pIdSet.iterator();
		while (iterator.hasNext()) {
			String pId = iterator.next();
			Set<String> cIdSet = rateItemMapData.get(pId);
			// Marks are created fresh for each parent, so flags never carry over from one parent
			// to the next.
			Map<String, MarkNoQuoed> userMarks = new HashMap<>();
			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
				if (mark == null) {
					mark = new MarkNoQuoed();
					userMarks.put(tableData.userColumns.get(i).index, mark);
				}
				for (String cId : cIdSet) {
					PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
					Object adjustnetrate = ((Map)cPageTreeData.rowData.get(tableData.userColumns.get(i).index)).get("adjustnetrate");
					String cRate = (String)adjustnetrate;
					// The first child seen seeds lastChildValue, so a first non-empty symbol
					// compares equal to itself.
					if (mark.lastChildValue == null) {
						mark.lastChildValue = cRate;
					}
					if (DataUtil.isNumeric(cRate)) {
						mark.hasNumberFlag = true;
						break;
					}
					// StringUtils.isEmpty treats both null and "" as empty.
					if (StringUtils.isEmpty(cRate)) {
						mark.hasNullFlag = true;
						continue;
					}
					((Map)cPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("quoted", 1);
					// Each non-empty, non-numeric child is marked quoted in its own column, even
					// if a numeric sibling later stops the scan.
					mark.symbolEqualFlag = mark.symbolEqualFlag && cRate.equals(mark.lastChildValue);
					mark.lastChildValue = cRate;
				}
			}

			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
				if (mark.hasNumberFlag == false) {
					String symbolTmp = mark.symbolEqualFlag ? mark.lastChildValue : "-";
					PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
					// Any empty child replaces the symbol with null and leaves the parent's quoted
					// flag as it was.
					if (mark.hasNullFlag) {
						symbolTmp = null;
					} else {
						((Map)pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("quoted", 1);
					}
					((Map)pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("adjustnetrate", symbolTmp);
					((Map)pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put("adjustnetrateexp", symbolTmp);
					allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
				}
			}
		}
	}

	/**
	 * 初始化每个最大的逻辑，切换最高100个
	 *
	 * @return
	 */
	private List<PageTreeData> initBreaks() {
		// Pre-fills 100 null slots so breakDowns.get(pageNum) and set(pageNum, ...) work for page
		// numbers 0 to 99 without growing the list; a higher page number throws
		// IndexOutOfBoundsException.
		List<PageTreeData> breakDowns = Lists.newArrayList();
		for (int i = 0; i < 100; i++) {
			breakDowns.add(null);
		}
		return breakDowns;
	}

	/**
	 * Null or empty inputs count as 0d. When both values pass DataUtil.isNumeric they are compared
	 * as doubles, with Strings parsed and other values cast to Double, so "12.50" and "12.5" are
	 * equal. A non-numeric first argument such as "-" always gives true, and a numeric first with
	 * a non-numeric second gives false.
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
			isEqual = (adjustnetamountexp instanceof String ?
					Double.valueOf((String)adjustnetamountexp) : (Double)adjustnetamountexp).doubleValue() ==
					(adjustnetamount instanceof String ? Double.valueOf((String)adjustnetamount) : (Double)adjustnetamount).doubleValue();
		} else if (!DataUtil.isNumeric(adjustnetamountexp)) {
			isEqual = true;
		}
		return isEqual;
	}

	/**
	 * Adds the child's adjustnetamount into the parent and, when the parent's collectionId points
	 * to a row in allPageTreeDataMap, into that collection row too; isExtend is passed through to
	 * the tool's sum.
	 */
	private void dealTenderDefault(PageTreeData p, PageTreeData pageTreeData,
								   Map<Integer, PageTreeData> allPageTreeDataMap, boolean isExtend, AccuracyTool accuracy) {




		fileCacheServiceTool.sumTenderAdjustamount(p.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);

		PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(p.collectionId);
		if(linkCollectionIdTreeData!=null){
			fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
		}
	}

	/**
	 * 加载和计算项目的表格数据 (pad评标专用)
	 *
	 */
	private void loadTableDataForQueto(List<DataLevelTree> sourceDatas, JSONArray tableDataOfJson) {
		// Writes a header row, then one JSON row per source row, keyed "0" to "8" for the visible
		// columns, "-1" for the level and "-2" for the pricetype; missing values become empty
		// strings. A null or empty list adds nothing, not even the header.
		if (!io.jsonwebtoken.lang.Collections.isEmpty(sourceDatas)) {
			createStaticQuoteCols(tableDataOfJson);

			sourceDatas.forEach(sourceData -> {
				JSONObject cols = new JSONObject();
				// Column 0 shows a price-type code for type 2 rows with pricetype 2 to 6, and the
				// row id otherwise.
				cols.put("0", convertPriceType(sourceData.id, (Byte)sourceData.rowData.get("type"), (Byte)sourceData.rowData.get("pricetype")));
				cols.put("1", sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
				cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
				cols.put("3", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
				cols.put("4", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
				cols.put("5", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");
				cols.put("6", sourceData.rowData.get("adjustnetrate") != null ? sourceData.rowData.get("adjustnetrate") : "");
				cols.put("7", sourceData.rowData.get("adjustnetamount") != null ? sourceData.rowData.get("adjustnetamount") : "");
				// When changeRemark is null, the remark value is used in its place.
				cols.put("8", ((String)sourceData.rowData.get("changeRemark")) != null ?
						sourceData.rowData.get("changeRemark") : "" + ((String)sourceData.rowData.get("remark")) != null ?
						sourceData.rowData.get("remark") : "");
				// The level string l is parsed with Integer.valueOf, so it must hold an integer.
				cols.put("-1", Integer.valueOf(sourceData.l));
				cols.put("-2", sourceData.rowData.get("pricetype") != null ? sourceData.rowData.get("pricetype") : "");
				tableDataOfJson.add(cols);
			});
		}
	}

	/**
	 * Maps a type 2 row's pricetype 2, 3, 4, 5 or 6 to a fixed two-letter code and returns rownId
	 * for every other combination. The Bytes are unboxed in the comparisons, so priceType must be
	 * non-null, and type must be too whenever priceType is 2 to 6.
	 */
	private String convertPriceType(String rownId, Byte type, Byte priceType) {
		String temp = "";
		if (priceType == 2 && type == 2) {
			temp = "RO";
		} else if (priceType == 3 && type == 2) {
			temp = "FA";
		} else if (priceType == 4 && type == 2) {
			temp = "FR";
		} else if (priceType == 5 && type == 2) {
			temp = "EP";
		} else if (priceType == 6 && type == 2) {
			temp = "AO";
		} else {
			temp = rownId;
		}
		return temp;

	}

	/**
	 * Header row for the pad table, using the same keys "0" to "8" as the data rows.
	 */
	private void createStaticQuoteCols(JSONArray tableDataOfJson) {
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

	/**
	 * Evaluation header: 11 fixed columns under keys "0" to "10", then four more per entry in
	 * columns. With two user columns the extra keys run from "11" to "18".
	 */
	private void createStaticQuoteCols(List<UserColName> columns, JSONArray tableDataOfJson) {
		JSONObject cols = new JSONObject();
		cols.put("0", " S/N");
		cols.put("1", "Description");
		cols.put("2", " Trade");
		cols.put("3", " ElementRef");
		cols.put("4", " Unit");
		cols.put("5", " Type");
		cols.put("6", " Qty");

		cols.put("7", " Net Rate");
		cols.put("8", " S");
		cols.put("9", " Amount");
		cols.put("10", " Remarks");

		int index = 11;
		if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
			for (int i = 0; i < columns.size(); i++) {
				cols.put(String.valueOf(index++), " Net Rate");
				cols.put(String.valueOf(index++), " ");
				cols.put(String.valueOf(index++), " Amount");
				cols.put(String.valueOf(index++), " Remarks");
			}
		}

		tableDataOfJson.add(cols);
	}

	/**
	 * Invalidating a cached key fires projectRemovalListener, which passes the FileCache to
	 * removeFileCache. A key with no entry triggers no listener, and the next get rebuilds the
	 * entry through loadProjectCache.
	 */
	@Override
	public void removeProjectFileFromCache(int key) {
		projectFileCache.invalidate(key);
	}



}

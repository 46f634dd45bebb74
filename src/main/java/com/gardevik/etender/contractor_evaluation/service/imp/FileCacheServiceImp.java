/*
 * Builds, caches and reads per-project evaluation data for exporting tender quotations. On a cache
 * miss, the Guava loading cache calls the loader, which gathers every sub-project under evaluation
 * and turns its tree index into table rows with quoted figures. It then rolls child rates and
 * amounts up into their parents level by level, writes the trees, tables and sub-projects to files
 * and zips them, and records their paths in a FileCache. When an entry leaves the cache, the
 * removal listener has the tool delete its files. Export requests read the cached table file back,
 * cut out one subtree of one sub-project and shape it into header, row and supplier-discount JSON.
 */
package com.gardevik.etender.contractor_evaluation.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 文件缓存服务的具体实现类
 */
@Service("contractor_evaluation_FileCacheService")
public class FileCacheServiceImp implements FileCacheService {

	/**
	 * 日志对象
	 */
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * 文件存储服务
	 */
	private final StorageService storageService;
	/**
	 * 安全设施服务
	 */
	private final SecurityService securityService;
	/**
	 * 项目从缓存中移除监听器
	 */
	private final RemovalListener<Integer, FileCache> projectRemovalListener;
	/**
	 * 项目缓存加载器
	 */
	private final CacheLoader<Integer, FileCache> projectCacheLoader;

	/**
	 * Supplies project, sub-project and quotation lookups, row-map builders, rate and amount
	 * summing, supplier column key stepping, and file creation and removal for cached entries.
	 */
	private final FileCacheServiceTool fileCacheServiceTool;

	/**
	 * Provides the per-project accuracy settings that are passed to every rate and amount sum
	 * during roll-up.
	 */
	private final TenderAccuracyService tenderAccuracyService;

	/**
	 * 被存储在内存中的最近要导出的招标项目文件缓存存储，其中key值为该招标项目的id，value值为导出查看的文件数据
	 */
	private final LoadingCache<Integer, FileCache> projectFileCache;

	/**
	 * 
	 * @return 返回招标项目缓存对象
	 */
	public LoadingCache<Integer, FileCache> getProjectFileCache() {
		// The cache itself is exposed, so a caller holding it can read, load or invalidate entries
		// directly; invalidation still runs the removal listener.
		return projectFileCache;
	}

	/**
	 * 初始化对象，参数通过spring进行注入
	 * 
	 * @param storageService
	 *            文件存储服务
	 * @param securityService
	 *            安全设施服务
	 * @param fileCacheServiceTool
	 * @param tenderAccuracyService
	 */
	public FileCacheServiceImp(StorageService storageService, SecurityService securityService,
			FileCacheServiceTool fileCacheServiceTool,TenderAccuracyService tenderAccuracyService) {
		this.storageService = storageService;
		this.securityService = securityService;
		this.fileCacheServiceTool = fileCacheServiceTool;
		this.tenderAccuracyService = tenderAccuracyService;
		// Guava calls this listener for every removal, whether explicit, by replacement or by
		// eviction. It deletes the files the entry points to, so a removed entry's zip and table
		// files do not outlive it.
		projectRemovalListener = notification -> {
			log.info(notification.getKey() + " was removed, cause is " + notification.getCause());
			// 移除该缓存相关的文件
			try {
				// An IOException here is only logged, and the entry is still dropped from the
				// cache, so files that fail to delete are left on disk.
				fileCacheServiceTool.removeFileCache(notification.getValue());
			} catch (IOException e) {
				e.printStackTrace();
				log.error(e.getMessage());
			}
		};
		// The loader must exist before createIntCache is called because it is handed to the cache,
		// which calls it on every miss for a key.
		projectCacheLoader = new CacheLoader<Integer, FileCache>() {
			@Override
			public FileCache load(Integer key) throws Exception {
				// A checked exception thrown while loading reaches callers of LoadingCache.get
				// wrapped in an ExecutionException.
				return loadProjectCache(key);
			}
		};
		// Both the listener and the loader are passed in here, so the removal cleanup and the
		// loading logic above are active from the first cache access.
		projectFileCache = CacheIniter.createIntCache(projectRemovalListener, projectCacheLoader);
	}

	/**
	 * @Title: loadProjectCache
	 * @Description: 加载新的项目文件缓存
	 * @param key
	 * @return FileCache 返回类型
	 * @throws NumberFormatException
	 * @throws IOException 
	 */
	private FileCache loadProjectCache(Object key) throws NumberFormatException, IOException {
		// 将key值转换为int
		int nKey = Integer.valueOf(String.valueOf(key));
		// The cache key arrives as an Integer; it is turned into text and parsed back to an int,
		// so any object whose text is not a valid int raises NumberFormatException.
		return loadProjectFileCache(nKey);
	}

	/**
	 * @Title: loadProjectFileCache
	 * @Description: 加载新的项目文件缓存
	 * @param key
	 * @return FileCache 返回类型，项目不存在时返回null
	 * @throws IOException 
	 */
	private FileCache loadProjectFileCache(int key) throws IOException {
		// 查找key对应的project
		Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(key);
		// A missing project makes this return null; Guava never stores a null from a loader, and
		// LoadingCache.get reports it with an unchecked InvalidCacheLoadException instead of
		// caching it.
		if (project != null) {
			return loadMainConProjectFileCache(project);
		}
		return null;
	}


	/**
	 * @Title: loadMainConProjectFileCache
	 * @Description: 加载主承包商连入的项目及相关的文件缓存信息
	 * @param project
	 * @throws IOException 
	 * @return FileCache 返回类型
	 */
	private FileCache loadMainConProjectFileCache(Project_Query project) throws IOException {
		// Each load also updates the main contractor's review time, so that side effect happens on
		// every cache miss, not on every read.
		int projectID = project.getQueryprojectid();
		// 更新主连入者的评审时间
		fileCacheServiceTool.updateMainConReviewTime(projectID);
		// 获取当前用户信息
		User user = securityService.getCurrentUser();
		// 加载项目树的json文件
		List<SubProjectTreeIndex.ElementTree> ets = Lists.newArrayList();
		// 加载项目中各个表格的json文件
		List<FileCache.TableData> das = Lists.newArrayList();
		// 查询子工程查询条件
		HashMap<String, Object> selectCondition = Maps.newHashMap();
		// 查询子工程的查询条件1-主连入商email
		selectCondition.put("email", user.getEmail());
		// 查询子工程的查询条件2-项目ID
		selectCondition.put("queryProjectID", projectID);
		// 获取指定项目中处于评标阶段的所有子工程（标段）
		List<Subproject> subProjects = fileCacheServiceTool.getSubProjectForEvaluation(projectID);
		// The files collected here are exactly what gets zipped below; only those that were
		// actually created are added.
		List<File> sourceList = Lists.newArrayList();
		FileCache fileCache = new FileCache();
		// The tree and table lists are filled together for each sub-project that has a tree index,
		// so position i in both refers to the same sub-project. Sub-projects without an index are
		// skipped in both lists but are still written to the sub-project file.
		subProjects.stream().forEach((subProject) -> {
			// 获取指定标段的项目树索引数据
			SubProjectTreeIndex subProjectTreeIndex = fileCacheServiceTool.findOne(subProject.getSubprojectid());
			// Note that the resulting cache entry is keyed only by project ID, although row
			// building also reads the user who is current at load time.
			if (subProjectTreeIndex != null) {
				// 获取项目树信息
				SubProjectTreeIndex.ElementTree elementTree = subProjectTreeIndex.elementTreeStrToObject().get();
				// 获取项目表格信息
				List<SubProjectTreeIndex.DataLevelTree> dataLevelTree = subProjectTreeIndex.dataLevelTreeStrToObject()
						.get();
				// 构造项目数据
				FileCache.TableData tableData = new FileCache.TableData();
				// 设置项目数据
				tableData.datas = dataLevelTree;
				// 构造项目数据table数据
				loadProjectDataTable(project, elementTree, subProject, dataLevelTree, tableData);
				// The tree is added only after loadProjectDataTable has run, because that method
				// may set the addendum flag on the tree.
				ets.add(elementTree);
				das.add(tableData);
			}
		});
		// 创建项目树的json文件并放置到缓存中
		File elementTreeFile = fileCacheServiceTool.createFilePath(ets);
		// Only the tree and table file paths are kept on the FileCache; the sub-project file
		// reaches consumers only inside the zip.
		if (elementTreeFile != null) {
			fileCache.elementTreePath = elementTreeFile.getAbsolutePath();
			sourceList.add(elementTreeFile);
		}
		// 创建表格数据的json文件并放置到缓存中
		File dataLevelTreeFile = fileCacheServiceTool.createFilePath(das);
		if (dataLevelTreeFile != null) {
			fileCache.tableDataPath = dataLevelTreeFile.getAbsolutePath();
			sourceList.add(dataLevelTreeFile);
		}
		// 创建子工程json文件并放置到缓存中
		File subProjectFile = fileCacheServiceTool.createFilePath(subProjects);
		if (subProjectFile != null) {
			sourceList.add(subProjectFile);
		}
		// 将json文件压缩成zip文件
		// 生成用于存储的唯一文件名
		File zipFile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
		// 生成文件存储服务设置的临时目录下生成zip打包文件
		if (zipFile != null) {
			// 进行文件压缩
			storageService.zipFile(sourceList, zipFile);
			// 为缓存设置压缩文件绝对路径
			fileCache.zipPath = zipFile.getAbsolutePath();
		}
		// Any path whose file could not be created stays unset on the returned cache entry.
		return fileCache;
	}

	/**
	 * 
	 * @param dataLevelTrees
	 *            按层级分组的表格大纲
	 * @param billItemDataLevelTreeTable
	 *            表格大纲和子项映射表
	 * @param dataLevelTree
	 *            当前处理的表格大纲节点
	 * @param users
	 *            参与报价的用户
	 * @param adoptMap
	 *            保存招标项选定的供应商数据
	 */
	private void dealDataLeveltTrees(Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees,
			Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable,
			SubProjectTreeIndex.DataLevelTree dataLevelTree,
			Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap,
			Map<Integer, Quoted_Billitem4tbq> billitemMap, List<User> users,
			Table<Integer,String, Quoted_Detail4tbq> detailTreeTable, Map<Integer, Quoted_Adopt4tbq> adoptMap,
			Map<Integer, String> elementNames,Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable,List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList) {
		// Calls are made in list order, and the node is appended to the result list before any
		// extra rows it generates. This keeps each generated row directly after its source row in
		// the flattened output.
		User mainUser = securityService.getCurrentUser();
		resultDataLevelTreeList.add(dataLevelTree);
		// 处理element
		if (dataLevelTree.t == 0) {
			// Element names are recorded as nodes arrive, so only elements that come earlier in
			// the list are known when a later bill item builds its row.
			elementNames.put(dataLevelTree.rId, dataLevelTree.name);
		}

		// 只处理子项
		if (dataLevelTree.t == 1) {
			// A bill item node with no matching quotation keeps whatever rowData it already had,
			// and it still gets registered in the lookups below.
			Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
			if (billitem != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitem, users,
						detailTreeTable, adoptMap.get(dataLevelTree.rId), elementNames);
				if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
					// IDs for generated rows count up from the source row's numeric ID. For
					// example, source ID "40" with two extra quotes produces rows "41" and "42".
					// The counter is shared between the main user's rows and the suppliers' rows,
					// so every generated row under one source gets a distinct number.
					AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable.row(billitem.getBillitemid());
					// Extra quotations of the current user are emitted first, followed by those of
					// each quoting user in the order of the users list.
					if(rows.containsKey(mainUser.getUserid())){
						List<Quoted_Billitem4tbq> mainUserOthers = rows.get(mainUser.getUserid());
						if(mainUserOthers != null){
							mainUserOthers.forEach((mainUserOther)->{
								dealOthers(index, detailTreeTable, mainUserOther, resultDataLevelTreeList,
										dataLevelTrees,dataLevelIdMap, users, adoptMap.get(mainUserOther.getBillitemid()), dataLevelTree, elementNames,billItemDataLevelTreeTable);
							});
						}
					}
					users.forEach((user) -> {
						if(rows.containsKey(user.getUserid())){
							List<Quoted_Billitem4tbq> subConUserOthers = rows.get(user.getUserid());
							if(subConUserOthers!= null){
								subConUserOthers.forEach((subConUserOther)->{
									dealOthers(index, detailTreeTable, subConUserOther, resultDataLevelTreeList,
											dataLevelTrees,dataLevelIdMap, users, adoptMap.get(subConUserOther.getBillitemid()), dataLevelTree, elementNames,billItemDataLevelTreeTable);
								});
							}
						}
					});
				}
			}
		} else {
			// 如果不是细项
			dataLevelTree.rowData = fileCacheServiceTool.newBillitemToMap(users, dataLevelTree);
		}
		// Every node is indexed by the pair (rId, t); a later node with the same pair replaces the
		// earlier one in this table.
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);

		// Grouping by level l drives the bottom-up roll-up in loadProjectDataTable. Each level
		// list keeps the order in which its nodes arrived.
		List<SubProjectTreeIndex.DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		// The id map is what lets the roll-up resolve a node's parent through its p field, so a
		// node not registered here can never be summed into.
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}

	/**
	 * Builds one extra row for an additional quotation of a bill item and attaches it under that
	 * bill item.
	 */
	private void dealOthers(AtomicInteger index, Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
			Quoted_Billitem4tbq billitemOthers, List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList,
			Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees, Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap, List<User> users,
			Quoted_Adopt4tbq ado, SubProjectTreeIndex.DataLevelTree p, Map<Integer, String> elementNames,Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable) {
		// The new row takes the next counter value as its ID, points to p's ID as its parent, and
		// sits one level below p via getNextLevel. This way it is rolled up into p like any other
		// child.
		SubProjectTreeIndex.DataLevelTree dataLevelTree = new SubProjectTreeIndex.DataLevelTree(
				Integer.valueOf(index.incrementAndGet()), Integer.valueOf(p.id), p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		// Once an extra row is attached, the parent is no longer treated as a leaf.
		p.isLeaf = false;
		dataLevelTree.rId = billitemOthers.getBillitemid();
		// Type 2 is forced here regardless of the bill item's own data, so generated rows are
		// indexed apart from the source item's type-1 entry in the (rId, t) table.
		dataLevelTree.t = 2;
		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitemOthers, users,
				detailTreeTable, ado, elementNames);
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
	 * Runs only for a type-3 child whose parent has type 2. It marks the parent with childIsRate
	 * 3, which later calls read back, and prepares the rate fields before they are summed.
	 */
	private void dealRateItem(Byte ppricetype, Set<String> needClaerZero, List<User> users,
			SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value) {
		p.rowData.put("childIsRate", 3);
		// For parent price types 3, 5 and 6, the child's rate and amount are removed from the pte,
		// adopted and per-supplier maps. Because sumAdjustnetrate runs right after this, a removed
		// child rate no longer has a value to contribute to the parent.
		if (ppricetype != null && (ppricetype == 5 || ppricetype == 6 || ppricetype == 3)) {
			// 父节点为EP、AO或固定费用时，清除子项的费率和金额
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetamount");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetamount");
			// Supplier column keys start at "A", and each following key comes from driver. The
			// loop therefore visits one key per user in the same sequence that the row maps were
			// built with.
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}

		} else if (!needClaerZero.contains(p.id)) {
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetrate", "");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetrate", "");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			needClaerZero.add(p.id);
		}
		// With a parent price type of 4, the adopted rate of the child mirrors its pte rate.
		if (ppricetype != null && ppricetype == 4) {
			((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
					((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
	}

	/**
	 * Adds the child's rate into the parent for adopted, pte and each supplier key, using the
	 * project's accuracy settings. A supplier map missing from the child throws, and that node's
	 * remaining steps are then skipped by the catch in loadProjectDataTable.
	 */
	private void sumAdjustnetrate(List<User> users, SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value, TenderAccuracyService.AccuracyTool accuracy) {
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "adopted", "adjustnetrate", accuracy);
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "pte", "adjustnetrate", accuracy);
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			// The quoted flag only spreads upward: a quoted child sets the parent to 1, but an
			// unquoted child never clears it.
			Integer quoted = (Integer) ((Map<String, Object>) value.rowData.get(userIndex)).get("quoted");
			if (quoted != null && quoted == 1) {
				// 子项已报价时，父项也标记为已报价
				((Map<String, Object>) p.rowData.get(userIndex)).put("quoted", 1);
			}
			fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, userIndex, "adjustnetrate", accuracy);
			userIndex = fileCacheServiceTool.driver(userIndex);
		}
	}

	/**
	 * Copies the breakdown rate from value into p and links p to the breakdown row's ID.
	 */
	private void setBreakDown(List<User> users, SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value) {
		p.rowData.put("linkBreakdownId", value.id);
		// With a users list, each column map (adopted, pte and every supplier key) is filled on
		// its own. With null, the row-level description list is used instead.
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

	/**
	 * Uses the last entry of the breakdown list under the given column key. Nothing is written
	 * when that list is absent or its last entry is null.
	 */
	private void setBreakDown(String key, SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map<String, Object>) value.rowData.get(key))
				.get("adjustbreakdown");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				((Map<String, Object>) p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/**
	 * The row-level form reads the breakdown list from the description field and writes the rate
	 * directly into p's rowData, not into a column map.
	 */
	private void setBreakDown(SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get("description");
		if (breakdown != null) {
			Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
			}
		}
	}

	/**
	 * Whether hasFormula is set is read from the breakdown row, not from the row receiving the
	 * value. When it is true, the numeric rate is used; otherwise the rate expression is used;
	 * when the chosen field is null, the result is null.
	 */
	private String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {
		if (rowData.get("hasFormula") != null && (Boolean) rowData.get("hasFormula")) {
			// 有公式时取费率值
			return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
		} else {
			// 否则取费率表达式
			return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
		}
	}

	/**
	 * Propagates addendum marks from a child to its parent during the bottom-up pass. Because
	 * lower levels run first, a child's IsMayAddendum is already set when the child is visited
	 * here as value, and it is pushed one level up each pass.
	 */
	private void dealAddendumTag(Byte type, Byte ptype, Set<Integer> elementAddendumflags,
			SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
		// 子项在附录中有变化时打上附录标记，并告知父项
		if (billItemChangeIds.contains(value.rId)) {
			// A type-3 change under a type-2 parent is flagged on the parent rather than on the
			// child row itself.
			if (type != null && type == 3 && ptype != null && ptype == 2) {
				// 父项为报子项行时，标记打在父项上
				p.rowData.put("IsAddendum", true);
			} else {
				value.rowData.put("IsAddendum", true);
			}
			// 是否包含了子项的附录
			p.rowData.put("IsMayAddendum", true);
		}
		if (type != null && type == 2 && deleteBillItemIds.contains(value.rId)) {
			// 子项在附录中被删除
			value.rowData.put("IsAddendum", true);
		}
		// Any element (t 0) reached by the propagation is flagged and its rId collected, so
		// dealAddendumTags can mark the element tree afterwards.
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
	 * A type-2 parent has its rate and amount blanked once, on its first child, before amounts are
	 * summed into it; later children only add to the sum.
	 */
	private void dealSubBilitem(Byte ptype, Set<String> needClaerZero, SubProjectTreeIndex.DataLevelTree p,
			List<User> users) {
		// 父项为报子项行时，先清空其费率和金额
		if (ptype != null && ptype == 2 && !needClaerZero.contains(p.id)) {
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetrate", "");
			((Map<String, Object>) p.rowData.get("pte")).put("adjustnetamount", "");
			((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetamount", "");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetrate", "");
				((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetamount", "");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			needClaerZero.add(p.id);
		}
	}

	/**
	 * The childIsRate passed in is the value read from the parent before this node was handled, so
	 * a mark set by this same child does not affect it.
	 */
	private void dealSumAdjustamount(Integer childIsRate, TenderAccuracyService.AccuracyTool accuracy, Byte type,
			Byte ptype, Set<String> needClaerZero, SubProjectTreeIndex.DataLevelTree p,
			SubProjectTreeIndex.DataLevelTree value, List<User> users) {

		// 父项类型为1或4时，先清空父项金额，下面再由子项累加
		if (ptype != null && (ptype == 1 || ptype == 4)) {
			// Amounts of parents with type 1 or 4 are blanked only once, so summing over several
			// children starts from an empty value instead of from the parent's own figure.
			if (!needClaerZero.contains(p.id)) {
				((Map<String, Object>) p.rowData.get("pte")).put("adjustnetamount", "");
				((Map<String, Object>) p.rowData.get("adopted")).put("adjustnetamount", "");
				String userIndex = "A";
				for (int i = 0; i < users.size(); i++) {
					((Map<String, Object>) p.rowData.get(userIndex)).put("adjustnetamount", "");
					userIndex = fileCacheServiceTool.driver(userIndex);
				}
				needClaerZero.add(p.id);
			}
		}

		// Because the FR copy runs before the pte sum and the FA copy runs before the adopted sum,
		// the adopted total of the parent includes the copied values.
		Byte pricetype = (Byte) value.rowData.get("pricetype");
		// 费率项(FR)，把pte的费率赋值给adopted
		if ((childIsRate == null || childIsRate == 3) && type != null && (type == 1 || type == 2) && pricetype != null
				&& pricetype == 4) {
			((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
					((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "pte", "adjustnetamount");
		// 固定费用项(FA)，把pte的金额赋值给adopted
		if ((childIsRate == null || childIsRate == 3) && type != null && (type == 1 || type == 2) && pricetype != null && pricetype == 3) {
			((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetamount", ((Map<String, Object>) value.rowData.get("pte")).get("adjustnetamount"));
		}
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "adopted", "adjustnetamount");
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			// Each supplier key's amount is summed separately, in the same A-then-driver order
			// used when the rows were built.
			fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, userIndex, "adjustnetamount");
			userIndex = fileCacheServiceTool.driver(userIndex);
		}
	}

	/**
	 * Runs after the amounts are summed, so anything removed here has already been added to the
	 * parent's totals. The removal only affects what the child row itself shows.
	 */
	private void dealFixedPrice(Byte pricetype, Byte ppricetype, Byte type, SubProjectTreeIndex.DataLevelTree value,
			List<User> users) {
		// pricetype:1--自由类型；2--RO；3--固定费用；4--费率；5--EP；6--AO；
		// 父节点是固定费用时，删除子项的费率和金额
		if (type != null && type == 3 && ppricetype != null && ppricetype == 3) {
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetamount");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetamount");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetamount");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
		}
		// 价格类型为固定费用或AO时，删除费率并清空数量
		if (type != null && (type == 1 || type == 2) && pricetype != null && (pricetype == 3 || pricetype == 6)) {
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			String userIndex = "A";
			for (int i = 0; i < users.size(); i++) {
				((Map<String, Object>) value.rowData.get(userIndex)).remove("adjustnetrate");
				userIndex = fileCacheServiceTool.driver(userIndex);
			}
			value.rowData.put("qty", "");
		}
	}

	/**
	 * When at least one element was flagged, the first node of the flattened list and the tree
	 * root are both marked. elementTreeLoop then receives the collected element rIds. The list
	 * cannot be empty here, because flags only come from nodes that were in it.
	 */
	private void dealAddendumTags(Set<Integer> elementAddendumflags,
			List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList, SubProjectTreeIndex.ElementTree elementTree) {
		if (!elementAddendumflags.isEmpty()) {
			dataLevelTreeList.get(0).rowData.put("IsAddendum", true);
			elementTree.isAddendum = true;
			fileCacheServiceTool.elementTreeLoop(elementTree, elementAddendumflags);
		}
	}

	/**
	 * Marks a changed bill item on its own row; propagation to the parent happens in
	 * dealAddendumTag.
	 */
	private void addAddendumTag(Set<Integer> billItemChangeIds, SubProjectTreeIndex.DataLevelTree value) {
		if (billItemChangeIds.contains(value.rId)) {
			value.rowData.put("IsAddendum", true);
		}
	}

	/**
	 * Handles a type-9 breakdown row. Under a type-1 parent it becomes the current breakdown for
	 * the rest of its level. Under a type-2 parent, its rate is copied straight into that parent,
	 * and the parent's childIsRate is set to 9.
	 */
	private void dealBreakDown(SubProjectTreeIndex.DataLevelTree p, SubProjectTreeIndex.DataLevelTree value,
			List<User> users, Byte ptype, AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree) {
		if (ptype != null && ptype == 1) {
			breakDownDataLevelTree.set(value);
		} else if (ptype != null && ptype == 2) {
			p.rowData.put("childIsRate", 9);
			// 建立breakdown关系
			setBreakDown(users, p, value);
		}
	}

	/**
	 * @param breakDownDataLevelTree
	 * @param type
	 * @param value
	 * @param users
	 * @param childIsRate
	 * @param pricetype
	 */
	private void dealHeadingBreakDown(AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree, Byte type,
			SubProjectTreeIndex.DataLevelTree value, List<User> users, Integer childIsRate, Byte pricetype) {
		// The breakdown remembered for this level is applied only to a type-2 row whose parent had
		// no childIsRate when the row was read. Only siblings that come after the breakdown row in
		// the level list see it.
		if (breakDownDataLevelTree.get() != null && type == 2 && childIsRate == null) {
			/**
			 * 标题行子项没有子项，可带条件匹配breakDown的规则
			 */
			List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDownDataLevelTree.get().rowData
					.get("description");
			if (breakdownList.get(breakdownList.size() - 1) != null) {
				// Units are compared after upper-casing, so applyUnit "m2" matches unit "M2". Two
				// null units also count as equal. The "[Null]" check is made on the breakdown unit
				// before upper-casing.
				String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
				String breakdownUnitUp = null;
				String billItemUnitUp = null;
				if (breakdownUnit != null)
					breakdownUnitUp = breakdownUnit.toUpperCase();
				String billItemUnit = (String) value.rowData.get("unit");
				if (billItemUnit != null)
					billItemUnitUp = billItemUnit.toUpperCase();
				// Both flags default to false. hasQty is read only when isExtend is present, so a
				// row without isExtend is always treated as a normal item.
				boolean isExtend = false;
				boolean isExpandAndHasQty = false;

				if (value.rowData.containsKey("isExtend")) {
					isExtend = (Boolean) value.rowData.get("isExtend");
					if (value.rowData.containsKey("hasQty")) {
						isExpandAndHasQty = (Boolean) value.rowData.get("hasQty");
					}
				}
				// The last argument is the parent's price type. For price type 1 and unit ITEM, a
				// row without a quantity is skipped. Expanded rows judge quantity by hasQty;
				// normal rows require qty to be numeric text.
				if (isExtend) {
					/**
					 * 子项是展开项
					 */
					if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
							&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && !isExpandAndHasQty)) {
						// Here the arguments are swapped relative to dealBreakDown: the current
						// row receives the rate, and the breakdown row is the source.
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				} else {
					/**
					 * 子项是正常项目
					 */
					if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]")
							&& !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM")
									&& !DataUtil.isNumber((String) value.rowData.get("qty")))) {
						setBreakDown(users, value, breakDownDataLevelTree.get());
					}
				}
			}
		}
	}

	/**
	 * @Title: loadProjectDataTable
	 * @Description: 加载项目及相关的数据表格
	 * @param project
	 * @param elementTree
	 * @param subProject
	 * @param dataLevelTreeList
	 * @param tableData
	 * @return void 返回类型
	 */
	private void loadProjectDataTable(Project_Query project, SubProjectTreeIndex.ElementTree elementTree,
			Subproject subProject, List<SubProjectTreeIndex.DataLevelTree> dataLevelTreeList,
			FileCache.TableData tableData) {
		// 表格大纲和子项的映射关系
		Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable = HashBasedTable
				.create();
		// 本次要查询的所有的子项与用户的报价细节信息
		Table<Integer,String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();
		// Holds extra quotations of a bill item, keyed by bill item ID and user ID. It starts
		// empty here and is only read when rows are built.
		Table<Integer,String, List<Quoted_Billitem4tbq>> billItemOthersTable = HashBasedTable.create();
		// 映射子项与子项ID
		Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
		// 映射表格大纲按照数据层级，处理完子项数据
		Map<Integer, List<SubProjectTreeIndex.DataLevelTree>> dataLevelTrees = Maps.newHashMap();
		// Maps each numeric node ID to its node, so the roll-up can find a parent from the p field
		// of a child.
		Map<Integer, SubProjectTreeIndex.DataLevelTree> dataLevelIdMap = Maps.newHashMap();
		// 保存招标项选定的供应商数据
		Map<Integer, Quoted_Adopt4tbq> adoptMap = Maps.newHashMap();
		// 附录里面有变化的子项ID
		Set<Integer> billItemChangeIds = Sets.newHashSet();
		// 附录里面被删除的分部
		Set<Integer> deleteElementIds = Sets.newHashSet();
		// 附录里面被删除的子项
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		// 查询者的报价数据
		List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
		// 报价细节数据
		List<Quoted_Detail4tbq> details = Lists.newArrayList();
		// 参与报价的用户
		List<User> users = Lists.newArrayList();
		// Filled by loadData together with the other collections; it is not read again in this
		// method.
		Map<String, String> usersIndexUserIdMap = Maps.newHashMap();

		// 获取文件数据的相关信息
		Map<String, Object> doptMap = Maps.newHashMap();
		List<SubProjectTreeIndex.DataLevelTree> resultDataLevelTreeList = Lists.newArrayList();
		Map<Integer, String> elementNames = Maps.newHashMap();
		// 已清空过费率或金额的父项ID
		Set<String> needClaerZero = new HashSet<>();
		Set<Integer> elementAddendumflags = Sets.newHashSet();
		// 加载报价相关数据
		fileCacheServiceTool.loadData(project, subProject, doptMap, adoptMap, billItemChangeIds, deleteElementIds,
				deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap,
				detailTreeTable);
		// 获取项目的精度设置
		TenderAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(project.getQueryprojectid());
		// 将子项列表转换为以ID为键的映射
		fileCacheServiceTool.billItemListToMap(billitemMap, billitems, deleteBillItemIds, true);

		// The first pass builds row data and level groups for every node. Roll-up cannot start
		// until this pass is complete, because a parent must be in dataLevelIdMap before its
		// children look it up.
		dataLevelTreeList.forEach((dataLevelTree) -> {
			dealDataLeveltTrees(dataLevelTrees, billItemDataLevelTreeTable, dataLevelTree, dataLevelIdMap, billitemMap,
					users, detailTreeTable, adoptMap, elementNames,billItemOthersTable, resultDataLevelTreeList);

		});

		// 按层级从深到浅处理，将子项数据汇总到父项
		List<Integer> sortIndexList = Lists.newArrayList(dataLevelTrees.keySet());
		// Levels are handled deepest first, so a parent already holds its children's totals before
		// it is added into its own parent. For example, levels {0, 1, 2} run in the order 2, 1, 0.
		Collections.sort(sortIndexList, Ordering.natural().reverse());
		sortIndexList.forEach((l) -> {
			// The remembered breakdown row is reset for each level, so a breakdown never carries
			// over to rows on another level.
			AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree = new AtomicReference<>(null);
			List<SubProjectTreeIndex.DataLevelTree> dlevelTrees = dataLevelTrees.get(l);
			dlevelTrees.forEach((value) -> {
				// Root rows (no p) and rows whose parent ID is not in the map are not rolled up.
				SubProjectTreeIndex.DataLevelTree p = value.p != null ? dataLevelIdMap.get(Integer.valueOf(value.p))
						: null;
				Byte type = (Byte) value.rowData.get("type");
				if (p != null) {
					try {
						Byte ptype = (Byte) p.rowData.get("type");
						Byte ppricetype = (Byte) p.rowData.get("pricetype");
						Byte pricetype = (Byte) value.rowData.get("pricetype");
						// This snapshot is taken before the handlers below run, so a childIsRate
						// set while handling this row is seen only by later siblings.
						Integer childIsRate = (Integer) p.rowData.get("childIsRate");
						if (type != null && type == 3) {
							/**
							 * 费率项处理逻辑
							 */
							if (ptype != null && ptype == 2) {
								// Rate children are handled differently from other rows: no
								// addendum tag or breakdown setup happens for them before their
								// rates are summed.
								dealRateItem(ppricetype, needClaerZero, users, p, value);
							}
							sumAdjustnetrate(users, p, value, accuracy);
						} else {
							// 将附录修订标记应用到树上
							addAddendumTag(billItemChangeIds, value);
							/**
							 * breakdown子项生成配置关系
							 */
							if (type != null && type == 9) {
								dealBreakDown(p, value, users, ptype, breakDownDataLevelTree);
							} else if (ptype != null && ptype == 2) {
								// A non-breakdown child under a type-2 parent marks the parent
								// with childIsRate 2, which later siblings read through the
								// snapshot.
								p.rowData.put("childIsRate", 2);

							}
						}
						// The order below matters: breakdown matching and addendum flags come
						// first, then parent blanking, then amount summing, and fixed-price
						// removal comes last so it does not change what was summed.
						dealHeadingBreakDown(breakDownDataLevelTree, type, value, users, childIsRate, ppricetype);
						/**
						 * 处理当前项目是否有附录tag
						 */
						dealAddendumTag(type, ptype, elementAddendumflags, p, value, billItemChangeIds, deleteElementIds,
								deleteBillItemIds);

						// 父项为报子项行时，先清空数据
						dealSubBilitem(ptype, needClaerZero, p, users);

						dealSumAdjustamount(childIsRate, accuracy, type, ptype, needClaerZero, p, value, users);
						// 固定费用等价格类型的处理
						dealFixedPrice(pricetype, ppricetype, type, value, users);

					} catch (Exception e) {
						// Any exception ends handling of the current row only; the remaining rows
						// and levels are still processed.
						e.printStackTrace();
					}
				}
			});
		});

		/**
		 * 如果树中存在附录，给树的根加上附录的标签
		 */
		dealAddendumTags(elementAddendumflags, resultDataLevelTreeList, elementTree);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public JSONObject loadExportDataForEvaluation(int projectId,String treeIndexId,int subProjectId) {
		JSONObject tableDataOfJson = new JSONObject();
		// This loads the project on a miss, and the file read assumes an entry with a table path
		// is returned.
		FileCache fileCache = getProjectFileFromCache(projectId);
		String tableDataStr = null;
		// A failed read leaves tableDataStr null, and the method then returns an empty JSON
		// object.
		try (FileReader reader = new FileReader(fileCache.tableDataPath)) {
			tableDataStr = IOUtils.toString(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<SubProjectTreeIndex.DataLevelTree> sourceDatas = Lists.newArrayList();
		if(tableDataStr != null){
			// The start flag and base level are shared across every table, and sourceDatas
			// collects rows from all tables whose first row has the requested sub-project ID.
			AtomicBoolean start = new AtomicBoolean(false);
			AtomicInteger tempLevel = new AtomicInteger(0);
			List<FileCache.TableData> tableDatas = JSON.parseArray(tableDataStr, FileCache.TableData.class);
			tableDatas.forEach(tableData->{
				List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
				if(!io.jsonwebtoken.lang.Collections.isEmpty(datas)){
					if(datas.get(0).subProjectId == subProjectId){
						datas.forEach(data->{
							// Returning from the lambda only skips this row. Once a row at or
							// above the target's level appears, collection stops; the subtree is
							// complete, because rows are stored in tree order.
							if(start.get() && data.l<=tempLevel.get()){
								start.set(false);
								return;
							}
							if(start.get() && data.l>tempLevel.get()){
								sourceDatas.add(data);
							}else{
								// The target row is found by ID and added, and rows deeper than it
								// are added after it. For example, a target at level 2 followed by
								// rows at levels 3, 3 and 2 yields the target plus the two level-3
								// rows.
								if(Objects.equal(data.id,treeIndexId)){
									tempLevel.set(data.l);
									start.set(true);
									sourceDatas.add(data);
								}
							}
						});
						// Rows and supplier data are built once for each matching table, using
						// that table's own columns and discounts.
						loadTableDataForEvaluation(tableData.columns,sourceDatas, tableDataOfJson);
						loadSupplierDataForEvaluation(tableData.columns,tableData.userDiscount, tableDataOfJson);
						tableDataOfJson.put("adopted", "ADOPTED");
						tableDataOfJson.put("pte", "Pre-Tender Estimate (PTE)");
					}
				}
			});
		}
		return tableDataOfJson;
	}

	@SuppressWarnings("unchecked")
	private void loadSupplierDataForEvaluation(List<UserColName> columns, Map<String, Quoted_Discount4tbq> userDiscount,
			JSONObject tableDataOfJson) {

		// For each supplier column it adds three maps that reuse one pair of consecutive numeric
		// keys. With two columns the keys are "0"/"1" and "2"/"3", giving six maps: a header with
		// index and name, a percent row and an amount row.
		if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
			List<Map<String, String>> userDiscounts = Lists.newArrayList();
			AtomicInteger index = new AtomicInteger(0);

			columns.forEach(column -> {
				Map<String, String> userDiscountMap = Maps.newHashMap();
				int idnexNumber1 = index.getAndIncrement();
				int idnexNumber2 = index.getAndIncrement();
				userDiscountMap.put(String.valueOf(idnexNumber1),column.index);
				userDiscountMap.put(String.valueOf(idnexNumber2), column.name);
				userDiscounts.add(userDiscountMap);

				userDiscountMap = Maps.newHashMap();

				// Discount data is looked up by the column's index key. A supplier without a
				// discount gets two rows of empty strings so that the three-row pattern stays
				// intact.
				Quoted_Discount4tbq userDiscountBean = userDiscount.get(column.index);
				if (userDiscountBean != null) {
					userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
					userDiscountMap.put(String.valueOf(idnexNumber2), userDiscountBean.getDiscountpercent());
				} else {
					userDiscountMap.put(String.valueOf(idnexNumber1), "");
					userDiscountMap.put(String.valueOf(idnexNumber2),"");
				}
				userDiscounts.add(userDiscountMap);

				userDiscountMap = Maps.newHashMap();
				if (userDiscountBean != null) {
					userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
					userDiscountMap.put(String.valueOf(idnexNumber2), userDiscountBean.getDiscount());
				} else {
					userDiscountMap.put(String.valueOf(idnexNumber1), "");
					userDiscountMap.put(String.valueOf(idnexNumber2),"");
				}
				userDiscounts.add(userDiscountMap);
			});
			tableDataOfJson.put("supplierData", userDiscounts);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadTableDataForEvaluation(List<UserColName> columns, List<SubProjectTreeIndex.DataLevelTree> sourceDatas,
			JSONObject dataOfJson) {
		// Nothing is written when no rows were collected, so the result then has no tableData key.
		if (!io.jsonwebtoken.lang.Collections.isEmpty(sourceDatas)) {
			JSONArray tableDataOfJson = new JSONArray();
			dataOfJson.put("tableData", tableDataOfJson);
			// The header row is added first, so data rows start at position 1 of the array.
			createStaticQuoteCols(columns, tableDataOfJson);

			sourceDatas.forEach(sourceData -> {
				Map<String, Object> dataMap = null;
				JSONObject cols = new JSONObject();
				// Key 0 shows a price code for type-2 rows and otherwise the row ID; keys 1 to 6
				// are descriptive fields, with missing ones exported as empty strings.
				cols.put("0", convertPriceType(sourceData.id, (Byte)sourceData.rowData.get("type"), (Byte)sourceData.rowData.get("pricetype")));
				cols.put("1",sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
				cols.put("2",sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
				cols.put("3",sourceData.rowData.get("elementRef") != null ? sourceData.rowData.get("elementRef") : "");
				cols.put("4",sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
				cols.put("5",sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
				cols.put("6",sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");
				// Keys 7 to 10 come from the adopted map and keys 11 to 14 from the pte map. When
				// a map is missing, its four keys are left out of the row.
				dataMap = (Map) sourceData.rowData.get("adopted");
				if (dataMap != null) {
					cols.put("7",dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
					cols.put("8",dataMap.get("s") != null ? dataMap.get("s") : "");
					cols.put("9",dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
					cols.put("10",getChangeRemark(dataMap));
				}

				dataMap = (Map) sourceData.rowData.get("pte");
				if (dataMap != null) {
					cols.put("11",dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
					cols.put("12",dataMap.get("s") != null ? dataMap.get("s") : "");
					cols.put("13",dataMap.get("adjustnetamount")!= null ? dataMap.get("adjustnetamount") : "");
					cols.put("14",getChangeRemark(dataMap));
				}

				// Supplier figures take four keys each from 15 on, in column order. The counter
				// only moves when a supplier's map exists, so a missing map shifts every later
				// supplier's figures down by four keys.
				int userIndex = 15;
				if (!io.jsonwebtoken.lang.Collections.isEmpty(columns))
					for (UserColName uc : columns) {
						dataMap = (Map) sourceData.rowData.get(uc.index);
						if (dataMap != null) {
							cols.put(String.valueOf(userIndex++),dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
							cols.put(String.valueOf(userIndex++),dataMap.get("s") != null ? dataMap.get("s") : "");
							cols.put(String.valueOf(userIndex++), dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
							cols.put(String.valueOf(userIndex++),getChangeRemark(dataMap));
						}
					}
				// Keys -1 and -2 carry the level and the price type, which are not shown in the
				// header row.
				cols.put("-1",sourceData.l);
				cols.put("-2",sourceData.rowData.get("pricetype")!= null ? sourceData.rowData.get("pricetype") : "");
				tableDataOfJson.add(cols);

			});
		}

	}

	/**
	 * Prefers the change remark over the plain remark and falls back to an empty string.
	 */
	private Object getChangeRemark(Map<String, Object> dataMap) {

		if (dataMap.get("changeRemark") != null) {
			return dataMap.get("changeRemark");
		} else {
			return dataMap.get("remark") != null ? dataMap.get("remark") : "";
		}

	}

	/**
	 * Only type-2 rows are mapped to price codes. For example, type 2 with price type 3 gives
	 * "FA", while a type-1 row or a null field keeps the row ID.
	 */
	private String convertPriceType(String rownId, Byte type, Byte priceType) {

		if (priceType == null || type == null) {
			return rownId;
		} else if ((priceType == 2) && (type == 2)) {
			return "RO";
		} else if ((priceType == 3) && (type == 2)) {
			return "FA";
		} else if ((priceType == 4) && (type == 2)) {
			return "FR";
		} else if ((priceType == 5) && (type == 2)) {
			return "EP";
		} else if ((priceType == 6) && (type == 2)) {
			return "AO";
		} else {
			return rownId;
		}

	}

	@SuppressWarnings({ "rawtypes" })
	private void createStaticQuoteCols(List<UserColName> columns, JSONArray tableDataOfJson) {

		// The fixed header covers keys 0 to 10. Each supplier column then adds four labels from
		// key 11 onward.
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
	 * 获取指定ID对应的项目的文件缓存
	 */
	@Override
	public FileCache getProjectFileFromCache(int key) {
		try {
			// A miss runs the loader and stores the result. A checked failure during loading, such
			// as an IOException, is printed, and null is returned.
			return projectFileCache.get(key);
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从私有缓存中移除指定的招标项目缓存数据
	 */
	@Override
	public void removeProjectFileFromCache(int key) {
		// Invalidating runs the removal listener, so the cached files of the project are deleted
		// as well. The next read rebuilds the entry from the current data.
		projectFileCache.invalidate(key);
	}

}

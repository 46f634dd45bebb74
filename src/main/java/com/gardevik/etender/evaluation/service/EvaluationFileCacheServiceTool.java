/*
 * Builds and totals the rows of a tender evaluation table, in which each tree row holds one nested
 * value map per column: the "pte" column plus one column per user. loadYNEvaluationData or
 * loadDefaultEvaluationData runs first. It appends every bill item and user detail row to
 * caller-supplied lists, indexes the details in a Guava Table, and stores the sort, mark and
 * show-column configuration and the column list in the shared TenderTableData. The
 * changeBillitemToMap... methods then fill each row's column maps with rates, amounts, remarks and
 * "quoted" flags, formatted by an AccuracyTool. The sum*, PA-base and summary methods then roll
 * child row values into parent rows, including per-column amounts whose keys are listed under
 * "amount_extend_key", while smaller helpers delete or write JSON cache files and build labels.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.UserDetailRowDataDao;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.ShowCol;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.mark.BillMarkService;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton that holds only injected collaborators and one shared formatter; all table
 * state arrives in caller-owned maps, lists and TenderTableData, which the methods change in
 * place.
 */
@Service
public class EvaluationFileCacheServiceTool {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final StorageService storageService;
	private final EvaluationTreeIndexService tenderTreeIndexService;
	private final BillItemDao billitemDao;
	private final EvaluationShowContService tenderEvaluationShowContService;
	private final EvaluationShowColService tenderEvaluationShowColService;
	private final BillMarkService billMarkService;
	private final UserDetailRowDataDao userDetailRowDataDao;
	/**
	 * Fixed two-decimal pattern with no grouping and no required integer digit: 3.14159 gives
	 * "3.14", 7 gives "7.00" and 0.5 gives ".50".
	 */
	private static final DecimalFormat formatTwo = new DecimalFormat("##################.00"); 
	

	/**
	 * Constructor injection supplies every collaborator except the sort-config service, which
	 * Spring sets on its field after construction, so that service cannot be used from here.
	 */
	public EvaluationFileCacheServiceTool(StorageService storageService,
			BillItemDao billitemDao,
			EvaluationTreeIndexService tenderTreeIndexService,
			EvaluationShowContService tenderEvaluationShowContService,
			BillMarkService billMarkService,
			UserDetailRowDataDao userDetailRowDataDao,
			EvaluationShowColService tenderEvaluationShowColService) {
		this.storageService = storageService;
		this.billitemDao = billitemDao;
		this.tenderTreeIndexService = tenderTreeIndexService;
		this.tenderEvaluationShowContService = tenderEvaluationShowContService;
		this.billMarkService = billMarkService;
		this.userDetailRowDataDao = userDetailRowDataDao;
		this.tenderEvaluationShowColService = tenderEvaluationShowColService;
	}

	/**
	 * Field-injected; both load methods read the project's sort configuration through it, so they
	 * depend on injection having completed.
	 */
	@Autowired
	private EvaluationSortConfigService tenderEvaluationSortConfigService;

	/**
	 * Deletes the element tree, table data and zip files of one cache entry, in that order; a null
	 * entry does nothing, and an IOException from any path stops the remaining deletions.
	 */
	public void removeFileCache(FileCache fileCache) throws IOException {
		if (fileCache != null) {
			removeFile(fileCache.elementTreePath);
			removeFile(fileCache.tableDataPath);
			removeFile(fileCache.zipPath);
		}
	}

	/**
	 * Resolves the path inside the "file-cache-dir" storage area. A null resource or an absent
	 * file is skipped silently, and the boolean result of delete is ignored, so a file that cannot
	 * be removed raises no error. Resource.getFile throws when the resource is not backed by a
	 * file system file.
	 */
	public void removeFile(String filePath) throws IOException {
		Resource resource = storageService.loadFile(filePath, "file-cache-dir");
		if (resource != null) {
			if (resource.getFile() != null && resource.getFile().exists()) {
				resource.getFile().delete();
			}
		}
	}



	/**
	 * Builds the remark used in spreadsheet export: a price-type label followed by the remark
	 * text. Price type 1 and any value outside 1..7 give no label. "[Others]" is prefixed to the
	 * label, not substituted, when itemType or flag equals 3 or StaticConsts.OTHERS; e.g.
	 * pricetype 2, itemType 3 and remark "see note" give "[Others][Rate Only]see note".
	 */
	public static String formatExcelRemark(int type, String remark, int pricetype, int itemType, int flag) {
		String tchar = "";

		switch (pricetype) {
			case 1:
				tchar = "";
				break;
			case 2:
				tchar = "[Rate Only]";
				break;
			case 3:
				tchar = "[Fixed Amount]";
				break;
			case 4:
				tchar = "[Fixed Rate]";
				break;
			case 5:
				tchar = "[Empty Price]";
				break;
			case 6:
				tchar = "[Amount Only]";
				break;
			case 7:
				tchar = "[Prime Cost Sum]";
				break;
		}
		// A null remark becomes empty so the concatenation never yields the text "null".
		if (remark == null) remark = "";
		if (itemType == 3  || itemType == StaticConsts.OTHERS  || flag == 3 || flag == StaticConsts.OTHERS) {
			tchar = "[Others]" + tchar;
		}

		return tchar + remark;

	}

	/**
	 * Decides whether a row tied to a user should be dropped: an "sn" value of the form
	 * "userId:rest" marks such a row, and it is removed when that user id has no column in
	 * tableData.userIdMap. Rows without "sn" or without a colon are kept. Example: "u7:12" with no
	 * "u7" column returns true. The sn value is cast to String.
	 */
	public boolean isRemoveOthers(TenderProjectPageIndex.PageTreeData pageTreeData, FileCache.TenderTableData tableData) {
		boolean isRemove = false;
		if (pageTreeData.rowData.containsKey("sn")) {
			String snStr = (String) pageTreeData.rowData.get("sn");
			// Only the part before the first colon is the user id, so "u7:3:1" also gives "u7".
			if (snStr.contains(":")) {
				String userId = snStr.split(":")[0];
				if (!tableData.userIdMap.containsKey(userId))
					isRemove = true;
			}
		}
		return isRemove;
	}

	/**
	 * Drops from the sort configuration every user column whose user id is not among the table's
	 * non-"pte" columns. The columns to drop are gathered in a set first and removed afterwards,
	 * which avoids changing the list while forEach walks it; removal relies on UserColName
	 * equality.
	 */
	public void filterSortUsers(OrderConfig evaluationSortConfig, FileCache.TenderTableData tableData) {
		Set<String> userIds = Sets.newHashSet();
		tableData.userColumns.forEach(userColumn -> {
			if (!Objects.equal(userColumn.index, "pte")) {
				userIds.add(userColumn.userId);
			}
		});

		// A configuration without a user column list is left as it is.
		if (evaluationSortConfig.userColumns != null) {
			Set<UserColName> removes = Sets.newHashSet();
			evaluationSortConfig.userColumns.forEach(userColumn -> {
				if (userIds.contains(userColumn.userId) == false) {
					removes.add(userColumn);
				}
			});
			if (removes.size() > 0) {
				removes.forEach(remove -> {
					evaluationSortConfig.userColumns.remove(remove);
				});
			}
		}
	}

	/**
	 * Loads data for the YN layout. Every bill item and every user detail row is appended to the
	 * caller's lists, and details are indexed in detailTreeTable by row id and user id, which is
	 * how initYNUsers finds them later. It then stores the sort, mark and show-column
	 * configurations in tableData, creating the last two when absent, and builds the column list
	 * with its two lookup maps. Must run before changeBillitemToMapForYNTenderEvaluation, which
	 * reads all of these.
	 */
	public void loadYNEvaluationData(Project project, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds,
			Set<Integer> deleteBillItemIds, List<Billitem> billitems, List<UserDetailRowData> details,
			List<User> users, FileCache.TenderTableData tableData, Map<String, String> usersIndexUserIdMap,
			Table<Integer, String, UserDetailRowData> detailTreeTable) {
		List<Billitem> bis = billitemDao.findAll();
		if (bis != null) {
			billitems.addAll(bis);
		}

		List<UserDetailRowData> des = userDetailRowDataDao.findAllDetailRowData();
		if (des != null) {
			details.addAll(des);
		}

		// A later detail with the same row id and user id replaces the earlier one in the Table,
		// so only the last duplicate is kept.
		if (details != null && details.size() > 0) {
			details.forEach(detail -> {
				// Row ids become Integer keys so they match the int PageTreeData.id that
				// initYNUsers receives as rowId.
				detailTreeTable.put(Integer.valueOf(detail.getRowId()), detail.getUserId(), detail);
			});
		}

		// evaluation user info
		tableData.evaluationSortConfig = tenderEvaluationSortConfigService.findOne(project.getId());

		// Users come back sorted by update time, or null when the project has none. With a sort
		// configuration whose order model is not TIME_MODEL they are added unchanged; with no
		// configuration or the time model they first pass through the show-content service for
		// this project.
		List<User> us = getProjectUsers(project);
		// sort model
		if (!java.util.Objects.isNull(tableData.evaluationSortConfig)
				&& tableData.evaluationSortConfig.getOrderModel() != OrderConfig.TIME_MODEL) {

			if (us != null) {
				users.addAll(us);
			}
		} else {
			if (us != null) {
				// get show cont
				tenderEvaluationShowContService.getShowCont(project.getId(), us);

				users.addAll(us);
			}

		}

		// get evaluation config
		BillMark evaluationConfig = billMarkService.findOne(project.getId(), 0);
		// Mark configuration for the project with second argument 0, created on first use so later
		// steps, such as the markData initialisation in changeBillitemToMap..., can rely on it
		// being non-null.
		if (java.util.Objects.isNull(evaluationConfig)) {
			evaluationConfig = billMarkService.createOne(project.getId(), 0);
		}

		tableData.evaluationConfig = evaluationConfig;

		// get evaluation show col info
		ShowCol evaluationShowColInfo = tenderEvaluationShowColService.findOne(project.getId());
		
		// Same find-or-create pattern for the show-column configuration.
		if (java.util.Objects.isNull(evaluationShowColInfo)) {
			evaluationShowColInfo = tenderEvaluationShowColService.createOne(project.getId());
		}

		tableData.evaluationShowColInfo = evaluationShowColInfo;

		// Also fills usersIndexUserIdMap with user id to column index pairs such as "u7" to "C2".
		tableData.userColumns = getEvalColumns(project, users, usersIndexUserIdMap);

		// Both maps are rebuilt from scratch from userColumns: userColumnsMap by column index
		// ("pte", "C1", ...) and userIdMap by user id. The "pte" column is stored under the empty
		// user id. A user id appearing twice keeps only its last column.
		tableData.userColumnsMap = Maps.newHashMap();
		tableData.userIdMap = Maps.newHashMap();
		tableData.userColumns.forEach(userColName -> {
			tableData.userColumnsMap.put(userColName.index, userColName);
			tableData.userIdMap.put(userColName.userId, userColName);
		});
	}

	/**
	 * Returns the project's users ordered by ascending update time, taken from
	 * userInfoUpdateTimeMap by email; users with no entry, or a missing map, count as 0 and sort
	 * first. Example: times a=200, b=100 and c missing give c, b, a. Collections.sort is stable,
	 * so equal times keep the order of userInfos.values(). Returns null when the project or its
	 * userInfos is null, and both loaders check for that.
	 */
	private List<User> getProjectUsers(Project project) {
		List<User> us = null;
		if (project != null && project.userInfos != null) {
			// sort users by their info update time
			us = Lists.newArrayList(project.userInfos.values());
			Collections.sort(us, new Comparator<User>() {
				@Override
				public int compare(User o1, User o2) {
					long o1C = 0l;
					long o2C = 0l;

					if (project.userInfoUpdateTimeMap != null
							&& project.userInfoUpdateTimeMap.containsKey(o1.getEmail())) {
						o1C = project.userInfoUpdateTimeMap.get(o1.getEmail());
					}
					if (project.userInfoUpdateTimeMap != null
							&& project.userInfoUpdateTimeMap.containsKey(o2.getEmail())) {
						o2C = project.userInfoUpdateTimeMap.get(o2.getEmail());
					}
					return Long.compare(o1C, o2C);
				}
			});
		}
		return us;
	}

	/**
	 * Same loading sequence as loadYNEvaluationData, but details are keyed by bill item id instead
	 * of row id, matching the billitem.getBillitemid() lookup in initDefaultUsers. Must run before
	 * changeBillitemToMapForDefaultTenderEvaluation.
	 */
	public void loadDefaultEvaluationData(Project project, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds,
			Set<Integer> deleteBillItemIds, List<Billitem> billitems, List<UserDetailRowData> details,
			List<User> users, FileCache.TenderTableData tableData, Map<String, String> usersIndexUserIdMap,
			Table<Integer, String, UserDetailRowData> detailTreeTable) {
		List<Billitem> bis = billitemDao.findAll();

		if (bis != null) {
			billitems.addAll(bis);
		}
		List<UserDetailRowData> des = userDetailRowDataDao.findAllDetailRowData();
		if (des != null) {
			details.addAll(des);
		}

		if (details != null && details.size() > 0) {
			details.forEach(detail -> {
				// Keying by bill item id allows one detail per bill item and user; duplicates keep
				// the last detail read.
				detailTreeTable.put(detail.getBillitemId(), detail.getUserId(), detail);
			});
		}

		// evaluation user info
		tableData.evaluationSortConfig = tenderEvaluationSortConfigService.findOne(project.getId());

		// Users
		List<User> us = getProjectUsers(project);
		// Same user-ordering rule as the YN loader: the show-content service is applied only when
		// there is no sort configuration or its order model is TIME_MODEL.
		if (!java.util.Objects.isNull(tableData.evaluationSortConfig)
				&& tableData.evaluationSortConfig.getOrderModel() != OrderConfig.TIME_MODEL) {

			if (us != null) {
				users.addAll(us);
			}
		} else {
			if (us != null) {
				tenderEvaluationShowContService.getShowCont(project.getId(), us);
				users.addAll(us);
			}

		}

		BillMark evaluationConfig = billMarkService.findOne(project.getId(), 0);

		if (java.util.Objects.isNull(evaluationConfig)) {
			evaluationConfig = billMarkService.createOne(project.getId(), 0);
		}

		tableData.evaluationConfig = evaluationConfig;

		ShowCol evaluationShowColInfo = tenderEvaluationShowColService.findOne(project.getId());

		if (java.util.Objects.isNull(evaluationShowColInfo)) {
			evaluationShowColInfo = tenderEvaluationShowColService.createOne(project.getId());
		}

		tableData.evaluationShowColInfo = evaluationShowColInfo;

		tableData.userColumns = getEvalColumns(project, users, usersIndexUserIdMap);

		tableData.userColumnsMap = Maps.newHashMap();
		tableData.userIdMap = Maps.newHashMap();
		tableData.userColumns.forEach(userColName -> {
			tableData.userColumnsMap.put(userColName.index, userColName);
			tableData.userIdMap.put(userColName.userId, userColName);
		});
	}

	/**
	 * Delegates column filtering to the show-content service, scoped to this project's id.
	 */
	public void filterShowCont(Project project, List<UserColName> us) {

		tenderEvaluationShowContService.filterShowCont(project.getId(), us);
	}

	/**
	 * Indexes bill items by billitemid into the caller's map and, in the same pass, translates
	 * deleteBillItemIds from tbq bill item ids to billitem ids. Example: deleteBillItemIds {55}
	 * and an item with tbq id 55 and id 9 leave {9}. A duplicate billitemid keeps the last item.
	 * deleteBillItemIds must be non-null and mutable when the list is non-empty.
	 */
	public void evaluationbillItemListToMap(Map<Integer, Billitem> billitemMap, List<Billitem> billitems,
			Set<Integer> deleteBillItemIds) {
		if (billitems != null && billitems.size() > 0) {
			billitems.forEach(billitem -> {
				billitemMap.put(billitem.getBillitemid(), billitem);
				// The swap happens in place on the caller's set; a tbq id that is not in the set
				// is ignored.
				if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
					deleteBillItemIds.remove(billitem.getTbqbillitemid());
					deleteBillItemIds.add(billitem.getBillitemid());
				}
			});
		}
	}

	/**
	 * Writes the given data as a JSON array into a new file of the cache directory.
	 * 
	 * @param datas
	 * @return the created file, or null if it could not be created
	 * @throws IOException
	 */
	
	public File createFilePath(List datas) throws IOException {
		// A fresh name from ObjectId.id() is requested on every call, and the whole list is
		// serialised as one JSON array in a single write.
		File  newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
    	if(newfile != null){
    		JsonFileWriter jsonFileWriter = new JsonFileWriter(newfile);
			jsonFileWriter.writeArrayOnce(datas);
    	}
		return newfile;
	}

	

	/**
	 * Formats any value whose string form DataUtil accepts as numeric to two decimals and returns
	 * it as a String; anything else is returned as the same object. Example: 12.5 gives "12.50"
	 * and "abc" stays "abc".
	 */
	public static Object formatTwo(Object object) {
		String amount = String.valueOf(object);
		if (DataUtil.isNumeric(amount)) {
			// Synchronising on the shared static formatter serialises concurrent callers, since
			// DecimalFormat is not thread-safe.
			synchronized (formatTwo) {
				return formatTwo.format(Double.valueOf(amount));
			}
		}
		return object;
	}

	/**
	 * Scales each breakdown line's rateExpr and percentageExpr by percent, rounding through
	 * formatTwo, then formats the whole list with Itembreakdown.formateBrakDownValue. A percent of
	 * 0 means no scaling; every caller in this class passes 0, so only the formatting step changes
	 * values. Example with percent 0.5: rateExpr "40" becomes "20.00". The list is changed in
	 * place and returned.
	 */
	private List<Itembreakdown> dealBreakDownPercent(List<Itembreakdown> breakdowns, double percent, EvaluationAccuracyService.AccuracyTool accuracy) {

		if (percent != 0 && breakdowns != null) {
			breakdowns.forEach(breakdown -> {
				if (!StringUtils.isEmpty(breakdown.rateExpr) && DataUtil.isNumeric(breakdown.rateExpr)) {
					try {
						breakdown.rateExpr = String
								.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.rateExpr) * percent)));
						breakdown.percentageExpr = String.valueOf(
								formatTwo(Double.valueOf(Double.valueOf(breakdown.percentageExpr) * percent)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		// Formatting runs even when percent is 0, so rates still get the accuracy tool's breakdown
		// format.
		if (breakdowns != null) {
			Itembreakdown.formateBrakDownValue(breakdowns, accuracy);
		}

		return breakdowns;
	}

	/**
	 * Multiplies a numeric string by percent and returns it with two decimals; e.g. "100" and 0.25
	 * give "25.00". A percent of 0, an empty input, or an input that does not parse returns the
	 * input unchanged, with the parse error printed.
	 */
	private String dealStringPercent(String input, double percent) {

		if (percent != 0 && !StringUtils.isEmpty(input)) {

			try {
				input = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(input) * percent)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return input;
	}


	

	/**
	 * Scales every value of an amount JSON object in place and returns the same object; e.g.
	 * {"12":"10"} with percent 2 becomes {"12":"20.00"}. Replacing the values of existing keys
	 * during keySet iteration is not a structural change, so the walk is unaffected. The first
	 * value that fails to parse, including a null value whose string form is "null", ends the loop
	 * and leaves the remaining keys unscaled.
	 */
	private JSONObject dealJSONObjectPercent(JSONObject amountJsonSource, double percent) {

		if (percent != 0 && amountJsonSource != null) {
			try {
				amountJsonSource.keySet().forEach(key -> {
					Object amount = amountJsonSource.get(key);
					if (!StringUtils.isEmpty(String.valueOf(amount))) {
						amount = formatTwo(Double.valueOf(String.valueOf(amount)) * percent);
						amountJsonSource.put(key, amount);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return amountJsonSource;
	}

	/**
	 * Fixed Amount and Fixed Rate items take their rates from the bill item itself rather than the
	 * user's detail, so every user column shows the same values; each adjusted value falls back to
	 * its base value when null. No "quoted" flag is set here.
	 */
	private void dealFixedPriceBillItem(Map<String, Object> valueMap, Billitem billitem, UserColName userCol){
		valueMap.put("adjustnetrate",
				billitem.getAdjustnetrate() != null ?  billitem.getAdjustnetrate() : billitem.getNetrate());
		valueMap.put("adjustnetrateexp", 
				billitem.getAdjustnetrateexp() != null ? billitem.getAdjustnetrateexp() : billitem.getNetrateexp());
		valueMap.put("netrate", billitem.getNetrate());
		valueMap.put("userId", userCol.userId);
	}

	/**
	 * Fills a user column from the user's detail for price types other than 3 and 4, scaling by
	 * percent before formatting. Prime Cost Sum (7) items use the PRIMERATE scale when the unit is
	 * "%" and PRIMEAMOUNT otherwise, and also write the value as netrate; every other type writes
	 * only adjustnetrate on the MARKUPRATE scale.
	 */
	private void dealNormalBillItem(Map<String, Object> valueMap, Billitem billitem, UserDetailRowData detail, 
			UserColName userCol, Byte pricetype, double percent, EvaluationAccuracyService.AccuracyTool accuracy) {
		if(pricetype != null && pricetype == 7){
			if(Objects.equal(billitem.getUnit(), "%")){
				valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE"));
				valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE"));
			}else{
				valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
				valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
			}
		}else{
			valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "MARKUPRATE"));
		}

		// The expression is formatted but not scaled by percent, unlike the rate above.
		valueMap.put("adjustnetrateexp", accuracy.formatNumber(detail.getAdjustnetrateexp(), "MARKUPRATE"));
		valueMap.put("userId", userCol.userId);	
		// quoted
		if(pricetype != null && (
				(pricetype == 1 || pricetype == 2 || pricetype == 7) && !StringUtils.isEmpty(detail.getAdjustnetrate()) 
				||
				(pricetype == 6  && !StringUtils.isEmpty(detail.getAdjustnetamount()))
				)
		){
			// Quoted when the user entered a rate for price types 1, 2 or 7, or an amount for
			// Amount Only (6); because && binds tighter than ||, each type group is tested against
			// its own field. Example: type 6 with a rate but an empty amount gives 0.
			valueMap.put("quoted", 1);
		}else{
			valueMap.put("quoted", 0);
		}
	}

	/**
	 * Overrides the "quoted" flag for lump-sum items (price type 1 with unit "item" in any case).
	 * With a quantity the user must have entered a rate; without one the amount counts instead,
	 * except on extended rows, where the flag set by earlier steps is left as is. Runs after
	 * dealNormalBillItem and the extend-column handling, so its value wins over theirs.
	 */
	private void dealItemUnitQuoted(Map<String, Object> valueMap, boolean isExtend, Billitem billitem, UserDetailRowData detail, Byte pricetype) {
		if(isItem(billitem.getUnit(), pricetype)){
			if(!isEmptyQty(isExtend, billitem)){
				valueMap.put("quoted", StringUtils.isEmpty(detail.getAdjustnetrate()) ?  0 : 1);
			}else{
				if(isExtend){
					return ;
				}
				valueMap.put("quoted", StringUtils.isEmpty(detail.getAdjustnetamount()) ?  0 : 1);
			}
		}
	}

	/**
	 * Tells whether a bill item has no usable quantity. For extended rows qty holds a JSON object
	 * of per-column quantities, and the result is false once any value is numeric, e.g.
	 * {"1":"","2":"3"} gives false; a qty that parses to null gives true. Otherwise the plain qty
	 * string must be numeric.
	 */
	private boolean isEmptyQty(boolean isExtend, Billitem billitem) {

		boolean ret = true;
		if(isExtend){
			JSONObject qtyJson = JSON.parseObject(billitem.getQty());
			if (null != qtyJson) {
				Iterator<Map.Entry<String, Object>> iter = qtyJson.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					if(DataUtil.isNumeric(entry.getValue().toString())){
						ret = false;
					}
				}	
			}
		}else{
			ret = !DataUtil.isNumeric(billitem.getQty());
		}
		return ret;
	}

	/**
	 * Lump-sum item test: price type 1 and unit "item" ignoring case; a null price type or unit is
	 * never an item.
	 */
	private boolean isItem(String unit, Byte pricetype) {
		return pricetype != null && pricetype == 1 && unit != null && Objects.equal(unit.toLowerCase(), "item");
	}

	/**
	 * Gives a user column a scaled, formatted full copy of the user's own breakdown, plus a quoted
	 * list with one flag per line that is 1 when that line has a rateExpr. Example: rateExprs "5",
	 * "" and "2" give [1, 0, 1].
	 */
	private void dealBreakDownWithDetail(Map<String, Object> valueMap, UserDetailRowData detail,
			double percent, EvaluationAccuracyService.AccuracyTool accuracy){
		valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(detail.itembreakdown, true), percent, accuracy));
		// Unlike the single flag of other rows, "quoted" is a list here so each breakdown line is
		// marked separately.
		List<Integer> quoted = Lists.newArrayList();
		detail.itembreakdown.forEach(itembreakdown -> {
			if(StringUtils.isEmpty(itembreakdown.rateExpr)){
				quoted.add(0);
			}else{
				quoted.add(1);
			}
		});
		valueMap.put("quoted",quoted);
	}

	/**
	 * Used when the user has no breakdown of their own: the bill item's breakdown is copied with
	 * isFullCopy false and every line is flagged 0, so the column reads as not quoted.
	 */
	private void dealBreakDownWithPTE(Map<String, Object> valueMap, Billitem billitem, 
			double percent, EvaluationAccuracyService.AccuracyTool accuracy) {
		valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(billitem.itembreakdown, false), percent, accuracy));
		List<Integer> quoted = Lists.newArrayList();
		billitem.itembreakdown.forEach(itembreakdown -> {
			quoted.add(0);
		});
		valueMap.put("quoted",quoted);
	}

	/**
	 * Fills per-column amounts of an extended Fixed Amount or Fixed Rate item from the bill item's
	 * amount JSON (adjusted, else net), which maps extend column ids to values. Only colModel
	 * entries containing "amount" (case-insensitive) and "pte" are read, so every user column
	 * shows the "pte" column's values. Each id yields adjustnetamount_<id> and
	 * adjustnetamountexp_<id>, numeric values are summed into adjustnetamount, and the keys are
	 * listed for the sum* methods.
	 */
	private void dealExtendColWithFixedPrice(Map<String, Object> valueMap, 
			TenderProjectPageIndex.ColType pageColType, 
			Billitem billitem, 
			EvaluationAccuracyService.AccuracyTool accuracy){
		// amount
		String amount = StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem
				.getNetamount() : billitem.getAdjustnetamount();

				// A malformed amount string is printed and leaves the JSON null, which writes no
				// per-column amounts and a total of 0.
				JSONObject amountJsonSource = null;
				try{
					amountJsonSource = JSON.parseObject(amount);
				}catch(Exception e){
					e.printStackTrace();;
				}

				JSONArray amountExtendKey = new JSONArray();
				JSONArray amountexpExtendKey = new JSONArray();
				Set<String> amountExtendKeySet = Sets.newHashSet();

				// AtomicDouble serves only as a mutable holder the lambda can update; no threads
				// are involved.
				AtomicDouble sumAmount = new AtomicDouble(0l);

				final JSONObject amountJson = amountJsonSource;
				pageColType.colModel.forEach(colName -> {
					if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
						String val = null;
						// The extendCols key is the last dot-separated segment of the column name,
						// e.g. "pte.A3" and "pte.x.A3" both give "A3"; a name without a dot leaves
						// the key null, and an unmapped key makes id the string "null".
						if (colName.contains(".")) {
							Iterable<String> colNames = Splitter.on('.').split(colName);
							int index = 0;
							for (String name : colNames) {
								if (index != 0) {
									val = name;
								}
								index++;
							}
						}
						String id = String.valueOf(pageColType.extendCols.get(val));
						valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
						valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
						// The set keeps each key once when several colModel entries map to the
						// same id, so the key lists hold no duplicates.
						if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
							amountExtendKey.add("adjustnetamount_" + id);
							amountExtendKeySet.add("adjustnetamount_" + id);
							amountexpExtendKey.add("adjustnetamountexp_" + id);
						}

						// Non-numeric values, such as text placeholders, are shown but not summed;
						// e.g. values 100, 50.5 and "-" give a total of 150.5 on the AMOUNT scale.
						if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
							double tempValue = accuracy.sum(sumAmount.get(), 
									Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
							sumAmount.set(tempValue);
						}
					}else{
						Byte priceType = billitem.getPricetype();
						// For columns not read from the amount JSON, a provisional value from the
						// column map's "expandcolumns" may still be copied in under
						// adjustnetamount_<id>.
						if(priceType == 3 || priceType == 4){
							String val = null;
							if (colName.contains(".")) {
								Iterable<String> colNames = Splitter.on('.').split(colName);
								int index = 0;
								for (String name : colNames) {
									if (index != 0) {
										val = name;
									}
									index++;
								}
							}
							String id = String.valueOf(pageColType.extendCols.get(val));
							filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
						}
					}
				});
				// Total and expression total receive the same value.
				valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
				valueMap.put("adjustnetamountexp",accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
				valueMap.put("amount_extend_key", amountExtendKey);
				valueMap.put("amountexp_extend_key", amountexpExtendKey);
	}

	/**
	 * Fills per-column amounts of an extended user column; only colModel entries containing
	 * "amount" and this column's index (e.g. "C2") are read. The user's detail amount JSON is
	 * preferred; without one the bill item's adjusted or net amount is parsed instead, each
	 * per-column value is then written as null, and the total still sums that fallback JSON. For
	 * Amount Only and lump-sum items a quoted list gets one flag per column.
	 */
	private void dealExtendColWithDetil(String key, Map<String, Object> valueMap, 
			TenderProjectPageIndex.ColType pageColType,UserDetailRowData detail, Billitem billitem,
			double percent, EvaluationAccuracyService.AccuracyTool accuracy){
		// amount
		String amount = null;

		// A null detail and a null detail amount both lead to the bill item fallback below.
		if (detail != null) {
			amount = detail.getAdjustnetamount();
		}

		boolean isDetailValue = true;
		Byte priceType = billitem.getPricetype();

		if (amount == null) {
			isDetailValue = false;
			amount = StringUtils.isEmpty(billitem
					.getAdjustnetamount()) ? billitem
							.getNetamount() : billitem.getAdjustnetamount();
		}

		JSONObject amountJsonSource = null;
		try {
			// Scaling happens before values are read; a parse failure is swallowed and leaves
			// amountJson null, so nothing is written per column and the total is 0.
			amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount), percent);
		} catch (Exception e) {
		}

		JSONArray amountExtendKey = new JSONArray();
		JSONArray amountexpExtendKey = new JSONArray();
		Set<String> amountExtendKeySet = Sets.newHashSet();

		AtomicDouble sumAmount = new AtomicDouble(0l);
		final JSONObject amountJson = amountJsonSource;
		boolean isDetailValueBoolean = isDetailValue;
		List<Integer> quoted = Lists.newArrayList();
		
		pageColType.colModel.forEach(colName -> {
			if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
				String val = null;
				if (colName.contains(".")) {
					Iterable<String> colNames = Splitter.on('.').split(colName);
					int index = 0;
					for (String name : colNames) {
						if (index != 0) {
							val = name;
						}
						index++;
					}
				}
				String id = String.valueOf(pageColType.extendCols.get(val));
				// Detail values are shown; fallback values from the bill item are hidden by
				// writing null in the else branch.
				if (isDetailValueBoolean) {
					valueMap.put("adjustnetamount_" + id, 
							accuracy.formatNumber(amountJson.get(id), "AMOUNT"));

					valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));

					// filterProvisionaAmountNoPrice may replace the value just written with a
					// provisional one from the map's "expandcolumns". The column counts as quoted
					// when such a value was copied (noPrice false) or when the JSON value is
					// non-empty.
					if(priceType!= null && (
							priceType == 6
							||
							isItem(billitem.getUnit(), priceType)
							)
					){
						boolean noPrice = filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
						if(!noPrice ){
							quoted.add(1);
						}else if(!StringUtils.isEmpty(amountJson.get(id))){
							quoted.add(1);
						}else{
							quoted.add(0);
						}
					}
				} else {
					// Without a detail value, Amount Only and lump-sum columns are marked not
					// quoted.
					if(priceType!= null && (
							priceType == 6
							||
							isItem(billitem.getUnit(), priceType)
							)
					){
						quoted.add(0);
					}
					valueMap.put("adjustnetamount_" + id, null);
				}
				
				// The same list object is stored again on each pass, so the map holds all flags
				// gathered so far.
				if(quoted.size() > 0){
					valueMap.put("quoted", quoted);
				}
				if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
					amountExtendKey.add("adjustnetamount_" + id);
					amountExtendKeySet.add("adjustnetamount_" + id);
					amountexpExtendKey.add("adjustnetamountexp_" + id);
				}

				// The total adds every numeric JSON value, whether it was shown or hidden above.
				if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
					double tempValue = accuracy.sum(sumAmount.get(), 
							Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
					sumAmount.set(tempValue);
				}
			}
		});
		valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
		valueMap.put("adjustnetamountexp", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
		valueMap.put("amount_extend_key", amountExtendKey);
		valueMap.put("amountexp_extend_key", amountexpExtendKey);
	}

	/**
	 * Fills one user column's map for the default layout; the detail is found by bill item id and
	 * user id. Steps run in order: reset the rate, set remark and price-type label, then branch on
	 * a type 9 breakdown, Fixed Amount/Fixed Rate, or other price types; the final overrides mark
	 * not-used items of type 2 or 3, and any row with billitemmode 1, as quoted. A non-breakdown,
	 * non-fixed item with no detail gets only the reset rate, remark, label and those overrides.
	 */
	private void initDefaultUsers(String key, Billitem billitem, 
			Map<String, Object> result, Map<String, Object> valueMap, boolean isExtend,
			TenderProjectPageIndex.ColType pageColType, Map<String, UserColName> userColumnsMap, 
			Table<Integer, String, UserDetailRowData> detailTreeTable,
			FileCache.TenderTableData tableData, double percent, EvaluationAccuracyService.AccuracyTool accuracy) {
		// key must be present in userColumnsMap; its userId selects the detail.
		UserColName userCol = userColumnsMap.get(key);
		UserDetailRowData detail = detailTreeTable.get(billitem.getBillitemid(), userCol.userId);
		Byte pricetype = billitem.getPricetype();
		Byte type = billitem.getType();

		// Cleared first because the value map may be reused from an earlier pass over the same
		// row.
		valueMap.put("adjustnetrate","");
		String remark = "";
		if(detail != null){
			// The adjusted remark wins over the original one when set.
			remark = detail.getAdjustremark() != null ? detail.getAdjustremark(): detail.getRemark();
		}
		valueMap.put("remark",remark);
		valueMap.put("changeRemark", changeRemark( billitem.getPricetype(),  billitem.getType(), billitem.getItemType()));

		// Type 9 rows carry an item breakdown; the user's own breakdown is preferred over the bill
		// item's.
		if (type == 9) {
			// handle break down offer
			if (detail != null && detail.itembreakdown != null) {
				dealBreakDownWithDetail(valueMap, detail, percent, accuracy);
			} else if (billitem.itembreakdown != null) {
				dealBreakDownWithPTE(valueMap, billitem, percent, accuracy);
			}
		}else{
			// Fixed Amount / Fixed Rate
			if(pricetype == 3 || pricetype == 4){
				// expandcolumns is copied into the column map first because
				// filterProvisionaAmountNoPrice reads it from the map it is given.
				valueMap.put("expandcolumns",result.get("expandcolumns"));
				dealFixedPriceBillItem(valueMap, billitem, userCol);
				if (isExtend && pageColType.colModel != null) {
					dealExtendColWithFixedPrice(valueMap, pageColType, billitem, accuracy);
				} else {
					// amount 
					String amount = billitem
							.getAdjustnetamount() == null ? billitem
									.getNetamount() : billitem.getAdjustnetamount();
									valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(amount, "AMOUNT"));
				}
			}else{
				// Without a detail these price types get no amounts or quoted flag here.
				if(detail != null){
					dealNormalBillItem(valueMap, billitem, detail, userCol, pricetype, percent, accuracy);
					valueMap.put("expandcolumns",result.get("expandcolumns"));
					if (isExtend && pageColType.colModel != null) {
						dealExtendColWithDetil(key, valueMap, pageColType, detail, 
								billitem, percent, accuracy);
					} else {
						String amount = detail.getAdjustnetamount();
						valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
					}
					dealItemUnitQuoted(valueMap, isExtend, billitem, detail, pricetype);
				}
			}

			// not used items of type 2 or 3 count as quoted
			if(type == 2 || type == 3 ){
				// isNotUsedItem reads a flag from the row map, so such rows count as quoted even
				// without a user entry.
				if(isNotUsedItem(result)){					
					valueMap.put("quoted", 1);
				}
			}

			// billitemmode 1 counts as quoted
			if(result.get("billitemmode") != null && 1 == (int) result.get("billitemmode")){
				// The cast requires billitemmode to be stored as an Integer; 1 forces quoted
				// regardless of the steps above.
				valueMap.put("quoted", 1);	
			}
		}
	}

	/**
	 * Fills the "pte" column from the bill item's own values and also writes row-level fields into
	 * result, the row map shared by all columns: a breakdown copy under "description" for type 9,
	 * and the quantity, per-column quantities and their key list. Rates and expressions fall back
	 * from adjusted to net values when null.
	 */
	private void initPte(Billitem billitem , Map<String, Object> result, Map<String, Object> value,boolean isExtend,
			TenderProjectPageIndex.ColType pageColType, EvaluationAccuracyService.AccuracyTool accuracy){

		if (billitem.getType() == 9) {
			if(billitem.itembreakdown != null){
				result.put("description", copyBreakDown(billitem.itembreakdown, true));
				value.put("adjustbreakdown", 
						Itembreakdown.formateBrakDownValue(copyBreakDown(billitem.itembreakdown, true), accuracy));
			}
		}

		Map<String, Object> values = value;
		// Prime Cost Sum uses PRIMERATE for "%" units and PRIMEAMOUNT otherwise; every other type
		// uses MARKUPRATE.
		if (billitem.getPricetype() == 7) {
			if(Objects.equal(billitem.getUnit(), "%")){
				values.put("adjustnetrate", 
						billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(), "PRIMERATE") : accuracy.formatNumber(billitem.getNetrate(), "PRIMERATE"));
			}else{
				values.put("adjustnetrate", 
						billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(), "PRIMEAMOUNT") : accuracy.formatNumber(billitem.getNetrate(), "PRIMEAMOUNT"));
			}
		} else {
			values.put("adjustnetrate", 
					billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(), "MARKUPRATE") : accuracy.formatNumber(billitem.getNetrate(), "MARKUPRATE"));
		}

		values.put("adjustnetrateexp", 
				billitem.getAdjustnetrateexp() != null
				? accuracy.formatNumber(billitem.getAdjustnetrateexp(), "MARKUPRATE")
						: accuracy.formatNumber(billitem.getNetrateexp(), "MARKUPRATE"));

		values.put("remark", billitem.getRemark());
		values.put("changeRemark", changeRemark( billitem.getPricetype(),  billitem.getType(), billitem.getItemType()));

		// Extended rows keep qty and amount as JSON objects keyed by extend column id, summed here
		// into plain totals.
		if (isExtend) {
			JSONObject qtyJson = JSON.parseObject(billitem.getQty());
			JSONArray qtyExtendKey = new JSONArray();
			JSONObject amountJson = JSON.parseObject(StringUtils
					.isEmpty(billitem.getAdjustnetamount()) ? billitem
							.getNetamount() : billitem.getAdjustnetamount());
			JSONArray amountExtendKey = new JSONArray();
			JSONArray amountexpExtendKey = new JSONArray();
			Set<String> amountSet = Sets.newHashSet();

			AtomicDouble sumQty = new AtomicDouble(0l);
			AtomicDouble sumAmount = new AtomicDouble(0l);

			if (pageColType.extendCols != null && pageColType.colModel != null) {
				pageColType.colModel.forEach(colName -> {
					// Quantity columns are looked up in extendCols by their full name, unlike
					// amount columns, which use the last dot segment. Example: quantities 2 and
					// 3.5 give two qty_<id> entries and a qty total of 5.5, summed on the
					// QTYEXPAND scale and formatted with QTY.
					if (qtyJson != null && qtyJson.size() > 0 && colName.toLowerCase().contains("qty")) {
						String id = String.valueOf(pageColType.extendCols.get(colName));
						result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
						qtyExtendKey.add("qty_" + id);
						if (DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))) {
							double tempValue = accuracy.sum(sumQty.get(), 
									Double.valueOf(String.valueOf(qtyJson.get(id))), "QTYEXPAND");
							sumQty.set(tempValue);
						}
					}
					// Runs even without quantity JSON, so a provisional value in the row's
					// expandcolumns can still fill qty_<id>.
					if (colName.toLowerCase().contains("qty")) {
						filterProvisionaAmountNoPrice(result, "qty_" + String.valueOf(pageColType.extendCols.get(colName)),
								"qty_");
					}
					// Only "pte" amount columns feed this column.
					if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
						String val = null;
						if (colName.contains(".")) {
							Iterable<String> colNames = Splitter.on('.').split(colName);
							int index = 0;
							for (String name : colNames) {
								if (index != 0) {
									val = name;
								}
								index++;
							}
						}
						String id = String.valueOf(pageColType.extendCols.get(val));
						values.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
						if (!amountSet.contains("adjustnetamount_" + id)) {
							amountExtendKey.add("adjustnetamount_" + id);
							amountexpExtendKey.add("adjustnetamountexp_" + id);
							amountSet.add("adjustnetamount_" + id);
						}
						// expandcolumns is put into the column map before the provisional check,
						// which reads it from there.
						values.put("expandcolumns",result.get("expandcolumns"));
						boolean noPrice = filterProvisionaAmountNoPrice(values, "adjustnetamount_" + id, "adjustnetamount_");

						// Columns replaced by a provisional value are left out of the total.
						if (DataUtil.isNumeric(String.valueOf(amountJson.get(id))) && noPrice) {
							double tempValue = accuracy.sum(sumAmount.get(), 
									Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
							sumAmount.set(tempValue);
						}
					}
				});
			}
			// Without quantity JSON the row qty is null and no qty key list is written.
			if (qtyJson != null && qtyJson.size() > 0) {
				result.put("qty_extend_key", qtyExtendKey);
				result.put("qty", accuracy.formatNumber(Double.valueOf(sumQty.get()), "QTY"));
			} else {
				result.put("qty", null);
			}
			// Without amount JSON the total is empty and no key lists are set.
			if (amountJson != null) {
				values.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
				values.put("amount_extend_key", amountExtendKey);
				values.put("amountexp_extend_key", amountexpExtendKey);
			} else {
				values.put("adjustnetamount", "");
			}

		} else {
			// Non-extended rows store a single quantity and amount; an amount stored as the text
			// "null" is shown as empty.
			result.put("qty", accuracy.formatNumber(billitem.getQty(), "QTY"));
			String adjustnetamount = billitem.getAdjustnetamount() == null ? billitem.getNetamount()
					: billitem.getAdjustnetamount();

					values.put("adjustnetamount",
							Objects.equal(adjustnetamount, "null") ? ""
									: accuracy.formatNumber(adjustnetamount, "AMOUNT"));
		}
	}
	
	/**
	 * Reads the "isNotUsedItem" flag from a row map; a missing key means false, and a present
	 * value must be a Boolean.
	 */
	public boolean isNotUsedItem(Map<String, Object> dataTypeMap){
		boolean isNotUsedItem = false;
		if(dataTypeMap.containsKey("isNotUsedItem")){
			isNotUsedItem = (boolean) dataTypeMap.get("isNotUsedItem");
		}
		return isNotUsedItem;
	}

	/**
	 * Fills one user column for the YN layout. Details are found by row id rather than bill item
	 * id, matching loadYNEvaluationData's keys, and billitem may be null for rows without one, in
	 * which case only the detail's amounts are written. With a bill item the branching follows
	 * initDefaultUsers, but this version also writes adjustnetamountexp, applies the billitemmode
	 * override only when a detail exists, and has no not-used-item override.
	 */
	private void initYNUsers(String key,  int rowId, Billitem billitem,
			Map<String, Object> result, Map<String, Object> valueMap, boolean isExtend,
			TenderProjectPageIndex.ColType pageColType, Map<String, UserColName> userColumnsMap, 
			Table<Integer, String, UserDetailRowData> detailTreeTable, FileCache.TenderTableData tableData, 
			double percent, EvaluationAccuracyService.AccuracyTool accuracy ) {

		UserColName userCol = userColumnsMap.get(key);
		UserDetailRowData detail = detailTreeTable.get(rowId, userCol.userId);
		String remark = "";

		if (detail != null) {
			remark = detail.getAdjustremark() != null ? detail.getAdjustremark() : detail.getRemark();
		}
		valueMap.put("adjustnetrate", "");
		valueMap.put("remark", remark);
		
		if (billitem != null) {
			Byte pricetype = billitem.getPricetype();
			Byte type = billitem.getType();
			
			if (type == 9) {
				// handle break down offer
				if (detail != null && detail.itembreakdown != null) {
					dealBreakDownWithDetail(valueMap, detail, percent, accuracy);
				} else if (billitem.itembreakdown != null) {
					dealBreakDownWithPTE(valueMap, billitem, percent, accuracy);
				}
			}else{
				// Fixed Rate / Fixed Amount
				if(pricetype == 3 || pricetype == 4){
					dealFixedPriceBillItem(valueMap, billitem, userCol);
					if (isExtend && pageColType.colModel != null) {
						dealExtendColWithFixedPrice(valueMap, pageColType, billitem, accuracy);
					} else {
						// amount format number
						String amount = billitem.getAdjustnetamount() == null ? billitem
								.getNetamount() : billitem.getAdjustnetamount();
								valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(amount, "AMOUNT"));
								valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(amount, "AMOUNT") );
					}
				}else{
					if(detail != null){
						dealNormalBillItem(valueMap, billitem, detail, userCol, pricetype, percent, accuracy);
						if (isExtend && pageColType.colModel != null) {
							dealExtendColWithDetil(key, valueMap, pageColType, detail, billitem, percent, accuracy);
						} else {
							String amount = detail.getAdjustnetamount();
							valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
							valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
						}
						// quoted
						dealItemUnitQuoted(valueMap, isExtend, billitem, detail, pricetype);
						
						// Here the billitemmode override applies only to columns that have a
						// detail.
						if(result.get("billitemmode") != null && 1 == (int) result.get("billitemmode")){
							valueMap.put("quoted", 1);	
						}
					}
				}
			}

			// The label is set after the branches and only when a bill item exists.
			valueMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
		} else {
			if (detail != null) {
				if (isExtend && pageColType.colModel != null) {
					// Rows without a bill item use the overload that reads only the detail amount.
					dealExtendColWithDetil(key, valueMap, pageColType, detail, percent, accuracy);
				} else {
					String amount = detail.getAdjustnetamount();
					valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
					valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
				}
			}
		}
	}

	/**
	 * Detail-only variant of the extend-column fill, used when a row has no bill item. Nothing is
	 * written when the detail has no amount, no quoted flags are built, and any exception inside
	 * ends the fill silently, possibly after some columns were already written.
	 */
	private void dealExtendColWithDetil(String key, Map<String, Object> valueMap, 
			TenderProjectPageIndex.ColType pageColType, UserDetailRowData detail, double percent, EvaluationAccuracyService.AccuracyTool accuracy
			) {
		String amount = detail.getAdjustnetamount() == null ?  detail.getAdjustnetamount()
				: detail.getAdjustnetamount();
				if(amount != null){
					JSONObject amountJsonSource = null;
					try {
						amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount), percent);
						JSONArray amountExtendKey = new JSONArray();
						JSONArray amountexpExtendKey = new JSONArray();
						Set<String> amountExtendKeySet = Sets.newHashSet();
						AtomicDouble sumAmount = new AtomicDouble(0l);

						final JSONObject amountJson = amountJsonSource;
						pageColType.colModel.forEach(colName -> {
							if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
								String val = null;
								if (colName.contains(".")) {
									Iterable<String> colNames = Splitter.on('.').split(colName);
									int index = 0;
									for (String name : colNames) {
										if (index != 0) {
											val = name;
										}
										index++;
									}
								}
								String id = String.valueOf(pageColType.extendCols.get(val));
								valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
								valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));

								if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
									amountExtendKey.add("adjustnetamount_" + id);
									amountExtendKeySet.add("adjustnetamount_" + id);
									amountexpExtendKey.add("adjustnetamountexp_" + id);
								}

								if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
									double tempValue = accuracy.sum(sumAmount.get(), 
											Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
									sumAmount.set(tempValue);
								}
							}
						});
						valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
						valueMap.put("adjustnetamountexp", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
						valueMap.put("amount_extend_key", amountExtendKey);
						valueMap.put("amountexp_extend_key", amountexpExtendKey);
					} catch (Exception e) {
					}
				}
	}

	/**
	 * Fills a default-layout row: copies bill item attributes into the row map, marks extended
	 * rows, then fills each column's nested map, calling initPte for "pte" and initDefaultUsers
	 * for user columns. Nothing happens when the column layout has no colModel or the bill item is
	 * null.
	 */
	private void initDefaultEvaluationBaseData(Map<String, Object> result, Billitem billitem, 
			Table<Integer, String, UserDetailRowData> detailTreeTable,
			TenderProjectPageIndex.ColType pageColType, FileCache.TenderTableData tableData, 
			EvaluationAccuracyService.AccuracyTool accuracy) {

		if (pageColType.colModel != null && billitem != null) {

			Map<String, UserColName> userColumnsMap = tableData.userColumnsMap;

			List<UserColName> userColumns = tableData.userColumns;

			result.put("tradeCode", billitem.getTrade());
			result.put("elementCode", billitem.getElementcode());
			result.put("unit", billitem.getUnit());
			result.put("type", billitem.getType());
			result.put("pricetype", billitem.getPricetype());
			result.put("itemType", billitem.getItemType());

			// isExtend is only ever set to true; a non-extended row simply lacks the key.
			boolean extend = false;
			if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {

				result.put("isExtend", true);
				extend = true;
			}
			final boolean isExtend = extend;

			// An existing nested map is reused, so running this again on the same row updates
			// values in place rather than starting empty.
			userColumns.forEach(userColumn -> {
				Map<String, Object> value = null;
				if (result.containsKey(userColumn.index)) {
					value = (Map<String, Object>) result.get(userColumn.index);
				} else {
					value = Maps.newHashMap();
					result.put(userColumn.index, value);
				}

				if (userColumn.index.equals("pte")) {
					initPte(billitem, result, value, isExtend, pageColType, accuracy);
				} else {
					
					// Percent is fixed at 0 here, so no scaling happens downstream.
					double percent = 0;

					initDefaultUsers(userColumn.index, billitem, result, value, isExtend, pageColType, userColumnsMap,
							detailTreeTable, tableData, percent, accuracy);
				}
			});
		}

	}

	/**
	 * YN counterpart of initDefaultEvaluationBaseData. It also runs when billitem is null:
	 * attributes are then not copied and every column, including "pte", goes to initYNUsers, where
	 * the "pte" column's empty user id is used for the detail lookup.
	 */
	private void initYNEvaluationBaseData(TenderProjectPageIndex.PageTreeData pageTreeData, Billitem billitem,
			Table<Integer, String, UserDetailRowData> detailTreeTable,
			TenderProjectPageIndex.ColType pageColType, FileCache.TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy) {

		Map<String, Object> result = pageTreeData.rowData;
		if (pageColType.colModel != null ) {
			Map<String, UserColName> userColumnsMap = tableData.userColumnsMap;
			List<UserColName> userColumns = tableData.userColumns;

			if(billitem != null){
				result.put("tradeCode", billitem.getTrade());
				result.put("elementCode", billitem.getElementcode());
				result.put("unit", billitem.getUnit());
				result.put("type", billitem.getType());
				result.put("pricetype", billitem.getPricetype());
				result.put("itemType", billitem.getItemType());
			}

			boolean extend = false;
			if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {

				result.put("isExtend", true);
				extend = true;
			}
			final boolean isExtend = extend;

			userColumns.forEach(userColumn -> {
				Map<String, Object> value = null;
				if (result.containsKey(userColumn.index)) {
					value = (Map<String, Object>) result.get(userColumn.index);
				} else {
					value = Maps.newHashMap();
					result.put(userColumn.index, value);
				}

				if (userColumn.index.equals("pte") && billitem != null) {
					initPte(billitem, result, value, isExtend, pageColType, accuracy);
				} else {
					double percent = 0;
					
					initYNUsers(userColumn.index, pageTreeData.id, billitem,
							result, value, isExtend, pageColType, userColumnsMap,
							detailTreeTable, tableData, percent, accuracy);
				}
			});
		}

	}

	/**
	 * Copies a breakdown list, passing each copy's position so the copies are numbered 0, 1, 2 and
	 * so on in order; isFullCopy is passed on to copyOne. The input list must be non-null.
	 */
	private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
		List<Itembreakdown> result = Lists.newArrayList();
		itembreakdowns.forEach(item -> {
			result.add(item.copyOne(result.size(), isFullCopy));
		});
		return result;
	}

	/**
	 * Sets isQuoted to true when the last breakdown line is filled: its rate when the row has a
	 * formula, its rateExpr otherwise. A null hasFormula counts as no formula. The flag is never
	 * reset to false, so callers can accumulate it over several rows. The list must not be empty.
	 */
	public void setBreakdownIsQuoted(List<Itembreakdown> beakdowns, 
			AtomicBoolean isQuoted , Object hasFormula) {
		boolean formula = hasFormula == null ? false : (Boolean)hasFormula;

		if (formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size()-1).rate)) {
			isQuoted.set(true);
		}else if(!formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size()-1).rateExpr)){
			isQuoted.set(true);
		}
	}

	/**
	 * Fills pageTreeData.rowData for the default layout and returns that same map. When the mark
	 * configuration needs initialising, rows of reportitemtype 7 also get an empty marking map in
	 * markData under their id; an existing entry is kept.
	 */
	public Map<String, Object> changeBillitemToMapForDefaultTenderEvaluation(TenderProjectPageIndex.PageTreeData pageTreeData,
			Billitem billitem, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ColType pageColType,FileCache.TenderTableData tableData, 
			Table<Integer, String, UserDetailRowData> detailTreeTable,
			EvaluationAccuracyService.AccuracyTool accuracy) {
		Map<String, Object> result = pageTreeData.rowData;

		initDefaultEvaluationBaseData(result, billitem, detailTreeTable, pageColType, tableData, accuracy);

		if (tableData.evaluationConfig.isNeedInit()) {
			// init evaluation config info
			String key = null;
			if (pageTreeData.reportitemtype == 7) {
				key = String.valueOf(pageTreeData.id);

				Map<String, String> userMarkingData = tableData.evaluationConfig.markData
						.get(key);
				if (userMarkingData == null) {
					userMarkingData = Maps.newHashMap();
					tableData.evaluationConfig.markData.put(key, userMarkingData);
				}

			}
		}
		return result;

	}

	/**
	 * YN counterpart with the same mark-data initialisation; the row map is changed in place and
	 * returned.
	 */
	public Map<String, Object> changeBillitemToMapForYNTenderEvaluation(TenderProjectPageIndex.PageTreeData pageTreeData,
			Billitem billitem, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ColType pageColType, FileCache.TenderTableData tableData, 
			Table<Integer, String, UserDetailRowData> detailTreeTable,
			EvaluationAccuracyService.AccuracyTool accuracy) {

		initYNEvaluationBaseData(pageTreeData, billitem, detailTreeTable, pageColType, tableData, accuracy);
		
		if (tableData.evaluationConfig.isNeedInit()) {
			// init evaluation config info
			String key = null;
			if (pageTreeData.reportitemtype == 7) {
				key = String.valueOf(pageTreeData.id);
				Map<String, String> userMarkingData = tableData.evaluationConfig.markData
						.get(key);
				if (userMarkingData == null) {
					userMarkingData = Maps.newHashMap();
					tableData.evaluationConfig.markData.put(key, userMarkingData);
				}
			}
		}
		
		return pageTreeData.rowData;

	}

	

	

	/**
	 * Label of the price type; empty for type 3, "[Others]" for item types 3 and 31.
	 * 
	 * @param pricetype
	 * @return
	 * 
	 */
	public String changeRemark(Byte pricetype, Byte type, int itemType) {
		// A null price type is treated as 0 and, like any type outside 1..7, gives an empty label.
		// Unlike formatExcelRemark, "[Others]" replaces the label rather than prefixing it; e.g.
		// price type 2 with item type 31 gives "[Others]".
		String changeRemark = null;
		if(type != null && type == 3){
			return "";
		}
		switch (pricetype == null ? 0 : pricetype) {
			case 1:
				changeRemark = "";
				break;
			case 2:
				changeRemark = "[Rate Only]";
				break;
			case 3:
				changeRemark = "[Fixed Amount]";
				break;
			case 4:
				changeRemark =  "[Fixed Rate]";
				break;
			case 5:
				changeRemark = "[Empty Price]";
				break;
			case 6:
				changeRemark = "[Amount Only]";
				break;
			case 7:
				changeRemark = "[Prime Cost Sum]";
				break;
			default:
				changeRemark = "";
		}

		if((itemType == 3 || itemType == 31)){
			changeRemark = "[" + "Others" +"]";
		}

		return changeRemark;
	}

	//tool
	public Map<String, Object> getAdoptedMap() {
		// Default value map plus an "s" key set to null.
		Map<String, Object> result = defaultMap();
		result.put("s", null);
		return result;
	}

	/**
	 * The three keys are present with null values, so readers find the keys even when no data
	 * exists.
	 */
	public Map<String, Object> defaultMap() {
		Map<String, Object> result = Maps.newHashMap();
		result.put("adjustnetrate", null);
		result.put("adjustnetamount", null);
		result.put("remark", null);
		return result;
	}

	/**
	 * An IOException is printed and turned into null, so callers must handle a null index.
	 */
	public EvaluationProjectFilePageIndex findOneOfTender(int projectid) {
		try {
			return tenderTreeIndexService.findOne(projectid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// increments the last character, carrying into the character before trailing 'Z's
	public String driver(String driver) {
		// Examples: "A" gives "B", "AB" gives "AC", "AZ" gives "BA" and "ZZ" gives "AAA". When
		// every character was 'Z' all become 'A' and one 'A' is prepended. Null or empty input
		// gives "A". Characters other than letters are incremented too, e.g. "A9" gives "A:". The
		// AtomicInteger only counts trailing 'Z's.
		if (driver != null && driver.length() > 0) {
			char[] charArray = driver.toCharArray();
			AtomicInteger z = new AtomicInteger(0);
			// Walks from the last character backwards; the first non-'Z' is incremented only if it
			// is the last character or follows a run of 'Z's, and the loop stops there.
			for (int i = charArray.length - 1; i > -1; i--) {
				if (charArray[i] == 'Z') {
					charArray[i] = 'A';
					z.set(z.incrementAndGet());
				} else if (z.intValue() > 0 || i == charArray.length - 1) {
					AtomicInteger atomic = new AtomicInteger(charArray[i]);
					charArray[i] = (char) atomic.incrementAndGet();
					z.set(0);
					break;
				}
			}
			if (z.intValue() == charArray.length) {
				return "A" + String.valueOf(charArray);
			}
			return String.valueOf(charArray);
		}
		return "A";
	}
	
	// builds the "pte" column followed by one column C1..Cn per user
	public List<UserColName> getEvalColumns(Project project, List<User> users, Map<String, String> usersIndexUserIdMap){
		// Each user's index is "C" followed by the user's 1-based position in users, so indexes
		// depend on the list order the loaders produce. Company, telephone and name come from the
		// project's userInfos entry for the user's email when one exists, otherwise from the user
		// object; the user id always comes from the user object. The project must be non-null.
		List<UserColName> colNames = Lists.newArrayList();
		colNames.add(new UserColName("pte", "pte", "", "", "", ""));

		String indexPre = "C";
		int indexNum = 1;
		Map<String, User> userInfos = null;
		if(project.userInfos != null){
			userInfos = project.userInfos;
		}
		
		for(User user : users){
			if(userInfos != null && userInfos.containsKey(user.getEmail())){
				User userinfo = userInfos.get(user.getEmail());
				colNames.add(new UserColName(indexPre + String.valueOf(indexNum), userinfo.getCompany(), user.getUserid(), userinfo.getCompany(),userinfo.getTel(), userinfo.getName()));

			}else{
				colNames.add(new UserColName(indexPre + String.valueOf(indexNum), user.getCompany(), user.getUserid(), user.getCompany(), user.getTel(), user.getName()));
			}
			
			// Records user id to column index for the caller, e.g. "u7" to "C2"; a repeated user
			// id keeps its last index.
			usersIndexUserIdMap.put(user.getUserid(), indexPre + String.valueOf(indexNum));
			indexNum++;
		}
		
		return colNames;
	}
	
	/**
	 * 将 flags 中包含的结构树节点标记为 addendum
	 */	

	public void elementTreeLoop(TenderProjectPageIndex.ElementTree elementTree, Set<Integer> flags) {
		// Depth-first over the tree; the flag is only ever set, never cleared, so nodes marked
		// earlier stay marked. Recursion depth equals tree depth.
		if (flags.contains(elementTree.id)) {
			elementTree.isAddendum = true;
		}
		if (elementTree.children != null && elementTree.children.size() > 0) {
			elementTree.children.forEach(child -> {
				elementTreeLoop(child, flags);
			});
		}
	}
	
	/**
	 * 分项汇总合计单价
	 * @param pRowData
	 * @param rowData
	 * @param firstKey (父节点)
	 * @param secKey (子节点)
	 * @param finalIdIsExist
	 * @param accuracy
	 */
	public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, 
			String firstKey, String secKey,
			boolean finalIdIsExist, EvaluationAccuracyService.AccuracyTool accuracy) {
		// Adds a child's rate under rowData[firstKey][secKey] to the parent's same entry. With
		// finalIdIsExist false the parent entry is first reset to empty, so the sum restarts from
		// this child. A zero or non-numeric child value leaves the parent unchanged. Example:
		// parent "1.5" and child "2" give 3.5 on the MARKUPRATE scale. Both rows must hold a map
		// under firstKey.
		if (!finalIdIsExist) {
			((Map<String, Object>) pRowData.get(firstKey)).put(secKey, "");
		}
		Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
		Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
		if (rowData != null) {
			double value1 = 0;
			if(DataUtil.isNumeric(adjustnetrate)){
				value1 = Double.valueOf(String.valueOf(adjustnetrate));
			}
			if (value1 != 0) {
				double value2 = 0;
				if(DataUtil.isNumeric(pAdjustnetrate)){
					value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
				}
				value2 = accuracy.sum(value1, value2, "MARKUPRATE");
				((Map<String, Object>) pRowData.get(firstKey)).put(secKey , accuracy.formatNumber(Double.valueOf(value2), "MARKUPRATE"));
			}
		}
	}

	/**
	 * Same roll-up without the reset; a null or empty parent entry counts as 0, and a failed parse
	 * of the child value is swallowed and treated as 0.
	 */
	public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, String firstKey,
			String secKey, EvaluationAccuracyService.AccuracyTool accuracy) {

		Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
		Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
		if (rowData != null) {
			double value1 = 0;
			try {
				if (DataUtil.isNumeric(adjustnetrate)) {
					value1 = Double.valueOf(String.valueOf(adjustnetrate));
				}
			} catch (Exception e) {
			}
			if (value1 != 0) {
				double value2 = 0;
				if (pAdjustnetrate != null && !String.valueOf(pAdjustnetrate).equals("")) {
					value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
				}
				value2 = accuracy.sum(value1, value2, "MARKUPRATE");
				((Map<String, Object>) pRowData.get(firstKey)).put(secKey , accuracy.formatNumber(Double.valueOf(value2),"MARKUPRATE"));
			}
		}
	}

	/**
	 * Adds a child amount into its parent. With firstKey the values sit in the nested column map
	 * under firstKey, otherwise at the top level; qty is always read from the child's top level.
	 * When qty and rate are both numeric the child amount is recomputed as rate times qty and
	 * written back to the child before being added, e.g. rate 12.5 and qty 4 give 50, and a parent
	 * of 100 becomes 150 on the AMOUNT scale.
	 */
	public void sumAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String firstKey, String secKey) {

		Object pamount = null;
		Object amount = null;
		
		Object adjustnetrate = null;
		Object qty = rowData.get("qty");
		
		if (firstKey != null) {
			pamount = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
			amount = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
			adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get("adjustnetrate");
		} else {
			pamount = pRowData.get(secKey);
			amount = rowData.get(secKey);			
			adjustnetrate = rowData.get("adjustnetrate");
		}
		
		double value1 = 0, value2 = 0;
		
		// An amount stored as the text "null" is blanked in the child row.
		if(amount != null && Objects.equal(amount, "null")){
			amount = "";
			if (firstKey != null) {
				amount = ((Map<String, Object>) rowData.get(firstKey)).put(secKey, amount);
			} else {
				amount =rowData.put(secKey, amount);			
			}
		}
		
		if(DataUtil.isNumeric(amount)){
			value1 = Double.valueOf(String.valueOf(amount));
		}

		if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
			try {
				value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty) , "AMOUNT");
				if (firstKey != null) {
					((Map<String, Object>) rowData.get(firstKey)).put(secKey,  accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
				} else {
					rowData.put(secKey,  accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// A zero or missing child amount leaves the parent untouched, so blank parents stay blank.
		if (value1 != 0) {
			if (DataUtil.isNumeric(pamount)) {
				value2 = Double.valueOf(String.valueOf(pamount));
			}else{
				value2 = 0;
			}

			value2 = accuracy.sum(value1, value2, "AMOUNT");
			if (firstKey != null) {
				((Map<String, Object>) pRowData.get(firstKey)).put(secKey , accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			} else {
				pRowData.put(secKey , accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

			}
		}
	}
	
	/**
	 * 投标分析合计汇总计算
	 * 
	 * @param pRowData       父节点
	 * @param rowData        子节点
	 * @param accuracy       计算接口
	 * @param secKey     	 汇总字段
	 * @param isExtend   	 是否为动态列
	 */
	public void sumTenderAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {
		// Adds a child row's total under secKey to the parent. The child's non-empty
		// amount_extend_key list replaces the parent's. When the child total is non-zero and the
		// row is extended, every listed per-column amount is added as well, with non-numeric
		// values counting as 0 and a zero result written as empty. Example: parent
		// adjustnetamount_5 "10" and child "5" give 15 on the AMOUNT scale.
		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		double value1 = 0, value2 = 0;
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		if(DataUtil.isNumeric(amount)){
			try {
				value1 = Double.valueOf(String.valueOf(amount));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Per-column sums are skipped entirely when the child total is 0, even if single columns
		// hold values.
		if(value1 != 0) {
			if(isExtend) {
				amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
				if(amountJSONArray != null) {
					for(int i = 0; i < amountJSONArray.size(); ++i) {
						String amountKey = (String)amountJSONArray.get(i);
						Object amountExtend = "0";
						Object pAmountExtend = "0";
						
						if(DataUtil.isNumeric(pRowData.get(amountKey))){
							pAmountExtend = pRowData.get(amountKey);
						}
						
						if( DataUtil.isNumeric(rowData.get(amountKey))){
							amountExtend = rowData.get(amountKey);
						}
						
						try {
							value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend) , "AMOUNT");
							pRowData.put(amountKey , value2 == 0 ? "" :   accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if(DataUtil.isNumeric(pamount)){
				value2 = Double.valueOf(String.valueOf(pamount));
			} else{
				value2 = 0;
			}
			
			value2 = accuracy.sum(value1, value2, "AMOUNT");
			
			pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
		}
	}
	
	/**
	 * Adds a child total into the parent without per-column sums. The child's amount_extend_key
	 * list replaces the parent's, while its amountexp_extend_key list is copied only when the
	 * parent has none. When the parent carries showDataId, the new total is also stored under
	 * secKey plus "_" plus that id, e.g. adjustnetamount_42.
	 */
	public void sumEvaluationTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend ) {

		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		
		double value1 = 0, value2 = 0;
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
		if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
			if (!pRowData.containsKey("amountexp_extend_key")) {
				pRowData.put("amountexp_extend_key", amountexpJSONArray);
			}
		}
		
		
		if(DataUtil.isNumeric(amount)){
			try {
				value1 = Double.valueOf(String.valueOf(amount));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(value1 != 0) {
			if(DataUtil.isNumeric(pamount)){
				try {
					value2 = Double.valueOf(String.valueOf(pamount));
				}catch(Exception e){
					e.printStackTrace();
				}
			} else{
				value2 = 0;
			}
			
			value2 = accuracy.sum(value1, value2, "AMOUNT");
			if(pRowData.containsKey("showDataId")) {
				pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), 
						accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			}
			pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
		}
		
	}
	
	/**
	 * Same as sumEvaluationTwonHourseAdjustamount without the amountexp key list; the parent total
	 * is also stored under the showDataId-suffixed key.
	 */
	public void sumTenderTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {

		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		
		double value1 = 0, value2 = 0;
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		if(DataUtil.isNumeric(amount)){
			try {
				value1 = Double.valueOf(String.valueOf(amount));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(value1 != 0) {
			if(DataUtil.isNumeric(pamount)){
				value2 = Double.valueOf(String.valueOf(pamount));
			} else{
				value2 = 0;
			}
			
			value2 = accuracy.sum(value1, value2, "AMOUNT");
			if(pRowData.containsKey("showDataId")) {
				pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), 
						accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			}
			pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
		}
	}
	
	/**
	 * Multiplies a node's amounts by linked quantities and adds them into the parent. The node is
	 * first replaced in the reference by a deep copy made through a JSON round trip, and products
	 * are written into that copy while rowData still reads the original values; the caller gets
	 * the copy back through pageTreeData. Nothing is added unless the plain amount times the
	 * linked quantity is non-zero.
	 */
	public void sumTenderAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData, 
			Map<String, Object> linkQtyTreeDataRowData, 
			Map<String, Object> pRowData, 
			AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {

		
		Map<String, Object> rowData = pageTreeData.get().rowData;
		
		TenderProjectPageIndex.PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), TenderProjectPageIndex.PageTreeData.class);
		pageTreeData.set(newPageTreeData);
		
		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		Object qty = linkQtyTreeDataRowData.get(secKey);
		
		double value1 = 0, value2 = 0, value3 = 0, value4 = 0;
		if(DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)){
			//Number
			try{
				value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		if(value4 != 0) {
			//isExtend
			if(isExtend) {
				// Per listed key: the child amount times the linked quantity goes into the copy,
				// the parent key becomes that product plus its previous value, and value3 sums the
				// new parent values, which later become the parent total. Example: amounts 10 and
				// 20 with qty 2 each and parent keys 5 and 0 give parent keys 25 and 40 and a
				// total of 65.
				amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
				if(amountJSONArray != null) {
					for(int i = 0; i < amountJSONArray.size(); ++i) {
						String amountKey = (String)amountJSONArray.get(i);
						Object amountExtend = "0";
						Object qtyExtend = "0";
						Object  pAmountExtend = "0";
						if(DataUtil.isNumeric(pRowData.get(amountKey))){
							pAmountExtend = pRowData.get(amountKey);
						}
						
						if(DataUtil.isNumeric(rowData.get(amountKey))){
							amountExtend = rowData.get(amountKey); 
						}
						
						if(DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))){
							qtyExtend = linkQtyTreeDataRowData.get(amountKey);
						}
						
						try {
							double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
							
							value1 = accuracy.sum(value1, sumWithQty , "AMOUNT");
							
							newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));
							
							value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
							
							pRowData.put(amountKey ,  value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

							value3 = accuracy.sum(value3, value2, "AMOUNT");
							
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Non-extended case: a plain double product, e.g. amount 20 and qty 3 give 60,
				// which is then added to the parent total.
				if (amount != null && DataUtil.isNumeric(String.valueOf(amount)) && qty != null
						&& DataUtil.isNumeric(String.valueOf(qty))) {
					try {
						value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// An empty or "null" parent total counts as 0.
			if(pamount != null && !Objects.equal(pamount, "") && !Objects.equal(pamount, "null")){
				value2 = Double.valueOf(String.valueOf(pamount));
			} else{
				value2 = 0;
			}
			
			// The copy's total is the child's own product, value1, not the parent's sum.
			newPageTreeData.rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
			
			if(isExtend) {
				value2 = value3;
			} else {
				value2 = accuracy.sum(value1, value2, "AMOUNT");
			}
			
			pRowData.put(secKey , value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			
			// The linked summary row gets the new parent total under secKey plus its showDataId
			// suffix.
			if(linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")){
				linkFinalTownHouseSumRowData.put(secKey + "_" + 
						String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), 
						value2 == 0 ? "" :  accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			}
		}
	}
	
	/**
	 * Column-level counterpart of the previous method: values live in the nested map under index
	 * (e.g. "C2"), the copy is taken after rowData is read from the original, and the non-extended
	 * product uses accuracy.mul. The copy's total is stored as a raw double, while the parent gets
	 * the formatted string.
	 */
	public void sumEvaluationAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData, 
			Map<String, Object> linkQtyTreeDataRowData, 
			Map<String, Object> pRowData, 
			AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend, String index) {

		
		Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(index);
		
		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		Object qty = linkQtyTreeDataRowData.get(secKey);
		
		TenderProjectPageIndex.PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), TenderProjectPageIndex.PageTreeData.class);
		pageTreeData.set(newPageTreeData);

		double value1 = 0, value2 = 0, value3 = 0, value4 = 0;
		if(DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)){
			//Number
			try{
				value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		if(value4 != 0) {
			//isExtend
			if(isExtend) {
				amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
				if(amountJSONArray != null) {
					for(int i = 0; i < amountJSONArray.size(); ++i) {
						String amountKey = (String)amountJSONArray.get(i);
						Object amountExtend = "0";
						Object qtyExtend = "0";
						Object  pAmountExtend = "0";
						if(DataUtil.isNumeric(pRowData.get(amountKey))){
							pAmountExtend = pRowData.get(amountKey);
						}
						
						if(DataUtil.isNumeric(rowData.get(amountKey))){
							amountExtend = rowData.get(amountKey); 
						}
						
						if(DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))){
							qtyExtend = linkQtyTreeDataRowData.get(amountKey);
						}
						
						try {
							double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
							
							((Map<String, Object>) newPageTreeData.rowData
									.get(index)).put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));
							
							value1 = accuracy.sum(sumWithQty, value1, "AMOUNT");
							
							value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
							
							pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
						
							value3 = accuracy.sum(value3, value2, "AMOUNT");
							
						} catch(Exception e) {
						}
					}
				}
			} else {
				if(DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)){
					try {
						value1 = accuracy.mul(String.valueOf(amount), String.valueOf(qty), "AMOUNT");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if(DataUtil.isNumeric(pamount)){
				try {
					value2 = Double.valueOf(String.valueOf(pamount));
				}catch(Exception e){
					e.printStackTrace();
				}
			} else{
				value2 = 0;
			}
			
			((Map<String, Object>) newPageTreeData.rowData
					.get(index)).put(secKey, value1);
			
			if(isExtend) {
				value2 = value3;
			} else {
				value2 = accuracy.sum(value1, value2, "AMOUNT");
			}
			
			pRowData.put(secKey , value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			
			if(linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")){
				linkFinalTownHouseSumRowData.put(secKey + "_" + 
						String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" :  accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			}
		}
	}

	/**
	 * Column-level roll-up without quantities, like the five-argument sumTenderAdjustamount plus
	 * the amountexp_extend_key list, which is copied to the parent only when it has none. Failed
	 * per-column sums are ignored silently.
	 */
	public void sumEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend ) {

		Object pamount = pRowData.get(secKey);
		Object amount = rowData.get(secKey);
		double value1 = 0, value2 = 0;
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray != null && amountJSONArray.size() > 0){
			pRowData.put("amount_extend_key", amountJSONArray);
		}	
		
		JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
		if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
			if (!pRowData.containsKey("amountexp_extend_key")) {
				pRowData.put("amountexp_extend_key", amountexpJSONArray);
			}
		}
		
		if(amount != null && DataUtil.isNumeric(amount)){
			try {
				value1 = Double.valueOf(String.valueOf(amount));
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		
		if(value1 != 0) {
			// isExtend
			if(isExtend) {
				amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
				if(amountJSONArray != null) {
					for(int i = 0; i < amountJSONArray.size(); ++i) {
						String amountKey = (String)amountJSONArray.get(i);
						Object amountExtend = "0";
						Object  pAmountExtend = "0";
						
						if(pRowData.get(amountKey) != null && DataUtil.isNumeric(pRowData.get(amountKey))){
							pAmountExtend = pRowData.get(amountKey);
						}
						
						if(rowData.get(amountKey) != null && DataUtil.isNumeric(rowData.get(amountKey))){
							amountExtend = rowData.get(amountKey); 
						}
						
						try {
							value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
							pRowData.put(amountKey , value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2),"AMOUNT"));
						} catch(Exception e) {
						}
					}
				}
			}
			if(DataUtil.isNumeric(pamount)){
				try {
					value2 = Double.valueOf(String.valueOf(pamount));
				}catch(Exception e){
					e.printStackTrace();
				}
			} else{
				value2 = 0;
			}
			value2 = accuracy.sum(value1, value2, "AMOUNT");
			pRowData.put(secKey , accuracy.formatNumber(Double.valueOf(value2) , "AMOUNT"));
		}
		
	}
	
	/**
	 * Rolls a final-summary child into its parent for one user column. When the child has no
	 * amount_extend_key list, one is built from the summary templates: the child's
	 * adjustnetamount_* keys are removed, a key secKey_<finalExtendId> is listed per template, and
	 * each sub-template adds the userIndex column of its bill collection (its per-extend value, or
	 * its total when billExtendId is -1) into that parent key. The parent then receives the list
	 * if it lacks one and, when it is a different map, gets the child's listed values added.
	 */
	public void sumEvaluationFinalSummaryAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, String userIndex, boolean isHavePAmount ) {

		//可能会出现项目节点没值情况
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if(amountJSONArray == null){
			amountJSONArray = new JSONArray();
			rowData.put("amount_extend_key", amountJSONArray);
			final JSONArray amountJSONArrayTemp = amountJSONArray;
			// The keys are copied first so removing entries does not disturb the key set being
			// walked.
			Lists.newArrayList(rowData.keySet()).forEach(key -> {
				if(key.contains("adjustnetamount_")){
					rowData.remove(key);
				}	
			});
			finalSummaryTemps.forEach(finalSummaryTemp -> {
				String finalExtendAmountKey = secKey + "_" + finalSummaryTemp.finalExtendId;
				amountJSONArrayTemp.add(finalExtendAmountKey);
				finalSummaryTemp.finalSummarySubTemps.forEach(finalSummarySubTemp -> {
					double value1 = 0;
					Map<String, Object> billCollectionRowData = (Map<String, Object>) finalSummarySubTemp.billCollection.rowData.get(userIndex);
					Object amountExtend1 = null;
					if(finalSummarySubTemp.billExtendId != -1){
						amountExtend1 = billCollectionRowData.get(secKey + "_" + finalSummarySubTemp.billExtendId);
					}else{
						amountExtend1 = billCollectionRowData.get(secKey);
					}
					
					Object pAmountExtend1 = pRowData.get(finalExtendAmountKey);
					
					if(!DataUtil.isNumeric(pAmountExtend1)){
						pAmountExtend1 = "0";
					}
					if(!DataUtil.isNumeric(amountExtend1)){
						amountExtend1 = "0";
					}
					
					try {
						// Example: two sub-templates worth 30 and 20 for final extend 7 leave 50
						// under secKey_7 in the parent; a zero sum is written as empty.
						value1 = accuracy.sum(String.valueOf(amountExtend1), String.valueOf(pAmountExtend1), "AMOUNT");

						pRowData.put(finalExtendAmountKey , value1 == 0 ? "": accuracy.formatNumber(Double.valueOf(value1),  "AMOUNT"));
					} catch(Exception e) {
					}
				});
				
			});
		}
		JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key"); 
		if( pAmountJSONArray == null){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		double value = 0;
		// Skipped when parent and child are the same map, which would otherwise double the values.
		if(amountJSONArray != null && pRowData != rowData){
			// Without an existing parent amount, all of the parent's adjustnetamount_* keys are
			// cleared first, so the loop below copies the child's values instead of adding to old
			// ones.
			if(!isHavePAmount){
				Lists.newArrayList(pRowData.keySet()).forEach(key -> {
					if(key.contains("adjustnetamount_")){
						pRowData.remove(key);
					}	
				});
			}
			for(int i = 0; i < amountJSONArray.size(); ++i) {
				String amountKey = (String)amountJSONArray.get(i);
				Object amountExtend = pRowData.get(amountKey);
				Object pAmountExtend = rowData.get(amountKey);
				
				if(!DataUtil.isNumeric(pAmountExtend)){
					pAmountExtend = "0";
				}
				if(!DataUtil.isNumeric(amountExtend)){
					amountExtend = "0";
				}
				try {
					value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
					pRowData.put(amountKey , value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value),"AMOUNT"));
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Adds a child's listed per-column amounts into the parent. The parent takes the child's key
	 * list when it has none, and unless isHaveCollectionAmount is true its adjustnetamount_*
	 * entries are cleared first; e.g. parent adjustnetamount_3 "9" and child "4" give 4 when the
	 * flag is false and 13 when true. A zero sum is written as empty, and same-map calls are
	 * skipped.
	 */
	public void sumTenderSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, boolean isHaveCollectionAmount ) {
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key"); 
		if( pAmountJSONArray == null){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		double value = 0;
		if(amountJSONArray != null && pRowData != rowData){
			if(!isHaveCollectionAmount){
				Lists.newArrayList(pRowData.keySet()).forEach(key -> {
					if(key.contains("adjustnetamount_")){
						pRowData.remove(key);
					}	
				});
			}
			for(int i = 0; i < amountJSONArray.size(); ++i) {
				String amountKey = (String)amountJSONArray.get(i);
				Object amountExtend = pRowData.get(amountKey);
				Object pAmountExtend = rowData.get(amountKey);
				
				if(!DataUtil.isNumeric(pAmountExtend)){
					pAmountExtend = "0";
				}
				if(!DataUtil.isNumeric(amountExtend)){
					amountExtend = "0";
				}
				try {
					value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
					pRowData.put(amountKey , value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value),"AMOUNT"));
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Same per-column accumulation as sumTenderSummaryCollectionAdjustamount, applied to an
	 * evaluation column's map.
	 */
	public void sumEvaluationFinalSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, String userIndex, boolean isHaveCollectionAmount ) {
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key"); 
		if( pAmountJSONArray == null){
			pRowData.put("amount_extend_key", amountJSONArray);
		}
		
		double value = 0;
		if(amountJSONArray != null && pRowData != rowData){
			if(!isHaveCollectionAmount){
				Lists.newArrayList(pRowData.keySet()).forEach(key -> {
					if(key.contains("adjustnetamount_")){
						pRowData.remove(key);
					}	
				});
			}
			for(int i = 0; i < amountJSONArray.size(); ++i) {
				String amountKey = (String)amountJSONArray.get(i);
				Object amountExtend = pRowData.get(amountKey);
				Object pAmountExtend = rowData.get(amountKey);
				
				if(!DataUtil.isNumeric(pAmountExtend)){
					pAmountExtend = "0";
				}
				if(!DataUtil.isNumeric(amountExtend)){
					amountExtend = "0";
				}
				try {
					value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
					pRowData.put(amountKey , value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value),"AMOUNT"));
				} catch(Exception e) {
				}
			}
		}
	}
	
	/**
	 * Extended rows lose every listed per-column amount but keep the secKey total and the key
	 * list; non-extended rows lose only secKey.
	 */
	public void removeEvaluationAdjustamount(Map<String, Object> rowData, String secKey, boolean isExtend ) {
		if(isExtend) {
			JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
			if(amountJSONArray != null) {
				for(int i = 0; i < amountJSONArray.size(); ++i) {
					String amountKey = (String)amountJSONArray.get(i);
					rowData.remove(amountKey);
				}
			}
		}else{
			rowData.remove(secKey);
		}
	}

	/**
	 * Adds the child's secKey2 value into the parent's secKey, so the two keys may name different
	 * fields; a zero or non-numeric child leaves the parent unchanged.
	 */
	public void sumAIEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, String secKey2 ) {
		
		Object pamount = null;  
		Object amount = null;  
		
		pamount = pRowData.get(secKey);
		amount = rowData.get(secKey2);
		double value1 = 0, value2 = 0;
		
		if(DataUtil.isNumeric(amount)){
			value1 = Double.valueOf(String.valueOf(amount));
		}
		
		if(value1 != 0) {
			if(DataUtil.isNumeric(pamount)){
				value2 = Double.valueOf(String.valueOf(pamount));
			} else{
				value2 = 0;
			}
			
			value2 = accuracy.sum(value1, value2, "AMOUNT");
			
			pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2) , "AMOUNT"));
		}
		
	}

	/**
	 * Computes three comparison figures for one row: percent, its share of the root total
	 * (amount*100/root); pteSub, amount minus the "pte" value; and ptePercent, pteSub*100/pte.
	 * Example: amount 120, pte 100 and root 600 give percent 20, pteSub 20 and ptePercent 20.
	 * pteValueObj must be a Double when present.
	 */
	public void anyAIEvaluationAdjustamount(Object pteValueObj, Map<String, Object> rowData, 
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, Map<String, Object> rootRowData) {
		// rootRowData ai评标汇总根节点value
		Object amount = rowData.get(secKey);
		Object rootAmount = rootRowData.get(secKey);
		
		Object amountValueObj = null;
		double rootAmountValue = 0;
		if(amount != null && DataUtil.isNumeric(amount)){
			amountValueObj = Double.valueOf(String.valueOf(amount));
		}
		
		if(rootAmount != null && DataUtil.isNumeric(rootAmount)){
			rootAmountValue = Double.valueOf(String.valueOf(rootAmount));
		}
		
		// Percentages use the AMOUNT scale, or 2 decimals when that scale is negative.
		int scals = accuracy.accuracy.getValueOfScales("AMOUNT");
		
		scals = scals < 0 ? 2: scals;
		
		// No percent is written when the row has no numeric amount or the root total is 0.
		if(amountValueObj != null && rootAmountValue != 0){
			double amountValue = (double)amountValueObj;
			rowData.put("percent", EvaluationAccuracyService.AccuracyTool.formatNumber(Double.valueOf(accuracy.div(amountValue * 100, rootAmountValue, "AMOUNT")),scals));
		}
		
		// A zero "pte" value still gets pteSub but no ptePercent, which avoids division by zero.
		if(pteValueObj != null && amountValueObj != null) {
			double amountValue = (double)amountValueObj;
			double pteValue = (double)pteValueObj;
			double pteSub = accuracy.sub(amountValue, pteValue, "AMOUNT");
			rowData.put("pteSub", accuracy.formatNumber(Double.valueOf(pteSub), "AMOUNT"));
			if(pteValue != 0) {
				rowData.put("ptePercent", EvaluationAccuracyService.AccuracyTool.formatNumber(Double.valueOf(accuracy.div(pteSub * 100, pteValue, "AMOUNT")),scals));
			}
		} else {
			// With no "pte" value, pteSub is the amount itself and ptePercent is "-".
			if(pteValueObj == null && amountValueObj != null) {
				double amountValue = (double)amountValueObj;
				double pteSub = accuracy.sub(amountValue, 0, "AMOUNT");
				rowData.put("pteSub", accuracy.formatNumber(Double.valueOf(pteSub), "AMOUNT"));
				rowData.put("ptePercent", "-");
			}
		}
	}
	
	/**
	 * colNames is a JSON object string; when its value under key is non-numeric, non-empty text,
	 * that text is copied to adjustnetamount_<key> in result and true is returned, otherwise
	 * false.
	 */
	public boolean filterEvalAmountNoPrice(Map<String, Object> result, String key, String colNames) {
		JSONObject amountJsonSource = JSON.parseObject(colNames); 
		String colV = String.valueOf(amountJsonSource.get(key));
 		if(!DataUtil.isNumeric(colV) && !"".equals(colV)) {
 			result.put("adjustnetamount_" + key, colV);
 			return true;
 		}
		return false;
	}
	
	/**
	 * True when the value under amountKey is numeric or empty, false for other text.
	 */
	public boolean filterAmountNoPrice(Map<String, Object> rowData, String amountKey) {
		
		if(!DataUtil.isNumeric(String.valueOf(rowData.get(amountKey))) && !"".equals(String.valueOf(rowData.get(amountKey)))){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Looks through the map's "expandcolumns" array for a column whose colName plus expandcolumnid
	 * equals key and that has a privateRateType; its value is then copied into the map under key
	 * and false is returned. True means no provisional value applies and the caller may compute
	 * the amount normally. Example: colName adjustnetamount_ and expandcolumnid 12 match key
	 * adjustnetamount_12. Array elements must be JSONObjects.
	 */
	public boolean filterProvisionaAmountNoPrice(Map<String, Object> result, String key, String colName) {
		
		JSONArray amountJSONArray = (JSONArray)result.get("expandcolumns");
		if(null != amountJSONArray){
			for (Object expandcolumn : amountJSONArray) {
				if (expandcolumn != null) {
					JSONObject obj = (JSONObject) expandcolumn;
					String amountKey = colName + obj.getString("expandcolumnid");
					if (null != obj.get("privateRateType") && amountKey.equals(key)) {
						result.put(amountKey, obj.getString("value"));
						return false;
					}
				}
			}
		} 
		return true;
	}
	
	/**
	 * Computes a rate row's amounts from a linked base row. The child's key list goes to the
	 * parent when the parent lacks one. Extended rows with a numeric rate multiply it by each
	 * per-column base amount, skipping columns with a provisional value, and store the running sum
	 * as the total after each column; e.g. rate 0.1 with base amounts 2000 and 500 gives 200 and
	 * 50 and a total of 250. Otherwise the rate multiplies the base row's adjustnetamount.
	 */
	public void sumTenderpaBase(TenderProjectPageIndex.PageTreeData linkpaData, Map<String, Object> pRowData, 
			Map<String, Object> rowData, String secKey, EvaluationAccuracyService.AccuracyTool accuracy, boolean isExtend ) {
		
		Object adjustnetrate = rowData.get("adjustnetrate");
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
			if (!pRowData.containsKey("amount_extend_key")) {
				pRowData.put("amount_extend_key", amountJSONArray);
			}
		}
		if(isExtend && DataUtil.isNumeric(adjustnetrate)){
			if(linkpaData != null){
				String sum = "0";
				double value1 = 0;
				amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
				if(amountJSONArray != null) {
					for(int i = 0; i < amountJSONArray.size(); ++i) {
						String amountKey = (String)amountJSONArray.get(i);
						Object paAmount = linkpaData.rowData.get(amountKey);
						
						if(DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")){
							try {
								value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
								rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// The total comes from a string running sum that starts at "0" and is
							// formatted after every step.
							sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String)rowData.get(amountKey), "AMOUNT")), "AMOUNT");
							rowData.put(secKey, accuracy.formatNumber(sum , "AMOUNT"));
						}
					}
				}
			}
		} else {
			// Without a linked row the base amount stays 0.
			Object paAmount = 0;
			if(linkpaData != null){
				paAmount = linkpaData.rowData.get("adjustnetamount");
			}
			if(DataUtil.isNumeric(paAmount) && DataUtil.isNumeric(adjustnetrate)){
				double value1 = 0;
				try {
					value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
					rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Evaluation-column version of sumTenderpaBase that reads base amounts from paRowData, also
	 * passes the amountexp key list to the parent, and in the non-extended case applies the
	 * provisional check to secKey and treats a missing base amount as 0.
	 */
	public void sumEvaluationPABase(Map<String, Object> pRowData, Map<String, Object> rowData, 
			Map<String, Object> paRowData, 
			String secKey, EvaluationAccuracyService.AccuracyTool accuracy, boolean isExtend ) {
		Object adjustnetrate = rowData.get("adjustnetrate");
		double value1 = 0;
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
			if (!pRowData.containsKey("amount_extend_key")) {
				pRowData.put("amount_extend_key", amountJSONArray);
			}
		}
		
		JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
		if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
			if (!pRowData.containsKey("amountexp_extend_key")) {
				pRowData.put("amountexp_extend_key", amountexpJSONArray);
			}
		}
		
		if(isExtend && DataUtil.isNumeric(adjustnetrate)){
			String sum = "0";
			amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
			if(amountJSONArray != null) {
				for(int i = 0; i < amountJSONArray.size(); ++i) {
					String amountKey = (String)amountJSONArray.get(i);
					Object paAmount = paRowData.get(amountKey);
					if(DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")){
						try {
							value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
							rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String)rowData.get(amountKey), "AMOUNT")), "AMOUNT");
						rowData.put(secKey, accuracy.formatNumber(sum , "AMOUNT"));
					}
				}
			}
		} else {
			Object adjustnetamount = paRowData.get("adjustnetamount");
			if(adjustnetamount == null) {
				adjustnetamount = 0; 
			}
			if(DataUtil.isNumeric(adjustnetamount) && DataUtil.isNumeric(adjustnetrate) && filterProvisionaAmountNoPrice(rowData, secKey, "adjustnetamount_")){				
				try {
					value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(adjustnetamount), "AMOUNT");
					rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes "-" under secKey plus "_" plus every expandcolumnid found in the row's expandcolumns,
	 * e.g. adjustnetamount_4. The row must carry expandcolumns.
	 */
	public void sumTenderFinalSummaryPreamble(Map<String, Object> rowData, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps){
		JSONArray amountJSONArray = (JSONArray)rowData.get("expandcolumns");
		
		JSONArray allAmount = new JSONArray();
		
		amountJSONArray.forEach(expandcolumn -> {
			JSONObject obj = (JSONObject) expandcolumn;
			String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
			allAmount.add(finalExtendAmountKey);
		});
		
		for(int i = 0; i < allAmount.size(); ++i) {
			String amountKey = (String)allAmount.get(i);
			rowData.put(amountKey, "-");
		}
	}
	
	
	/**
	 * Takes column ids from the tree node's own expandcolumns but writes the "-" markers into the
	 * given rowData, which may be a column map; a node without expandcolumns is left alone.
	 */
	public void sumEvalFinalSummaryPreamble(TenderProjectPageIndex.PageTreeData pageTreeData, Map<String, Object> rowData, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps){
		JSONArray amountJSONArray = (JSONArray)pageTreeData.rowData.get("expandcolumns");
		
		JSONArray allAmount = new JSONArray();
		
		if(amountJSONArray != null){
			amountJSONArray.forEach(expandcolumn -> {
				JSONObject obj = (JSONObject) expandcolumn;
				String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
				allAmount.add(finalExtendAmountKey);
			});
			
			for(int i = 0; i < allAmount.size(); ++i) {
				String amountKey = (String)allAmount.get(i);
				rowData.put(amountKey, "-");
			}
		}
	}
	
	/**
	 * Computes an item's amount from its rate and quantity and adds fixed-price amounts into
	 * fixedPriceData. The child's key lists go to the parent when it lacks them. Price types 3 and
	 * 4 are not recomputed; all others with numeric qty and rate are. For extended rows the i-th
	 * qty key pairs with the i-th amount key, so both lists must share column order; e.g. rate 5
	 * with quantities 2 and 3 gives 10 and 15 and a total of 25.
	 */
	public void sumEvaluationAdjustamountBase(Map<String, Object> fixedPriceData, Map<String, Object> pRowData, 
			Map<String, Object> rowData, Map<String, Object> qtyRowData,
			EvaluationAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend, Object qty, JSONArray qtyJSONArray, Byte pricetype, 
			Integer isSubItem) {
		Object adjustnetrate = rowData.get("adjustnetrate");
		double value1 = 0;
		
		String sum = "0";
		
		JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
		if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
			if (!pRowData.containsKey("amount_extend_key")) {
				pRowData.put("amount_extend_key", amountJSONArray);
			}
		}
		
		JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
		if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
			if (!pRowData.containsKey("amountexp_extend_key")) {
				pRowData.put("amountexp_extend_key", amountexpJSONArray);
			}
		}
		
		if(pricetype != null && pricetype != 3 && pricetype != 4 &&  DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)){
			try {
				if(isExtend){
					amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
					if(qtyJSONArray != null){
						for(int i = 0; i < qtyJSONArray.size(); ++i) {
							String qtyKey = (String)qtyJSONArray.get(i);
							if(DataUtil.isNumeric(String.valueOf(qtyRowData.get(qtyKey)))){
								value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qtyRowData.get(qtyKey)), "AMOUNT");
								// A qty key with no amount key at the same position is skipped.
								if(amountJSONArray != null && amountJSONArray.size() > i){
									String amountKey = (String)amountJSONArray.get(i);
									
									// Columns with a provisional value keep it and are left out of
									// the sum.
									if(filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")){
										rowData.put(amountKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
										if(!StringUtils.isEmpty(rowData.get(amountKey))){
											sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String)rowData.get(amountKey), "AMOUNT")), "AMOUNT");
										}
									}
								}
							}
						}
					}
				}
				// The string sum stays "0" when no column added anything, and the total then falls
				// back to rate times the row quantity; a zero product is written as empty.
				if(isExtend && !Objects.equal(sum, "0")) {
					rowData.put(secKey, sum);
				} else if(DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
					value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
					rowData.put(secKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Fixed Amount and Fixed Rate totals of items that are not sub-items accumulate into
		// fixedPriceData; a zero or non-numeric amount adds nothing.
		if(isSubItem == null && (pricetype == 3 || pricetype == 4)){ //子目不支持 Fixed  Amount 或者Fixed Rate
			Object pamount = fixedPriceData.get(secKey);
			Object amount = rowData.get(secKey);
			value1 = 0;
			double value2 = 0;
			
			if(DataUtil.isNumeric(amount)){
				try {
					value1 = Double.valueOf(String.valueOf(amount));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			if(value1 != 0) {
				if(DataUtil.isNumeric(pamount)){
					try {
						value2 = Double.valueOf(String.valueOf(pamount));
					}catch(Exception e){
						e.printStackTrace();
					}
				} else{
					value2 = 0;
				}
				
				value2 = accuracy.sum(value1, value2, "AMOUNT");

				fixedPriceData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
			}
		}
	}
}

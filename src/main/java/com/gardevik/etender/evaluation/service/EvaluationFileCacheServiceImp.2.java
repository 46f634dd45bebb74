package com.gardevik.etender.evaluation.service;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.GroupHeader;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.domain.User;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

	private final EvaluationBillItemManageService billItemManageService;
	private final EvaluationFileCacheServiceTool fileCacheServiceTool;
	@Autowired
	private EvaluationSortConfigService tenderEvaluationSortConfigService;

	private void loadDefaultEvaluationSubProjectDataTable(Project project, ElementTree elementTree, TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy){
		List<Billitem> billitems = Lists.newArrayList();
		List<UserDetailRowData> details = Lists.newArrayList();
		List<User> users = Lists.newArrayList();
		Set<Integer> billItemChangeIds = Sets.newHashSet();
		Set<Integer> deleteElementIds = Sets.newHashSet();
		Set<Integer> deleteBillItemIds = Sets.newHashSet();
		Map<String,String> usersIndexUserIdMap = Maps.newHashMap();
		Set<Integer> deviceTypes = Sets.newHashSet();
		//用户对于每个billItem的明细数据
		Table<Integer, String, UserDetailRowData> detailTreeTable = HashBasedTable.create();
		Map<Integer, Billitem> billitemMap = Maps.newHashMap();
		//处理后的树形结构数据
		Map<Integer, ElementTree> elementTreeMap = Maps.newHashMap();
		//collection的type
		Set<Integer> elementAddendumflags = Sets.newHashSet();
		// tbqbillitemid=>pageId=>collection
		Table<Integer, Integer, PageTreeData> pageTreeDataMap = HashBasedTable.create();
		Map<Integer,Set<Integer>> elementTreeMapList = Maps.newHashMap();
		// id -> PageTreeData
		Map<Integer,PageTreeData> allPageTreeDataMap = Maps.newHashMap();
		// 最终汇总
		List<ElementTree> finalSumarryList = Lists.newArrayList();

		// 加载数据
		fileCacheServiceTool.loadDefaultEvaluationData(project, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap,  detailTreeTable);

		// billItem 对象map 过滤掉删除的
		fileCacheServiceTool.evaluationbillItemListToMap(billitemMap,billitems,deleteBillItemIds);
		if (tableData.pageDataMap.pageDatas == null){
			return;
		}
		// 处理树形结构数据
		if(elementTree != null) {
			elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList,finalSumarryList);

			setPreamble(elementTree,false);
		}
		// 重置eval子项目信息

		billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, tableData.userColumns,  elementTreeMapList);

		HashMap<String, ColType> colTypeMapTmp = new HashMap<>();
		colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);

		tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
						if (pageData.pageDatas == null)
							return;

							Set<PageTreeData> removes = Sets.newHashSet();

							pageData.pageDatas.forEach(pageTreeData -> {

								if(fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
									removes.add(pageTreeData);
								}else {
									Billitem billitem = billitemMap.get(pageTreeData.rId);

									ColType pageColType = null;
									String pageId = String.valueOf(pageTreeData.pageId);
									pageColType = tableData.colTypeMap.pageDatas.get(pageId);
									if (billitem != null){
										pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
									}
									allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
									pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForDefaultTenderEvaluation(pageTreeData, billitem,  elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
								}

								if(pageTreeData != null && pageTreeData.ispreamble){
									pageTreeData.rowData.put("adjustnetamount", "-");
								}

							});

							if(removes.size()>0) {
								removes.forEach(remove->{
									pageData.pageDatas.remove(remove);

								});
							}
				});

		if(elementTree != null){

			tableData.aiDatas = Lists.newArrayList();
			int levelIndex = -1;
			elementDefaultEvaluationTreeToMap(elementTree,elementTreeMap, allPageTreeDataMap,levelIndex,tableData.aiDatas);
		}

		List<PageTreeData> breakDowns = initBreaks();

		AtomicInteger lastPageId = new AtomicInteger(0);

		Set<Integer> idExist = Sets.newHashSet();
		loopEvaluationElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns, tableData.userColumns);

		loopDefaultEvaluationSumElementTree(elementTree,elementTree,tableData,billitemMap,pageTreeDataMap,
				allPageTreeDataMap,accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,elementAddendumflags,
				lastPageId, idExist);

		initRateItemParentForEval(tableData,allPageTreeDataMap);

		dealDefaultAIData(allPageTreeDataMap,tableData);

		dealFinalSummaySection(tableData, finalSumarryList,allPageTreeDataMap, accuracy);

		if(tableData.aiDatas!=null && tableData.aiDatas.size()>1&&!java.util.Objects.isNull(tableData.evaluationSortConfig)&&tableData.evaluationSortConfig.getOrderModel()!=OrderConfig.TIME_MODEL) {

			fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);

			DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size()-2);
			List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");

			PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));

			rootData.rowData.putAll(rootRowData.rowData);

			DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size()-1);

			UserColName pte = tableData.userColumns.get(0);
			pte.indexShowName = pte.index;
			List<UserColName> userColumns = sortUserColName(tableData, rootData,orderData, tableData.evaluationSortConfig.getOrderModel(), false);;
			fileCacheServiceTool.filterShowCont(project, userColumns);
			userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.getOrderModel());
			int length = userColumns.size();
			for(int i=0;i<length;i++) {
				userColumns.get(i).indexShowName = "C"+(i+1);
			}

			rootData.rowData.clear();
			rootData.rowData.put("collectionIds", rootDataIds);
			userColumns.add(0, pte);
			tableData.userColumns = userColumns;

			tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);

			sortPageColType(tableData, elementTreeMap, false);

		}else {

			DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size()-2);
			List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");

			PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));

			rootData.rowData.putAll(rootRowData.rowData);
			
			DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size()-1);

			List<UserColName> userColumns = sortUserColName(tableData, rootData,orderData, OrderConfig.DESC_MODEL, false);
			int length = tableData.userColumns.size();
			for(int i=0;i<length;i++) {
				UserColName userColNameTmp = tableData.userColumns.get(i);

				if (i==0) {
					userColNameTmp.indexShowName = userColNameTmp.index;
				} else {
					userColNameTmp.indexShowName = "C"+i;
				}

				if(!Objects.equal(userColNameTmp.index, "pte")){
					for (UserColName uc : userColumns) {
						if(Objects.equal(userColNameTmp.index, uc.index)){
							userColNameTmp.rank = uc.rank;
							userColNameTmp.sumary = uc.sumary;
							break;
						}
					}
				}
			}

			rootData.rowData.clear();
			rootData.rowData.put("collectionIds", rootDataIds);

		}

		if(java.util.Objects.isNull(tableData.evaluationSortConfig)){
			tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getId());

		}
		tableData.evaluationSortConfig.userColumns = tableData.userColumns;
		tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);

		sortOthersPageData(tableData, elementTreeMap);

		dealAiCoType(tableData);

		if(tableData.evaluationConfig.isNeedInit()) {
		}

		tableData.usergid = project.getUsergid();

	}

	private void dealFinalSummaySection(TenderTableData tableData, List<ElementTree> finalSumarryList, Map<Integer,PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy) {

		Set<PageTreeData> finalColltcionSet = Sets.newHashSet();
		finalSumarryList.forEach(finalSumarry -> {
			tableData.pageDataMap.pageDatas.get(String.valueOf(finalSumarry.id)).pageDatas.forEach(pageTreeData->{
				if(!pageTreeData.rowData.containsKey("linkSection")) return;
				Map<String, List<List<Integer>>> linkSectionMap = (Map<String, List<List<Integer>>>) pageTreeData.rowData.get("linkSection");
				List<FinalSummaryTemp> finalSummaryTemps = Lists.newArrayList();
				FinalSummaryTemp finalSummaryTemp = null;
				FinalSummarySubTemp finalSummarySubTemp = null;
				for (Map.Entry<String, List<List<Integer>>> linkSection : linkSectionMap.entrySet()) {
					finalSummaryTemp = new FinalSummaryTemp();
					finalSummaryTemp.finalSummarySubTemps = Lists.newArrayList();
					finalSummaryTemp.finalExtendId = Integer.valueOf(linkSection.getKey());
					finalSummaryTemps.add(finalSummaryTemp);
					for (List<Integer> rowIdWithExtendId : linkSection.getValue()) {
						finalSummarySubTemp = new FinalSummarySubTemp();
						finalSummarySubTemp.billCollection = allPageTreeDataMap.get(rowIdWithExtendId.get(0));
						finalSummarySubTemp.billExtendId = rowIdWithExtendId.get(1);
						finalSummaryTemp.finalSummarySubTemps.add(finalSummarySubTemp);
					}
				}
				PageTreeData p = pageTreeData;
				int lastId = 0;
				while (p!=null && p.id != lastId){
					lastId = p.id;
					// 沿 linkSumId 逐级处理汇总
					dealEvaluationFinalSummaryDefault(tableData, p, pageTreeData, allPageTreeDataMap, accuracy, finalSummaryTemps, finalColltcionSet);
					p = allPageTreeDataMap.get(p.linkSumId);
				}


			});
		});

	}


	public static class FinalSummaryTemp{
		public int finalExtendId;
		public List<FinalSummarySubTemp> finalSummarySubTemps;
	}

	public static class FinalSummarySubTemp{
		public int billExtendId;
		public PageTreeData billCollection;
	}


	private Map<String,List<PageTreeData>> initPageDataMap(List<UserColName> userColumns) {
		Map<String,List<PageTreeData>> pageItem = Maps.newHashMap();
		for (UserColName userColumn : userColumns) {
			if (Objects.equal(userColumn.index,"pte") ) {
				List<PageTreeData> pteData = new ArrayList();
				pageItem.put("pte",pteData);
				continue;
			} else {
				List<PageTreeData> conData = new ArrayList();
				pageItem.put(userColumn.userId,conData);
			}
		}

		return pageItem;
	}


	private void sortPageColType(TenderTableData tableData, Map<Integer, ElementTree> elementTreeMap, boolean isYN) {
		tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
			if (pageData.pageDatas == null) return;
			ColType pageColType = null;
			String pageId = String.valueOf(pageData.pageId);
			int pageType = elementTreeMap.get(pageData.pageId).pageType;
			pageColType = tableData.colTypeMap.pageDatas.get(pageId);
			if (isYN){
				pageColType = changePageColTypeToEvaluationYN(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
			}else {
				pageColType = changePageColTypeToEvaluationDefault(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
			}
			tableData.colTypeMap.pageDatas.put(pageId, pageColType);

		});
	}

	private ColType changePageColTypeToEvaluationDefault(ColType pageColType, List<UserColName> users, int pageType, ElementTree elementTree){
		ColType newPageColType = new ColType();
		newPageColType.colModel = Lists.newArrayList();
		newPageColType.colNames = Lists.newArrayList();
		newPageColType.groupHeaders = Lists.newArrayList();
		Map<String, String> groupHeadersMap = Maps.newHashMap();

		if(pageColType.groupHeaders !=null )
			pageColType.groupHeaders.forEach(g -> {
				boolean isNext = false;
				for (String colModel : pageColType.colModel) {
					if(isNext){
						groupHeadersMap.put(colModel, g.name);


						isNext = false;
						break;
					}else{
						if(Objects.equal(g.startColumnName, colModel)){
							isNext = true;
						}
					}

				}
				groupHeadersMap.put(g.startColumnName, g.name);
			});

		newPageColType.extendCols = pageColType.extendCols;

		GroupHeader groupHeader = new GroupHeader();

		String amountName = null;
		String amountValue = null;

		if(pageColType.colModel !=null) {
			List<Integer> colModelExtendIndex = Lists.newArrayList();
			if(pageColType.extendCols != null && pageColType.extendCols.size() > 0){
				newPageColType.groupHeadersSec = Lists.newArrayList();
			}
			int numberOfColumns = 0;
			boolean isRateHide = false;
			for (int i = 0;i < pageColType.colModel.size();i++) {
				String colModel = pageColType.colModel.get(i), colName = pageColType.colNames.get(i);
				if(pageColType.extendCols != null && pageColType.extendCols.size() > 0){
					groupHeader.name = "";
					if(Objects.equal(colModel, "description")){
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


						boolean isSum = TenderProjectPageIndex.isSummary(elementTree);


						if(!isSum) {
							newPageColType.colModel.add("tradeCode");
							newPageColType.colNames.add("Trade Code");
							numberOfColumns++;

							newPageColType.colModel.add("elementCode");
							newPageColType.colNames.add("Element Code");
							numberOfColumns++;
						}

					}else if(Objects.equal(colModel, "remark")){
						groupHeader.numberOfColumns = numberOfColumns;
						newPageColType.groupHeaders.add(groupHeader);
						for (UserColName userColName : users) {
							dealEvalExtendUserHeader(userColName, elementTree, groupHeader, groupHeadersMap, newPageColType, colModelExtendIndex, pageColType, isRateHide);
						}
					}else if(colModel.toLowerCase().contains("qty")) {
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)){
							String name = groupHeadersMap.get(colModel);
							if(name != null){
								GroupHeader groupHeaderSec = new GroupHeader();
								groupHeaderSec.startColumnName = colModel;
								groupHeaderSec.numberOfColumns = 1;
								groupHeaderSec.name = name;
								newPageColType.groupHeadersSec.add(groupHeaderSec);
							}
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


					}else if(colModel.toLowerCase().contains("amount")){
						colModelExtendIndex.add(i);
					}else if(colModel.toLowerCase().contains("markuprate")){
						if(pageColType.hideCols != null && pageColType.hideCols.contains(colModel))
							isRateHide = true;
					}else{
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}
					}
				}else{
					groupHeader.name = "";
					if(Objects.equal(colModel, "description")){
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}


						boolean isSum = TenderProjectPageIndex.isSummary(elementTree);


						if(!isSum) {
							newPageColType.colModel.add("tradeCode");
							newPageColType.colNames.add("Trade Code");
							numberOfColumns++;

							newPageColType.colModel.add("elementCode");
							newPageColType.colNames.add("Element Code");
							numberOfColumns++;
						}

					}else if(Objects.equal(colModel, "remark") && users != null){
						groupHeader.numberOfColumns = numberOfColumns;
						newPageColType.groupHeaders.add(groupHeader);
						for (UserColName userColName : users) {
							dealEvalNoExtendUserHeader(userColName, elementTree, groupHeader, newPageColType, pageColType, amountName, amountValue, isRateHide);
						}
					}else if(colModel.toLowerCase().contains("amount")){

						amountName = colModel;
						amountValue = colName;
					}else if(colModel.toLowerCase().contains("markuprate")){
						if(pageColType.hideCols != null && pageColType.hideCols.contains(colModel))
							isRateHide = true;
					}else{
						if(pageColType.hideCols == null || !pageColType.hideCols.contains(colModel)) {
							if(groupHeader.startColumnName == null)
								groupHeader.startColumnName = colModel;
							newPageColType.colModel.add(colModel);
							newPageColType.colNames.add(colName);
							numberOfColumns++;
						}
					}
				}
			}
		}
		return newPageColType;

	}

}

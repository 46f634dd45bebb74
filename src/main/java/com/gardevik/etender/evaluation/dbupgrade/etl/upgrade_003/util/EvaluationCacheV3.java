/*
 * Builds and holds the working data for evaluating one project: the project object, its bill
 * items, page tree nodes, element tree nodes, subtotal links and user detail rows, with maps keyed
 * by integer ids. instanceEvaluation sets most collection fields of a new EvaluationFileBeanCache
 * to empty Guava-made lists, maps and sets and sets the user index to zero, so later steps can add
 * entries without null checks. Fields it does not set stay null or at their Java defaults until
 * other code assigns them. Every field is public and mutable, and nothing here synchronizes
 * access.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dto.BillAmountUnits;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.EvaluationProjectInfoV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData.BillItemStaticInfoV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class EvaluationCacheV3 {
	// creates an evaluation cache with its collections initialised empty
	public static EvaluationFileBeanCache instanceEvaluation() {
		// Each collection field set below starts empty, so code filling the cache can add to it at
		// once; fields not named here, such as projectId, elementTree, colTypeMap, others,
		// accuracy or billStaticDatas, remain null.
		EvaluationFileBeanCache projectFileBeanCache = new EvaluationFileBeanCache();
		projectFileBeanCache.projectV3 = new JsonDBObjects_v3.Project_v3();
		projectFileBeanCache.billItems = Lists.newArrayList();
		projectFileBeanCache.oldBillitemOthers = Maps.newHashMap();
		projectFileBeanCache.billItemPageTreeDatas = Lists.newArrayList();
		projectFileBeanCache.billItemToPageTreeDataTreeMap = Maps.newHashMap();
		projectFileBeanCache.pagefooterMap = Maps.newHashMap();
		projectFileBeanCache.expandcolumns = Lists.newArrayList();
		projectFileBeanCache.expandcolumnMap = Maps.newHashMap();
		projectFileBeanCache.pageElementTreeMap = Maps.newHashMap();
		projectFileBeanCache.billItemIdBillItem = Maps.newHashMap();
		projectFileBeanCache.continbillItemToPageTreeDataTreeMap = Maps.newHashMap();
		projectFileBeanCache.billExtendMap = Maps.newHashMap();
		projectFileBeanCache.elementTreeMap = Maps.newHashMap();
		projectFileBeanCache.othersList = Maps.newHashMap();
		projectFileBeanCache.othersMap = Maps.newHashMap();
		projectFileBeanCache.othersHeardMap = Maps.newHashMap();
		projectFileBeanCache.billAmountUnits = Maps.newHashMap();
		projectFileBeanCache.billAmountUnitsWithPageId = Maps.newHashMap();
		projectFileBeanCache.townHourseWithPageId = Maps.newHashMap();
		projectFileBeanCache.paMap = Maps.newHashMap();
		projectFileBeanCache.paLinkMap = Maps.newHashMap();
		projectFileBeanCache.paSet = Sets.newHashSet();
		projectFileBeanCache.pasMap = Maps.newHashMap();
		// The page data map gets its own empty inner map, so pageDatas can be filled directly; no
		// ColTypeMap is built here, so colTypeMap must be set before use.
		TenderProjectPageIndexV3.PageDataMap pageDataMap = new TenderProjectPageIndexV3.PageDataMap();
		pageDataMap.pageDatas = Maps.newHashMap();
		projectFileBeanCache.pageDataMap = pageDataMap;
		projectFileBeanCache.subTotalRelationShipMap = Maps.newHashMap();
		projectFileBeanCache.subTotalRelationShipListMap = Maps.newHashMap();
		projectFileBeanCache.subTotalHeadingBillItemMap = Maps.newHashMap();
		projectFileBeanCache.subTotalBills = Sets.newHashSet();
		projectFileBeanCache.isPageHaveQTYAMOUNTForCon = Sets.newHashSet();
		projectFileBeanCache.pageSectionMap = Maps.newHashMap();
		projectFileBeanCache.billCollectionPageMap = Maps.newHashMap();
		projectFileBeanCache.billItemToPageId = Maps.newHashMap();
		projectFileBeanCache.details = Lists.newArrayList();
		projectFileBeanCache.currentUserIndex = 0;
		return projectFileBeanCache;
	}

	/**
	 * A plain holder with public, mutable fields and no methods; many maps here index the same
	 * kinds of data in different ways, and nothing in this class keeps any two of them in step.
	 */
	public static class EvaluationFileBeanCache {
		public Integer projectId;
		public JsonDBObjects_v3.Project_v3 projectV3;
		public TenderProjectPageIndexV3.ElementTree elementTree;
		public TenderProjectPageIndexV3.PageDataMap pageDataMap;

		public TenderProjectPageIndexV3.ColTypeMap colTypeMap;
		public List<JsonDBObjects_v3.BillItem_v3> billItems;
		public List<JsonDBObjects_v3.BillItemLog_v3> others;
		public EvaluationProjectInfoV3 tenderProjectInfo;
		public int maxRowId;
		public Map<Integer, List<TenderProjectPageIndexV3.ElementTree>> elementTreeMap;
		/**
		 * Keys are BillItem_v3 objects, so HashMap lookups depend on that class's equals and
		 * hashCode rather than on an integer id.
		 */
		public Map<JsonDBObjects_v3.BillItem_v3, List<TenderProjectPageIndexV3.PageTreeData>> billItemToPageTreeDataTreeMap;
		public Map<Integer, List<List<Integer>>> continbillItemToPageTreeDataTreeMap;
		public Map<Integer, JsonDBObjects_v3.BillItem_v3> billItemIdBillItem;
		public Map<Integer, List<JsonDBObjects_v3.BillItem_v3>> oldBillitemOthers;
		/**
		 * Created at declaration, unlike the other collections, so it exists even on a cache built
		 * with new instead of instanceEvaluation; rows are keyed by an Integer and columns by a
		 * String.
		 */
		public Table<Integer, String, JsonDBObjects_v3.UserDetailRowData_v3> detailTreeTable = HashBasedTable.create();
		public boolean isAddendum = false;
		public Map<Integer, TenderProjectPageIndexV3.ElementTree> pageElementTreeMap;
		public List<TenderProjectPageIndexV3.PageTreeData> billItemPageTreeDatas;

		public List<TenderProjectPageIndexV3.ElementTree> expandcolumns;
		public Map<String, List<Integer>> expandcolumnMap;

		public Map<Integer, JSONObject> pagefooterMap;
		public Map<Integer, List<Integer>> billExtendMap;

		public Map<Integer, List<JsonDBObjects_v3.BillItem_v3>> othersList;
		public Map<Integer, Integer> othersHeardMap;
		public Map<Integer, TenderProjectPageIndexV3.PageTreeData> othersMap;

		public Map<Integer, String> reportAmountUnitsAreas;
		public Map<Integer, List<BillAmountUnits>> billAmountUnits;
		public Map<Integer, List<BillAmountUnits>> billAmountUnitsWithPageId;

		public Map<Integer, Integer> townHourseWithPageId;

		public Map<Integer, TenderProjectPageIndexV3.PageTreeData> paMap;
		public Map<Integer, Integer> paLinkMap;
		public Set<Integer> paSet;
		public Map<Integer, List<TenderProjectPageIndexV3.PageTreeData>> pasMap;

		public Map<Integer, Integer> subTotalRelationShipMap;
		public Map<Integer, List<Integer>> subTotalRelationShipListMap;
		public Map<Integer, Integer> subTotalHeadingBillItemMap;
		public Set<Integer> subTotalBills;
		public Set<Integer> isPageHaveQTYAMOUNTForCon;

		public Map<Integer, Map<Integer, Set<Integer>>> pageSectionMap;
		public Map<Integer, Integer> billCollectionPageMap;
		public List<JsonDBObjects_v3.UserDetailRowData_v3> details;
		public int currentUserIndex;
		public JsonDBObjects_v3.EvaluationAccuracy_v3 accuracy;
		public boolean importBqs = false;

		public List<BillItemStaticInfoV3.BillStaticData> billStaticDatas;
		public int mutiRoundsId;
		/**
		 * Neither this table nor allPageTreeDataMap is created by the factory, so both are null
		 * until assigned.
		 */
		public Table<Integer, Integer, TenderProjectPageIndexV3.PageTreeData> pageTreeDataMap;
		public Map<Integer, TenderProjectPageIndexV3.PageTreeData> allPageTreeDataMap;

		// billItemId与页码的映射关系
		public Map<Integer,Integer> billItemToPageId;
	}
}

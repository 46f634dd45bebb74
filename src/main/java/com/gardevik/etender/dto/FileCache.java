/*
 * Groups file-cache data: a record holding a zip path and element-tree and table-data paths,
 * stamped with its creation time, plus two nested table payload types. TableData carries columns,
 * tree rows and per-key discounts. TenderTableData adds page and column-type maps, user column
 * lookups and evaluation settings, and fastjson leaves several of its fields out of serialized
 * output.
 */
package com.gardevik.etender.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.domain.ShowCol;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileCache {
	public String zipPath;
	/**
	 * Set once when the object is constructed, in epoch milliseconds from the system clock.
	 */
	public long createTime = System.currentTimeMillis();
	public String elementTreePath;
	public String tableDataPath;

	public static FileCache createInstance() {
		return new FileCache();
	}
	
	public static class TableData {
		public List<UserColName> columns;
		public List<SubProjectTreeIndex.DataLevelTree> datas;
		/**
		 * Starts as an empty map, so callers can put discounts into it without a null check.
		 */
		public Map<String, Quoted_Discount4tbq> userDiscount = Maps.newHashMap();
	}
	
	public static class TenderTableData{
		/**
		 * The fields marked serialize=false are the quoted-info list and map, the sort and mark
		 * configs, the rate item map and the show-column info. fastjson omits them from JSON
		 * output, so after a round trip through JSON they come back null.
		 */
		@JSONField(serialize=false)
		public List<BillItemQuotedInfo> quotedInfoList;
		@JSONField(serialize=false)
		public Map<Integer, BillItemQuotedInfo> quotedInfoMap;
		public TenderProjectPageIndex.PageDataMap pageDataMap;
		public TenderProjectPageIndex.ColTypeMap  colTypeMap;
		public String rootPageId;
		public List<SubProjectTreeIndex.DataLevelTree> aiDatas;
		public TenderProjectPageIndex.ColType aiColType;
		public List<UserColName> userColumns;
		public Map<String, UserColName> userColumnsMap;
		public Map<String, UserColName> userIdMap;
		public boolean isExcel;
		public Map<String, Quoted_Discount4tbq> userDiscount = Maps.newHashMap();
		@JSONField(serialize=false)
		public OrderConfig evaluationSortConfig;
		@JSONField(serialize=false)
		public BillMark evaluationConfig;
		@JSONField(serialize=false)
		public Map<String, Set<String>> rateItemMap;
		@JSONField(serialize=false)
		public ShowCol evaluationShowColInfo;
		public String usergid;
		public int projectId;
		public EvaluationAccuracyService.AccuracyTool accuracy;
	}
}

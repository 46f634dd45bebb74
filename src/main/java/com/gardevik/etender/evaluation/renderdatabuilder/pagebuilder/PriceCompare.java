/*
 * Compares the prices of the user columns within one bill row. It decides whether the row's rate,
 * its amount or nothing should be compared. It then finds which users hold the lowest and highest
 * values and whether a given user left the rate or amount unquoted. It also looks up mark colors
 * in the bill mark's markingData by group, user and column model. Each user's figures sit in a
 * sub-map of the row keyed by user.index, and amount totals depend on the header's amount extend
 * columns. The "pte" column is excluded from ranking and from unquoted checks.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cons.TBQReportItemType;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PriceCompare {
	private List<UserColName> userColumns = null;
	private HeaderData headerData = null;
	private BillMark billMark = null;
	
	public PriceCompare(List<UserColName> userColumns, HeaderData headerData, BillMark billMark) {
		this.userColumns = userColumns;
		this.headerData = headerData;
		this.billMark = billMark;
	}
	
	public enum CompareType {
		NONE, RATE, AMOUNT
	}
	
	/**
	 * Returns two sets of keys built as user.index + ".s": index 0 holds the lowest values and
	 * index 1 the highest. Example: a=10, b=20, c=10 give {a.s, c.s} and {b.s}. Both sets stay
	 * empty when the compare type is NONE, when no value is numeric, or when all values are equal.
	 */
	public List<Set<String>> getMinMaxColModel(int reportItemType, Map<String, Object> rowData) {
		List<Double> values = Lists.newArrayList();
		Map<String, Double> userValues = Maps.newHashMap();   
		
		CompareType compareType = rateOrAmount4MinMax(reportItemType, rowData);
		getValues(compareType, rowData, values, userValues);
		
		return getMinMax(values, userValues);
	}
	
	/**
	 * 判断单价是否未报价
	 */
	public boolean isRateUnQuoted(int reportItemType, Map<String, Object> rowData, UserColName user) {
		// Only item types 7, 10, 18 and 19 are checked, and never for the "pte" column.
		if (!needCheckUnQuoted(reportItemType, user)) {
			return false;
		}
		
		CompareType compareType = rateOrAmount4UnQuoted(reportItemType, rowData);
		if (compareType != CompareType.RATE) {
			return false;
		}
		
		Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
		if (userIndexMap == null) {
			return false;
		}
		
		// Types 18 and 19 are judged by the rate expression. Other types use the "quoted" flag,
		// where a missing flag or 0 means unquoted.
		if (isBreakDownUnQuotedItemType(reportItemType)) {
			return isBreakDownUnQuoted(userIndexMap);
		} else {
			return userIndexMap.get("quoted") == null || (Integer)userIndexMap.get("quoted") == 0;
		}
	}
	
	public boolean isAmountUnQuoted(int reportItemType, Map<String, Object> rowData, UserColName user, int extendIndex) {
		if (!needCheckUnQuoted(reportItemType, user)) {
			return false;
		}
		
		CompareType compareType = rateOrAmount4UnQuoted(reportItemType, rowData);
		if (compareType != CompareType.AMOUNT) {
			return false;
		}
		
		Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
		if (userIndexMap == null) {
			return false;
		}
		
		// The flag is either an Integer or JSON array text with one entry per extend column.
		// Example: ["1","0"] with extendIndex 1 yields "0", so the amount is unquoted. With an
		// extendIndex of -1, an array flag counts as quoted.
		Object quoted = userIndexMap.get("quoted");
		if (quoted == null) {
			return true;
		} else if (quoted instanceof Integer) {
			return ((Integer)userIndexMap.get("quoted")).intValue() == 0;
		} else {
			if (extendIndex == -1) {
				return false;
			}
			
			JSONArray ja = JSON.parseArray(quoted.toString());
			return ja.getString(extendIndex).equals("0");
		}
	}
	
	/**
	 * A color is returned only when the user's rate expression is non-empty; otherwise the result
	 * is null. getAmountMarkColor covers the opposite case, so at most one of the two gives a
	 * color for a given user.
	 */
	public String getRateMarkColor(Map<String, Object> rowData, UserColName user, String groupId, String colModel) {
		Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
		if (userIndexMap == null) {
			return null;
		}
		
		if (rateOrAmount4Mark(userIndexMap) != CompareType.RATE) {
			return null;
		}
		
		return getUserMarkColor(user, groupId, colModel);
	}
	
	public String getAmountMarkColor(Map<String, Object> rowData, UserColName user, String groupId, String colModel) {
		Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
		if (userIndexMap == null) {
			return null;
		}
		
		if (rateOrAmount4Mark(userIndexMap) != CompareType.AMOUNT) {
			return null;
		}
		
		return getUserMarkColor(user, groupId, colModel);
	}
	
	/**
	 * Returns NONE for "others" rows, item type 10, break-down types, rate types 0, 3, 4 or 5 (a
	 * missing rate type counts as 0), or billitemmode 1. Otherwise it returns AMOUNT for rate type
	 * 6, or for an "item" unit (in any case) with no numeric quantity unless the rate type is 2,
	 * and RATE for everything else. Example: rate type 1, unit "Item" and no qty give AMOUNT. A
	 * rate type that is not integer text throws NumberFormatException.
	 */
	private static CompareType rateOrAmount4MinMax(int reportItemType, Map<String, Object> rowData) {
		boolean breaking = TBQReportItemType.isBreakDown(reportItemType);
		boolean codeType = rowData.get("billitemmode") != null && (Integer)rowData.get("billitemmode")==1;
		Integer rateType = rowData.get("ratetype")==null ? 0 : Integer.valueOf(String.valueOf(rowData.get("ratetype")));
		boolean isItem = rowData.get("unit") !=null && (rowData.get("unit")).toString().equalsIgnoreCase("item");
		boolean noQuotedPriceType = rateType == 0 ||  rateType == 3 || rateType == 4 || rateType == 5;
		boolean others = StaticConsts.isOthers(rowData);
		boolean rate = reportItemType == 10 || breaking || noQuotedPriceType || codeType;
		
		if (others || rate) {
			return CompareType.NONE;
		} else {
			boolean onlyrate = rateType == 2;
			boolean onlyamount = rateType == 6;
			boolean amount = onlyamount || (isItem && isEmptyQty(rowData) && !(onlyrate));
			if (amount) {
				return CompareType.AMOUNT;
			} else {
				return CompareType.RATE;
			}
		}
	}
	
	/**
	 * With qty_extend_key set, the alternating flag means only the expandcolumns entries at
	 * positions 0, 2, 4 and so on are tested. One numeric value among them makes the row
	 * non-empty. Example: values 5, "a", "", "b" give false, because position 0 is numeric.
	 * Without the key, only qty is tested.
	 */
	private static boolean isEmptyQty(Map<String, Object> rowData) {
		AtomicBoolean rowEmpty = new AtomicBoolean(true);
		if (rowData.get("qty_extend_key") != null) {
			AtomicBoolean bo = new AtomicBoolean(true);
			JSONArray eds = (JSONArray)rowData.get("expandcolumns");
			eds.forEach(r -> {
				if (bo.get()) {
					bo.set(false);
					if (DataUtil.isNumeric((((JSONObject)r).get("value")))) {
						rowEmpty.set(false);
					}
				} else {
					bo.set(true);
				}
			});
		} else {
			if (rowData.get("qty") != null && DataUtil.isNumeric(rowData.get("qty"))) {
				rowEmpty.set(false);
			}
		}
		return rowEmpty.get();
	}
	
	/**
	 * Follows rateOrAmount4MinMax with these differences. Types 18 and 19 return RATE at once, and
	 * type 16 rather than 10 forces NONE. Break-down type and billitemmode are not consulted. The
	 * AMOUNT case also needs a row type other than 3, and that type is read only when the earlier
	 * conditions hold.
	 */
	private static CompareType rateOrAmount4UnQuoted(int reportItemType, Map<String, Object> rowData) {
		if (isBreakDownUnQuotedItemType(reportItemType)) {
			return CompareType.RATE;
		}
		
		Integer rateType = rowData.get("ratetype") == null ? 0 : Integer.valueOf(String.valueOf(rowData.get("ratetype")));
		boolean isItem = rowData.get("unit") != null && rowData.get("unit").toString().equalsIgnoreCase("item");
		boolean noQuotedPriceType = rateType == 0 ||  rateType == 3 || rateType == 4 || rateType == 5;
		boolean others =  StaticConsts.isOthers(rowData);
		boolean onlyRate = reportItemType == 16 || noQuotedPriceType ;
		
		if (others || onlyRate) {
			return CompareType.NONE;
		} else {
			boolean onlyrate = rateType == 2;
			boolean onlyamount = rateType == 6;
			boolean amount = onlyamount || (isItem && isEmptyQty(rowData) && !(onlyrate)
					&& Integer.valueOf(String.valueOf(rowData.get("type"))) != 3);
			if (amount) {
				return CompareType.AMOUNT;
			} else {
				return CompareType.RATE;
			}
		}
	}

	/**
	 * Receives one user's sub-map, not the whole row. An empty or missing rate expression means
	 * AMOUNT.
	 */
	private static CompareType rateOrAmount4Mark(Map<String, Object> rowData) {
		boolean isMark = rowData != null && (rowData.get("adjustnetrateexp") != null && !rowData.get("adjustnetrateexp").equals(""));
		if (isMark) {
			return CompareType.RATE;
		} else {
			return CompareType.AMOUNT;
		}
	}
	
	private String getUserMarkColor(UserColName user, String groupId, String colModel) {
		Map<String, String> userMarkData = getUserMarkData(user, groupId);
		return userMarkData.get(colModel);
	}
	
	/**
	 * Returns an empty map when the group or the user is absent. A missing entry therefore yields
	 * a null color rather than an exception.
	 */
	private Map<String, String> getUserMarkData(UserColName user, String groupId) {
		String userId = user.userId;
		Map<String, String> userMarkData = Maps.newHashMap();
		
		Map<String, Map<String, Map<String, String>>> markingData = billMark.markingData;
		if (markingData != null && markingData.containsKey(groupId)) {
			Map<String, Map<String, String>> userMarkDatas = markingData.get(groupId);
			if (userMarkDatas.containsKey(userId)) {
				userMarkData = userMarkDatas.get(userId);
			}
		}
		
		return userMarkData;
	}
	
	private static boolean isBreakDownUnQuotedItemType(int itemType) {
		return itemType == 18
				|| itemType == 19;
	}
	
	private boolean needCheckUnQuoted(int itemType, UserColName user) {
		if (user.index.equals("pte"))
			return false;
		
		return itemType == 7 
				|| itemType == 10
				|| PriceCompare.isBreakDownUnQuotedItemType(itemType);
	}
	
	/**
	 * A null value, "" or "-" counts as unquoted. A number counts as quoted, and so does any other
	 * text.
	 */
	private boolean isBreakDownUnQuoted(Map<String, Object> userIndexMap) {
		Object value = userIndexMap.get("adjustnetrateexp");
		
		if (value == null) {
			return true;
		}
		
		String sValue = value.toString();
		if (DataUtil.isNumeric(sValue)) {
			return false;
		}
		
		return sValue.equals("") || sValue.equals("-");
	}
	private void getValues(CompareType compareType, Map<String, Object> rowData, List<Double> values,
			Map<String, Double> userValues) {
		// Every non-"pte" user gets an entry in userValues, possibly null, while only numbers
		// enter values. getMinMax skips the null entries.
		for (UserColName user : userColumns) {
			if (user.index.equals("pte")) {
				continue;
			}
			Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(user.index);
			Double value = getValue(userIndexMap, compareType);
			
			userValues.put(user.index + "." + "s", value);
			if (value != null) {
				values.add(value);
			}
		}
	}
	
	private List<Set<String>> getMinMax(List<Double> values, Map<String, Double> userValues) {
		List<Set<String>> ret = Lists.newArrayList();
		ret.add(Sets.newHashSet());
		ret.add(Sets.newHashSet());
		
		if (values.isEmpty()) {
			return ret;
		}
		
		Double minValue = Collections.min(values);
		Double maxValue = Collections.max(values);
		// When every numeric value ties, no user is marked as lowest or highest.
		if (minValue.equals(maxValue)) {
			return ret;
		}
		
		for (Map.Entry<String, Double> kv : userValues.entrySet()) {
			if (kv.getValue() == null) {
				continue;
			}
			
			if (minValue.equals(kv.getValue())) {
				ret.get(0).add(kv.getKey());
			}
			
			if (maxValue.equals(kv.getValue())) {
				ret.get(1).add(kv.getKey());
			}
		}
		
		return ret;
	}
	
	private Double getValue(Map<String, Object> userIndexMap, CompareType compareType) {
		switch (compareType) {
		case RATE:
			return getRateValue(userIndexMap);
		case AMOUNT:
			return getAmountValue(userIndexMap);
		case NONE:
			return null;
		default:
			return null;
		}
	}
	
	private Double getRateValue(Map<String, Object> userIndexMap) {
		return getDouble(userIndexMap, "adjustnetrateexp");
	}
	
	private Double getAmountValue(Map<String, Object> userIndexMap) {
		// Without amount extend columns, the plain net amount is used. With them, the per-extend
		// amounts are summed, skipping any that are missing or non-numeric. Example: e1 holding
		// 100 and e2 holding nothing give 100. If every extend amount is missing, the result is
		// null.
		if (headerData.getAmountExtendColumns().isEmpty()) {
			return getDouble(userIndexMap, "adjustnetamount");
		} else {
			Double value = null;
			
			for (HeaderData.ExtendColumn ec : headerData.getAmountExtendColumns()) {
				Double v = getDouble(userIndexMap, "adjustnetamount_" + ec.getExtendId());
				value = added(value, v);
			}
			
			return value;
		}
	}
	
	/**
	 * Acts as a null-tolerant sum: it returns null only when both inputs are null.
	 */
	private Double added(Double v1, Double v2) {
		if (v1 == null && v2 == null)
			return null;
		else if (v1 == null)
			return v2;
		else if (v2 == null)
			return v1;
		
		return v1 + v2;
	}
	
	/**
	 * A null map, a null value or non-numeric text each give null, which leaves that user out of
	 * the ranking.
	 */
	private Double getDouble(Map<String, Object> data, String key) {
		if (data == null) {
			return null;
		}
		
		Object value = data.get(key);
		if (value == null) {
			return null;
		}

		String sValue = value.toString();
		if (DataUtil.isNumeric(sValue)) {
			return Double.parseDouble(sValue);
		} else {
			return null;
		}
	}
}

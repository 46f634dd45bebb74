/*
 * Expands one breakdown row into a list of row maps, one per breakdown line. The lines are parsed
 * as JSON from the row's "description" value. Each bidder's lines come from "adjustbreakdown" in
 * that bidder's nested map, and bidder line i supplies the bidder's rate expression for output row
 * i.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.util.ObjectDeepCopy;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.dto.Itembreakdown;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class BreakdownItemBuilder {
	
	private BreakdownItemBuilder() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * 将每个分解项转换成一个普通的清单项, Description分成了五项, RATE单独体现
	 * TOTAL
	 * Desc   qty    unit    percent    rate    amount
	 * bd1     
	 * bd2
	 * bd3	 
	 */
	public static List<Map<String, Object>> getItems(Map<String, Object> rowData, List<UserColName> userColumns) {
		List<Map<String, Object>> items = Lists.newArrayList();
		List<Itembreakdown> bditems = getBreakdownItems(rowData.get("description"));
		Map<String, List<Itembreakdown>> bduseritems = getUsersBreakdownItems(rowData, userColumns);
		int count = bditems.size();
		for (int i = 0;i < count;i++) {
			// Each output row starts from ObjectDeepCopy.clone of the source row and then gets its
			// own type and breakdown fields.
			Map<String, Object> item = ObjectDeepCopy.clone(rowData);
			Itembreakdown bditem = bditems.get(i);
			// The first line gets 17, the last 19 and any others 18. A single line gets 17 because
			// the first check wins; two lines get 17 and 19.
			if (i == 0) {
				item.put("reportitemtype", 17);
			} else if (i == count - 1) {
				item.put("reportitemtype", 19);
			} else {
				item.put("reportitemtype", 18);
			}
			// The five breakdown parts fill the bd.desc.1 to bd.desc.5 columns that
			// BillItemPage2Builder inserts after description.
			item.put("bd.desc.1", bditem.item); // bd.desc.n 五个分解属性
			item.put("bd.desc.2", bditem.description);
			item.put("bd.desc.3", bditem.percentageExpr);
			item.put("bd.desc.4", bditem.unit);
			item.put("bd.desc.5", bditem.rateExpr);
			setUsersRate(item, bduseritems, userColumns, i);
			items.add(item);
		}
		return items;
	}
	
	private static void setUsersRate(Map<String, Object> rowData, Map<String, List<Itembreakdown>> bduseritems, List<UserColName> userColumns, int index) {
		for (UserColName user : userColumns) {
			Map<String, Object> userIndexMap = (Map<String, Object>)rowData.get(user.index);
			List<Itembreakdown> userbditems = bduseritems.get(user.index);
			// A bidder with fewer lines than the description list leaves adjustnetrateexp as
			// cloned on the later rows.
			Itembreakdown userbditem = index < userbditems.size() ? userbditems.get(index) : null;
			if (userbditem != null) {
				userIndexMap.put("adjustnetrateexp", userbditem.rateExpr);
			}
		}
	}
	
	private static Map<String, List<Itembreakdown>> getUsersBreakdownItems(Map<String, Object> rowData, List<UserColName> userColumns) {
		Map<String, List<Itembreakdown>> lists = Maps.newHashMap();
		for (UserColName user : userColumns) {
			Map<String, Object> userIndexMap = (Map<String, Object>)rowData.get(user.index);
			// Lists are keyed by user index. A missing "adjustbreakdown" gives an empty list, but
			// the user's nested map itself must be present.
			lists.put(user.index, getUserBreakdownItems(userIndexMap.get("adjustbreakdown")));
		}
		return lists;
	}

	private static List<Itembreakdown> getBreakdownItems(Object data) {
		// No description means no lines, so getItems returns an empty list.
		if (data == null) 
			return Lists.newArrayList();
		return JSON.parseArray(data.toString(), Itembreakdown.class);
	}
	
	/**
	 * 用户的分解数据已是 Itembreakdown 列表, 直接转换
	 */
	@SuppressWarnings("unchecked")
	private static List<Itembreakdown> getUserBreakdownItems(Object data) {
		if (data == null)
			return Lists.newArrayList();
		// Cast as is, with no parsing and no check of the element types.
		return (List<Itembreakdown>)data;
	}
}

package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.SubProjectTreeIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.impl.TenderAccuracyService.AccuracyTool;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {
	private final SecurityService securityService;
	private final FileCacheServiceTool fileCacheServiceTool;

	private void dealDataLeveltTrees(
			Map<Integer, List<DataLevelTree>> dataLevelTrees,
			Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable,
			DataLevelTree dataLevelTree,
			Map<Integer, DataLevelTree> dataLevelIdMap,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
			final List<DataLevelTree> resultDataLevelTreeList) {
		User subConUser = securityService.getCurrentUser();

		resultDataLevelTreeList.add(dataLevelTree);
		if (dataLevelTree.t == 1) {
			Quoted_Billitem4tbq billitem = billitemMap.get(dataLevelTree.rId);
			if (billitem != null) {
				dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForQuote(billitem);
				if (billItemOthersTable.containsRow(billitem.getBillitemid())) {
					final AtomicInteger index = new AtomicInteger(Integer.valueOf(dataLevelTree.id));
					Map<String, List<Quoted_Billitem4tbq>> rows = billItemOthersTable
							.row(billitem.getBillitemid());
					if (rows.containsKey(subConUser.getUserid())) {
						List<Quoted_Billitem4tbq> subConUserOthers = rows.get(subConUser.getUserid());
						if (subConUserOthers != null) {
							subConUserOthers.forEach(subConUserOther -> dealOthers(index, subConUserOther, resultDataLevelTreeList,
									dataLevelTrees, dataLevelIdMap, dataLevelTree,
									billItemDataLevelTreeTable));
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

	public void dealOthers(AtomicInteger index,
			final Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
			Quoted_Billitem4tbq billitemOthers,
			final List<DataLevelTree> resultDataLevelTreeList,
			final Map<Integer, List<DataLevelTree>> dataLevelTrees,
			final Map<Integer, DataLevelTree> dataLevelIdMap,
			final List<User> users, Quoted_Adopt4tbq ado, DataLevelTree p,
			Map<Integer, String> elementNames,
			final Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable
			) {
		DataLevelTree dataLevelTree = new DataLevelTree(
				Integer.valueOf(index.incrementAndGet()), Integer.valueOf(p.id),
				p.getNextLevel(), null);
		resultDataLevelTreeList.add(dataLevelTree);
		p.isLeaf = false;

		dataLevelTree.rId = billitemOthers.getBillitemid();
		dataLevelTree.t = 2;

		dataLevelTree.rowData = fileCacheServiceTool.changeBillitemToMapForEvaluation(billitemOthers, users, detailTreeTable, ado,
						elementNames);
		billItemDataLevelTreeTable.put(dataLevelTree.rId, dataLevelTree.t, dataLevelTree);
		List<DataLevelTree> lValue = dataLevelTrees.get(dataLevelTree.l);
		if (lValue == null) {
			lValue = Lists.newArrayList();
			dataLevelTrees.put(dataLevelTree.l, lValue);
		}
		lValue.add(dataLevelTree);
		dataLevelIdMap.put(Integer.valueOf(dataLevelTree.id), dataLevelTree);
	}
	public void dealOthers(AtomicInteger index,
			Quoted_Billitem4tbq billitemOthers,
			final List<DataLevelTree> resultDataLevelTreeList,
			final Map<Integer, List<DataLevelTree>> dataLevelTrees,
			final Map<Integer, DataLevelTree> dataLevelIdMap, DataLevelTree p,
			final Table<Integer, Integer, DataLevelTree> billItemDataLevelTreeTable
			) {
		DataLevelTree dataLevelTree = new DataLevelTree(
				Integer.valueOf(index.incrementAndGet()), Integer.valueOf(p.id),
				p.getNextLevel(), null);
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

	private void dealRateItem(Byte ptype, Byte ppricetype, Set<String> needClaerZero, List<User> users, DataLevelTree p,
							  DataLevelTree value) {

		p.rowData.put("childIsRate", 3);
		if (ppricetype == 5 || ppricetype == 6 || ppricetype == 3) {
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("pte")).remove("adjustnetamount");

			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetrate");
			((Map<String, Object>) value.rowData.get("adopted")).remove("adjustnetamount");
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
		if (ppricetype != null&&ppricetype==4) {
			((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
					((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
	}

	private void sumAdjustnetrate(List<User> users, DataLevelTree p, DataLevelTree value, AccuracyTool accuracy) {

		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "adopted", "adjustnetrate", accuracy);
		fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, "pte", "adjustnetrate", accuracy);
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			Integer quoted = (Integer) ((Map<String, Object>) value.rowData.get(userIndex)).get("quoted");
			if (quoted != null && quoted == 1)
				((Map<String, Object>) p.rowData.get(userIndex)).put("quoted", 1);
			fileCacheServiceTool.sumAdjustnetrate(p.rowData, value.rowData, userIndex, "adjustnetrate", accuracy);
			userIndex = fileCacheServiceTool.driver(userIndex);
		}

	}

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

	private void setEvaluationBreakDown(List<UserColName> userColumns, PageTreeData p, PageTreeData value) {
		p.rowData.put("linkBreakdownId", value.id);
		if (userColumns != null) {
			for (UserColName userColName : userColumns) {
				setTenderBreakDown(userColName.index, p, value);
			}
		} else {
			setTenderBreakDown(p, value);
		}
	}

	private void setBreakDown(List<User> users, DataLevelTree p, DataLevelTree value) {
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

	private void setBreakDown(String key, DataLevelTree p, DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (((Map<String, Object>) (value.rowData.get(key)))
				.get("adjustbreakdown"));
		if (breakdown != null) {
			com.gardevik.etender.service.core.dto.Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				((Map<String, Object>) p.rowData.get(key)).put("adjustnetrate",
						itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	private void setTenderBreakDown(String key, PageTreeData p, PageTreeData value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (((Map<String, Object>) (value.rowData.get(key)))
				.get("adjustbreakdown"));
		List<Integer> quoted = (List<Integer>) (((Map<String, Object>) (value.rowData.get(key))).get("quoted"));
		if (breakdown != null) {
			Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				((Map<String, Object>) p.rowData.get(key)).put("adjustnetrate",
						itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
				if (quoted != null&&quoted.size()>0&&quoted.get(quoted.size()-1) == 1)
					((Map<String, Object>) p.rowData.get(key)).put("quoted", 1);
				else
					((Map<String, Object>) p.rowData.get(key)).put("quoted", 0);

			}
		}
	}

	private void setBreakDown(DataLevelTree p, DataLevelTree value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (value.rowData.get("description"));
		if (breakdown != null) {
			Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	private void setTenderBreakDown(PageTreeData p, PageTreeData value) {
		List<Itembreakdown> breakdown = (List<Itembreakdown>) (value.rowData.get("description"));
		if (breakdown != null) {
			com.gardevik.etender.service.core.dto.Itembreakdown itembreakdown = (breakdown.get(breakdown.size() - 1));
			if (itembreakdown != null) {
				p.rowData.put("adjustnetrate", itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null);
			}
		}
	}

	private void dealAddendumTag(Byte type, Byte ptype, Set<Integer> elementAddendumflags, List<User> users, DataLevelTree p,
								 DataLevelTree value, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
		if (billItemChangeIds.contains(value.rId)) {
			if (type != null && type == 3 && ptype != null && ptype == 2)
				p.rowData.put("IsAddendum", true);
			else
				value.rowData.put("IsAddendum", true);
			p.rowData.put("IsMayAddendum", true);
		}
		if (type != null && type == 2 && deleteBillItemIds.contains(value.rId))
			value.rowData.put("IsAddendum", true);
		if (value.rowData.containsKey("IsMayAddendum")
				|| deleteElementIds.contains(value.rId)) {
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

	private void dealSubBilitem(Byte type, Byte ptype, Set<String> needClaerZero, DataLevelTree p, DataLevelTree value,
								List<User> users) {
		if (type != null && type == 2 && ptype != null && ptype == 2&& !needClaerZero.contains(p.id)) {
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

	private void dealSumAdjustamount(Integer childIsRate, AccuracyTool accuracy, Byte type, Byte ptype,
			Set<String> needClaerZero, DataLevelTree p,
			DataLevelTree value, List<User> users) {
		if (ptype != null && (ptype == 1 || ptype == 4)) {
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
		Byte pricetype = (Byte) value.rowData.get("pricetype");

		if ((childIsRate==null||childIsRate==3)&&type != null && (type == 1 || type == 2) && pricetype != null) {
			if (pricetype == 4)
				((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetrate",
						((Map<String, Object>) value.rowData.get("pte")).get("adjustnetrate"));
		}
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "pte", "adjustnetamount");
		if ((childIsRate==null||childIsRate==3)&&type != null && (type == 1 || type == 2) && pricetype != null) {
			if (pricetype == 3)
				((Map<String, Object>) value.rowData.get("adopted")).put("adjustnetamount",
						((Map<String, Object>) value.rowData.get("pte")).get("adjustnetamount"));
		}
		fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, "adopted", "adjustnetamount");
		String userIndex = "A";
		for (int i = 0; i < users.size(); i++) {
			fileCacheServiceTool.sumAdjustamount(p.rowData, value.rowData, accuracy, userIndex, "adjustnetamount");
			userIndex = fileCacheServiceTool.driver(userIndex);
		}

	}

	private void dealFixedPrice(Byte pricetype, Byte ppricetype, Byte type, DataLevelTree value, List<User> users) {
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

	private void dealAddendumTags(Set<Integer> elementAddendumflags,
			List<DataLevelTree> dataLevelTreeList, ElementTree elementTree) {
		if (elementAddendumflags.size() > 0) {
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

	private void dealBreakDown(DataLevelTree p, DataLevelTree value, List<User> users, Byte ptype, AtomicReference<DataLevelTree> breakDownDataLevelTree) {
		if (ptype != null && ptype == 1) {
			breakDownDataLevelTree.set(value);
		} else if (ptype != null && ptype == 2) {
			p.rowData.put("childIsRate", 9);
			setBreakDown(users, p, value);
		}
	}

}

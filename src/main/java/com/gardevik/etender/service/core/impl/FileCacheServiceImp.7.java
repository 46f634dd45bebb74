package com.gardevik.etender.service.core.impl;
import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FileCacheServiceImp implements FileCacheService {
	private final FileCacheServiceTool fileCacheServiceTool;

	public class MarkNoQuoed {
		boolean hasNumberFlag = false;
		boolean hasNullFlag = false;

		// 非纯数字的值是否都相等，相等才取
		boolean symbolEqualFlag = true;
		// 用来标识最后一个非数字的值，如果都相等，那么取出他
		String lastChildValue = null;
	}

	private void initRateItemParentForEval(FileCache.TenderTableData tableData,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
		Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
		if (null == rateItemMapData) {
			return;
		}
		Set<String> pIdSet = rateItemMapData.keySet();
		// Map<String, Set<String>>中的Key是上级工料机的主键
		for (String pId : pIdSet) {
			Set<String> cIdSet = rateItemMapData.get(pId);
			Map<String, MarkNoQuoed> userMarks = new HashMap<>();
			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks
						.get(tableData.userColumns.get(i).index);
				if (mark == null) {
					mark = new MarkNoQuoed();
					userMarks.put(tableData.userColumns.get(i).index, mark);
				}
				for (String cId : cIdSet) {
					TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer
							.valueOf(cId));
					String cRate = (String) ((Map) cPageTreeData.rowData
							.get(tableData.userColumns.get(i).index))
							.get("adjustnetrate");
					if (mark.lastChildValue == null)
						mark.lastChildValue = cRate;
					if (DataUtil.isNumeric(cRate)) {
						mark.hasNumberFlag = true;
						break;
					} else if (StringUtils.isEmpty(cRate)) {
						mark.hasNullFlag = true;
						continue;
					} else {
						// 某一列有字符串时，我们找他本级是否都是字符串，如果都相等那么本级这一列可以取一样的，否则本级这一列用字符串“-”代替
						((Map) cPageTreeData.rowData
								.get(tableData.userColumns.get(i).index))
								.put("quoted", 1);
						mark.symbolEqualFlag = mark.symbolEqualFlag
								&& cRate.equals(mark.lastChildValue);
						mark.lastChildValue = cRate;
					}
				}
			}
			// 子级都没有数字时，给上级填入相同的文字或“-”
			for (int i = 0; i < tableData.userColumns.size(); i++) {
				MarkNoQuoed mark = userMarks
						.get(tableData.userColumns.get(i).index);
				if (!mark.hasNumberFlag) {
					// 运行到现在说明只有字符串的情况，包含空
					String symbolTmp = mark.symbolEqualFlag ? mark.lastChildValue
							: "-";
					TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap
							.get(Integer.valueOf(pId));
					if (mark.hasNullFlag)
					{
						symbolTmp = null; // 子节点有空值，那么父级也是null
					} else
					{
						((Map) pPageTreeData.rowData
								.get(tableData.userColumns.get(i).index))
								.put("quoted", 1);
					}
					((Map) pPageTreeData.rowData
							.get(tableData.userColumns.get(i).index)).put(
							"adjustnetrate", symbolTmp);
					((Map) pPageTreeData.rowData
							.get(tableData.userColumns.get(i).index)).put(
							"adjustnetrateexp", symbolTmp);
					allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
				}
			}
		}
	}

	private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
		// 预先放入100个空位
		List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
		for (int i = 0; i < 100; i++)
			breakDowns.add(null);
		return breakDowns;
	}

	private void loopEvaluationElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
		if (elementTree.isPage) {
			dealEvaluationBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, breakDowns, userColumns);
		} else if (elementTree.children != null) {
			elementTree.children.forEach(child -> {
				loopEvaluationElementTree(child, tableData, billitemMap,
						pageTreeDataMap, breakDowns, userColumns);
			});
		}
	}

	private void loopTenderElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			List<TenderProjectPageIndex.PageTreeData> breakDowns) {
		if (elementTree.isPage) {
			dealTenderBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, breakDowns);
		} else if (elementTree.children != null) {
			elementTree.children.forEach(child -> {
				loopTenderElementTree(child, tableData, billitemMap,
						pageTreeDataMap, breakDowns);
			});
		}
	}

	private void loopTenderSumElementTree(TenderProjectPageIndex.ElementTree elementTree,
			FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId) {
		if (elementTree.isPage) {
			dealTenderSumBillItem(elementTree, tableData, billitemMap,
					pageTreeDataMap, allPageTreeDataMap, accuracy,
					billItemChangeIds, deleteElementIds, deleteBillItemIds,
					elementAddendumflags, lastPageId);
		} else if (elementTree.children != null) {
			for (int i = elementTree.children.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
				// 子节点倒序递归
				loopTenderSumElementTree(child, tableData, billitemMap,
						pageTreeDataMap, allPageTreeDataMap, accuracy,
						billItemChangeIds, deleteElementIds, deleteBillItemIds,
						elementAddendumflags, lastPageId);
			}
		}
	}

	private void loopEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree,
			TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId,
			Set<Integer> idExist) {
		if (elementTree.isPage) {
			dealEvaluationSumElementTree(rootElementTree, elementTree,
					tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap,
					accuracy, billItemChangeIds, deleteElementIds,
					deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
		} else if (elementTree.children != null) {
			for (int i = elementTree.children.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
				if (child != null) {// rootElementTree随递归一路传下去
					loopEvaluationSumElementTree(rootElementTree, child,
							tableData, billitemMap, pageTreeDataMap,
							allPageTreeDataMap, accuracy, billItemChangeIds,
							deleteElementIds, deleteBillItemIds,
							elementAddendumflags, lastPageId, idExist);
				}
			}
		}
	}

	private void dealEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree,
			TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
			Map<Integer, Quoted_Billitem4tbq> billitemMap,
			Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
			TenderAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
			Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
			Set<Integer> elementAddendumflags, AtomicInteger lastPageId,
			Set<Integer> idExist) {
		TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String
				.valueOf(elementTree.id));
		if (pageData != null && pageData.pageDatas != null)
			for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
				TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
				Quoted_Billitem4tbq valueBillitem = billitemMap
						.get(pageTreeData.rId);
				boolean isExtend = pageTreeData.rowData
						.containsKey("isExtend");
				if (valueBillitem != null) {
					TenderProjectPageIndex.PageTreeData p;
					boolean isRate = false;
					Object qty = pageTreeData.rowData.get("qty");
					// 先按同一页查找上级条目
					p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
							pageTreeData.pageId);
					if (p == null) {
						Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap
								.row(valueBillitem.getTbqpbillitemid());
						if (pages != null && pages.size() > 0) {
							// 按顺序对应
							ArrayList<Integer> sort = Lists.newArrayList(pages
									.keySet());
							Collections.sort(sort);
							p = pages.get(sort.get(pageData.pageNum));
						} else
							p = pageTreeDataMap.get(
									valueBillitem.getTbqpbillitemid(),
									lastPageId.get());
					}
					if (pageTreeData.linkContinueId != null)
						lastPageId.set(pageTreeData.pageId);
					Byte type = (Byte) pageTreeData.rowData.get("type");
					if (p != null) {
						// 如果 == 2 说明上级是工料机
						Byte ptype = (Byte) p.rowData.get("type");
						if (ptype != null && ptype == 2) {
							pageTreeData.linkSumId = p.id;
							if (type != null && type == 3) {
								// 记录上级 p.id 对应的下级 pageTreeData.id
								if (java.util.Objects.isNull(tableData.rateItemMap
										.get(p.id.toString()))) {
									Set<String> ids = new HashSet<>();
									tableData.rateItemMap.put(p.id.toString(),
											ids);
								}
								tableData.rateItemMap.get(p.id.toString()).add(
										pageTreeData.id.toString());
								qty = p.rowData.get("qty");
								isRate = true;
								// 这里是工料机，在求和过程中 发现如果记录id不存在则新增，否则累加 ！
								TenderProjectPageIndex.PageTreeData pData = p;
								boolean idIsExist = true;
								if (!idExist.contains(pData.id)) {
									idIsExist = false;
									idExist.add(pData.id);
								}
								final boolean finalIdIsExist = idIsExist;
								tableData.userColumns
										.forEach(userColumn -> {
											fileCacheServiceTool
													.sumAdjustnetrate(
															pData.rowData,
															pageTreeData.rowData,
															userColumn.index,
															"adjustnetrate",
															finalIdIsExist,
															accuracy);
											Integer quoted = (Integer) ((Map) pageTreeData.rowData
													.get(userColumn.index))
													.get("quoted");
											if (quoted != null && quoted == 1)
												((Map) pData.rowData
														.get(userColumn.index))
														.put("quoted",
																1);
										});
							}
						}
					}
					Byte pricetype = (Byte) pageTreeData.rowData
							.get("pricetype");
					boolean isPrime = false;
					if (pricetype != null && pricetype == 7) {// 固定金额费用，prime变量用来表示其是否是固定金额费用
						isPrime = true;
					}
					dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);
					// 非工料机条目，向上汇总
					if (!isRate && type != null) {
						if (p == null) {
							p = allPageTreeDataMap.get(pageTreeData.linkSumId);
						}
						final TenderProjectPageIndex.PageTreeData pData = p;
						Map<String, Object> pteRowData = (Map) pageTreeData.rowData
								.get("pte");
						JSONArray amountJSONArray = (JSONArray) pteRowData
								.get("amount_extend_key");
						final Object finalQty = qty;
						tableData.userColumns
								.forEach(userColumn -> {
									JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData
											.get("qty_extend_key");
									Map<String, Object> rowData = (Map) pageTreeData.rowData
											.get(userColumn.index);
									if (amountJSONArray != null
											&& amountJSONArray.size() > 0) {
										rowData.put("amount_extend_key",
												amountJSONArray);
									}
									if (rootElementTree.fixedPriceSourceAmount == null)
										rootElementTree.fixedPriceSourceAmount = Maps
												.newHashMap();
									Integer isSubItem = (Integer) pageTreeData.rowData
											.get("isSubItem");
									if (!rootElementTree.fixedPriceSourceAmount
											.containsKey(userColumn.index))
										rootElementTree.fixedPriceSourceAmount
												.put(userColumn.index,
														Maps.newHashMap());
									if (pricetype != null && pricetype == 7) {
										// 固定金额费用，引用对应的固定金额控制项目
										Map<String, Object> linkpaDataRowData = null;
										if (pageTreeData.rowData
												.containsKey("linkpaId")) {
											int linkpaId = (Integer) pageTreeData.rowData
													.get("linkpaId");
											TenderProjectPageIndex.PageTreeData linkpaData = allPageTreeDataMap
													.get(linkpaId);
											if (linkpaData != null) {
												linkpaDataRowData = (Map) linkpaData.rowData
														.get(userColumn.index);
												if (linkpaDataRowData == null) {
													linkpaDataRowData = Maps
															.newHashMap();
													linkpaData.rowData
															.put(userColumn.index,
																	linkpaDataRowData);
												}
											}
										} else {
											linkpaDataRowData = Maps
													.newHashMap();
										}
										// 父级
										if (pData != null) {
											Map<String, Object> pRowData = (Map) pData.rowData
													.get(userColumn.index);
											if (pRowData == null) {
												pRowData = Maps.newHashMap();
												pData.rowData.put(
														userColumn.index,
														pRowData);
											}
											if (amountJSONArray != null) {
												if (!pRowData
														.containsKey("amount_extend_key"))
													pRowData.put(
															"amount_extend_key",
															amountJSONArray);
											}

											fileCacheServiceTool
													.sumEvaluationPABase(
															pRowData,
															rowData,
															linkpaDataRowData,
															"adjustnetamount",
															accuracy, isExtend);
										} else
										{
											fileCacheServiceTool
													.sumEvaluationPABase(
															null,
															rowData,
															linkpaDataRowData,
															"adjustnetamount",
															accuracy, isExtend);

										}

									} else if (pData != null) {
										Map<String, Object> pRowData = (Map) pData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											pData.rowData.put(userColumn.index,
													pRowData);
										}
										if (amountJSONArray != null) {
											if (!pRowData
													.containsKey("amount_extend_key"))
												pRowData.put(
														"amount_extend_key",
														amountJSONArray);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamountBase(
														(Map) rootElementTree.fixedPriceSourceAmount
																.get(userColumn.index),
														pRowData,
														rowData,
														pageTreeData.rowData,
														accuracy,
														"adjustnetamount",
														isExtend,
														finalQty,
														qtyJSONArray,
														pricetype, isSubItem);
									} else
									{
										fileCacheServiceTool
												.sumEvaluationAdjustamountBase(
														(Map) rootElementTree.fixedPriceSourceAmount
																.get(userColumn.index),
														null,
														rowData,
														pageTreeData.rowData,
														accuracy,
														"adjustnetamount",
														isExtend,
														finalQty,
														qtyJSONArray,
														pricetype, isSubItem);
									}
								});

						Byte ptype = p != null ? (Byte) p.rowData
								.get("type") : null;
						if (ptype != null
								&& ptype != 1 && ptype != 4) {// 上级类型不是1、4时，把本条金额加到上级
							tableData.userColumns
									.forEach(userColumn -> {
										Map<String, Object> rowData = (Map) pageTreeData.rowData
												.get(userColumn.index);
										Map<String, Object> pRowData = (Map) pData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											pData.rowData.put(userColumn.index,
													pRowData);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamount(
														pRowData,
														rowData,
														accuracy,
														"adjustnetamount",
														isExtend);
									});
						}
						final TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap
								.get(pageTreeData.collectionId);
						if (linkCollectionIdTreeData != null) {
							tableData.userColumns
									.forEach(userColumn -> {
										Map<String, Object> rowData = (Map) pageTreeData.rowData
												.get(userColumn.index);
										Map<String, Object> pRowData = (Map) linkCollectionIdTreeData.rowData
												.get(userColumn.index);
										if (pRowData == null) {
											pRowData = Maps.newHashMap();
											linkCollectionIdTreeData.rowData
													.put(userColumn.index,
															pRowData);
										}
										fileCacheServiceTool
												.sumEvaluationAdjustamount(
														pRowData,
														rowData,
														accuracy,
														"adjustnetamount",
														isExtend);
									});
						}
						int lastId = 0;
						AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(
								pageTreeData);
						// 遍历父节点，逐级累加到每一个上级节点
						while (p != null && p.id != lastId) {
							lastId = p.id;
							ptype = (Byte) p.rowData.get("type");
							if (ptype != null
									&& ptype != 1 && ptype != 4 || ptype == null) {
								p = dealEvaluationLoopSum(tableData, p,
										pageTreeDataRef, allPageTreeDataMap,
										isExtend, accuracy);
							} else
							{
								p = allPageTreeDataMap.get(pageTreeData.linkSumId);
							}
							if (p != null && p.ispreamble) {
								for (UserColName userColumn : tableData.userColumns) {
									Map<String, Object> pRowData = (Map) p.rowData
											.get(userColumn.index);
									if (pRowData == null) {
										pRowData = Maps.newHashMap();
										p.rowData.put(userColumn.index,
												pRowData);
									}
									pRowData.put(
											"adjustnetamount",
											"-");
									p.rowData.put("linkpage",
											"-");
									p.linkSumId = 0;
									pageTreeData.linkSumId = 0;
								}
								p = null;
							}
						}
					}
				}
			}
	}

	/**
	 * 把金额累加到上级，并找出下一个要处理的上级
	 * 
	 * @return 下一个上级 pageTreeData
	 */
	private TenderProjectPageIndex.PageTreeData dealEvaluationLoopSum(FileCache.TenderTableData tableData,
			TenderProjectPageIndex.PageTreeData p, AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
			Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend,
			TenderAccuracyService.AccuracyTool accuracy) {

		if (p.reportBusinessType == 2) {
			boolean isTownHouseSumId = (p.rowData
					.containsKey("isTownHouseSumId")) ? true : false;
			dealEvaluationTownHource(tableData, p, pageTreeData,
					allPageTreeDataMap, isExtend, accuracy, isTownHouseSumId);
			if (isTownHouseSumId) {
				p = allPageTreeDataMap.get(p.linkSumId);
			} else {
				int linkTownHouseSumId = (int) p.rowData
						.get("linkTownHouseSumId");
				p = allPageTreeDataMap.get(linkTownHouseSumId);
			}
		} else {
			dealEvaluationSumDefault(tableData, p, pageTreeData.get(),
					allPageTreeDataMap, isExtend, accuracy);
			p = allPageTreeDataMap.get(p.linkSumId);
		}
		return p;
	}

}

package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {
    private final FileCacheServiceTool fileCacheServiceTool;

    private void dealTenderHouseTown(TenderProjectPageIndex.PageTreeData p,
                                     AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
                                     Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy, boolean isTownHouseSumId) {
        if (isTownHouseSumId) {
            int linkTownHouseQtyId = ((int) p.rowData.get("linkTownHouseQtyId"));
            TenderProjectPageIndex.PageTreeData linkQtyTreeData = allPageTreeDataMap.get(linkTownHouseQtyId);
            Object linkFinalTownHouseSumId = p.rowData.get("linkFinalTownHouseSumId");
            TenderProjectPageIndex.PageTreeData linkFinalTownHouseSum = null;
            if (linkFinalTownHouseSumId != null) {
                linkFinalTownHouseSum = allPageTreeDataMap
                        .get(linkFinalTownHouseSumId);
            }
            fileCacheServiceTool.sumTenderAdjustamount(linkFinalTownHouseSum != null ? linkFinalTownHouseSum.rowData : null,
                    linkQtyTreeData.rowData, p.rowData,
                    pageTreeData, accuracy, "adjustnetamount", isExtend);
        } else {
            dealTenderDefault(p, pageTreeData.get(), allPageTreeDataMap, isExtend, accuracy);
        }
    }


    private void dealTenderDefault(TenderProjectPageIndex.PageTreeData p,
                                   TenderProjectPageIndex.PageTreeData pageTreeData,
                                   Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, boolean isExtend, TenderAccuracyService.AccuracyTool accuracy) {
        // 投标汇总信息.adjustnetamount = 原表行.adjustnetamount
        fileCacheServiceTool.sumTenderAdjustamount(p.rowData, pageTreeData.rowData,
                accuracy, "adjustnetamount", isExtend);
        // 投标汇总信息.adjustnetamount = 源表.linkNode.tbqpbillsubitemid.adjustnetamount
        TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap
                .get(p.collectionId);
        if (linkCollectionIdTreeData != null) {
            // 投标汇总信息.adjustnetamount = 投标汇总信息.adjustnetamount +
            // 源表.linkNode.tbqpbillsubitemid.adjustnetamount
            fileCacheServiceTool.sumTenderAdjustamount(linkCollectionIdTreeData.rowData,
                    pageTreeData.rowData, accuracy, "adjustnetamount", isExtend);
        }
    }

    private void dealEvaluationBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                        Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
                                        List<TenderProjectPageIndex.PageTreeData> breakDowns, List<UserColName> userColumns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
                            pageTreeData.pageId);
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");
                    if (p != null) {
                    	Byte ptype = (Byte) p.rowData.get("type");
                        if (type != null && type == 9) {
                            // 拆分项
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, ptype, breakDowns, pageData.pageNum);
                        } else if (ptype != null && ptype == 2) {
                            // 父节点是子项
                            // 子项符合率
                            p.rowData.put("childIsRate", 2);
                            p.rowData.remove("linkBreakdownId");
                            pageTreeData.rowData.put("isSubItem", 2);
                        }
                        if (ptype != null && ptype == 2) {// 子项符合率=2的情况，清空单价.
                            if (type != null && type == 3) {
                                p.rowData.put("adjustnetrate", null);
                                p.rowData.put("childIsRate", 3);
                                pageTreeData.rowData.put("isSubItem", 3);
                            }
                        }
                    } else {
                        if (type != null && type == 9) {
                            // 拆分项
                            dealEvaluationBreakDown(p, pageTreeData, userColumns, null, breakDowns, pageData.pageNum);
                        }
                    }
                    if (pricetype != null && (pricetype == 2 || pricetype == 1)) {
                        dealHeadingEvaluationBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, userColumns, childIsRate);
                    }
                }
            });
        }
    }

    private void dealTenderBillItem(TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData,
                                    Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                    Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap,
                                    List<TenderProjectPageIndex.PageTreeData> breakDowns) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData != null) {
            pageData.pageDatas.forEach(pageTreeData -> {
                Quoted_Billitem4tbq valueBillitem = billitemMap.get(pageTreeData.rId);
                if (valueBillitem != null) {
                    TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(),
                            pageTreeData.pageId);
                    Byte type = (Byte) pageTreeData.rowData.get("type");
                    Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                    Integer childIsRate = (Integer) pageTreeData.rowData.get("childIsRate");
                    if (p != null) {
                        Byte ptype = (Byte) p.rowData.get("type");
                        if (null != type && type == 9) {
                            // 拆分项
                            dealTenderBreakDown(p, pageTreeData, null, ptype, breakDowns, pageData.pageNum, tableData);
                        } else if (ptype != null && ptype == 2 && type != null && type != 4) {
                            // 父节点是子项
                            // 子项符合率
                            p.rowData.put("childIsRate", 2);
                            p.rowData.remove("linkBreakdownId");
                        }
                        if (ptype != null && ptype == 2 && type != null && type == 3) {// 子项符合率=2的情况，清空单价.
                            if (DataUtil.isNumeric(p.rowData.get("adjustnetrate"))) {
                                p.rowData.put("adjustnetrate", null);
                            }
                        }
                    } else {
                        if (null != type && type == 9) {
                            // 拆分项
                            dealTenderBreakDown(p, pageTreeData, null, null, breakDowns, pageData.pageNum, tableData);
                        }
                    }
                    if (pricetype != null && (pricetype == 2 || pricetype == 1)) {
                        dealHeadingTenderBreakDown(breakDowns, pageData.pageNum, type, pageTreeData, null, childIsRate, pricetype, tableData);
                    }
                }
            });
        }
    }

    private void elementTenderTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                        List<Integer> pageIds) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            pageIds.add(elementTree.id);
            if (elementTree.children != null) {
                elementTree.children.forEach(child -> {
                    elementTenderTreeToMap(child, elementTreeMap, pageIds);
                });
            }
        }
    }

    private void elementEvaluationTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                            Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                            Map<Integer, Set<Integer>> elementTreeMapTbale) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            if (elementTree.isPage && elementTreeMap.containsKey(elementTree.pid)) {
                TenderProjectPageIndex.ElementTree temp = elementTreeMap.get(elementTree.pid);
                int hid = temp.id;
                // 向上查找到最顶层下的节点
                while (temp != null && temp.pid != -1) {
                    hid = temp.id;
                    temp = elementTreeMap.get(temp.pid);
                }
                Set<Integer> list = elementTreeMapTbale.get(hid);
                if (list == null) {
                    list = Sets.newHashSet();
                    elementTreeMapTbale.put(hid, list);
                }
                list.add(elementTree.id);
            }
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, elementTreeMapTbale);
                }
            }
        }
    }

    private void setPreamble(TenderProjectPageIndex.ElementTree elementTree, boolean isPreamble) {
        boolean preamble = isPreamble;
        if (elementTree != null) {
            if (elementTree.ispreamble) {
                preamble = true;
            }
            elementTree.ispreamble = preamble;
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    setPreamble(child, preamble);
                }
            }
        }
    }

    private void elementEvaluationTreeToMap(TenderProjectPageIndex.ElementTree elementTree,
                                            Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap,
                                            Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                            List<SubProjectTreeIndex.DataLevelTree> aiDatas) {
        if (elementTree != null) {
            SubProjectTreeIndex.DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                dataLevelTree = new SubProjectTreeIndex.DataLevelTree(elementTree.id, elementTree.pid,
                        elementTree.reportType, elementTree.label);
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                dataLevelTree.rowData = Maps.newHashMap();
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    TenderProjectPageIndex.ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");
                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        TenderProjectPageIndex.PageTreeData collectionPageTreeData = allPageTreeDataMap
                                .get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap
                                    .get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                removeIds.add(collectionId);
                            }
                        }
                    });
                    collectionIds.removeAll(removeIds);
                }
            }
            if (elementTree.children != null) {
                for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, allPageTreeDataMap, aiDatas);
                }
            }
        }
    }

    @Override
    public JSONObject loadExportDataForEvaluation(int projectId, String treeIndexId, int subProjectId) {
        JSONObject tableDataOfJson = new JSONObject();
        FileCache fileCache = getProjectFileFromCache(projectId);
        String tableDataStr = null;
        try {
            tableDataStr = IOUtils.toString(new FileReader(fileCache.tableDataPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<SubProjectTreeIndex.DataLevelTree> sourceDatas = Lists.newArrayList();
        if (tableDataStr != null) {
            AtomicBoolean start = new AtomicBoolean(false);
            AtomicInteger tempLevel = new AtomicInteger(0);
            List<FileCache.TableData> tableDatas = JSON.parseArray(tableDataStr, FileCache.TableData.class);
            tableDatas.forEach(tableData -> {
                List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
                if (!io.jsonwebtoken.lang.Collections.isEmpty(datas) && datas.get(0).subProjectId == subProjectId) {
                    datas.forEach(data -> {
                        if (start.get() && data.l == tempLevel.get()) {
                            return;
                        }
                        if (start.get() && data.l > tempLevel.get()) {
                            sourceDatas.add(data);
                        } else if (Objects.equal(data.id, treeIndexId)) {
                            tempLevel.set(data.l);
                            start.set(true);
                            sourceDatas.add(data);
                        }
                    });
                    loadTableDataForEvaluation(tableData.columns, sourceDatas, tableDataOfJson);
                    loadSupplierDataForEvaluation(tableData.columns, tableData.userDiscount, tableDataOfJson);
                    tableDataOfJson.put("adopted", "ADOPTED");
                    tableDataOfJson.put("pte", "Pre-Tender Estimate (PTE)");
                }
            });
        }
        return tableDataOfJson;
    }

    private void loadSupplierDataForEvaluation(List<UserColName> columns,
                                               Map<String, Quoted_Discount4tbq> userDiscount,
                                               JSONObject tableDataOfJson) {
        if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
            List<Map<String, String>> userDiscounts = Lists.newArrayList();
            AtomicInteger index = new AtomicInteger(0);
            columns.forEach(column -> {
                Map<String, String> userDiscountMap = Maps.newHashMap();
                int idnexNumber1 = index.getAndIncrement();
                int idnexNumber2 = index.getAndIncrement();
                userDiscountMap.put(String.valueOf(idnexNumber1), column.index);
                userDiscountMap.put(String.valueOf(idnexNumber2), column.name);
                userDiscounts.add(userDiscountMap);
                userDiscountMap = Maps.newHashMap();
                Quoted_Discount4tbq userDiscountBean = userDiscount.get(column.index);
                if (userDiscountBean != null) {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
                    userDiscountMap.put(String.valueOf(idnexNumber2),
                            userDiscountBean.getDiscountpercent());
                } else {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "");
                    userDiscountMap.put(String.valueOf(idnexNumber2), "");
                }
                userDiscounts.add(userDiscountMap);
                userDiscountMap = Maps.newHashMap();
                if (userDiscountBean != null) {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "Discount(%)");
                    userDiscountMap.put(String.valueOf(idnexNumber2),
                            userDiscountBean.getDiscount());
                } else {
                    userDiscountMap.put(String.valueOf(idnexNumber1), "");
                    userDiscountMap.put(String.valueOf(idnexNumber2), "");
                }
                userDiscounts.add(userDiscountMap);
            });
            tableDataOfJson.put("supplierData", userDiscounts);
        }
    }

    private <Stirng> void loadTableDataForEvaluation(List<UserColName> columns,
                                                     List<SubProjectTreeIndex.DataLevelTree> sourceDatas,
                                                     JSONObject dataOfJson) {
        if (!io.jsonwebtoken.lang.Collections.isEmpty(sourceDatas)) {
            JSONArray tableDataOfJson = new JSONArray();
            dataOfJson.put("tableData", tableDataOfJson);
            createStaticQuoteCols(columns, tableDataOfJson);
            sourceDatas.forEach(sourceData -> {
                JSONObject cols = new JSONObject();
                cols.put("0", convertPriceType(sourceData.id, (Byte) sourceData.rowData.get("type"), (Byte) sourceData.rowData.get("pricetype")));
                cols.put("1", sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
                cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
                cols.put("3", sourceData.rowData.get("elementRef") != null ? sourceData.rowData.get("elementRef") : "");
                cols.put("4", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
                cols.put("5", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
                cols.put("6", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");

                Map<Stirng, Object> dataMap = (Map<Stirng, Object>) sourceData.rowData.get("adopted");
                if (dataMap != null) {
                    cols.put("7", dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                    cols.put("8", dataMap.get("s") != null ? dataMap.get("s") : "");
                    cols.put("9", dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                    cols.put("10", (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                }
                dataMap = (Map<Stirng, Object>) sourceData.rowData.get("pte");
                if (dataMap != null) {
                    cols.put("11", dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                    cols.put("12", dataMap.get("s") != null ? dataMap.get("s") : "");
                    cols.put("13", dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                    cols.put("14", (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                }
                int userIndex = 15;
                if (!io.jsonwebtoken.lang.Collections.isEmpty(columns)) {
                    for (UserColName uc : columns) {
                        dataMap = (Map<Stirng, Object>) sourceData.rowData.get(uc.index);
                        if (dataMap != null) {
                            cols.put(String.valueOf(userIndex++), dataMap.get("adjustnetrate") != null ? dataMap.get("adjustnetrate") : "");
                            cols.put(String.valueOf(userIndex++), dataMap.get("s") != null ? dataMap.get("s") : "");
                            cols.put(String.valueOf(userIndex++), dataMap.get("adjustnetamount") != null ? dataMap.get("adjustnetamount") : "");
                            cols.put(String.valueOf(userIndex++), (String) dataMap.get("changeRemark") != null ? dataMap.get("changeRemark") : (String) dataMap.get("remark") != null ? dataMap.get("remark") : "");
                        }
                    }
                }
                cols.put("-1", sourceData.l);
                cols.put("-2", sourceData.rowData.get("pricetype") != null ? sourceData.rowData.get("pricetype") : "");
                tableDataOfJson.add(cols);
            });
        }
    }

}

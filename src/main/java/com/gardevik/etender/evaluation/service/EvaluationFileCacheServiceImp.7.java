package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

    private final EvaluationFileCacheServiceTool fileCacheServiceTool;

    private void dealYNEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                                EvaluationAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds,
                                                Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist, Map<Integer, Set<Integer>> linkIdMap, Map<Integer, Set<Integer>> collectionIdMap) {
        TenderProjectPageIndex.PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
        if (pageData == null || pageData.pageDatas == null) {
            return;
        }
        //倒序
        for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
            TenderProjectPageIndex.PageTreeData pageTreeData = pageData.pageDatas.get(i);
            Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
            boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
            if (valueBillitem != null) {
                boolean isRate = false;
                Object qty = pageTreeData.rowData.get("qty");
                TenderProjectPageIndex.PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                if (p == null) {
                    Map<Integer, TenderProjectPageIndex.PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                    if (pages != null && pages.size() > 0) {
                        ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                        Collections.sort(sort);
                        p = pages.get(sort.get(pageData.pageNum));
                    } else {
                        p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                    }
                }
                if (pageTreeData.linkContinueId != null) {
                    lastPageId.set(pageTreeData.pageId);
                }
                Byte type = (Byte) pageTreeData.rowData.get("type");
                if (p != null) {
                    //data中的数据 判断是否为合计项 type=2
                    Byte ptype = (Byte) p.rowData.get("type");
                    if (ptype != null && ptype == 2) {
                        //关联的合计项
                        pageTreeData.linkSumId = p.id;
                        //将费率数据汇总到合计项
                        if (type != null) {
                            if (type == 3) {
                                if (java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString())))
                                {
                                    Set<String> ids = new HashSet<>();
                                    tableData.rateItemMap.put(p.id.toString(), ids);
                                }
                                tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                                qty = p.rowData.get("qty");
                                isRate = true;

                                TenderProjectPageIndex.PageTreeData pData = p;
                                boolean idIsExist = true;
                                if (!idExist.contains(pData.id)) {
                                    idIsExist = false;
                                    idExist.add(pData.id);
                                }
                                final boolean finalIdIsExist = idIsExist;
                                tableData.userColumns.forEach(userColumn -> {
                                    fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, "adjustnetrate", finalIdIsExist, accuracy);
                                    Integer quoted = (Integer) ((Map) pageTreeData.rowData.get(userColumn.index)).get("quoted");
                                    Object adjustnetrateexp = ((Map) pData.rowData.get(userColumn.index)).get("adjustnetrateexp");
                                    ((Map) pData.rowData.get(userColumn.index)).put("adjustnetrate", adjustnetrateexp);
                                    if (quoted != null && quoted == 1) {
                                        ((Map) pData.rowData.get(userColumn.index)).put("quoted", 1);
                                    }
                                });
                            }
                        }
                    }
                }

                Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                boolean isPrime = false;
                if (pricetype != null && pricetype == 7) {
                    isPrime = true;
                }
                dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);

                if (!isRate && type != null) {
                    if (p == null) p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                    TenderProjectPageIndex.PageTreeData pData = p;
                    Map<String, Object> pteRowData = (Map<String, Object>) pageTreeData.rowData.get("pte");
                    JSONArray amountJSONArray = (JSONArray) pteRowData.get("amount_extend_key");
                    JSONArray amountexpJSONArray = (JSONArray) pteRowData.get("amountexp_extend_key");

                    Object rateQty = qty;

                    tableData.userColumns.forEach(userColumn -> {
                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                        if (amountJSONArray != null && amountJSONArray.size() > 0) {
                            rowData.put("amount_extend_key", amountJSONArray);
                        }
                        if (amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
                            rowData.put("amountexp_extend_key", amountexpJSONArray);
                        }
                        if (rootElementTree.fixedPriceSourceAmount == null) {
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }

                        Integer isSubItem = (Integer) pageTreeData.rowData.get("isSubItem");
                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)) {
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index, Maps.newHashMap());
                        }
                        if (pricetype != null && pricetype == 7) {
                            Map<String, Object> linkpaDataRowData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (Integer) pageTreeData.rowData.get("linkpaId");
                                TenderProjectPageIndex.PageTreeData linkpaData = allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map) linkpaData.rowData.get(userColumn.index);
                                    if (linkpaDataRowData == null) {
                                        linkpaDataRowData = Maps.newHashMap();
                                        linkpaData.rowData.put(userColumn.index, linkpaDataRowData);
                                    }
                                }
                            } else {
                                linkpaDataRowData = Maps.newHashMap();
                            }
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                if (amountexpJSONArray != null && !pRowData.containsKey("amountexp_extend_key")) {
                                    pRowData.put("amountexp_extend_key", amountexpJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);

                            } else {
                                fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            }
                        } else {
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                if (amountexpJSONArray != null && !pRowData.containsKey("amountexp_extend_key")) {
                                    pRowData.put("amountexp_extend_key", amountexpJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), pRowData, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            } else {
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index), null, rowData, pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty, qtyJSONArray, pricetype, isSubItem);
                            }
                        }
                        if (!Objects.equal(userColumn.index, "pte")) {
                            //判断评标单价是否正确
                            if (isExtend) {
                                if (amountJSONArray != null) {
                                    List<Integer> isPriceRight = Lists.newArrayList();
                                    for (int j = 0; j < amountJSONArray.size(); j++) {
                                        String amountKey = (String) amountJSONArray.get(j);
                                        String amountexpKey = (String) amountexpJSONArray.get(j);
                                        Object adjustnetamountexp = ((Map) pageTreeData.rowData.get(userColumn.index)).get(amountexpKey);
                                        Object adjustnetamount = ((Map) pageTreeData.rowData.get(userColumn.index)).get(amountKey);
                                        if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                            isPriceRight.add(1);
                                        } else {
                                            isPriceRight.add(0);
                                            //将不正确合计单价替换为系统默认合计单价；
                                            ((Map) pageTreeData.rowData.get(userColumn.index)).put(amountKey, adjustnetamountexp);
                                        }
                                        ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", isPriceRight);
                                    }
                                }
                            } else {
                                Object adjustnetamount = ((Map) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamount");
                                Object adjustnetamountexp = ((Map) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamountexp");
                                if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                    ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 1);
                                } else {
                                    ((Map) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                                }
                                ((Map) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                            }
                        }
                    });

                    Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                    //目前合计单价只对合计项有效
                    if (ptype != null && ptype != 1 && ptype != 4) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map) pData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                pData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }

                    TenderProjectPageIndex.PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                    if (linkCollectionIdTreeData != null) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map) linkCollectionIdTreeData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                linkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                        Set<Integer> cIds = collectionIdMap.get(pageTreeData.collectionId);
                        if (cIds == null) {
                            cIds = Sets.newHashSet();
                            collectionIdMap.put(pageTreeData.collectionId, cIds);
                        }
                        cIds.add(pageTreeData.id);
                    }

                    if (pageTreeData.linkSumId != 0) {
                        Set<Integer> linkids = linkIdMap.get(pageTreeData.linkSumId);
                        if (linkids == null) {
                            linkids = Sets.newHashSet();
                            linkIdMap.put(pageTreeData.linkSumId, linkids);
                        }
                        linkids.add(pageTreeData.id);
                    }

                    int lastId = 0;
                    AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                    while (p != null && p.id != lastId) {
                        Set<Integer> linkids = linkIdMap.get(p.linkSumId);
                        if (linkids == null) {
                            linkids = Sets.newHashSet();
                            linkIdMap.put(p.linkSumId, linkids);
                        }

                        Set<Integer> cIds = collectionIdMap.get(p.collectionId);
                        if (cIds == null) {
                            cIds = Sets.newHashSet();
                            collectionIdMap.put(p.collectionId, cIds);
                        }
                        cIds.add(p.id);

                        linkids.add(p.id);
                        lastId = p.id;

                        ptype = (Byte) p.rowData.get("type");
                        if (ptype == null || (ptype != 1 && ptype != 4)) {
                            p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                        } else {
                            p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                        }

                        if (p != null && p.ispreamble) {
                            for (UserColName userColumn : tableData.userColumns) {
                                Map<String, Object> pRowData = (Map) p.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    p.rowData.put(userColumn.index, pRowData);
                                }
                                pRowData.put("adjustnetamount", "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId = 0;
                                //不计入总价前置其linkSumId应为0
                                pageTreeData.linkSumId = 0;
                            }
                            p = null;
                        }
                    }
                }
            }
        }
    }

    private void loopBroughtSum(int pageType,
                                Integer valueId,
                                Map<Integer, Set<Integer>> linkIdMap,
                                Set<Integer> broughtIdSet,
                                JSONArray amountJSONArray,
                                JSONArray amountexpJSONArray,
                                boolean isExtend,
                                UserColName userColumn,
                                Map<String, Object> pRowData,
                                Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                                EvaluationAccuracyService.AccuracyTool accuracy) {
        if (broughtIdSet.contains(valueId)) {
            Set<Integer> value = linkIdMap.get(valueId);
            value.forEach(
                    subId -> loopBroughtSum(pageType, subId, linkIdMap, broughtIdSet, amountJSONArray, amountexpJSONArray, isExtend, userColumn, pRowData, allPageTreeDataMap, accuracy)
            );
        } else {
            Map<String, Object> rowData = (Map) allPageTreeDataMap.get(valueId).rowData.get(userColumn.index);
            if (isExtend) {
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        String amountexpKey = (String) amountexpJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        Object pAdjustnetamount = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountexpKey))) {
                            amountExtend = rowData.get(amountexpKey);
                        }
                        if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                            pAdjustnetamount = pRowData.get("adjustnetamount");
                        }
                        try {
                            pRowData.put(amountKey, accuracy.sum(String.valueOf(pAmountExtend), String.valueOf(amountExtend), "AMOUNT"));
                            pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(amountExtend), "AMOUNT"));
                        } catch (Exception e1) {
                        }
                    }
                }
            } else {
                try {
                    Object pAdjustnetamount = "0";
                    Object adjustnetamount = "0";
                    if (DataUtil.isNumeric(pRowData.get("adjustnetamount"))) {
                        pAdjustnetamount = pRowData.get("adjustnetamount");
                    }
                    if (DataUtil.isNumeric(rowData.get("adjustnetamountexp"))) {
                        adjustnetamount = rowData.get("adjustnetamountexp");
                    }
                    pRowData.put("adjustnetamount", accuracy.sum(String.valueOf(pAdjustnetamount), String.valueOf(adjustnetamount), "AMOUNT"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}

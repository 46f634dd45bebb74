package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService.AccuracyTool;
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
import org.springframework.util.StringUtils;

@SuppressWarnings({"unchecked", "rawtypes"})
@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

    private final EvaluationFileCacheServiceTool fileCacheServiceTool; // 页面文件的操作工具类

    /**
     * 校验汇总行(collectionId)的合价是否正确，校验后以计算值(adjustnetamountexp)回填合价
     *
     * @param key                   汇总行ID
     * @param collectionIdMap       汇总行与其下属行的对应关系
     * @param linkIdMap             关联行的对应关系
     * @param notEqualCollectionSet 不标记校验结果的汇总行ID
     * @param accuracy              精度工具类
     */
    private void dealYNEvaluationSumRowDataIsRightForCollectionId(Integer key, TenderTableData tableData,
                                                                  Map<Integer, Set<Integer>> collectionIdMap, Map<Integer, Set<Integer>> linkIdMap, Set<Integer> broughtIdSet,
                                                                  Set<Integer> notEqualCollectionSet, Map<Integer, PageTreeData> allPageTreeDataMap,
                                                                  AccuracyTool accuracy) {
        PageTreeData pageTreeData = allPageTreeDataMap.get(key);
        boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
        AtomicInteger isBrought = new AtomicInteger(0);
        int pageType = pageTreeData.reportPageType;
        if (notEqualCollectionSet.contains(key)) {
            isBrought.set(1);
        }
        tableData.userColumns.forEach(userColumn -> {
            if (!Objects.equal(userColumn.index, "pte")) {
                Map<String, Object> pRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                JSONArray amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                JSONArray amountexpJSONArray = (JSONArray) pRowData.get("amountexp_extend_key");
                // 先清空合价，再由下属行重新汇总
                pRowData.put("adjustnetamount", "");
                if (isExtend && amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        pRowData.put(amountKey, "");
                    }
                }
                Set<Integer> value = collectionIdMap.get(key);
                value.forEach(valueId -> loopBroughtSum(pageType, valueId, linkIdMap, broughtIdSet, amountJSONArray,
                        amountexpJSONArray, isExtend, userColumn, pRowData, allPageTreeDataMap, accuracy));
                if (isExtend) {
                    if (amountJSONArray != null) {
                        List<Integer> isPriceRight = Lists.newArrayList();
                        for (int j = 0; j < amountJSONArray.size(); j++) {
                            String amountKey = (String) amountJSONArray.get(j);
                            String amountexpKey = (String) amountexpJSONArray.get(j);
                            Object adjustnetamountexp = pRowData.get(amountexpKey);
                            Object adjustnetamount = pRowData.get(amountKey);
                            if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                                isPriceRight.add(1);
                            } else {
                                isPriceRight.add(0);
                                ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put(amountKey, adjustnetamountexp);
                            }
                        }
                        if (isBrought.get() != 1) {
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", isPriceRight);
                        }
                    }
                } else {
                    Object adjustnetamountexp = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamountexp");
                    Object adjustnetamount = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("adjustnetamount");
                    if (isPriceEqual(adjustnetamountexp, adjustnetamount)) {
                        if (isBrought.get() != 1) {
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 1);
                        }
                    } else if (isBrought.get() != 1) {
                        ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                    }
                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                }
            }
        });
    }

    /**
     * 比较两个金额是否相等，空值按0处理；第一个值不是数字时视为相等
     */
    public static boolean isPriceEqual(Object adjustnetamountexp, Object adjustnetamount) {
        boolean isEqual = false;
        if (StringUtils.isEmpty(adjustnetamountexp)) {
            adjustnetamountexp = 0.0;
        }
        if (StringUtils.isEmpty(adjustnetamount)) {
            adjustnetamount = 0.0;
        }
        if (DataUtil.isNumeric(adjustnetamountexp) && DataUtil.isNumeric(adjustnetamount)) {
            double expValue = adjustnetamountexp instanceof String ? Double.valueOf((String) adjustnetamountexp) : (Double) adjustnetamountexp;
            double amountValue = adjustnetamount instanceof String ? Double.valueOf((String) adjustnetamount) : (Double) adjustnetamount;
            isEqual = expValue == amountValue;
        } else if (!DataUtil.isNumeric(adjustnetamountexp)) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * 依次校验关联行和汇总行的合价是否正确，ID为0的行不处理
     */
    private void dealYNEvaluationSumIsRight(TenderTableData tableData, Map<Integer, Set<Integer>> linkIdMap,
                                            Map<Integer, Set<Integer>> collectionIdMap,
                                            Map<Integer, PageTreeData> allPageTreeDataMap,
                                            AccuracyTool accuracy) {
        Set<Integer> notEqualCollectionSet = Sets.newHashSet();
        Set<Integer> broughtIdSet = Sets.newHashSet();
        linkIdMap.keySet().forEach(key -> {
            if (key != 0) {
                dealYNEvaluationSumRowDataIsRightForLinkId(key, tableData, linkIdMap, broughtIdSet,
                        notEqualCollectionSet, allPageTreeDataMap, accuracy);
            }
        });
        collectionIdMap.keySet().forEach(key -> {
            if (key != 0) {
                dealYNEvaluationSumRowDataIsRightForCollectionId(key, tableData, collectionIdMap, linkIdMap,
                        broughtIdSet, notEqualCollectionSet, allPageTreeDataMap, accuracy);
            }
        });
    }

    /**
     * 倒序递归遍历节点树，遇到页面节点时进行汇总处理
     */
    private void loopYNEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, TenderTableData tableData,
                                                Map<Integer, Billitem> billitemMap,
                                                Table<Integer, Integer, PageTreeData> pageTreeDataMap,
                                                Map<Integer, PageTreeData> allPageTreeDataMap,
                                                AccuracyTool accuracy, Set<Integer> billItemChangeIds,
                                                Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags,
                                                AtomicInteger lastPageId, Set<Integer> idExist, Map<Integer, Set<Integer>> linkIdMap,
                                                Map<Integer, Set<Integer>> collectionIdMap) {
        if (elementTree.isPage) {
            dealYNEvaluationSumElementTree(rootElementTree, elementTree, tableData, billitemMap, pageTreeDataMap,
                    allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,
                    elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
        } else if (elementTree.children != null) {
            for (int i = elementTree.children.size() - 1; i >= 0; i--) {
                ElementTree child = elementTree.children.get(i);
                if (child != null) {
                    loopYNEvaluationSumElementTree(rootElementTree, child, tableData, billitemMap, pageTreeDataMap,
                            allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds,
                            elementAddendumflags, lastPageId, idExist, linkIdMap, collectionIdMap);
                }
            }
        }
    }

    /**
     * 处理带投标人的报标项行数据，没有报标项的行不进行处理
     *
     * @param billitemMap        报标项信息
     * @param accuracy           精度工具类
     * @param billItemChangeIds  数据改变的报标项ID
     * @param deleteElementIds   删除的pageDtaId
     * @param deleteBillItemIds  删除的报标项ID
     */
    private void dealDefaultEvaluationSumElementTree(ElementTree rootElementTree, ElementTree elementTree, TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, PageTreeData> pageTreeDataMap, Map<Integer, PageTreeData> allPageTreeDataMap,
                                                     AccuracyTool accuracy,
                                                     Set<Integer> billItemChangeIds,
                                                     Set<Integer> deleteElementIds,
                                                     Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist) {
        PageData pageData = tableData.pageDataMap.pageDatas.get(elementTree.id + "");
        if (pageData != null && pageData.pageDatas != null) {
            for (int i = pageData.pageDatas.size() - 1; i >= 0; i--) {
                PageTreeData pageTreeData = pageData.pageDatas.get(i);
                Billitem valueBillitem = billitemMap.get(pageTreeData.rId);
                boolean isExtend=pageTreeData.rowData.containsKey("isExtend");
                if (valueBillitem == null) {
                    continue;
                }
                boolean isRate = false;
                PageTreeData p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), pageTreeData.pageId);
                Object qty = pageTreeData.rowData.get("qty");
                if (p == null) {
                    Map<Integer, PageTreeData> pages = pageTreeDataMap.row(valueBillitem.getTbqpbillitemid());
                    if (pages != null && pages.size() > 0) {
                        ArrayList<Integer> sort = Lists.newArrayList(pages.keySet());
                        Collections.sort(sort);
                        p = pages.get(sort.get(pageData.pageNum));
                    }else {
                        p = pageTreeDataMap.get(valueBillitem.getTbqpbillitemid(), lastPageId.get());
                    }
                }
                if (pageTreeData.linkContinueId != null) {
                    lastPageId.set(pageTreeData.pageId);
                }
                Byte type = (Byte) pageTreeData.rowData.get("type");
                if (p != null) {
                    Byte ptype = (Byte) p.rowData.get("type");
                    boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
                    if (ptype != null && ptype == 2 && !isNotUsedItem) {
                        pageTreeData.linkSumId = p.id;
                        if (type != null && type == 3) {
                            if(java.util.Objects.isNull(tableData.rateItemMap.get(p.id.toString()))){
                                Set<String> ids=new HashSet<>();
                                tableData.rateItemMap.put(p.id.toString(),ids);
                            }
                            tableData.rateItemMap.get(p.id.toString()).add(pageTreeData.id.toString());
                            qty = p.rowData.get("qty");
                            isRate = true;
                            PageTreeData pData = p;
                            boolean idIsExist=true;
                            if (!idExist.contains(pData.id)) {
                                idIsExist=false;
                                idExist.add(pData.id);
                            }
                            boolean finalIdIsExist = idIsExist;
                            tableData.userColumns.forEach(userColumn -> {
                                fileCacheServiceTool.sumAdjustnetrate(pData.rowData, pageTreeData.rowData, userColumn.index, "adjustnetrate", finalIdIsExist, accuracy);
                                Integer quoted = (Integer) ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get("quoted");
                                if (quoted != null && quoted == 1) {
                                    ((Map<String, Object>) pData.rowData.get(userColumn.index)).put("quoted", 1);
                                }
                            });
                        }
                    }
                }
                // 处理百分比计算
                Byte pricetype = (Byte) pageTreeData.rowData.get("pricetype");
                boolean isPrime = false;
                if (pricetype != null && pricetype == 7) {
                    isPrime = true;
                }
                dealEvalPercent(pageTreeData, valueBillitem, tableData.userColumns, accuracy, isPrime);
                if (!isRate && type != null) {
                    // 处理子节点行数据
                    if (p == null) {
                        p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                    }
                    PageTreeData pData = p;
                    Map<String, Object> pteRowData = (Map<String, Object>) pageTreeData.rowData.get("pte");
                    JSONArray amountJSONArray = (JSONArray) pteRowData.get("amount_extend_key");
                    Object rateQty = qty;
                    tableData.userColumns.forEach(userColumn -> {
                        JSONArray qtyJSONArray = (JSONArray) pageTreeData.rowData.get("qty_extend_key");
                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        if (amountJSONArray != null && amountJSONArray.size() > 0) {
                            rowData.put("amount_extend_key", amountJSONArray);
                        }
                        if (rootElementTree.fixedPriceSourceAmount ==null ){
                            rootElementTree.fixedPriceSourceAmount = Maps.newHashMap();
                        }
                        Integer isSubItem=(Integer)pageTreeData.rowData.get("isSubItem");
                        if (!rootElementTree.fixedPriceSourceAmount.containsKey(userColumn.index)){
                            rootElementTree.fixedPriceSourceAmount.put(userColumn.index,Maps.newHashMap());
                        }

                        if (pricetype != null && pricetype == 7) { // 处理PA
                            Map<String, Object> linkpaDataRowData = null;
                            if (pageTreeData.rowData.containsKey("linkpaId")) {
                                int linkpaId = (int) pageTreeData.rowData.get("linkpaId");
                                PageTreeData linkpaData = allPageTreeDataMap.get(linkpaId);
                                if (linkpaData != null) {
                                    linkpaDataRowData = (Map<String, Object>) linkpaData.rowData.get(userColumn.index);
                                    if (linkpaDataRowData == null) {
                                        linkpaDataRowData = Maps.newHashMap();
                                        linkpaData.rowData.put(userColumn.index, linkpaDataRowData);
                                    }
                                }
                            } else {
                                linkpaDataRowData = Maps.newHashMap();
                            }
                            if (pData != null) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationPABase(pRowData, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            } else {
                                fileCacheServiceTool.sumEvaluationPABase(null, rowData, linkpaDataRowData, "adjustnetamount", accuracy, isExtend);
                            }
                        } else {
                            boolean sumItemParent = rowData.containsKey("billitemmode") && 1 == (int) rowData.get("billitemmode");
                            if (pData != null && !sumItemParent) {
                                Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    pData.rowData.put(userColumn.index, pRowData);
                                }
                                if (amountJSONArray != null && !pRowData.containsKey("amount_extend_key")) {
                                    pRowData.put("amount_extend_key", amountJSONArray);
                                }
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index),pRowData, rowData,pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty,qtyJSONArray,pricetype,isSubItem);
                            } else {
                                fileCacheServiceTool.sumEvaluationAdjustamountBase((Map) rootElementTree.fixedPriceSourceAmount.get(userColumn.index),null,rowData,pageTreeData.rowData, accuracy, "adjustnetamount", isExtend, rateQty,qtyJSONArray,pricetype,isSubItem);
                            }
                        }
                    });
                    Byte ptype = p != null ? (Byte) p.rowData.get("type") : null;
                    boolean sumItemParent = false;
                    if (p != null) {
                        sumItemParent = p.rowData.containsKey("billitemmode") && 1 == (int) p.rowData.get("billitemmode");
                    }
                    if (ptype != null && ptype != 1 && ptype != 4 && !sumItemParent) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) pData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                pData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }
                    PageTreeData linkCollectionIdTreeData = allPageTreeDataMap.get(pageTreeData.collectionId);
                    if (linkCollectionIdTreeData != null) {
                        tableData.userColumns.forEach(userColumn -> {
                            Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                            Map<String, Object> pRowData = (Map<String, Object>) linkCollectionIdTreeData.rowData.get(userColumn.index);
                            if (pRowData == null) {
                                pRowData = Maps.newHashMap();
                                linkCollectionIdTreeData.rowData.put(userColumn.index, pRowData);
                            }
                            fileCacheServiceTool.sumEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isExtend);
                        });
                    }
                    AtomicReference<PageTreeData> pageTreeDataRef = new AtomicReference<>(pageTreeData);
                    int lastId = 0;
                    if (pageTreeData.reportitemtype == 8) {
                        pageTreeData.linkSumId = linkCollectionIdTreeData.linkSumId;
                        p = allPageTreeDataMap.get(linkCollectionIdTreeData.linkSumId);
                    }
                    while (p != null && p.id != lastId) { //逐级向上汇总关联行
                        lastId = p.id;
                        ptype = (Byte) p.rowData.get("type");
                        if (ptype != null && (ptype == 1 || ptype == 4)) {
                            p = allPageTreeDataMap.get(pageTreeData.linkSumId);
                        } else {
                            p = dealEvaluationLoopSum(tableData, p, pageTreeDataRef, allPageTreeDataMap, isExtend, accuracy);
                        }
                        if (p != null && p.ispreamble) {
                            for (UserColName userColumn : tableData.userColumns) {
                                Map<String, Object> pRowData = (Map<String, Object>) p.rowData.get(userColumn.index);
                                if (pRowData == null) {
                                    pRowData = Maps.newHashMap();
                                    p.rowData.put(userColumn.index, pRowData);
                                }
                                pRowData.put("adjustnetamount", "-");
                                p.rowData.put("linkpage", "-");
                                p.linkSumId=0;//清空关联关系
                                pageTreeData.linkSumId=0;//清空关联关系
                            }
                            p = null;
                        }
                    }
                }
            }
        }
    }

}

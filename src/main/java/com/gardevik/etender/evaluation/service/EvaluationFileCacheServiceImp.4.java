package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONArray;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;

    private void loadAIExcelData(FileCache.TenderTableData tableData, EvaluationAccuracyService.AccuracyTool accuracy, boolean isYN) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
        tableData.pageDataMap.pageDatas.values().forEach(
                (pageData) -> {
                    pageData.pageDatas.forEach(pd -> {
                        allPageTreeDataMap.put(pd.id, pd);
                    });
                }
        );
        if (aiDatas != null && aiDatas.size() > 2) {
            SubProjectTreeIndex.DataLevelTree rootData = aiDatas.get(aiDatas.size() - 2);
            SubProjectTreeIndex.DataLevelTree orderData = aiDatas.get(aiDatas.size() - 1);
            aiDatas.forEach(
                    (aiData) -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                            collectionIds.forEach(
                                    (collectionId) -> {
                                        if (allPageTreeDataMap.containsKey(collectionId)) {
                                            TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
                                            tableData.userColumns.forEach(
                                                    (userColumn) -> {
                                                        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                                                        if (rowData != null) {
                                                            Map<String, Object> pRowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                                                            if (pRowData == null) {
                                                                pRowData = Maps.newHashMap();
                                                                aiData.rowData.put(userColumn.index, pRowData);
                                                            }
                                                            if (aiData.ispreamble) {
                                                                pRowData.put("adjustnetamount", "");
                                                            } else {
                                                                fileCacheServiceTool.sumAIEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount", isYN && !userColumn.index.equals("pte") ? "adjustnetamountexp" : "adjustnetamount");
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }
                    }
            );

            aiDatas.forEach(
                    (aiData) -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            tableData.userColumns.forEach(
                                    (userColumn) -> {
                                        if(!Objects.equal(userColumn.index,"pte")) {
                                            Map<String, Object> rowData = (Map<String, Object>) aiData.rowData.get(userColumn.index);
                                            Map<String, Object> rootRowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                                            Map<String, Object> pteMap = (Map<String, Object>) aiData.rowData.get("pte");
                                            Object pteAmount = pteMap != null ? pteMap.get("adjustnetamount") : null;
                                            Object pteValue = null;
                                            if (pteAmount != null && DataUtil.isNumeric(String.valueOf(pteAmount))) {
                                                pteValue = Double.valueOf(String.valueOf(pteAmount));
                                            }
                                            if (rowData != null) {
                                                fileCacheServiceTool.anyAIEvaluationAdjustamount(pteValue, rowData, accuracy, "adjustnetamount", rootRowData);
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.ASC_MODEL, isYN);
            tableData.userColumns.forEach(
                    (userColumn) -> {
                        if(!Objects.equal(userColumn.index,"pte")) {
                            Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                            for (UserColName uc : userColumns) {
                                if (Objects.equal(userColumn.index, uc.index)) {
                                    pRowData.put("adjustnetamount", uc.rank);
                                    break;
                                }
                            }
                        }
                    }
            );
        }
    }

    private void loopDefaultEvaluationSumElementTree(TenderProjectPageIndex.ElementTree rootElementTree, TenderProjectPageIndex.ElementTree elementTree, FileCache.TenderTableData tableData, Map<Integer, Billitem> billitemMap, Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds, Set<Integer> elementAddendumflags, AtomicInteger lastPageId, Set<Integer> idExist) {
        if (elementTree.isPage) {
            dealDefaultEvaluationSumElementTree(rootElementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
        } else if (elementTree.children != null) {
            //Children are visited from last to first
            for (int i = (elementTree.children.size() - 1); i >= 0; i--) {
                TenderProjectPageIndex.ElementTree child = elementTree.children.get(i);
                if (child != null) {
                    loopDefaultEvaluationSumElementTree(rootElementTree, child, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);
                }
            }
        }
    }

    private void dealYNEvaluationSumRowDataIsRightForLinkId(Integer key, FileCache.TenderTableData tableData, Map<Integer, Set<Integer>> linkIdMap, Set<Integer> broughtIdSet, Set<Integer> notEqualCollectionSet, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, EvaluationAccuracyService.AccuracyTool accuracy) {
        TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(key);
        boolean isExtend = pageTreeData.rowData.containsKey("isExtend");
        AtomicInteger isBrought = new AtomicInteger(0);  //0 nothing 1=equal broughtId -1=not equal broughtId
        int pageType = pageTreeData.reportPageType;
        Set<Integer> isSumByCollection = Sets.newHashSet();
        tableData.userColumns.forEach(
                (userColumn) -> {
                    if(!Objects.equal(userColumn.index,"pte")) {
                        Map<String, Object> pRowData = (Map<String, Object>) pageTreeData.rowData.get(userColumn.index);
                        JSONArray amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                        JSONArray amountexpJSONArray = (JSONArray) pRowData.get("amountexp_extend_key");
                        pRowData.put("adjustnetamount", "");
                        if (isExtend && amountJSONArray != null) {
                            for (int i = 0; i < amountJSONArray.size(); i++) {
                                String amountKey = (String) amountJSONArray.get(i);
                                pRowData.put(amountKey, "");
                            }

                        }
                        Set<Integer> value = linkIdMap.get(key);
                        value.forEach(
                                (valueId) -> {
                                    TenderProjectPageIndex.PageTreeData row = allPageTreeDataMap.get(valueId);
                                    if (isBrought.get() == 0) {
                                        if (!PageTypeConvertor.isBillItem(row.reportPageType) && row.reportPageType == pageType) {
                                            isBrought.set(1);
                                            broughtIdSet.add(key);
                                            notEqualCollectionSet.add(row.collectionId);
                                        } else {
                                            isBrought.set(-1);
                                        }
                                    }
                                    if (!PageTypeConvertor.isBillItem(row.reportPageType) && row.reportPageType != pageType) {
                                        isSumByCollection.add(row.collectionId);
                                    }
                                    if (isSumByCollection.size() == 0) {
                                        Map<String, Object> rowData = (Map<String, Object>) row.rowData.get(userColumn.index);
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
                                                    } catch (Exception e) {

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
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                        );
                        if (isSumByCollection.size() > 0) {
                            isSumByCollection.forEach(
                                    (id) -> {
                                        TenderProjectPageIndex.PageTreeData row = allPageTreeDataMap.get(id);
                                        Map<String, Object> rowData = (Map<String, Object>) row.rowData.get(userColumn.index);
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
                                                    } catch (Exception e) {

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
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        }
                        //For display characteristic items
                        if (isExtend) {
                            if (amountJSONArray != null) {
                                List<Integer> isPriceRight = Lists.newArrayList();
                                for (int j = 0; j < amountJSONArray.size(); j++) {
                                    String amountKey = (String) amountJSONArray.get(j);
                                    String amountexpKey = (String) amountexpJSONArray.get(j);
                                    Object adjustnetamountexp = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get(amountexpKey);
                                    Object adjustnetamount = ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).get(amountKey);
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
                            } else {
                                if (isBrought.get() != 1) {
                                    ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("isPriceRight", 0);
                                }
                            }
                            ((Map<String, Object>) pageTreeData.rowData.get(userColumn.index)).put("adjustnetamount", adjustnetamountexp);
                        }
                    }
                }
        );
    }


    private List<UserColName> sortUserColName(FileCache.TenderTableData tableData, SubProjectTreeIndex.DataLevelTree rootData, SubProjectTreeIndex.DataLevelTree orderData, int orderModel, boolean isYN) {
        List<UserColName> userColumns = Lists.newArrayList();
        tableData.userColumns.forEach(
                userColumn -> {
                    if(!Objects.equal(userColumn.index,"pte")) {
                        Map<String, Object> rowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                        Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                        if (pRowData == null) {
                            pRowData = Maps.newHashMap();
                            orderData.rowData.put(userColumn.index, pRowData);
                        }
                        String mapKey = isYN ? "adjustnetamountexp" : "adjustnetamount";
                        Object amount = rowData != null ? rowData.get(mapKey) : null;
                        double amountValue = 0D;
                        if (amount != null && DataUtil.isNumeric(String.valueOf(amount))) {
                            amountValue = Double.valueOf(String.valueOf(amount));
                        }
                        if (amountValue != 0) {
                            userColumn.sumary = amountValue;
                        }
                        userColumns.add(userColumn);
                    }
                }
        );
        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }
            }
        });
        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == (userColumns.size() - 1)) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else {
                    if (lastStr == '1') {
                        userColumns.get(i).rank = index + "st";
                    } else if (lastStr == '2') {
                        userColumns.get(i).rank = index + "nd";
                    } else if (lastStr == '3') {
                        userColumns.get(i).rank = index + "rd";
                    } else {
                        userColumns.get(i).rank = index + "th";
                    }
                }

            }
        }

        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    private List<UserColName> sortUserColName(List<UserColName> userColumns, int orderModel) {
        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }
            }
        });
        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == (userColumns.size() - 1)) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else {
                    if (lastStr == '1') {
                        userColumns.get(i).rank = index + "st";
                    } else if (lastStr == '2') {
                        userColumns.get(i).rank = index + "nd";
                    } else if (lastStr == '3') {
                        userColumns.get(i).rank = index + "rd";
                    } else {
                        userColumns.get(i).rank = index + "th";
                    }
                }

            }
        }

        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    private void dealAiCoType(FileCache.TenderTableData tableData) {
        //Table header of information
        TenderProjectPageIndex.ColType aiColType = new TenderProjectPageIndex.ColType();
        aiColType.colModel = Lists.newArrayList();
        aiColType.colNames = Lists.newArrayList();
        aiColType.groupHeaders = Lists.newArrayList();
        aiColType.groupHeadersSec = Lists.newArrayList();
        tableData.aiColType = aiColType;
        aiColType.colModel.add("name");
        aiColType.colNames.add("Description");
        aiColType.colModel.add("rowData.pageno");
        aiColType.colNames.add("Page No.");
        tableData.userColumns.forEach(
                (userColumn) -> {
                    aiColType.colModel.add("rowData." + userColumn.index + ".adjustnetamount");
                    if (Objects.equal(userColumn.index, "pte")) {
                        aiColType.colNames.add("PTE Amount");
                    } else {
                        aiColType.colNames.add("Amount");
                    }
                    if (!Objects.equal(userColumn.index, "pte")) {
                        aiColType.colModel.add("rowData." + userColumn.index + ".percent");
                        aiColType.colNames.add("Project (%)");
                        aiColType.colModel.add("rowData." + userColumn.index + ".pteSub");
                        aiColType.colNames.add("Difference");
                        aiColType.colModel.add("rowData." + userColumn.index + ".ptePercent");
                        aiColType.colNames.add("PTE (%)");
                        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
                        groupHeader.name = userColumn.indexShowName + " " + userColumn.name;
                        groupHeader.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                        groupHeader.numberOfColumns = 4;
                        aiColType.groupHeaders.add(groupHeader);

                        TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                        groupHeaderSec.name = "Quotation";
                        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                        groupHeaderSec.numberOfColumns = 2;
                        aiColType.groupHeadersSec.add(groupHeaderSec);
                        groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                        groupHeaderSec.name = "Compare with PTE";
                        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".pteSub";
                        groupHeaderSec.numberOfColumns = 2;
                        aiColType.groupHeadersSec.add(groupHeaderSec);
                    }
                }
        );
    }
}

package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {
    private final FileCacheServiceTool fileCacheServiceTool;

    /**
     * 供应商模式排序列
     */
    private void sortPageColType(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> mapIndexElementTree) {
        tableData.pageDataMap.pageDatas.values().stream()
                .forEach(pageData -> {
                    if (pageData.pageDatas != null) {
                        TenderProjectPageIndex.ColType pageColType = null;
                        String pageId = String.valueOf(pageData.pageId);
                        int pageType = mapIndexElementTree.get(pageData.pageId).pageType;
                        pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                        pageColType = changePageColTypeToEvaluation(pageColType, tableData.userColumns, pageType, mapIndexElementTree.get(pageData.pageId));
                        tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                    }
                });
    }

    /**
     * 处理评标AI特殊类型的表头
     */
    private void dealAiCoType(FileCache.TenderTableData tableData) {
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
        tableData.userColumns.stream()
                .forEach(userColumn -> {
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

                });

    }

    private void dealAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, FileCache.TenderTableData tableData) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
        if (aiDatas != null && aiDatas.size() > 0) {
            aiDatas.stream()
                    .forEach(aiData -> {
                        if (aiData.rowData.containsKey("collectionIds")) {
                            List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                            for (Integer collectionId : collectionIds) {
                                TenderProjectPageIndex.PageTreeData pageTreeData;
                                if (allPageTreeDataMap.containsKey(collectionId)) {
                                    pageTreeData = allPageTreeDataMap.get(collectionId);
                                    if (pageTreeData.linkSumId != 0) {
                                        pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                        if (aiData.ispreamble) {
                                            aiData.rowData.put("pageno", "");
                                            return;
                                        }
                                        aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                    });
            SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
            rootDataLevelTree.name = "Final Summary";
            rootDataLevelTree.l = 1;
            aiDatas.add(rootDataLevelTree);

            SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
            orderDataLevelTree.l = 1;
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);
        }
    }


    /**
     * 给评标AI导表加载汇总数据
     */
    private void loadAIExcelData(FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;

        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();

        tableData.pageDataMap.pageDatas.values().stream().forEach(pageData -> {
            pageData.pageDatas.forEach(pd -> {
                allPageTreeDataMap.put(pd.id, pd);
            });
        });

        if (aiDatas != null && aiDatas.size() > 2) {


            SubProjectTreeIndex.DataLevelTree rootData = aiDatas.get(aiDatas.size() - 2);
            SubProjectTreeIndex.DataLevelTree orderData = aiDatas.get(aiDatas.size() - 1);

            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                    collectionIds.forEach(collectionId -> {
                        TenderProjectPageIndex.PageTreeData pageTreeData;
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            pageTreeData = allPageTreeDataMap.get(collectionId);

                            tableData.userColumns.forEach(userColumn -> {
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
                                        fileCacheServiceTool.sumAIEvaluationAdjustamount(pRowData, rowData, accuracy, "adjustnetamount");
                                    }
                                }
                            });
                        }
                    });
                }
            });

            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    tableData.userColumns.forEach(userColumn -> {
                        if (!Objects.equal(userColumn.index, "pte")) {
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
                    });
                }
            });

            List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.ASC_MODEL);

            tableData.userColumns.forEach(userColumn -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                    for (UserColName uc : userColumns) {
                        if (Objects.equal(userColumn.index, uc.index)) {
                            pRowData.put("adjustnetamount", uc.rank);
                            break;
                        }
                    }
                }
            });
        }
    }

    private List<UserColName> sortUserColName(FileCache.TenderTableData tableData, SubProjectTreeIndex.DataLevelTree rootData, SubProjectTreeIndex.DataLevelTree orderData, int orderModel) {
        List<UserColName> userColumns = Lists.newArrayList();

        tableData.userColumns.forEach(userColumn -> {

            if (!Objects.equal(userColumn.index, "pte")) {
                Map<String, Object> rowData = (Map<String, Object>) rootData.rowData.get(userColumn.index);
                Map<String, Object> pRowData = (Map<String, Object>) orderData.rowData.get(userColumn.index);
                if (pRowData == null) {
                    pRowData = Maps.newHashMap();
                    orderData.rowData.put(userColumn.index, pRowData);
                }
                Object amount = rowData != null ? rowData.get("adjustnetamount") : null;
                double amountValue = 0d;
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount))) {
                    amountValue = Double.valueOf(String.valueOf(amount));
                }
                if (amountValue != 0d) {
                    userColumn.sumary = amountValue;
                    userColumns.add(userColumn);
                }
            }

        });

        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                } else if (cha == (double) 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }

            }
        });


        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == userColumns.size() - 1) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else if (lastStr == '1') {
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
                } else if (cha == (double) 0) {
                    return o1.index.compareTo(o2.index);
                } else {
                    return -1;
                }

            }
        });


        for (int i = 0; i < userColumns.size(); i++) {
            if (i == 0) {
                userColumns.get(i).rank = "Lowest";
            } else if (i == userColumns.size() - 1) {
                userColumns.get(i).rank = "Highest";
            } else {
                int index = i + 1;
                char lastStr = String.valueOf(index).charAt(String.valueOf(index).length() - 1);
                if (index == 11 || index == 12 || index == 13) {
                    userColumns.get(i).rank = index + "th";
                } else if (lastStr == '1') {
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
        if (orderModel == OrderConfig.DESC_MODEL) {
            Collections.reverse(userColumns);
        }
        return userColumns;
    }

    private TenderProjectPageIndex.ColType changePageColTypeToEvaluation(TenderProjectPageIndex.ColType pageColType, List<UserColName> users, int pageType, TenderProjectPageIndex.ElementTree elementTree) {
        TenderProjectPageIndex.ColType newPageColType = new TenderProjectPageIndex.ColType();

        newPageColType.colModel = Lists.newArrayList();
        newPageColType.colNames = Lists.newArrayList();
        newPageColType.groupHeaders = Lists.newArrayList();

        Map<String, String> groupHeadersMap = Maps.newHashMap();
        if (pageColType.groupHeaders != null) {
            pageColType.groupHeaders.forEach(groupHeader1 -> {
                boolean isNext = false;
                for (String colModel1 : pageColType.colModel) {
                    if (isNext) {
                        groupHeadersMap.put(colModel1, groupHeader1.name);
                        isNext = false;
                        break;
                    }
                    if (Objects.equal(groupHeader1.startColumnName, colModel1)) {
                        isNext = true;
                    }
                }
                groupHeadersMap.put(groupHeader1.startColumnName, groupHeader1.name);
            });
        }

        newPageColType.extendCols = pageColType.extendCols;

        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
        String amountName = null;
        String amountValue = null;
        if (pageColType.colModel != null) {
            List<Integer> colModelExtendIndex = Lists.newArrayList();

            if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
                newPageColType.groupHeadersSec = Lists.newArrayList();
            }
            int numberOfColumns = 0;

            for (int i = 0; i < pageColType.colModel.size(); i++) {
                String colModel = pageColType.colModel.get(i);
                String colName = pageColType.colNames.get(i);

                if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
                    groupHeader.name = "";
                    if (Objects.equal(colModel, "description")) {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
                        if (!isSum) {
                            newPageColType.colModel.add("tradeCode");
                            newPageColType.colNames.add("Trade Code");
                            numberOfColumns += 1;
                            newPageColType.colModel.add("elementCode");
                            newPageColType.colNames.add("Element Code");
                            numberOfColumns += 1;
                        }
                    } else if (Objects.equal(colModel, "remark")) {
                        groupHeader.numberOfColumns = numberOfColumns;
                        newPageColType.groupHeaders.add(groupHeader);


                        for (UserColName userColName : users) {

                            colModelExtendIndex.forEach(colModelExtend -> {
                                String colModelName = pageColType.colModel.get(colModelExtend);
                                String name = groupHeadersMap.get(colModelName);
                                if (name != null) {
                                    TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                                    groupHeaderSec.startColumnName = userColName.index + "." + colModelName;
                                    groupHeaderSec.numberOfColumns = 1;
                                    groupHeaderSec.name = name;
                                    newPageColType.groupHeadersSec.add(groupHeaderSec);
                                }
                            });


                            groupHeader = new TenderProjectPageIndex.GroupHeader();
                            groupHeader.name = userColName.index;
                            groupHeader.userName = userColName.name;
                            newPageColType.groupHeaders.add(groupHeader);
                            if (!TenderProjectPageIndex.isPreliminary(elementTree)) {
                                newPageColType.colModel.add(userColName.index + ".adjustnetrate");
                                newPageColType.colNames.add("Rate");
                                groupHeader.startColumnName = userColName.index + ".adjustnetrate";
                                groupHeader.numberOfColumns = 3 + colModelExtendIndex.size();
                            } else {
                                groupHeader.startColumnName = userColName.index + ".s";
                                groupHeader.numberOfColumns = 2 + colModelExtendIndex.size();
                            }

                            newPageColType.colModel.add(userColName.index + ".s");
                            newPageColType.colNames.add("");
                            colModelExtendIndex.forEach(index -> {
                                String colModelIndex = pageColType.colModel.get(index);
                                String colNameIndex = pageColType.colNames.get(index);

                                newPageColType.colModel.add(userColName.index + "." + colModelIndex);
                                newPageColType.colNames.add(colNameIndex);

                            });

                            newPageColType.colModel.add(userColName.index + ".remark");
                            newPageColType.colNames.add("Remarks");
                        }

                    } else if (colModel.toLowerCase().contains("qty")) {
                        String name = groupHeadersMap.get(colModel);
                        if (name != null) {
                            TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
                            groupHeaderSec.startColumnName = colModel;
                            groupHeaderSec.numberOfColumns = 1;
                            groupHeaderSec.name = name;
                            newPageColType.groupHeadersSec.add(groupHeaderSec);
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    } else if (colModel.toLowerCase().contains("amount")) {
                        colModelExtendIndex.add(i);
                    } else if (colModel.toLowerCase().contains("markuprate")) {
                        //不处理
                    } else {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    }
                } else {
                    groupHeader.name = "";
                    if (Objects.equal(colModel, "description")) {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                        boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
                        if (!isSum) {
                            newPageColType.colModel.add("tradeCode");
                            newPageColType.colNames.add("Trade Code");
                            numberOfColumns += 1;
                            newPageColType.colModel.add("elementCode");
                            newPageColType.colNames.add("Element Code");
                            numberOfColumns += 1;
                        }
                    } else if (Objects.equal(colModel, "remark") && users != null) {
                        groupHeader.numberOfColumns = numberOfColumns;
                        newPageColType.groupHeaders.add(groupHeader);
                        for (UserColName userColName : users) {
                            groupHeader = new TenderProjectPageIndex.GroupHeader();
                            groupHeader.name = userColName.index;
                            groupHeader.userName = userColName.name;
                            newPageColType.groupHeaders.add(groupHeader);
                            if (!TenderProjectPageIndex.isPreliminary(elementTree)) {
                                newPageColType.colModel.add(userColName.index + ".adjustnetrate");
                                newPageColType.colNames.add("Rate");
                                groupHeader.startColumnName = userColName.index + ".adjustnetrate";
                                groupHeader.numberOfColumns = 4;
                            } else {
                                groupHeader.startColumnName = userColName.index + ".s";
                                groupHeader.numberOfColumns = 3;
                            }
                            newPageColType.colModel.add(userColName.index + ".s");
                            newPageColType.colNames.add("");
                            newPageColType.colModel.add(userColName.index + "." + amountName);
                            newPageColType.colNames.add(amountValue);

                            newPageColType.colModel.add(userColName.index + ".remark");
                            newPageColType.colNames.add("Remarks");
                        }
                    } else if (colModel.toLowerCase().contains("amount")) {
                        amountName = colModel;
                        amountValue = colName;
                    } else if (colModel.toLowerCase().contains("markuprate")) {
                        //不处理
                    } else {
                        if (groupHeader.startColumnName == null) {
                            groupHeader.startColumnName = colModel;
                        }
                        newPageColType.colModel.add(colModel);
                        newPageColType.colNames.add(colName);
                        numberOfColumns += 1;
                    }
                }


            }
        }
        return newPageColType;
    }

}

package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@SuppressWarnings("Duplicates")
@Service
public class FileCacheServiceImp implements FileCacheService {

    private final FileCacheServiceTool fileCacheServiceTool;
    private final BillItemManageService billItemManageService;

    @Autowired
    private TenderEvaluationConfigService tenderEvaluationConfigService;


    @Autowired
    private TenderEvaluationSortConfigService tenderEvaluationSortConfigService;


    /**
     * 招标报价处理分解节点
     */
    private void dealTenderBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, List<User> users, Byte ptype, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, FileCache.TenderTableData tableData) {
        if (ptype != null && ptype.byteValue() == 2) {
            //for pid
            Byte ppricetype = (Byte) p.rowData.get("pricetype");
            String billItemUnit = (String) p.rowData.get("unit");
            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }
            if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM"))) {
                tableData.quotedInfoMap.get(p.id).priced = true;
                setTenderBreakDown(users, p, value);
            }
            p.rowData.put("childIsRate", 9);
        } else {
            breakDowns.set(pageNum, value);//给当前子根节点添加分解节点
        }
    }

    /**
     * 评标处理分解节点
     */
    private void dealEvaluationBreakDown(TenderProjectPageIndex.PageTreeData p, TenderProjectPageIndex.PageTreeData value, List<UserColName> userColumns, Byte ptype, List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum) {
        if (ptype != null && ptype.byteValue() == 2) {
            Byte ppricetype = (Byte) p.rowData.get("pricetype");
            String billItemUnit = (String) p.rowData.get("unit");
            if (billItemUnit != null) {
                billItemUnit = billItemUnit.toUpperCase();
            }
            if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM"))) {
                setEvaluationBreakDown(userColumns, p, value);
            }
            p.rowData.put("childIsRate", 9);
        } else {
            breakDowns.set(pageNum, value);//给当前子根节点添加分解节点
        }
    }

    /**
     * 招标报价处理分解节点
     */
    private void dealHeadingBreakDown(AtomicReference<SubProjectTreeIndex.DataLevelTree> breakDownDataLevelTree, Byte type, SubProjectTreeIndex.DataLevelTree value, List<User> users, Integer childIsRate, Byte pricetype) {
        if (breakDownDataLevelTree.get() != null && type.byteValue() == 2 && childIsRate == null) {
            List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDownDataLevelTree.get().rowData.get("description");
            if (breakdownList.get(breakdownList.size() - 1) != null) {
                String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                String breakdownUnitUp = null;
                String billItemUnitUp = null;
                if (breakdownUnit != null) {
                    breakdownUnitUp = breakdownUnit.toUpperCase();
                }
                String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                if (billItemUnit != null) {
                    billItemUnitUp = billItemUnit.toUpperCase();
                }
                if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                    setBreakDown(users, value, breakDownDataLevelTree.get());
                }
            }
        }
    }

    /**
     * 招标报价处理分解节点
     */
    private void dealHeadingTenderBreakDown(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type, TenderProjectPageIndex.PageTreeData value, List<User> users, Integer childIsRate, Byte pricetype, FileCache.TenderTableData tableData) {
        if (breakDowns.get(pageNum) != null && type.byteValue() == 2 && childIsRate == null) {
            TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                    String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;
                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }
                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                        tableData.quotedInfoMap.get(value.id).priced = true;
                        setTenderBreakDown(users, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }

    /**
     * 评标报价处理分解节点
     */
    private void dealHeadingEvaluationBreakDown(List<TenderProjectPageIndex.PageTreeData> breakDowns, int pageNum, Byte type, TenderProjectPageIndex.PageTreeData value, List<UserColName> userColumns, Integer childIsRate) {
        if (breakDowns.get(pageNum) != null && type.byteValue() == 2 && childIsRate == null) {
            TenderProjectPageIndex.PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;//分解节点计量单位
                    String billItemUnit = (String) value.rowData.get("unit");//子节点计量单位
                    Byte pricetype = (Byte) value.rowData.get("pricetype");
                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;
                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }
                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }
                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype.byteValue() == 1 && Objects.equal(billItemUnitUp, "ITEM"))) {
                        setEvaluationBreakDown(userColumns, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }


    private void loadEvaluationSubProjectDataTable(Project_Query project, TenderProjectPageIndex.ElementTree elementTree, Subproject subProject, FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        List<Quoted_Billitem4tbq> billitems = Lists.newArrayList();
        List<Quoted_Detail4tbq> details = Lists.newArrayList();
        List<User> users = Lists.newArrayList();
        Set<Integer> billItemChangeIds = Sets.newHashSet();
        Set<Integer> deleteElementIds = Sets.newHashSet();
        Set<Integer> deleteBillItemIds = Sets.newHashSet();
        Map<String, String> usersIndexUserIdMap = Maps.newHashMap();
        Set<String> pageIdFlags = Sets.newHashSet();
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable = HashBasedTable.create();

        Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap();
        Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap = Maps.newHashMap();
        Set<Integer> elementAddendumflags = Sets.newHashSet();
        //键为billItemId，因为一个子项可能有多个pageTreeData，需要对应多个表页，键为pageId
        Table<Integer, Integer, TenderProjectPageIndex.PageTreeData> pageTreeDataMap = HashBasedTable.create();
        Map<Integer, Set<Integer>> elementTreeMapList = Maps.newHashMap();

        //所有的pageTreeData，键为id
        Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();

        fileCacheServiceTool.loadEvaluationData(project, subProject, billItemChangeIds, deleteElementIds, deleteBillItemIds, billitems, details, users, tableData, usersIndexUserIdMap, detailTreeTable);
        fileCacheServiceTool.evaluationbillItemListToMap(subProject, billitemMap, billitems, deleteBillItemIds);
        if (tableData.pageDataMap.pageDatas != null) {
            if (elementTree != null) {
                elementEvaluationTreeToMap(elementTree, elementTreeMap, elementTreeMapList);
                setPreamble(elementTree, false);
            }

            billItemManageService.updateEvaluationSubProjectTreeIndex(tableData.pageDataMap, subProject.getSubprojectid(), tableData.userColumns, elementTreeMapList);
            //注意不要对真实的数据造成改变
            HashMap<String, TenderProjectPageIndex.ColType> colTypeMapTmp = new HashMap<>();
            colTypeMapTmp.putAll(tableData.colTypeMap.pageDatas);
            tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
                if (pageData.pageDatas != null) {
                    Set<TenderProjectPageIndex.PageTreeData> removes = Sets.newHashSet();
                    pageData.pageDatas.forEach(pageTreeData -> {
                        if (fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
                            removes.add(pageTreeData);
                        } else {
                            Quoted_Billitem4tbq billitem = billitemMap.get(pageTreeData.rId);
                            TenderProjectPageIndex.ColType pageColType = null;
                            String pageId = String.valueOf(pageTreeData.pageId);
                            int pageType = elementTreeMap.get(pageData.pageId).pageType;
                            pageColType = tableData.colTypeMap.pageDatas.get(pageId);
                            if (!pageIdFlags.contains(pageId)) {
                                pageColType = changePageColTypeToEvaluation(pageColType, tableData.userColumns, pageType, elementTreeMap.get(pageData.pageId));
                                pageColType = tableData.colTypeMap.pageDatas.put(pageId, pageColType);
                                pageIdFlags.add(pageId);
                            }

                            if (billitem != null) {
                                pageTreeDataMap.put(billitem.getTbqbillitemid(), pageTreeData.pageId, pageTreeData);
                            }
                            allPageTreeDataMap.put(pageTreeData.id, pageTreeData);

                            pageTreeData.rowData = fileCacheServiceTool.changeBillitemToMapForTenderEvaluation(pageTreeData, billitem,
                                elementTreeMap.get(pageData.pageId), pageColType, tableData, detailTreeTable, accuracy);
                        }
                        if (pageTreeData != null && pageTreeData.ispreamble) {
                            pageTreeData.rowData.put("adjustnetamount", "-");
                        }

                    });
                    if (removes.size() > 0) {
                        removes.forEach(remove -> pageData.pageDatas.remove(remove));
                    }
                }
            });

            if (elementTree != null) {
                tableData.aiDatas = Lists.newArrayList();
                elementEvaluationTreeToMap(elementTree, elementTreeMap, allPageTreeDataMap, tableData.aiDatas);
            }


            List<TenderProjectPageIndex.PageTreeData> breakDowns = initBreaks();
            AtomicInteger lastPageId = new AtomicInteger(0);
            Set<Integer> idExist = Sets.newHashSet();
            loopEvaluationElementTree(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns, tableData.userColumns);

            loopEvaluationSumElementTree(elementTree, elementTree, tableData, billitemMap, pageTreeDataMap, allPageTreeDataMap, accuracy, billItemChangeIds, deleteElementIds, deleteBillItemIds, elementAddendumflags, lastPageId, idExist);

            initRateItemParentForEval(tableData, allPageTreeDataMap);
            dealAIData(allPageTreeDataMap, tableData);

            //处理排序
            if (tableData.aiDatas != null && tableData.aiDatas.size() > 1 && !java.util.Objects.isNull(tableData.evaluationSortConfig) && tableData.evaluationSortConfig.orderModel != OrderConfig.TIME_MODEL) {
                fileCacheServiceTool.filterSortUsers(tableData.evaluationSortConfig, tableData);
                //根据排序模式，给其他用户进行排序
                SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
                List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                rootData.rowData.putAll(rootRowData.rowData);

                SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
                UserColName pte = tableData.userColumns.get(0);
                pte.indexShowName = pte.index;
                List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, tableData.evaluationSortConfig.orderModel);
                fileCacheServiceTool.filterShowCont(project, userColumns, subProject);
                userColumns = sortUserColName(userColumns, tableData.evaluationSortConfig.orderModel);
                int length = userColumns.size();
                for (int i = 0; i < length; i++) {
                    userColumns.get(i).indexShowName = "C" + (i + 1);
                }
                rootData.rowData.clear();
                rootData.rowData.put("collectionIds", rootDataIds);
                userColumns.add(0, pte);
                tableData.userColumns = userColumns;
                //重新排序数据
                tableData.colTypeMap.pageDatas.putAll(colTypeMapTmp);
                sortPageColType(tableData, elementTreeMap);

            } else {
                SubProjectTreeIndex.DataLevelTree rootData = tableData.aiDatas.get(tableData.aiDatas.size() - 2);
                List<Integer> rootDataIds = (List<Integer>) rootData.rowData.get("collectionIds");
                TenderProjectPageIndex.PageTreeData rootRowData = allPageTreeDataMap.get(rootDataIds.get(0));
                rootData.rowData.putAll(rootRowData.rowData);

                SubProjectTreeIndex.DataLevelTree orderData = tableData.aiDatas.get(tableData.aiDatas.size() - 1);
                List<UserColName> userColumns = sortUserColName(tableData, rootData, orderData, OrderConfig.DESC_MODEL);
                int length = tableData.userColumns.size();
                for (int i = 0; i < length; i++) {
                    UserColName userColNameTmp = tableData.userColumns.get(i);
                    if (i == 0) {
                        userColNameTmp.indexShowName = userColNameTmp.index;
                    } else {
                        userColNameTmp.indexShowName = "C" + i;
                    }
                    if (!Objects.equal(userColNameTmp.index, "pte")) {
                        for (UserColName uc : userColumns) {
                            if (Objects.equal(userColNameTmp.index, uc.index)) {
                                userColNameTmp.rank = uc.rank;
                                userColNameTmp.sumary = uc.sumary;
                                break;
                            }
                        }
                    }
                }
                rootData.rowData.clear();
                rootData.rowData.put("collectionIds", rootDataIds);
            }


            if (java.util.Objects.isNull(tableData.evaluationSortConfig)) {
                tableData.evaluationSortConfig = tenderEvaluationSortConfigService.createOne(project.getQueryprojectid());
            }
            tableData.evaluationSortConfig.userColumns = tableData.userColumns;
            tenderEvaluationSortConfigService.save(tableData.evaluationSortConfig);

            tenderEvaluationConfigService.updateEvaluationConfig(project.getQueryprojectid());
            //对其他内容以:进行排序
            sortOthersPageData(tableData, elementTreeMap);
            dealAiCoType(tableData);
            if (tableData.evaluationConfig.needInit) {
                tenderEvaluationConfigService.saveMarkingData(tableData.evaluationConfig, project.getQueryprojectid());
            }
        }
    }


    /**
     * 清单页中sn带:的（其他）行，按:前的用户编号分组，再按用户列的顺序重新排列
     */
    private void sortOthersPageData(FileCache.TenderTableData tableData, Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap) {
        for (TenderProjectPageIndex.PageData pageData : tableData.pageDataMap.pageDatas.values()) {
            if (pageData.pageDatas != null && pageData.pageDatas.size() > 0) {
                TenderProjectPageIndex.ElementTree elementTree = elementTreeMap.get(pageData.pageDatas.get(0).pageId);
                if (TenderProjectPageIndex.isBillItem(elementTree)) {

                    Map<String, List<TenderProjectPageIndex.PageTreeData>> pageDataMap = initPageDataMap(tableData.userColumns);
                    List<TenderProjectPageIndex.PageTreeData> tmpData = new ArrayList<>();

                    //判断是否有（其他）
                    boolean hasOthers = false;

                    for (int i = 0; i < pageData.pageDatas.size(); i++) {
                        TenderProjectPageIndex.PageTreeData treeData = pageData.pageDatas.get(i);
                        if (treeData.rowData.containsKey("sn")) {
                            String snStr = (String) treeData.rowData.get("sn");
                            if (snStr.contains(":")) {
                                hasOthers = true;

                                String indexKey = snStr.split(":")[0];
                                if (pageDataMap.containsKey(indexKey)) {
                                    pageDataMap.get(indexKey).add(treeData);
                                }
                            } else {
                                if (hasOthers) {
                                    for (UserColName userColumn : tableData.userColumns) {
                                        if (Objects.equal(userColumn.index, "pte")) {
                                            tmpData.addAll(pageDataMap.get("pte"));
                                        } else {
                                            String userId = userColumn.userId;
                                            List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                                            if (tmp.size() > 0) {
                                                tmpData.addAll(tmp);
                                            }
                                        }
                                    }
                                    pageDataMap = initPageDataMap(tableData.userColumns);
                                    hasOthers = false;
                                }
                                pageDataMap.get("pte").add(treeData);
                            }
                        } else {
                            if (i != pageData.pageDatas.size() - 1) {
                                pageDataMap.get("pte").add(treeData);
                            }
                        }

                        if (i == pageData.pageDatas.size() - 1) {
                            for (UserColName userColumn : tableData.userColumns) {
                                if (Objects.equal(userColumn.index, "pte")) {
                                    tmpData.addAll(pageDataMap.get("pte"));
                                } else {
                                    String userId = userColumn.userId;
                                    List<TenderProjectPageIndex.PageTreeData> tmp = pageDataMap.get(userId);
                                    if (tmp.size() > 0) {
                                        tmpData.addAll(tmp);
                                    }
                                }
                            }
                            tmpData.add(treeData);
                        }
                    }


                    pageData.pageDatas = tmpData;
                }

            }
        }
    }

    /**
     * 针对pte和user的
     */
    private Map<String, List<TenderProjectPageIndex.PageTreeData>> initPageDataMap(List<UserColName> userColumns) {
        Map<String, List<TenderProjectPageIndex.PageTreeData>> pageItem = Maps.newHashMap();
        userColumns.forEach(userColumn -> {
            if (Objects.equal(userColumn.index, "pte")) {
                List<TenderProjectPageIndex.PageTreeData> pteData = new ArrayList<>();
                pageItem.put("pte", pteData);
            } else {
                List<TenderProjectPageIndex.PageTreeData> conData = new ArrayList<>();
                pageItem.put(userColumn.userId, conData);
            }
        });
        return pageItem;
    }

}

package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.dto.Itembreakdown;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.stereotype.Service;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;
    private final EvaluationAccuracyService tenderAccuracyService;
    private final LoadingCache<Integer, FileCache> projectFileCache;


    private void dealDefaultAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, FileCache.TenderTableData tData) {
        List<SubProjectTreeIndex.DataLevelTree> aiDatas = tData.aiDatas;
        if (aiDatas != null && aiDatas.size() > 0) {

            //填充page data
            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
                    for (Integer collectionId : collectionIds) {
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
                            if (pageTreeData.linkSumId != 0) {
                                pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                                if (aiData.ispreamble) {
                                    aiData.rowData.put("pageno", "");
                                } else {
                                    aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                                }
                                break;
                            }
                        }
                    }
                }
            });

            DataLevelTree rootDataLevelTree = aiDatas.remove(0);
            rootDataLevelTree.name = "Final Summary";
            rootDataLevelTree.l = 0;
            aiDatas.add(rootDataLevelTree);
            DataLevelTree orderDataLevelTree = new DataLevelTree();
            orderDataLevelTree.l = 0;
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);
        }
    }

    public FileCache loadProjectFileCache(int projectID) throws IOException {
        FileCache fileCache = null;
        Project project = projectDao.findOne(projectID);
        if (project != null) {
            //如果是子项 需要读取子项的数据
            fileCache = loadSubMissionProjectFileCache(project, false);
        }
        return fileCache;
    }


    /**
     * 设置分析对标数据
     */
    private void setEvaluationBreakDown(List<UserColName> userColumns, PageTreeData p, PageTreeData value) {
        //填充默认分标 数据
        p.rowData.put("linkBreakdownId", value.id);
        if (userColumns != null) {
            for (UserColName userColName : userColumns) {
                setTenderBreakDown(userColName.index, p, value);
            }
        } else {
            setTenderBreakDown(p, value);
        }
    }

    private void setTenderBreakDown(String key, PageTreeData p, PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) ((Map) value.rowData.get(key)).get("adjustbreakdown");
        List<Integer> quoted = (List<Integer>) ((Map) value.rowData.get(key)).get("quoted");
        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                ((Map) p.rowData.get(key)).put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));
                if (quoted != null && quoted.size() > 0 && quoted.get(quoted.size() - 1) == 1) {
                    ((Map) p.rowData.get(key)).put("quoted", 1);
                } else {
                    ((Map) p.rowData.get(key)).put("quoted", 0);
                }
            }
        }

    }

    private void setTenderBreakDown(PageTreeData p, PageTreeData value) {
        List<Itembreakdown> breakdown = (List<Itembreakdown>) value.rowData.get("description");
        if (breakdown != null) {
            Itembreakdown itembreakdown = breakdown.get(breakdown.size() - 1);
            if (itembreakdown != null) {
                p.rowData.put("adjustnetrate", getBreakDValue(value.rowData, itembreakdown));

            }
        }
    }

    public String getBreakDValue(Map<String, Object> rowData, Itembreakdown itembreakdown) {
        if (rowData.get("hasFormula") != null && (boolean) rowData.get("hasFormula")) {
            return itembreakdown.rate != null ? String.valueOf(itembreakdown.rate) : null;
        } else {
            return itembreakdown.rateExpr != null ? String.valueOf(itembreakdown.rateExpr) : null;
        }
    }


    /**
     * 处理分析对标
     */
    private void dealEvaluationBreakDown(PageTreeData p, PageTreeData value, List<UserColName> userColumns, Byte ptype, List<PageTreeData> breakDowns, int pageNum) {
        if (ptype != null && ptype == 2) {
            boolean isNotUsedItem = fileCacheServiceTool.isNotUsedItem(p.rowData);
            boolean sumItemParent = p.rowData.containsKey("billitemmode") && 1 == (int) p.rowData.get("billitemmode");
            if (!(isNotUsedItem || sumItemParent)) {
                Byte ppricetype = (Byte) p.rowData.get("pricetype");
                String billItemUnit = (String) p.rowData.get("unit");
                if (billItemUnit != null) {
                    billItemUnit = billItemUnit.toUpperCase();
                }
                if (ppricetype != null && (ppricetype == 2 || ppricetype == 1) && !(ppricetype == 1 && Objects.equal(billItemUnit, "ITEM") && isEmptyQty(p.rowData))) {
                    setEvaluationBreakDown(userColumns, p, value);
                }
            }
            p.rowData.put("childIsRate", 9);
        } else {
            //当前和后面的数据都不满足
            breakDowns.set(pageNum, value);
        }
    }

    /**
     * 处理分析对标 标题行
     */
    private void dealHeadingEvaluationBreakDown(List<PageTreeData> breakDowns, int pageNum, Byte type, PageTreeData value, List<UserColName> userColumns, Integer childIsRate) {
        if (breakDowns.get(pageNum) != null && type == 2 && childIsRate == null) {
            //当前和后一条数据比较
            PageTreeData breakDown = breakDowns.get(pageNum);
            if (Objects.equal(breakDown.rowData.get("billitempid"), value.rowData.get("billitempid"))) {
                //父子数据，查找条目对应的标准
                List<Itembreakdown> breakdownList = (List<Itembreakdown>) breakDown.rowData.get("description");
                if (breakdownList.get(breakdownList.size() - 1) != null) {
                    String breakdownUnit = breakdownList.get(breakdownList.size() - 1).applyUnit;
                    String billItemUnit = (String) value.rowData.get("unit");
                    Byte pricetype = (Byte) value.rowData.get("pricetype");

                    String breakdownUnitUp = null;
                    String billItemUnitUp = null;

                    if (breakdownUnit != null) {
                        breakdownUnitUp = breakdownUnit.toUpperCase();
                    }

                    if (billItemUnit != null) {
                        billItemUnitUp = billItemUnit.toUpperCase();
                    }

                    boolean sumItemParent = value.rowData.containsKey("billitemmode") && 1 == (int) value.rowData.get("billitemmode");

                    if (Objects.equal(breakdownUnitUp, billItemUnitUp) && !Objects.equal(breakdownUnit, "[Null]") && !(pricetype == 1 && Objects.equal(billItemUnitUp, "ITEM") && isEmptyQty(value.rowData)) && !sumItemParent) {
                        //单位相同且不等于null 就满足上面的规则
                        setEvaluationBreakDown(userColumns, value, breakDowns.get(pageNum));
                    }
                }
            }
        }
    }

    public boolean isSumRow(int repIteType) {
        if (13 == repIteType
                || 24 == repIteType
                || 25 == repIteType
                || 26 == repIteType
                || 10 == repIteType) {
            return true;
        } else {
            return false;
        }
    }

    public Object getNegativeValue(int repIteType, Map<String, Object> userIndexMap, String amoutKey, boolean isHaveAccuracy, int projectId) {
        Object reuslt = userIndexMap == null || userIndexMap.get(amoutKey) == null ? "" : formatGrouping(userIndexMap.get(amoutKey), isHaveAccuracy,projectId);
        if (reuslt != null && !reuslt.toString().equals("-") && !reuslt.toString().equals("")) {
            if (isSumRow(repIteType)) {
                if (reuslt.toString().contains("-")) {
                    reuslt = reuslt.toString().replace("-,", "");
                    reuslt = reuslt.toString().replace("-", "");
                    return "(" + reuslt + ")";
                }
            }
        }
        return reuslt;
    }

    public Object getNegativeQty(Object qty) {
        String qtyV = qty == null ? "" : qty.toString();
        if (!qtyV.equals("") && !qtyV.equals("-")) {
            if (qtyV.contains("-")) {
                qtyV = qtyV.toString().replace("-,", "");
                qtyV = qtyV.toString().replace("-", "");
                return "(" + qtyV + ")";

            }
        }

        return qtyV;

    }


    /**
     * 判断qty是否为空
     */
    private boolean isEmptyQty(Map<String, Object> rowData) {
        AtomicBoolean ret = new AtomicBoolean(true);

        if (rowData.get("qty_extend_key") != null) {
            //非PTE
            AtomicBoolean isQty = new AtomicBoolean(true);
            JSONArray cols = (JSONArray) rowData.get("expandcolumns");
            cols.forEach(expandcolumn -> {
                if (isQty.get()) {
                    //QTY
                    isQty.set(false);
                    if (DataUtil.isNumeric(((JSONObject) expandcolumn).get("value"))) {
                        ret.set(false);
                    }
                } else {
                    isQty.set(true);
                }
            });
        } else {
            //PTE
            if (rowData.get("qty") != null && DataUtil.isNumeric(rowData.get("qty"))) {
                ret.set(false);
            }
        }
        return ret.get();
    }

    private void addEvaluationAIExcelData(JSONObject data, ColType colType, List<DataLevelTree> pageDatas, String pname, List<UserColName> userColumns, boolean isHaveAccuracy) {
        JSONArray tables = data.getJSONArray("tables");
        JSONObject tData = new JSONObject();
        tables.add(tData);
        tData.put("name", "");

        //设置供应商
        if (userColumns != null) {
            JSONArray datas = new JSONArray();
            tData.put("suppliers", datas);
            userColumns.forEach(userColumn -> {
                if (!Objects.equal(userColumn.index, "pte")) {
                    JSONObject subData = new JSONObject();
                    subData.put("index", userColumn.indexShowName);
                    subData.put("name", userColumn.name);
                    datas.add(subData);
                }
            });
        }

        //设置表格内容
        if (pageDatas != null) {
            JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            AtomicInteger index = new AtomicInteger(0);
            pageDatas.forEach(pageTreeData -> {
                JSONObject rData = new JSONObject();
                rData.put("-1", pageTreeData.l);
                rData.put("0", index.incrementAndGet());
                datas.add(rData);

                Map<String, Object> rowData = pageTreeData.rowData;
                String colName = null;
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    if (userIndex.size() == 1) {
                        rData.put(String.valueOf(i + 1), pageTreeData.name);
                    } else if (userIndex.size() == 2) {
                        rData.put(String.valueOf(i + 1), rowData == null || rowData.get(userIndex.get(1)) == null ? "" : rowData.get(userIndex.get(1)));
                    } else {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(1));
                        rData.put(String.valueOf(i + 1), userIndexMap == null || userIndexMap.get(userIndex.get(2)) == null ? "" : formatGrouping(userIndexMap.get(userIndex.get(2)), false,0));
                    }
                }
            });
        }
    }

    @Override
    public FileCache getProjectFileFromCache(int key) {
        try {
            return projectFileCache.get(key);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeProjectFileFromCache(int key) {
        projectFileCache.invalidate(key);
    }

    private Object formatGrouping(Object object, boolean isHaveAccuracy,int projectId) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            if (isHaveAccuracy) {
                EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
                amount = accuracy.formatNumber(amount,"AMOUNT");
            }
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(amount);
        } else {
            return object;
        }
    }

    private final ProjectDao projectDao;


    private void elementYNEvaluationTreeToMap(PageDataMap pageDataMap, ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, PageTreeData> allPageTreeDataMap, List<DataLevelTree> aiDatas, int sumtype, Map<Integer, Integer> subTotalSumarryMap, Map<Integer, List<Integer>> extendFilter, int levelIndex, ElementTree pElementTree) {
        if (elementTree != null) {
            DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                dataLevelTree = new DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label, false);
                dataLevelTree.reportType = elementTree.reportType;
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                //归集应该有一样的Id归集
                dataLevelTree.rowData = Maps.newHashMap();

                //取父项详细信息
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");

                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                //删除
                                removeIds.add(collectionId);
                            }
                        }
                    });
                    collectionIds.removeAll(removeIds);
                }

            } else if (sumtype == SumarryType.YNSUBTOTAL.getValue()) {
                //增加一级 生成小计标题
                PageData pageData = pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
                int levelIndexFinal = levelIndex;
                pageData.pageDatas.forEach(pageTreeData -> {
                    if (subTotalSumarryMap.containsKey(pageTreeData.id)) {
                        int collectionId = subTotalSumarryMap.get(pageTreeData.id);
                        int billitemid = (int) allPageTreeDataMap.get(collectionId).rowData.get("billitemid");
                        if (extendFilter.containsKey(billitemid)) {
                            DataLevelTree subDataLevelTree = new DataLevelTree(pageTreeData.id, pElementTree.id, levelIndexFinal, pageTreeData.description, true);
                            subDataLevelTree.rowData = Maps.newHashMap();
                            subDataLevelTree.rowData.put("collectionIds", Lists.newArrayList(extendFilter.get(billitemid)));
                            //小计详细内容
                            aiDatas.add(subDataLevelTree);
                            //增加一级后删除这部分
                            extendFilter.remove(billitemid);
                        }
                    }
                });
            }


            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementYNEvaluationTreeToMap(pageDataMap, child, elementTreeMap, allPageTreeDataMap, aiDatas, sumtype, subTotalSumarryMap, extendFilter, levelIndex + 1, elementTree);
                }
            }
        }
    }

    private void elementDefaultEvaluationTreeToMap(ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, PageTreeData> allPageTreeDataMap, int levelIndex, List<DataLevelTree> aiDatas) {
        if (elementTree != null) {
            DataLevelTree dataLevelTree = null;
            if (!elementTree.isPage) {
                dataLevelTree = new DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label);
                dataLevelTree.reportType = elementTree.reportType;
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                //归集应该有一样的Id归集
                dataLevelTree.rowData = Maps.newHashMap();
                //取父项详细信息
                if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }
                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");

                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                //删除
                                removeIds.add(collectionId);
                            }
                        }
                    });

                    collectionIds.removeAll(removeIds);
                }
            }

            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementDefaultEvaluationTreeToMap(child, elementTreeMap, allPageTreeDataMap, levelIndex + 1, aiDatas);
                }
            }
        }
    }


    private void elementEvaluationTreeToMap(ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, Set<Integer>> elementTreeMapTbale, List<ElementTree> finalSumarryList) {
        if (elementTree != null) {
            elementTreeMap.put(elementTree.id, elementTree);
            //建立 层级的子项关系表
            if (elementTree.isPage) {
                if (elementTreeMap.containsKey(elementTree.pid)) {
                    ElementTree temp = elementTreeMap.get(elementTree.pid);
                    int hid = temp.id;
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
            }

            if (elementTree.isPage && PageTypeConvertor.isFinalCollection(elementTree.pageType)) {
                finalSumarryList.add(elementTree);
            }
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    elementEvaluationTreeToMap(child, elementTreeMap, elementTreeMapTbale, finalSumarryList);
                }
            }
        }
    }

    private void setPreamble(ElementTree elementTree, boolean isPreamble) {
        boolean preamble = isPreamble;
        if (elementTree != null) {
            if (elementTree.ispreamble) {
                preamble = true;
            }
            elementTree.ispreamble = preamble;
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    setPreamble(child, preamble);
                }
            }
        }
    }

}

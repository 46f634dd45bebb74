package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.SumarryType;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class EvaluationFileCacheServiceImp implements EvaluationFileCacheService {

  private final EvaluationFileCacheServiceTool fileCacheServiceTool;

  private final EvaluationAccuracyService tenderAccuracyService;

  private final ProjectDao projectDao;

  private TenderProjectPageIndex.ColType changePageColTypeToEvaluationYN(
          TenderProjectPageIndex.ColType pageColType, List<UserColName> users, int pageType,
          TenderProjectPageIndex.ElementTree elementTree) {
    TenderProjectPageIndex.ColType newPageColType = new TenderProjectPageIndex.ColType();
    newPageColType.colModel = Lists.newArrayList();
    newPageColType.colNames = Lists.newArrayList();
    newPageColType.groupHeaders = Lists.newArrayList();
    final Map<String, String> groupHeadersMap = Maps.newHashMap();
    if (pageColType.groupHeaders != null) {
      pageColType.groupHeaders.forEach(header -> {
        boolean isNext = false;
        for (String colModelName : pageColType.colModel) {
          if (isNext) {
            groupHeadersMap.put(colModelName, header.name);
            isNext = false;
            break;
          }
          if (Objects.equal(header.startColumnName, colModelName)) {
            isNext = true;
          }
        }
        groupHeadersMap.put(header.startColumnName, header.name);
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
      boolean isRateHide = false;
      for (int i = 0; i < pageColType.colModel.size(); i++) {
        String colModel = pageColType.colModel.get(i);
        String colName = pageColType.colNames.get(i);
        if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
          groupHeader.name = "";
          if (Objects.equal(colModel, "description")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  if (groupHeader.startColumnName == null) {
                      groupHeader.startColumnName = colModel;
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
              boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
              if (!isSum) {
                  newPageColType.colModel.add("tradeCode");
                  newPageColType.colNames.add("Trade Code");
                  numberOfColumns++;

                  newPageColType.colModel.add("elementCode");
                  newPageColType.colNames.add("Element Code");
                  numberOfColumns++;
              }
          } else if (Objects.equal(colModel, "remark")) {
              groupHeader.numberOfColumns = numberOfColumns;
              newPageColType.groupHeaders.add(groupHeader);
              for (UserColName userColName : users) {
                  dealEvalExtendUserHeader(userColName, elementTree, groupHeader,
                          groupHeadersMap, newPageColType, colModelExtendIndex, pageColType,
                          isRateHide);
              }
          } else if (colModel.toLowerCase().contains("qty")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  String name = groupHeadersMap.get(colModel);
                  if (name != null) {
                      TenderProjectPageIndex.GroupHeader groupHeaderSec =
                              new TenderProjectPageIndex.GroupHeader();
                      groupHeaderSec.startColumnName = colModel;
                      groupHeaderSec.numberOfColumns = 1;
                      groupHeaderSec.name = name;
                      newPageColType.groupHeadersSec.add(groupHeaderSec);
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
          } else if (colModel.toLowerCase().contains("amount")) {
              colModelExtendIndex.add(i);
          } else if (colModel.toLowerCase().contains("markuprate")) {
              if (pageColType.hideCols != null &&
                      pageColType.hideCols.contains(colModel)) {
                  isRateHide = true;
              }
          } else if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModel)) {
              if (groupHeader.startColumnName == null) {
                  groupHeader.startColumnName = colModel;
              }
              newPageColType.colModel.add(colModel);
              newPageColType.colNames.add(colName);
              numberOfColumns++;
          }
        } else {
          groupHeader.name = "";
          if (Objects.equal(colModel, "description")) {
              if (pageColType.hideCols == null ||
                      !pageColType.hideCols.contains(colModel)) {
                  if (groupHeader.startColumnName == null) {
                      groupHeader.startColumnName = colModel;
                  }
                  newPageColType.colModel.add(colModel);
                  newPageColType.colNames.add(colName);
                  numberOfColumns++;
              }
              boolean isSum = TenderProjectPageIndex.isSummary(elementTree);
              if (!isSum) {
                  newPageColType.colModel.add("tradeCode");
                  newPageColType.colNames.add("Trade Code");
                  numberOfColumns++;

                  newPageColType.colModel.add("elementCode");
                  newPageColType.colNames.add("Element Code");
                  numberOfColumns++;
              }
          } else if (Objects.equal(colModel, "remark") && users != null) {
              groupHeader.numberOfColumns = numberOfColumns;
              newPageColType.groupHeaders.add(groupHeader);
              for (UserColName userColName : users) {
                  dealEvalNoExtendUserHeader(userColName, elementTree, groupHeader,
                          newPageColType, pageColType, amountName, amountValue, isRateHide);
              }
          } else if (colModel.toLowerCase().contains("amount")) {
              amountName = colModel;
              amountValue = colName;
          } else if (colModel.toLowerCase().contains("markuprate")) {
              if (pageColType.hideCols != null &&
                      pageColType.hideCols.contains(colModel)) {
                  isRateHide = true;
              }
          } else if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModel)) {
              if (groupHeader.startColumnName == null) {
                  groupHeader.startColumnName = colModel;
              }
              newPageColType.colModel.add(colModel);
              newPageColType.colNames.add(colName);
              numberOfColumns++;
          }
        }
      }
    }
    return newPageColType;
  }

  private void dealEvalNoExtendUserHeader(UserColName userColName,
                                      TenderProjectPageIndex.ElementTree elementTree,
                                      TenderProjectPageIndex.GroupHeader groupHeader,
                                      TenderProjectPageIndex.ColType newPageColType,
                                      TenderProjectPageIndex.ColType pageColType,
                                      String amountName, String amountValue, boolean isRateHide) {
    groupHeader = new TenderProjectPageIndex.GroupHeader();
    groupHeader.name = userColName.index;
    groupHeader.userName = userColName.name;
    newPageColType.groupHeaders.add(groupHeader);
    int amountSize = 0;
    if (pageColType.hideCols != null &&
            pageColType.hideCols.contains(amountName)) {
        amountSize = -1;
    }
    if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
        newPageColType.colModel.add(userColName.index + ".adjustnetrate");
        newPageColType.colNames.add("Rate");
        groupHeader.startColumnName = userColName.index + ".adjustnetrate";
        groupHeader.numberOfColumns = 4 + amountSize;
    } else {
        groupHeader.startColumnName = userColName.index + ".s";
        groupHeader.numberOfColumns = 3 + amountSize;
    }
    newPageColType.colModel.add(userColName.index + ".s");
    newPageColType.colNames.add("");

    if (amountSize == 0) {
        newPageColType.colModel.add(userColName.index + "." + amountName);
      newPageColType.colNames.add(amountValue);
    }

    newPageColType.colModel.add(userColName.index + ".remark");
    newPageColType.colNames.add("Remarks");
  }

  private void dealEvalExtendUserHeader(UserColName userColName,
                                    TenderProjectPageIndex.ElementTree elementTree,
                                    TenderProjectPageIndex.GroupHeader groupHeader,
                                    Map<String, String> groupHeadersMap,
                                    TenderProjectPageIndex.ColType newPageColType,
                                    List<Integer> colModelExtendIndex,
                                    TenderProjectPageIndex.ColType pageColType, boolean isRateHide) {
    groupHeader = new TenderProjectPageIndex.GroupHeader();
    groupHeader.name = userColName.index;
    groupHeader.userName = userColName.name;
    newPageColType.groupHeaders.add(groupHeader);
    int colModelExtendIndexSize = colModelExtendIndex.size();
      colModelExtendIndex.forEach(colModelExtend -> {
        String colModelName = pageColType.colModel.get(colModelExtend);
          if (pageColType.hideCols == null ||
                  !pageColType.hideCols.contains(colModelName)) {
              String name = groupHeadersMap.get(colModelName);
              if (name != null) {
                TenderProjectPageIndex.GroupHeader groupHeaderSec =
                        new TenderProjectPageIndex.GroupHeader();
                groupHeaderSec.startColumnName = userColName.index + "." + colModelName;
                groupHeaderSec.numberOfColumns = 1;
                groupHeaderSec.name = name;
                newPageColType.groupHeadersSec.add(groupHeaderSec);
              }
          }
      });
    if (!isRateHide && !TenderProjectPageIndex.isPreliminary(elementTree)) {
        newPageColType.colModel.add(userColName.index + ".adjustnetrate");
        newPageColType.colNames.add("Rate");
        groupHeader.startColumnName = userColName.index + ".adjustnetrate";
        groupHeader.numberOfColumns = 3 + colModelExtendIndexSize;
    } else {
        groupHeader.startColumnName = userColName.index + ".s";
        groupHeader.numberOfColumns = 2 + colModelExtendIndexSize;
    }
    newPageColType.colModel.add(userColName.index + ".s");
    newPageColType.colNames.add("");
    colModelExtendIndex.forEach(index -> {
      String colModelIndex = pageColType.colModel.get(index);
        if (pageColType.hideCols == null ||
                !pageColType.hideCols.contains(colModelIndex)) {
            String colNameIndex = pageColType.colNames.get(index);
            newPageColType.colModel.add(userColName.index + "." + colModelIndex);
            newPageColType.colNames.add(colNameIndex);
        }
    });
    newPageColType.colModel.add(userColName.index + ".remark");
    newPageColType.colNames.add("Remarks");
  }

  public class MarkNoQuoed {
    boolean hasNumberFlag = false;
    boolean hasNullFlag = false;
    boolean symbolEqualFlag = true;
    String lastChildValue = null;
  }

  private void initRateItemParentForEval(FileCache.TenderTableData tableData,
                                       Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap) {
    Map<String, Set<String>> rateItemMapData = tableData.rateItemMap;
    if (null == rateItemMapData){
      return;
    }
    Set<String> pIdSet = rateItemMapData.keySet();
    //Key:PID, Value:CIDSet
    for (String pId : pIdSet) {
      Set<String> cIdSet = rateItemMapData.get(pId);
      //Key:UserIndex Name, Value:MarkNoQuoed data
      Map<String, MarkNoQuoed> userMarks = new HashMap<>();

      for (int i = 0; i < tableData.userColumns.size(); i++) {
        MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
        if (mark == null) {
          mark = new MarkNoQuoed();
          userMarks.put(tableData.userColumns.get(i).index, mark);
        }
        for (String cId : cIdSet) {
          TenderProjectPageIndex.PageTreeData cPageTreeData = allPageTreeDataMap.get(Integer.valueOf(cId));
          Object adjustnetrate = ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .get("adjustnetrate");
          String cRate = (String)adjustnetrate;

          Object isNotUsedItem = cPageTreeData.rowData.get("isNotUsedItem");
          boolean notNU = (null == isNotUsedItem) || (!(Boolean) isNotUsedItem);
          // Just calculate the active item whose isNotUsedItem is false.
          if (notNU) {
            if (mark.lastChildValue == null) {
              mark.lastChildValue = cRate;
            }
            if (DataUtil.isNumeric(cRate)) {
              mark.hasNumberFlag = true;
              break;
            } else if (StringUtils.isEmpty(cRate)) {
              mark.hasNullFlag = true;
              continue;
            } else {
              //Update the flag of child item.
              ((Map) cPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                      .put("quoted", 1);
              mark.symbolEqualFlag = mark.symbolEqualFlag &&
                      (cRate.equals(mark.lastChildValue));
              mark.lastChildValue = cRate;
            }
          }
        }
      }
      for (int i = 0; i < tableData.userColumns.size(); i++) {
        MarkNoQuoed mark = userMarks.get(tableData.userColumns.get(i).index);
        if (!(mark.hasNumberFlag)) {
          String symbolTmp = (mark.symbolEqualFlag ? mark.lastChildValue : "-");
          TenderProjectPageIndex.PageTreeData pPageTreeData = allPageTreeDataMap.get(Integer.valueOf(pId));
          if (mark.hasNullFlag) {
            symbolTmp = null;
          } else {
            ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index)).put(
                    "quoted", 1);
          }
          ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .put("adjustnetrate", symbolTmp);
          ((Map) pPageTreeData.rowData.get(tableData.userColumns.get(i).index))
                  .put("adjustnetrateexp", symbolTmp);
          allPageTreeDataMap.put(Integer.valueOf(pId), pPageTreeData);
        }
      }
    }
  }

  private List<TenderProjectPageIndex.PageTreeData> initBreaks() {
    // prepare a list of 100 empty slots
    final List<TenderProjectPageIndex.PageTreeData> breakDowns = Lists.newArrayList();
    for (int i = 0; i < 100; i++) {
      breakDowns.add(null);
    }
    return breakDowns;
  }

  private void loopEvaluationElementTree(TenderProjectPageIndex.ElementTree elementTree,
                                   FileCache.TenderTableData tableData,
                                   Map<Integer, Billitem> billitemMap,
                                   Table<Integer, Integer, TenderProjectPageIndex.PageTreeData>
                                           pageTreeDataMap,
                                   List<TenderProjectPageIndex.PageTreeData> breakDowns,
                                   List<UserColName> userColumns) {
    if (elementTree.isPage) {
      dealEvaluationBillItem(elementTree, tableData, billitemMap, pageTreeDataMap, breakDowns,
              userColumns);
    } else if (elementTree.children != null) {
      elementTree.children.forEach(child -> {
        loopEvaluationElementTree(child, tableData, billitemMap, pageTreeDataMap,
                breakDowns, userColumns);
      });
    }
  }

  private void dealYNAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap,
                            FileCache.TenderTableData tableData, int sumtype) {
    List<SubProjectTreeIndex.DataLevelTree> aiDatas = tableData.aiDatas;
    if (aiDatas != null && aiDatas.size() > 0) {
      aiDatas.forEach(aiData -> {
        if (aiData.rowData.containsKey("collectionIds")) {
          List<Integer> collectionIds =
                  (List<Integer>)aiData.rowData.get("collectionIds");

              for(Integer collectionId : collectionIds) {
                if (allPageTreeDataMap.containsKey(collectionId)) {
                  TenderProjectPageIndex.PageTreeData pageTreeData =
                          allPageTreeDataMap.get(collectionId);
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
      SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
      rootDataLevelTree.name = "Final Summary";
      rootDataLevelTree.l = 0;
      rootDataLevelTree.isLeaf = true;
      aiDatas.add(rootDataLevelTree);
      SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
      orderDataLevelTree.l = 0;
      orderDataLevelTree.id = "100000";
      orderDataLevelTree.isLeaf = true;
      orderDataLevelTree.name = "Rank by Quotation";
      orderDataLevelTree.rowData = Maps.newHashMap();
      aiDatas.add(orderDataLevelTree);
    }
  }

  @Override
  public JSONArray loadExcelData(int projectId) throws ExecutionException,
          IOException {
    JSONArray result = null;
    EvaluationAccuracyService.AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
    Project project = projectDao.findOne(projectId);
    boolean isYN = project.getAreaType() == TBQProjectAreaType.INA.getValue();
    boolean isSubTotalType = project.getSumType() == SumarryType.YNSUBTOTAL.getValue();
    List<Object> fileCache = loadExcelProjectFileCache(project);
    if (fileCache != null) {
      boolean isHaveAccuracy = tenderAccuracyService.isHaveAccuracy(projectId);
      TenderProjectPageIndex.ElementTree elementTree =
              (TenderProjectPageIndex.ElementTree)fileCache.get(0);
      FileCache.TenderTableData tableData = (FileCache.TenderTableData)fileCache.get(1);
      if (elementTree != null && tableData != null) {
      result = convertToTenderExcelData(elementTree, tableData, accuracy,
              isHaveAccuracy, projectId, isYN, isSubTotalType);
      }
    }
    return result;
  }

  private JSONArray convertToTenderExcelData(TenderProjectPageIndex.ElementTree elementTree,
                                             FileCache.TenderTableData tableData,
                                             EvaluationAccuracyService.AccuracyTool accuracy,
                                             boolean isHaveAccuracy, int projectId,
                                             boolean isYN, boolean isSubTotalType) {
    JSONArray result = new JSONArray();
    JSONArray billItemResult = new JSONArray();
    AtomicReference<JSONObject> tradeItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> preliminaryItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);
    AtomicReference<JSONObject> collectionRateItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> collectionItem = new AtomicReference<>(null);
    AtomicReference<JSONObject> lastCollectionItem = new AtomicReference<>(null);
    Set<String> tradeCodeMapItemNoNumbers = Sets.newHashSet();
    loadAIExcelData(tableData, accuracy, isYN);
    JSONObject data = new JSONObject();
    data.put("name", "Intelligent Analysis");
    data.put("tables", new JSONArray());
    data.put("type", "0");
    String pname = "Intelligent Analysis";
    addEvaluationAIExcelData(data, tableData.aiColType, tableData.aiDatas, pname,
            tableData.userColumns, isHaveAccuracy);
    result.add(data);
    Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
    tableData.pageDataMap.pageDatas.values().forEach(pageData -> {
      if (pageData.pageDatas != null) {
        pageData.pageDatas.forEach(pageTreeData -> {
          if (!fileCacheServiceTool.isRemoveOthers(pageTreeData, tableData)) {
            allPageTreeDataMap.put(pageTreeData.id, pageTreeData);
          }
        });
      }
    });
    initRateItemParentForEval(tableData, allPageTreeDataMap);
    if (preliminaryItem.get() != null) {
      result.add(preliminaryItem.get());
    }
    if (preliminaryItemCollection.get() != null) {
      result.add(preliminaryItemCollection.get());
    }
    result.addAll(billItemResult);
    return result;
  }

  private void initData(String name, int type, AtomicReference<JSONObject> p,
                        AtomicReference<JSONObject> reference, String pageNo) {
    JSONObject data = null;
    // create the shared item once, then reuse it
    if (reference.get() == null) {
      data = new JSONObject();
      reference.set(data);
      data.put("name", name);
      data.put("type", Integer.valueOf(type));
      data.put("tables", new JSONArray());
      data.put("colSize", Integer.valueOf(0));
      data.put("isExtendMore", Boolean.valueOf(false));
    } else {
      data = reference.get();
    }
    data.put("pageNo", pageNo);
    p.set(data);
  }
}

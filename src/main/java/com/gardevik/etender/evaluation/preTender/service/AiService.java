/*
 * Builds and stores the rows and column layout of a summary table over a project's element tree.
 * genAndSaveAiDatas walks the tree depth first into a flat list of DataLevelTree rows. It then
 * fills each row's page number from linked summary pages in the BaseBillPricecCalculation maps,
 * moves the first row to the end as the final summary, appends a rank row and writes the list to
 * the project's aiRowData file. genAiCoType separately builds the matching columns for a list of
 * contractors, and loadFile reads the file by the same name.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * @Package: com.gardevik.etender.evaluation.preTender.service
 * @Description: < AI>
 */
@Service
public class AiService {
  private final StaticFileHandle staticFileHandle;

  public AiService(StaticFileHandle staticFileHandle) {
    this.staticFileHandle = staticFileHandle;
  }

  // 填充数据
  public void genAndSaveAiDatas(TenderProjectPageIndex.ElementTree elementTree, Project project, BaseBillPricecCalculation baseBillPricecCalculation) {
    // 1.数据
    List<SubProjectTreeIndex.DataLevelTree> aiDatas = Lists.newArrayList();
    // 2.组装数据
    assemblyAiBaseData(elementTree, aiDatas, baseBillPricecCalculation);
    // 3.处理数据
    dealDefaultAIData(aiDatas, baseBillPricecCalculation);
    // 4.保存止文件
    saveAiRowDataFile(project, aiDatas);
  }

  /**
   * Runs first in genAndSaveAiDatas, since the later page-number step reads the collectionIds
   * stored here; a null tree leaves aiDatas empty, and the empty list is still saved.
   */
  private void assemblyAiBaseData(TenderProjectPageIndex.ElementTree elementTree, List<SubProjectTreeIndex.DataLevelTree> aiDatas, BaseBillPricecCalculation tableData) {
    if (elementTree != null) {
      int levelIndex = -1;
      // Starting at -1 puts the top node at level -1 and its direct children at 0, with each
      // deeper generation one higher.
      aiBaseData(elementTree, tableData.elementTreeMap, tableData.allPageTreeDataMap, levelIndex, aiDatas);
    }
  }

  private void aiBaseData(TenderProjectPageIndex.ElementTree elementTree, Map<Integer, TenderProjectPageIndex.ElementTree> elementTreeMap, Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, int levelIndex, List<SubProjectTreeIndex.DataLevelTree> aiDatas) {
    if (elementTree != null) {
      SubProjectTreeIndex.DataLevelTree dataLevelTree = null;
      // Page nodes add no row, but their children are still visited below, one level deeper.
      if (!elementTree.isPage) {
        dataLevelTree = new SubProjectTreeIndex.DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label);
        dataLevelTree.reportType = elementTree.reportType;
        aiDatas.add(dataLevelTree);
        if (elementTree.ispreamble) {
          dataLevelTree.ispreamble = true;
        }
        dataLevelTree.rowData = Maps.newHashMap();
        // A node without its own non-empty collectionIds inherits its parent's list, found by pid,
        // when the parent has one.
        if (elementTree.collectionIds != null && elementTree.collectionIds.size() > 0) {
          dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
        } else {
          TenderProjectPageIndex.ElementTree parent = elementTreeMap.get(elementTree.pid);
          if (parent != null && parent.collectionIds != null) {
            dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
          }
        }
        // 去掉其链接汇总页已在集合中的页
        if (dataLevelTree.rowData.containsKey("collectionIds")) {
          // This is the same list object the element tree holds, so the removal below changes the
          // tree's list too.
          List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");
          List<Integer> removeIds = Lists.newArrayList();
          collectionIds.forEach(collectionId -> {
            TenderProjectPageIndex.PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
            // An id is dropped when its page links to a summary page whose own collectionId is
            // already in the list. Example: ids [10, 20], page 10 has linkSumId 5 and page 5 has
            // collectionId 20, so 10 is removed, leaving [20].
            if (collectionPageTreeData.linkSumId != 0) {
              collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
              if (collectionIds.contains(collectionPageTreeData.collectionId))
                removeIds.add(collectionId);
            }
          });
          // Removal waits until after forEach, since removing from the list while it is being
          // iterated would throw ConcurrentModificationException.
          collectionIds.removeAll(removeIds);
        }
      }
      if (elementTree.children != null) {
        for (TenderProjectPageIndex.ElementTree child : elementTree.children) {
          // Recursion is pre-order, so a parent's row comes before its descendants' rows in
          // aiDatas.
          aiBaseData(child, elementTreeMap, allPageTreeDataMap, levelIndex + 1, aiDatas);
        }
      }
    }
  }

  /**
   * Same page-number and summary steps as dealDefaultAIData, except that it takes the page map as
   * an argument and also marks the summary and rank rows as leaves.
   */
  private void dealYNAIData(Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap, List<SubProjectTreeIndex.DataLevelTree> aiDatas, BaseBillPricecCalculation tableData, int sumtype) {
    if (aiDatas != null && aiDatas.size() > 0) {
      // 首先，进行页面No.来源处理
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
                  break;
                }
                aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                break;
              }

            }
          }
        }
      });
      // 修改汇总项
      SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
      rootDataLevelTree.name = "Final Summary";
      rootDataLevelTree.l = 0;
      rootDataLevelTree.isLeaf = true;
      aiDatas.add(rootDataLevelTree);
      /// 排名
      SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
      orderDataLevelTree.l = 0;
      orderDataLevelTree.id = "100000";
      orderDataLevelTree.isLeaf = true;
      orderDataLevelTree.name = "Rank by Quotation";
      orderDataLevelTree.rowData = Maps.newHashMap();
      aiDatas.add(orderDataLevelTree);

    }
  }

  /**
   * colModel and colNames are parallel lists, one entry per column in display order. Example for
   * contractors pte and A: name, page number, rowData.pte.adjustnetamount (PTE Amount), then A's
   * adjustnetamount, percent, pteSub and ptePercent, seven columns in all.
   */
  public TenderProjectPageIndex.ColType genAiCoType(List<Contractor> userColumns) {
    // ---------------------colType计算start--------------------------
    TenderProjectPageIndex.ColType aiColType = new TenderProjectPageIndex.ColType();

    aiColType.colModel = Lists.newArrayList();
    aiColType.colNames = Lists.newArrayList();
    aiColType.groupHeaders = Lists.newArrayList();
    aiColType.groupHeadersSec = Lists.newArrayList();
    //表头
    // name
    aiColType.colModel.add("name");
    aiColType.colNames.add("Description");
    // 页码
    aiColType.colModel.add("rowData.pageno");
    aiColType.colNames.add("Page No.");
    userColumns.forEach(userColumn -> {
      aiColType.colModel.add("rowData." + userColumn.index + ".adjustnetamount");
      // Guava's Objects.equal is null-safe, so a contractor with a null index gets the bidder
      // columns, not the pte column.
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
        //表头

        TenderProjectPageIndex.GroupHeader groupHeader = new TenderProjectPageIndex.GroupHeader();
        groupHeader.name = userColumn.indexShowName + " " + userColumn.name;
        groupHeader.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
        // Spans the four columns just added for this contractor, counted from adjustnetamount, so
        // their order above must not change.
        groupHeader.numberOfColumns = 4;
        aiColType.groupHeaders.add(groupHeader);

        TenderProjectPageIndex.GroupHeader groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
        groupHeaderSec.name = "Quotation";
        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
        // The second header row splits those four into two pairs: amount and percent under
        // Quotation, difference and PTE percent under Compare with PTE.
        groupHeaderSec.numberOfColumns = 2;
        aiColType.groupHeadersSec.add(groupHeaderSec);

        groupHeaderSec = new TenderProjectPageIndex.GroupHeader();
        groupHeaderSec.name = "Compare with PTE";
        groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".pteSub";
        groupHeaderSec.numberOfColumns = 2;
        aiColType.groupHeadersSec.add(groupHeaderSec);
      }
    });

    return aiColType;
  }

  private void dealDefaultAIData(List<SubProjectTreeIndex.DataLevelTree> aiDatas, BaseBillPricecCalculation tableData) {
    Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap = tableData.allPageTreeDataMap;
    if (aiDatas != null && aiDatas.size() > 0) {
      // 首先，进行页面No.来源处理
      aiDatas.forEach(aiData -> {
        // Every row built by aiBaseData has a rowData map, so this lookup needs no null check.
        if (aiData.rowData.containsKey("collectionIds")) {
          List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");
          // Only the first id that is in the map and links to a summary page sets the page number.
          // Preamble rows get an empty string and other rows the linkpage value of the linked
          // page; rows with no such id get no pageno.
          for (Integer collectionId : collectionIds) {
            if (allPageTreeDataMap.containsKey(collectionId)) {
              TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
              if (pageTreeData.linkSumId != 0) {
                pageTreeData = allPageTreeDataMap.get(pageTreeData.linkSumId);
                if (aiData.ispreamble) {
                  aiData.rowData.put("pageno", "");
                  break;
                }
                aiData.rowData.put("pageno", pageTreeData.rowData.get("linkpage"));
                break;
              }

            }
          }
        }
      });
      // 修改汇总项
      SubProjectTreeIndex.DataLevelTree rootDataLevelTree = aiDatas.remove(0);
      // The first row is the top node when that node is not a page; it is relabelled as the
      // overall summary at level 0 and moved to the end.
      rootDataLevelTree.name = "Final Summary";
      rootDataLevelTree.l = 0;
      aiDatas.add(rootDataLevelTree);
      /// 排名
      SubProjectTreeIndex.DataLevelTree orderDataLevelTree = new SubProjectTreeIndex.DataLevelTree();
      orderDataLevelTree.l = 0;
      // The rank row has a fixed id and an empty rowData map.
      orderDataLevelTree.id = "100000";
      orderDataLevelTree.name = "Rank by Quotation";
      orderDataLevelTree.rowData = Maps.newHashMap();
      aiDatas.add(orderDataLevelTree);
    }
  }

  // ****************************************************** 文件 **************************************************************************

  public Resource loadFile(int projectId) {
    // Uses the same file name as saveAiRowDataFile.
    return staticFileHandle.loadFile(projectId, "aiRowData");
  }

  private void saveAiRowDataFile(Project project, List<SubProjectTreeIndex.DataLevelTree> aiDatas) {
    try {
      // Any failure is printed and swallowed, so genAndSaveAiDatas returns normally even when
      // nothing was written.
      staticFileHandle.storageArrayFile(project.getId(), aiDatas, "aiRowData");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}

/*
 * Flattens the project page tree into a list of DataLevelTree rows for the AI comparison view,
 * gives each row a page number, and stores the list as the project's "aiRowData" file.
 * genAndSaveAiDatas runs three steps in a fixed order. First, assemblyAiBaseData walks the tree
 * and fills each row's rowData "collectionIds". Next, dealDefaultAIData reads those ids against
 * allPageTreeDataMap to set "pageno" and reorders the list. Last, saveAiRowDataFile writes the
 * list through StaticFileHandleV3. genAiCoType separately builds the matching grid column model
 * from the contractor columns, and loadFile reads the stored file back.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.GroupHeader;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.Project_v3;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * @description: ai-data handler
 **/
@Service
public class AiServiceV3 {

    /**
     * File store shared by the save and load paths; both use the "aiRowData" key, so loadFile
     * returns what saveAiRowDataFile wrote.
     */
    private final StaticFileHandleV3 staticFileHandleV3;

    public AiServiceV3(StaticFileHandleV3 staticFileHandleV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
    }

    /**
     * ai-data save
     *
     * @param elementTree                 project-page-tree
     * @param projectV3
     * @param baseBillPricecCalculationV3
     */
    public void genAndSaveAiDatas(ElementTree elementTree, Project_v3 projectV3, BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        // Filled in tree order by the assembly step and then reordered in place by
        // dealDefaultAIData before it is saved.
        List<DataLevelTree> aiDatas = Lists.newArrayList();

        assemblyAiBaseData(elementTree, aiDatas, baseBillPricecCalculationV3);

        // Must follow the assembly step: it works only on rows that already carry "collectionIds",
        // and it treats the first list entry as the top row of the tree.
        dealDefaultAIData(aiDatas, baseBillPricecCalculationV3);

        saveAiRowDataFile(projectV3, aiDatas);
    }

    /**
     * builds the flat ai-data list from the project-page-tree
     *
     * @param elementTree
     * @param aiDatas
     * @param tableData
     */
    private void assemblyAiBaseData(ElementTree elementTree, List<DataLevelTree> aiDatas, BaseBillPricecCalculationV3 tableData) {
        // A null tree leaves the list empty; dealDefaultAIData then skips its work and an empty
        // list is saved.
        if (elementTree != null) {
            // The root starts at -1, so its direct children get level 0, grandchildren level 1,
            // and so on.
            int levelIndex = -1;
            aiBaseData(elementTree, tableData.elementTreeMap, tableData.allPageTreeDataMap, levelIndex, aiDatas);
        }
    }


    /**
     * @param elementTree    project-page-tree
     * @param elementTreeMap      project-page-tree map
     * @param allPageTreeDataMap  pageData map
     * @param levelIndex     index, start -1
     * @param aiDatas
     */
    private void aiBaseData(ElementTree elementTree, Map<Integer, ElementTree> elementTreeMap, Map<Integer, PageTreeData> allPageTreeDataMap, int levelIndex, List<DataLevelTree> aiDatas) {

        if (elementTree != null) {
            DataLevelTree dataLevelTree = null;
            // Page nodes get no row of their own, but their children are still visited below, one
            // level deeper than the page.
            if (!elementTree.isPage) {
                dataLevelTree = new DataLevelTree(elementTree.id, elementTree.pid, levelIndex, elementTree.label);
                dataLevelTree.reportType = elementTree.reportType;
                // The row is added before its children are visited, giving a pre-order list: a
                // node, then each of its subtrees in child order.
                aiDatas.add(dataLevelTree);
                if (elementTree.ispreamble) {
                    dataLevelTree.ispreamble = true;
                }
                dataLevelTree.rowData = Maps.newHashMap();
                if (elementTree.collectionIds != null
                        && !elementTree.collectionIds.isEmpty()) {
                    dataLevelTree.rowData.put("collectionIds", elementTree.collectionIds);
                } else {
                    // A node without its own ids takes its parent's list, looked up by pid. A
                    // grandparent is never consulted, and if the parent has no list the row gets
                    // no "collectionIds" key and later no page number.
                    ElementTree parent = elementTreeMap.get(elementTree.pid);
                    if (parent != null
                            && parent.collectionIds != null) {
                        dataLevelTree.rowData.put("collectionIds", parent.collectionIds);
                    }
                }


                if (dataLevelTree.rowData.containsKey("collectionIds")) {
                    List<Integer> collectionIds = (List<Integer>) dataLevelTree.rowData.get("collectionIds");
                    // Example: ids [5, 9], page 5 has linkSumId 12, and page 12 has collectionId
                    // 9, so 5 is dropped and [9] remains. Ids whose page has linkSumId 0 are
                    // always kept. Removals are gathered here and applied after the loop because
                    // removing from the list while forEach iterates it would throw
                    // ConcurrentModificationException.
                    List<Integer> removeIds = Lists.newArrayList();
                    collectionIds.forEach(collectionId -> {
                        PageTreeData collectionPageTreeData = allPageTreeDataMap.get(collectionId);
                        if (collectionPageTreeData.linkSumId != 0) {
                            collectionPageTreeData = allPageTreeDataMap.get(collectionPageTreeData.linkSumId);
                            if (collectionIds.contains(collectionPageTreeData.collectionId)) {
                                removeIds.add(collectionId);
                            }
                        }
                    });
                    collectionIds.removeAll(removeIds);
                }

            }
            // Children are visited for page, preamble and ordinary nodes alike, each at this
            // node's level plus one.
            if (elementTree.children != null) {
                for (ElementTree child : elementTree.children) {
                    aiBaseData(child, elementTreeMap, allPageTreeDataMap, levelIndex + 1, aiDatas);
                }
            }
        }
    }


    /**
     * ai-data link address handler
     *
     * @param allPageTreeDataMap
     * @param aiDatas
     * @param sumtype
     */
    private void dealYNAIData(Map<Integer, PageTreeData> allPageTreeDataMap, List<DataLevelTree> aiDatas, BaseBillPricecCalculationV3 tableData, int sumtype) {
        if (aiDatas != null && aiDatas.size() > 0) {

            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {

                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");

                    for (Integer collectionId : collectionIds) {
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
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
            rootDataLevelTree.isLeaf = true;
            aiDatas.add(rootDataLevelTree);

            DataLevelTree orderDataLevelTree = new DataLevelTree();
            orderDataLevelTree.l = 0;
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.isLeaf = true;
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);


        }
    }

    /**
     * @param userColumns
     * @return colmodel
     */
    public ColType genAiCoType(List<ContractorV3> userColumns) {
        // colModel and colNames are filled in step, one entry each per column, so index i of both
        // lists describes the same grid column.
        ColType aiColType = new ColType();
        aiColType.colModel = Lists.newArrayList();
        aiColType.colNames = Lists.newArrayList();
        aiColType.groupHeaders = Lists.newArrayList();
        aiColType.groupHeadersSec = Lists.newArrayList();

        // The first two columns are fixed: the row name and the page number that dealDefaultAIData
        // sets in rowData.
        aiColType.colModel.add("name");
        aiColType.colNames.add("Description");
        aiColType.colModel.add("rowData.pageno");
        aiColType.colNames.add("Page No.");

        // Example: indexes "pte" then "c1" give colModel name, rowData.pageno,
        // rowData.pte.adjustnetamount, rowData.c1.adjustnetamount, rowData.c1.percent,
        // rowData.c1.pteSub, rowData.c1.ptePercent. That is seven columns, with group headers only
        // for c1.
        userColumns.forEach(userColumn -> {
            aiColType.colModel.add("rowData." + userColumn.index + ".adjustnetamount");
            // Objects.equal tolerates a null index, which then counts as a non-"pte" contractor
            // and gets the full set of columns.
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


                //head1
                GroupHeader groupHeader = new GroupHeader();
                groupHeader.name = userColumn.indexShowName + " " + userColumn.name;
                groupHeader.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                // Spans the four columns just added for this contractor, starting at its amount
                // column.
                groupHeader.numberOfColumns = 4;
                aiColType.groupHeaders.add(groupHeader);

                //head2
                GroupHeader groupHeaderSec = new GroupHeader();
                groupHeaderSec.name = "Quotation";
                groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".adjustnetamount";
                // The second header row splits the same four columns into two pairs: amount and
                // percent under "Quotation", and difference and PTE percent under "Compare with
                // PTE".
                groupHeaderSec.numberOfColumns = 2;
                aiColType.groupHeadersSec.add(groupHeaderSec);

                groupHeaderSec = new GroupHeader();
                groupHeaderSec.name = "Compare with PTE";
                groupHeaderSec.startColumnName = "rowData." + userColumn.index + ".pteSub";
                groupHeaderSec.numberOfColumns = 2;
                aiColType.groupHeadersSec.add(groupHeaderSec);
            }

        });

        return aiColType;
    }


    /**
     * default ai-data link address handler
     *
     * @param aiDatas
     */
    private void dealDefaultAIData(List<DataLevelTree> aiDatas, BaseBillPricecCalculationV3 tableData) {
        Map<Integer, PageTreeData> allPageTreeDataMap = tableData.allPageTreeDataMap;

        // With an empty list nothing is looked up, moved or added, so remove(0) below never runs
        // on an empty list.
        if (aiDatas != null && aiDatas.size() > 0) {
            aiDatas.forEach(aiData -> {
                if (aiData.rowData.containsKey("collectionIds")) {

                    List<Integer> collectionIds = (List<Integer>) aiData.rowData.get("collectionIds");

                    // Only the first id that is in the map and has a nonzero linkSumId sets
                    // "pageno", and the break stops the search there. Preamble rows get an empty
                    // page number, and other rows take "linkpage" from the linked page's rowData.
                    // Rows with no such id get no "pageno" key.
                    for (Integer collectionId : collectionIds) {
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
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


            // The first entry is the tree root when the root is not a page node, because rows are
            // added in pre-order. It is moved to the end, renamed and set to level 0 so it shows
            // as the closing summary row.
            DataLevelTree rootDataLevelTree = aiDatas.remove(0);
            rootDataLevelTree.name = "Final Summary";
            rootDataLevelTree.l = 0;
            aiDatas.add(rootDataLevelTree);

            // Adds a fixed extra row after the summary, with an empty rowData map and so no page
            // number.
            DataLevelTree orderDataLevelTree = new DataLevelTree();
            orderDataLevelTree.l = 0;
            orderDataLevelTree.id = "100000";
            orderDataLevelTree.name = "Rank by Quotation";
            orderDataLevelTree.rowData = Maps.newHashMap();
            aiDatas.add(orderDataLevelTree);

        }

    }


    /**
     * Returns the project's stored "aiRowData" file, looked up by project id.
     */
    public Resource loadFile(int projectId) {
        return staticFileHandleV3.loadFile(projectId, "aiRowData");
    }

    private void saveAiRowDataFile(Project_v3 projectV3, List<DataLevelTree> aiDatas) {
        try {
            // Stored under the project's id. Any failure is printed and not rethrown, so
            // genAndSaveAiDatas returns normally even when nothing was stored.
            staticFileHandleV3.storageArrayFile(projectV3.getId(), aiDatas, "aiRowData");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

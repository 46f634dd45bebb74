package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.ColType;
import com.gardevik.etender.domain.TenderProjectPageIndex.ElementTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.BillItemFilterService;
import com.gardevik.etender.service.core.dto.ExcelExportType;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.FileCache.TenderTableData;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.impl.TenderAccuracyService.AccuracyTool;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import io.jsonwebtoken.lang.Collections;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

@Service
public class FileCacheServiceImp implements FileCacheService {
    @Override
    public JSONArray loadExportDataForQuote(int projectId, String treeIndexId, int subProjectId) {
        JSONArray tableDataOfJson = new JSONArray();
        FileCache fileCache = getSubProjectFileFromCache(String.valueOf(projectId));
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
            tableDatas.forEach((tableData -> {
                List<SubProjectTreeIndex.DataLevelTree> datas = tableData.datas;
                if (!Collections.isEmpty(datas)) {
                    if (datas.get(0).subProjectId == subProjectId) {
                        datas.forEach(data -> {
                            if (start.get() && data.l == tempLevel.get()) {
                                return;
                            } else if (start.get() && data.l > tempLevel.get()) {
                                sourceDatas.add(data);
                            } else if (Objects.equal(data.id, treeIndexId)) {
                                tempLevel.set(data.l);
                                start.set(true);
                                sourceDatas.add(data);
                            }
                        });
                    }
                }
            }));
        }
        loadTableDataForQueto(sourceDatas, tableDataOfJson);
        return tableDataOfJson;
    }

    private void loadTableDataForQueto(List<SubProjectTreeIndex.DataLevelTree> sourceDatas, JSONArray tableDataOfJson) {
        if (!Collections.isEmpty(sourceDatas)) {
            //static cols for user_column_index 0
            createStaticQuoteCols(tableDataOfJson);
            //data from user_column_index 0
            sourceDatas.forEach(sourceData -> {
                //generate cols data
                JSONObject cols = new JSONObject();
                cols.put("0", convertPriceType(sourceData.id, (Byte) sourceData.rowData.get("type"), (Byte) sourceData.rowData.get("pricetype")));
                cols.put("1", sourceData.rowData.get("description") != null ? sourceData.rowData.get("description") : "");
                cols.put("2", sourceData.rowData.get("trade") != null ? sourceData.rowData.get("trade") : "");
                cols.put("3", sourceData.rowData.get("unit") != null ? sourceData.rowData.get("unit") : "");
                cols.put("4", sourceData.rowData.get("type") != null ? sourceData.rowData.get("type") : "");
                cols.put("5", sourceData.rowData.get("qty") != null ? sourceData.rowData.get("qty") : "");
                cols.put("6", sourceData.rowData.get("adjustnetrate") != null ? sourceData.rowData.get("adjustnetrate") : "");
                cols.put("7", sourceData.rowData.get("adjustnetamount") != null ? sourceData.rowData.get("adjustnetamount") : "");
                cols.put("8", (String) sourceData.rowData.get("changeRemark") != null ? sourceData.rowData.get("changeRemark") : "" + (String) sourceData.rowData.get("remark") != null ? sourceData.rowData.get("remark") : "");
                cols.put("-1", sourceData.l);
                cols.put("-2", sourceData.rowData.get("pricetype") != null ? sourceData.rowData.get("pricetype") : "");
                tableDataOfJson.add(cols);
            });
        }
    }

    /**
     * rownid=3276707 PriceType=2,type=2  ->  RO
     * rownid=3276707 PriceType=3,type=2  ->  FA
     * rownid=3276707 PriceType=4,type=2  ->  FR
     * rownid=3276707 PriceType=5,type=2  ->  EP
     * rownid=3276707 PriceType=6,type=2  ->  AO
     */
    private String convertPriceType(String rownId, Byte type, Byte priceType) {
        if (priceType == 2 && type == 2) {
            return "RO";
        } else if (priceType == 3 && type == 2) {
            return "FA";
        } else if (priceType == 4 && type == 2) {
            return "FR";
        } else if (priceType == 5 && type == 2) {
            return "EP";
        } else if (priceType == 6 && type == 2) {
            return "AO";
        }
        return rownId;
    }

    private void createStaticQuoteCols(JSONArray tableDataOfJson) {
        JSONObject cols = new JSONObject();
        cols.put("0", " S/N");
        cols.put("1", "Description");
        cols.put("2", " Trade");
        cols.put("3", " Unit");
        cols.put("4", " Type");
        cols.put("5", " Qty");
        cols.put("6", " Net Rate");
        cols.put("7", " Net Amount");
        cols.put("8", " Remarks");
        tableDataOfJson.add(cols);
    }

    private void createStaticQuoteCols(List<UserColName> columns, JSONArray tableDataOfJson) {
        JSONObject cols = new JSONObject();
        cols.put("0", " S/N");
        cols.put("1", "Description");
        cols.put("2", " Trade");
        cols.put("3", " ElementRef");
        cols.put("4", " Unit");
        cols.put("5", " Type");
        cols.put("6", " Qty");
        cols.put("7", " Net Rate");
        cols.put("8", " S");
        cols.put("9", " Amount");
        cols.put("10", " Remarks");
        //DYNAMIC SUPPLIER
        //  1 block 4 columns per column entry
        //  - Net rate
        //  - (blank)
        //  - Amount
        //  - Remarks
        //  Total columns = 4 x N

        int index = 11;
        if (!Collections.isEmpty(columns)) {
            for (int i = 0; i < columns.size(); i++) {

                cols.put(String.valueOf(index++), " Net Rate");
                cols.put( String.valueOf(index++), " ");
                cols.put( String.valueOf(index++), " Amount");
                cols.put( String.valueOf(index++), " Remarks");
            }
        }
        tableDataOfJson.add(cols);
    }

    private final FileCacheServiceTool fileCacheServiceTool;
    private final TenderAccuracyService tenderAccuracyService;
    private final BillItemFilterService billItemFilterService;
    private final LoadingCache<String, FileCache> subProjectFileCache;
    private final LoadingCache<Integer, FileCache> projectFileCache;
    private final SecurityService securityService;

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
    public FileCache getSubProjectFileFromCache(String key) {
        try {
            User user = securityService.getCurrentUser();
            key = user.getUserid() + key;
            return subProjectFileCache.get(key);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeProjectFileFromCache(int key) {
        projectFileCache.invalidate(key);
    }

    @Override
    public void removeSubProjectFileFromCache(int key) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            String cacheKey = user.getUserid() + String.valueOf(key);
            subProjectFileCache.invalidate(cacheKey);
        } else {
            subProjectFileCache.invalidate(String.valueOf(key));
        }
    }

    @Override
    public void removeAllProjectFileFromCache(int projectId) {
        removeSubProjectFileFromCache(projectId);
        removeProjectFileFromCache(projectId);
    }

    @Override
    public FileCache getSubmissionFileFromCache(int projectId, String companyName, String name, String phone, String password) {
        try {
            return loadSubmissionFile(projectId, companyName, name, phone, password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public FileCache getPdfFileFromCache(int projectId) {
        try {
            return loadPdfFile(projectId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public JSONArray loadTenderExcelData(int projectId, ExcelExportType excelExportType) throws ExecutionException, IOException {
        JSONArray result = null;
        FileCache fileCache = null;
        AccuracyTool accuracy = tenderAccuracyService.findOne(projectId);
        if (excelExportType == ExcelExportType.Evaluation) {
            fileCache = loadSubProjectFileCache(projectId, false);
        } else {
            User user = securityService.getCurrentUser();
            fileCache = subProjectFileCache.get(user.getUserid() + String.valueOf(projectId));
        }
        File elementTreeFile = new File(fileCache.elementTreePath);
        File tableDataFile = new File(fileCache.tableDataPath);
        if (elementTreeFile.exists() && tableDataFile.exists()) {
            boolean isHaveAccuracy = tenderAccuracyService.isHaveAccuracy(projectId);
            String elementTreeFileString = Files.toString(elementTreeFile, Charsets.UTF_8);
            String tableDataFileString = Files.toString(tableDataFile, Charsets.UTF_8);
            List<ElementTree> elementTree = JSON.parseArray(elementTreeFileString, ElementTree.class);
            List<TenderTableData> tableData = JSON.parseArray(tableDataFileString, TenderTableData.class);
            if (elementTree != null && tableData != null) {
                result = convertToTenderExcelData(excelExportType, elementTree.get(0), tableData.get(0), accuracy, isHaveAccuracy, projectId);
            }
        }
        return result;
    }

    private JSONArray convertToTenderExcelData(ExcelExportType excelExportType, ElementTree elementTree, TenderTableData tableData, AccuracyTool accuracy,
                                               boolean isHaveAccuracy, int projectId) {
        JSONArray result = new JSONArray();
        JSONArray billItemResult = new JSONArray();
        AtomicReference<JSONObject> billitemParent = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItem = new AtomicReference<>(null);
        AtomicReference<JSONObject> preliminaryItemCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> elementCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> billCollection = new AtomicReference<>(null);
        AtomicReference<JSONObject> finalSummaryCollection = new AtomicReference<>(null);
        Set<String> treeNameSet = Sets.newHashSet();
        if (excelExportType == ExcelExportType.Evaluation) {
            loadAIExcelData(tableData, accuracy);
            JSONObject data = new JSONObject();
            data.put("name", "Intelligent Analysis");
            data.put("tables", new JSONArray());
            data.put("type", "0");
            String pname = "Intelligent Analysis";
            addEvaluationAIExcelData(data, tableData.aiColType, tableData.aiDatas, pname, tableData.userColumns, isHaveAccuracy);
            result.add(data);
        }
        //init pageTreeData map
        Map<Integer, PageTreeData> allPageTreeDataMap = Maps.newHashMap();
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
        //add excel data to jsonarray
        loopElementTree(excelExportType, billitemParent, elementTree, elementTree, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId);
        //add all data to result
        if (preliminaryItem.get() != null) {
            result.add(preliminaryItem.get());
        }
        if (preliminaryItemCollection.get() != null) {
            result.add(preliminaryItemCollection.get());
        }
        result.addAll(billItemResult);
        return result;
    }

    private void initData(String name, int type, AtomicReference<JSONObject> p, AtomicReference<JSONObject> reference, String pageNo) {
        JSONObject data = null;
        if (reference.get() == null) {
            data = new JSONObject();
            reference.set(data);
            data.put("name", name);
            data.put("type", type);
            data.put("tables", new JSONArray());
            data.put("colSize", 0);
            data.put("isExtendMore", false);
        } else {
            data = reference.get();
        }
        data.put("pageNo", pageNo);
        p.set(data);
    }

    private void loopElementTree(ExcelExportType excelExportType, AtomicReference<JSONObject> billitemParent, ElementTree pElementTree, ElementTree elementTree, TenderTableData tableData, JSONArray billItemResult, Set<String> treeNameSet,
                                 AtomicReference<JSONObject> preliminaryItem, AtomicReference<JSONObject> preliminaryItemCollection, AtomicReference<JSONObject> elementCollection,
                                 AtomicReference<JSONObject> billCollection, AtomicReference<JSONObject> finalSummaryCollection, boolean isHaveAccuracy, int projectId) {
        if (elementTree.isPage) {
            boolean isPreliminaryItem = false;
            if (elementTree.pageType < 18) {
                switch (elementTree.pageType) {
                    case 0: {
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    }
                    case 1: {
                        initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                        isPreliminaryItem = true;
                        break;
                    }
                    case 2:
                    case 6:
                    case 7:
                    case 17: {
                        initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                        break;
                    }
                    case 3:
                    case 8:
                    case 9: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                        break;
                    }
                    case 4:
                    case 10:
                    case 11: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                        break;
                    }
                    case 5: {
                        initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                        break;
                    }
                }
            } else {
                int itemKind = elementTree.pagecategoryinfo.get("itemkind");
                int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind");
                if (itemKind == 2 && reportPageKind == 1) {
                    //preliminary
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, preliminaryItem, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if (itemKind == 2 && (reportPageKind == 2 || reportPageKind == 3)) {
                    //preliminary collection
                    initData(pElementTree.label + " Collection", elementTree.pageType, billitemParent, preliminaryItemCollection, elementTree.pageno);
                    isPreliminaryItem = true;
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 1) {
                    // Bill item
                    initData(pElementTree.label, pElementTree.pageType, billitemParent, billitemParent, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 2) {
                    // element collection
                    initData(pElementTree.label, elementTree.pageType, billitemParent, elementCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 3) {
                    // Bill collection
                    initData(pElementTree.label, elementTree.pageType, billitemParent, billCollection, elementTree.pageno);
                } else if ((itemKind == 1 || itemKind == 3) && reportPageKind == 4) {
                    // summary final
                    initData(pElementTree.label, elementTree.pageType, billitemParent, finalSummaryCollection, elementTree.pageno);
                }
            }
            if (!isPreliminaryItem && billitemParent.get() != null && !billItemResult.contains(billitemParent.get())) {
                billItemResult.add(billitemParent.get());
            }
            String pname = elementTree.label;
            ColType colType = tableData.colTypeMap.pageDatas.get(String.valueOf(elementTree.id));
            PageData pageData = tableData.pageDataMap.pageDatas.get(String.valueOf(elementTree.id));
            billItemFilterService.filterAllData(pageData, projectId, elementTree);
            if (pageData != null) {
                switch (excelExportType) {
                    case Tender:
                        addTenderExcelData(billitemParent.get(), colType, pageData.pageDatas, pname);
                        break;
                    case Evaluation:
                        addEvaluationExcelData(billitemParent.get(), colType, pageData.pageDatas, pname, tableData, isHaveAccuracy, projectId);
                        break;
                }
            }
        } else if (elementTree.children != null && elementTree.children.size() > 0) {
            if (elementTree.reportType == 1) {
                billCollection.set(null);
            }
            elementCollection.set(null);
            billitemParent.set(null);
            elementTree.children.forEach(child -> loopElementTree(excelExportType, billitemParent, elementTree, child, tableData, billItemResult, treeNameSet, preliminaryItem, preliminaryItemCollection, elementCollection, billCollection, finalSummaryCollection, isHaveAccuracy, projectId));
        }
    }
}

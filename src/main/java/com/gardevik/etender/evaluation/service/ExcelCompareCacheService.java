/*
 * Builds, caches and serves a per-project comparison model of a tender's priced bill pages, and
 * writes Excel reports from OCR match results. A Guava LoadingCache keyed by project id fills
 * misses through loadExcelCompareCache. That method returns a stored compare source when one
 * exists. Otherwise it walks the project's element tree depth-first (initExcelCompareSource,
 * loopElementTree, initData, doCompareExcelData), grouping pages into named sheets and reducing
 * each row to a whitespace-free comparison string. writeErrorInfoExcel and writeSpecifiedCell both
 * read a list of OcrExcelInfoCache; one writes a summary sheet of unmatched rows and sheets, the
 * other writes a copy of the uploaded workbook with flagged cells filled red.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.CacheIniter;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache.CompareRowData;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache.PageCompareData;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache.SheetPageData;
import com.gardevik.etender.evaluation.excel_old.CustomCellWriteHandler;
import com.gardevik.etender.evaluation.excel_old.SheetDataListener;
import com.gardevik.etender.evaluation.excel_old.YNReadExcelConvertor.OcrExcelInfoCache;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring creates this as a singleton bean by default, so every caller shares the one cache held in
 * eccsCache.
 */
@Service
public class ExcelCompareCacheService {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Only logs the evicted project id and the removal cause; it does not release or persist
     * anything.
     */
    private final RemovalListener< Integer, ExcelCompareCache> eccsRemovalListener;
    private final CacheLoader< Integer, ExcelCompareCache> eccsCacheLoader ;
    /**
     * Built by CacheIniter.createExcelCache from the listener and loader above, which is where its
     * expiry and size settings are decided.
     */
    private final LoadingCache<Integer, ExcelCompareCache> eccsCache;

    private final EvaluationTreeIndexService tenderTreeIndexService;
    private final EvaluationFileCacheServiceTool fileCacheServiceTool;
    private final StaticFileHandle staticFileHandle;
    private final static Pattern p = Pattern.compile("\\s*|\t|\r|\n");

    /**
     * The listener and loader must exist before the cache is built, because createExcelCache takes
     * both; the loader just delegates to loadExcelCompareCache, so a project's model is built once
     * and reused until evicted or invalidated.
     */
    public ExcelCompareCacheService(EvaluationTreeIndexService tenderTreeIndexService,
                                   EvaluationFileCacheServiceTool fileCacheServiceTool, StaticFileHandle staticFileHandle) {
        this.tenderTreeIndexService = tenderTreeIndexService;
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.staticFileHandle = staticFileHandle;
        eccsRemovalListener = new RemovalListener< Integer, ExcelCompareCache>() {
            @Override
            public void onRemoval(RemovalNotification<Integer, ExcelCompareCache> notification) {
                log.info(notification.getKey() + " was removed, cause is " +
                        notification.getCause());
            }
        };

        eccsCacheLoader = new CacheLoader< Integer, ExcelCompareCache>() {
            @Override
            public ExcelCompareCache load(Integer key) throws Exception {
                return loadExcelCompareCache(key);
            }
        };
        eccsCache = CacheIniter.createExcelCache(eccsRemovalListener, eccsCacheLoader);
    }

    /**
     * Returns null in two cases: the loader threw, which Guava wraps in ExecutionException, or the
     * loader returned null, which Guava rejects with InvalidCacheLoadException. Guava does not
     * cache a failed load, so the next call for the same id tries again.
     */
    public ExcelCompareCache getExcelCompareCache(int projectId){

        try {
            // On a miss the load runs in the calling thread, and concurrent callers for the same
            // id wait for that single load.
            return eccsCache.get(projectId);
        } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
            e.printStackTrace();
            return null;
        }
    };



    /**
     * Builds a table whose first header column is a label column. Next come one column per OCR
     * sheet that has flagged rows, then sheets found only in the submission (moreSheets), then
     * sheets missing from it (sheetNameSet). It is written with EasyExcel to task.errorRootFile.
     * Row-number columns list 1-based row numbers of the flagged rows.
     */
    public void writeErrorInfoExcel(YNExcelFileConvertTask task,
                                    List<OcrExcelInfoCache> ocrResult, List<String> moreSheets,
                                    List<String> sheetNameSet) {
        List<String> cols = Lists.newArrayList();
        List<List<String>> allDatas = Lists.newArrayList();
        List<List<String>> colDatas = Lists.newArrayList();
        cols.add("Unmatched Sheet");



        // Starts at 2 so that at least two data rows are written even when no sheet has flagged
        // rows, which keeps the first-row messages for extra or missing sheets.
        AtomicInteger maxRows = new AtomicInteger(2);
        ocrResult.forEach((ocrRBean)->{
            // Sheets without flagged rows get no column, which keeps colDatas index i aligned with
            // header column i + 1.
            if(ocrRBean.rowColPos == null || ocrRBean.rowColPos.size() <= 0){
                return;
            }
            List<Integer> rowList =  Lists.newArrayList(ocrRBean.rowColPos.keySet());
            // Sorting makes the numbers ascending and lets the last element stand for the final
            // flagged row.
            Collections.sort(rowList);
            List<String> showRowList =  Lists.newArrayList();
            cols.add(ocrRBean.sheetName);
            int rowIndex = 0;
            for(int i=0;i<rowList.size();i++ ) {
                rowIndex = rowList.get(i).intValue();
                // From the first unmatched row onward the remaining rows are shown as one range.
                // Example: keys {4, 9, 12} with notMatchRowIndex 9 give "5" for row 4, then
                // "10-13" for row 9, ending at 12 + 1, and the loop stops.
                if(ocrRBean.isHaveNotMatchRowIndex && ocrRBean.notMatchRowIndex  == rowIndex) {
                    showRowList.add(String.valueOf(rowIndex + 1) + "-" + String.valueOf(rowList.get(rowList.size() -1 ) + 1));
                    break;
                } else {
                    showRowList.add(String.valueOf(rowIndex + 1));
                }
            }
            colDatas.add(showRowList);
            // Tracks the longest column so the loop below writes enough rows for every sheet.
            maxRows.set(Math.max(maxRows.get(), showRowList.size()));
        });
        List<String> colData = null;
        List<String> rowData = null;
        // The header list is added by reference before the extra and missing sheet names are
        // appended below, so those names still appear in the written header.
        allDatas.add(cols);

        int moreSheetsIndex = 0;
        // Zero marks "no such group". A real start index is never zero, because cols already holds
        // the label column and the OCR sheet columns.
        if(moreSheets.size() > 0) {
            moreSheetsIndex = cols.size();
            cols.addAll(moreSheets);
        }
        int lessSheetsIndex = 0;
        if(sheetNameSet.size() > 0) {
            lessSheetsIndex = cols.size();
            cols.addAll(sheetNameSet);
        }
        int colsSize = cols.size();


        for(int row=0;row< maxRows.get();row ++) {
            rowData = Lists.newArrayList();
            allDatas.add(rowData);
            for(int col=0;col<colsSize;col ++) {
                if(col == 0 && row == 0) {
                    rowData.add("Row No.");
                } else if(col == 0) {
                    rowData.add("");
                }  else if(moreSheetsIndex != 0 && row == 0 && ((lessSheetsIndex == 0 && col >= moreSheetsIndex) || (lessSheetsIndex != 0 && (col >= moreSheetsIndex && col < lessSheetsIndex)))) {

                    rowData.add("The sheet doesn't exist in the tender document.");
                } else if(lessSheetsIndex != 0 && row == 0 && col >= lessSheetsIndex) {

                    rowData.add("The sheet is missing in the tender submission.");
                } else {
                    // Only OCR sheet columns satisfy this test, so extra and missing sheet columns
                    // receive no cell after the first row and stay blank in the output.
                    if(col <= colDatas.size()) {
                        colData = colDatas.get(col - 1);
                        if(row < colData.size()) {
                            rowData.add(colData.get(row));
                        } else {
                            rowData.add("");
                        }
                    }

                }
            }
        }

        ExcelWriterSheetBuilder builder = EasyExcel.write(task.errorRootFile)
                .sheet("Unmatched Bill & Element");
        // The handler is registered on the sheet builder before doWrite, so it applies to every
        // cell of this single sheet.
        builder.registerWriteHandler(new CustomCellWriteHandler());
        builder.doWrite(allDatas);
    }


    /**
     * Opens task.rootFile, with task.password when that is non-empty, and marks each cell listed
     * in rowColPos. Rows or cells that do not exist in the sheet are skipped. The whole workbook
     * is then written to task.errorRootFile. IO and encryption errors are printed rather than
     * thrown; only InvalidFormatException reaches the caller.
     */
    public void writeSpecifiedCell(YNExcelFileConvertTask task,
                                   List<OcrExcelInfoCache> ocrResult) throws InvalidFormatException {
        Workbook iworkbook = null;

        try {
            if(!StringUtils.isEmpty(task.password)) {
                iworkbook = WorkbookFactory.create(task.rootFile, task.password);
            } else {
                iworkbook = WorkbookFactory.create(task.rootFile);
            }

            // One style object is shared by all marked cells instead of one per cell, so a large
            // error set adds a single style to the workbook.
            CellStyle style = iworkbook.createCellStyle();
            style.setFillForegroundColor(IndexedColors.RED.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setAlignment(HorizontalAlignment.LEFT);

            // The lambda below needs an effectively final variable, and iworkbook is assigned in
            // two branches.
            Workbook workbook = iworkbook;

            ocrResult.forEach(sheetConfig -> {

                if(sheetConfig.rowColPos.size() > 0) { // 这里只做标注 不用封装
                    // sheetNum is a zero-based position in the workbook, not a sheet name.
                    Sheet sheet = workbook.getSheetAt(sheetConfig.sheetNum);
                    Row row = null;
                    Cell cell = null;


                    for(Map.Entry<Integer, List<Integer>> rowData : sheetConfig.rowColPos.entrySet()){
                        // rowColPos keys are zero-based row indexes and its values are zero-based
                        // column indexes within that row.
                        row = sheet.getRow(rowData.getKey().intValue());
                        for (Integer integer : rowData.getValue()) {
                            int colIndex = integer;
                            if(row != null) {
                                cell = row.getCell(colIndex);
                                if(cell != null) {
                                    cell.setCellStyle(style);
                                }
                            }
                        }
                    }
            }});

            // Saves the full original workbook, including unmarked sheets, to the error file,
            // overwriting any existing file there.
            FileOutputStream excelFileOutPutStream =new FileOutputStream(task.errorRootFile);//写数据到这个文件
            workbook.write(excelFileOutPutStream);

            excelFileOutPutStream.flush();
            excelFileOutPutStream.close();

        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (EncryptedDocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache loader body. A null from the tree index service makes Guava refuse the load, so
     * getExcelCompareCache returns null. A stored excelCompareSource is preferred over rebuilding.
     * Any exception is printed and rethrown so it reaches the caller as ExecutionException.
     */
    private ExcelCompareCache loadExcelCompareCache(Integer key) throws NumberFormatException, IOException {
        try {


            EvaluationProjectFilePageIndex tpfp = tenderTreeIndexService.findExcelCompareSource(key);

            if ( tpfp == null){
                return null;
            }
            if ( tpfp.excelCompareSource != null ){
                return tpfp.excelCompareSource;
            }

            return initExcelCompareSource(key);

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }



    /**
     * Builds the comparison model from the tender's page index. It returns null when the tender
     * has no index, which the cache treats as a failed load. result.sheetNameCache maps each
     * generated sheet name to its SheetPageData.
     */
    private ExcelCompareCache initExcelCompareSource(int projectId) {

        EvaluationProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTender(projectId);

        ExcelCompareCache result = new ExcelCompareCache();
        result.sheetNameCache = Maps.newHashMap();

        // Counts how often each sheet name has been used during this one build, so repeated names
        // get "-1", "-2" suffixes in getRealSheetName.
        Map<String, Integer> sheetName = new HashMap<>();

        if ( tenderProjectPageIndex != null) {



            TenderProjectPageIndex.ElementTree elementTree = tenderProjectPageIndex.elementTree;
            TenderProjectPageIndex.PageDataMap pageDataMap = tenderProjectPageIndex.pageDataMap;
            TenderProjectPageIndex.ColTypeMap colTypeMap = tenderProjectPageIndex.colTypeMap;
            // 行的描述不在 pageDataMap.json 里(标底计算后清掉), 从静态文件 billContent 按行id取回
            JSONObject billContent = staticFileHandle.getBillContentData(projectId);
            if (billContent != null) {
                // Overwrites description on the row objects of pageDataMap in place; rows whose id
                // is absent from billContent keep whatever description they already had.
                pageDataMap.pageDatas.values().forEach(page -> page.pageDatas.forEach(row -> {
                    if (billContent.containsKey(String.valueOf(row.id))) {
                        row.description = billContent.getJSONObject(String.valueOf(row.id)).getString("description");
                    }
                }));
            }


            // The traversal state lives in AtomicReference holders because the recursion runs
            // inside forEach lambdas and every level must see and replace the same current sheet,
            // group sheets and sheet name. sheetNameAtom starts as the root label and changes at
            // each report node.
            AtomicReference<String> sheetNameAtom = new AtomicReference<>(elementTree.label);
            AtomicReference<SheetPageData> billitemParent = new AtomicReference<>(null);
            AtomicReference<SheetPageData> currentObj = new AtomicReference<>(null);

            AtomicReference<SheetPageData> elementCollection = new AtomicReference<>(null);
            AtomicReference<SheetPageData> billCollection = new AtomicReference<>(null);
            AtomicReference<SheetPageData> finalSummaryCollection = new AtomicReference<>(null);
            AtomicReference<PageCompareData> finalSummaryPage = new AtomicReference<>(null);

                    // A failure anywhere in the traversal is printed, and the partly built result
                    // is still returned.
                    try {
                        loopElementTree(currentObj, elementTree.label, sheetName, pageDataMap, colTypeMap, billitemParent, elementTree, sheetNameAtom,
                                elementTree, elementCollection, billCollection, finalSummaryCollection, result.sheetNameCache, 0, finalSummaryPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // finalSummaryPage holds the last page processed in traversal order, not
                    // necessarily a final-summary page. At least one page must have been processed
                    // for get() to return a value.
                    finalSummaryPage.get().isFinalPage = true;


            return result;
        }
        return null;
    }

    /**
     * The next getExcelCompareCache call for this id rebuilds the model, and the removal listener
     * logs the invalidation.
     */
    public void removeCache(int key) {

        eccsCache.invalidate(key);
    }

    /**
     * Visits the tree depth-first. For a page node it picks a group slot by page type, and
     * initData reuses or creates that slot's sheet and makes it current. The page's rows are then
     * appended by doCompareExcelData. A node with reportType 1 clears the per-report slots and
     * sheet name, so the next report starts fresh sheets. finalSummaryCollection is never cleared,
     * so final-summary pages of all reports share one sheet.
     */
    private void loopElementTree(AtomicReference<SheetPageData> currentObj, String projectName, Map<String, Integer> sheetNameMap,
                                 TenderProjectPageIndex.PageDataMap pageDataMap, TenderProjectPageIndex.ColTypeMap colTypeMap,
                                 AtomicReference<SheetPageData> billitemParent, TenderProjectPageIndex.ElementTree pElementTree, AtomicReference<String> sheetName,
                                 TenderProjectPageIndex.ElementTree elementTree, AtomicReference<SheetPageData> elementCollection,
                                 AtomicReference<SheetPageData> billCollection, AtomicReference<SheetPageData> finalSummaryCollection,
                                 Map<String, SheetPageData> sheetNameCache, int childLength, AtomicReference<PageCompareData> finalSummaryPage) throws Exception {
        if ( elementTree.isPage ){
            // Types 0, 2, 6, 7 and 17 share the bill-item sheet; 1, 4, 10 and 11 the bill
            // collection; 3, 8 and 9 the element collection; 5 the final summary. Other types
            // below 18 leave currentObj as it was, so their rows go to the sheet chosen before
            // them.
            if (elementTree.pageType < 18) {
                switch (elementTree.pageType) {

                    case 5:

                        // The sheet name is the current report label, or the parent node's label
                        // when none has been set.
                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, finalSummaryCollection, elementTree.pageno, childLength);
                        break;

                    case 0:

                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, billitemParent, elementTree.pageno, childLength);
                        break;
                    case 1:

                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, billCollection, elementTree.pageno, childLength);
                        break;
                    case 4:
                    case 10:
                    case 11:

                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, billCollection, elementTree.pageno, childLength);
                        break;
                    case 3:
                    case 8:
                    case 9:

                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, elementCollection, elementTree.pageno, childLength);
                        break;

                    case 2:
                    case 7:
                    case 6:
                    case 17:

                        initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                                elementTree.pageType, currentObj, billitemParent, elementTree.pageno, childLength);
                        break;

                    default:
                        break;
                }
            } else {
                // other page types are classified by their category info
                int itemKind = elementTree.pagecategoryinfo.get("itemkind").intValue();
                int reportPageKind = elementTree.pagecategoryinfo.get("reportpagekind").intValue();
                if(itemKind == 2 && reportPageKind == 1) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, billitemParent, elementTree.pageno, childLength);
                } else if(itemKind == 2 && (reportPageKind == 2 || reportPageKind == 3)) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, billCollection, elementTree.pageno, childLength);
                } else if((itemKind == 1 || itemKind == 3) && reportPageKind == 1) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, billitemParent, elementTree.pageno, childLength);
                } else if((itemKind == 1 || itemKind == 3) && reportPageKind == 2) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, elementCollection, elementTree.pageno, childLength);
                } else if((itemKind == 1 || itemKind == 3) && reportPageKind == 3) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, billCollection, elementTree.pageno, childLength);
                } else if((itemKind == 1 || itemKind == 0 || itemKind == 3) && reportPageKind == 4) {
                    initData(sheetNameCache, projectName, sheetNameMap, sheetName.get() != null ? sheetName.get(): pElementTree.label,
                            elementTree.pageType, currentObj, finalSummaryCollection, elementTree.pageno, childLength);
                }
            }


            // Column layout and row data are both looked up by the page node's id as a string key.
            TenderProjectPageIndex.ColType colType = colTypeMap.pageDatas.get( String.valueOf( elementTree.id ) );
            TenderProjectPageIndex.PageData pageData = pageDataMap.pageDatas.get( String.valueOf( elementTree.id ) );

            doCompareExcelData(currentObj.get(), colType, pageData.pageDatas, elementTree.pageno, finalSummaryPage);
        } else if ( elementTree.children != null && elementTree.children.size() > 0 ){
            if ( elementTree.reportType == 1){ // a new report starts: reset the collected sheets

                billCollection.set(null);
                elementCollection.set(null);
                sheetName.set(elementTree.label);

                billitemParent.set(null);

                currentObj.set(null);
                // Sibling count of the report node, passed down so that filterName names a bill
                // collection with " COL SUM" when the report has more than one child and " COL"
                // otherwise. Nodes without reportType 1 pass on the inherited count.
                childLength = elementTree.children.size();
            }
            // A copy is needed because childLength may be reassigned above and the lambda needs an
            // effectively final value.
            int childLengthFinal = childLength;
            elementTree.children.forEach(child->{
                // An exception in one child's subtree is printed, and the remaining siblings are
                // still visited.
                try {
                    loopElementTree(currentObj, projectName, sheetNameMap, pageDataMap, colTypeMap, billitemParent, elementTree, sheetName, child, elementCollection,
                            billCollection, finalSummaryCollection, sheetNameCache, childLengthFinal, finalSummaryPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

    }
    /**
     * Creates one PageCompareData per page, appends it to the current sheet and records it as the
     * latest page. It keeps only columns whose model key contains qty, description, unit,
     * markuprate or amount, checked in that order, and turns each row into a CompareRowData.
     */
    private void doCompareExcelData(SheetPageData data, TenderProjectPageIndex.ColType colType,
                                    List<TenderProjectPageIndex.PageTreeData> pageDatas, String pageNo, AtomicReference<PageCompareData> finalSummaryPage) {
        PageCompareData pageData = new PageCompareData();
        finalSummaryPage.set(pageData);


        pageData.pageNo = pageNo;
        data.pageDatas.add(pageData);
        pageData.colModel = colType.colModel;
        pageData.colNames = colType.colNames;
        Map<String, Integer> extendCols = colType.extendCols;
        pageData.rowDatas = Lists.newArrayList();
        pageData.headerMap = Maps.newHashMap();

      List<String> colNames = Lists.newArrayList();
        String colName = null;
        for(int i=0;i<colType.colModel.size();i++) {
            colName = colType.colModel.get(i);
            // The first matching word wins, so a key containing both "qty" and "amount" is treated
            // as a quantity. headerMap maps the display name to the model key.
            if(colName.toLowerCase().contains("qty")) {
                colNames.add(colName);
                pageData.headerMap.put(colType.colNames.get(i), colName);
            }  else if(colName.toLowerCase().contains("description")) {
                 pageData.headerMap.put(colType.colNames.get(i), colName);
                colNames.add(colName);
            }   else if(colName.toLowerCase().contains("unit")) {
                pageData.headerMap.put(colType.colNames.get(i), colName);
                colNames.add(colName);
            }  else if(colName.toLowerCase().contains("markuprate")) {
                pageData.headerMap.put(colType.colNames.get(i), colName);
                colNames.add(colName);
            } else if(colName.toLowerCase().contains("amount")) {
                colNames.add(colName);

                // For amount columns, the extend-column id is recorded by model key so amounts
                // stored in expandcolumns can be matched later.
                if(colType.extendCols != null && colType.extendCols.size() > 0) {
                    String id  =String.valueOf( colType.extendCols.get(colName));
                    pageData.amountMap.put(colName, id);
                }
                pageData.headerMap.put(colType.colNames.get(i), colName);
            }
         }

        pageDatas.forEach(pageTreeData->{
            Map<String, Object> rowData = pageTreeData.rowData;
            String rowStr = "";
            String inNerColName = null;
            String des ="";
            String qty = "";
            String unit = "";
            String fixPrice = "";
            int rateType = 0;
            if(rowData.containsKey("ratetype")) {
                // ratetype chooses what goes into fixPrice: 4 takes the markup rate and 3 takes
                // the amounts. Any other value leaves fixPrice empty.
                rateType = (Integer) rowData.get("ratetype");
            }

            for(int i1=0;i1<colNames.size();i1++) {
                inNerColName = colNames.get(i1);
                if(inNerColName.toLowerCase().contains("description")) {
                    // Description comes from the row object (filled from billContent earlier), not
                    // from the row's column map.
                    des = pageTreeData.description;
                } else if(inNerColName.toLowerCase().contains("qty")) {
                    Object value = rowData.get(inNerColName);
                    // An empty quantity cell falls back to the expandcolumns entry whose
                    // expandcolumnid equals this column's extend id. Values from there are
                    // appended, so several extended quantity columns are concatenated.
                    if(value == null || StringUtils.isEmpty(String.valueOf(value))) {
                        if(extendCols != null && extendCols.size() > 0 && rowData.containsKey("expandcolumns")) {
                            Object expandcolumns = rowData.get("expandcolumns");
                            if(expandcolumns instanceof JSONArray) {
                                JSONArray expandcolumnsArray = (JSONArray)expandcolumns;
                                for (Object jv : expandcolumnsArray) {
                                    String qtyExId = String.valueOf( extendCols.get(inNerColName));
                                    if(((JSONObject)jv).getString("expandcolumnid").equals(qtyExId)) {
                                        value = ((JSONObject)jv).getString("value");
                                        break;
                                    }
                                }
                                if(value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                                    // A quantity that DataUtil.isNumeric accepts and that parses
                                    // to 0 is dropped, so zero quantities add nothing to the row
                                    // key.
                                    if(DataUtil.isNumeric(value) && Double.valueOf(String.valueOf(value)) == 0) {
                                        value = "";
                                    }
                                    qty += String.valueOf(value);
                                }
                            }
                        }
                    } else {
                        if(DataUtil.isNumeric(value) && Double.valueOf(String.valueOf(value)) == 0) {
                            value = "";
                        }
                        qty = String.valueOf(value);
                    }
                } else if(inNerColName.toLowerCase().contains("unit")) {
                    Object value = rowData.get(inNerColName);
                    if(value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                        unit = String.valueOf(value);
                    }
                } else if(inNerColName.toLowerCase().contains("markuprate") && rateType == 4) {
                            Object value = rowData.get(inNerColName);
                            if(value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                                fixPrice = String.valueOf(value);
                            }
                } else {
                    if(rateType == 3 && inNerColName.toLowerCase().contains("amount")) {
                        Object value = rowData.get(inNerColName);
                        if(extendCols != null && extendCols.size() > 0 && rowData.containsKey("expandcolumns")) {
                            Object expandcolumns = rowData.get("expandcolumns");
                            if(expandcolumns instanceof JSONArray) {
                                JSONArray expandcolumnsArray = (JSONArray)expandcolumns;
                                for (Object jv : expandcolumnsArray) {
                                    String amountExId = String.valueOf( extendCols.get(inNerColName));
                                    if(((JSONObject)jv).getString("expandcolumnid").equals(amountExId)) {
                                        value = ((JSONObject)jv).getString("value");
                                        break;
                                    }
                                }
                                // Each extended amount is added with a trailing comma, and numeric
                                // values are normalised through Double. Example: amounts "1200"
                                // and "35.5" in two columns give "1200.0,35.5,".
                                if(value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                                    if(DataUtil.isNumeric(value)) {
                                        fixPrice += (Double.valueOf(String.valueOf(value)).toString() + ",");
                                    } else {
                                        fixPrice += (String.valueOf(value) + ",");
                                    }
                                }
                            }
                        } else {
                            if(value != null && !StringUtils.isEmpty(String.valueOf(value))) {
                                if(DataUtil.isNumeric(value)) {
                                    // A direct amount replaces fixPrice rather than appending.
                                    // Example: "1200" becomes "1200.0".
                                    fixPrice = Double.valueOf(String.valueOf(value)).toString();
                                } else {
                                    fixPrice = String.valueOf(value);
                                }
                            }
                        }
                    }
                }
            }
            // The row key is description + quantity + unit, each with all whitespace removed.
            // Example: "Supply and fix pipe", "1,250.5" and "m" give "Supplyandfixpipe1250.5m".
            if(!StringUtils.isEmpty(des)) {
                rowStr+=replaceBlank(des);
            }
            // Quantity is left out when the unit is "item" in any letter case, and its thousands
            // separators are removed.
            if(!StringUtils.isEmpty(qty) && !Objects.equals(unit.toLowerCase(), "item")) {
                rowStr += replaceBlank(qty).replaceAll(",", "");
            }
            if(!StringUtils.isEmpty(unit)) {
                rowStr+=replaceBlank(unit);
            }

            pageData.rowDatas.add(new CompareRowData(pageTreeData.id, pageTreeData.reportitemtype, fixPrice, rateType, rowStr));
        });
    }

    /**
     * Removes every whitespace character. The \s* alternative already covers tab, CR and LF, and
     * its empty matches remove nothing. Null input yields "".
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Parts of one sheet name. billName is the cleaned base and endName the type suffix such as "
     * COL". realEndName is that suffix plus any "-n" counter. indexName is the possibly shortened
     * base, and realName the final name.
     */
    public  static class NameValue {
        public String indexName = "";
        public String realName = "";
        public String billName = "";
        public String endName = "";
        public String realEndName = "";
    }

    /**
     * Removes : / ? [ ] * and 。 from the name, then picks a suffix from the first
     * PageTypeConvertor check that accepts type. Example: "Bill 2: Substructure" as a bill
     * collection with childSize 3 becomes "Bill 2 Substructure COL SUM".
     */
    private void filterName(String projectName, NameValue nameValue, Integer type, Map<String, Integer> sheetName, int childSize) throws Exception {
        String result = nameValue.realName.replaceAll(":", "")
                .replaceAll("/", "")
                .replaceAll("\\?", "")
                .replaceAll("\\[", "")
                .replaceAll("\\]", "")
                .replaceAll("。", "")
                .replaceAll("\\*", "");


        nameValue.billName = result;



        if (PageTypeConvertor.isPreliminaryItemCollection(type)) {
            nameValue.realName = result + " COL SUM";
            nameValue.endName = " COL SUM";
            nameValue.realEndName = nameValue.endName;
        } else if (PageTypeConvertor.isElementCollection(type)) {
            nameValue.realName = result + " COL";
            nameValue.endName = " COL";
            nameValue.realEndName = nameValue.endName;
        } else if (PageTypeConvertor.isBillCollection(type)) {
            if (childSize > 1) {
                nameValue.realName = result + " COL SUM";
                nameValue.endName = " COL SUM";
                nameValue.realEndName = nameValue.endName;
            } else {
                nameValue.realName = result + " COL";
                nameValue.endName = " COL";
                nameValue.realEndName = nameValue.endName;
            }
        } else if (PageTypeConvertor.isFinalCollection(type)) {
            // The final collection gets a fixed name and no suffix, so repeats are told apart only
            // by the counter added in getRealSheetName.
            nameValue.realName = "Final Collection Summary";
            nameValue.billName = "Final Collection Summary";
        } else if (nameValue.realName.equals("")) {
            nameValue.realName = projectName;
            nameValue.billName = projectName;
        }

        nameValue.indexName = nameValue.billName;
        getRealSheetName(sheetName, nameValue);

    }

    /**
     * Records each name used in sheetName and renames repeats. Example: "Bill 2 COL" first stores
     * 0. The second time it becomes "Bill 2 COL-1", and both "Bill 2 COL-1" and "Bill 2 COL" map
     * to 1, so a third use becomes "Bill 2 COL-2".
     */
    private void getRealSheetName(Map<String, Integer> sheetName, NameValue nameValue) throws Exception {

        subStringName(nameValue);
        //获取最大长度
        //判断 当前存不存在
        String name = nameValue.realName;

        if (sheetName.containsKey(nameValue.realName)) {
            //如果存在则获取下标
            int index = sheetName.get(nameValue.realName);
            //根据原始name-下标获取新的name
            index++;
            nameValue.realEndName = nameValue.endName + "-" + index;
            nameValue.realName = nameValue.indexName + nameValue.realEndName;

            //检查是否超长，超长则减少indexName 长度
            boolean isLang = subStringName(nameValue);
            // When the counter pushes the name past 31 characters, subStringName has already cut
            // the base. The count is stored under the old name, and the method recurses so the
            // shortened name is checked and recorded too.
            if(isLang) {//超长退回

                sheetName.put(name, index);
                //继续重新获取sheetName
                getRealSheetName(sheetName, nameValue);
            }
            //originalName-下标+1
            sheetName.put(nameValue.realName, index);
            sheetName.put(nameValue.indexName + nameValue.endName, index);
        } else {
            //不存在则根据name放进去
            sheetName.put(nameValue.realName, 0);
        }
    }

    /**
     * 31 characters is Excel's sheet-name limit. Cuts billName so that the base plus realEndName
     * fits exactly. Example: a 40-character base with " COL-1" keeps 25 characters plus the
     * 6-character suffix. Returns true only when it cut.
     */
    private static boolean subStringName(NameValue nameValue) throws Exception {

        int nameLength = nameValue.realName.length();
        if (nameLength > 31) { //切掉后面的字符串

            int endLength = nameValue.realEndName != null ? nameValue.realEndName.length() : 0;

            int maxLength = 31 - endLength;
            nameValue.realName = nameValue.billName.substring(0, maxLength) + nameValue.realEndName;
            nameValue.indexName = nameValue.billName.substring(0, maxLength);
            return true;
        }
        return false;
    }

    /**
     * Each group slot holds at most one sheet until loopElementTree clears it at the next report.
     * The first page of a group creates and names the sheet and registers it in sheetNameCache;
     * later pages reuse it and ignore their own name. Either way p, the current sheet, is pointed
     * at it.
     */
    private void initData(Map<String, SheetPageData> sheetNameCache, String projectName, Map<String, Integer> sheetNameMap,
                          String name, int type, AtomicReference<SheetPageData> p, AtomicReference<SheetPageData> reference, String pageNo,
                          int childSize) throws Exception
    {
        SheetPageData data = null;
        if (reference.get() == null  )
        {
            data = new SheetPageData();
            reference.set(data);
            NameValue nameValue = new NameValue();
            nameValue.realName = name;
            this.filterName(projectName, nameValue, type, sheetNameMap, childSize);
            data.nameValue = nameValue;
            data.type = type;
            data.pageDatas = Lists.newArrayList();
            sheetNameCache.put(data.nameValue.realName, data);
        } else {
            data = reference.get();
        }

        p.set(data);
    }
    /**
     * When called through the Spring proxy, this runs on the executor bean named taskExecutor and
     * returns at once. Exceptions from the listener are printed and never reach the caller.
     */
    @Async("taskExecutor")
    public void ocrExcel(SheetDataListener sheetDataListener) {
        try {


            sheetDataListener.ocrExcel();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

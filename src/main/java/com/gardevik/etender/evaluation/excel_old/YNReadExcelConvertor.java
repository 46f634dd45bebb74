/*
 * Reads an uploaded workbook, possibly password-protected, with EasyExcel and turns the sheets
 * whose names match the project's compare cache into UserDetailRowData rows. Each sheet gets an
 * OcrExcelInfoCache. Matched sheets also get a SheetDataListener, which shares the result and
 * finalSummaryCompare lists with doConvert. After reading, each listener goes to
 * ExcelCompareCacheService.ocrExcel and the method waits until every matched sheet reports done.
 * It then writes the error workbook, sets the task's import state and appends final-summary rows.
 * An EncryptedDocumentException sets task status 5 and returns an empty list.
 */
package com.gardevik.etender.evaluation.excel_old;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.dto.ExcelCompareCache;
import com.gardevik.etender.evaluation.service.ExcelCompareCacheService;
import com.gardevik.etender.evaluation.task.YNExcelFileConvertTask;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.poi.EncryptedDocumentException;
import org.springframework.util.StringUtils;

public class YNReadExcelConvertor {
    private final ExcelCompareCacheService excelCompareCacheService;
    private final TaskService taskService;

    public static List<UserDetailRowData> doConvert(ExcelCompareCacheService excelCompareCacheService, YNExcelFileConvertTask bean, TaskService taskService) throws Exception {
        return new YNReadExcelConvertor(excelCompareCacheService, taskService).doConvert(bean);
    }

    public YNReadExcelConvertor(ExcelCompareCacheService excelCompareCacheService, TaskService taskService) {
        this.excelCompareCacheService = excelCompareCacheService;
        this.taskService = taskService;
    }

    /**
     * Pairs a cached compare row with the user row read against it. userDetailRowData starts null,
     * and dealFinalSummary treats a null on the last entry as its cue to act.
     */
    public static class FinalSummaryCompare{
        public ExcelCompareCache.CompareRowData compareRowData;
        public UserDetailRowData userDetailRowData;
        public FinalSummaryCompare(ExcelCompareCache.CompareRowData compareRowData){
            this.compareRowData = compareRowData;
        }
    }

    public List<UserDetailRowData> doConvert(YNExcelFileConvertTask bean) throws Exception {
        List<UserDetailRowData> result = Lists.newArrayList();
        try{
            ExcelReader excelReader= null;
            // A non-empty password is passed to the reader, otherwise it is built without one.
            // headRowNumber(0) makes the first row reach the listeners as data rather than as a
            // header.
            if(!StringUtils.isEmpty(bean.password)){
                excelReader= EasyExcel.read(bean.rootFile).headRowNumber(0).registerConverter(new StringNumberConverter()).password(bean.password).build();
            }else{
                excelReader= EasyExcel.read(bean.rootFile).headRowNumber(0).registerConverter(new StringNumberConverter()).build();
            }
            List<ReadSheet> sheetList= excelReader.excelExecutor().sheetList();
            ExcelCompareCache excelCompareCache = excelCompareCacheService.getExcelCompareCache(bean.projectId);
            List<OcrExcelInfoCache> ocrResult = Lists.newArrayList();
            List<OcrExcelInfoCache> ocrBeans = Lists.newArrayList();
            List<SheetDataListener> ocrSheetDataListeners = Lists.newArrayList();
            List<ReadSheet> needOcrList = Lists.newArrayList();
            List<FinalSummaryCompare> finalSummaryCompare = Lists.newArrayList();
            List<String> moreSheets = Lists.newArrayList();
            // Starts as every sheet name the cache expects. matchSeetName removes each one found
            // in the workbook, so the names left are expected sheets the workbook lacks, and they
            // are handed to writeErrorInfoExcel.
            List<String> sheetNameSet = Lists.newArrayList(excelCompareCache.sheetNameCache.keySet());

            if(sheetList!= null && sheetList.size() > 0){
                sheetList.forEach(sheet->{
                    if(sheet.getCustomReadListenerList() == null){
                        sheet.setCustomReadListenerList(Lists.newArrayList());
                    }
                    OcrExcelInfoCache oeicBean= new OcrExcelInfoCache();
                    ocrResult.add(oeicBean);
                    OcrExcelInfoCache.matchSeetName(sheet, excelCompareCache, oeicBean, sheetNameSet);
                    // Matched sheets are read through a listener and tracked for completion, while
                    // unmatched names go to moreSheets. Both kinds are added to needOcrList, so
                    // every sheet is read.
                    if(oeicBean.isOcr){
                        SheetDataListener sheetDataListener= new SheetDataListener(oeicBean, result, finalSummaryCompare);
                        sheet.getCustomReadListenerList().add(sheetDataListener);
                        ocrBeans.add(oeicBean);
                        ocrSheetDataListeners.add(sheetDataListener);
                    }else{
                        moreSheets.add(sheet.getSheetName());
                    }
                    needOcrList.add(sheet);
                });
            }

            excelReader.read(needOcrList);
            excelReader.finish();

            this.startOcrExcelAsync(ocrSheetDataListeners);

            // Spins with an empty body until every matched sheet's ocrState is true. With no
            // matched sheets, ocrBeans is empty and the check passes at once.
            while(!this.isAllOcrFinish(ocrBeans)){}

            this.excelCompareCacheService.writeErrorInfoExcel(bean, ocrResult, moreSheets, sheetNameSet);

            // No rows at all calls setUnImportFull. Otherwise setUnImportHalFull is called for
            // each unmatched sheet and for each matched sheet whose rowColPos still holds entries,
            // possibly several times.
            if(result.size() == 0){
                bean.setUnImportFull();
            }else {
                ocrResult.forEach(ocrBean->{
                    if(ocrBean.isOcr){
                        if(ocrBean.rowColPos != null && ocrBean.rowColPos.size() > 0){
                            bean.setUnImportHalFull();
                        }
                    }else{
                        bean.setUnImportHalFull();
                    }
                });
                dealFinalSummary(finalSummaryCompare, result);
            }
        }catch (EncryptedDocumentException e){
            this.taskService.setTaskStatus(bean, 5);
        }
        return result;
    }

    /**
     * Acts only when the last compare entry has no user row. Each entry with a non-null
     * adjustnetamount adds a new row under the last entry's rowId, with that amount in both amount
     * fields. Example: A(amount 100), B(no row), C(last, no row, rowId 42) adds one row with rowId
     * "42" and amount 100.
     */
    private void dealFinalSummary(List<FinalSummaryCompare> finalSummaryCompare, List<UserDetailRowData> result){
        if(finalSummaryCompare.size() > 0){
            FinalSummaryCompare lastOne= finalSummaryCompare.get(finalSummaryCompare.size() - 1);
            if(lastOne.userDetailRowData == null){
                finalSummaryCompare.forEach(finalSummaryCompareBean->{
                    if(finalSummaryCompareBean.userDetailRowData != null){
                        if(finalSummaryCompareBean.userDetailRowData.getAdjustnetamount() != null){
                            UserDetailRowData userDetailRowData= new UserDetailRowData();
                            userDetailRowData.setRowId(String.valueOf(lastOne.compareRowData.rowId));
                            userDetailRowData.setAdjustnetamount(finalSummaryCompareBean.userDetailRowData.getAdjustnetamount());
                            userDetailRowData.setAdjustnetamountexp(userDetailRowData.getAdjustnetamount());
                            result.add(userDetailRowData);
                        }
                    }
                });
            }
        }
    }

    private void startOcrExcelAsync(List<SheetDataListener> ocrSheetDataListeners){
        ocrSheetDataListeners.forEach(sheetDataListener->{
            this.excelCompareCacheService.ocrExcel(sheetDataListener);
        });
    }

    /**
     * True only when every bean reports finished, and true for an empty list. The AtomicBoolean
     * lets the lambda change the flag.
     */
    private boolean isAllOcrFinish(List<OcrExcelInfoCache> ocrBeans){
        AtomicBoolean isAllOcrFinish= new AtomicBoolean(true);
        ocrBeans.forEach(seadSheet->{
            if(!seadSheet.isOcrFinsh()){
                isAllOcrFinish.set(false);
            }
        });
        return isAllOcrFinish.get();
    }

    /**
     * Per-sheet state: the sheet index and name, whether it matched a cached sheet, the cached
     * page data and a completion flag read by the wait loop. Entries left in rowColPos make
     * doConvert mark the import half full.
     */
    public static class OcrExcelInfoCache{
        public int sheetNum;
        public String sheetName;
        public boolean isOcr;
        public ExcelCompareCache.SheetPageData sourceSheetPageData;
        public Map<Integer, List<Integer>> rowColPos;
        public AtomicBoolean ocrState = new AtomicBoolean(false);
        public int notMatchRowIndex = 0;
        public boolean isHaveNotMatchRowIndex = false;
        public OcrExcelInfoCache(){
            this.rowColPos = Maps.newHashMap();
        }
        public boolean isOcrFinsh(){
            return this.ocrState.get();
        }

        /**
         * A sheet matches only when its name equals a key of sheetNameCache exactly. An unmatched
         * sheet keeps isOcr false and sourceSheetPageData null.
         */
        public static void matchSeetName(ReadSheet readSheet, ExcelCompareCache excelCompareCache, OcrExcelInfoCache oeicBean, List<String> sheetNameSet){
            String sheetName= readSheet.getSheetName();
            oeicBean.sheetNum= readSheet.getSheetNo();
            oeicBean.sheetName= sheetName;
            if(excelCompareCache.sheetNameCache.containsKey(sheetName)){
                sheetNameSet.remove(sheetName);
               oeicBean.isOcr= true;
               oeicBean.sourceSheetPageData= excelCompareCache.sheetNameCache.get(sheetName);
            }
        }
    }
}

/*
 * Builds the "Intelligent Analysis" sheet of an evaluation workbook export. The rows come from a
 * project's "aiRowData" JSON file, and each row's amounts come from the page rows listed in its
 * "collectionIds". aiExcel drives the process: it loads the rows and the accuracy settings, builds
 * the column layout, and then turns every row into a keyed JSON record appended to the caller's
 * result array. The loaded rows, the column layout and the accuracy tool are all stored on the
 * shared FileCache.TenderTableData, so the load step must run before the formatting step reads
 * them. When there are more than two rows, the last two are treated as the totals row and the
 * ranking row.
 */
package com.gardevik.etender.evaluation.excel_old.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.etl.JsonFileReader;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring service; its collaborators arrive through constructor injection.
 */
@Service
public class IntelligentAnalysisData {
    private final StaticFileHandle staticFileHandle;
    private final EvaluationAccuracyService tenderAccuracyService;

    public IntelligentAnalysisData(final StaticFileHandle staticFileHandle,final EvaluationAccuracyService tenderAccuracyService) {
        this.staticFileHandle = staticFileHandle;
        this.tenderAccuracyService=tenderAccuracyService;
    }

    /**
     * The load writes aiDatas, accuracy and aiColType onto context.tableData, and the format step
     * reads them back, so the two calls cannot be swapped. isHaveAccuracy is only passed through
     * to formatAIExcelData.
     */
    public void aiExcel(final JSONArray result,final EvaluationExcelContext mutiRoundContext) throws Exception {
        loadAIBaseData(mutiRoundContext.tableData);
        formatAIExcelData(result,mutiRoundContext.tableData,mutiRoundContext.isHaveAccuracy);
    }

    /**
     * Order matters here: the column layout needs tableData.userColumns, and loadAIPriceData needs
     * both aiDatas and accuracy to be set first.
     */
    private void loadAIBaseData(final FileCache.TenderTableData tableData) throws Exception {
        tableData.aiDatas=getAiData(tableData.projectId);
        tableData.accuracy=tenderAccuracyService.findOne(tableData.projectId);
        tableData.aiColType=dealAiCoType(tableData);
        loadAIPriceData(tableData);
    }

    /**
     * Wraps one table in a sheet object with the name "Intelligent Analysis" and type "0", then
     * appends that sheet to the caller's result array.
     */
    private void formatAIExcelData(final JSONArray result, final FileCache.TenderTableData tableData, final boolean isHaveAccuracy){
        final JSONObject data = new JSONObject();
        data.put("name", "Intelligent Analysis");
        data.put("tables",new JSONArray());
        data.put("type", "0");
        addAIExcelData(data,tableData,isHaveAccuracy);
        result.add(data);
    }

    /**
     * The rows are read from the project's unzipped "aiRowData" resource and parsed as a JSON
     * array of DataLevelTree. The returned list is the same one that loadAIPriceData later changes
     * in place.
     */
    private List<SubProjectTreeIndex.DataLevelTree> getAiData(final int projectId) throws Exception {
        final Resource contractor = staticFileHandle.loadUnZipFile(projectId, "aiRowData");
        final File contractorFile = contractor.getFile();
        final String contractorString = JsonFileReader.readFileToString(contractorFile);
        return JSONObject.parseArray(contractorString, SubProjectTreeIndex.DataLevelTree.class);
    }

    /**
     * colModel and colNames are parallel lists, so the value path at position i is labelled by the
     * name at position i. For one supplier "A" plus "pte", colModel is name, rowData.pageno,
     * rowData.A.adjustnetamount, .percent, .pteSub, .ptePercent, rowData.pte.adjustnetamount,
     * giving 7 columns.
     */
    private TenderProjectPageIndex.ColType dealAiCoType(final FileCache.TenderTableData tableData) {
        final TenderProjectPageIndex.ColType aiColType=new TenderProjectPageIndex.ColType();
        aiColType.colModel= Lists.newArrayList();
        aiColType.colNames= Lists.newArrayList();
        aiColType.groupHeaders=Lists.newArrayList();
        aiColType.groupHeadersSec=Lists.newArrayList();
        // Stored on tableData before it is filled; loadAIBaseData then assigns the returned value
        // to the same field.
        tableData.aiColType=aiColType;
        aiColType.colModel.add("name");
        aiColType.colNames.add("Description");
        aiColType.colModel.add("rowData.pageno");
        aiColType.colNames.add("Page No.");
        tableData.userColumns.forEach(userColumn->{
            aiColType.colModel.add("rowData."+userColumn.index+".adjustnetamount");
            if(Objects.equal(userColumn.index,"pte")) {
                aiColType.colNames.add("PTE Amount");
            }else {
                aiColType.colNames.add("Amount");
            }
            // The "pte" column gets a single amount column and no group headers. Every other
            // column gets four value columns under one top header.
            if(!Objects.equal(userColumn.index,"pte")) {
                aiColType.colModel.add("rowData." + userColumn.index + ".percent");
                aiColType.colNames.add("Project (%)");
                aiColType.colModel.add("rowData." + userColumn.index + ".pteSub");
                aiColType.colNames.add("Difference");
                aiColType.colModel.add("rowData." + userColumn.index + ".ptePercent");
                aiColType.colNames.add("PTE (%)");
                TenderProjectPageIndex.GroupHeader groupHeader=new TenderProjectPageIndex.GroupHeader();
                groupHeader.name=userColumn.indexShowName+" "+userColumn.name;
                groupHeader.startColumnName="rowData." + userColumn.index + ".adjustnetamount";
                // Four columns: amount, percent, difference and PTE percent. The second header row
                // splits them into two pairs, Quotation and Compare with PTE.
                groupHeader.numberOfColumns=4;
                aiColType.groupHeaders.add(groupHeader);
                TenderProjectPageIndex.GroupHeader groupHeaderSec=new TenderProjectPageIndex.GroupHeader();
                groupHeaderSec.name="Quotation";
                groupHeaderSec.startColumnName="rowData." + userColumn.index + ".adjustnetamount";
                groupHeaderSec.numberOfColumns=2;
                aiColType.groupHeadersSec.add(groupHeaderSec);
                groupHeaderSec=new TenderProjectPageIndex.GroupHeader();
                groupHeaderSec.name="Compare with PTE";
                groupHeaderSec.startColumnName="rowData." + userColumn.index + ".pteSub";
                groupHeaderSec.numberOfColumns=2;
                aiColType.groupHeadersSec.add(groupHeaderSec);
            }
        });
        return aiColType;
    }

    /**
     * Each record's keys are stringified column positions. "-1" holds the row's l value, "0" holds
     * a 1-based running row number, and "1".."n" follow colModel order, shifted by one.
     */
    private void addAIExcelData(final JSONObject data,final FileCache.TenderTableData tableData,final boolean isHaveAccuracy){
        final JSONArray tables = data.getJSONArray("tables");
        final JSONObject tData = new JSONObject();
        tables.add(tData);
        tData.put("name","");

        // The supplier list leaves out the "pte" column, so it matches the group headers made in
        // dealAiCoType.
        if(tableData.userColumns!=null) {
            final JSONArray datas = new JSONArray();
            tData.put("suppliers", datas);
            tableData.userColumns.forEach(userColumn -> {
                if (!Objects.equal(userColumn.index, "pte")) {//pte
                    final JSONObject subData = new JSONObject();
                    subData.put("index", userColumn.indexShowName);
                    subData.put("name", userColumn.name);
                    datas.add(subData);
                }
            });
        }
        if(tableData.aiDatas!=null) {
            final JSONArray datas = new JSONArray();
            tData.put("datas", datas);
            final AtomicInteger index=new AtomicInteger(0);
            tableData.aiDatas.forEach(pageTreeData->{
                final JSONObject rData=new JSONObject();
                rData.put("-1", pageTreeData.l);
                rData.put("0", index.incrementAndGet());
                datas.add(rData);
                final Map<String, Object> rowData=pageTreeData.rowData;
                String colName=null;
                List<String> userIndex;
                // How many dot-separated parts a colModel path has decides where its value comes
                // from. One part ("name") reads the row's name, two parts ("rowData.pageno") read
                // a top-level rowData key, and three parts read a field inside one column's nested
                // map.
                for(int i=0;i<tableData.aiColType.colModel.size();i++){
                    colName=tableData.aiColType.colModel.get(i);
                    userIndex=Splitter.on(".").splitToList(colName);
                    if(userIndex.size()==1){
                        rData.put(String.valueOf(i+1),pageTreeData.name);
                    }else if(userIndex.size()==2) {
                        // A missing rowData map or a null value becomes an empty string, so the
                        // record still has an entry at that position.
                        rData.put(String.valueOf(i+1), rowData!=null&&rowData.get(userIndex.get(1))!=null?rowData.get(userIndex.get(1)):"");
                    }else{
                        Map<String,Object> userIndexMap = (Map)rowData.get(userIndex.get(1));
                        // Passing false means the amounts here are never rounded again; they only
                        // get thousand separators, because loadAIPriceData already formatted them
                        // with the accuracy settings.
                        rData.put(String.valueOf(i+1), userIndexMap!=null&&userIndexMap.get(userIndex.get(2))!=null?formatGrouping(userIndexMap.get(userIndex.get(2)),false,tableData.accuracy):"");
                    }
                }
            });
        }
    }

    /**
     * Non-numeric values such as "", "-" or rank labels are returned unchanged. Numeric values
     * come back as strings with thousand separators, first rounded by the accuracy tool if
     * isHaveAccuracy is true.
     */
    private Object formatGrouping(Object object,final boolean isHaveAccuracy ,final EvaluationAccuracyService.AccuracyTool accuracy){
        String amount=String.valueOf(object);
        if(DataUtil.isNumeric(amount)){
            if(isHaveAccuracy){
                amount= accuracy.formatNumber(amount, "AMOUNT");
            }
            return EvaluationAccuracyService.AccuracyTool.addThousandSeparator(amount);
        }
        return object;
    }

    /**
     * Runs in three passes. The first adds up page amounts into each row, the second works out the
     * percentage and PTE comparison fields, and the third writes rank labels into the ranking row.
     */
    private void loadAIPriceData(final FileCache.TenderTableData tableData) {
        final List<SubProjectTreeIndex.DataLevelTree> aiDatas=tableData.aiDatas;
        // Indexes every page row of every page by id, so that collectionIds can be resolved
        // directly.
        final Map<Integer, TenderProjectPageIndex.PageTreeData> allPageTreeDataMap= Maps.newHashMap();
        tableData.pageDataMap.pageDatas.values().forEach(pageData->{
            pageData.pageDatas.forEach(pd->{
                allPageTreeDataMap.put(pd.id,pd);
            });
        });
        // With three or more rows, the next-to-last row is read as the totals row and the last as
        // the ranking row. With two or fewer rows, nothing is summed or ranked.
        if(aiDatas!=null&&aiDatas.size()>2){
            final SubProjectTreeIndex.DataLevelTree rootData=aiDatas.get(aiDatas.size()-2);
            final SubProjectTreeIndex.DataLevelTree orderData=aiDatas.get(aiDatas.size()-1);
            aiDatas.forEach(aiData->{
                // Only rows that have "collectionIds" get amounts. An id with no matching page row
                // is skipped.
                if(aiData.rowData.containsKey("collectionIds")){
                    final List<Integer> collectionIds=(List<Integer>)aiData.rowData.get("collectionIds");
                    collectionIds.forEach(collectionId -> {
                        if (allPageTreeDataMap.containsKey(collectionId)) {
                            final TenderProjectPageIndex.PageTreeData pageTreeData = allPageTreeDataMap.get(collectionId);
                                tableData.userColumns.forEach(userColumn -> {
                                    final Map<String, Object> rowData = (Map<String, Object>)pageTreeData.rowData.get(userColumn.index);
                                    if (rowData != null) {
                                        Map<String, Object> pRowData = (Map<String, Object>)aiData.rowData.get(userColumn.index);
                                        if (pRowData == null) {
                                            pRowData = Maps.newHashMap();
                                            aiData.rowData.put(userColumn.index, pRowData);
                                        }
                                        // A preamble row keeps an empty amount for every column,
                                        // "pte" included, instead of a sum.
                                        if(aiData.ispreamble){
                                            pRowData.put("adjustnetamount", "");
                                        }else {
                                            // Runs once per matching page row and column, so a
                                            // row's adjustnetamount becomes the total of all its
                                            // collected page amounts.
                                            sumAIEvaluationAdjustamount(pRowData, rowData, tableData.accuracy, "adjustnetamount", "adjustnetamount");
                                        }
                                    }
                                });
                            }
                        });
                    }
            });
            //合计所有的
            aiDatas.forEach(aiData->{
                if(aiData.rowData.containsKey("collectionIds")){
                    tableData.userColumns.forEach(userColumn -> {
                        if(!Objects.equal(userColumn.index, "pte")){//pte
                            final Map<String,Object> rowData=(Map<String,Object>)aiData.rowData.get(userColumn.index);
                            final Map<String,Object> rootRowData=(Map<String,Object>)rootData.rowData.get(userColumn.index);
                            // The PTE value compared against is this same row's summed "pte"
                            // amount. It stays null when there is no "pte" map or the amount is
                            // not numeric.
                            final Map<String, Object> pteMap = (Map<String, Object>)aiData.rowData.get("pte");
                            final Object pteAmount = pteMap != null ? pteMap.get("adjustnetamount") : null;
                            Object pteValue=null;
                            if (pteAmount != null && DataUtil.isNumeric(String.valueOf(pteAmount))) {
                                pteValue=Double.valueOf(String.valueOf(pteAmount));
                            }
                            if(rowData!=null){
                                // Percentages use the totals row's amount for the same supplier as
                                // the denominator. So if the totals row also has collectionIds,
                                // its own percent comes out as 100.
                                anyAIEvaluationAdjustamount(pteValue,rowData, tableData.accuracy, "adjustnetamount", rootRowData);
                            }
                        }
                    });
                }
            });
            // Besides ranking, this call makes sure the ranking row has a map for every non-pte
            // column, which the put just below relies on.
            final List<UserColName> userColumns=sortUserColName(tableData,rootData,orderData);
            //排序
            tableData.userColumns.forEach(userColumn -> {
                if(!Objects.equal(userColumn.index, "pte")){//pte
                    // The rank label replaces the ranking row's adjustnetamount, so that row shows
                    // "Lowest"/"2nd"/.../"Highest" where other rows show amounts.
                    final Map<String,Object> pRowData=(Map<String,Object>)orderData.rowData.get(userColumn.index);
                    for(final UserColName uc:userColumns){
                        if(Objects.equal(userColumn.index,uc.index)){
                            pRowData.put("adjustnetamount",uc.rank);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Sorts the non-pte columns by their total in the totals row and labels each one with its
     * position. The list holds the same UserColName objects as tableData.userColumns, so sumary
     * and rank are set on those shared objects.
     */
    private List<UserColName> sortUserColName(final FileCache.TenderTableData tableData, final SubProjectTreeIndex.DataLevelTree rootData
        , final SubProjectTreeIndex.DataLevelTree orderData){
        //根据阶段合计排序名次，先把合计数提取出来然后排序
        final List<UserColName> userColumns= Lists.newArrayList();
        tableData.userColumns.forEach(userColumn -> {
            if(!Objects.equal(userColumn.index, "pte")){//pte
                final Map<String,Object> rowData=(Map<String,Object>)rootData.rowData.get(userColumn.index);
                Map<String,Object> pRowData=(Map<String,Object>)orderData.rowData.get(userColumn.index);
                // The map is created here so that loadAIPriceData can later write the rank into
                // it.
                if(pRowData==null){
                    pRowData=Maps.newHashMap();
                    orderData.rowData.put(userColumn.index,pRowData);
                }
                final String mapKey="adjustnetamount";
                final Object amount=rowData!=null?rowData.get(mapKey):null;
                double amountValue=0;
                if(amount!=null&&DataUtil.isNumeric(String.valueOf(amount))) {
                    amountValue=Double.valueOf(String.valueOf(amount));
                }
                // A zero or non-numeric total leaves sumary at whatever value it already had.
                if(amountValue!=0){
                    userColumn.sumary=amountValue;
                }
                userColumns.add(userColumn);
            }
        });
        // Sorts ascending by sumary, so the cheapest comes first. Equal totals fall back to the
        // column index string, which keeps the order fixed.
        Collections.sort(userColumns, new Comparator<UserColName>() {
            @Override
            public int compare(UserColName o1, UserColName o2) {
                double cha = o1.sumary - o2.sumary;
                if (cha > 0) {
                    return 1;
                }
                if (cha == 0) {
                    return o1.index.compareTo(o2.index);
                }
                return -1;
            }
        });
        //计算名次
        for(int i=0;i<userColumns.size();i++){
            // The first position is always "Lowest". The last is "Highest" unless it is also the
            // first, so a single supplier gets only "Lowest".
            if(i==0){
                userColumns.get(i).rank="Lowest";
            }else if(i==userColumns.size()-1){
                userColumns.get(i).rank="Highest";
            }else{
                // Middle positions get an English ordinal taken from the 1-based position and its
                // last digit. With five suppliers the labels are Lowest, 2nd, 3rd, 4th, Highest;
                // 11, 12 and 13 become "th", and 22 becomes "22nd".
                final int index=i+1;
                final char lastStr=String.valueOf(index).charAt(String.valueOf(index).length()-1);
                if(index==11||index==12||index==13){
                    userColumns.get(i).rank=index+"th";
                }else {
                    if (lastStr == '1') {
                        userColumns.get(i).rank=index+"st";
                    } else if (lastStr == '2') {
                        userColumns.get(i).rank=index+"nd";
                    } else if (lastStr == '3') {
                        userColumns.get(i).rank=index+"rd";
                    }else{
                        userColumns.get(i).rank=index+"th";
                    }
                }
            }
        }
        return userColumns;
    }

    /**
     * Adds rowData[secKey2] into pRowData[secKey] using the accuracy tool's AMOUNT rules and
     * stores the result as a formatted string. A missing or non-numeric running total counts as 0.
     */
    private void sumAIEvaluationAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData
            , final EvaluationAccuracyService.AccuracyTool accuracy, final String secKey, final String secKey2) {
        Object pamount = null;
        Object amount = null;
        pamount = pRowData.get(secKey);
        amount = rowData.get(secKey2);
        double value1 = 0,value2=0;
        if (DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }
        // A page amount that is zero or not numeric is skipped, so a row whose pages are all empty
        // never gets the key at all.
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
        }
    }

    /**
     * Fills percent (this amount as a share of the totals row), pteSub (amount minus PTE) and
     * ptePercent (pteSub as a share of PTE). For example, amount 1200, root 4800 and PTE 1000 give
     * percent 25, pteSub 200 and ptePercent 20.
     */
    private void anyAIEvaluationAdjustamount(final Object pteValueObj, final Map<String, Object> rowData
        , final EvaluationAccuracyService.AccuracyTool accuracy, final String secKey, final Map<String, Object> rootRowData){
        final Object amount=rowData.get(secKey);
        final Object rootAmount=rootRowData.get(secKey);
        Object amountValueObj=null;
        double rootAmountValue=0;
        if(amount!=null&&DataUtil.isNumeric(amount)){
            amountValueObj=Double.valueOf(String.valueOf(amount));
        }
        if(rootAmount!=null&&DataUtil.isNumeric(rootAmount)){
            rootAmountValue=Double.valueOf(String.valueOf(rootAmount));
        }
        // Percentages are rounded to the configured AMOUNT scale, or to 2 places when that scale
        // is negative.
        int scals = accuracy.accuracy.getValueOfScales("AMOUNT");
        scals = scals < 0 ? 2 : scals;
        // If the totals row's amount is zero or missing, percent is left unset so there is no
        // division by zero.
        if (amountValueObj!=null&&rootAmountValue != 0) {
            double amountValue=(double)amountValueObj;
            rowData.put("percent",EvaluationAccuracyService.AccuracyTool.formatNumber(Double.valueOf(accuracy.div(amountValue *100, rootAmountValue, "AMOUNT")),scals));
        }
        // A PTE value of zero still produces pteSub, but ptePercent is skipped because the
        // division would be by zero.
        if (pteValueObj!=null&&amountValueObj!=null) {
            double amountValue=(double)amountValueObj;
            double pteValue=(double)pteValueObj;
            double pteSub=accuracy.sub(amountValue, pteValue, "AMOUNT");
            rowData.put("pteSub",accuracy.formatNumber(Double.valueOf(pteSub), "AMOUNT"));
            if(pteValue!=0) {
                rowData.put("ptePercent", EvaluationAccuracyService.AccuracyTool.formatNumber(Double.valueOf(accuracy.div(pteSub * 100, pteValue, "AMOUNT")), scals));
            }
        }else if(pteValueObj==null&&amountValueObj!=null) {
            double amountValue=(double)amountValueObj;
            double pteSub = accuracy.sub(amountValue, 0, "AMOUNT");
            rowData.put("pteSub", accuracy.formatNumber(Double.valueOf(pteSub), "AMOUNT"));
            rowData.put("ptePercent", "-");
        }
    }
}

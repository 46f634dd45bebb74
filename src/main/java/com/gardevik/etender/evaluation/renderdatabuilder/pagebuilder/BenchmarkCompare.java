/*
 * Compares one bidder's adjusted net amount with a benchmark bidder's amount for a single row,
 * either as a difference or as a ratio, and also names the matching column model. The constructor
 * picks the benchmark once. Each row map holds one nested map per bidder, keyed by that bidder's
 * index.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.pagebuilder;

import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.StaticConsts;

import java.util.List;
import java.util.Map;

public class BenchmarkCompare {
    
    private HeaderData headerData;
    private String benchmarkUserIndex;
    
    public BenchmarkCompare(HeaderData headerData, List<UserColName> userColumns, Map<String, String> benchmarkInfo) {
        this.headerData = headerData;
        // If no user column's userId matches the "userId" entry of benchmarkInfo, the benchmark
        // stays on the "pte" index.
        this.benchmarkUserIndex = "pte";
        String userId = benchmarkInfo.get("userId");
        for (UserColName user : userColumns) {
            if (user.userId.equals(userId)) {
                this.benchmarkUserIndex = user.index;
                break;
            }
        }
    }
    
    public String getColModel(UserColName user, HeaderData.ExtendColumn extendColumn, boolean isPercent) {
        // Example: index "A", percent mode and an extend column at position 0 give "A.%1". With no
        // extend column the result is "A.%" or "A.Difference".
        String colModelKey = (isPercent ? "%" : "Difference");
        String colModel = user.index + "." + colModelKey;
        if (extendColumn != null) {
            int extendIndex = headerData.getExtendIndex(extendColumn.getExtendId());
            colModel = colModel + (extendIndex + 1);
        }
        return colModel;
    }
    
    public Object getValue(Map<String, Object> rowData, UserColName user, int reportitemtype, HeaderData.ExtendColumn extendColumn, boolean isPercent) {
        // The benchmark bidder itself, rows flagged by StaticConsts.isOthers, and report item type
        // 24 all get a blank cell.
        if (user.index.equals(benchmarkUserIndex)) {
            return "";
        }
        
        if (StaticConsts.isOthers(rowData) || reportitemtype == 24) {
            return "";
        }
        
        String amountKey = "adjustnetamount";
        
        if (extendColumn != null) {
            // An extend column reads its own amount key, suffixed with the extend id.
            amountKey = amountKey + "_" + extendColumn.getExtendId();
        }
            
        String sBenchmarkValue = getString(getUserIndexMap(rowData, benchmarkUserIndex), amountKey);
        String sCompareValue = getString(getUserIndexMap(rowData, user.index), amountKey);
        
        if (sBenchmarkValue.equals("") && sCompareValue.equals("")) {
            return "";
        }
        
        // Once at least one side has a value, a blank or non-numeric amount counts as 0.0.
        Double b = getDouble(sBenchmarkValue);
        Double c = getDouble(sCompareValue);
        // A zero benchmark cannot be divided by, so percent mode shows "-".
        if (isPercent && b.equals(0.0)) {
            return "-";
        }
        Double d = c - b;
        if (isPercent) {
            // The ratio is not multiplied by 100: benchmark 200 and compared 250 give 0.25, while
            // difference mode gives 50.0.
            return d / b;
        } else {
            return d;
        }
    }
    
    private Map<String, Object> getUserIndexMap(Map<String, Object> rowData, String userIndex) {
        return (Map<String, Object>)rowData.get(userIndex);
    }
    
    private String getString(Map<String, Object> data, String key) {
        // A missing user map or a missing key both give "", so the both-blank check in getValue
        // can tell absent data from a zero amount.
        if (data == null) {
            return "";
        }
        Object value = data.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }
    
    private Double getDouble(String value) {
        if (DataUtil.isNumeric(String.valueOf(value))) {
            return Double.valueOf(String.valueOf(value));
        }
        return 0.0;
    }
}

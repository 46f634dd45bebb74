/*
 * Copies stored per-user mark values into the "-1" object of a row's render JSON, keyed by column
 * index. getUserMarkData looks up the marks for one row and user, first mapping the column name to
 * its user id when userColumnsMap knows it. The two mark methods write the extended amount mark
 * and the notExtendColor mark, and each skips absent or empty values. isMarkRate checks for a
 * non-empty adjustnetrateexp.
 */
package com.gardevik.etender.evaluation.excel_old.common;

import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.dto.UserColName;
import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ContractorMark {

    private final String RATE = "adjustnetrateexp";
    private final String NOTEXTENDCOLOR = "notExtendColor";

    public boolean isMarkRate(Map<String, Object> userIndexMap){
        if(userIndexMap !=null && userIndexMap.get(RATE) != null && !userIndexMap.get(RATE).equals("")){
            return true;
        }
        return false;
    }

    /**
     * Returns an empty new map when markingData is null or has nothing for the row or user, so
     * callers need no null check.
     */
    public Map<String, String> getUserMarkData(Map<String, Map<String, Map<String, String>>> markingData,
            String userIndexName, Map<String, UserColName> userColumnsMap, String rowId){
        Map<String, String> userMarkData = Maps.newHashMap();
        if(markingData == null ||!markingData.containsKey(rowId)){
            return userMarkData;
        }
        Map<String, Map<String, String>> userMarkDatas = markingData.get(rowId);
        String userIndexId= userIndexName;
        if (userColumnsMap.containsKey(userIndexId)){
            userIndexId = userColumnsMap.get(userIndexId).userId;
        }
        if (userMarkDatas.containsKey(userIndexId)){
            userMarkData = userMarkDatas.get(userIndexId);
        }
        return userMarkData;
    }

    /**
     * rData must already contain a "-1" object. The index is turned into a string key.
     */
    public void markExtendAmount(int index,Map<String, String> userMarkDataExtend,
            String amountExtendKey,JSONObject rData){
        if(userMarkDataExtend!= null&&userMarkDataExtend.containsKey(amountExtendKey) && !userMarkDataExtend.get(amountExtendKey).equals("")){
            JSONObject greatObj = rData.getJSONObject("-1");
            greatObj.put(index + "", userMarkDataExtend.get(amountExtendKey));
        }
    }

    public void markRateAndNoExtendAmount(int index,Map<String, String> userMarkData, JSONObject rData){
        if(userMarkData!= null&&userMarkData.containsKey(NOTEXTENDCOLOR) && !userMarkData.get(NOTEXTENDCOLOR).equals("")){
            JSONObject greatObj = rData.getJSONObject("-1");
            greatObj.put(index + "", userMarkData.get(NOTEXTENDCOLOR));
        }
    }
}

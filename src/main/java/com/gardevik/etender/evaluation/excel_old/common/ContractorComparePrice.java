/*
 * Finds the highest and lowest contractor price in each bill row and flags the cells that hold
 * them. setGreatLess walks each row's ".s" columns, skipping pte, and collects rates or amounts as
 * rateOrAmount decides. It stores maxValue and minValue on the row when at least two values
 * differ. markMaxAndMin later recomputes one cell's value the same way and compares its string
 * form with those stored values. On a match it writes an empty entry at the cell's index into
 * rData's "-4" object for the maximum or its "-5" object for the minimum.
 */
package com.gardevik.etender.evaluation.excel_old.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Service;

@Service
public class ContractorComparePrice {
    /**
     * Row key of the JSON array of expanded columns that isEmptyQty reads.
     */
    private final static String EXPANDCOLUMNS = "expandcolumns";
    /**
     * A null list is ignored. Each row starts with a fresh value list, so maxima are per row,
     * never across rows.
     */
    public void setGreatLess(List<TenderProjectPageIndex.PageTreeData> pageDatas, TenderProjectPageIndex.ColType colType){
        if(pageDatas != null){
            pageDatas.forEach(pageTreeData->{
                Map<String, Object> rowData= pageTreeData.rowData;
                String colName= null;
                List<Double> maxOrMin = new ArrayList<Double>();
                for (int i = 0; i < colType.colModel.size(); i++) {
                    colName = colType.colModel.get(i);
                    // The part before the first dot names that user's map in rowData, so "c2.s"
                    // gives "c2", and "PTE.s" is skipped as well, since the test ignores case.
                    List<String> userIndex = Splitter.on(".").splitToList(colName);
                    int billType = pageTreeData.reportitemtype;
                    if (colName.lastIndexOf(".s") > -1) {
                        Map<String, Object> userIndexMap = (Map<String, Object>) rowData.get(userIndex.get(0));
                        if(!userIndex.get(0).toLowerCase().equals("pte")){
                            setMaxOrMin(rowData, billType, maxOrMin, userIndexMap,colType);
                        }
                    }
                }

                setMaxAndMin(maxOrMin,rowData);
            });
        }
    }

    /**
     * Needs at least two values with a real spread. [7.0] and [5.0, 5.0] leave the row unmarked,
     * while [3.0, 8.0] stores maxValue 8.0 and minValue 3.0 as Double objects.
     */
    private void setMaxAndMin(List<Double> maxOrMin, Map<String, Object> rowData) {
        if (maxOrMin.size() > 1) {
            if(!Collections.max(maxOrMin).equals(Collections.min(maxOrMin))) {
                rowData.put("maxValue", Collections.max(maxOrMin));
                rowData.put("minValue", Collections.min(maxOrMin));
            }
        }
    }

    /**
     * Adds at most one value per user column. Rate rows use a numeric adjustnetrateexp. Amount
     * rows sum the numeric columns named in amount_extend_key when the column type has extended
     * columns and the row has that key, and otherwise use adjustnetamount. Example: keys ["a","b"]
     * with a=10 and b non-numeric give 10.0. If no named column is numeric, nothing is added and
     * adjustnetamount is not tried.
     */
    private void setMaxOrMin(Map<String, Object>  rowData,int billType, List<Double> maxOrMin, Map<String, Object> userIndexMap, TenderProjectPageIndex.ColType colType) {
        int result = rateOrAmount(rowData, billType);
        if (result < 0) {
            return;
        }
        if(userIndexMap ==null) {
            return ;
        }
        if (result == 0) {
            if (userIndexMap.get("adjustnetrateexp") != null) {
                if (DataUtil.isNumeric(userIndexMap.get("adjustnetrateexp"))) {
                    maxOrMin.add(Double.parseDouble(userIndexMap.get("adjustnetrateexp").toString()));
                }
            }
        }
        if (result == 1) {
            boolean isExtend= colType.extendCols != null && colType.extendCols.size() > 0;
            if(isExtend && userIndexMap != null && null != rowData.get("amount_extend_key")) {
                JSONArray exNames = JSONArray.parseArray(JSON.toJSONString(rowData.get("amount_extend_key")));
                Double amountCount= null;
                for (int i = 0; i < exNames.size(); i++) {
                    if(userIndexMap.containsKey(exNames.get(i))){
                        String am = userIndexMap.get(exNames.get(i)).toString();
                        if (DataUtil.isNumeric(am)) {
                            amountCount= amountCount == null? Double.parseDouble(am) :amountCount+Double.parseDouble(am);
                        }
                    }
                }

                if(amountCount != null){
                    maxOrMin.add(amountCount);
                }
            }else if (userIndexMap.get("adjustnetamount") != null) {
                if (DataUtil.isNumeric( userIndexMap.get("adjustnetamount").toString())) {
                    maxOrMin.add(Double.parseDouble( userIndexMap.get("adjustnetamount").toString()));
                }
            }
        }
    }

    /**
     * Returns -1 when the row takes no comparison, 1 to compare amounts and 0 to compare rates.
     * Rows are excluded for being others bills, for bill type 10, 16 or 17, for billitemmode 1, or
     * for ratetype 0, 3, 4 or 5 (a missing ratetype counts as 0). Amounts apply for ratetype 6, or
     * for unit "item" in any case with an empty quantity and a ratetype other than 2. Example:
     * ratetype 1, unit "Item", no qty gives 1, while the same row with numeric qty gives 0.
     */
    private int rateOrAmount(Map<String, Object>  rowData, int billType) {
        boolean isBreak = (billType == 16 || billType == 17);//分部工程或分部分项工程
        boolean sumItemParent = rowData.get("billitemmode") != null && 1 == (Integer)rowData.get("billitemmode");
        Integer rateType = (rowData.get("ratetype") == null) ? 0 : Integer.valueOf(String.valueOf(rowData.get("ratetype")));
        boolean noQuotedPriceType = (rateType == 0 || rateType == 3 || rateType == 4 || rateType == 5);
        boolean isOthers = EvaluationExcelContext.othersBill(rowData);
        boolean isRateItem = (billType == 10);//费率类清单
        if (isOthers || isRateItem || isBreak || noQuotedPriceType || sumItemParent) {
            return -1;
        } else {
            boolean isItem = (rowData.get("unit") != null && rowData.get("unit").toString().toLowerCase().equals("item"));// 是否是独立对象
            boolean isOnlyRate = (rateType == 2);//只计取单价
            boolean isOnlyAmount = (rowData.get("ratetype") != null && Integer.valueOf(String.valueOf(rowData.get("ratetype"))) == 6);
            boolean isAmount = (isOnlyAmount) || (isItem && isEmptyQty(rowData) && !isOnlyRate);
            if (isAmount) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * rData must already hold "-4" and "-5" objects. The maximum is tested first, so a value equal
     * to both bounds is flagged only as the maximum. The match is on the double's string form, so
     * a rate of "5" parses to 5.0 and matches a stored maxValue of 5.0. Unlike setMaxOrMin, the
     * amount branch needs a non-null adjustnetamount even when it sums extended columns.
     */
    public void markMaxAndMin(int greatLessIndex,Map<String, Object>  rowData,
            List<String> userIndex, JSONObject rData, int billType, TenderProjectPageIndex.ColType colType){
        int result = rateOrAmount(rowData, billType);
        Map<String, Object> userIndexMap= (Map<String, Object>)rowData.get(userIndex.get(0));
        if(result< 0 ||userIndexMap==null ){
            return ;
        }
        if(result == 0){
            if(userIndexMap.get("adjustnetrateexp") != null){
                String rate= userIndexMap.get("adjustnetrateexp").toString();
                if(DataUtil.isNumeric(rate)){
                    double rateD= Double.parseDouble(rate);
                    if(rowData.get("maxValue")!=null&& (rateD+"")
                            .equals(rowData.get("maxValue").toString())){
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }else if(rowData.get("minValue")!=null&& (rateD+"")
                            .equals(rowData.get("minValue").toString())){
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
        }
        if(result == 1){
            if(userIndexMap.get("adjustnetamount") != null){
                String amount= userIndexMap.get("adjustnetamount").toString();
                boolean isExtend= colType.extendCols != null && colType.extendCols.size() > 0;
                if(isExtend && userIndexMap != null && rowData.get("amount_extend_key") != null){
                    JSONArray exNames = JSONArray.parseArray(rowData.get("amount_extend_key").toString());
                    Double amountCount= null;
                    for (int i = 0; i < exNames.size(); i++) {
                        if(userIndexMap.containsKey(exNames.get(i))){
                            String am = userIndexMap.get(exNames.get(i)).toString();
                            if (DataUtil.isNumeric(am)) {
                                amountCount= amountCount == null? Double.parseDouble(am) :amountCount+Double.parseDouble(am);
                            }
                        }
                    }

                    if(amountCount != null){
                        if(rowData.get("maxValue")!=null&& (amountCount+"")
                                .equals(rowData.get("maxValue").toString())){
                            JSONObject greatObj = rData.getJSONObject("-4");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }else if(rowData.get("minValue")!=null&& (amountCount+"")
                                .equals(rowData.get("minValue").toString())){
                            JSONObject greatObj = rData.getJSONObject("-5");
                            greatObj.put(String.valueOf(greatLessIndex), "");
                        }
                    }
                }else if(DataUtil.isNumeric(amount)){
                    double amountV= Double.parseDouble(amount);
                    if(rowData.get("maxValue")!=null&& (amountV+"")
                            .equals(rowData.get("maxValue").toString())){
                        JSONObject greatObj = rData.getJSONObject("-4");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }else if(rowData.get("minValue")!=null&& (amountV+"")
                            .equals(rowData.get("minValue").toString())){
                        JSONObject greatObj = rData.getJSONObject("-5");
                        greatObj.put(String.valueOf(greatLessIndex), "");
                    }
                }
            }
        }
    }

    /**
     * True when no quantity is numeric. With qty_extend_key set, expandcolumns must be present.
     * Its entries are read in alternation: in [a, b, c, d] only a and c have their value checked.
     * Without that key, the plain qty field is tested, and a missing qty counts as empty.
     */
    private boolean isEmptyQty(Map<String, Object> rowData) {
        AtomicBoolean ret = new AtomicBoolean(true);
        if(rowData.get("qty_extend_key")!=null){
            AtomicBoolean isQty = new AtomicBoolean(true);
            JSONArray cols= (JSONArray)rowData.get(ContractorComparePrice.EXPANDCOLUMNS);
            cols.forEach(expandcolumn->{
                if(isQty.get()){
                    isQty.set(false);
                    if (DataUtil.isNumeric(((JSONObject) expandcolumn).get("value"))) {
                        ret.set(false);
                    }
                }else{
                    isQty.set(true);
                }
            });
        }else if (rowData.get("qty") != null) {
            if (DataUtil.isNumeric(rowData.get("qty"))) {
                ret.set(false);
            }
        }
        return ret.get();
    }
}

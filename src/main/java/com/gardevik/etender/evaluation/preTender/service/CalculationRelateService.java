/*
 * Turns bill items and per-contractor detail rows into the value maps of an evaluation page tree,
 * then rolls amounts up from child rows into parent rows.
 * changeBillitemToMapForDefaultTenderEvaluation is the entry point: it links heading rows through
 * ContractorOthersService, copies the row's descriptive fields, and hands the column's value map
 * to initPte for the "pte" column or to initDefaultUsers for contractor columns. Those pick the
 * breakdown, normal-pricing, fixed-price and extended-column handlers. Extended columns live under
 * "adjustnetamount_<id>" and "qty_<id>" keys, listed in "amount_extend_key",
 * "amountexp_extend_key" and "qty_extend_key" arrays, and the sum* methods walk those arrays to
 * add each child's values into its parent map. Numbers travel as strings and are rounded through
 * AccuracyTool under categories such as "AMOUNT", "QTY" and "MARKUPRATE", and every method mutates
 * the maps it is given in place.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.EvaluationProjectFilePageIndex;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorOthersService;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.evaluation.preTender.PublicService;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.entity.Contractor;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService.AccuracyTool;
import com.gardevik.etender.evaluation.service.EvaluationFileCacheServiceImp;
import com.gardevik.etender.evaluation.service.EvaluationTreeIndexService;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Holds only injected collaborators, a logger and a shared formatter. All row data arrives as
 * arguments and is changed in place, so the caller owns every map passed in.
 */
@Service
public class CalculationRelateService extends PublicService{
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Resolves and creates files under the "file-cache-dir" area for removeFile and
     * createFilePath.
     */
    private final StorageService storageService;

    /**
     * Used only by findOneOfTender to load a project's page index.
     */
    private final EvaluationTreeIndexService tenderTreeIndexService;

    /**
     * Supplies headingOthersRelation, which runs before each row is filled.
     */
    private final ContractorOthersService contractorOthersService;

    public CalculationRelateService(StorageService storageService, EvaluationTreeIndexService tenderTreeIndexService,
            ContractorOthersService contractorOthersService){
        this.storageService = storageService;

        this.tenderTreeIndexService = tenderTreeIndexService;

        this.contractorOthersService = contractorOthersService;
    }

    /**
     * Deletes the three files a FileCache points at, one after another through removeFile. A null
     * cache is ignored, and a path that no longer resolves to an existing file is skipped rather
     * than deleted.
     */
    public  void removeFileCache(FileCache fileCache) throws IOException {
        if (fileCache!=null){
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    /**
     * Resolves the path inside the "file-cache-dir" storage area and deletes it only when the
     * resource maps to a file that exists on disk.
     */
    public  void removeFile(String filePath) throws IOException {
        final Resource resource = storageService.loadFile(filePath, "file-cache-dir");
        if (resource!=null&&resource.getFile()!=null&& resource.getFile().exists()){
            resource.getFile().delete();
        }
    }

    /**
     * True only when the row has an "sn" entry containing a colon and the table's user column name
     * is "pte". The cast assumes the "sn" entry is a String, and any other row or column gives
     * false.
     */
    public  boolean isRemoveOthers(PageTreeData pageTreeData,BaseBillPricecCalculation tableData) {
        boolean isRemove = false;
        if (pageTreeData.rowData.containsKey("sn")){
            String snStr = (String)pageTreeData.rowData.get("sn");
            if (snStr.contains(":") && tableData.userColumns.name.equals("pte")){
                isRemove = true;
            }
        }
        return isRemove;
    }


    /**
     *list 转 map
     */
     public void evaluationbillItemListToMap(Map<Integer, Billitem> billitemMap, List<Billitem> billitems) {
        // Indexes bill items by id into the caller's map. A later item with the same id replaces
        // an earlier one, and a null or empty list leaves the map unchanged.
        if (billitems!=null&&billitems.size()>0){
            billitems.forEach(billitem -> {
                billitemMap.put(billitem.getBillitemid(), billitem);
            });
        }
    }


    /**
     * Creates a new file in the file cache area, named by a fresh ObjectId, and writes the whole
     * list into it as one JSON array. When storage returns no file, nothing is written and null is
     * returned.
     */
    public  File createFilePath(List datas) throws IOException {

        final File newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if(newfile!=null){
            JsonFileWriter jsonfile = new JsonFileWriter(newfile);
            jsonfile.writeArrayOnce(datas);
        }
        return newfile;
    }

    /**
     * The pattern forces exactly two decimals with no grouping and no minimum integer digit. For
     * example, 3 becomes "3.00", 1234.567 becomes "1234.57" under DecimalFormat's default
     * half-even rounding, and 0.5 becomes ".50".
     */
    private static final DecimalFormat formatTwo = new DecimalFormat("##################.00");

    /**
     * Returns a String with two decimals when DataUtil accepts the value's string form as numeric,
     * and the original object otherwise, so the return type depends on the input. For example,
     * "12.5" gives "12.50" and "abc" comes back unchanged.
     */
    public static Object formatTwo(Object object){
        String amount = String.valueOf(object);
        if(DataUtil.isNumeric(amount)){
            // DecimalFormat keeps mutable state between calls, so every use of the shared instance
            // is serialized on it.
            synchronized (formatTwo) {
                return formatTwo.format(Double.valueOf(amount ));
            }
        }
        return object;
    }


    /**
     * Scales each breakdown line's rate and percentage by percent, then always runs
     * Itembreakdown's formatting pass. A percent of zero means no scaling, not zero values. For
     * example, rateExpr "10" with percent 1.1 becomes "11.00" before formatting. Items are changed
     * in place, so the callers in this class pass a copy.
     */
    private List<Itembreakdown> dealBreakDownPercent(List<Itembreakdown> breakdowns, double percent,AccuracyTool accuracy) {
        if (percent!=0 && breakdowns!=null){
            breakdowns.forEach(breakdown->{
                // Only lines whose rateExpr is a non-empty number are scaled; blank or non-numeric
                // rates are left for the formatting pass.
                if(!StringUtils.isEmpty(breakdown.rateExpr)&&DataUtil.isNumeric(breakdown.rateExpr)){
                    try {
                        // formatTwo returns a String here, so String.valueOf passes it through
                        // unchanged. The value has exactly two decimals until AccuracyTool
                        // reformats it below.
                        breakdown.rateExpr = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.rateExpr)*percent)));
                        breakdown.percentageExpr = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.percentageExpr)*percent)));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
        // Formatting runs even when percent is zero, so breakdown values always leave this method
        // in AccuracyTool's format.
        if (breakdowns!=null){
            Itembreakdown.formateBrakDownValue(breakdowns,accuracy);
        }
        return breakdowns;
    }

    /**
     * Multiplies a numeric string by percent and renders it with two decimals, for example "200"
     * with 0.05 gives "10.00". Zero percent or a blank input returns the input unchanged, and an
     * input that fails to parse is returned as it was after the error is printed.
     */
    private String dealStringPercent(String input,double percent) {
        if (percent!=0 &&!StringUtils.isEmpty(input)){
            try {
                input = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(input)*percent)));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return input;
    }

    /**
     * Scales every value of the JSON object by percent in place and returns the same object, for
     * example {"5":"100"} with 0.5 becomes {"5":"50.00"}. Zero percent or a null object returns
     * the input untouched, and a parse failure is printed and the object returned as it stands.
     */
    private JSONObject dealJSONObjectPercent(JSONObject amountJsonSource, double percent) {
        if (percent!=0 &&amountJsonSource!=null){
            try {
                amountJsonSource.keySet().forEach(key->{
                Object amount = amountJsonSource.get(key);
                if (!StringUtils.isEmpty(String.valueOf(amount))){
                    amount = formatTwo(Double.valueOf(String.valueOf(amount))*percent);
                    // Replacing the value of an existing key is not a structural change, so
                    // writing back while iterating keySet does not disturb the iteration.
                    amountJsonSource.put(key,amount);
                }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return amountJsonSource;
    }

    //固定总价
    private void dealFixedPriceBillItem(Map<String, Object> valueMap, Billitem billitem, Contractor userCol) {
        // Fixed-price rows show the bill item's own rate and rate expression. The adjusted value
        // is used when present and the net value otherwise, and no contractor detail is read.
        valueMap.put("adjustnetrate", billitem.getAdjustnetrate()!=null?billitem.getAdjustnetrate(): billitem.getNetrate());
        valueMap.put("adjustnetrateexp", billitem.getAdjustnetrateexp()!=null?billitem.getAdjustnetrateexp(): billitem.getNetrateexp());
        valueMap.put("netrate", billitem.getNetrate());

        valueMap.put("userId", userCol.userId);

    }

    //普通算量  普通计价
    private void dealNormalBillItem(Map<String, Object> valueMap, Billitem billitem,UserDetailRowData detail, Contractor userCol,Byte pricetype,double percent,AccuracyTool accuracy) {
        // Price type 7 takes the contractor's adjusted rate, scaled by percent, into both
        // adjustnetrate and netrate. It is rounded as "PRIMERATE" when the unit is "%" and as
        // "PRIMEAMOUNT" otherwise. Every other price type fills only adjustnetrate, rounded as
        // "MARKUPRATE".
        if(pricetype!=null&&pricetype==7){
            if(Objects.equal(billitem.getUnit(),"%")){
                valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE")) ;
                valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE"));
            }else{
                valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
                valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
            }
        }else{
            valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent),"MARKUPRATE"));
        }
        // The rate expression is only rounded, never scaled by percent.
        valueMap.put("adjustnetrateexp", accuracy.formatNumber(detail.getAdjustnetrateexp(),"MARKUPRATE"));
        valueMap.put("userId", userCol.userId);

        // && binds tighter than ||, so there are two independent tests. Rate-priced items (types
        // 1, 2, 7) are quoted when they have a rate, and amount-only items (type 6) when they have
        // an amount. For example, type 6 with amount "500" and no rate gives 1, while type 1 with
        // no rate gives 0.
        if(pricetype!=null&&((pricetype==1||pricetype==2||pricetype==7)&&!StringUtils.isEmpty(detail.getAdjustnetrate())
                ||pricetype==6&&!StringUtils.isEmpty(detail.getAdjustnetamount()))){
            valueMap.put("quoted",1);
        } else{
            valueMap.put("quoted",0);
        }
    }

    /**
     * Overrides quoted only for lump-sum "item" rows, as decided by isItem. With a quantity
     * present the rate decides the flag; with no quantity the amount does, except for extended
     * rows, which return early and keep whatever quoted value earlier steps set.
     */
    private void dealItemUnitQuoted(Map<String, Object> valueMap,boolean isExtend,Billitem billitem, UserDetailRowData detail,Byte pricetype) {

        boolean isItem = isItem(billitem.getUnit(), pricetype);
        if (!isItem){
            return ;
        }
        boolean isEmptyQty = isEmptyQty(isExtend,billitem);
        if(!isEmptyQty){
            valueMap.put("quoted", StringUtils.isEmpty(detail.getAdjustnetrate())?0:1);
        }else{
            //详见部分表头的为匹配边界条件，未上传清单  清单扩展内容为空，但是部分表头有价
            if(isExtend){
                return;
            }
            valueMap.put("quoted", StringUtils.isEmpty(detail.getAdjustnetamount())?0:1);
        }
    }

    /**
     * For extended rows, qty is a JSON object of per-column quantities and counts as non-empty
     * when any value is numeric; for example {"3":"","4":"12"} gives false. A qty that parses to
     * null counts as empty. For plain rows the qty string itself is tested.
     */
    private boolean isEmptyQty(boolean isExtend,Billitem billitem) {
        boolean ret = true;
        if(isExtend) {
            final JSONObject qtyJson = JSON.parseObject(billitem.getQty());
            if (null != qtyJson) {
                Iterator<Map.Entry<String, Object>> iter = qtyJson.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    if (DataUtil.isNumeric(entry.getValue().toString())) {
                        ret = false;
                    }
                }
            }
        }else{
            ret = !DataUtil.isNumeric(billitem.getQty());
        }
        return ret;
    }

    /**
     * True only for price type 1 whose unit is "item" in any letter case, such as "Item" or
     * "ITEM". A null price type or null unit gives false.
     */
    private boolean isItem(String unit,Byte pricetype) {
        if (pricetype!=null&&pricetype==1&&unit!=null&& Objects.equal(unit.toLowerCase(),"item")){
            return true;
        }
        return false;
    }

    /**
     * Uses the contractor's own breakdown. A full copy goes into the row's description and a
     * second copy is scaled into adjustbreakdown, so scaling never touches the detail object or
     * the description. quoted becomes a list with one flag per breakdown line, 1 where a rate was
     * entered; for example, rates "5", "" and "" give [1,0,0].
     */
    private void dealBreakDownWithDetail(Map<String, Object> result, Map<String, Object> valueMap, UserDetailRowData detail,double percent,AccuracyTool accuracy) {
        result.put("description", copyBreakDown(detail.itembreakdown, true));
        valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(detail.itembreakdown, true),percent,accuracy));
        final List<Integer> quoted = Lists.newArrayList();
        detail.itembreakdown.forEach(itembreakdown -> {
            if (StringUtils.isEmpty(itembreakdown.rateExpr)) {
                quoted.add(0);
            } else {
                quoted.add(1);
            }
        });
        valueMap.put("quoted", quoted);
    }

    /**
     * Used when the contractor has no breakdown. The bill item's breakdown supplies a full copy
     * for the description and a non-full copy for adjustbreakdown, and every line is flagged 0.
     * copyOne decides what a non-full copy keeps.
     */
    private void dealBreakDownWithPTE(Map<String, Object> result, Map<String, Object> valueMap, Billitem billitem,double percent,AccuracyTool accuracy) {
        result.put("description", copyBreakDown(billitem.itembreakdown, true));
        valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(billitem.itembreakdown, false),percent,accuracy));
        final List<Integer> quoted = Lists.newArrayList();
        billitem.itembreakdown.forEach(itembreakdown -> {
            quoted.add(0);
        });
        valueMap.put("quoted", quoted);
    }

    /**
     * Spreads a fixed-price item's amount over the page's extended columns. The amount is the
     * adjusted amount, or the net amount when the adjusted one is blank, parsed as a JSON object
     * keyed by extend-column id. Each column whose name contains "amount" and "pte" writes
     * adjustnetamount_<id> and its exp twin, and the numeric cells are summed into
     * adjustnetamount.
     */
    private void dealExtendColWithFixedPrice(Map<String, Object> valueMap, TenderProjectPageIndex.ColType pageColType, Billitem billitem,AccuracyTool accuracy) {
        String amount = StringUtils.isEmpty(billitem.getAdjustnetamount())?billitem.getNetamount():billitem.getAdjustnetamount();
        JSONObject amountJsonSource = null;
        try {
            // An amount that is not JSON leaves amountJsonSource null. Every column then takes the
            // else branch, and the totals below end up as a formatted zero.
            amountJsonSource = JSON.parseObject(amount);
        }catch (Exception e){
            e.printStackTrace();
        }

        final JSONArray amountExtendKey = new JSONArray();
        final JSONArray amountexpExtendKey = new JSONArray();

        // Records keys already listed, so a column id reached twice appears only once in both key
        // arrays and the two arrays stay aligned by index.
        final Set<String> amountExtendKeySet = Sets.newHashSet();

        // AtomicDouble serves as a mutable holder that the lambda can update; the forEach runs on
        // the calling thread.
        final AtomicDouble sumAmount = new AtomicDouble(0.0D);
        final JSONObject amountJson = amountJsonSource;
        pageColType.colModel.forEach(
                colName -> {
                    if(amountJson!=null&&colName.toLowerCase().contains("amount")&&colName.contains("pte")){
                        String val=null;
                        // val becomes the last dot-separated segment after the first, for example
                        // "pte.amount_2" gives "amount_2" and "a.b.c" gives "c". A name with no
                        // dot leaves val null.
                        if(colName.contains(".")){
                            final Iterable<String> colNames = Splitter.on('.').split(colName);
                            int index = 0;
                            for(String name:colNames){
                                if (index!=0){
                                    val = name;
                                }
                                index++;
                            }
                        }
                        // The segment maps to an extend-column id through extendCols;
                        // String.valueOf turns a missing mapping into the text "null", which then
                        // becomes the lookup key.
                        String id= String.valueOf(pageColType.extendCols.get(val));
                        valueMap.put("adjustnetamount_"+id,accuracy.formatNumber(amountJson.get(id),"AMOUNT")) ;
                        valueMap.put("adjustnetamountexp_"+id,accuracy.formatNumber(amountJson.get(id),"AMOUNT")) ;
                        if(!amountExtendKeySet.contains("adjustnetamount_"+id)){
                            amountExtendKey.add("adjustnetamount_"+id);
                            amountExtendKeySet.add("adjustnetamount_"+id);
                            amountexpExtendKey.add("adjustnetamountexp_"+id);
                        }
                        // Only numeric cells add to the total, with AMOUNT rounding at each step;
                        // for example, cells "100", "50.5" and "" give 150.5.
                        if(DataUtil.isNumeric(String.valueOf(amountJson.get(id)))){
                            final double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id ))), "AMOUNT");
                            sumAmount.set(tempValue);
                        }
                    }else {
                        final Byte priceType = billitem.getPricetype();
                        // For price types 3 and 4, columns outside the amount branch can still
                        // carry a provisional value from expandcolumns, which
                        // filterProvisionaAmountNoPrice copies into adjustnetamount_<id>.
                        if (priceType == 3 || priceType == 4) {
                            String val = null;
                            if (colName.contains(".")) {
                                final Iterable<String> colNames = Splitter.on('.').split(colName);
                                int index = 0;
                                for (String name : colNames) {
                                    if (index != 0) {
                                        val = name;
                                    }
                                    index++;
                                }
                            }
                            final String id = String.valueOf(pageColType.extendCols.get(val));
                            filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
                        }
                    }
                }
        );
        // The amount and its exp twin carry the same column total.
        valueMap.put("adjustnetamount", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
        valueMap.put("adjustnetamountexp", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));

        valueMap.put("amount_extend_key",amountExtendKey);
        valueMap.put("amountexp_extend_key",amountexpExtendKey);
    }

    /**
     * Fills extended amount and quantity columns for a contractor row. Amounts come from the
     * detail's adjusted amount when there is one, otherwise from the bill item's adjusted or net
     * amount. Only detail values appear in the per-column cells; the bill-item fallback writes
     * null cells but still feeds the total. Quantities always come from the bill item.
     */
    private void dealExtendColWithDetil(Map<String, Object> result, String key, Map<String, Object> valueMap, TenderProjectPageIndex.ColType pageColType, UserDetailRowData detail,Billitem billitem,double percent,AccuracyTool accuracy) {

        String amount = null;
        if(detail!=null){
            amount = detail.getAdjustnetamount();
        }
        // Records whether the amount came from the contractor, because that decides below whether
        // cell values are shown and how quoted is set.
        boolean isDetailValue = true;
        final Byte priceType = billitem.getPricetype();
        if(amount==null){
            isDetailValue = false;
            amount = StringUtils.isEmpty(billitem.getAdjustnetamount())?billitem.getNetamount():billitem.getAdjustnetamount();

        }
        JSONObject amountJsonSource = null;
        try{
            // Percent scaling happens before any column reads the values. A malformed amount
            // leaves amountJsonSource null, which skips every amount column.
            amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount),percent);
        }catch (Exception e){

        }

        // Quantities are read as they are and are never scaled by percent.
        final JSONObject qtyJson = JSON.parseObject(billitem.getQty());

        final JSONArray qtyExtendKey = new JSONArray();
        final AtomicDouble sumQty = new AtomicDouble(0.0D);
        final JSONArray amountExtendKey = new JSONArray();
        final JSONArray amountexpExtendKey = new JSONArray();

        final Set<String> amountExtendKeySet = Sets.newHashSet();

        final AtomicDouble sumAmount = new AtomicDouble(0.0D);
        final JSONObject amountJson = amountJsonSource;
        final boolean isDetailValueBoolean = isDetailValue;
        // Holds one quoted flag per matching amount column, added only for amount-only (type 6) or
        // lump-sum item rows. For other rows the list stays empty and quoted is left as set
        // elsewhere.
        List<Integer> quoted = Lists.newArrayList();
        pageColType.colModel.forEach(
                colName -> {
                    // A column must mention "amount" and contain the user column key, so each
                    // contractor picks up only its own columns.
                    if(amountJson!=null&&colName.toLowerCase().contains("amount")&&colName.contains(key)){
                        String val=null;
                        if(colName.contains(".")){
                            final Iterable<String> colNames = Splitter.on('.').split(colName);
                            int index = 0;
                            for(String name:colNames){
                                if (index!=0){
                                    val = name;
                                }
                                index++;
                            }
                        }
                        String id= String.valueOf(pageColType.extendCols.get(val));
                        if (isDetailValueBoolean) {
                            valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                            valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                            // A provisional value from expandcolumns counts as quoted; otherwise
                            // any non-empty cell does. For example, cell "" with no provisional
                            // entry gives 0, and cell "80" gives 1.
                            if(priceType != null && (priceType == 6 || isItem(billitem.getUnit(), priceType))) {
                                boolean noPrice = filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
                                if (!noPrice) {
                                    quoted.add(1);
                                } else if (!StringUtils.isEmpty(amountJson.get(id))) {
                                    quoted.add(1);
                                } else {
                                    quoted.add(0);
                                }
                            }
                        } else {
                            if(priceType != null && (priceType == 6 || isItem(billitem.getUnit(), priceType))) {
                                quoted.add(0);
                            }
                            // Bill-item fallback values are not shown per column; they reach the
                            // row only through the adjustnetamount total below.
                            valueMap.put("adjustnetamount_" + id, null);
                        }
                        // The same list object is put on every matching column, so later additions
                        // remain visible through the map.
                        if(quoted.size()>0){
                            valueMap.put("quoted",quoted);
                        }
                        if(!amountExtendKeySet.contains("adjustnetamount_"+id)){
                            amountExtendKey.add("adjustnetamount_"+id);
                            amountExtendKeySet.add("adjustnetamount_"+id);
                            amountexpExtendKey.add("adjustnetamountexp_"+id);
                        }
                        if(DataUtil.isNumeric(String.valueOf(amountJson.get(id)))){
                            final double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id ))), "AMOUNT");
                            sumAmount.set(tempValue);
                        }
                    }
                    // Quantity columns are looked up by their full name in extendCols, unlike
                    // amount columns, which use the segment after the dot. Values go to both
                    // result and valueMap.
                    if(qtyJson!=null&&qtyJson.size()>0&&colName.toLowerCase().contains("qty")){
                        String id= String.valueOf(pageColType.extendCols.get(colName));
                        result.put("qty_"+id,accuracy.formatNumber(qtyJson.get(id),"QTYEXPAND")) ;
                        valueMap.put("qty_"+id,accuracy.formatNumber(qtyJson.get(id),"QTYEXPAND")) ;
                        qtyExtendKey.add("qty_"+id);
                        if(DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))){
                            final double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id ))), "QTYEXPAND");
                            sumQty.set(tempValue);
                        }
                    }
                    // Runs for every quantity column even when the bill item has no quantities, so
                    // provisional quantities from expandcolumns still land in valueMap.
                    if(colName.toLowerCase().contains("qty")){
                        filterProvisionaAmountNoPrice(valueMap, "qty_"+String.valueOf(pageColType.extendCols.get(colName)), "qty_");
                    }
                }
        );
        // With quantities present, qty becomes their numeric sum under QTY rounding, for example 2
        // and 3.5 give 5.5. Without them the row's qty is set to null rather than left absent.
        if(qtyJson!=null&&qtyJson.size()>0){
            result.put("qty_extend_key",qtyExtendKey);
            result.put("qty",accuracy.formatNumber(sumQty.get(),"QTY"));
            valueMap.put("qty_extend_key",qtyExtendKey);
            valueMap.put("qty",accuracy.formatNumber(sumQty.get(),"QTY"));
        } else {
            result.put("qty", null);
        }
        valueMap.put("adjustnetamount", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
        valueMap.put("adjustnetamountexp", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
        valueMap.put("amount_extend_key",amountExtendKey);
        valueMap.put("amountexp_extend_key",amountexpExtendKey);
    }

    /**
     * Fills one contractor column's value map for a bill item. The remark prefers the adjusted
     * remark. Type 9 rows go through breakdown handling. Other rows split into normal pricing,
     * which needs a detail row, and fixed total or fixed rate (types 3 and 4), which work from the
     * bill item alone. Later quoted overrides replace earlier ones, so the order of the steps
     * below matters.
     */
    private void initDefaultUsers(String key, Billitem billitem, Map<String, Object> result, Map<String, Object> valueMap, boolean isExtend, TenderProjectPageIndex.ColType pageColType, Table<Integer, String, UserDetailRowData> detailTreeTable ,BaseBillPricecCalculation tableData ,double percent,AccuracyTool accuracy) {
        final Contractor userCol = tableData.userColumns;
        // Detail rows are keyed by bill item id and user id. A missing cell yields null, and the
        // normal-pricing branch then writes nothing beyond the remark and label.
        final UserDetailRowData detail = detailTreeTable.get(billitem.getBillitemid(), userCol.userId);
        final Byte pricetype = billitem.getPricetype();
        final Byte type = billitem.getType();
        // Starts blank so the key exists even when no later step fills a rate.
        valueMap.put("adjustnetrate","");
        String remark="";
        if(detail!=null){
            remark=detail.getAdjustremark()!=null?detail.getAdjustremark():detail.getRemark();
        }
        valueMap.put("remark", remark);
        valueMap.put("changeRemark", changeRemark(billitem.getPricetype(),billitem.getType(),billitem.getItemType()));
        // Type 9 rows are handled only through their breakdowns and receive none of the amount or
        // quoted overrides further down.
        if (type == 9) {
            //点工表 不循环部分表
            if (detail!=null&&detail.itembreakdown != null) {
                dealBreakDownWithDetail(result, valueMap,detail,percent,accuracy);
            } else if (billitem.itembreakdown != null) {
                dealBreakDownWithPTE(result, valueMap,billitem,percent,accuracy);
            }
        } else {
            // Price types 3 and 4 carry the "[Fixed Amount]" and "[Fixed Rate]" labels in
            // changeRemark; every other price type takes the normal-pricing route.
            if (pricetype != 3 && pricetype != 4) {
                //普通算量
                if(detail!=null) {
                    dealNormalBillItem(valueMap, billitem, detail, userCol, pricetype,percent,accuracy);
                    // expandcolumns is copied from result before the extended handling runs,
                    // because filterProvisionaAmountNoPrice reads it from valueMap.
                    valueMap.put("expandcolumns",result.get("expandcolumns"));
                    // Extended rows with a column model take per-column amounts. Otherwise the
                    // single adjusted amount is used, scaled by percent, and qty comes straight
                    // from the bill item.
                    if (isExtend && pageColType.colModel != null) {
                        dealExtendColWithDetil(result, key, valueMap, pageColType, detail, billitem,percent,accuracy);
                    } else {
                        String amount = detail.getAdjustnetamount();
                        valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
                        result.put("qty",accuracy.formatNumber(billitem.getQty(),"QTY"));
                    }
                    // Runs last in this branch so the lump-sum rule replaces the quoted value set
                    // by dealNormalBillItem.
                    dealItemUnitQuoted(valueMap,isExtend,billitem,detail,pricetype);
                }

            } else {//固定总价或者固定费率
                // Copied here as well, since the fixed-price column handler checks provisional
                // values against valueMap.
                valueMap.put("expandcolumns",result.get("expandcolumns"));
                dealFixedPriceBillItem(valueMap, billitem, userCol);
                if (isExtend && pageColType.colModel != null) {
                    dealExtendColWithFixedPrice(valueMap, pageColType, billitem,accuracy);
                } else {
                    // The adjusted amount wins over the net amount. When both are null the amount
                    // is an empty string rather than a formatted zero.
                    String amount = billitem.getAdjustnetamount()==null?billitem.getNetamount():billitem.getAdjustnetamount();
                    valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(amount,"AMOUNT"));
                }
            }
            // Types 2 and 3 are forced to quoted 1 when isNotUsedItem from PublicService accepts
            // the row.
            if ((type == 2 || type == 3)&&isNotUsedItem(result)) {
                valueMap.put("quoted", 1);
            }
            //为true表示见部分表头
            if (result.get("billitemmode")!=null && 1 == (Integer) result.get("billitemmode")) {
                // billitemmode 1 forces quoted regardless of every earlier step. The cast requires
                // the stored value to be an Integer.
                valueMap.put("quoted", 1);
            }
        }
    }

    /**
     * Fills the "pte" column from the bill item itself, with no contractor detail and no percent
     * scaling. Rates fall back from adjusted to net values. Extended rows write per-column
     * quantities into result and processingData.qtyExtends and per-column amounts into the value
     * map; plain rows take the single qty and amount.
     */
    private void initPte(PageTreeData processingData, Billitem billitem, Map<String, Object> result, Map<String, Object> value, boolean isExtend, TenderProjectPageIndex.ColType pageColType,AccuracyTool accuracy) {

        // Type 9 rows also get a description and a formatted breakdown, but unlike the contractor
        // path they continue into the rate and amount steps below.
        if (billitem.getType() == 9 && billitem.itembreakdown != null) {
            result.put("description", copyBreakDown(billitem.itembreakdown, true));
            value.put("adjustbreakdown", Itembreakdown.formateBrakDownValue(copyBreakDown(billitem.itembreakdown, true),accuracy));
        }
        final Map<String, Object> values = value;
        // The rounding category follows dealNormalBillItem: PRIMERATE for "%" units of price type
        // 7, PRIMEAMOUNT for other type 7 units, and MARKUPRATE for everything else.
        if(billitem.getPricetype() == 7){
            if(Objects.equal(billitem.getUnit(),"%")){
                values.put("adjustnetrate",billitem.getAdjustnetrate()!=null? accuracy.formatNumber(billitem.getAdjustnetrate(),"PRIMERATE"):accuracy.formatNumber(billitem.getNetrate(),"PRIMERATE"));
            }else {
                values.put("adjustnetrate", billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(),"PRIMEAMOUNT") : accuracy.formatNumber(billitem.getNetrate(),"PRIMEAMOUNT"));
            }
        }else{
            values.put("adjustnetrate", billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(),"MARKUPRATE") : accuracy.formatNumber(billitem.getNetrate(),"MARKUPRATE"));
        }
        values.put("adjustnetrateexp", billitem.getAdjustnetrateexp() != null ? accuracy.formatNumber(billitem.getAdjustnetrateexp(),"MARKUPRATE") : accuracy.formatNumber(billitem.getNetrateexp(),"MARKUPRATE"));
        values.put("remark", billitem.getRemark());
        values.put("changeRemark", changeRemark(billitem.getPricetype(),billitem.getType(),billitem.getItemType()));

        if (isExtend) {
            final JSONObject qtyJson = JSON.parseObject(billitem.getQty());

            final JSONArray qtyExtendKey = new JSONArray();
            final JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billitem.getAdjustnetamount())?billitem.getNetamount():billitem.getAdjustnetamount());

            final JSONArray amountExtendKey = new JSONArray();
            final JSONArray amountexpExtendKey = new JSONArray();
            final Set<String> amountSet = Sets.newHashSet();
            final AtomicDouble sumQty = new AtomicDouble(0.0D);
            final AtomicDouble sumAmount = new AtomicDouble(0.0D);
            // Replaced on every call, so quantities from an earlier fill of the same node are
            // dropped.
            processingData.qtyExtends = new HashMap<>();

            // Without both extendCols and a column model no columns are read, and the totals below
            // stay zero or empty.
            if (pageColType.extendCols != null && pageColType.colModel != null) {
                pageColType.colModel.forEach(
                        colName -> {
                            if(qtyJson!=null&&qtyJson.size()>0&&colName.toLowerCase().contains("qty")){
                                String id= String.valueOf(pageColType.extendCols.get(colName));
                                result.put("qty_"+id,accuracy.formatNumber(qtyJson.get(id),"QTYEXPAND")) ;
                                processingData.qtyExtends.put("qty_"+id,accuracy.formatNumber(qtyJson.get(id),"QTYEXPAND")) ;
                                qtyExtendKey.add("qty_"+id);
                                if(DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))){
                                    final double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id ))), "QTYEXPAND");
                                    sumQty.set(tempValue);
                                }
                            }

                            // Provisional quantities are written into result here, while
                            // provisional amounts below go into the value map.
                            if(colName.toLowerCase().contains("qty")){
                                filterProvisionaAmountNoPrice(result, "qty_"+String.valueOf(pageColType.extendCols.get(colName)), "qty_");
                            }

                        if(amountJson!=null&&colName.toLowerCase().contains("amount")&&colName.contains("pte")){
                            String val=null;
                            if(colName.contains(".")){
                                final Iterable<String> colNames = Splitter.on('.').split(colName);
                                int index = 0;
                                for(String name:colNames){
                                    if (index!=0){
                                        val = name;
                                    }
                                    index++;
                                }
                            }
                            String id= String.valueOf(pageColType.extendCols.get(val));
                            values.put("adjustnetamount_"+id,accuracy.formatNumber(amountJson.get(id),"AMOUNT")) ;
                            if(!amountSet.contains("adjustnetamount_"+id)){
                                amountExtendKey.add("adjustnetamount_"+id);
                                amountexpExtendKey.add("adjustnetamountexp_"+id);
                                amountSet.add("adjustnetamount_"+id);
                            }
                            // Copied on each matching column because filterProvisionaAmountNoPrice
                            // reads expandcolumns from values.
                            values.put("expandcolumns",result.get("expandcolumns"));

                            // A provisional value replaces the cell and is left out of the total.
                            // For example, a cell of 100 and a column holding provisional text
                            // give a total of 100.
                            boolean noPrice = filterProvisionaAmountNoPrice(values, "adjustnetamount_" + id, "adjustnetamount_");
                            if(DataUtil.isNumeric(String.valueOf(amountJson.get(id)))&&noPrice){
                                final double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id ))), "AMOUNT");
                                sumAmount.set(tempValue);
                            }

                        }
                      }
            );
            }
            if(qtyJson!=null&&qtyJson.size()>0){
                result.put("qty_extend_key",qtyExtendKey);
                result.put("qty",accuracy.formatNumber(sumQty.get(),"QTY"));
            } else {
                result.put("qty", null);
            }
            // When no amount JSON was parsed the amount is blank and no key arrays are set.
            if (amountJson!=null) {
                values.put("adjustnetamount", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
                values.put("amount_extend_key", amountExtendKey);
                values.put("amountexp_extend_key", amountexpExtendKey);
            }else{
                values.put("adjustnetamount", "");
            }
        } else {
            result.put("qty",accuracy.formatNumber(billitem.getQty(),"QTY"));
             String adjustnetamount = (billitem.getAdjustnetamount()==null)?billitem.getNetamount():billitem.getAdjustnetamount();
            // Only the literal text "null" is blanked; a Java null is passed to formatNumber as it
            // is.
            values.put("adjustnetamount", (Objects.equal(adjustnetamount,"null")? "":accuracy.formatNumber(adjustnetamount,"AMOUNT")));
        }
    }

    /**
     * Fills a contractor column chosen by key in userColumnsMap, with the detail looked up by
     * rowId instead of the bill item id. With a bill item it follows the same branches as
     * initDefaultUsers, but it skips dealNormalBillItem, so adjustnetrate stays blank, and it
     * writes adjustnetamountexp next to adjustnetamount. With only a detail row it fills amounts
     * alone.
     */
    private void initYNUsers(String key,int rowId, Billitem billitem, Map<String, Object> result,  Map<String, Object> valueMap, boolean isExtend, TenderProjectPageIndex.ColType pageColType, Map<String, UserColName> userColumnsMap, Table<Integer, String, UserDetailRowData> detailTreeTable,BaseBillPricecCalculation tableData,double percent, AccuracyTool accuracy) {

        // userColumnsMap must hold the key, since userId is read from the entry without a check.
        final UserColName userCol = userColumnsMap.get(key);
        final UserDetailRowData detail = detailTreeTable.get(rowId, userCol.userId);
        String remark="";
        if(detail!=null){
            remark=detail.getAdjustremark()!=null?detail.getAdjustremark():detail.getRemark();
        }

        valueMap.put("adjustnetrate","");

        valueMap.put("remark", remark);

         if(billitem!=null) {
             final Byte pricetype = billitem.getPricetype();
             final Byte type = billitem.getType();

             if (type == 9) {
                 //点工表 不循环部分表
                 if (detail!=null&&detail.itembreakdown != null) {
                     dealBreakDownWithDetail(result, valueMap,detail,percent,accuracy);
                 } else if (billitem.itembreakdown != null) {
                     dealBreakDownWithPTE(result, valueMap,billitem,percent,accuracy);
                 }
             } else {
                 if (pricetype != 3 && pricetype != 4) {
                     //普通算量
                     if (detail != null) {
                         if (isExtend && pageColType.colModel != null) {
                             dealExtendColWithDetil(result, key, valueMap, pageColType, detail, billitem,percent,accuracy);
                         } else {
                             String amount = detail.getAdjustnetamount();
                             valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent),"AMOUNT"));
                             valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent),"AMOUNT"));
                         }
                         dealItemUnitQuoted(valueMap, isExtend, billitem, detail, pricetype);
                         //为true表示见部分表头
                         if (result.get("billitemmode") != null && 1 == (Integer) result.get("billitemmode")) {
                             // On this path the billitemmode override applies only to
                             // normal-pricing rows that have a detail, unlike initDefaultUsers,
                             // which applies it to every non-type-9 row.
                             valueMap.put("quoted", 1);
                         }
                     }
                 } else {//固定总价或者固定费率
                     if (isExtend && pageColType.colModel != null) {
                         dealExtendColWithFixedPrice(valueMap, pageColType, billitem,accuracy);
                     } else {
                         String amount = billitem.getAdjustnetamount()==null?billitem.getNetamount():billitem.getAdjustnetamount();
                         valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(amount,"AMOUNT"));
                         valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(amount,"AMOUNT"));
                     }
                 }
                 // The price label is set only for non-type-9 rows on this path.
                 valueMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
             }
         }else if(detail!=null){
             // Without a bill item there is no quantity or price type, so only the amount-only
             // overload of dealExtendColWithDetil is used.
             if (isExtend && pageColType.colModel != null) {
                 dealExtendColWithDetil(key, valueMap, pageColType, detail,percent,accuracy);
             } else {
                 String amount = detail.getAdjustnetamount();
                 valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent),"AMOUNT"));
                 valueMap.put("adjustnetamountexp", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent),"AMOUNT"));
             }
         }
    }

    /**
     * Amount-only variant for rows without a bill item. It reads the detail's adjusted amount
     * JSON, scales it by percent, writes the matching adjustnetamount_<id> cells and their exp
     * twins, and sets both key arrays and the total. A null amount leaves the value map untouched.
     */
    private void dealExtendColWithDetil(String key, Map<String, Object> valueMap, TenderProjectPageIndex.ColType pageColType, UserDetailRowData detail,double percent,AccuracyTool accuracy) {

        String amount = detail.getAdjustnetamount() == null ? detail.getAdjustnetamount(): detail.getAdjustnetamount();

        if (amount != null) {
            JSONObject amountJsonSource = null;
            try {
               amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount),percent);

                final JSONArray amountExtendKey = new JSONArray();
                final JSONArray amountexpExtendKey = new JSONArray();

                final Set<String> amountExtendKeySet = Sets.newHashSet();

                final AtomicDouble sumAmount = new AtomicDouble(0.0D);
                final JSONObject amountJson = amountJsonSource;
                pageColType.colModel.forEach(
                        colName -> {
                            if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
                                String val = null;
                                if (colName.contains(".")) {
                                    final Iterable<String> colNames = Splitter.on('.').split(colName);
                                    int index = 0;
                                    for (String name : colNames) {
                                        if (index != 0) {
                                            val = name;
                                        }
                                        index++;
                                    }
                                }
                                String id = String.valueOf(pageColType.extendCols.get(val));
                                valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id),"AMOUNT"));
                                valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id),"AMOUNT"));
                                if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                                    amountExtendKey.add("adjustnetamount_" + id);
                                    amountExtendKeySet.add("adjustnetamount_" + id);
                                    amountexpExtendKey.add("adjustnetamountexp_" + id);
                                }
                                if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                                    final double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                                    sumAmount.set(tempValue);
                                }
                            }
                        }
                );
                valueMap.put("adjustnetamount", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
                valueMap.put("adjustnetamountexp", accuracy.formatNumber(sumAmount.get(),"AMOUNT"));
                valueMap.put("amount_extend_key", amountExtendKey);
                valueMap.put("amountexp_extend_key", amountexpExtendKey);
            }catch (Exception e){
            }
        }
    }

    /**
     * Copies the bill item's codes into the row, marks extended rows, then finds or creates the
     * value map stored under the user column's index, so repeated calls for the same column update
     * one map. Nothing happens when the column model or the bill item is missing.
     */
    private void initDefaultEvaluationBaseData(PageTreeData processingData, Map<String, Object> result, Billitem billitem, Table<Integer, String, UserDetailRowData> detailTreeTable, TenderProjectPageIndex.ColType pageColType ,BaseBillPricecCalculation tableData,AccuracyTool accuracy) {

        if (pageColType.colModel == null || billitem ==null) {
            return;
        }
        result.put("tradeCode", billitem.getTrade());
        result.put("elementCode", billitem.getElementcode());
        result.put("unit", billitem.getUnit());
        result.put("type", billitem.getType());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());

        // A row counts as extended only when the page defines at least one extend column.
        // Otherwise isExtend is left unset in the row, not written as false.
        boolean extend = false;
        if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
            result.put("isExtend", true);
            extend = true;
        }
        final boolean isExtend = extend;
        Map<String, Object> value = null;
        // Reusing an existing map keeps values written earlier for this column.
        if (result.containsKey(tableData.userColumns.index)) {
            value = (Map<String, Object>) result.get(tableData.userColumns.index);
        } else {
            value = Maps.newHashMap();
            result.put(tableData.userColumns.index, value);
        }
        // The "pte" index selects the bill item's own prices; any other index is treated as a
        // contractor column.
        if (tableData.userColumns.index.equals("pte")) {
            initPte(processingData, billitem, result, value, isExtend, pageColType,accuracy);
        }else{
            // Percent is fixed at zero here, so the percent helpers leave every value unscaled on
            // this path.
            double percent = 0.0;
            initDefaultUsers(tableData.userColumns.index, billitem, result, value, isExtend, pageColType, detailTreeTable,tableData,percent,accuracy);
        }
    }

    /**
     * Builds a new list of copies and passes each copy's position in the new list as its index, so
     * three items get 0, 1 and 2. copyOne decides what isFullCopy means.
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        final List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }

    /**
     * Only the last breakdown line decides. With the formula flag set, its computed rate must be
     * non-empty; without it, its entered rateExpr must be. The flag is only ever set to true, so
     * callers can accumulate it over rows. The list must not be empty, and hasFormula must be null
     * or a Boolean.
     */
    public void setBreakdownIsQuoted(List<Itembreakdown> beakdowns, AtomicBoolean isQuoted, Object hasFormula) {
        boolean formula = (hasFormula != null && (boolean) hasFormula);
        if (formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rate)) {
            isQuoted.set(true);
        } else if (!formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rateExpr)) {
            isQuoted.set(true);
        }
    }

    /**
     * Fills the row map in place and returns that same map object. headingOthersRelation runs
     * first with the shared othersHeading counter, and elementTree is not read here.
     */
    public Map<String, Object> changeBillitemToMapForDefaultTenderEvaluation(PageTreeData pageTreeData, Billitem billitem, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ColType pageColType, BaseBillPricecCalculation tableData, Table<Integer, String, UserDetailRowData> detailTreeTable, AccuracyTool accuracy,AtomicInteger othersHeading) {
        Map<String, Object> result = pageTreeData.rowData;
        contractorOthersService.headingOthersRelation(tableData,pageTreeData,othersHeading);
        initDefaultEvaluationBaseData(pageTreeData, result, billitem, detailTreeTable, pageColType,tableData,accuracy);
        return result;
    }

    /**
     * Type 3 rows always get an empty label. Otherwise the price type picks the label, and item
     * types 3 and 31 replace it with "[Others]"; for example, price type 2 with item type 31 gives
     * "[Others]". pricetype must not be null, since the switch unboxes it.
     */
    public String changeRemark(Byte pricetype, Byte type, int itemType) {
        String changeRemark = null;
        if(type!=null&&type==(byte)3) return "";
        switch (pricetype){
            case 1 :
                //普通算量
                changeRemark = "";
                break;
            case 2 :
                //费率
                changeRemark = "[Rate Only]";
                break;
            case 3 :
                //固定总价
                changeRemark = "[Fixed Amount]";
                break;
            case 4 :
                //固定费率
                changeRemark = "[Fixed Rate]";
                break;
            case 5 :
                //空费率
                changeRemark = "[Empty Price]";
                break;
            case 6 :
                //工料机合价
                changeRemark = "[Amount Only]";
                break;
            case 7 :
                //工料机基价
                changeRemark = "[Prime Cost Sum]";
                break;
            default:
                changeRemark = "";
                break;
        }
        if (itemType==3|| itemType==31){
            //Others
            changeRemark = "[Others]";
        }
        return changeRemark;
    }

    /**
     * 默认的map
     * @return
     */
    public  Map<String, Object> getAdoptedMap() {
        // Starts from defaultMap's keys and adds an "s" key set to null.
        final Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }

    /**
     * The keys are present with null values, so they exist before any value is filled.
     */
    public Map<String, Object> defaultMap() {
        final Map<String, Object> result = Maps.newHashMap();
        result.put("adjustnetrate", null);
        result.put("adjustnetamount", null);
        result.put("remark", null);
        return result;
    }

    /**
     * Wraps the index lookup. An IOException is printed and turned into null, so callers must
     * handle a null result.
     */
    public EvaluationProjectFilePageIndex findOneOfTender(int projectid) {
        try {
            return tenderTreeIndexService.findOne(projectid);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the next label in spreadsheet-column order. The last character is advanced; trailing
     * 'Z's roll over to 'A' and carry left; a carry past the first character prepends "A". For
     * example, "A" gives "B", "AZ" gives "BA" and "ZZ" gives "AAA". Null or empty input gives "A".
     * Characters other than 'Z' move to the next code point.
     */
    public String  driver(String driver){
        if (driver!=null&&driver.length()>0){
            char[] charArray = driver.toCharArray();
            AtomicInteger z = new AtomicInteger(0);
            for(int i=charArray.length-1;i>-1;i--){
                if(charArray[i]=='Z'){
                    // z counts carries, and after the loop only whether it is non-zero matters.
                    z.set( z.incrementAndGet());
                    charArray[i]='A';
                }else{
                    AtomicInteger atomic = new AtomicInteger(charArray[i]);
                    charArray[i]=(char)atomic.incrementAndGet();
                    z.set(0);
                    break;
                }
            }
            if(z.intValue()>0){
                return "A"+String.valueOf(charArray);
            }
            return String.valueOf(charArray);
        }
        return "A";
    }
    /**
     * Walks the tree depth-first and flags each node whose id is in flags as an addendum. Nodes
     * outside the set keep their current flag rather than being reset to false.
     */
    public void elementTreeLoop(TenderProjectPageIndex.ElementTree elementTree,Set<Integer> flags){
        if(flags.contains(elementTree.id)){
            elementTree.isAddendum = true;
        }
        if (elementTree.children!=null&&elementTree.children.size()>0){
            elementTree.children.forEach(child->{
                elementTreeLoop(child,flags);
            });
        }
    }

    /**
     * Adds the child's rate under firstKey and secKey into the parent's same slot. When
     * finalIdIsExist is false the parent slot is first reset to "", so this child starts a fresh
     * total. A zero or non-numeric child value leaves the parent as it is. For example, parent 1.5
     * plus child 2 stores 3.5 with MARKUPRATE rounding. Both maps must hold a map under firstKey.
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, String firstKey,String secKey,boolean finalIdIsExist,AccuracyTool accuracy) {
        if (!finalIdIsExist) {
            ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, "");
        }
        final Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        final Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            if(DataUtil.isNumeric(adjustnetrate)){ value1 = Double.valueOf(String.valueOf(adjustnetrate));}
            if (value1 != 0) {
                double value2 = 0;
                if(DataUtil.isNumeric(pAdjustnetrate)){ value2 = Double.valueOf(String.valueOf(pAdjustnetrate));}
                value2 = accuracy.sum(value1, value2,"MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2,"MARKUPRATE"));
            }
        }

    }
    /**
     * Same addition without the reset. Here the parent value is parsed without a numeric check, so
     * it must be null, blank or a number.
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, String firstKey,String secKey,AccuracyTool accuracy) {
        final Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        final Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            try{
                if(DataUtil.isNumeric(adjustnetrate))  value1 = Double.valueOf(String.valueOf(adjustnetrate));
            }catch (Exception e){}
            if (value1 != 0) {
                double value2 = 0;
                if(pAdjustnetrate!=null&&!String.valueOf(pAdjustnetrate).equals("")){
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2,"MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2,"MARKUPRATE"));
            }
        }
    }
    /**
     * Rolls a child amount into the parent. When the child has a numeric qty and rate, its amount
     * is recomputed as rate × qty and written back to the child first; for example, rate 12.5 and
     * qty 4 give 50, which added to a parent of 100 makes 150. A non-null firstKey selects a
     * nested map, while qty is always read from the top level of the child.
     */
    public void sumAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String firstKey,String secKey) {
        Object pamount = null;
        Object amount = null;
        Object adjustnetrate =null;

        final Object qty = rowData.get("qty");
        if(firstKey!=null){
            pamount = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
            amount = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get("adjustnetrate");
        }else{
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get("adjustnetrate");
        }
        double value1 = 0;
        double value2 = 0;
        // The literal text "null" in the child's slot is replaced by an empty string.
        if (amount!=null&&Objects.equal(amount,"null")){
            amount = "";
            if(firstKey!=null) {
                amount= ((Map<String, Object>) rowData.get(firstKey)).put(secKey, amount);
            }else{
                amount = rowData.put(secKey, amount);
            }
        }
        if(DataUtil.isNumeric(amount)){ value1 = Double.valueOf(String.valueOf(amount));}
        if(DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)){
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate),String.valueOf(qty),"AMOUNT");
                if(firstKey!=null) {
                    ((Map<String, Object>) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(value1,"AMOUNT"));
                }else{
                    rowData.put(secKey, accuracy.formatNumber(value1,"AMOUNT"));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // A zero child amount is skipped, so a parent with no non-zero children keeps its original
        // value.
        if(value1!=0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            }else{
                value2 = 0D;
            }
            value2 = accuracy.sum(value1, value2,"AMOUNT");
            if(firstKey!=null) {
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2,"AMOUNT"));
            }else{
                pRowData.put(secKey, accuracy.formatNumber(value2,"AMOUNT"));
            }
        }
    }
    /**
     * Adds a child's top-level amount to the parent. For extended rows it also adds each
     * per-column amount listed in the parent's amount_extend_key. Column sums of zero are stored
     * as ""; for example, child "20" and parent "5" give 25, while child "0" and parent "" give
     * "".
     */
    public void sumTenderAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,boolean isExtend) {

        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;

        // The cast requires amount_extend_key to hold a fastjson JSONArray, and the same array
        // object is placed on the parent, so both maps share one list.
        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if(DataUtil.isNumeric(amount)){
            try{ value1 =  Double.valueOf(String.valueOf(amount)); }catch (Exception e){e.printStackTrace();}
        }
        // A zero or non-numeric child total skips both the column sums and the total, even when
        // some columns are non-zero.
        if(value1!=0) {
            if(isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if(amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) pAmountExtend = pRowData.get(amountKey);
                        if (DataUtil.isNumeric(rowData.get(amountKey))) amountExtend = rowData.get(amountKey);
                        try {
                            // sum takes both values as strings; non-numeric cells were replaced by
                            // "0" above, so both parse.
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2,"AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            }else{
                value2 = 0D;
            }
            value2 = accuracy.sum(value1, value2,"AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(value2,"AMOUNT"));
        }
    }
    /**
     * Adds the child's amount into the parent's total and, when the parent carries showDataId,
     * also into a "<secKey>_<showDataId>" copy. amount_extend_key is copied from the child when it
     * is non-empty, while amountexp_extend_key is copied only when the parent has none yet.
     * Per-column amounts are not summed here.
     */
    public void sumEvaluationTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,boolean isExtend) {

        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
        if(pRowData!=null&&amountexpJSONArray!=null&&amountexpJSONArray.size()>0&&!pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if(DataUtil.isNumeric(amount)){
            try{ value1 =  Double.valueOf(String.valueOf(amount)); }catch (Exception e){e.printStackTrace();}
        }
        if(value1!=0) {
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                value2 = 0D;
            }
            value2 = accuracy.sum(value1, value2,"AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                // For example, secKey "adjustnetamount" with showDataId 7 writes
                // "adjustnetamount_7", and the same value goes to secKey itself.
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(value2, "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }
    /**
     * Same as the evaluation variant above, except that amountexp_extend_key is never copied and a
     * parent value that passes the numeric check is parsed without a catch.
     */
    public void sumTenderTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,boolean isExtend) {

        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);

        double value1 = 0;
        double value2 = 0;

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if(DataUtil.isNumeric(amount)){
            try{ value1 =  Double.valueOf(String.valueOf(amount)); }catch (Exception e){e.printStackTrace();}
        }
        if(value1!=0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            }else{
                value2 = 0D;
            }
            value2 = accuracy.sum(value1, value2,"AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(value2, "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }
    /**
     * Multiplies the child's amount by the linked quantity row and adds the product into the
     * parent. First the node in the AtomicReference is replaced by a deep copy made through a JSON
     * round trip. The products go into that copy, while the original row map is only read. For
     * extended rows each listed column is multiplied by its own linked quantity, and the parent
     * total becomes the sum of the updated parent columns.
     */
    public void sumTenderAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData,Map<String, Object> linkQtyTreeDataRowData,Map<String, Object> pRowData,AtomicReference<PageTreeData> pageTreeData,AccuracyTool accuracy,String secKey,boolean isExtend) {
        final Map<String, Object> rowData = pageTreeData.get().rowData;
        // rowData was taken from the original node before the swap, so reads below see the
        // original values while writes go to newPageTreeData; callers holding the reference see
        // the copy afterwards.
        PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()),PageTreeData.class);
        pageTreeData.set(newPageTreeData);
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        // The quantity is read from the linked row under the same key as the amount.
        final Object qty =  linkQtyTreeDataRowData.get(secKey);
        double value2 = 0;

        double value3 = 0;
        double value1 =0;
        double  value4 = 0;
        // value4 only gates the work below: a zero or non-numeric product for the top-level amount
        // skips everything, including non-zero columns.
        if(DataUtil.isNumeric(amount)&& DataUtil.isNumeric(qty)){
            try{ value4 =  Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));}catch (Exception e){e.printStackTrace();}
        }

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if(value4!=0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) pAmountExtend = pRowData.get(amountKey);
                        if (DataUtil.isNumeric(rowData.get(amountKey))) amountExtend = rowData.get(amountKey);
                        if (DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey)))
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        try {
                            // For example, a column amount of 12 with linked qty 3 gives 36,
                            // written to the copy. With a parent column of 10 the parent gets 46,
                            // and value3 collects 46 from this column toward the parent total.
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            value1 = accuracy.sum(value1, sumWithQty,"AMOUNT");
                            newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(sumWithQty, "AMOUNT"));
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)),"AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                            value3 = accuracy.sum(value3, value2,"AMOUNT");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount)) && qty != null && DataUtil.isNumeric(String.valueOf(qty))) {
                    try {
                        value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The parent is parsed after excluding only null, blank and the text "null", so any
            // other value here must be numeric.
            if (pamount!=null&&!Objects.equal(pamount,"")&&!Objects.equal(pamount,"null")) {
                value2 = Double.valueOf(String.valueOf(pamount));
            }else{
                value2 = 0D;
            }
            // The copy's top-level amount becomes value1: the column products summed for extended
            // rows, and amount × qty otherwise.
            newPageTreeData.rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
            // Extended parents take the sum of their updated columns instead of the old parent
            // total plus the child's product.
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2,"AMOUNT");
            }
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            // The same total is mirrored onto the separate summary row under
            // "<secKey>_<showDataId>" when that row carries showDataId.
            if (linkFinalTownHouseSumRowData!=null&&linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }
    /**
     * Same flow as the seven-argument tender sum, but for one contractor's nested map stored under
     * index. The child values are read from that nested map in the original node, and the products
     * are written to the same nested map in the copy. The non-extended product goes through
     * accuracy.mul instead of plain multiplication.
     */
    public void sumEvaluationAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData,Map<String, Object> linkQtyTreeDataRowData,Map<String, Object> pRowData,AtomicReference<PageTreeData> pageTreeData,AccuracyTool accuracy,String secKey,boolean isExtend,String index) {
        // The nested map comes from the original node before the swap below, so the products
        // written into the copy do not feed back into the values being read.
        final Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(index);
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        final Object qty =  linkQtyTreeDataRowData.get(secKey);
        PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()),PageTreeData.class);
        pageTreeData.set(newPageTreeData);

        double value1 = 0;
        double value2 = 0;
        double value3 =0;
        double value4 =0;
        if(DataUtil.isNumeric(amount)&& DataUtil.isNumeric(qty)){
            try{  value4 =  Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));}catch (Exception e){e.printStackTrace();}
        }

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if(value4!=0) {
            if(isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) pAmountExtend = pRowData.get(amountKey);
                        if (DataUtil.isNumeric(rowData.get(amountKey))) amountExtend = rowData.get(amountKey);
                        if (DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))) qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        try {
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(amountKey, accuracy.formatNumber(sumWithQty, "AMOUNT"));
                            value1 = accuracy.sum(sumWithQty, value1,"AMOUNT");
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)),"AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                            value3 = accuracy.sum(value3, value2,"AMOUNT");

                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                if(DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)){
                    try {
                        value1 = accuracy.mul(String.valueOf(amount),String.valueOf(qty),"AMOUNT");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                try{
                    value2 = Double.valueOf(String.valueOf(pamount));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                value2 = 0D;
            }
            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(secKey, value1);
            // The copy received value1 as a raw double, unlike the tender variant, which formats
            // it. Extended parents again take the sum of their updated columns.
            if(isExtend){
                value2  = value3;
            }else{
                value2 = accuracy.sum(value1, value2,"AMOUNT");
            }
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));

            if (linkFinalTownHouseSumRowData!=null&&linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }
    /**
     * Evaluation counterpart of the five-argument tender sum: the same column and total addition,
     * plus amountexp_extend_key copied to the parent when it has none. Parse failures in a column
     * are ignored and that column is skipped.
     */
    public void sumEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,boolean isExtend) {
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(amountJSONArray!=null&&amountJSONArray.size()>0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
        if(pRowData!=null&&amountexpJSONArray!=null&&amountexpJSONArray.size()>0&&!pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if(amount!=null) {
            if (DataUtil.isNumeric(amount)) {
                try {
                    value1 = Double.valueOf(String.valueOf(amount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(value1!=0) {
            if(isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if(amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if(pRowData.get(amountKey)!=null) {
                            if (DataUtil.isNumeric(pRowData.get(amountKey))) pAmountExtend = pRowData.get(amountKey);
                        }
                        if(rowData.get(amountKey)!=null) {
                            if (DataUtil.isNumeric(rowData.get(amountKey))) amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                try{
                    value2 = Double.valueOf(String.valueOf(pamount));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                value2 = 0D;
            }
            value2 = accuracy.sum(value1, value2,"AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(value2,"AMOUNT"));
        }
    }

    /**
     * Builds final-summary columns the first time a row is seen, then adds the row into its
     * parent. When the row has no amount_extend_key it gets a new list, and for each final summary
     * column the linked bill collection rows' amounts for userIndex are added into pRowData under
     * "<secKey>_<finalExtendId>". The second phase adds each listed column of the row into the
     * parent, unless parent and row are the same map.
     */
    public void sumEvaluationFinalSummaryAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps,String userIndex,boolean isHavePAmount){

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");

        //表示 rowdata 还没加上 amount_extend_key
        if(amountJSONArray==null){
            amountJSONArray = new JSONArray();
            // The new list is stored on the row straight away, so later calls find it and skip
            // this build.
            rowData.put("amount_extend_key",amountJSONArray);
            //清除旧的amount_extend key值
            final JSONArray amountJSONArrayTemp = amountJSONArray;
            // The key set is copied into a list first so keys can be removed while iterating.
            Lists.newArrayList(rowData.keySet()).forEach(key->{
                if(key.contains("adjustnetamount_")){
                    rowData.remove(key);
                }
            });
            //在rowdata添加 amount_extend_key 与 以及key对应的value
            finalSummaryTemps.forEach(finalSummaryTemp->{
                String finalExtendAmountKey = secKey+"_"+finalSummaryTemp.finalExtendId;
                amountJSONArrayTemp.add(finalExtendAmountKey);

                finalSummaryTemp.finalSummarySubTemps.forEach(finalSummarySubTemp->{
                    double value1 = 0;
                    final Map<String, Object> billCollectionRowData = (Map<String, Object>)finalSummarySubTemp.billCollection.rowData.get(userIndex);
                    Object amountExtend1 = null;
                    // A billExtendId of -1 marks a linked collection row without extended columns,
                    // so its secKey total is used in place of a column value.
                    if(finalSummarySubTemp.billExtendId!=-1) {
                        amountExtend1 =  billCollectionRowData.get(secKey+"_"+finalSummarySubTemp.billExtendId);}
                    else{
                        amountExtend1 =  billCollectionRowData.get(secKey);
                    }
                    Object pAmountExtend1 =  pRowData.get(finalExtendAmountKey);

                    if(!DataUtil.isNumeric(pAmountExtend1)){
                        pAmountExtend1 = "0";
                    }
                    if(!DataUtil.isNumeric(amountExtend1)){
                        amountExtend1 = "0";
                    }
                    try{
                        // For example, two sub-rows with 30 and 20 for the same final column
                        // accumulate to 50 in pRowData; a zero sum is stored as "".
                        value1 = accuracy.sum(String.valueOf(amountExtend1),String.valueOf(pAmountExtend1),"AMOUNT");
                        pRowData.put(finalExtendAmountKey,  value1==0?"":accuracy.formatNumber(value1, "AMOUNT"));
                    }catch (Exception e){

                    }
                });
            });
        }
        // The parent adopts the row's key list only if it has none of its own.
        final JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
        if(pAmountJSONArray==null){
            pRowData.put("amount_extend_key",amountJSONArray);
        }

        double value = 0;
        // This is an identity comparison. When the row is its own parent, the phase-one values
        // already sit in it and adding would double them.
        if(amountJSONArray!=null&&pRowData!=rowData) {
            //有模板没数据  需要把pRowData 的adjustnetamount_ 字段清除掉，防止数据干扰
            if(!isHavePAmount){
                Lists.newArrayList(pRowData.keySet()).forEach(key->{
                    if(key.contains("adjustnetamount_")){
                        pRowData.remove(key);
                    }
                });
            }

            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                Object amountExtend = pRowData.get(amountKey);
                // Here amountExtend holds the parent's value and pAmountExtend the child's, the
                // reverse of the earlier sums; the addition gives the same result either way.
                Object pAmountExtend = rowData.get(amountKey);
                if(!DataUtil.isNumeric(pAmountExtend)){
                    pAmountExtend = "0";
                }
                if(!DataUtil.isNumeric(amountExtend)){
                    amountExtend = "0";
                }
                try{
                    value = accuracy.sum(String.valueOf(amountExtend),String.valueOf(pAmountExtend),"AMOUNT");
                    pRowData.put(amountKey,  value==0?"":accuracy.formatNumber(value, "AMOUNT"));
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Adds each extended column listed on the child into the parent, after the parent adopts the
     * child's key list when it has none. Only per-column values are added; no top-level total is
     * updated.
     */
    public void sumTenderSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps,boolean isHaveCollectionAmount){

        final JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");

        final JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
        if(pAmountJSONArray==null){
            // If the child has no list either, this stores null under the key.
            pRowData.put("amount_extend_key",amountJSONArray);
        }

        double value = 0;
        if(amountJSONArray!=null&&pRowData!=rowData) {
            //有模板没数据  需要把pRowData 的adjustnetamount_ 字段清除掉，防止数据干扰
            if(!isHaveCollectionAmount){
                Lists.newArrayList(pRowData.keySet()).forEach(key->{
                    if(key.contains("adjustnetamount_")){
                        pRowData.remove(key);
                    }
                });
            }

            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                Object amountExtend = pRowData.get(amountKey);
                Object pAmountExtend = rowData.get(amountKey);
                if(!DataUtil.isNumeric(pAmountExtend)){
                    pAmountExtend = "0";
                }
                if(!DataUtil.isNumeric(amountExtend)){
                    amountExtend = "0";
                }
                try{
                    value = accuracy.sum(String.valueOf(amountExtend),String.valueOf(pAmountExtend),"AMOUNT");
                    pRowData.put(amountKey,  value==0?"":accuracy.formatNumber(value, "AMOUNT"));
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Same per-column addition as sumTenderSummaryCollectionAdjustamount, including clearing the
     * parent's adjustnetamount_ keys when isHaveCollectionAmount is false.
     */
    public void sumEvaluationFinalSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,AccuracyTool accuracy,String secKey,List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps,String userIndex,boolean isHaveCollectionAmount){

        final JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        final JSONArray pAmountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
        if(pAmountJSONArray==null){
            pRowData.put("amount_extend_key",amountJSONArray);
        }

        double value = 0;
        if(amountJSONArray!=null&&pRowData!=rowData) {
            //有模板没数据  需要把pRowData 的adjustnetamount_ 字段清除掉，防止数据干扰
            if(!isHaveCollectionAmount){
                Lists.newArrayList(pRowData.keySet()).forEach(key->{
                    if(key.contains("adjustnetamount_")){
                        pRowData.remove(key);
                    }
                });
            }

            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                Object amountExtend = pRowData.get(amountKey);
                Object pAmountExtend = rowData.get(amountKey);
                if(!DataUtil.isNumeric(pAmountExtend)){
                    pAmountExtend = "0";
                }
                if(!DataUtil.isNumeric(amountExtend)){
                    amountExtend = "0";
                }
                try{
                    value = accuracy.sum(String.valueOf(amountExtend),String.valueOf(pAmountExtend),"AMOUNT");
                    pRowData.put(amountKey,  value==0?"":accuracy.formatNumber(value, "AMOUNT"));
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * Removes either every listed extended amount key or just secKey. For extended rows the
     * amount_extend_key list itself and the total stay in the map.
     */
    public void removeEvaluationAdjustamount(Map<String, Object> rowData,String secKey,boolean isExtend) {
        if(isExtend){
            final JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
            if(amountJSONArray!=null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
                    rowData.remove(amountKey);
                }
            }
        }else {
            rowData.remove(secKey);
        }
    }

    /**
     * Parses colNames as a JSON object and looks up key. A value that is neither numeric nor
     * empty, such as text, is copied into adjustnetamount_<key> and true is returned; otherwise
     * the map is left alone and false is returned.
     */
    public boolean filterEvalAmountNoPrice(Map<String, Object> result, String key, String colNames){
        JSONObject amountJsonSource = JSON.parseObject(colNames);
        final String  colV = String.valueOf(amountJsonSource.get(key));
        if( !DataUtil.isNumeric(colV)&&!"".equals(colV)) {
            result.put("adjustnetamount_" + key, colV);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns false only for a non-empty, non-numeric value, which is the reverse of
     * filterEvalAmountNoPrice, where that case returns true.
     */
    public boolean filterAmountNoPrice(Map<String, Object> rowData,String amountKey){
        if( !DataUtil.isNumeric(String.valueOf(rowData.get(amountKey)))&&!"".equals(String.valueOf(rowData.get(amountKey)))) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Scans expandcolumns for an entry that carries privateRateType and whose
     * "<colName><expandcolumnid>" equals key; for example, colName "qty_" with id 4 matches key
     * "qty_4". On the first match that entry's value is written under key and false is returned.
     * True means no such entry exists and the cell keeps its normal price.
     */
    public boolean filterProvisionaAmountNoPrice(Map<String, Object> result,String key,String colName){
        final JSONArray amountJSONArray = (JSONArray) result.get("expandcolumns");
        if(null != amountJSONArray) {
            for (Object expandcolumn : amountJSONArray) {
                if (expandcolumn != null) {
                    JSONObject obj = (JSONObject)expandcolumn;
                    String amountKey = colName + obj.getString("expandcolumnid");
                    if (null != obj.get("privateRateType")) {
                        if (amountKey.equals(key)) {
                            result.put(amountKey, obj.getString("value"));
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Computes amounts for rows priced as a rate on a linked base row, each amount being rate ×
     * base amount. Extended rows multiply per listed column and set secKey to the running column
     * sum; other rows multiply the base's adjustnetamount once. For example, rate 0.1 on base
     * columns 1000 and 500 gives 100 and 50, and secKey becomes 150.
     */
    public void sumTenderpaBase(PageTreeData linkpaData,Map<String, Object> pRowData, Map<String, Object> rowData,String secKey,AccuracyTool accuracy,boolean isExtend){

        final Object  adjustnetrate = rowData.get("adjustnetrate");

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(pRowData!=null&&amountJSONArray!=null&&amountJSONArray.size()>0&&!pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if(isExtend&&DataUtil.isNumeric(adjustnetrate)){
            if(linkpaData!=null) {
                String sum = "0";
                amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                if(amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object paAmount = linkpaData.rowData.get(amountKey);
                        // Columns that hold a provisional value are neither recomputed nor counted
                        // in secKey.
                        if(DataUtil.isNumeric(paAmount)&&filterProvisionaAmountNoPrice(rowData,amountKey,"adjustnetamount_")){
                            try {
                                double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount),"AMOUNT");
                                rowData.put(amountKey, accuracy.formatNumber(value1, "AMOUNT"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // secKey is rewritten after each column, so it ends as the total of
                            // the columns processed.
                            sum = accuracy.formatNumber(accuracy.sum(sum,(String) rowData.get(amountKey),"AMOUNT"),"AMOUNT");
                            rowData.put(secKey,  accuracy.formatNumber(sum,"AMOUNT"));
                        }
                    }
                }
            }
        } else {
            // Starts at 0 when there is no linked base row.
            Object paAmount = 0;
            if(linkpaData!=null) { paAmount = linkpaData.rowData.get("adjustnetamount");}
            if(DataUtil.isNumeric(paAmount) &&DataUtil.isNumeric(adjustnetrate))
            try {
                double value1 = accuracy.mul(String.valueOf(adjustnetrate),String.valueOf(paAmount),"AMOUNT");
                rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Evaluation variant that takes the base row map directly. It also propagates
     * amountexp_extend_key, and on the non-extended path it leaves secKey alone when a provisional
     * value covers it.
     */
    public void sumEvaluationPABase(Map<String, Object> pRowData, Map<String, Object> rowData,Map<String, Object> paRowData,String secKey,AccuracyTool accuracy,boolean isExtend){
        final Object  adjustnetrate = rowData.get("adjustnetrate");

        double value1 = 0;

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(pRowData!=null&&amountJSONArray!=null&&amountJSONArray.size()>0&&!pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
        if(pRowData!=null&&amountexpJSONArray!=null&&amountexpJSONArray.size()>0&&!pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if( isExtend && DataUtil.isNumeric(adjustnetrate)){
            String sum = "0";
            amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if(amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    String amountKey = (String) amountJSONArray.get(i);
                    Object paAmount = paRowData.get(amountKey);
                    if(DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice( rowData, amountKey,"adjustnetamount_")){
                        try {
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount),"AMOUNT");
                            rowData.put(amountKey,  accuracy.formatNumber(value1, "AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sum = accuracy.formatNumber(accuracy.sum(sum, (String) rowData.get(amountKey),"AMOUNT"),"AMOUNT");
                        rowData.put(secKey, accuracy.formatNumber(sum,"AMOUNT"));
                    }
                }
            }
        } else {
            // A missing base total is replaced by 0 before the numeric check.
            Object adjustnetamount = paRowData.get("adjustnetamount");
            if(adjustnetamount==null){adjustnetamount=0;}
            if(DataUtil.isNumeric(adjustnetamount)&&DataUtil.isNumeric(adjustnetrate)&&filterProvisionaAmountNoPrice(rowData,secKey,"adjustnetamount_"))
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(adjustnetamount),"AMOUNT");
                rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks every expand column of the row with "-" under "<secKey>_<expandcolumnid>"; for
     * example, id 12 gives adjustnetamount_12 = "-". The row must carry expandcolumns.
     */
    public void sumTenderFinalSummaryPreamble(Map<String, Object> rowData, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps){

        final JSONArray amountJSONArray = (JSONArray)rowData.get("expandcolumns");
        final JSONArray allAmount = new JSONArray();
        amountJSONArray.forEach(expandcolumn-> {
            JSONObject obj = (JSONObject)expandcolumn;
            String finalExtendAmountKey = secKey+"_"+obj.getString("expandcolumnid");
            allAmount.add(finalExtendAmountKey);
        });
        for (int i = 0; i < allAmount.size(); i++) {
            String amountKey = (String)allAmount.get(i);
            rowData.put(amountKey,  "-");
        }
    }
    /**
     * Same marking, but the column list comes from the page node while the dashes go into rowData,
     * and a missing list does nothing.
     */
    public void sumEvalFinalSummaryPreamble(PageTreeData pageTreeData, Map<String, Object> rowData, String secKey, List<EvaluationFileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps){

        final JSONArray amountJSONArray = (JSONArray)pageTreeData.rowData.get("expandcolumns");
        final JSONArray allAmount = new JSONArray();
        if(amountJSONArray!=null) {
            amountJSONArray.forEach(expandcolumn -> {
                JSONObject obj = (JSONObject) expandcolumn;
                String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
                allAmount.add(finalExtendAmountKey);
            });

            for (int i = 0; i < allAmount.size(); i++) {
                String amountKey = (String) allAmount.get(i);
                rowData.put(amountKey, "-");
            }
        }
    }

    /**
     * Recomputes a contractor row's amount as rate × qty and accumulates fixed-price amounts. For
     * price types other than 3 and 4 with a numeric qty and rate, extended rows multiply the rate
     * by each quantity column, pairing the i-th qty key with the i-th amount key, and secKey
     * becomes their sum. With no column result, or for plain rows, secKey is rate × the total qty.
     * Zero products are stored as "".
     */
    public void sumEvaluationAdjustamountBase(Map<String, Object> fixedPriceData, Map<String, Object> pRowData, Map<String, Object> rowData, Map<String, Object> qtyRowData, AccuracyTool accuracy, String secKey, boolean isExtend, Object qty, JSONArray qtyJSONArray, Byte pricetype,Integer isSubItem){
        final Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        String sum = "0";

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if(pRowData!=null&&amountJSONArray!=null&&amountJSONArray.size()>0&&!pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
        if(pRowData!=null&&amountexpJSONArray!=null&&amountexpJSONArray.size()>0&&!pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        // The if has no braces; its body is the whole try statement through its catch, so a
        // failure leaves the remaining columns and secKey as they were.
        if(pricetype!=null&&pricetype!=3&&pricetype!=4&&DataUtil.isNumeric(qty)&&DataUtil.isNumeric(adjustnetrate))
            try {
          if(isExtend){
              amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
              if(qtyJSONArray!=null){
                  for (int i = 0; i < qtyJSONArray.size(); i++) {
                      String qtyKey = (String) qtyJSONArray.get(i);
                      // For example, rate 25 with quantities 2 and 4 in the first two qty keys
                      // fills the first two amount keys with 50 and 100, and sum becomes 150.
                      if(DataUtil.isNumeric(String.valueOf(qtyRowData.get(qtyKey)))) {
                          value1 = accuracy.mul(String.valueOf(adjustnetrate),String.valueOf(qtyRowData.get(qtyKey)),"AMOUNT");
                          //amountJSONArray != null &&  兼容展开扩展列  但是未设置 部分表头，防止 amountJSONArray角标越界
                          if(amountJSONArray != null && amountJSONArray.size() > i){
                              String amountKey = (String) amountJSONArray.get(i);
                              if(filterProvisionaAmountNoPrice(rowData,amountKey,"adjustnetamount_")){
                                  rowData.put(amountKey , value1==0?"":accuracy.formatNumber(value1, "AMOUNT"));
                                  if(!StringUtils.isEmpty(rowData.get(amountKey))) {
                                      sum = accuracy.formatNumber(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT"), "AMOUNT");
                                  }
                              }
                          }
                      }
                  }
              }
          }
                if (isExtend) {
                    // A sum still equal to "0" means no column produced a value, so the row falls
                    // back to rate × total qty.
                    if (!Objects.equal(sum, "0")){
                        rowData.put(secKey, sum);
                    } else {
                        //当有部分表头，但是 未上传部分表头数据时  sum=0，并且没有amount_extend_key
                        //当扩展列 为空时，如果有价，没有是否设置边界值
                        if(DataUtil.isNumeric(qty)&&DataUtil.isNumeric(adjustnetrate)){
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty),"AMOUNT");
                            rowData.put(secKey, value1 == 0 ? "" : accuracy.formatNumber(value1, "AMOUNT"));
                        }
                    }
                } else {
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty),"AMOUNT");
                    rowData.put(secKey, value1 ==0 ?  ""  : accuracy.formatNumber(value1, "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        // A null isSubItem selects rows that are not sub-items. For those rows with price type 3
        // or 4, the row's amount is added into fixedPriceData under secKey. pricetype must not be
        // null here, since == unboxes it.
        if( isSubItem==null ){
            //固定价 修改总价， 含子目的合价会被 fixedPriceData.put
            if(pricetype==3||pricetype==4){
                final Object pamount = fixedPriceData.get(secKey);
                final Object amount = rowData.get(secKey);
                value1 = 0;
                double value2 = 0;
                if(DataUtil.isNumeric(amount)){
                    try{ value1 =  Double.valueOf(String.valueOf(amount)); }catch (Exception e){e.printStackTrace();}
                }
                // A zero or non-numeric row amount leaves fixedPriceData unchanged; for example, a
                // row of 300 onto fixedPriceData 700 gives 1000.
                if(value1!=0) {
                    if(DataUtil.isNumeric(pamount)){
                        try{ value2 =  Double.valueOf(String.valueOf(pamount)); }catch (Exception e){e.printStackTrace();}
                    }else{
                        value2 = 0D;
                    }
                    value2 = accuracy.sum(value1, value2,"AMOUNT");
                    fixedPriceData.put(secKey, accuracy.formatNumber(value2,"AMOUNT"));
                }
            }
        }


    }
}

/*
 * Builds the per-column value maps for the rows of a bill-of-quantities page tree during a data
 * upgrade, then rolls child row values up into parent rows.
 * changeBillitemToMapForDefaultTenderEvaluation handles one row: it links heading relations
 * through the contractor-others service, copies bill item fields into the row map, and fills a
 * nested map stored under the column's index. That map is filled from the bill item itself for the
 * "pte" column, and from the user's detail row (looked up by bill item id and user id) for any
 * other column. Extended rows spread quantities and amounts over "qty_<id>" and
 * "adjustnetamount_<id>" keys and list those keys in "qty_extend_key", "amount_extend_key" and
 * "amountexp_extend_key" arrays, which the public sum* methods read when they add child values
 * into parents through AccuracyTool rounding. File-cache helpers write and delete JSON files
 * through StorageService under "file-cache-dir".
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceImp.FinalSummaryTemp;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service.ContractorOthersServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.PublicServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.ContractorV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationAccuracyServiceV3.AccuracyTool;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ColType;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.ElementTree;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0.Itembreakdown;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.BillItem_v3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3.UserDetailRowData_v3;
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
 * A Spring service. Its instance fields are final and set once in the constructor, and all row
 * state lives in the maps and trees that callers pass in and that these methods mutate in place.
 */
@Service
public class CalculationRelateServiceV3 extends PublicServiceV3 {
    
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final StorageService storageService;
    private final ContractorOthersServiceV3 contractorOthersServiceV3;
    
    
    /**
     * Keeps exactly two decimals and has no required integer digit, so 1234.5 prints as "1234.50"
     * and 0.5 as ".50"; rounding uses DecimalFormat's default half-even mode.
     */
    private static final DecimalFormat formatTwo = new DecimalFormat("##################.00");
    
    /**
     * Both collaborators come in through constructor injection: storage for the file-cache helpers
     * and the contractor-others service for heading relations.
     */
    public CalculationRelateServiceV3(StorageService storageService, ContractorOthersServiceV3 contractorOthersServiceV3) {
        this.storageService = storageService;
        this.contractorOthersServiceV3 = contractorOthersServiceV3;
    }
    
    /**
     * Deletes the element-tree, table-data and zip files of one cache entry in that order; a null
     * entry does nothing, and an IOException from one removal stops the ones after it.
     */
    public void removeFileCache(FileCache fileCache) throws IOException {
        if (fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }
    
    public void removeFile(String filePath) throws IOException {
        // Resolves the path inside the "file-cache-dir" location and deletes it only when it
        // resolves to a file that exists, so a missing file is skipped without error.
        Resource resource = storageService.loadFile(filePath, "file-cache-dir");
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }
    
    /**
     * Builds a spreadsheet remark by putting a price-type label in front of the remark text, for
     * example pricetype 2, itemType 3 and remark "note" give "[Others][Rate Only]note"; a
     * pricetype outside 1 to 7 adds no label.
     */
    public static String formatExcelRemark(int type, String remark, int pricetype, int itemType, int flag) {
        
        String tchar = "";
        switch (pricetype) {
            case 1:
                tchar = "";
                break;
            case 2:
                tchar = "[Rate Only]";
                break;
            case 3:
                tchar = "[Fixed Amount]";
                break;
            case 4:
                tchar = "[Fixed Rate]";
                break;
            case 5:
                tchar = "[Empty Price]";
                break;
            case 6:
                tchar = "[Amount Only]";
                break;
            case 7:
                tchar = "[Prime Cost Sum]";
                break;
            default:
                
                break;
        }
        
        // A null remark becomes empty so the result never ends in the text "null".
        if (remark == null) {
            remark = "";
        }
        
        // Either the item type or the flag can mark the row as Others, and that tag goes in front
        // of any price label, unlike changeRemark, which replaces the label.
        if (itemType == 3 || itemType == 31 || flag == 3 || flag == 31) {
            tchar = "[Others]" + tchar;
        }
        
        return tchar + remark;
    }
    
    /**
     * 判断该行（sn 含 ":" 且为 pte 列）是否删除
     *
     * @param pageTreeData
     * @param tableData
     * @return
     */
    public boolean isRemoveOthers(PageTreeData pageTreeData, BaseBillPricecCalculationV3 tableData) {
        // Returns true only when the row has an "sn" value containing ":" and the table's user
        // column is named "pte"; the "sn" value must be a non-null String, because it is cast and
        // searched directly.
        boolean isRemove = false;
        if (pageTreeData.rowData.containsKey("sn")) {
            String snStr = (String) pageTreeData.rowData.get("sn");
            if (snStr.contains(":") && tableData.userColumns.name.equals("pte")) {
                isRemove = true;
            }
        }
        return isRemove;
    }
    
    
    /**
     * Indexes bill items by their id into the caller's map; when two items share an id the later
     * one wins, and a null or empty list leaves the map as it was.
     */
    public void evaluationbillItemListToMap(Map<Integer, BillItem_v3> billitemMap, List<BillItem_v3> billitemV3s) {
        if (billitemV3s != null && !billitemV3s.isEmpty()) {
            billitemV3s.forEach(billitem -> {
                billitemMap.put(billitem.getBillitemid(), billitem);
            });
        }
    }
    
    /**
     * Creates a new cache file named by a fresh ObjectId in "file-cache-dir" and writes the whole
     * list into it through JsonFileWriter.writeArrayOnce; if storage returns no file, nothing is
     * written and null is returned.
     */
    public File createFilePath(List datas) throws IOException {
        File newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if (newfile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(newfile);
            jsonFileWriter.writeArrayOnce(datas);
        }
        return newfile;
    }
    
    
    /**
     * 金额合计保留两位小数
     */
    public static Object formatTwo(Object object) {
        // Checks the value's string form, so both numbers and numeric strings are formatted: 12.3
        // becomes "12.30". Anything DataUtil.isNumeric rejects, such as "abc", comes back as the
        // same object.
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            return formatTwo.format(Double.valueOf(amount));
        }
        return object;
    }
    
    /**
     * Scales each breakdown's rateExpr and percentageExpr by percent and rounds them to two
     * decimals, then formats the whole list with Itembreakdown.formateBrakDownValue; for example
     * rateExpr "10" at percent 1.5 becomes "15.00". The same list, changed in place, is returned.
     */
    private List<Itembreakdown> dealBreakDownPercent(List<Itembreakdown> breakdowns, double percent, AccuracyTool accuracy) {
        // A percent of 0.0 means no scaling, and the call chain from initDefaultEvaluationBaseData
        // passes exactly 0.0, so on that path only the formatting step below has an effect.
        if (percent != 0.0 && breakdowns != null) {
            breakdowns.forEach(breakdown -> {
                if (!StringUtils.isEmpty(breakdown.rateExpr) && DataUtil.isNumeric(breakdown.rateExpr)) {
                    try {
                        // rateExpr is rewritten before percentageExpr is parsed, so if
                        // percentageExpr is not a number the breakdown keeps its scaled rateExpr
                        // and its old percentageExpr, and the stack trace is printed.
                        breakdown.rateExpr = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.rateExpr) * percent)));
                        breakdown.percentageExpr = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.percentageExpr) * percent)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                }
            });
        }
        // Formatting runs whether or not scaling happened, so every non-null list leaves here
        // formatted.
        if (breakdowns != null) {
            Itembreakdown.formateBrakDownValue(breakdowns, accuracy);
        }
        return breakdowns;
    }
    
    /**
     * Multiplies a numeric string by percent and returns it with two decimals, for example "200"
     * at 0.1 gives "20.00". Empty input or a percent of 0.0 returns the input unchanged, as does a
     * parse failure.
     */
    private String dealStringPercent(String input, double percent) {
        if (percent != 0.0 && !StringUtils.isEmpty(input)) {
            try {
                input = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(input) * percent)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return input;
    }
    
    /**
     * Scales every value of the JSON object in place and returns the same object. A null or
     * non-numeric value throws inside the loop, and because the catch sits outside the loop, the
     * keys after it keep their original values.
     */
    private JSONObject dealJSONObjectPercent(JSONObject amountJsonSource, double percent) {
        if (percent != 0.0 && amountJsonSource != null) {
            try {
                amountJsonSource.keySet().forEach((key) -> {
                    Object amount = amountJsonSource.get(key);
                    if (!StringUtils.isEmpty(String.valueOf(amount))) {
                        amount = formatTwo(Double.valueOf(String.valueOf(amount)) * percent);
                        amountJsonSource.put(key, amount);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return amountJsonSource;
    }
    
    /**
     * 固定费用项
     *
     * @param valueMap
     * @param billitemV3
     * @param userCol
     */
    private void dealFixedPriceBillItem(Map<String, Object> valueMap, BillItem_v3 billitemV3, ContractorV3 userCol) {
        // Fixed-price rows take their rates from the bill item, not from a user detail: the
        // adjusted rate and expression fall back to the net ones when unset, and the raw net rate
        // is kept alongside them.
        valueMap.put("adjustnetrate", billitemV3.getAdjustnetrate() != null ? billitemV3.getAdjustnetrate() : billitemV3.getNetrate());
        valueMap.put("adjustnetrateexp", billitemV3.getAdjustnetrateexp() != null ? billitemV3.getAdjustnetrateexp() : billitemV3.getNetrateexp());
        valueMap.put("netrate", billitemV3.getNetrate());
        valueMap.put("userId", userCol.userId);
    }
    
    /**
     * Fills the rate and quoted flag from the user's detail row. For a Prime Cost Sum (pricetype
     * 7), both adjustnetrate and netrate get the scaled adjusted rate, formatted as PRIMERATE when
     * the unit is "%" and as PRIMEAMOUNT otherwise; for any other pricetype only adjustnetrate is
     * set, using MARKUPRATE.
     */
    private void dealNormalBillItem(Map<String, Object> valueMap, BillItem_v3 billitemV3, UserDetailRowData_v3 detail, ContractorV3 userCol, Byte pricetype, double percent, AccuracyTool accuracy) {
        if (pricetype != null && pricetype == 7) {
            if (Objects.equal(billitemV3.getUnit(), "%")) {
                valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE"));
                valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMERATE"));
            } else {
                valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
                valueMap.put("netrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "PRIMEAMOUNT"));
            }
        } else {
            valueMap.put("adjustnetrate", accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate(), percent), "MARKUPRATE"));
        }
        // The rate expression is formatted but never scaled by percent, unlike the rate itself.
        valueMap.put("adjustnetrateexp", accuracy.formatNumber(detail.getAdjustnetrateexp(), "MARKUPRATE"));
        // The row counts as quoted for pricetype 1, 2 or 7 when the detail has an adjusted rate,
        // and for pricetype 6 when it has an adjusted amount; for example pricetype 6 with amount
        // "500" and an empty rate gives quoted 1, and pricetype 2 with an empty rate gives 0.
        valueMap.put("userId", userCol.userId);
        //判断是否报价
        if (pricetype != null && (
                ((pricetype == 1 || pricetype == 2 || pricetype == 7) && !StringUtils.isEmpty(detail.getAdjustnetrate()))
                        || (pricetype == 6 && !StringUtils.isEmpty(detail.getAdjustnetamount()))
        )
                ) {
            valueMap.put("quoted", 1);
        } else {
            valueMap.put("quoted", 0);
        }
    }
    
    /**
     * Re-decides quoted only for pricetype 1 rows whose unit is "item" in any letter case,
     * overriding what dealNormalBillItem wrote. With a numeric quantity the adjusted rate decides
     * it; with no quantity the adjusted amount decides it, except for extended rows, which keep
     * the earlier value.
     */
    private void dealItemUnitQuoted(Map<String, Object> valueMap, boolean isExtend, BillItem_v3 billitemV3, UserDetailRowData_v3 detail, Byte pricetype) {
        if (!isItem(billitemV3.getUnit(), pricetype)) return;
        if (!isEmptyQty(isExtend, billitemV3)) {
            valueMap.put("quoted", (StringUtils.isEmpty(detail.getAdjustnetrate()) ? 0 : 1));
        } else {
            if (isExtend) {
                return;
            }
            valueMap.put("quoted", (StringUtils.isEmpty(detail.getAdjustnetamount()) ? 0 : 1));
        }
    }
    
    /**
     * For extended rows the quantity is a JSON object of column id to value and counts as
     * non-empty when any value is numeric; for plain rows the quantity string itself must be
     * numeric. A quantity that parses to null counts as empty, and entry values must be non-null
     * because toString is called on them.
     */
    private boolean isEmptyQty(boolean isExtend, BillItem_v3 billitemV3) {
        boolean ret = true;
        if (isExtend) {
            // json
            JSONObject qtyJson = JSON.parseObject(billitemV3.getQty());
            if (null != qtyJson) {
                Iterator<Map.Entry<String, Object>> iter = qtyJson.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    
                    if (DataUtil.isNumeric(entry.getValue().toString())) {
                        ret = false;
                    }
                }
            }
        } else {
            // integer
            ret = !DataUtil.isNumeric(billitemV3.getQty());
        }
        
        return ret;
    }
    
    /**
     * Matches pricetype 1 rows whose unit equals "item" ignoring case; a null pricetype or unit
     * gives false.
     */
    private boolean isItem(String unit, Byte pricetype) {
        return (pricetype != null && pricetype == 1
                && unit != null && Objects.equal(unit.toLowerCase(), "item"));
    }
    
    /**
     * 使用用户明细的 itembreakdown
     *
     * @param result
     * @param valueMap
     * @param detail
     */
    private void dealBreakDownWithDetail(Map<String, Object> result, Map<String, Object> valueMap, UserDetailRowData_v3 detail, double percent, AccuracyTool accuracy) {
        // The description list and the adjustbreakdown list are two separate copies, so scaling
        // and formatting the second cannot alter the first. The quoted list is built from the
        // original breakdowns, one entry each, in order: rateExprs "5", "" and "3" give [1, 0, 1].
        result.put("description", copyBreakDown(detail.itembreakdown, true));
        valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(detail.itembreakdown, true), percent, accuracy));
        List<Integer> quoted = Lists.newArrayList();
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
     * 使用清单项自身的 itembreakdown
     *
     * @param result
     * @param valueMap
     * @param billitemV3
     */
    
    private void dealBreakDownWithPTE(Map<String, Object> result, Map<String, Object> valueMap, BillItem_v3 billitemV3, double percent, AccuracyTool accuracy) {
        // Used when no user detail breakdown exists. The description is a full copy while
        // adjustbreakdown is built from copies made with isFullCopy false, and every breakdown is
        // marked unquoted with 0.
        result.put("description", copyBreakDown(billitemV3.itembreakdown, true));
        valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(billitemV3.itembreakdown, false), percent, accuracy));
        List<Integer> quoted = Lists.newArrayList();
        billitemV3.itembreakdown.forEach(itembreakdown -> {
            quoted.add(0);
        });
        valueMap.put("quoted", quoted);
    }
    
    /**
     * For a fixed-price extended row, reads the amount JSON from the bill item's adjusted amount,
     * or its net amount when that is empty, and writes one cell per "pte" amount column plus their
     * total. The column name's part after the last dot is looked up in extendCols: "pte.col2"
     * gives "col2", and if that maps to 17 the cells are "adjustnetamount_17" and
     * "adjustnetamountexp_17".
     */
    private void dealExtendColWithFixedPrice(Map<String, Object> valueMap, ColType pageColType, BillItem_v3 billitemV3, AccuracyTool accuracy) {
        // json
        String amount = StringUtils.isEmpty(billitemV3.getAdjustnetamount()) ? billitemV3.getNetamount() : billitemV3.getAdjustnetamount();
        JSONObject amountJsonSource = null;
        try {
            // A parse failure leaves the source null, so every column then takes the else branch
            // below and the totals stay 0.
            amountJsonSource = JSON.parseObject(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray amountExtendKey = new JSONArray();
        JSONArray amountexpExtendKey = new JSONArray();
        Set<String> amountExtendKeySet = Sets.newHashSet();
        AtomicDouble sumAmount = new AtomicDouble(0.0);
        // Copied into an effectively final local so the lambda can read it.
        JSONObject amountJson = amountJsonSource;
        
        pageColType.colModel.forEach((colName) -> {
            if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
                String val = null;
                // A name without a dot leaves val null, and unless extendCols maps null the id
                // becomes the text "null".
                if (colName.contains(".")) {
                    Iterable<String> colNames = Splitter.on('.').split(colName);
                    int index = 0;
                    for (String name : colNames) {
                        if (index != 0) {
                            val = name;
                        }
                        index++;
                    }
                }
                String id = String.valueOf(pageColType.extendCols.get(val));
                valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                // The set keeps the key arrays free of duplicates when two columns resolve to the
                // same id; the cell values are simply overwritten.
                if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                    amountExtendKey.add("adjustnetamount_" + id);
                    amountExtendKeySet.add("adjustnetamount_" + id);
                    amountexpExtendKey.add("adjustnetamountexp_" + id);
                }
                // Empty or non-numeric cells are still written but add nothing to the total.
                if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                    double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                    sumAmount.set(tempValue);
                }
            } else {
                // In this class the method is reached only for pricetype 3 or 4, so this check
                // holds whenever execution gets here.
                Byte priceType = billitemV3.getPricetype();
                if (priceType.byteValue() == 3 || priceType.byteValue() == 4) {
                    String val = null;
                    if (colName.contains(".")) {
                        Iterable<String> colNames = Splitter.on('.').split(colName);
                        int index = 0;
                        for (String name : colNames) {
                            if (index != 0) {
                                val = name;
                            }
                            index++;
                        }
                    }
                    String id = String.valueOf(pageColType.extendCols.get(val));
                    //设置 费用项不报价
                    filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
                }
            }
        });
        
        // The plain total and the exp total get the same sum, formatted as AMOUNT.
        valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
        valueMap.put("adjustnetamountexp", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
        valueMap.put("amount_extend_key", amountExtendKey);
        valueMap.put("amountexp_extend_key", amountexpExtendKey);
    }
    
    /**
     * Spreads a user's amounts and the bill item's quantities over the extended columns whose
     * names contain the user column key. Amounts come from the detail's adjusted amount when there
     * is one; otherwise they come from the bill item, and then each column cell is set to null and
     * any quoted entry is 0. Quantity cells go into both the row map and the value map.
     */
    private void dealExtendColWithDetil(Map<String, Object> result, String key, Map<String, Object> valueMap, ColType pageColType, UserDetailRowData_v3 detail, BillItem_v3 billitemV3, double percent, AccuracyTool accuracy) {
        String amount = null;
        if (detail != null) {
            amount = detail.getAdjustnetamount();
        }
        boolean isDetailValue = true;
        Byte priceType = billitemV3.getPricetype();
        // A missing detail or a null adjusted amount switches to the bill item's adjusted amount,
        // or its net amount when the adjusted one is empty.
        if (amount == null) {
            isDetailValue = false;
            amount = StringUtils.isEmpty(billitemV3.getAdjustnetamount()) ? billitemV3.getNetamount() : billitemV3.getAdjustnetamount();
        }
        JSONObject amountJsonSource = null;
        try {
            // A parse failure is swallowed here, leaving amountJson null, so no amount column is
            // processed and the amount totals are 0.
            amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount), percent);
        } catch (Exception e) {
        }
        JSONObject qtyJson = JSON.parseObject(billitemV3.getQty());
        JSONArray qtyExtendKey = new JSONArray();
        AtomicDouble sumQty = new AtomicDouble(0.0);
        JSONArray amountExtendKey = new JSONArray();
        JSONArray amountexpExtendKey = new JSONArray();
        Set<String> amountExtendKeySet = Sets.newHashSet();
        AtomicDouble sumAmount = new AtomicDouble(0.0);
        JSONObject amountJson = amountJsonSource;
        boolean isDetailValueBoolean = isDetailValue;
        // 用于定义单项toquted
        List<Integer> quoted = Lists.newArrayList();
        pageColType.colModel.forEach((colName) -> {
            if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
                String val = null;
                if (colName.contains(".")) {
                    Iterable<String> colNames = Splitter.on('.').split(colName);
                    int index = 0;
                    for (String name : colNames) {
                        if (index != 0) {
                            val = name;
                        }
                        index++;
                    }
                }
                String id = String.valueOf(pageColType.extendCols.get(val));
                if (isDetailValueBoolean) {
                    valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                    valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                    // 单项 对其中不报的进行过滤
                    if (priceType != null && (priceType.byteValue() == 6 || isItem(billitemV3.getUnit(), priceType))) {
                        // A false result means the column is a private-rate expand column whose
                        // value was just copied in, so it counts as quoted; otherwise it counts
                        // only when the amount is non-empty, for example {"17":""} gives 0.
                        boolean noPrice = filterProvisionaAmountNoPrice(valueMap, "adjustnetamount_" + id, "adjustnetamount_");
                        if (!noPrice) {
                            quoted.add(1);
                        } else {
                            if (!StringUtils.isEmpty(amountJson.get(id))) {
                                quoted.add(1);
                            } else {
                                quoted.add(0);
                            }
                        }
                    }
                } else {
                    if (priceType != null && (priceType.byteValue() == 6 || isItem(billitemV3.getUnit(), priceType))) {
                        quoted.add(0);
                    }
                    valueMap.put("adjustnetamount_" + id, null);
                }
                if (!quoted.isEmpty()) {
                    valueMap.put("quoted", quoted);
                }
                if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                    amountExtendKey.add("adjustnetamount_" + id);
                    amountExtendKeySet.add("adjustnetamount_" + id);
                    amountexpExtendKey.add("adjustnetamountexp_" + id);
                }
                if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                    double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                    sumAmount.set(tempValue);
                }
            }
            // Quantity columns use the whole column name as the extendCols key, while amount
            // columns use only the part after the last dot.
            if (!(qtyJson == null || qtyJson.size() <= 0) && colName.toLowerCase().contains("qty")) {
                String id = String.valueOf(pageColType.extendCols.get(colName));
                result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                valueMap.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                qtyExtendKey.add("qty_" + id);
                if (DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))) {
                    double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id))), "QTYEXPAND");
                    sumQty.set(tempValue);
                }
            }
            // 过滤qty项
            if (colName.toLowerCase().contains("qty")) {
                filterProvisionaAmountNoPrice(valueMap, "qty_" + pageColType.extendCols.get(colName), "qty_");
            }
        });
        
        
        // Each quantity cell is formatted as QTYEXPAND but the total as QTY; when the quantity
        // JSON is null or empty the row's qty is set to null.
        if (!(qtyJson == null || qtyJson.size() <= 0)) {
            result.put("qty_extend_key", qtyExtendKey);
            result.put("qty", accuracy.formatNumber(Double.valueOf(sumQty.get()), "QTY"));
            valueMap.put("qty_extend_key", qtyExtendKey);
            valueMap.put("qty", accuracy.formatNumber(Double.valueOf(sumQty.get()), "QTY"));
        } else {
            result.put("qty", null);
        }
        
        valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
        valueMap.put("adjustnetamountexp", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
        valueMap.put("amount_extend_key", amountExtendKey);
        valueMap.put("amountexp_extend_key", amountexpExtendKey);
        
    }
    
    /**
     * Fills a non-pte user's value map for one bill item. The remark and label are set first; type
     * 9 rows then take the breakdown path; fixed-price rows (3 or 4) take values from the bill
     * item; any other row takes them from the user's detail and is skipped when there is none.
     * Later steps may force quoted to 1.
     */
    private void initDefaultUsers(String key, BillItem_v3 billitemV3, Map<String, Object> result, Map<String, Object> valueMap, boolean isExtend, ColType pageColType, Table<Integer, String, UserDetailRowData_v3> detailTreeTable, BaseBillPricecCalculationV3 tableData, double percent, AccuracyTool accuracy) {
        
        ContractorV3 userCol = tableData.userColumns;
        
        // The table is keyed by bill item id and user id, and a missing pair gives a null detail.
        UserDetailRowData_v3 detail = detailTreeTable.get(billitemV3.getBillitemid(), userCol.userId);
        Byte pricetype = billitemV3.getPricetype();
        Byte type = billitemV3.getType();
        // Starts as empty so a row without a detail still carries the rate key.
        valueMap.put("adjustnetrate", "");
        
        String remark = "";
        if (detail != null) {
            // The adjusted remark wins over the original one, and with no detail the remark stays
            // empty.
            remark = detail.getAdjustremark() != null ? detail.getAdjustremark() : detail.getRemark();
        }
        
        valueMap.put("remark", remark);
        valueMap.put("changeRemark", (changeRemark(billitemV3.getPricetype(), billitemV3.getType(), billitemV3.getItemType())));
        
        // The type is unboxed here, so a bill item must have a non-null type.
        if (type.byteValue() == 9) {
            //项描述
            if (detail != null && detail.itembreakdown != null) {
                dealBreakDownWithDetail(result, valueMap, detail, percent, accuracy);
            } else {
                if (billitemV3.itembreakdown != null) {
                    dealBreakDownWithPTE(result, valueMap, billitemV3, percent, accuracy);
                }
            }
        } else {
            if (pricetype.byteValue() == 3 || pricetype.byteValue() == 4) {
                // pte 固定费用项
                valueMap.put("expandcolumns", result.get("expandcolumns"));
                dealFixedPriceBillItem(valueMap, billitemV3, userCol);
                if (isExtend && pageColType.colModel != null) {
                    dealExtendColWithFixedPrice(valueMap, pageColType, billitemV3, accuracy);
                } else {
                    // A non-extended fixed-price row uses the adjusted amount or else the net
                    // amount, and shows "" when both are null.
                    String amount = billitemV3.getAdjustnetamount() == null ? billitemV3.getNetamount() : billitemV3.getAdjustnetamount();
                    valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(amount, "AMOUNT"));
                }
            } else {
                // Without a detail, a non-fixed row keeps only the remark, label and empty rate
                // set above.
                if (detail != null) {
                    dealNormalBillItem(valueMap, billitemV3, detail, userCol, pricetype, percent, accuracy);
                    // Set after dealNormalBillItem but before dealExtendColWithDetil, which needs
                    // it for its private-rate lookups.
                    valueMap.put("expandcolumns", result.get("expandcolumns"));
                    if (isExtend && pageColType.colModel != null) {
                        dealExtendColWithDetil(result, key, valueMap, pageColType, detail, billitemV3, percent, accuracy);
                    } else {
                        String amount = detail.getAdjustnetamount();
                        // The percent is applied before formatting, and the plain quantity goes
                        // into the row map rather than the value map.
                        valueMap.put("adjustnetamount", amount == null ? "" : accuracy.formatNumber(dealStringPercent(amount, percent), "AMOUNT"));
                        result.put("qty", accuracy.formatNumber(billitemV3.getQty(), "QTY"));
                    }
                    // 计算 item 单位
                    dealItemUnitQuoted(valueMap, isExtend, billitemV3, detail, pricetype);
                }
            }
            // For type 2 or 3 rows, quoted is forced to 1 when the inherited isNotUsedItem check
            // accepts the row.
            if (type == 2 || type == 3) {
                if (isNotUsedItem(result)) {
                    valueMap.put("quoted", 1);
                }
            }
            // A row map carrying billitemmode 1 is always marked quoted; the value must be an
            // Integer because it is cast.
            if (null != result.get("billitemmode") && 1 == ((Integer) result.get("billitemmode"))) {
                valueMap.put("quoted", 1);
            }
        }
    }
    
    /**
     * Fills the "pte" column from the bill item's own values. The rates use the adjusted value, or
     * the net value when that is null, formatted by the same pricetype and unit rules as user
     * rows. Extended rows spread quantity columns into the row map and processingData.qtyExtends,
     * and "pte" amount columns into the value map with their totals.
     */
    private void initPte(PageTreeData processingData, BillItem_v3 billitemV3, Map<String, Object> result, Map<String, Object> value, boolean isExtend, ColType pageColType, AccuracyTool accuracy) {
        
        // Type 9 rows with a breakdown get two separate full copies: one for the description and
        // one, formatted, for the adjusted breakdown.
        if (billitemV3.getType().byteValue() == 9 && billitemV3.itembreakdown != null) {
            result.put("description", copyBreakDown(billitemV3.itembreakdown, true));
            value.put("adjustbreakdown", Itembreakdown.formateBrakDownValue(copyBreakDown(billitemV3.itembreakdown, true), accuracy));
        }
        Map<String, Object> values = value;
        
        if (billitemV3.getPricetype().byteValue() == 7) {
            if (Objects.equal(billitemV3.getUnit(), "%")) {
                values.put("adjustnetrate", billitemV3.getAdjustnetrate() != null ? accuracy.formatNumber(billitemV3.getAdjustnetrate(), "PRIMERATE") : accuracy.formatNumber(billitemV3.getNetrate(), "PRIMERATE"));
            } else {
                values.put("adjustnetrate", billitemV3.getAdjustnetrate() != null ? accuracy.formatNumber(billitemV3.getAdjustnetrate(), "PRIMEAMOUNT") : accuracy.formatNumber(billitemV3.getNetrate(), "PRIMEAMOUNT"));
            }
        } else {
            values.put("adjustnetrate", billitemV3.getAdjustnetrate() != null ? accuracy.formatNumber(billitemV3.getAdjustnetrate(), "MARKUPRATE") : accuracy.formatNumber(billitemV3.getNetrate(), "MARKUPRATE"));
        }
        values.put("adjustnetrateexp", billitemV3.getAdjustnetrateexp() != null ? accuracy.formatNumber(billitemV3.getAdjustnetrateexp(), "MARKUPRATE") : accuracy.formatNumber(billitemV3.getNetrateexp(), "MARKUPRATE"));
        values.put("remark", billitemV3.getRemark());
        values.put("changeRemark", (changeRemark(billitemV3.getPricetype(), billitemV3.getType(), billitemV3.getItemType())));
        
        
        if (isExtend) {
            JSONObject qtyJson = JSON.parseObject(billitemV3.getQty());
            JSONArray qtyExtendKey = new JSONArray();
            JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billitemV3.getAdjustnetamount()) ? billitemV3.getNetamount() : billitemV3.getAdjustnetamount());
            JSONArray amountExtendKey = new JSONArray();
            JSONArray amountexpExtendKey = new JSONArray();
            Set<String> amountSet = Sets.newHashSet();
            AtomicDouble sumQty = new AtomicDouble(0.0);
            AtomicDouble sumAmount = new AtomicDouble(0.0);
            
            // Reset on each call so it holds only this row's quantity cells.
            processingData.qtyExtends = new HashMap<>();
            // With no extendCols or colModel, no column is processed and the totals below come out
            // as zero or empty.
            if (!(pageColType.extendCols == null || pageColType.colModel == null)) {
                
                pageColType.colModel.forEach((colName) -> {
                    if (!(qtyJson == null || qtyJson.size() <= 0) && colName.toLowerCase().contains("qty")) {
                        String id = String.valueOf(pageColType.extendCols.get(colName));
                        result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                        processingData.qtyExtends.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                        qtyExtendKey.add("qty_" + id);
                        if (DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))) {
                            double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id))), "QTYEXPAND");
                            sumQty.set(tempValue);
                        }
                    }
                    
                    // 过滤qty项
                    if (colName.toLowerCase().contains("qty")) {
                        // Applied to the row map rather than the value map, so a private-rate
                        // quantity value lands in the row itself, provided the row holds
                        // "expandcolumns".
                        filterProvisionaAmountNoPrice(result, "qty_" + pageColType.extendCols.get(colName), "qty_");
                    }
                    
                    
                    if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
                        String val = null;
                        if (colName.contains(".")) {
                            Iterable<String> colNames = Splitter.on('.').split(colName);
                            int index = 0;
                            for (String name : colNames) {
                                if (index != 0) {
                                    val = name;
                                }
                                index++;
                            }
                        }
                        String id = String.valueOf(pageColType.extendCols.get(val));
                        // data
                        values.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                        if (!amountSet.contains("adjustnetamount_" + id)) {
                            amountExtendKey.add("adjustnetamount_" + id);
                            amountexpExtendKey.add("adjustnetamountexp_" + id);
                            amountSet.add("adjustnetamount_" + id);
                        }
                        // Copied into the value map just before the filter, which reads
                        // private-rate columns from there.
                        values.put("expandcolumns", result.get("expandcolumns"));
                        boolean noPrice = filterProvisionaAmountNoPrice(values, "adjustnetamount_" + id, "adjustnetamount_");
                        // Only non-private, numeric cells add to the total. Here a private-rate
                        // column is left out, while dealExtendColWithFixedPrice adds every numeric
                        // cell.
                        if (DataUtil.isNumeric(String.valueOf(amountJson.get(id))) && noPrice) {
                            double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                            sumAmount.set(tempValue);
                        }
                    }
                });
                
                
            }
            
            // The quantity total is formatted as QTY, and it is set to null when the quantity JSON
            // is null or empty.
            if (!(qtyJson == null || qtyJson.size() <= 0)) {
                result.put("qty_extend_key", qtyExtendKey);
                result.put("qty", accuracy.formatNumber(Double.valueOf(sumQty.get()), "QTY"));
            } else {
                result.put("qty", null);
            }
            // A missing amount JSON gives an empty total and no key arrays, not a zero.
            if (amountJson != null) {
                values.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
                values.put("amount_extend_key", amountExtendKey);
                values.put("amountexp_extend_key", amountexpExtendKey);
            } else {
                values.put("adjustnetamount", "");
            }
        } else {
            result.put("qty", accuracy.formatNumber(billitemV3.getQty(), "QTY"));
            String adjustnetamount = billitemV3.getAdjustnetamount() == null ? billitemV3.getNetamount() : billitemV3.getAdjustnetamount();
            // The text "null" is treated as no amount and shown as empty.
            values.put("adjustnetamount", Objects.equal(adjustnetamount, "null") ? "" : accuracy.formatNumber(adjustnetamount, "AMOUNT"));
        }
    }
    
    
    /**
     * Writes extended amount cells, their totals and their key arrays only from the detail's
     * adjusted amount; when that is null nothing is written. An exception inside the try stops the
     * rest silently, leaving the cells already written but no totals or key arrays.
     */
    private void dealExtendColWithDetil(String key, Map<String, Object> valueMap, ColType pageColType, UserDetailRowData_v3 detail, double percent, AccuracyTool accuracy) {
        String amount = detail.getAdjustnetamount() == null ? detail.getAdjustnetamount() : detail.getAdjustnetamount();
        if (amount != null) {
            JSONObject amountJsonSource = null;
            try {
                amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount), percent);
                
                JSONArray amountExtendKey = new JSONArray();
                JSONArray amountexpExtendKey = new JSONArray();
                Set<String> amountExtendKeySet = Sets.newHashSet();
                AtomicDouble sumAmount = new AtomicDouble(0.0);
                JSONObject amountJson = amountJsonSource;
                pageColType.colModel.forEach((colName) -> {
                    if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
                        String val = null;
                        if (colName.contains(".")) {
                            Iterable<String> colNames = Splitter.on('.').split(colName);
                            int index = 0;
                            for (String name : colNames) {
                                if (index != 0) {
                                    val = name;
                                }
                                index++;
                            }
                        }
                        String id = String.valueOf(pageColType.extendCols.get(val));
                        valueMap.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                        valueMap.put("adjustnetamountexp_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                        if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                            amountExtendKey.add("adjustnetamount_" + id);
                            amountExtendKeySet.add("adjustnetamount_" + id);
                            amountexpExtendKey.add("adjustnetamountexp_" + id);
                        }
                        if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                            double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                            sumAmount.set(tempValue);
                        }
                    }
                });
                
                valueMap.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
                valueMap.put("adjustnetamountexp", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
                valueMap.put("amount_extend_key", amountExtendKey);
                valueMap.put("amountexp_extend_key", amountexpExtendKey);
            } catch (Exception e) {
            }
            
        }
        
    }
    
    
    /**
     * Copies the bill item's codes and types into the row map, marks the row extended when
     * extendCols is non-empty, and then fills the nested map under the user column's index. It
     * returns without touching the row when colModel or the bill item is null.
     */
    private void initDefaultEvaluationBaseData(PageTreeData processingData, Map<String, Object> result, BillItem_v3 billitemV3, Table<Integer, String, UserDetailRowData_v3> detailTreeTable, ColType pageColType, BaseBillPricecCalculationV3 tableData, AccuracyTool accuracy) {
        if (pageColType.colModel == null || billitemV3 == null) {
            return;
        }
        
        
        result.put("tradeCode", billitemV3.getTrade());
        result.put("elementCode", billitemV3.getElementcode());
        result.put("unit", billitemV3.getUnit());
        result.put("type", billitemV3.getType());
        result.put("pricetype", billitemV3.getPricetype());
        result.put("itemType", billitemV3.getItemType());
        
        boolean extend = false;
        if (!(pageColType.extendCols == null || pageColType.extendCols.size() <= 0)) {
            result.put("isExtend", true);
            extend = true;
        }
        boolean isExtend = extend;
        
        
        Map<String, Object> value = null;
        // Reuses a map already stored under this index, so repeated calls update it instead of
        // replacing it.
        if (result.containsKey(tableData.userColumns.index)) {
            value = (Map<String, Object>) result.get(tableData.userColumns.index);
        } else {
            value = Maps.newHashMap();
            result.put(tableData.userColumns.index, value);
        }
        
        // The "pte" column is filled from the bill item; any other index is filled from the user's
        // detail.
        if (tableData.userColumns.index.equals("pte")) {
            initPte(processingData, billitemV3, result, value, isExtend, pageColType, accuracy);
        } else {
            // No scaling is wanted here, and 0.0 is the value that turns off the percent step in
            // every helper.
            double percent = 0.0;
            initDefaultUsers(tableData.userColumns.index, billitemV3, result, value, isExtend, pageColType, detailTreeTable, tableData, percent, accuracy);
        }
    }
    
    /**
     * 克隆JsonDBObjects_v0.Itembreakdown集合
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        // Each copy gets its position in the new list, 0, 1, 2 and so on, through result.size();
        // the input list must not be null.
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }
    
    /**
     * Looks only at the last breakdown: with a formula its rate decides, and without one its
     * rateExpr decides. The flag is only ever set to true, so it can accumulate over several
     * calls; the list must not be empty and hasFormula must be a Boolean when it is present.
     */
    public void setBreakdownIsQuoted(List<Itembreakdown> beakdowns, AtomicBoolean isQuoted, Object hasFormula) {
        boolean formula = hasFormula != null && (Boolean) hasFormula;
        if (formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rate)) {
            isQuoted.set(true);
        } else if (!formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rateExpr)) {
            isQuoted.set(true);
        }
    }
    
    /**
     * Entry point for one row. Heading relations are linked first, then the base data is filled,
     * and the same rowData map is returned after being changed in place.
     */
    public Map<String, Object> changeBillitemToMapForDefaultTenderEvaluation(PageTreeData pageTreeData, BillItem_v3 billitemV3, ElementTree elementTree, ColType pageColType, BaseBillPricecCalculationV3 tableData, Table<Integer, String, UserDetailRowData_v3> detailTreeTable, AccuracyTool accuracy) {
        Map<String, Object> result = pageTreeData.rowData;
        contractorOthersServiceV3.headingOthersRelation(tableData, pageTreeData);
        initDefaultEvaluationBaseData(pageTreeData, result, billitemV3, detailTreeTable, pageColType, tableData, accuracy);
        
        return result;
    }
    
    /**
     * Returns "" for type 3 rows. Otherwise it maps the pricetype to its label and then replaces
     * the label entirely with "[Others]" for itemType 3 or 31; for example pricetype 3 with
     * itemType 31 gives "[Others]". The pricetype must be non-null because the switch unboxes it.
     */
    public String changeRemark(Byte pricetype, Byte type, int itemType) {
        String changeRemark = null;
        if (type != null && type.byteValue() == 3) {
            return "";
        }
        switch (pricetype) {
            case 1:
                changeRemark = "";
                break;
            case 2:
                changeRemark = "[Rate Only]";
                break;
            case 3:
                changeRemark = "[Fixed Amount]";
                break;
            case 4:
                changeRemark = "[Fixed Rate]";
                break;
            case 5:
                changeRemark = "[Empty Price]";
                break;
            case 6:
                changeRemark = "[Amount Only]";
                break;
            case 7:
                changeRemark = "[Prime Cost Sum]";
                break;
            default:
                changeRemark = "";
                break;
        }
        
        if (itemType == 3 || itemType == 31) {
            changeRemark = "[Others]";
        }
        return changeRemark;
    }
    
    /**
     * 获取选择记录数据
     *
     * @return
     */
    public Map<String, Object> getAdoptedMap() {
        // The default value map plus an "s" key set to null.
        Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }
    
    /**
     * Returns a new mutable map on each call, with the rate, amount and remark keys present but
     * null, so callers can fill it independently.
     */
    public Map<String, Object> defaultMap() {
        Map<String, Object> result = Maps.newHashMap();
        result.put("adjustnetrate", null);
        result.put("adjustnetamount", null);
        result.put("remark", null);
        return result;
    }
    
    /**
     * Returns the next letter label in spreadsheet-column style, carrying from the right: "AB"
     * gives "AC", "AZ" gives "BA", and "ZZ" gives "AAA". A null or empty input gives "A"; a
     * character other than 'Z' is raised to the next character code.
     */
    public String driver(String driver) {
        if (driver != null && driver.length() > 0) {
            
            char[] charArray = driver.toCharArray();
            AtomicInteger z = new AtomicInteger(0);
            for (int i = charArray.length - 1; i > -1; i--) {
                if (charArray[i] == ('Z')) {
                    // z counts the trailing 'Z's turned into 'A', and it is non-zero while a carry
                    // is still pending, so only the last character or a carried position changes.
                    if ((z.intValue() > 0) || i == charArray.length - 1) {
                        charArray[i] = 'A';
                        z.set(z.incrementAndGet());
                    }
                } else {
                    if ((z.intValue() > 0) || i == charArray.length - 1) {
                        AtomicInteger atomic = new AtomicInteger(charArray[i]);
                        charArray[i] = (char) atomic.incrementAndGet();
                        z.set(0);
                    }
                }
            }
            // A carry out of the first character needs a new leading letter.
            if (z.intValue() > 0) {
                return "A" + String.valueOf(charArray);
            }
            return String.valueOf(charArray);
        }
        return "A";
    }
    
    /**
     * Walks the tree depth-first and sets isAddendum on each node whose id is in flags; nodes not
     * in the set keep their current flag.
     */
    public void elementTreeLoop(ElementTree elementTree, Set<Integer> flags) {
        if (flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && !elementTree.children.isEmpty()) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }
    
    
    /**
     * 将子行 adjustnetrate 合计到父行
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, String firstKey, String secKey, boolean finalIdIsExist, AccuracyTool accuracy) {
        // Adds a child's rate into the parent's nested cell. When finalIdIsExist is false the
        // parent cell is cleared to "" first, so it ends up holding only this child's value; for
        // example a parent "1.5" with child "2" gives 3.5 formatted as MARKUPRATE. Both rows must
        // hold a map under firstKey.
        if (!finalIdIsExist) {
            ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, "");
        }
        Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0.0;
            if (DataUtil.isNumeric(adjustnetrate)) {
                value1 = Double.valueOf(String.valueOf(adjustnetrate));
            }
            // A zero or non-numeric child leaves the parent cell unchanged, which after a clear
            // means it stays "".
            if (value1 != 0.0) {
                double value2 = 0.0;
                if (DataUtil.isNumeric(pAdjustnetrate)) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "MARKUPRATE"));
            }
        }
    }
    
    /**
     * 将子行 adjustnetrate 合计到父行
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData, String firstKey, String secKey, AccuracyTool accuracy) {
        // Like the version above but without clearing. Here any non-empty parent value is parsed
        // directly, so a non-numeric parent value makes Double.valueOf throw.
        Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0.0;
            try {
                if (DataUtil.isNumeric(adjustnetrate)) {
                    value1 = Double.valueOf(String.valueOf(adjustnetrate));
                }
            } catch (Exception e) {
            }
            
            
            if (value1 != 0.0) {
                double value2 = 0.0;
                if (pAdjustnetrate != null && !String.valueOf(pAdjustnetrate).equals("")) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "MARKUPRATE"));
            }
        }
    }
    
    /**
     * Adds a child's amount into its parent, looking in nested maps under firstKey or, when
     * firstKey is null, at the top level. When the child's rate and its top-level qty are both
     * numeric, the child amount is first recomputed as rate times qty and stored: rate 12.5 and
     * qty 4 give 50, and a parent holding "100" becomes 150.
     */
    public void sumAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String firstKey, String secKey) {
        Object pamount = null;
        Object amount = null;
        Object adjustnetrate = null;
        Object qty = rowData.get("qty");
        if (firstKey != null) {
            pamount = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
            amount = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get("adjustnetrate");
        } else {
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get("adjustnetrate");
        }
        double value1 = 0.0;
        double value2 = 0.0;
        if (amount != null) {
            // A literal "null" text in the child is replaced by "" in the child map.
            if (Objects.equal(amount, "null")) {
                amount = "";
                if (firstKey != null) {
                    amount = ((Map<String, Object>) rowData.get(firstKey)).put(secKey, amount);
                } else {
                    amount = rowData.put(secKey, amount);
                }
            }
        }
        if (DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }
        
        if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                if (firstKey != null) {
                    ((Map<String, Object>) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                } else {
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        
        // A zero child amount leaves the parent unchanged.
        if (value1 != 0.0) {
            
            
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (firstKey != null) {
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            } else {
                pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }
    
    /**
     * 金额合计（投标）
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumTenderAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String secKey, boolean isExtend) {
        
        // Adds a child row's total and, for extended rows, each of its extended cells into the
        // parent. A parent cell "10" plus a child cell "2.5" gives 12.5, and a cell that sums to
        // zero is stored as "".
        Object pamount = pRowData.get(secKey);
        
        Object amount = rowData.get(secKey);
        JSONArray amountJSONArray;
        double value1 = 0.0;
        double value2 = 0.0;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        // The parent takes the child's key list whole, so the key list of the last child that had
        // one decides which extended keys are summed.
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        
        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A zero or non-numeric child total skips everything, including the extended cells.
        if (value1 != 0.0) {
            if (isExtend) {
                // find  pAmountKeySet
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
        }
    }
    
    
    /**
     * 金额合计（评标）
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumEvaluationTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationAccuracyServiceV3.AccuracyTool accuracy, String secKey, boolean isExtend) {
        
        // Same rollup as the plain evaluation sum without extended cells. The exp key list is
        // copied only when the parent has none, and when the parent has a showDataId the total is
        // also written under secKey plus "_" plus that id, for example "adjustnetamount_7".
        Object pamount = pRowData.get(secKey);
        
        Object amount = rowData.get(secKey);
        JSONArray amountJSONArray;
        double value1 = 0.0;
        double value2 = 0.0;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
            if (!pRowData.containsKey("amountexp_extend_key")) {
                pRowData.put("amountexp_extend_key", amountexpJSONArray);
            }
        }
        
        
        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0.0) {
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
        }
    }
    
    
    /**
     * 金额合计（投标）
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumTenderTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String secKey, boolean isExtend) {
        // Tender counterpart of the method above: the same total and showDataId cell, without the
        // exp key list.
        Object pamount = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        JSONArray amountJSONArray;
        double value1 = 0.0;
        double value2 = 0.0;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0.0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
        }
    }
    
    /**
     * 计算表格值
     * 投标 金额
     *
     * @param linkFinalTownHouseSumRowData
     * @param linkQtyTreeDataRowData
     * @param pRowData
     * @param pageTreeData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumTenderAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData, Map<String, Object> linkQtyTreeDataRowData, Map<String, Object> pRowData, AtomicReference<PageTreeData> pageTreeData, AccuracyTool accuracy, String secKey, boolean isExtend) {
        // Multiplies a child's amounts by the linked quantity row and adds them into the parent.
        // The reference is replaced by a deep copy that receives the products, while the original
        // row map is only read. For example amount 20 and qty 3 give 60, which is written to the
        // copy and added to the parent.
        Map<String, Object> rowData = pageTreeData.get().rowData;
        
        
        // A fastjson round trip produces an independent copy, and callers see it through the
        // AtomicReference.
        PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), PageTreeData.class);
        pageTreeData.set(newPageTreeData);
        
        
        Object pamount = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        // The quantity is read from the linked row under the same key as the amount.
        Object qty = linkQtyTreeDataRowData.get(secKey);
        JSONArray amountJSONArray;
        
        double value2 = 0.0;
        double value3 = 0.0;
        double value1 = 0.0;
        double value4 = 0.0;
        
        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            // 一级
            try {
                // A plain multiplication with no AccuracyTool rounding, used only to decide
                // whether anything needs summing.
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        
        
        // A zero product, from a missing or non-numeric amount or quantity, skips all summing.
        if (value4 != 0.0) {
            if (isExtend) {
                // 二级
                // find  pAmountKeySet
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        
                        try {
                            // 二级
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            value1 = accuracy.sum(value1, sumWithQty, "AMOUNT");
                            newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));
                            // 三级
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // 二级
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount)) && qty != null && DataUtil.isNumeric(String.valueOf(qty))) {
                    try {
                        value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 三级
            if (pamount != null && !Objects.equal(pamount, "") && !Objects.equal(pamount, "null")) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            // The copy's total is value1: the sum of the cell products for extended rows, or the
            // single product otherwise.
            newPageTreeData.rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
            if (isExtend) {
                // For extended rows the parent total becomes the sum of its updated cells, for
                // example cells 100 and 50 give 150, instead of the old total plus the child.
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");
            }
            pRowData.put(secKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            // 合计
            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                // The linked final-sum row receives the same parent total under secKey plus "_"
                // plus its showDataId.
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }
    
    /**
     * 计算表格值
     * 评标 金额
     *
     * @param linkFinalTownHouseSumRowData
     * @param linkQtyTreeDataRowData
     * @param pRowData
     * @param pageTreeData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumEvaluationAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData, Map<String, Object> linkQtyTreeDataRowData, Map<String, Object> pRowData, AtomicReference<PageTreeData> pageTreeData, AccuracyTool accuracy, String secKey, boolean isExtend, String index) {
        // Evaluation counterpart of the tender version above. It reads the child from the nested
        // map under index and writes the products into the same nested map of the copy. A cell
        // quantity is taken whenever it is non-null, so a non-numeric one throws inside the try
        // and that key is skipped silently.
        Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(index);
        Object pamount = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        Object qty = linkQtyTreeDataRowData.get(secKey);
        JSONArray amountJSONArray;
        // The copy is taken after the values are read from the original, so the reads see
        // unchanged data.
        PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), PageTreeData.class);
        pageTreeData.set(newPageTreeData);
        
        
        double value1 = 0.0;
        double value2 = 0.0;
        double value3 = 0.0;
        double value4 = 0.0;
        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            // 一级
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (value4 != 0.0) {
            if (isExtend) {
                // 二级
                // find  pAmountKeySet
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        if (linkQtyTreeDataRowData.get(amountKey) != null) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        
                        try {
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));
                            // 二级
                            value1 = accuracy.sum(sumWithQty, value1, "AMOUNT");
                            // 三级
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // 二级
                if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
                    try {
                        // The non-extended product goes through accuracy.mul here, unlike the
                        // tender version.
                        value1 = accuracy.mul(String.valueOf(amount), String.valueOf(qty), "AMOUNT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // 三级
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(secKey, value1);
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");
            }
            pRowData.put(secKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            // 合计
            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }
    
    /**
     * 金额合计（评标）
     *
     * @param pRowData
     * @param rowData
     * @param accuracy
     * @param secKey
     * @param isExtend
     */
    public void sumEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String secKey, boolean isExtend) {
        // Adds a child's total, and for extended rows each extended cell, into the parent. The exp
        // key list is copied only when the parent has none, while the amount key list is taken
        // from any child that has one.
        JSONArray amountJSONArray;
        
        Object pamount = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        double value1 = 0.0;
        double value2 = 0.0;
        
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        
        JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
            if (!pRowData.containsKey("amountexp_extend_key")) {
                pRowData.put("amountexp_extend_key", amountexpJSONArray);
            }
        }
        
        
        if ((amount != null) && DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0.0) {
            if (isExtend) {
                // find  pAmountKeySet
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if (pRowData.get(amountKey) != null && DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (rowData.get(amountKey) != null && DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                        } catch (Exception e) {
                        }
                    }
                }
            }
            
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
        }
    }
    
    /**
     * Rolls a child's extended cells into a summary parent. The parent adopts the child's key list
     * only when it has none. Without collection amounts, every "adjustnetamount_" key is first
     * removed from the parent, so the parent then holds this child's values alone; with them, each
     * cell becomes parent plus child, and a zero is stored as "".
     */
    public void sumTenderSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String secKey, List<FinalSummaryTemp> finalSummaryTemps, boolean isHaveCollectionAmount) {
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0.0;
        if (amountJSONArray != null) {
            // A row is never added into itself, although the key list above has already been
            // handled by then.
            if (pRowData == rowData) return;
            
            if (!isHaveCollectionAmount) {
                // Iterates over a copy of the key set so removing entries does not break the
                // iteration.
                Lists.newArrayList(pRowData.keySet()).forEach((key) -> {
                    if (key.contains("adjustnetamount_")) {
                        pRowData.remove(key);
                    }
                });
            }
            
            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                
                Object amountExtend = pRowData.get(amountKey);
                Object pAmountExtend = rowData.get(amountKey);
                if (!DataUtil.isNumeric(pAmountExtend)) {
                    pAmountExtend = "0";
                }
                if (!DataUtil.isNumeric(amountExtend)) {
                    amountExtend = "0";
                }
                try {
                    value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                    pRowData.put(amountKey, value == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));
                } catch (Exception e) {
                }
            }
        }
    }
    
    
    /**
     * Same rollup as the tender summary version above, applied to evaluation rows.
     */
    public void sumEvaluationFinalSummaryCollectionAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, AccuracyTool accuracy, String secKey, List<FinalSummaryTemp> finalSummaryTemps, String userIndex, boolean isHaveCollectionAmount) {
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0.0;
        if (amountJSONArray != null) {
            if (pRowData == rowData) return;
            
            if (!isHaveCollectionAmount) {
                Lists.newArrayList(pRowData.keySet()).forEach((key) -> {
                    if (key.contains("adjustnetamount_")) {
                        pRowData.remove(key);
                    }
                });
            }
            for (int i = 0; i < amountJSONArray.size(); i++) {
                String amountKey = (String) amountJSONArray.get(i);
                
                Object amountExtend = pRowData.get(amountKey);
                Object pAmountExtend = rowData.get(amountKey);
                if (!DataUtil.isNumeric(pAmountExtend)) {
                    pAmountExtend = "0";
                }
                if (!DataUtil.isNumeric(amountExtend)) {
                    amountExtend = "0";
                }
                try {
                    value = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                    pRowData.put(amountKey, value == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * For extended rows, removes each cell listed in the row's amount key list but leaves secKey
     * and the list itself; otherwise removes only secKey.
     */
    public void removeEvaluationAdjustamount(Map<String, Object> rowData, String secKey, boolean isExtend) {
        if (isExtend) {
            JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    String amountKey = (String) amountJSONArray.get(i);
                    rowData.remove(amountKey);
                }
            }
        } else {
            rowData.remove(secKey);
        }
    }
    
    /**
     * Parses colNames as a JSON object and reads the value under key. Non-empty text that is not a
     * number, such as {"8":"Included"} for key "8", is copied into result as "adjustnetamount_8"
     * and gives true; numbers and empty values give false.
     */
    public boolean filterEvalAmountNoPrice(Map<String, Object> result, String key, String colNames) {
        JSONObject amountJsonSource = JSON.parseObject(colNames);
        String colV = String.valueOf(amountJsonSource.get(key));
        if (!DataUtil.isNumeric(colV) && !"".equals(colV)) {
            result.put("adjustnetamount_" + key, colV);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 过滤无价项
     *
     * @param rowData
     * @param amountKey
     * @return
     */
    public boolean filterAmountNoPrice(Map<String, Object> rowData, String amountKey) {
        // Returns false only for non-empty text that is not a number, so numeric and empty cells
        // count as priced.
        if (!DataUtil.isNumeric(String.valueOf(rowData.get(amountKey))) && !"".equals(String.valueOf(rowData.get(amountKey)))) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * 费用项过滤无价项
     *
     * @param result
     * @param key
     * @param colName
     * @return
     */
    public boolean filterProvisionaAmountNoPrice(Map<String, Object> result, String key, String colName) {
        // Scans the row's "expandcolumns" for an entry whose prefix plus expandcolumnid equals key
        // and whose privateRateType is set. For example prefix "adjustnetamount_", id "12" and key
        // "adjustnetamount_12" match. On a match the entry's value is copied into result[key] and
        // false is returned; with no match, or no array, it returns true.
        JSONArray amountJSONArray = (JSONArray) result.get("expandcolumns");
        if (null != amountJSONArray) {
            for (Object expandcolumn : amountJSONArray) {
                if (expandcolumn != null) {
                    JSONObject obj = (JSONObject) expandcolumn;
                    String amountKey = colName + obj.getString("expandcolumnid");
                    if (null != obj.get("privateRateType") && amountKey.equals(key)) {
                        result.put(amountKey, obj.getString("value"));
                        return false;
                    }
                    
                }
            }
        }
        return true;
    }
    
    /**
     * 单项合计承包人计算列（投标）
     *
     * @param linkpaData
     * @param pRowData
     * @param rowData
     * @param secKey
     * @param accuracy
     * @param isExtend
     */
    public void sumTenderpaBase(PageTreeData linkpaData, Map<String, Object> pRowData, Map<String, Object> rowData, String secKey, AccuracyTool accuracy, boolean isExtend) {
        // Computes a row's amounts as its rate times the linked pa row's amounts; the parent only
        // receives the key list, and only when it has none. For extended rows with a numeric rate
        // each non-private cell is multiplied, and otherwise secKey is rate times the pa total:
        // rate 0.1 and pa 5000 give 500.
        Object adjustnetrate = rowData.get("adjustnetrate");
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
            if (!pRowData.containsKey("amount_extend_key")) {
                pRowData.put("amount_extend_key", amountJSONArray);
            }
        }
        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            if (linkpaData != null) {
                String sum = "0";
                // 找出rowData展开列
                amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object paAmount = linkpaData.rowData.get(amountKey);
                        if (DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                            try {
                                double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                                rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The running sum is rounded after each addition and secKey is
                            // rewritten every time, so it ends as the total of the non-private
                            // cells.
                            sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                            rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                        }
                    }
                }
            }
        } else {
            // Without a linked pa row the base is 0, so the product is 0.
            Object paAmount = 0;
            if (linkpaData != null) {
                paAmount = linkpaData.rowData.get("adjustnetamount");
            }
            if (DataUtil.isNumeric(paAmount) && DataUtil.isNumeric(adjustnetrate)) {
                try {
                    double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * pa 项合计（评标）
     *
     * @param pRowData
     * @param rowData
     * @param paRowData
     * @param secKey
     * @param accuracy
     * @param isExtend
     */
    public void sumEvaluationPABase(Map<String, Object> pRowData, Map<String, Object> rowData, Map<String, Object> paRowData, String secKey, AccuracyTool accuracy, boolean isExtend) {
        // Evaluation counterpart of sumTenderpaBase that takes the pa row map directly, which must
        // be non-null. It also copies the exp key list, skips a private-rate secKey in the
        // non-extended case, and treats a missing pa total as 0.
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0.0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
            if (!pRowData.containsKey("amount_extend_key")) {
                pRowData.put("amount_extend_key", amountJSONArray);
            }
        }
        JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
            if (!pRowData.containsKey("amountexp_extend_key")) {
                pRowData.put("amountexp_extend_key", amountexpJSONArray);
            }
        }
        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            String sum = "0";
            // 找出rowData展开列
            amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    String amountKey = (String) amountJSONArray.get(i);
                    Object paAmount = paRowData.get(amountKey);
                    if (DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                        try {
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                            rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                        rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                    }
                }
            }
        } else {
            Object adjustnetamount = paRowData.get("adjustnetamount");
            if (adjustnetamount == null) {
                adjustnetamount = 0;
            }
            if (DataUtil.isNumeric(adjustnetamount) && DataUtil.isNumeric(adjustnetrate) && filterProvisionaAmountNoPrice(rowData, secKey, "adjustnetamount_")) {
                try {
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(adjustnetamount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // 投标模板置为-
    public void sumTenderFinalSummaryPreamble(Map<String, Object> rowData, String secKey, List<FinalSummaryTemp> finalSummaryTemps) {
        // Puts "-" in secKey plus "_" plus each expand column id of the row: with secKey
        // "adjustnetamount" and ids 3 and 4, both "adjustnetamount_3" and "adjustnetamount_4"
        // become "-". The row must hold "expandcolumns", because no null check is made here.
        JSONArray amountJSONArray = (JSONArray) rowData.get("expandcolumns");
        JSONArray allAmount = new JSONArray();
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
    
    // 评标模板置为-
    public void sumEvalFinalSummaryPreamble(PageTreeData pageTreeData, Map<String, Object> rowData, String secKey) {
        // Reads the expand columns from the page tree's row but writes the "-" cells into the
        // given rowData; with no array nothing is written.
        JSONArray amountJSONArray = (JSONArray) pageTreeData.rowData.get("expandcolumns");
        JSONArray allAmount = new JSONArray();
        if (amountJSONArray != null) {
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
     * 按单价与数量计算金额（评标）
     *
     * @param fixedPriceData
     * @param pRowData
     * @param rowData
     * @param qtyRowData
     * @param accuracy
     * @param secKey
     * @param isExtend
     * @param qty
     * @param qtyJSONArray
     * @param pricetype
     */
    public void sumEvaluationAdjustamountBase(Map<String, Object> fixedPriceData, Map<String, Object> pRowData, Map<String, Object> rowData, Map<String, Object> qtyRowData, AccuracyTool accuracy, String secKey, boolean isExtend, Object qty, JSONArray qtyJSONArray, Byte pricetype, Integer isSubItem) {
        // For non-fixed rows with a numeric qty and rate, computes amounts as rate times quantity.
        // For a fixed-price top-level row, adds its amount into fixedPriceData instead. For
        // example rate 10 with quantity cells 2 and 3 gives amount cells 20 and 30 and a secKey of
        // "50".
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0.0;
        String sum = "0";
        JSONArray amountJSONArray;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0) {
            if (!pRowData.containsKey("amount_extend_key")) {
                pRowData.put("amount_extend_key", amountJSONArray);
            }
        }
        JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0) {
            if (!pRowData.containsKey("amountexp_extend_key")) {
                pRowData.put("amountexp_extend_key", amountexpJSONArray);
            }
        }
        // A null pricetype skips this block, but the fixed-price check below unboxes pricetype
        // whenever isSubItem is null, so pricetype must then be non-null.
        if (pricetype != null && pricetype.byteValue() != 3 && pricetype.byteValue() != 4 && DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                if (isExtend) {
                    // 找出rowData展开列
                    amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                    if (qtyJSONArray != null) {
                        for (int i = 0; i < qtyJSONArray.size(); i++) {
                            String qtyKey = (String) qtyJSONArray.get(i);
                            if (DataUtil.isNumeric(String.valueOf(qtyRowData.get(qtyKey)))) {
                                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qtyRowData.get(qtyKey)), "AMOUNT");
                                // Quantity keys and amount keys are paired by position, so both
                                // lists must be in the same column order; a quantity key with no
                                // amount key at its position is skipped.
                                if (amountJSONArray != null && amountJSONArray.size() > i) {
                                    String amountKey = (String) amountJSONArray.get(i);
                                    if (filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                                        rowData.put(amountKey, value1 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                                        if (!StringUtils.isEmpty(rowData.get(amountKey))) {
                                            sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // When every cell is private, empty or zero the sum stays "0", and the total falls
                // back to rate times the whole quantity.
                if (isExtend && !Objects.equal(sum, "0")) {
                    rowData.put(secKey, sum);
                } else {
                    if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
                        value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                        rowData.put(secKey, value1 == 0.0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        // A fixed-price row that is not a sub item adds its own amount into fixedPriceData; for
        // example 200 already there plus a row amount of 50 gives 250, and a zero or non-numeric
        // row amount adds nothing.
        if (isSubItem == null && (pricetype.byteValue() == 3 || pricetype.byteValue() == 4)) {
            // fixed  分项合计
            Object pamount = fixedPriceData.get(secKey);
            Object amount = rowData.get(secKey);
            value1 = 0.0;
            double value2 = 0.;
            if (DataUtil.isNumeric(amount)) {
                try {
                    value1 = Double.valueOf(String.valueOf(amount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (value1 != 0.0) {
                if (DataUtil.isNumeric(pamount)) {
                    try {
                        value2 = Double.valueOf(String.valueOf(pamount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    value2 = 0.0;
                }
                value2 = accuracy.sum(value1, value2, "AMOUNT");
                fixedPriceData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }
    
    
}

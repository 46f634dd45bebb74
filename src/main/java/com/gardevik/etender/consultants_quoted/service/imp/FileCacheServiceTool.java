/*
 * Loads a subproject's bill items, the current user's quote details and addendum id lists, and
 * turns each bill item into a row map for a tender quote table, recording in the table data
 * whether the row counts as priced. The caller passes in lists, sets and maps, which the methods
 * fill or rewrite in place. For example, loadData fills the bill item list and id sets,
 * billItemListToMap indexes the list and translates ids, and mergDetailToBillitem reads that index
 * to overlay quoted values. The sum methods then roll child row amounts into parent rows,
 * including per-column amounts whose keys are listed under "amount_extend_key". All number
 * formatting and arithmetic go through a caller-supplied AccuracyTool and a category string such
 * as "AMOUNT".
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.dao.BillItemLogMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.BillItemLog;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.BillItemQuotedInfo;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
 * Registered as a Spring bean under an explicit name. All instance fields are final and set once
 * by the constructor, so per-call data travels only through parameters and the collections callers
 * pass in.
 */
@Service("consultants_quoted_FileCacheServiceTool")
public class FileCacheServiceTool {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final StorageService storageService;
    private final SubprojectMapper subprojectMapper;
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final TenderTreeIndexService tenderTreeIndexService;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Quoted_Element4tbqMapper elementMapper;
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;
    private final BillItemLogMapper billItemLogMapper;

    /**
     * The pattern always prints two decimals and no grouping, so 5 becomes "5.00" and 1234.5
     * becomes "1234.50". Because the integer part uses only '#', a value below one has no leading
     * digit: 0.5 becomes ".50". DecimalFormat is not thread-safe, so the static formatTwo method
     * locks on this instance.
     */
    private static final DecimalFormat formatTwo = new DecimalFormat("##################.00");

    /**
     * Column name looked up in a page's colModel. When the column is absent, bill items with price
     * type 1, 2 or 7 are counted as quoted, because no markup rate can be entered for them.
     */
    private static final String MARKUPRATE = "markuprate";

    public FileCacheServiceTool(SubprojectMapper subprojectMapper,
                                Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
                                Supplier_SubprojectMapper supplierSubprojectMapper,
                                StorageService storageService,
                                Quoted_Billitem4tbqMapper billitemMapper,
                                SecurityService securityService,
                                Project_QueryMapper projectMapper, SubprojectAddendumMapper subprojectAddendumMapper, Quoted_Element4tbqMapper elementMapper, TenderTreeIndexService tenderTreeIndexService, BillItemLogMapper billItemLogMapper) {
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.storageService = storageService;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.elementMapper = elementMapper;
        this.tenderTreeIndexService = tenderTreeIndexService;
        this.billItemLogMapper = billItemLogMapper;
    }


    /**
     * Deletes the element tree, table data and zip files recorded in the cache entry. A null entry
     * does nothing, and an IOException from any of the three deletions stops the remaining ones.
     */
    public void removeFileCache(FileCache fileCache) throws IOException {
        if(fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    /**
     * Resolves the path under the "file-cache-dir" storage location and deletes the file only when
     * the resource, its File and the file on disk all exist. A missing file is skipped without
     * error.
     */
    private void removeFile(String filePath) throws IOException {
        Resource resource = storageService.loadIndexFile(filePath, "file-cache-dir");
        if(resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    public TenderProjectFilePageIndex findPDFRenderInfo(int projectId) throws IOException {
        return tenderTreeIndexService.findPDFRenderInfo(projectId);
    }

    /**
     * Fills caller-owned collections rather than returning a result. It appends the subproject's
     * bill items and the current user's details, adds addendum ids to the three sets, and then
     * rewrites deleteElementIds. A current user must be logged in, because its id is read without
     * a null check.
     */
    public void loadData(String tbqProjectGUID
            ,Subproject subProject
            ,List<Quoted_Billitem4tbq> billitems
            ,List<Quoted_Detail4tbq> details
            ,Set<Integer> billItemChangeIds
            ,Set<Integer> deleteElementIds
            ,Set<Integer> deleteBillItemIds) {
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();
        User user = securityService.getCurrentUser();
        subProjectIDs.add(subProjectID);
        List<Quoted_Billitem4tbq> bis = loadBillItems(subProjectIDs);
        List<Quoted_Detail4tbq> des = loadDetails(subProjectIDs, user.getUserid());
        // Either mapper result may be null; in that case the caller's list is left as it was.
        if (bis != null) {
            billitems.addAll(bis);
        }
        if (des != null) {
            details.addAll(des);
        }

        // Type 1 selects which addendum record is read. The sets are added to and never cleared
        // here, so ids already in them are kept.
        loadSubprojectAddendum(tbqProjectGUID,subProjectID,subProject.getTbqsubprojectid()
                ,securityService.getCurrentUser().getUserid()
                ,1
                ,billItemChangeIds
                ,deleteElementIds
                ,deleteBillItemIds);

        // The element lookup runs only when the addendum listed element ids to delete. The ids it
        // returns replace the set's contents.
        if(deleteElementIds.size() > 0) {
            List<Integer> ids = loadElement(subProjectID,Lists.newArrayList(deleteElementIds.iterator()));
            // The set is cleared before the lookup result is added, so the original ids do not
            // stay mixed with the looked-up ids.
            deleteElementIds.clear();
            deleteElementIds.addAll(ids);
        }
    }

    /**
     * Returns true only when the row's "sn" value has the form "<userId>:..." and that user id is
     * not a key of tableData.userIdMap. For example, "u7:12" gives user "u7". A row without "sn",
     * or an "sn" without a colon, is kept. The "sn" value must be a String, because it is cast.
     */
    public boolean isRemoveOthers(TenderProjectPageIndex.PageTreeData pageTreeData,FileCache.TenderTableData tableData) {
        boolean isRemove = false;
        if(pageTreeData.rowData.containsKey("sn")) {
            String snStr = (String) pageTreeData.rowData.get("sn");
            if(snStr.contains(":")) {
                String userId = snStr.split(":")[0];
                if(!tableData.userIdMap.containsKey(userId)) {
                    isRemove = true;
                }
            }
        }
        return isRemove;
    }

    /**
     * Indexes the bill items by billitemid into billitemMap and blanks some quoted fields. It also
     * rewrites deleteBillItemIds in place, replacing each tbq bill item id with the matching local
     * billitemid. For example, if the set holds 501 and the item with tbq id 501 has id 12, the
     * set ends up holding 12. Type and, outside evaluation, price type must be non-null, because
     * they are unboxed.
     */
    public void billItemListToMap(Subproject subProject,Map<Integer,Quoted_Billitem4tbq> billitemMap,List<Quoted_Billitem4tbq> billitems, Set<Integer> deleteBillItemIds, Table<Integer,String,List<Quoted_Billitem4tbq>> billItemOthersTable, boolean isEvaluation) {
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {
                // Outside evaluation, the adjusted rate, amount and rate expression are cleared
                // for every price type except 3 and 4, which changeRemark labels Fixed Amount and
                // Fixed Rate. The other types then show adjusted values only if a detail is merged
                // afterwards.
                if (!isEvaluation && billitem.getPricetype().byteValue() != 4 && billitem.getPricetype().byteValue() != 3) {
                    billitem.setAdjustnetrate("");
                    billitem.setAdjustnetamount("");
                    billitem.setAdjustnetrateexp(null);
                }

                // For type 9 items that have a parsable extend string, the percentage and rate
                // expressions of every breakdown entry are blanked.
                if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    extendObject.itembreakdown.forEach(item -> {item.percentageExpr = "";item.rateExpr = "";});
                }
                billitemMap.put(billitem.getBillitemid(), billitem);
                // The tbq id is removed before the local id is added, so the set keeps one entry
                // per item.
                if(deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }

    /**
     * Issues one update per subproject of the project, each with a single-element id list and the
     * current user's email. An update failure partway leaves the earlier subprojects already
     * updated.
     */
    public void updateSupplierReceivedTime(int projectID) {
        String email = securityService.getCurrentUser().getEmail();
        List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(projectID);
        subProjectIDs.forEach(id -> {
            List<Integer> sid = Lists.newArrayList();
            sid.add(id);
            HashMap<String, Object> selectCondition = Maps.newHashMap();
            selectCondition.put("subProjectIDs", sid);
            selectCondition.put("email", email);
            supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
        });
    }

    public List<Quoted_Billitem4tbq> loadBillItems(List<Integer> subprojectIds) {
        return billitemMapper.loadBillItemsBySubprojectIds(subprojectIds);
    }

    /**
     * Groups the user's undeleted logs by pageId. Within each page, logs keep the order in which
     * the mapper returned them. A null result gives an empty map, never null.
     */
    public Map<Integer, List<BillItemLog>> findBySubProjectIdAndUserIdWithUnDeleted(int subProjectId, String userId) {
        List<BillItemLog> list = billItemLogMapper.findBySubProjectIdAndUserIdWithUnDeleted(subProjectId, userId);
        Map<Integer, List<BillItemLog>> map = Maps.newHashMap();
        if(list != null) {
            list.forEach(log -> {
                List<BillItemLog> logs = map.get(log.pageId);
                if(logs == null) {
                    logs = Lists.newArrayList();
                    map.put(log.pageId,logs);
                }
                logs.add(log);
            });
        }
        return map;
    }

    public List<Quoted_Detail4tbq> loadDetails(List<Integer> subprojectIds, String userId) {
        return quotedDetail4tbqMapper.loadQuoteDetailsByUserId(subprojectIds, userId);
    }

    private List<Integer> loadElement(int subprojectid, List<Integer> ids) {
        return elementMapper.loadElementIdByTbqiIds(subprojectid, ids);
    }

    /**
     * Numeric input, checked on its String form, is parsed as a double and printed with the shared
     * two-decimal format. For example, "3.1" gives "3.10". Any other input, including null, is
     * returned unchanged as the original object.
     */
    public static Object formatTwo(Object object) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            synchronized (formatTwo) {
                return formatTwo.format(Double.valueOf(amount));
            }
        } else {
            return object;
        }
    }

    /**
     * True only for price type 1 with a unit that equals "item" ignoring case, such as "Item" or
     * "ITEM".
     */
    private boolean isItem(String unit, Byte pricetype) {
        return pricetype != null && pricetype.byteValue() == 1 && unit != null && Objects.equal(unit.toLowerCase(), "item");
    }

    /**
     * Always returns a new info record with priced false. The record is added to tableData's list
     * and its rowId map only for type 3 or 9 items, and for type 2 items with price type 1, 2, 6
     * or 7. In both cases the row must also have no "source" key and a flag that is not 3 or 31.
     */
    private BillItemQuotedInfo initQuotedInfo(FileCache.TenderTableData tableData,TenderProjectPageIndex.PageTreeData pageTreeData,Quoted_Billitem4tbq billitem) {
        BillItemQuotedInfo billItemQuotedInfo = new BillItemQuotedInfo();
        billItemQuotedInfo.rowId = pageTreeData.id;
        billItemQuotedInfo.pageId = pageTreeData.pageId;
        billItemQuotedInfo.billItemId = billitem.getBillitemid();
        billItemQuotedInfo.priced = false;
        if (billitem.getType() != null && (billitem.getType().byteValue() == 3 || billitem.getType().byteValue() == 9)) {
            Object itemType = pageTreeData.rowData.get("flag");
            // Flags are compared with Integer equality, so only Integer values 3 or 31 exclude the
            // row; a null flag keeps it.
            if (!pageTreeData.rowData.containsKey("source") &&
                    (itemType == null ||
                            !(Objects.equal(3, itemType) || Objects.equal(31, itemType))
                    )) {
                tableData.quotedInfoList.add(billItemQuotedInfo);
                tableData.quotedInfoMap.put(billItemQuotedInfo.rowId,billItemQuotedInfo);
            }
        } else if (billitem.getType() != null && billitem.getType().byteValue() == 2 && billitem.getPricetype() != null &&
                (billitem.getPricetype().byteValue() == 1 || billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 6 || billitem.getPricetype().byteValue() == 7)) {
            Object itemType = pageTreeData.rowData.get("flag");
            if (!pageTreeData.rowData.containsKey("source") && (itemType == null ||
                    !(Objects.equal(3, itemType) || Objects.equal(31, itemType))
            )) {
                tableData.quotedInfoList.add(billItemQuotedInfo);
                tableData.quotedInfoMap.put(billItemQuotedInfo.rowId,billItemQuotedInfo);
            }
        }
        return billItemQuotedInfo;
    }

    /**
     * Only ever sets the flag to true, never back to false. hasFormula chooses the field that is
     * read: rate when it is Boolean true, otherwise rateExpr. The breakdown list must not be
     * empty, because its last entry is read directly.
     */
    private void setBreakdownIsQuoted(List<Itembreakdown> beakdowns, AtomicBoolean isQuoted, Object hasFormula) {
        boolean formula = hasFormula != null &&  (boolean)hasFormula;
        //分解的最后一列不为空，则工料机已经报价
        if(formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rate)) {
            isQuoted.set(true);
        }else if(!formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rateExpr)) {
            isQuoted.set(true);
        }
    }

    /**
     * Used for rows without extend columns. It only ever sets the flag to true: for type 3 or 9
     * items when the page has no markuprate column, and for type 2 items with price type 1, 2 or 7
     * under the same condition. Price type 6 is also marked when the page is not an extend page
     * and has no column named exactly "amount".
     */
    private void setNOExtendQuotedHasHiddenColumn(Quoted_Billitem4tbq billitem,TenderProjectPageIndex.ColType pageColType,AtomicBoolean isQuoted,boolean isExtend) {
        if(billitem.getType() != null && (billitem.getType().byteValue() == 3 || billitem.getType().byteValue() == 9)) {
            if(!pageColType.colModel.contains(MARKUPRATE)) {
                isQuoted.set(true);
            }
        } else if(billitem.getType() != null && billitem.getType().byteValue() == 2 && billitem.getPricetype() != null &&
                (billitem.getPricetype().byteValue() == 1 || billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 6 || billitem.getPricetype().byteValue() == 7)) {
            if(!pageColType.colModel.contains(MARKUPRATE) && (billitem.getPricetype().byteValue() == 1 || billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 7)) {
                isQuoted.set(true);
            }
            if(!isExtend && !pageColType.colModel.contains("amount") && billitem.getPricetype().byteValue() == 6) {
                isQuoted.set(true);
            }
        }
    }

    /**
     * Writes the bill item's values into the row's own rowData map and returns that same map. One
     * of three branches fills quantity and amount: type 9 breakdowns, extend-column items, or
     * plain items. Rate fields, page-type column trimming or remarks follow, and the priced flag
     * is written last onto the record that initQuotedInfo registered. Type and price type must be
     * non-null, because both are unboxed later.
     */
    public Map<String, Object> changeBillitemToMapForTenderQuote(TenderProjectPageIndex.PageTreeData pageTreeData,
                                                                 Quoted_Billitem4tbq billitem,
                                                                 TenderProjectPageIndex.ElementTree elementTree,
                                                                 TenderProjectPageIndex.ColType pageColType,
                                                                 TenderAccuracyService.AccuracyTool accuracy,
                                                                 FileCache.TenderTableData tableData) {
        // The caller's rowData map itself, not a copy, so every put below changes pageTreeData.
        Map<String, Object> result = pageTreeData.rowData;

        boolean isExtend = TenderProjectPageIndex.isExtendItem(elementTree);
        BillItemQuotedInfo billItemQuotedInfo = initQuotedInfo(tableData,pageTreeData,billitem);
        // An AtomicBoolean is used because the column lambdas below must change the flag, and
        // lambdas can only capture effectively final locals.
        AtomicBoolean isQuoted = new AtomicBoolean(false);

        result.put("type", billitem.getType());
        result.put("tbqBillItemId", billitem.getTbqbillitemid());
        result.put("billItemId", billitem.getBillitemid());
        result.put("unit", billitem.getUnit());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        // A type 9 item whose extend string parses gets its formatted breakdown list stored under
        // "description". The breakdown alone decides the quoted flag in this branch.
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            List<Itembreakdown> beakdowns = Itembreakdown.formateBrakDownValue(billitem.extendStrToObject().get().itembreakdown, accuracy);
            setBreakdownIsQuoted(beakdowns,isQuoted,result.get("hasFormula"));
            result.put("description", beakdowns);
        } else if (TenderProjectPageIndex.isExtendItem(elementTree)) {
            result.put("isExtend", true);

            // In extend items, qty and amount are JSON objects keyed by extend column id, for
            // example {"5":"10","6":"2"}. A null or unparsable string leaves the object null, and
            // the matching columns are skipped.
            JSONObject qtyJson = JSON.parseObject(billitem.getQty());
            JSONArray qtyExtendKey = new JSONArray();
            List<String> qtyTempList = Lists.newArrayList();

            // The adjusted amount JSON is used when it is non-empty; otherwise the net amount JSON
            // is read.
            JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem.getAdjustnetamount());
            JSONArray amountExtendKey = new JSONArray();

            // Totals are held in AtomicDouble for the same reason as isQuoted: the forEach lambda
            // adds to them.
            AtomicDouble sumQty = new AtomicDouble(0);
            AtomicDouble sumAmount = new AtomicDouble(0);
            if (pageColType.extendCols != null && pageColType.colModel != null) {
                // Price type 6 and "item" units start out quoted. An unpriced amount column found
                // in the loop can reset the flag.
                if (billitem.getPricetype() != null &&
                        (billitem.getPricetype().byteValue() == 6 || isItem(billitem.getUnit(), billitem.getPricetype()))) {
                    isQuoted.set(true);
                }
                // extendCols maps each column name to its extend id. Names containing "qty"
                // produce "qty_<id>" keys, and names containing "amount" produce
                // "adjustnetamount_<id>" keys, ignoring case in both checks.
                pageColType.colModel.forEach(name -> {
                    // The raw quantity is saved in qtyTempList for the row total, and the
                    // formatted one is written to the row.
                    if (qtyJson != null && qtyJson.size() > 0 && name.toLowerCase().contains("qty")) {
                        String id = String.valueOf(pageColType.extendCols.get(name));
                        result.put("qty_" + id,accuracy.formatNumber(qtyJson.get(id),"QTYEXPAND"));
                        qtyExtendKey.add("qty_" + id);
                        qtyTempList.add(String.valueOf(qtyJson.get(id)));
                    }
                    if (name.toLowerCase().contains("qty")) {
                        // If a matching expand column has a privateRateType, this overwrites
                        // "qty_<id>" with that column's own value.
                        filterProvisionaAmountNoPrice(result, "qty_" + String.valueOf(pageColType.extendCols.get(name)), "qty_");
                    }

                    if (amountJson != null && name.toLowerCase().contains("amount")) {
                        String id = String.valueOf(pageColType.extendCols.get(name));
                        amountExtendKey.add("adjustnetamount_" + id);
                        //金额是否报价
                        Object amountValue = amountJson.get(id);

                        // Numeric amounts are formatted and added to the running total.
                        // Non-numeric amounts are stored as they are and left out of the total.
                        if(DataUtil.isNumeric(String.valueOf(amountValue))) {
                            result.put("adjustnetamount_" + id,accuracy.formatNumber(amountValue,"AMOUNT"));
                            double tempValue = accuracy.sum(sumAmount.get(),Double.valueOf(String.valueOf(amountValue)),"AMOUNT");
                            sumAmount.set(tempValue);
                        }else {
                            result.put("adjustnetamount_" + id,amountValue);
                        }
                        // A false result means the amount column was overridden from
                        // expandcolumns. The quantity most recently added to qtyTempList is then
                        // dropped, so it stays out of the qty total. This pairing relies on each
                        // qty column coming right before its amount column in colModel.
                        boolean noPrice = filterProvisionaAmountNoPrice(result, "adjustnetamount_" + id, "adjustnetamount_");
                        if(!noPrice && qtyTempList.size() > 0) {
                            qtyTempList.remove(qtyTempList.size() - 1);
                        }
                        // An empty amount on a column that was not overridden resets quoted to
                        // false, even if an earlier column or the price type had set it.
                        if(StringUtils.isEmpty(amountValue) && noPrice) {
                            isQuoted.set(false);
                        }
                    }

                });
                // Runs after the loop, so for price types 1, 2 and 7 a page without a markuprate
                // column ends quoted whatever the amount columns held.
                if(!pageColType.colModel.contains(MARKUPRATE) && (billitem.getPricetype().byteValue() == 1 || billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 7)) {
                    isQuoted.set(true);
                }
            }
            // The row qty is the sum of the numeric quantities left in qtyTempList. For example,
            // {"5":"10","6":"2"} gives 12 formatted under QTYEXPAND. An empty or missing qty
            // object gives null and no "qty_extend_key".
            if (qtyJson != null && qtyJson.size() > 0) {
                result.put("qty_extend_key", qtyExtendKey);
                qtyTempList.forEach(qtyValue -> {
                    if(DataUtil.isNumeric(qtyValue)) {
                        double tempValue = accuracy.sum(sumQty.get(),Double.valueOf(qtyValue),"QTYEXPAND");
                        sumQty.set(tempValue);
                    }
                });
                result.put("qty",accuracy.formatNumber(Double.valueOf(sumQty.get()),"QTYEXPAND"));
            } else {
                result.put("qty",null);
            }

            // "amount_extend_key" lists the amount column keys that the sum methods later roll
            // into parent rows.
            if (amountJson != null) {
                result.put("adjustnetamount",accuracy.formatNumber(Double.valueOf(sumAmount.get()),"AMOUNT"));
                //保存扩展金额key
                result.put("amount_extend_key", amountExtendKey);
            }else {
                result.put("adjustnetamount","");
            }

        } else {
            // A plain item takes whichever is non-empty first, the adjusted amount or the net
            // amount. The literal text "null" is shown as an empty string.
            result.put("qty",accuracy.formatNumber(billitem.getQty(),"QTY"));
            String adjustnetamount = billitem.getAdjustnetamount() != null && !billitem.getAdjustnetamount().equals("") ? billitem.getAdjustnetamount() : billitem.getNetamount();
            result.put("adjustnetamount", Objects.equal(adjustnetamount, "null") ? "" : accuracy.formatNumber(adjustnetamount,"AMOUNT"));
            // Any non-empty formatted amount marks the row as quoted.
            if(!StringUtils.isEmpty(result.get("adjustnetamount"))) {
                isQuoted.set(true);
            }
            setNOExtendQuotedHasHiddenColumn(billitem,pageColType,isQuoted,isExtend);
        }

        // The rate's formatting category depends on price type and unit. Price type 7 uses
        // PRIMERATE when the unit is exactly "%" and PRIMEAMOUNT otherwise, and all other price
        // types use MARKUPRATE.
        if(billitem.getPricetype().byteValue() == 7) {//基价调差
            if(!Objects.equal(billitem.getUnit(),"%")) {
                result.put("adjustnetrate",accuracy.formatNumber(billitem.getAdjustnetrate(),"PRIMEAMOUNT"));
            }else {
                result.put("adjustnetrate",accuracy.formatNumber(billitem.getAdjustnetrate(),"PRIMERATE"));
            }
        }else {
            result.put("adjustnetrate",accuracy.formatNumber(billitem.getAdjustnetrate(),"MARKUPRATE"));
        }
        result.put("adjustnetrateexp",accuracy.formatNumber(billitem.getAdjustnetrateexp(),"MARKUPRATE"));
        // A non-empty rate marks the row as quoted, except for type 9, where the breakdown check
        // above decides.
        if(!StringUtils.isEmpty(result.get("adjustnetrate")) && billitem.getType().byteValue() != 9) {
            isQuoted.set(true);
        }

        // On page types 1, 3, 4 and 5 the last column is removed from both colModel and colNames.
        // The removal acts on the ColType object passed in, so every call with the same object
        // shortens both lists by one more entry. Other page types get remark and changeRemark
        // values instead.
        if (elementTree.pageType == 3 || elementTree.pageType == 4 || elementTree.pageType == 5 || elementTree.pageType == 1) {
            if (pageColType.colModel != null) {
                pageColType.colModel.remove(pageColType.colModel.size() - 1);
                pageColType.colNames.remove(pageColType.colNames.size() - 1);
            }
        } else {
            result.put("remark", billitem.getRemark());
            // A null itemType is passed as 0, which changeRemark treats as no itemType override.
            int itemTypeTmp = java.util.Objects.isNull(billitem.getItemType()) ? 0 : billitem.getItemType().intValue();
            result.put("changeRemark", changeRemark(billitem.getPricetype(),billitem.getType(),itemTypeTmp));
        }

        // The flag computed above can be forced to true by an "isNotUsedItem" of true or a
        // "billitemmode" of 1. Those row values must be a Boolean and an Integer, because they are
        // cast.
        billItemQuotedInfo.priced = isQuoted.get();
        Object isNotUsedItem = pageTreeData.rowData.get("isNotUsedItem");
        if(null != isNotUsedItem && (boolean)isNotUsedItem){
            billItemQuotedInfo.priced = true;
        }
        boolean sumItemParent = (pageTreeData.rowData.get("billitemmode") != null && 1 == (int)pageTreeData.rowData.get("billitemmode"));
        if(sumItemParent) {
            billItemQuotedInfo.priced = true;
        }

        return result;
    }

    /**
     * Type 3 items always get an empty remark. For other types the price type selects a bracketed
     * label, and a null price type counts as 0 and gives "". An itemType of 3 or 31 replaces any
     * label with "[Others]", so price type 2 with itemType 31 gives "[Others]", not "[Rate Only]".
     */
    private String changeRemark(Byte pricetype,Byte type,int itemType) {
        String changeRemark=null;
        if (type != null && type.byteValue() == 3) {
            return "";
        }
        switch (pricetype == null ? 0 : pricetype) {
            case 1:
                changeRemark = "";
                break;
            case 2:
                changeRemark = "[" + "Rate Only" + "]";
                break;
            case 3:
                changeRemark = "[" + "Fixed Amount" + "]";
                break;
            case 4:
                changeRemark = "[" + "Fixed Rate" + "]";
                break;
            case 5:
                changeRemark = "[" + "Empty Price" + "]";
                break;
            case 6:
                changeRemark = "[" + "Amount Only" + "]";
                break;
            case 7:
                changeRemark = "[" + "Prime Cost Sum" + "]";
                break;
            default:
                changeRemark = "";
                break;
        }
        if(itemType == 3 || itemType == 31) {
            changeRemark = "[Others]";
        }
        return changeRemark;
    }

    /**
     * Without a current user, an empty list is returned and no query is run.
     */
    public List<Subproject> loadQuoteSubProjectsByEmailAndProjectId(int projectID) {
        User user = securityService.getCurrentUser();
        HashMap<String, Object> selectCondition = Maps.newHashMap();
        if (user != null) {
            selectCondition.put("email", user.getEmail());
            selectCondition.put("queryProjectID", projectID);
            return subprojectMapper.loadQuoteSubProjectsByEmailAndProjectId(selectCondition);
        }
        return Lists.newArrayList();
    }

    /**
     * An IOException is printed and turned into a null return, so callers must check for null.
     */
    public TenderProjectFilePageIndex findOneOfTender(int subprojectid) {
        try {
            return tenderTreeIndexService.findOne(subprojectid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as findOneOfTender but reads from the source index; it also returns null on
     * IOException.
     */
    public TenderProjectFilePageIndex findOneOfTenderWithSource(int subprojectid) {
        try {
            return tenderTreeIndexService.findOneOfSource(subprojectid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Project_Query loadQProjectsByProjectId(int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * Produces the next label in a spreadsheet-column style sequence. Scanning from the right,
     * each trailing 'Z' becomes 'A' and carries one to its left; the first other character is
     * incremented by one code point and the scan stops. For example, "A" gives "B", "AZ" gives
     * "BA", and "ZZ" gives "AAA", because a carry past the first character adds a leading 'A'.
     * Null or empty input gives "A".
     */
    public String driver(String driver) {
        if (driver != null && driver.length() > 0) {
            char[] charArray = driver.toCharArray();
            AtomicInteger z = new AtomicInteger(0);
            for (int i = charArray.length - 1; i > -1; i--) {
                if (charArray[i] == 'Z') {
                    charArray[i] = 'A';
                    z.set(z.incrementAndGet());
                } else if (z.intValue() > 0 || i == charArray.length - 1) {
                    AtomicInteger atomic = new AtomicInteger((int) charArray[i]);
                    charArray[i] = (char) atomic.incrementAndGet();
                    z.set(0);
                    break;
                }
            }
            if (z.intValue() > 0) {
                return "A" + String.valueOf(charArray);
            }
            return String.valueOf(charArray);
        }
        return "A";
    }

    public void mergDetailToBillitem(Map<Integer, Quoted_Billitem4tbq> billitemMap, Quoted_Detail4tbq detail) {
        // The detail's bill item must already be in the map, because the lookup result is used
        // without a null check.
        Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
        //非固定金额、非固定费率且类型不为1时，同步费率
        if ((billitem.getPricetype() == null || (billitem.getPricetype().byteValue() != 4 && billitem.getPricetype().byteValue() != 3)) && 1 != billitem.getType().byteValue()) {
            billitem.setAdjustnetrate(detail.getNetrate());
            billitem.setAdjustnetrateexp(detail.getNetrateexp());
        }
        // A non-empty detail amount becomes the adjusted amount. Otherwise the bill item's own net
        // amount is copied into the adjusted amount, so the field never stays blank from
        // billItemListToMap.
        if (!StringUtils.isEmpty(detail.getNetamount())) {
            billitem.setAdjustnetamount(detail.getNetamount());
        } else {
            billitem.setAdjustnetamount(billitem.getNetamount());
        }
        // Type 9 items take the detail's raw extend string only when it parses, so a broken detail
        // extend leaves the item's own breakdown.
        if (billitem.getType().byteValue() == 9 && detail.extendStrToObject().isPresent()) {
            billitem.setExtend(detail.getExtend());
        }

        // Only a null remark is skipped; an empty string still overwrites the bill item's remark.
        if (detail.getRemark() != null) {
            billitem.setRemark(detail.getRemark());
        }
    }

    /**
     * Looks up one addendum record by user, project GUID, tbq subproject id and type. Its extend
     * object holds three maps keyed by the local subproject id as text. For example, addendumIds
     * {"42":[7,8]} with subprojectId 42 adds 7 and 8 to billItemChangeIds. No record, or no entry
     * for this subproject, leaves the sets untouched.
     */
    private void loadSubprojectAddendum(String tbqProjectGUID,int subprojectId,int tbqSubprojectId,String userId,int type,Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(SubprojectAddendum.newInstance(userId
                ,tbqProjectGUID
                ,tbqSubprojectId,type));
        if (subprojectAddendum != null) {
            Optional<SubprojectAddendum.ExtendObject> extendObject = subprojectAddendum.extendStrToObject();
            if(extendObject.isPresent() && extendObject.get().addendumIds != null && extendObject.get().addendumIds.containsKey(String.valueOf(subprojectId))
                    && extendObject.get().addendumIds != null) {
                extendObject.get().addendumIds.get(String.valueOf(subprojectId)).forEach(id -> billItemChangeIds.add(id));
            }
            if(extendObject.isPresent() && extendObject.get().deleteElementIds != null &&  extendObject.get().deleteElementIds.containsKey(String.valueOf(subprojectId))
                    && extendObject.get().deleteElementIds != null) {
                extendObject.get().deleteElementIds.get(String.valueOf(subprojectId)).forEach(id -> deleteElementIds.add(id));
            }
            if(extendObject.isPresent() && extendObject.get().deleteBillItemIds != null &&  extendObject.get().deleteBillItemIds.containsKey(String.valueOf(subprojectId))
                    && extendObject.get().deleteBillItemIds != null) {
                extendObject.get().deleteBillItemIds.get(String.valueOf(subprojectId)).forEach(id -> deleteBillItemIds.add(id));
            }
        }

    }

    /**
     * Adds the child's secKey amount into the parent's. When isExtend is true, it also adds each
     * column listed under the parent's "amount_extend_key". Every sum goes through the AMOUNT
     * accuracy. For example, a parent "100.00" and a child "25.50" give "125.50" on the parent.
     */
    public void sumTenderAdjustamount(Map<String, Object> pRowData,Map<String, Object> rowData,TenderAccuracyService.AccuracyTool accuracy,String secKey,boolean isExtend) {
        // 父节点 调整后金额
        Object pamount = pRowData.get(secKey);
        // 子节点 调整后金额
        Object amount = rowData.get(secKey);

        double value1 = 0,value2 = 0;
        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        // A non-empty child key list replaces the parent's list, so the parent iterates the latest
        // child's columns.
        if( amountJSONArray != null && amountJSONArray.size() > 0){
            pRowData.put("amount_extend_key",amountJSONArray);
        }
        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            }catch (Exception e) {e.printStackTrace();}
        }

        // A missing, non-numeric or zero child amount adds nothing, and the parent's columns are
        // left untouched.
        if (value1 != 0) {
            if(isExtend){
                amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
                if(amountJSONArray != null){
                    for(int i = 0;i<amountJSONArray.size();i++){
                        String amountKey = (String)amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        // Non-numeric values on either side count as "0". A column total of zero
                        // is stored as "" rather than a formatted zero.
                        if(DataUtil.isNumeric(pRowData.get(amountKey))){
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if(DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                        }catch (Exception e) {e.printStackTrace();}
                    }
                }
            }
            // A non-numeric parent total counts as 0. The new total is always stored formatted,
            // never as "".
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey,accuracy.formatNumber(Double.valueOf(value2),"AMOUNT"));
        }
    }

    /**
     * Multiplies the child's amount by the quantity under the same key in the linked qty row, and
     * adds the products to the parent. The child row is replaced in the caller's AtomicReference
     * by a JSON round-trip copy, so the products are written to the copy while the original child
     * map keeps its own values. For example, a child amount of 12.5 with qty 4 and a non-extend
     * parent of 100 gives "50.00" on the copy and "150.00" on the parent.
     */
    public void sumTenderAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData,Map<String, Object> linkQtyTreeDataRowData,Map<String, Object> pRowData,AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,TenderAccuracyService.AccuracyTool accuracy,String secKey,boolean isExtend) {
        // The original map is captured before the reference is swapped, so amounts are read from
        // the unchanged child.
        Map<String, Object> rowData = pageTreeData.get().rowData;
        TenderProjectPageIndex.PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()),TenderProjectPageIndex.PageTreeData.class);
        pageTreeData.set(newPageTreeData);

        Object pamount = pRowData.get(secKey); // 父节点 调整后金额
        Object amount = rowData.get(secKey);   // 子节点 调整后金额
        Object qty = linkQtyTreeDataRowData.get(secKey);
        double value2 = 0,value3 = 0,value1 = 0,value4 = 0;
        // The product here only decides whether to continue; a zero or non-numeric product leaves
        // the parent and the copy untouched.
        if(DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            }catch (Exception e) {e.printStackTrace();}
        }

        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        if( amountJSONArray != null && amountJSONArray.size() > 0){
            pRowData.put("amount_extend_key",amountJSONArray);
        }

        if (value4 != 0) {
            if(isExtend){
                //根据父节点的key,获取子节点的值
                amountJSONArray = (JSONArray)pRowData.get("amount_extend_key");
                if(amountJSONArray != null){
                    // Each column multiplies the child's amount by the linked row's value under
                    // the same key, with non-numeric values counting as "0". value1 totals the
                    // child's products, and value3 totals the parent's updated column amounts.
                    for(int i = 0;i<amountJSONArray.size();i++){
                        String amountKey = (String)amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if(DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if(DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        if(DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        try {
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            //自己节点价格合计
                            value1 = accuracy.sum(value1, sumWithQty, "AMOUNT");

                            newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty),"AMOUNT"));

                            //自己节点的Amount*Qty加父节点金额
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        }catch (Exception e) {e.printStackTrace();}
                    }
                }
            }else {
                if(amount != null && DataUtil.isNumeric(String.valueOf(amount)) &&
                        qty != null && DataUtil.isNumeric(String.valueOf(qty))) {
                    try {
                        value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
                    }catch (Exception e) {e.printStackTrace();}
                }
            }

            // A null, empty or "null" parent amount counts as 0.
            if(pamount != null && !Objects.equal(pamount,"") && !Objects.equal(pamount,"null")) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }

            // The copy's secKey always receives the child's own product, even when the parent
            // total is replaced below.
            newPageTreeData.rowData.put(secKey,accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
            if(isExtend){
                //父节点的自己节点的Amount*Qty合计
                value2 = value3;
            }else{
                //父节点自身的金额+子节点的金额
                value2 = accuracy.sum(value1, value2, "AMOUNT");
            }

            // A zero parent total is stored as "". When the link row has a "showDataId", it
            // receives the same total under "<secKey>_<showDataId>".
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            if(linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")){
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")),value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }
    /**
     * Same roll-up as the five-argument sumTenderAdjustamount, with two differences. The parent
     * also receives the child's "amountexp_extend_key" list if it has none yet. Failures in the
     * extend-column sums are ignored without printing.
     */
    public void sumEvaluationAdjustamount(Map<String, Object> pRowData,Map<String, Object> rowData,TenderAccuracyService.AccuracyTool accuracy,String secKey,boolean isExtend) {
        // 父节点 调整后金额
        Object pamount = pRowData.get(secKey);
        // 子节点 调整后金额
        Object amount = rowData.get(secKey);

        double value1 = 0,value2 = 0;
        JSONArray amountJSONArray = (JSONArray)rowData.get("amount_extend_key");
        //若子节点的扩展金额列 key列表数组,不为空,则表把 子节点的key数组,放到父节点的扩展金额列
        if( amountJSONArray != null && amountJSONArray.size() > 0){
            pRowData.put("amount_extend_key",amountJSONArray);
        }
        JSONArray amountexpJSONArray = (JSONArray)rowData.get("amountexp_extend_key");
        // Unlike amount_extend_key, this list is copied only when the parent has none, so the
        // first child's list is kept.
        if( pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0 && !pRowData.containsKey("amountexp_extend_key")){
            pRowData.put("amountexp_extend_key",amountexpJSONArray);
        }
        if (amount != null && DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            }catch (Exception e) {e.printStackTrace();}
        }
        // A zero or non-numeric child amount leaves the parent unchanged.
        if (value1 != 0) {
            if (isExtend) {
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
                            // 扩展列 ,父节点金额加子节点金额
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                }catch (Exception e) {e.printStackTrace();}
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey,accuracy.formatNumber(Double.valueOf(value2),"AMOUNT"));
        }
    }

    /**
     * Adds the child's extend column amounts into the parent's, using the child's
     * "amount_extend_key" list. The parent takes that list only when it has none, which can store
     * null. The secKey total itself is not changed here.
     */
    public void sumTenderSummaryCollectionAdjustamount(Map<String, Object> pRowData,
                                                       Map<String, Object> rowData,
                                                       TenderAccuracyService.AccuracyTool accuracy,
                                                       String secKey,
                                                       List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, boolean isHaveCollectionAmount) {

        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        if(pAmountJSONArray == null){
            pRowData.put("amount_extend_key",amountJSONArray);
        }
        double value = 0;
        // Skipped when both maps are the same object, because adding a row to itself would double
        // its values.
        if(amountJSONArray != null && pRowData != rowData){
            // Without a collection amount, every parent key containing "adjustnetamount_" is
            // removed first, so after this call those columns equal the child's values. The key
            // set is copied before removal to avoid changing the map while iterating it.
            if(!isHaveCollectionAmount) {
                Lists.newArrayList(pRowData.keySet()).forEach(key -> {
                    if (key.contains("adjustnetamount_")) {
                        pRowData.remove(key);
                    }
                });
            }
            for(int i = 0;i<amountJSONArray.size();i++){
                String amountKey = (String)amountJSONArray.get(i);
                Object amountExtend = pRowData.get(amountKey);
                Object pAmountExtend = rowData.get(amountKey);
                // Non-numeric values on either side count as "0". A zero sum is stored as "".
                // Failures are ignored, and the loop moves on to the next column.
                if(!DataUtil.isNumeric(pAmountExtend)) {
                    pAmountExtend = "0";
                }
                if(!DataUtil.isNumeric(amountExtend)) {
                    amountExtend = "0";
                }
                try {
                    value = accuracy.sum(String.valueOf(amountExtend),String.valueOf(pAmountExtend),"AMOUNT");
                    pRowData.put(amountKey,value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value),"AMOUNT"));
                }catch (Exception e) {}
            }
        }
    }

    /**
     * Sets the child's amount to rate times qty, using the "adjustnetrate" from rowData and the
     * qty passed in. This applies only when the price type is non-null, not 3 or 4, and both
     * values are numeric. For example, a rate of 2.5 with qty 4 gives 10 formatted under AMOUNT.
     * The parent only receives the child's key list, and only if it has none.
     */
    public void sumTenderAdjustamountBase(Object qty,Byte pricetype,Map<String, Object> pRowData,Map<String, Object> rowData,TenderAccuracyService.AccuracyTool accuracy,String secKey,boolean isExtend) {
        // 子节点 单价
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        String sum = "0";
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (pricetype != null && pricetype != 3 && pricetype != 4 && DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                if (isExtend) {
                    JSONArray qtyJSONArray = (JSONArray) rowData.get("qty_extend_key");
                    amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                    if (qtyJSONArray != null) {

                        // Quantity and amount keys are paired by list position, so both lists must
                        // be in the same order, and the amount list must be at least as long as
                        // the qty list.
                        for (int i = 0; i < qtyJSONArray.size(); i++) {
                            String qtyKey = (String) qtyJSONArray.get(i);
                            String amountKey = (String) amountJSONArray.get(i);
                            if (DataUtil.isNumeric(String.valueOf(rowData.get(qtyKey)))) {
                                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(rowData.get(qtyKey)), "AMOUNT");
                                // A column value is written only when its current value is numeric
                                // or empty, so text placed there, such as an override from
                                // expandcolumns, is kept and left out of the sum.
                                if (filterAmountNoPrice(rowData, amountKey)) {
                                    rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1),"AMOUNT"));
                                    // 扩展列求和
                                    sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                                }
                            }
                        }
                    }
                }
                // A non-zero extend sum becomes the row total. Otherwise, including on non-extend
                // rows, the total is rate times the whole qty.
                if (isExtend && !Objects.equal(sum, "0")) {
                    rowData.put(secKey, sum);
                } else {
                    // 子节点的费率和数量 相乘
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1),"AMOUNT"));
                }

            }catch (Exception e) {e.printStackTrace();}

        }
    }

    /**
     * Returns false only when the value is non-numeric and its text form is not empty. Numeric and
     * empty values can be overwritten with a computed amount.
     */
    private boolean filterAmountNoPrice(Map<String, Object> rowData, String amountKey) {
        if (!DataUtil.isNumeric(String.valueOf(rowData.get(amountKey))) && !"".equals(String.valueOf(rowData.get(amountKey)))) {
            return false;
        }
        return true;
    }

    /**
     * Searches the row's "expandcolumns" for an entry whose colName plus "expandcolumnid" equals
     * key and whose privateRateType is non-null. The first such entry has its "value" written into
     * the row under key, and the method returns false. For example, colName "qty_" with id 5
     * matches key "qty_5". When nothing matches, or the row has no expandcolumns, the method
     * returns true.
     */
    private boolean filterProvisionaAmountNoPrice(Map<String, Object> result, String key, String colName) {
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
     * Sets the child's amount to its rate times the amount in the linked provisional row. On
     * extend rows this is done per column, and the running sum of written columns is stored in
     * secKey after each one. Otherwise the linked row's "adjustnetamount" is used. When isExtend
     * is true but the rate is not numeric, control reaches the else branch, whose own rate check
     * then writes nothing.
     */
    public void sumTenderpaBase(TenderProjectPageIndex.PageTreeData linkpaData, Map<String, Object> pRowData, Map<String, Object> rowData, String secKey, TenderAccuracyService.AccuracyTool accuracy, boolean isExtend) {
        // 子节点 单价
        Object adjustnetrate = rowData.get("adjustnetrate");
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            if (linkpaData != null) {
                String sum = "0";
                amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object paAmount = linkpaData.rowData.get(amountKey);
                        // A column is computed only when the linked value is numeric and the child
                        // column has not been overridden from expandcolumns. Skipped columns stay
                        // out of the sum.
                        if (DataUtil.isNumeric(paAmount) && filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                            try {
                                double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                                rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                            } catch (Exception e) {e.printStackTrace();}
                            // 扩展列求和
                            sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                            rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                        }
                    }
                }
            }
        } else {
            Object paAmount = 0;
            if (linkpaData != null) {
                paAmount = linkpaData.rowData.get("adjustnetamount");
            }
            if (DataUtil.isNumeric(paAmount) && DataUtil.isNumeric(adjustnetrate)) {
                try {
                    // 子节点的费率和关联金额 相乘
                    double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }

    /**
     * Writes "-" under "<secKey>_<expandcolumnid>" for every entry in the row's "expandcolumns".
     * For example, secKey "adjustnetamount" with id 3 sets "adjustnetamount_3". The row must have
     * a non-null "expandcolumns" array.
     */
    public void sumTenderFinalSummaryPreamble(Map<String, Object> rowData, String secKey, List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps) {
        JSONArray amountJSONArray = (JSONArray) rowData.get("expandcolumns");
        JSONArray allAmount = new JSONArray();
        amountJSONArray.forEach(expandcolumn -> {
                    JSONObject obj = (JSONObject) expandcolumn;
                    String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
                    allAmount.add(finalExtendAmountKey);
                }
        );
        for (int i = 0; i < allAmount.size(); i++) {
            String amountKey = (String) allAmount.get(i);
            rowData.put(amountKey, "-");
        }
    }

    /**
     * If the row has no "amount_extend_key", the list is first built from finalSummaryTemps, one
     * "<secKey>_<finalExtendId>" key per entry. The row's old "adjustnetamount_" keys are removed,
     * and each linked bill collection row's amount is added into the parent under that key. The
     * parent then receives this row's column amounts, as in
     * sumTenderSummaryCollectionAdjustamount.
     */
    public void sumTenderFinalSummaryAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData, TenderAccuracyService.AccuracyTool accuracy, String secKey, List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, boolean isHavePAmount) {
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray == null) {
            amountJSONArray = new JSONArray();
            rowData.put("amount_extend_key", amountJSONArray);
            // An effectively final alias of the new list, so the lambdas below can add to it.
            JSONArray amountJSONArrayTemp = amountJSONArray;
            Lists.newArrayList(rowData.keySet()).forEach(key -> {
                if (key.contains("adjustnetamount_")) {
                    rowData.remove(key);
                }
            });
            finalSummaryTemps.forEach(finalSummaryTemp -> {
                String finalExtendAmountKey = secKey + "_" + finalSummaryTemp.finalExtendId;
                amountJSONArrayTemp.add(finalExtendAmountKey);
                finalSummaryTemp.finalSummarySubTemps.forEach(finalSummarySubTemp -> {
                    double value1 = 0;
                    Map<String, Object> billCollectionRowData = finalSummarySubTemp.billCollection.rowData;
                    Object amountExtend1;
                    // -1 表示非扩展列
                    if (finalSummarySubTemp.billExtendId == -1) {
                        amountExtend1 = billCollectionRowData.get(secKey);
                    } else {
                        amountExtend1 = billCollectionRowData.get(secKey + "_" + finalSummarySubTemp.billExtendId);
                    }
                    Object pAmountExtend1 = pRowData.get(finalExtendAmountKey);
                    if (!DataUtil.isNumeric(pAmountExtend1)) {
                        pAmountExtend1 = "0";
                    }
                    if (!DataUtil.isNumeric(amountExtend1)) {
                        amountExtend1 = "0";
                    }
                    try {
                        value1 = accuracy.sum(String.valueOf(amountExtend1), String.valueOf(pAmountExtend1), "AMOUNT");
                        pRowData.put(finalExtendAmountKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                    } catch (Exception e) {}
                });
            });

        }
        // The parent receives this row's key list whenever it has no "amountexp_extend_key" entry,
        // overwriting any "amount_extend_key" it already held.
        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amountexp_extend_key");
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0;
        // Skipped when both maps are the same object. Without a parent amount, the parent's
        // "adjustnetamount_" columns are cleared before the row's values are added, with
        // non-numeric values counting as "0" and zero sums stored as "".
        if (amountJSONArray != null && pRowData != rowData) {
            if (!isHavePAmount) {
                Lists.newArrayList(pRowData.keySet()).forEach(key -> {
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
                    pRowData.put(amountKey, value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));
                } catch (Exception e) {
                }
            }
        }
    }

}

/*
 * Builds the encrypted submission package for a quoted project whose recorded software version is
 * served by V_1. loadSubmissionFile takes the first sub-project and loads its stored page JSON. It
 * stamps the first element's header with the current user's contact details, then hands the list
 * to loadSubmissionSubProjectDataTable, which merges the user's saved quotes and logged extra rows
 * into the pageitem array of the second element. The merged JSON is AES-encrypted behind a
 * password digest, written to a cache file and zipped into a .TBQI archive whose path is returned.
 * addOthers and convertToJson rebuild the extra rows from their logs.
 */
package com.gardevik.etender.consultants_quoted.version;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.convertor.PageTypeConvertor;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceTool;
import com.gardevik.etender.domain.BillItemLog;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring bean; the superclass constructor adds each instance to the shared soft-version task list,
 * and this constructor then tags it V_1 so the dispatcher can sort and match it.
 */
@Service
public class SoftVersionTask_V1 extends VersionCompatibilityService.SoftVersionTask {


    private final FileCacheServiceTool fileCacheServiceTool;
    private final FileCacheService fileCacheService;
    private final StorageService storageService;
    private final SecurityService securityService;

    public SoftVersionTask_V1(FileCacheServiceTool fileCacheServiceTool,
                              FileCacheService fileCacheService,
                              StorageService storageService,
                              SecurityService securityService) {
        // The super constructor has already registered this instance; the version set here is read
        // only later, when the dispatcher sorts and matches tasks on a request.
        this.setVersion(VersionCompatibilityService.SoftVersionLog.V_1);
        this.fileCacheServiceTool = fileCacheServiceTool;
        this.fileCacheService = fileCacheService;
        this.storageService = storageService;
        this.securityService = securityService;
    }


    /**
     * Returns a FileCache whose zipPath is set only when a sub-project exists and the archive path
     * can be created; with no sub-projects it returns an empty FileCache. The password only feeds
     * the digest written at the start of the file.
     */
    @Override
    public FileCache loadSubmissionFile(int projectID, String companyName, String name, String phone, String password) throws Exception {
        Project_Query project = fileCacheServiceTool.loadQProjectsByProjectId(projectID);

        List<File> sourceList = Lists.newArrayList();
        FileCache fileCache = FileCache.createInstance();

        // Only the first sub-project returned is used, both here and in the table merge.
        List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());
        List<JSONObject> sourceJson = Lists.newArrayList();
        if (subProjects != null && subProjects.size() > 0) {
            Subproject subProject = subProjects.get(0);

            fileCacheService.getSubProjectFileFromCache(String.valueOf(project.getQueryprojectid()));
            // The stored page JSON is a list: element 0 holds the header patched below and element
            // 1 the content merged by loadSubmissionSubProjectDataTable.
            TenderProjectFilePageIndex tenderProjectPageIndex = fileCacheServiceTool.findOneOfTenderWithSource(subProject.getSubprojectid());

            if (tenderProjectPageIndex != null && tenderProjectPageIndex.sourceJsonString != null) {
                sourceJson = tenderProjectPageIndex.sourceJsonString;
                if (sourceJson != null) {
                    // The header is changed in place, so these values end up in the serialized
                    // list; type is set to 2.
                    JSONObject header = sourceJson.get(0).getJSONObject("header");
                    User user = securityService.getCurrentUser();
                    header.put("email", user.getEmail());
                    header.put("companyName", companyName);
                    header.put("phone", phone);
                    header.put("userName", name);
                    header.put("type", 2);

                    // Merges quoted prices, remarks and logged extra rows into sourceJson in place
                    // before it is serialized.
                    loadSubmissionSubProjectDataTable(project, sourceJson);
                }
            }
            //如果源文件存在的话
            File sourceJsonFile = storageService.createFilePath(ObjectId.id() + ".json", "file-cache-dir");
            // When no page index with source JSON is found, sourceJson is still the empty list, so
            // the file holds an encrypted "[]".
            if (sourceJsonFile != null) {
                AES aes = new AES();
                // The password is AES-encrypted and then MD5-hashed, giving a 16-byte digest.
                byte[] usermd5Pass = Hashing.md5().hashBytes(aes.encrypt(password.getBytes())).asBytes();
                byte[] dataByte = aes.encrypt(JSON.toJSONString(sourceJson).getBytes(StandardCharsets.UTF_8));
                // File layout: one leading byte of value 16, the 16-byte password digest, then the
                // AES-encrypted UTF-8 JSON, so the encrypted data starts at offset 17.
                Files.write(
                        Bytes.concat(new byte[]{16}, usermd5Pass, dataByte),
                        sourceJsonFile);
                sourceList.add(sourceJsonFile);
            }

            // The archive holds the encrypted JSON file when it was created; zipPath stays unset
            // if the archive path cannot be created.
            File zipFile = storageService.createFilePath(ObjectId.id() + ".TBQI", "file-cache-dir");
            if (zipFile != null) {
                storageService.zipFile(sourceList, zipFile);
                fileCache.zipPath = zipFile.getAbsolutePath();
            }
        }
        return fileCache;
    }

    /**
     * Applies the current user's saved quotes to the page rows in sourceJson.get(1). Bill items
     * are indexed by billItemId, each detail copies its price, breakdown or remark onto its item,
     * and the changed items are re-indexed by tbqBillItemId, the id the page rows carry. Flag-31
     * rows are then pruned, logged extra rows inserted, and matched rows receive markup rate,
     * amount and quantity.
     */
    private void loadSubmissionSubProjectDataTable(Project_Query project, List<JSONObject> sourceJson) {
        List<Subproject> subProjects = fileCacheServiceTool.loadQuoteSubProjectsByEmailAndProjectId(project.getQueryprojectid());

        if (subProjects != null) {
            Map<Integer, Quoted_Billitem4tbq> billitemMap = Maps.newHashMap(); //billItemId
            Map<Integer, Quoted_Billitem4tbq> detailBillitemMap = Maps.newHashMap(); //tbqBillItemId

            List<Integer> subProjectIDs = Lists.newArrayList();
            subProjectIDs.add(subProjects.get(0).getSubprojectid());
            User user = securityService.getCurrentUser();

            //deal others
            Map<Integer, Quoted_Billitem4tbq> othersMap = Maps.newHashMap();
            // Bill items and details are loaded for the first sub-project only; details are
            // limited to the current user's.
            List<Quoted_Billitem4tbq> billitems = fileCacheServiceTool.loadBillItems(subProjectIDs);
            List<Quoted_Detail4tbq> details = fileCacheServiceTool.loadDetails(subProjectIDs, user.getUserid());
            List<Object> othersDeletedObject = Lists.newArrayList();

            // Logged extra rows grouped by page id; addOthers matches these keys against each
            // row's pageid.
            Map<Integer, List<BillItemLog>> others =
                    fileCacheServiceTool.findBySubProjectIdAndUserIdWithUnDeleted(subProjects.get(0).getSubprojectid(), user.getUserid());

            if (billitems != null && billitems.size() > 0) {
                billitems.forEach(billitem -> {
                    //deal others type
                    this.dealOthers(billitem, othersMap);
                    // Every bill item is indexed here, including the type-31 ones also kept in
                    // othersMap.
                    billitemMap.put(billitem.getBillitemid(), billitem);
                });
            }

            if (details != null && details.size() > 0) {
                details.forEach(detail -> {
                    // Precondition: every detail's billItemId is among the loaded bill items,
                    // since the result is used without a null check.
                    Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
                    // Price types 3 and 4, and item type 1, keep the item's own prices; for them
                    // only the remark is copied.
                    if (billitem.getPricetype() == null ||
                            (billitem.getPricetype() != 4 && billitem.getPricetype() != 3)){
                        //不是模式综合不是项
                        if (1 != billitem.getType()) {
                            // Type 9 items with an extend object take the detail's adjusted
                            // breakdown when present, otherwise its original one.
                            if (billitem.getType() == 9 && billitem.extendStrToObject().isPresent()) {
                                if (detail.getExtend() != null) {
                                    Quoted_Detail4tbq.ExtendObject extend = detail.extendStrToObject().get();
                                    List<Itembreakdown> itembreakdown = extend.adjustItembreakdown != null ?
                                            extend.adjustItembreakdown : extend.itembreakdown;
                                    // The breakdown passes through a JSON string, so the bill item
                                    // gets newly parsed Itembreakdown objects rather than the
                                    // detail's list.
                                    String itembreakdownStr = JSON.toJSONString(itembreakdown);

                                    Quoted_Billitem4tbq.ExtendObject bextend = billitem.extendStrToObject().get();
                                    bextend.itembreakdown = JSON.parseArray(itembreakdownStr, Itembreakdown.class);

                                    // The changed extend object takes effect only once it is
                                    // written back as the item's extend string.
                                    billitem.extendObjectToStr(bextend);
                                }
                            } else {
                                //不存在子区间的计价文件
                                billitem.setAdjustnetrate(detail.getNetrate()); //修改当前计价框属性
                                billitem.setAdjustnetrateexp(detail.getNetrateexp()); //修改当前计价框属性
                                billitem.setAdjustnetamount(detail.getNetamount()); //修改当前计价框属性
                            }
                        }
                    }

                    // A null remark leaves the item's own remark in place.
                    if (detail.getRemark() != null) {
                        billitem.setRemark(detail.getRemark());
                    }

                    // Only items that have a detail are keyed here, by tbqBillItemId, the value
                    // page rows hold as billitemid.
                    detailBillitemMap.put(billitem.getTbqbillitemid(), billitem);
                });
            }

            // Page rows are rewritten only when the user has logged extra rows or saved details.
            if (others.size() > 0 || details.size() > 0) {
                // Only the first content entry that has a pageitem key is used.
                JSONArray content = sourceJson.get(1).getJSONArray("content");
                if (content != null) {
                    JSONArray pageitemArray = null;
                    for (Object json : content) {
                        JSONObject j = (JSONObject) json;
                        if (j.containsKey("pageitem")) {
                            pageitemArray = j.getJSONArray("pageitem");
                            break;
                        }
                    }

                    JSONArray pageitem = pageitemArray;

                    if (pageitem != null && pageitem.size() > 0) {
                        pageitem.forEach(obj -> {
                            JSONObject pageTreeData = (JSONObject) obj;
                            // Rows with a flag are assumed to also carry an integer
                            // reportitemtype.
                            if (pageTreeData.containsKey("flag")) {
                                int flag = (int) pageTreeData.get("flag");
                                int reportitemtype = (int) pageTreeData.get("reportitemtype");
                                // A flag-31 row is kept only when addcontinueflag is true and its
                                // reportitemtype is 3 to 6 or 9; for example a row with
                                // addcontinueflag true and reportitemtype 7 is removed. addOthers
                                // then adds flag-31 rows rebuilt from the logs.
                                if (flag == 31) {
                                    boolean addcontinueflag = pageTreeData.containsKey("addcontinueflag") ? (boolean) pageTreeData.get("addcontinueflag") : false;
                                    if (!addcontinueflag ||
                                            (!((reportitemtype >= 3 && reportitemtype <= 6) || reportitemtype == 9))) {
                                        othersDeletedObject.add(pageTreeData);
                                    }
                                }
                            }
                        });

                        // Removal happens after the scan so the array is not changed while forEach
                        // walks it.
                        othersDeletedObject.forEach(o -> pageitem.remove(o));
                        // Runs before the pricing pass, so the inserted rows are matched by it as
                        // well.
                        this.addOthers(pageitem, othersMap, others);

                        // Only rows of report item types 3 to 10 or 16 that carry a billitemid are
                        // priced.
                        if (content != null && detailBillitemMap.size() > 0) {
                            pageitem.forEach(obj -> {
                                JSONObject pageTreeData = (JSONObject) obj;
                                // Every row is read for reportitemtype here, so each row must have
                                // one.
                                int reportitemtype = (int) pageTreeData.get("reportitemtype");
                                if (pageTreeData.containsKey("billitemid") && ((reportitemtype >= 3 && reportitemtype <= 10) || reportitemtype == 16)) {
                                    // The JSON billitemid is the lookup key, matching the
                                    // tbqBillItemId keys of detailBillitemMap.
                                    Quoted_Billitem4tbq billitem = detailBillitemMap.get(pageTreeData.get("billitemid"));
                                    if (billitem != null) {
                                        //rangeinfo
                                        if (reportitemtype == 16) {
                                            JSONArray itembreakdowns = (JSONArray) pageTreeData.get("itembreakdown");
                                            if (itembreakdowns != null && billitem.extendStrToObject().isPresent()) {
                                                List<Itembreakdown> breakDownList = billitem.extendStrToObject().get().itembreakdown;
                                                // Breakdown entries are copied from index 1 on,
                                                // leaving entry 0 of the row untouched; the item's
                                                // list needs at least as many entries as the row's
                                                // array.
                                                for (int f = 1; f < itembreakdowns.size(); f++) {
                                                    JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
                                                    Itembreakdown.itembreakdownToJson(breakDownList.get(f), itembreakdown);
                                                }
                                            }
                                        }

                                        // Each matched row's remark is cleared to an empty string.
                                        pageTreeData.put("remark", "");

                                        // A markup rate is written only when the adjusted net rate
                                        // is numeric.
                                        if (DataUtil.isNumeric(billitem.getAdjustnetrate())) {
                                            pageTreeData.put("markuprate", billitem.getAdjustnetrate());
                                        }

                                        // With expand columns, the adjusted net amount is read as
                                        // a JSON object keyed by expandcolumnid. For example,
                                        // {"12":"500"} sets column 12's value to 500. Non-numeric
                                        // values become empty strings, and columns missing from
                                        // the object keep their value. Without expand columns, the
                                        // whole string is the amount.
                                        if (!StringUtils.isEmpty(billitem.getAdjustnetamount())) {
                                            if (pageTreeData.containsKey("expandcolumns")) {
                                                JSONArray expandcolumns = pageTreeData.getJSONArray("expandcolumns");
                                                if (expandcolumns != null) {
                                                    JSONObject amountJson = JSON.parseObject(billitem.getAdjustnetamount());
                                                    expandcolumns.forEach(expandcolumn -> {
                                                        JSONObject ec = (JSONObject) expandcolumn;
                                                        if (ec.containsKey("expandcolumnid") &&
                                                                amountJson.containsKey(ec.getString("expandcolumnid"))) {
                                                            Object am = amountJson.get(ec.getString("expandcolumnid"));
                                                            ec.put("value", DataUtil.isNumeric(am) ? am : "");
                                                        }
                                                    });
                                                }
                                            } else {
                                                pageTreeData.put("amount", DataUtil.isNumeric(billitem.getAdjustnetamount()) ? billitem.getAdjustnetamount() : "");
                                            }
                                        }

                                        // Quantity follows the same per-column rule as the amount,
                                        // but values are copied without a numeric check.
                                        if (!StringUtils.isEmpty(billitem.getQty())) {
                                            if (pageTreeData.containsKey("expandcolumns")) {
                                                JSONArray expandcolumns = pageTreeData.getJSONArray("expandcolumns");
                                                if (expandcolumns != null) {
                                                    JSONObject qtyJson = JSON.parseObject(billitem.getQty());
                                                    expandcolumns.forEach(expandcolumn -> {
                                                        JSONObject ec = (JSONObject) expandcolumn;
                                                        if (ec.containsKey("expandcolumnid") &&
                                                                qtyJson.containsKey(ec.getString("expandcolumnid"))) {
                                                            ec.put("value", qtyJson.get(ec.getString("expandcolumnid")));
                                                        }
                                                    });
                                                }
                                            } else {
                                                pageTreeData.put("qty", billitem.getQty());
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects bill items whose item type is 31 into othersMap by billItemId; a null item type is
     * skipped.
     */
    private void dealOthers(Quoted_Billitem4tbq billitem, Map<Integer, Quoted_Billitem4tbq> othersMap) {
        if (billitem.getItemType() != null) {
            if (billitem.getItemType() == 31) {
                othersMap.put(billitem.getBillitemid(), billitem);
            }
        }
    }

    /**
     * Inserts the logged extra rows into pageitem, once per page. Each log of a page is inserted
     * at the page's first row index plus its orderIndex, at the page's first flag-3 row. Example:
     * a page starting at index 4 with a log of orderIndex 2 gets its new row at index 6, and every
     * later row shifts down by one.
     */
    private void addOthers(JSONArray pageitem, Map<Integer, Quoted_Billitem4tbq> othersMap, Map<Integer, List<BillItemLog>> others) {
        int size = pageitem.size();
        JSONObject pageTreeData = null;
        Set<Integer> isDeal = Sets.newHashSet();
        Map<Integer, Integer> pageStart = Maps.newHashMap();

        for (int i = 0; i < size; i++) {
            pageTreeData = (JSONObject) pageitem.get(i);
            int pageid = (int) pageTreeData.get("pageid");
            // Start indexes are recorded as rows are reached, after earlier insertions, so they
            // match the rows' current positions.
            if (!pageStart.containsKey(pageid)) {
                pageStart.put(pageid, i);
            }
            // isDeal limits insertion to the first flag-3 row of each page.
            if (!isDeal.contains(pageid)) {
                if (pageTreeData.containsKey("flag") && ((int) pageTreeData.get("flag")) == 3) {
                    isDeal.add(pageid);
                    // Each log's billitemId must be present in othersMap, since convertToJson
                    // reads that bill item's fields.
                    List<BillItemLog> logs = others.get(pageid);
                    if (logs != null && logs.size() > 0) {
                        for (BillItemLog log : logs) {
                            //add to pageitem
                            pageitem.add(
                                    pageStart.get(pageid) + log.orderIndex,
                                    convertToJson(othersMap.get(log.billitemId), log));

                            // Growing size lets the loop reach rows pushed past the original end;
                            // inserted rows carry flag 31, so they never trigger another
                            // insertion.
                            size = size + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a flag-31 page row from the first PageTreeData stored in the log plus the bill item's
     * ids and unit; the log detail must hold at least one entry.
     */
    private JSONObject convertToJson(Quoted_Billitem4tbq billItem, BillItemLog log) {
        Optional<List<TenderProjectPageIndex.PageTreeData>> detail = log.detailStrToObject();
        TenderProjectPageIndex.PageTreeData p = detail.get().get(0);

        //deal expandcolumns
        if(p.rowData.containsKey("expandcolumns") && p.rowData.containsKey("source") &&
                Objects.equal(p.rowData.get("source"),1 /*others deal source = 1*/)){
            JSONArray expandcolumns = (JSONArray)p.rowData.get("expandcolumns");
            //non preliminary item
            if(!PageTypeConvertor.isPreliminaryItem(p.reportPageType)){
                List<JSONObject> qtyjb = Lists.newArrayList();
                List<JSONObject> amountjb = Lists.newArrayList();

                // AtomicInteger serves only as a mutable counter inside the lambda.
                AtomicInteger index = new AtomicInteger(expandcolumns.size()/2);

                expandcolumns.forEach(e -> {
                    JSONObject expandcolumn = (JSONObject)e;
                    //前半部分是工程量
                    if(index.get() > 0){
                        qtyjb.add(expandcolumn);
                    }else{
                        amountjb.add(expandcolumn);
                    }
                    index.decrementAndGet();
                });

                // The same array is cleared and refilled, so rowData keeps the new order.
                expandcolumns.clear();

                for(int i = 0 ; i< qtyjb.size(); i++){
                    expandcolumns.add(qtyjb.get(i));
                    JSONObject amount = amountjb.get(i);
                    Object value = amount.get("value");
                    // Non-numeric amount values are blanked to an empty string.
                    amount.put("value", DataUtil.isNumeric(value) ? value : "");
                    expandcolumns.add(amount);
                }
            }

            p.rowData.put("expandcolumns",expandcolumns);
        }

        // rowData becomes a JSON object, and the fields below are set on top of it.
        JSONObject json = (JSONObject) JSON.toJSON(p.rowData);

        //bill item id
        json.put("billitemid", billItem.getTbqbillitemid());
        //bill item p id
        json.put("billitempid", billItem.getTbqpbillitemid());
        // addcontinueflag false and flag 31 give the row the same markers as the rows pruned
        // earlier; flag 31 matches the item type dealOthers collects.
        json.put("addcontinueflag", false);

        JSONObject des = new JSONObject();
        List<JSONObject> dess = Lists.newArrayList();
        dess.add(des);
        // description is an array holding one object, with an empty string when the stored
        // description is null.
        des.put("description", p.description != null ? p.description : "");

        json.put("description", dess);
        json.put("flag", 31);
        json.put("unit", billItem.getUnit());
        //item id
        json.put("itemid", p.id);

        return json;
    }
}

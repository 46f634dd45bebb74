/*
 * Saves edits to the rows of a bill of quantities in a tender project: supplier quote values,
 * evaluator adjustments, adopted values, breakdown-line expressions and per-supplier discounts.
 * Each public method first resolves the owning project, either through
 * projectMapper.getMainBySubId for the calling user or through the subproject record. It then
 * writes the changed rows through the mappers. Finally it calls
 * fileCacheService.removeAllProjectFileFromCache with that project id, so the cached files for the
 * project are dropped after every successful save. Row payloads arrive as maps keyed by column
 * name. When an "isExtend" flag is present, quantities and amounts are JSON objects keyed by
 * sub-id. Breakdown lines live in a JSON "extend" string on detail, bill item and adopt records;
 * the code decodes it with extendStrToObject, edits it and re-encodes it with extendObjectToStr.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.DBLock;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Discount4tbqMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.i.BillItemDataService;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.web.rest.vm.BreakDownVM;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring builds this service and injects its collaborators through the constructor. Every field is
 * final and set only there, so the methods share no mutable state and work only on their arguments
 * and the database.
 */
@Service
public class BillItemDataServiceImp implements BillItemDataService {
    private Logger log = LoggerFactory.getLogger(getClass());
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final Quoted_Discount4tbqMapper quotedDiscount4tbqMapper;
    private final FileCacheService fileCacheService;
    private final SubprojectMapper subprojectMapper;
    /**
     * Receives the keys of a quote row that saveQuoteDetail does not handle itself.
     */
    private final BillItemManageService billItemManageService;

    public BillItemDataServiceImp(Quoted_Detail4tbqMapper quotedDetail4tbqMapper, Supplier_SubprojectMapper supplierSubprojectMapper,
                                  Quoted_Billitem4tbqMapper billitemMapper, SecurityService securityService, Project_QueryMapper projectMapper,
                                  Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper, FileCacheService fileCacheService, Quoted_Discount4tbqMapper quotedDiscount4tbqMapper, SubprojectMapper subprojectMapper, BillItemManageService billItemManageService, DBLock dbLock) {
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.fileCacheService = fileCacheService;
        this.quotedDiscount4tbqMapper = quotedDiscount4tbqMapper;
        this.subprojectMapper = subprojectMapper;
        this.billItemManageService = billItemManageService;
    }


    /**
     * Saves a supplier's own quote edits for one bill item row. If the user cannot reach a project
     * for the subproject, nothing is written and false is returned. The keys adjustnetrate,
     * adjustnetamount, remark, qty and unit are written to the user's detail row or to the bill
     * item. Each of them triggers an immediate insertOrUpdate. Any other key except
     * adjustnetrateexp is left for billItemManageService.updateBillItem. Because the method is
     * transactional, an unchecked exception from any mapper call rolls back the writes already
     * made in this call.
     */
    @Override
    @Transactional
    public boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        Project_Query project = this.projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTree.subProjectId));
        // The keys are copied into a list because the loop removes handled keys from rowData.
        // Iterating the live key set while removing from the map would typically fail fast.
        List<String> keys = Lists.newArrayList(dataLevelTree.rowData.keySet());
        // Looks up the existing detail row for this bill item and user, passing an empty third
        // argument. A missing row is replaced by a new object, so the later insertOrUpdate creates
        // it.
        Quoted_Detail4tbq detail = this.quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(dataLevelTree.rId, user.getUserid(), "");
        // The bill item is loaded up front. Only the unit, qty and adjustnetamount branches use
        // it, and those branches expect it to exist.
        Quoted_Billitem4tbq billItem = this.billitemMapper.selectByPrimaryKey(dataLevelTree.rId);
        if (detail == null) {
            detail = new Quoted_Detail4tbq();
        }
        detail.setBillitemid(dataLevelTree.rId);
        if (project != null) {
            // Set when any key falls outside the handled set, so the remaining keys are passed on
            // once after the loop rather than once per key.
            AtomicBoolean isOthers = new AtomicBoolean(false);
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                // The five keys written directly. adjustnetrateexp is read only together with
                // adjustnetrate, and the else branch below skips it. As a result it never triggers
                // billItemManageService and is never removed from rowData.
                if (Objects.equal(key, "adjustnetrate") || Objects.equal(key, "adjustnetamount") || Objects.equal(key, "remark") || Objects.equal(key, "qty") || Objects.equal(key, "unit")) {
                    if (Objects.equal(key, "adjustnetrate")) {
                        // Concatenating with "" stores a null map value as the text "null".
                        detail.setNetrate(dataLevelTree.rowData.get("adjustnetrate") + "");
                        // A rate sent without an amount clears the amount. If an amount is also
                        // sent, the next step stores it. Example: {adjustnetrate:"12.5"} gives
                        // netrate "12.5" and netamount "". {adjustnetrate:"12.5",
                        // adjustnetamount:"250"} keeps "250", and when the adjustnetamount key is
                        // reached its branch leaves the rate alone because adjustnetrate is among
                        // the keys.
                        if (!keys.contains("adjustnetamount")) {
                            detail.setNetamount("");
                        }
                        if (dataLevelTree.rowData.get("adjustnetamount") != null) {
                            detail.setNetamount(dataLevelTree.rowData.get("adjustnetamount") + "");
                        }
                        if (keys.contains("adjustnetrateexp")) {
                            detail.setNetrateexp(String.valueOf(dataLevelTree.rowData.get("adjustnetrateexp")));
                        }
                    } else if (Objects.equal(key, "unit")) {
                        // The unit goes straight onto the bill item and is persisted at once. The
                        // value must be a String or the cast throws.
                        billItem.setUnit((String) dataLevelTree.rowData.get("unit"));
                        this.billitemMapper.updateByPrimaryKey(billItem);
                    } else if (Objects.equal(key, "qty")) {
                        // With isExtend, qty is a JSON object keyed by sub-id, and the row's id
                        // picks the entry. Example: stored {"3":"10"}, id 5, qty 4 gives
                        // {"3":"10","5":"4"}. An empty stored qty starts from an empty object.
                        if (dataLevelTree.rowData.containsKey("isExtend")) {
                            JSONObject qtyJson = null;
                            if (StringUtils.isEmpty(billItem.getQty())) {
                                qtyJson = new JSONObject();
                            } else {
                                qtyJson = JSON.parseObject(billItem.getQty());
                            }
                            // If parsing gives null, the stored qty is left unchanged.
                            if (qtyJson != null) {
                                qtyJson.put(String.valueOf(dataLevelTree.rowData.get("id")), dataLevelTree.rowData.get("qty") + "");
                                billItem.setQty(qtyJson.toJSONString());
                            }

                            // When the bill item carries a net amount, every entry of the detail's
                            // JSON amount is set to "". The sub-ids are kept, so a quantity entry
                            // wipes previously entered amounts. The check reads the bill item,
                            // while the parse reads the detail.
                            if (!StringUtils.isEmpty(billItem.getNetamount())) {
                                JSONObject amountJson = JSON.parseObject(detail.getNetamount());
                                if (amountJson != null) {
                                    for (String key1 : amountJson.keySet()) {
                                        amountJson.put(key1, "");
                                    }
                                    detail.setNetamount(amountJson.toJSONString());
                                }
                            }
                        } else {
                            // Plain qty path: the quantity is stored as a String and the detail
                            // amount is cleared. Quantity and amount are therefore not held
                            // together.
                            billItem.setQty((String) dataLevelTree.rowData.get("qty"));
                            detail.setNetamount("");
                        }
                        // The bill item is persisted after either qty path.
                        this.billitemMapper.updateByPrimaryKey(billItem);
                    } else if (Objects.equal(key, "adjustnetamount")) {
                        // Extended amount path. When the detail has no amount yet, it starts from
                        // the bill item's JSON amount, so untouched sub-ids keep the bill item's
                        // values.
                        if (dataLevelTree.rowData.containsKey("isExtend")) {
                            if (StringUtils.isEmpty(detail.getNetamount())) {
                                detail.setNetamount(billItem.getNetamount());
                            }
                            JSONObject amountJson = JSON.parseObject(detail.getNetamount());
                            if (amountJson != null) {
                                Object id = dataLevelTree.rowData.get("id");
                                Object adjustnetamount = dataLevelTree.rowData.get("adjustnetamount");
                                // id is either one String or a List paired index by index with a
                                // list of amounts. Example: id [3,5] with amounts ["100","200"]
                                // gives "3":"100","5":"200". The amount list must be at least as
                                // long as the id list. An id of any other type puts nothing, but
                                // the JSON is still re-serialized.
                                if (id instanceof String) {
                                    amountJson.put(String.valueOf(dataLevelTree.rowData.get("id")), adjustnetamount + "");

                                } else if (id instanceof List) {
                                    List<Integer> ids = (List<Integer>) id;
                                    List<String> adjustnetamounts = (List<String>) adjustnetamount;
                                    for (int i = 0; i < ids.size(); i++) {
                                        amountJson.put(String.valueOf(ids.get(i)), adjustnetamounts.get(i) + "");
                                    }
                                }
                                detail.setNetamount(amountJson.toJSONString());
                            }
                            JSONObject qtyJson = null;
                            // Mirror of the qty path: entering an extended amount blanks every qty
                            // entry on the bill item, keeping the sub-ids.
                            if (!StringUtils.isEmpty(billItem.getQty())) {
                                qtyJson = JSON.parseObject(billItem.getQty());
                                for (String key1 : qtyJson.keySet()) {
                                    qtyJson.put(key1, "");
                                }
                                billItem.setQty(qtyJson.toJSONString());
                            }
                        } else {
                            // Plain amount path: the amount is stored as text and the bill item
                            // qty becomes "".
                            detail.setNetamount(String.valueOf(dataLevelTree.rowData.get("adjustnetamount")));
                            billItem.setQty("");
                        }
                        // An amount sent without a rate clears both the rate and its expression,
                        // so a row holds either a rate or a directly entered amount.
                        if (!keys.contains("adjustnetrate")) {
                            detail.setNetrate("");
                            detail.setNetrateexp("");
                        }
                        this.billitemMapper.updateByPrimaryKey(billItem);
                    } else if (Objects.equal(key, "remark")) {
                        // The remark must be a String or the cast throws.
                        detail.setRemark((String) dataLevelTree.rowData.get("remark"));
                    }

                    // For every handled key, the detail is saved and the supplier's first-save
                    // time is touched. Three handled keys mean three writes. Removing the key
                    // leaves only unhandled keys for billItemManageService.
                    detail.setUserid(user.getUserid());
                    this.quotedDetail4tbqMapper.insertOrUpdate(detail);
                    this.supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), dataLevelTree.subProjectId + "");
                    //删除已经处理的key
                    dataLevelTree.rowData.remove(key);
                } else if (!Objects.equal(key, "adjustnetrateexp")) {
                    isOthers.set(true);
                }
            }
            if (isOthers.get()) {
                // Receives the same tree with the handled keys already removed. adjustnetrateexp
                // is still present.
                this.billItemManageService.updateBillItem(user, dataLevelTree);
            }
            isSuccess = true;
            // The cache is cleared only when the project was found, which is also the only case
            // that returns true.
            this.fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
        }
        return isSuccess;
    }


    /**
     * Saves evaluator adjustments for one row. Each rowData key names a target. "pte" edits the
     * bill item's adjusted fields, and "adopted" edits the adopt record. Any other key is a
     * supplier user id whose detail row gets adjusted values. Each value is a map from field name
     * to string. There is no transaction here, so records are written key by key, and a failure
     * partway keeps the keys already written.
     */
    @Override
    public boolean saveEvaluationDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        // The project id is read from the subproject record. Only a positive id lets any write
        // happen; otherwise false is returned.
        int projectId = this.subprojectMapper.selectByPrimaryKey(dataLevelTree.subProjectId).getQueryprojectid();
        if (projectId > 0) {
            Set<String> keys = dataLevelTree.rowData.keySet();
            // Keys are independent. Each key loads or creates at most one detail, one bill item
            // and one adopt record, and writes them at the end of its own iteration.
            keys.forEach(key -> {
                Quoted_Detail4tbq detail = null;
                Quoted_Billitem4tbq billItem = null;
                Quoted_Adopt4tbq adopt = null;
                // Unchecked cast: a value that is not a map throws ClassCastException. A null
                // value skips the edits, and nothing is written for that key.
                Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
                if (value != null) {
                    if (Objects.equal("pte", key)) {
                        billItem = this.billitemMapper.selectByPrimaryKey(dataLevelTree.rId);
                        if (value.containsKey("adjustnetrate")) {
                            billItem.setAdjustnetrate(value.get("adjustnetrate"));
                        }
                        if (value.containsKey("adjustnetrateexp")) {
                            billItem.setAdjustnetrateexp(value.get("adjustnetrateexp"));
                        }
                        if (value.containsKey("adjustnetamount")) {
                            if (value.containsKey("isExtend")) {
                                // The adjusted amount JSON starts from the existing adjusted
                                // amount, else from the original net amount, so unedited sub-ids
                                // keep their current value. Example: netamount
                                // {"1":"100","2":"50"} with no adjustment yet, id "2", amount "40"
                                // gives {"1":"100","2":"40"}.
                                JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billItem.getAdjustnetamount()) ? billItem.getNetamount() : billItem.getAdjustnetamount());
                                if (amountJson != null) {
                                    amountJson.put(value.get("id"), value.get("adjustnetamount"));
                                    billItem.setAdjustnetamount(amountJson.toJSONString());
                                }
                            } else {
                                billItem.setAdjustnetamount(value.get("adjustnetamount"));
                            }
                        }
                        if (value.containsKey("remark")) {
                            billItem.setRemark(value.get("remark"));
                        }
                    } else if (Objects.equal("adopted", key)) {
                        // For t == 2, rId names a detail row, and the adopt record is keyed by
                        // that detail's bill item. For any other t, rId is used directly as the
                        // bill item id.
                        switch (dataLevelTree.t) {
                            case 2: {
                                detail = this.quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                                break;
                            }
                        }
                        if (detail != null) {
                            adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(detail.getBillitemid());
                            if (adopt == null) {
                                adopt = new Quoted_Adopt4tbq();
                                adopt.setBillitemid(detail.getBillitemid());
                                // createId comes from the currently logged-in user, not from the
                                // user argument.
                                adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                            }
                        } else {
                            adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                            if (adopt == null) {
                                adopt = new Quoted_Adopt4tbq();
                                adopt.setBillitemid(dataLevelTree.rId);
                                adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                            }
                        }
                        if (value.containsKey("adjustnetrate")) {
                            adopt.setAdoptnetrate(value.get("adjustnetrate"));
                            // An adopted rate or amount sets userid to the fixed "-1". This
                            // overwrites any user id that saveEvaluationAdopt stored earlier.
                            adopt.setUserid("-1");
                        }
                        if (value.containsKey("adjustnetamount")) {
                            adopt.setAdoptnetamount(value.get("adjustnetamount"));
                            adopt.setUserid("-1");
                        }
                        // The remark is always written. An absent key stores "", which clears an
                        // existing adopted remark; saveEvaluationAdopt instead keeps it on
                        // existing records.
                        if (value.containsKey("remark")) {
                            adopt.setAdoptremark(value.get("remark") != null ? value.get("remark") : "");
                        } else {
                            adopt.setAdoptremark("");
                        }
                    } else {
                        // For t 1, rId is the bill item and the key is the supplier user id, and a
                        // missing detail is created. For t 2, rId is the detail's own key. For any
                        // other t, detail stays null and nothing is written for this key.
                        switch (dataLevelTree.t) {
                            case 1: {
                                detail = this.quotedDetail4tbqMapper.selectBillitemQuoteDetail(dataLevelTree.rId, key);
                                if (detail == null) {
                                    detail = new Quoted_Detail4tbq();
                                    detail.setBillitemid(dataLevelTree.rId);
                                    detail.setUserid(key);
                                }
                                break;
                            }
                            case 2:
                                detail = this.quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                                break;
                        }
                        if (detail != null) {
                            if (value.containsKey("adjustnetrate")) {
                                detail.setAdjustnetrate(value.get("adjustnetrate"));
                            }
                            if (value.containsKey("adjustnetrateexp")) {
                                detail.setAdjustnetrateexp(value.get("adjustnetrateexp"));
                            }
                            if (value.containsKey("adjustnetamount")) {
                                if (value.containsKey("isExtend")) {
                                    // Same fallback as the pte path: adjusted amount first, else
                                    // net amount. The id goes through String.valueOf, so a numeric
                                    // id is accepted here.
                                    JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(detail.getAdjustnetamount()) ? detail.getNetamount() : detail.getAdjustnetamount());
                                    if (amountJson != null) {
                                        amountJson.put(String.valueOf(value.get("id")), value.get("adjustnetamount"));
                                        detail.setAdjustnetamount(amountJson.toJSONString());
                                    }
                                } else {
                                    detail.setAdjustnetamount(value.get("adjustnetamount"));
                                }
                            }
                            if (value.containsKey("remark")) {
                                detail.setAdjustRemark(value.get("remark"));
                            }
                        }
                    }
                }
                // Only the records this key touched are non-null, so each key writes only its own
                // target.
                if (detail != null) {
                    this.quotedDetail4tbqMapper.insertOrUpdate(detail);
                }
                if (billItem != null) {
                    this.billitemMapper.updateByPrimaryKeySelective(billItem);
                }
                if (adopt != null) {
                    this.quotedAdopt4tbqMapper.insertOrUpdate(adopt);
                }
            });
            isSuccess = true;
            // Runs once after all keys are processed, even if no key produced a write.
            this.fileCacheService.removeAllProjectFileFromCache(projectId);
        }
        return isSuccess;
    }

    /**
     * Deletes the adopt record and the detail row identified by rId, after confirming that the
     * user can reach the subproject's project; otherwise it returns false without deleting.
     * delByPrimaryKey takes a list of string ids, so the single id is wrapped. The two deletes are
     * not in one transaction.
     */
    @Override
    public boolean deleteOthers(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        Project_Query project = this.projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTree.subProjectId));
        if (project == null) {
            return false;
        }
        List<String> billItemList = Lists.newArrayList();
        billItemList.add(String.valueOf(dataLevelTree.rId));
        this.quotedAdopt4tbqMapper.delByPrimaryKey(billItemList);
        this.quotedDetail4tbqMapper.deleteByPrimaryKey(dataLevelTree.rId);
        this.fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
        return true;
    }

    /**
     * Batch save of adopted values for many rows. Only the first tree's subproject is checked for
     * access, so all trees are expected to belong to that project. Only "adopted" keys are used.
     * On existing records, absent fields keep their stored values; on new records they become "".
     * Example: an existing record with remark "ok", given only {adjustnetamount:"90"}, keeps "ok".
     */
    @Override
    public boolean saveEvaluationAdopt(User user, List<SubProjectTreeIndex.DataLevelTree> dataLevelTrees) {
        boolean isSuccess = false;
        if (dataLevelTrees != null && dataLevelTrees.size() > 0) {
            Project_Query project = this.projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTrees.get(0).subProjectId));
            if (project != null) {
                List<Quoted_Adopt4tbq> adopts = Lists.newArrayList();
                dataLevelTrees.forEach(dataLevelTree -> {
                    Set<String> keys = dataLevelTree.rowData.keySet();
                    keys.forEach(key -> {
                        Quoted_Detail4tbq detail = null;
                        Quoted_Adopt4tbq adopt = null;
                        if (Objects.equal("adopted", key)) {
                            // Here the value must be a non-null map, because containsKey is called
                            // on it unconditionally.
                            Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
                            switch (dataLevelTree.t) {
                                case 2: {
                                    detail = this.quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                                    break;
                                }
                            }
                            // Marks a record created in this call, so absent fields are
                            // initialised to "" instead of left untouched.
                            boolean isNew = false;
                            if (detail != null) {
                                adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(detail.getBillitemid());
                                if (adopt == null) {
                                    adopt = new Quoted_Adopt4tbq();
                                    adopt.setBillitemid(detail.getBillitemid());
                                    adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                                    isNew = true;
                                }
                            } else {
                                adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                                if (adopt == null) {
                                    adopt = new Quoted_Adopt4tbq();
                                    adopt.setBillitemid(dataLevelTree.rId);
                                    adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                                    isNew = true;
                                }
                            }
                            if (value.containsKey("adjustnetrate")) {
                                adopt.setAdoptnetrate(value.get("adjustnetrate"));
                            } else {
                                if (isNew) {
                                    adopt.setAdoptnetrate("");
                                }
                            }
                            if (value.containsKey("adjustnetamount")) {
                                adopt.setAdoptnetamount(value.get("adjustnetamount"));
                            } else {
                                if (isNew) {
                                    adopt.setAdoptnetamount("");
                                }
                            }
                            if (value.containsKey("remark")) {
                                adopt.setAdoptremark(value.get("remark") != null ? value.get("remark") : "");
                            } else {
                                if (isNew) {
                                    adopt.setAdoptremark("");
                                }
                            }
                            // The adopting user id comes from the payload, unlike
                            // saveEvaluationDetail, which writes "-1".
                            if (value.containsKey("userId")) {
                                adopt.setUserid(value.get("userId"));
                            } else {
                                if (isNew) {
                                    adopt.setUserid("");
                                }
                            }
                            // The breakdown is round-tripped through JSON text to turn the generic
                            // payload into Itembreakdown objects. A fresh ExtendObject with only
                            // itembreakdown set replaces whatever extend data the record held.
                            if (value.containsKey("adjustbreakdown")) {
                                Quoted_Adopt4tbq.ExtendObject extendObject = new Quoted_Adopt4tbq.ExtendObject();
                                String json = JSON.toJSONString(value.get("adjustbreakdown"));
                                extendObject.itembreakdown = JSON.parseArray(json, Itembreakdown.class);
                                adopt.extendObjectToStr(extendObject);
                            }
                            adopts.add(adopt);
                        }
                    });
                });
                // One batch write for every collected record. A list with no adopted keys is still
                // passed.
                this.quotedAdopt4tbqMapper.insertOrUpdateBatch(adopts);
                isSuccess = true;
                this.fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
            }
        }
        return isSuccess;
    }

    /**
     * Upserts a supplier's discount for a subproject, setting both the amount and the percent.
     * Commas are removed as thousands separators, so "1,250.00" becomes "1250.00", and a null
     * value stays null. subProjectID must parse as an int, or NumberFormatException is thrown
     * before any write. The result is the discountid held by the record object after the update or
     * insert.
     */
    @Override
    public int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String discountpercent, String discount) {


        Quoted_Discount4tbq quoted_Discount4tbq =
                this.quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(supplierid, Integer.parseInt(subProjectID));
        if (quoted_Discount4tbq != null) {
            // Comma stripping is repeated in both branches, so the stored text is the same
            // whichever branch runs.
            discountpercent = discountpercent != null ? discountpercent.replaceAll(",", "") : discountpercent;
            discount = discount != null ? discount.replaceAll(",", "") : discount;

            quoted_Discount4tbq.setDiscount(discount);
            quoted_Discount4tbq.setDiscountpercent(discountpercent);
            quotedDiscount4tbqMapper.updateByPrimaryKeySelective(quoted_Discount4tbq);
        } else {
            quoted_Discount4tbq = new Quoted_Discount4tbq();
            quoted_Discount4tbq.setSubprojectid(Integer.parseInt(subProjectID));
            quoted_Discount4tbq.setUserid(supplierid);

            discountpercent = discountpercent != null ? discountpercent.replaceAll(",", "") : discountpercent;
            discount = discount != null ? discount.replaceAll(",", "") : discount;

            quoted_Discount4tbq.setDiscount(discount);
            quoted_Discount4tbq.setDiscountpercent(discountpercent);

            quotedDiscount4tbqMapper.insertSelective(quoted_Discount4tbq);
        }
        // The subproject is reloaded only to find its project id for the cache clear.
        this.fileCacheService.removeAllProjectFileFromCache(this.subprojectMapper.selectByPrimaryKey(Integer.parseInt(subProjectID)).getQueryprojectid());
        return quoted_Discount4tbq.getDiscountid();
    }


    /**
     * Upserts one form of discount chosen by datatype. "0" stores data as the discount amount, and
     * "1" stores it as the percent. Example: "0" with "2,000" gives discount "2000". data must be
     * non-null for "0" and "1". Any other datatype updates an existing record unchanged, or
     * inserts a new one with neither value set.
     */
    @Override
    public int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String data) {


        Quoted_Discount4tbq quoted_Discount4tbq =
                this.quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(supplierid, Integer.parseInt(subProjectID));
        if (quoted_Discount4tbq != null) {

            if (datatype.equalsIgnoreCase("0")) {
                data = data.replaceAll(",", "");
                quoted_Discount4tbq.setDiscount(data);
                // On an existing record the other form is set to "", so only one of amount or
                // percent is held.
                quoted_Discount4tbq.setDiscountpercent("");
            } else if (datatype.equalsIgnoreCase("1")) {
                data = data.replaceAll(",", "");
                quoted_Discount4tbq.setDiscount("");
                quoted_Discount4tbq.setDiscountpercent(data);
            }
            quotedDiscount4tbqMapper.updateByPrimaryKeySelective(quoted_Discount4tbq);
        } else {
            quoted_Discount4tbq = new Quoted_Discount4tbq();
            quoted_Discount4tbq.setSubprojectid(Integer.parseInt(subProjectID));
            quoted_Discount4tbq.setUserid(supplierid);


            // A new record leaves the other form unset rather than "".
            if (datatype.equalsIgnoreCase("0")) {
                data = data.replaceAll(",", "");
                quoted_Discount4tbq.setDiscount(data);
            } else if (datatype.equalsIgnoreCase("1")) {
                data = data.replaceAll(",", "");
                quoted_Discount4tbq.setDiscountpercent(data);
            }

            quotedDiscount4tbqMapper.insertSelective(quoted_Discount4tbq);
        }
        this.fileCacheService.removeAllProjectFileFromCache(this.subprojectMapper.selectByPrimaryKey(Integer.parseInt(subProjectID)).getQueryprojectid());
        return quoted_Discount4tbq.getDiscountid();
    }


    /**
     * Saves a supplier's edit to one breakdown line, either its percentage expression or its rate
     * expression, in one transaction. The breakdown is copied from the bill item into the
     * supplier's detail the first time, and each later edit changes the detail's copy.
     */
    @Override
    @Transactional
    public boolean saveQuoteBreakDownDetail(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        Project_Query project = this.projectMapper.getMainBySubId(user.getUserid(), String.valueOf(breakDownVM.subProjectId));
        if (project != null) {
            Quoted_Detail4tbq detail = this.quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(breakDownVM.getBillItemId(), user.getUserid(), "");
            if (detail == null) {
                detail = new Quoted_Detail4tbq();
                Quoted_Billitem4tbq billitem = this.billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                AtomicInteger index = new AtomicInteger(0);
                // 将随后不可用的值设空
                extendObject.itembreakdown.forEach(breakdown -> {
                    if (index.get() != 0 && breakdown.rateType != 4) {
                        breakdown.percentageExpr = "";
                        breakdown.rateExpr = "";
                    } else {
                        index.set(1);
                    }
                });
                detail.setExtend(JSON.toJSONString(extendObject));
                detail.setBillitemid(billitem.getBillitemid());
                detail.setUserid(user.getUserid());
            } else if (detail.getExtend() == null) {
                Quoted_Billitem4tbq billitem = this.billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                detail.setExtend(JSON.toJSONString(extendObject));
            }
            Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
            // The index must lie within the breakdown list, or get throws.
            Itembreakdown itembreakdown = detailExtendObject.itembreakdown.get(breakDownVM.getIndex());
            // "percent" edits percentageExpr and "rate" edits rateExpr. Any other type still saves
            // the detail unchanged, touches the first-save time and clears the cache. A null type
            // throws when the switch runs.
            switch (breakDownVM.getType()) {
                case "percent": {
                    itembreakdown.percentageExpr = breakDownVM.value;
                    break;
                }
                case "rate": {
                    itembreakdown.rateExpr = breakDownVM.value;
                    break;
                }
            }
            // Re-encoding is required because the mapper stores the extend string, not the decoded
            // object.
            detail.extendObjectToStr(detailExtendObject);
            this.quotedDetail4tbqMapper.insertOrUpdate(detail);
            this.supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), breakDownVM.subProjectId + "");
            isSuccess = true;
            this.fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
        }

        return isSuccess;
    }

    /**
     * Saves an evaluator's rateExpr for one breakdown line. The type names the target: "pte" is
     * the bill item, "adopted" is the adopt record, and anything else is the detail of the
     * supplier given by getUserId. There is no transaction. A null value skips every edit but
     * still returns true and clears the cache.
     */
    @Override
    public boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        // subProjectId is a String here and must parse as an int.
        Integer projectId = this.subprojectMapper.selectByPrimaryKey(Integer.parseInt(breakDownVM.subProjectId)).getQueryprojectid();
        if (projectId != null) {
            String key = breakDownVM.getType();
            Quoted_Detail4tbq detail = null;
            Quoted_Billitem4tbq billItem = null;
            Quoted_Adopt4tbq adopt = null;
            String value = breakDownVM.value;
            int billItemId = breakDownVM.getBillItemId();
            if (value != null) {
                if (Objects.equal("pte", key)) {
                    billItem = this.billitemMapper.selectByPrimaryKey(billItemId);
                    Quoted_Billitem4tbq.ExtendObject extendObject = billItem.extendStrToObject().get();
                    Itembreakdown itembreakdown = extendObject.itembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    // The bill item is written with updateBreakDownByPrimaryKeySelective at the
                    // end.
                    billItem.extendObjectToStr(extendObject);
                } else if (Objects.equal("adopted", key)) {
                    adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(billItemId);
                    // A new adopt record is seeded from the bill item's breakdown with the same
                    // blanking rule as the supplier path, and gets userid "-1". An existing record
                    // keeps its userid.
                    if (adopt == null) {
                        adopt = new Quoted_Adopt4tbq();
                        adopt.setBillitemid(billItemId);
                        adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                        Quoted_Billitem4tbq billitem = this.billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        AtomicInteger index = new AtomicInteger(0);
                        // 将随后不可用的值设空
                        extendObject.itembreakdown.forEach(breakdown -> {
                            if (index.get() != 0 && breakdown.rateType != 4) {
                                breakdown.percentageExpr = "";
                                breakdown.rateExpr = "";
                            } else {
                                index.set(1);
                            }
                        });
                        adopt.setExtend(JSON.toJSONString(extendObject));
                        adopt.setBillitemid(billitem.getBillitemid());
                        adopt.setUserid("-1");
                    }
                    Quoted_Adopt4tbq.ExtendObject adoptExtendObject = adopt.extendStrToObject().get();
                    Itembreakdown itembreakdown = adoptExtendObject.itembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    adopt.extendObjectToStr(adoptExtendObject);
                } else {
                    String userId = breakDownVM.getUserId();
                    detail = this.quotedDetail4tbqMapper.selectBillitemQuoteDetail(billItemId, userId);
                    if (detail == null) {
                        detail = new Quoted_Detail4tbq();
                        Quoted_Billitem4tbq billitem = this.billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        // A new supplier detail gets copyBreakDown with isFullCopy false, which
                        // renumbers the lines by position.
                        extendObject.itembreakdown = copyBreakDown(extendObject.itembreakdown, false);
                        detail.setExtend(JSON.toJSONString(extendObject));
                        detail.setBillitemid(billitem.getBillitemid());
                        detail.setUserid(userId);
                    }

                    Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
                    // On the first evaluator edit, adjustItembreakdown is created as a full copy
                    // of the supplier's lines. The encode-decode round trip yields fresh objects,
                    // so the adjusted list is edited apart from the supplier's own itembreakdown.
                    if (detailExtendObject.adjustItembreakdown == null) {
                        detailExtendObject.adjustItembreakdown = copyBreakDown(detailExtendObject.itembreakdown, true);
                        detail.extendObjectToStr(detailExtendObject);
                        detailExtendObject = detail.extendStrToObject().get();
                    }
                    // Only the adjusted list changes; the supplier's itembreakdown stays as
                    // quoted.
                    Itembreakdown itembreakdown = detailExtendObject.adjustItembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    detail.extendObjectToStr(detailExtendObject);
                }
            }

            if (detail != null) {
                this.quotedDetail4tbqMapper.insertOrUpdate(detail);
            }
            if (billItem != null) {
                this.billitemMapper.updateBreakDownByPrimaryKeySelective(billItem);
            }
            if (adopt != null) {
                this.quotedAdopt4tbqMapper.insertOrUpdate(adopt);
            }
            isSuccess = true;
            this.fileCacheService.removeAllProjectFileFromCache(projectId);
        }

        return isSuccess;
    }

    /**
     * Builds a new list in which each line's copyOne receives its position, taken as the result
     * size before adding, plus the copy flag. Three lines get positions 0, 1 and 2, and an empty
     * input gives an empty list.
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }


    /**
     * Batch save of adopted breakdown rateExpr values, one line per BreakDownVM. Only the first
     * item's subproject is checked for access. Several items for the same bill item share one
     * adopt record, so the batch holds one entry per bill item. Example: two items for bill item
     * 7, with indexes 0 and 2, edit both lines of a single record, which is added once.
     */
    @Override
    public boolean saveBreakDownEvaluationAdopt(User user, List<BreakDownVM> itembreakdowns) {
        boolean isSuccess = false;
        if (itembreakdowns != null && itembreakdowns.size() > 0) {
            Project_Query project = this.projectMapper.getMainBySubId(user.getUserid(), String.valueOf(itembreakdowns.get(0).subProjectId));
            if (project != null) {
                List<Quoted_Adopt4tbq> adopts = Lists.newArrayList();
                itembreakdowns.forEach(item -> {
                    String key = item.getType();
                    int billitemid = item.getBillItemId();
                    Quoted_Adopt4tbq adopt = null;
                    boolean isNew = false;
                    String value = item.value;
                    {
                        // The queued records are checked first, so a later item edits the object
                        // already holding earlier edits instead of reloading a stored version
                        // without them.
                        adopt = adopts.stream().filter(a -> Objects.equal(a.getBillitemid(), billitemid)).findFirst().orElse(null);
                        boolean isQueued = adopt != null;
                        if (!isQueued) adopt = this.quotedAdopt4tbqMapper.selectByPrimaryKey(billitemid);
                        if (adopt == null) {
                            adopt = new Quoted_Adopt4tbq();
                            adopt.setBillitemid(billitemid);
                            // A missing record is seeded from the bill item's breakdown with the
                            // same blanking rule used for supplier details.
                            adopt.setCreateId(this.securityService.getCurrentUser().getUserid());
                            isNew = true;
                            Quoted_Billitem4tbq billitem = this.billitemMapper.selectByPrimaryKey(billitemid);
                            Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                            AtomicInteger index = new AtomicInteger(0);
                            // 将随后不可用的值设空
                            extendObject.itembreakdown.forEach(breakdown -> {
                                if (index.get() != 0 && breakdown.rateType != 4) {
                                    breakdown.percentageExpr = "";
                                    breakdown.rateExpr = "";
                                } else {
                                    index.set(1);
                                }
                            });
                            adopt.setExtend(JSON.toJSONString(extendObject));
                            adopt.setBillitemid(billitem.getBillitemid());
                        }
                        Quoted_Adopt4tbq.ExtendObject adoptExtendObject = adopt.extendStrToObject().get();
                        Itembreakdown itembreakdown = adoptExtendObject.itembreakdown.get(item.getIndex());
                        itembreakdown.rateExpr = value;
                        adopt.extendObjectToStr(adoptExtendObject);
                        // A null remark leaves an existing remark in place, and sets "" on a new
                        // record.
                        if (item.remark != null) {
                            adopt.setAdoptremark(item.remark);
                        } else {
                            if (isNew) {
                                adopt.setAdoptremark("");
                            }
                        }
                        // The type is stored as userid on every item. For a shared bill item, the
                        // last item's type wins.
                        adopt.setUserid(key);
                        if (!isQueued) adopts.add(adopt);
                    }
                });
                // A single batch write covers every queued record, new or existing.
                this.quotedAdopt4tbqMapper.insertOrUpdateBatch(adopts);
                isSuccess = true;
                this.fileCacheService.removeAllProjectFileFromCache(project.getQueryprojectid());
            }
        }

        return isSuccess;
    }
}

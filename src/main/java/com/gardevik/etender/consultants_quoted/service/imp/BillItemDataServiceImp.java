/*
 * Saves a user's edits to quoted bill items into three stores: the per-user Quoted_Detail4tbq
 * record, the Quoted_Billitem4tbq row itself, or the Quoted_Adopt4tbq record. The edits cover net
 * rate, net amount, qty, unit, remark and single breakdown-row expressions. Most methods first
 * resolve the main project with projectMapper.getMainBySubId for the user and sub-project, and
 * return false without writing when none is found. When no detail exists yet, its breakdown is
 * seeded from the bill item's extend JSON, with expressions cleared on some rows. Each path that
 * returns true then evicts the query project's cached sub-project file through fileCacheService.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.service.i.BillItemDataService;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring bean with an explicit name; all nine collaborators arrive through the single constructor.
 */
@Service("consultants_quoted_BillItemDataService")
public class BillItemDataServiceImp implements BillItemDataService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Row-data keys handled by saveQuoteDetail; ADJUSTNETRATEEXP is read only while handling
     * ADJUSTNETRATE and is otherwise skipped.
     */
    private static final String ADJUSTNETAMOUNT = "adjustnetamount";
    private static final String ADJUSTNETRATE = "adjustnetrate";
    private static final String ADJUSTNETRATEEXP = "adjustnetrateexp";

    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final FileCacheService fileCacheService;
    private final SubprojectMapper subprojectMapper;
    private final BillItemManageService billItemManageService;

    public BillItemDataServiceImp(Quoted_Detail4tbqMapper quotedDetail4tbqMapper, Supplier_SubprojectMapper supplierSubprojectMapper, Quoted_Billitem4tbqMapper billitemMapper, SecurityService securityService, Project_QueryMapper projectMapper, Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper, FileCacheService fileCacheService, SubprojectMapper subprojectMapper, BillItemManageService billItemManageService) {
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.fileCacheService = fileCacheService;
        this.subprojectMapper = subprojectMapper;
        this.billItemManageService = billItemManageService;
    }

    /**
     * Applies one grid row edit. Each recognised key updates the detail or bill item, upserts the
     * detail, stamps the supplier's first save time and is removed from rowData. Any other keys
     * stay in rowData and are then passed to billItemManageService. Returns true only when the
     * project lookup succeeds.
     */
    @Override
    @Transactional
    public boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        // A null result skips every write below and makes the method return false.
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTree.subProjectId));
        // Copying the keys lets the loop remove entries from rowData while iterating, and
        // keys.contains still sees keys that have already been removed.
        List<String> keys = Lists.newArrayList(dataLevelTree.rowData.keySet());
        // The user's existing detail for this bill item, or a fresh one just below; billItemid is
        // set in both cases.
        Quoted_Detail4tbq detail1 = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(dataLevelTree.rId, user.getUserid(), "");
        Quoted_Billitem4tbq billItem = billitemMapper.selectByPrimaryKey(dataLevelTree.rId);
        if (detail1 == null) {
            detail1 = new Quoted_Detail4tbq();
        }
        detail1.setBillitemid(dataLevelTree.rId);
        Quoted_Detail4tbq detail = detail1;
        if (project != null) {
            // A flag that stays set when any key outside the handled names appears, so the
            // leftover row data gets forwarded after the loop.
            AtomicBoolean isOthers = new AtomicBoolean(false);
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                // Unhandled keys skip the writes and stay in rowData; ADJUSTNETRATEEXP is skipped
                // without setting the flag.
                if (!Objects.equal(key, ADJUSTNETRATE) && !Objects.equal(key, ADJUSTNETAMOUNT) && !Objects.equal(key, "remark") && !Objects.equal(key, "qty") && !Objects.equal(key, "unit")) {
                    if (!Objects.equal(key, ADJUSTNETRATEEXP)) {
                        isOthers.set(true);
                    }
                    continue;
                }
                // Net amount is cleared unless the same edit carries adjustnetamount. Example:
                // {adjustnetrate:12.5} alone gives netrate "12.5" and netamount "". If
                // adjustnetamount was handled first, its rowData entry is already removed, so the
                // get below returns null and leaves the amount that was written.
                if (Objects.equal(key, ADJUSTNETRATE)) {
                    detail.setNetrate(dataLevelTree.rowData.get(ADJUSTNETRATE) + "");
                    if (!keys.contains(ADJUSTNETAMOUNT)) {
                        detail.setNetamount("");
                    }
                    if (dataLevelTree.rowData.get(ADJUSTNETAMOUNT) != null) {
                        detail.setNetamount(dataLevelTree.rowData.get(ADJUSTNETAMOUNT) + "");
                    }
                    if (keys.contains(ADJUSTNETRATEEXP)) {
                        detail.setNetrateexp(String.valueOf(dataLevelTree.rowData.get(ADJUSTNETRATEEXP)));
                    }
                } else if (Objects.equal(key, "unit")) {
                    billItem.setUnit((String) dataLevelTree.rowData.get("unit"));
                    billitemMapper.updateByPrimaryKey(billItem);
                } else if (Objects.equal(key, "qty")) {
                    // With isExtend, qty is a JSON object keyed by the row's id. Example: qty
                    // {"3":"5"} with id 7 and qty 2 becomes {"3":"5","7":"2"}.
                    if (dataLevelTree.rowData.containsKey("isExtend")) {
                        JSONObject qtyJson = null;
                        if (StringUtils.isEmpty(billItem.getQty())) {
                            qtyJson = new JSONObject();
                        } else {
                            qtyJson = JSON.parseObject(billItem.getQty());
                        }
                        if (qtyJson != null) {
                            qtyJson.put(String.valueOf(dataLevelTree.rowData.get("id")), dataLevelTree.rowData.get("qty") + "");
                            billItem.setQty(qtyJson.toJSONString());
                        }
                        // Setting a qty blanks every entry of the detail's net amount JSON, so the
                        // two are not kept together; a null parse result is left untouched.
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
                        // A plain qty replaces the whole qty string and clears the detail's net
                        // amount.
                        billItem.setQty((String) dataLevelTree.rowData.get("qty"));
                        detail.setNetamount("");
                    }
                    billitemMapper.updateByPrimaryKey(billItem);
                } else if (Objects.equal(key, ADJUSTNETAMOUNT)) {
                    // With isExtend, an empty detail amount is first seeded from the bill item's
                    // net amount JSON before the entry for this id is written.
                    if (dataLevelTree.rowData.containsKey("isExtend")) {
                        if (StringUtils.isEmpty(detail.getNetamount())) {
                            detail.setNetamount(billItem.getNetamount());
                        }
                        JSONObject amountJson = JSON.parseObject(detail.getNetamount());
                        if (amountJson != null) {
                            Object id = dataLevelTree.rowData.get("id");
                            Object adjustnetamount = dataLevelTree.rowData.get("adjustnetamount");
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
                        // Entering an amount blanks every qty entry on the bill item, mirroring
                        // the qty branch.
                        if (!StringUtils.isEmpty(billItem.getQty())) {
                            qtyJson = JSON.parseObject(billItem.getQty());
                            for (String key1 : qtyJson.keySet()) {
                                qtyJson.put(key1, "");
                            }
                            billItem.setQty(qtyJson.toJSONString());
                        }

                    } else {
                        detail.setNetamount(String.valueOf(dataLevelTree.rowData.get(ADJUSTNETAMOUNT)));
                        billItem.setQty("");
                    }
                    // An amount entered without a rate in the same edit clears the rate and its
                    // expression.
                    if (!keys.contains(ADJUSTNETRATE)) {
                        detail.setNetrate("");
                        detail.setNetrateexp("");
                    }
                    billitemMapper.updateByPrimaryKey(billItem);
                } else if (Objects.equal(key, "remark")) {
                    detail.setRemark((String) dataLevelTree.rowData.get("remark"));
                }
                // These steps run once per handled key, so the detail is upserted after each one,
                // and the key's removal marks it as consumed.
                detail.setUserid(user.getUserid());
                quotedDetail4tbqMapper.insertOrUpdate(detail);
                supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), dataLevelTree.subProjectId + "");
                dataLevelTree.rowData.remove(key);
            }
            // rowData now holds only the keys the loop did not handle.
            if (isOthers.get()) {
                billItemManageService.updateBillItem(user, dataLevelTree);
            }
            isSuccess = true;
            fileCacheService.removeSubProjectFileFromCache(project.getQueryprojectid());
        }
        return isSuccess;
    }

    @Override
    public boolean deleteOthers(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTree.subProjectId));
        if (project == null) {
            return false;
        }
        List<String> billItemList = Lists.newArrayList();
        billItemList.add(String.valueOf(dataLevelTree.rId));
        quotedAdopt4tbqMapper.delByPrimaryKey(billItemList);
        quotedDetail4tbqMapper.deleteByPrimaryKey(dataLevelTree.rId);
        fileCacheService.removeSubProjectFileFromCache(project.getQueryprojectid());
        return true;
    }

    @Override
    @Transactional
    public boolean saveQuoteBreakDownDetail(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(breakDownVM.subProjectId));
        if (project != null) {
            Quoted_Detail4tbq detail = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(breakDownVM.getBillItemId(), user.getUserid(), "");
            // On first save, the detail copies the bill item's breakdown. The first row and rows
            // with rateType 4 keep their expressions; others are cleared. Example: rateTypes
            // [1,2,4] keep rows 0 and 2 and clear row 1. rateType is not read on the first row,
            // thanks to the short-circuit.
            if (detail == null) {
                detail = new Quoted_Detail4tbq();
                Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                // AtomicInteger acts as a mutable holder that the lambda can change.
                AtomicInteger index = new AtomicInteger(0);
                extendObject.itembreakdown.forEach(breakdown -> {
                    if (index.get() == 0 || breakdown.rateType.intValue() == 4) {
                        index.set(1);
                    } else {
                        breakdown.percentageExpr = "";
                        breakdown.rateExpr = "";
                    }
                });
                detail.setExtend(JSON.toJSONString(extendObject));
                detail.setBillitemid(billitem.getBillitemid());
                detail.setUserid(user.getUserid());
            } else {
                // An existing detail with no extend gets the bill item's breakdown uncleared.
                if (detail.getExtend() == null) {
                    Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    detail.setExtend(JSON.toJSONString(extendObject));
                }
            }
            Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
            // getIndex must lie within the breakdown list.
            Itembreakdown itembreakdown = detailExtendObject.itembreakdown.get(breakDownVM.getIndex());
            // A type other than percent or rate leaves the row unchanged but still saves; a null
            // type throws on the switch.
            switch (breakDownVM.getType()) {
                case "percent":
                    itembreakdown.percentageExpr = breakDownVM.value;
                    break;
                case "rate":
                    itembreakdown.rateExpr = breakDownVM.value;
                    break;
            }
            // Serialises the edited object back into the extend string before the upsert.
            detail.extendObjectToStr(detailExtendObject);
            quotedDetail4tbqMapper.insertOrUpdate(detail);
            supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), breakDownVM.subProjectId + "");
            isSuccess = true;
            fileCacheService.removeSubProjectFileFromCache(project.getQueryprojectid());
        }
        return isSuccess;
    }

    @Override
    @Transactional
    public boolean saveBreakDownHasFormula(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(breakDownVM.subProjectId));
        if (project != null) {
            Quoted_Detail4tbq detail = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(breakDownVM.getBillItemId(), user.getUserid(), "");
            if (detail == null) {
                detail = new Quoted_Detail4tbq();
                Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                AtomicInteger index = new AtomicInteger(0);
                extendObject.itembreakdown.forEach(breakdown -> {
                    if (index.get() == 0 || breakdown.rateType.intValue() == 4) {
                        index.set(1);
                    } else {
                        breakdown.percentageExpr = "";
                        breakdown.rate = "";
                    }
                });

                detail.setExtend(JSON.toJSONString(extendObject));
                detail.setBillitemid(billitem.getBillitemid());
                detail.setUserid(user.getUserid());
            } else {
                if (detail.getExtend() == null) {
                    Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    detail.setExtend(JSON.toJSONString(extendObject));
                }
            }

            Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
            Itembreakdown itembreakdown = detailExtendObject.itembreakdown.get(breakDownVM.getIndex());
            switch (breakDownVM.getType()) {
                case "percent":
                    itembreakdown.percentageExpr = breakDownVM.value;
                    break;
                case "rate":
                    itembreakdown.rate = breakDownVM.value;
                    break;
            }
            detail.extendObjectToStr(detailExtendObject);
            quotedDetail4tbqMapper.insertOrUpdate(detail);
            supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), breakDownVM.subProjectId + "");
            isSuccess = true;
            fileCacheService.removeSubProjectFileFromCache(project.getQueryprojectid());
        }
        return isSuccess;
    }

    @Override
    public boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        Integer projectId = subprojectMapper.selectByPrimaryKey(Integer.parseInt(breakDownVM.subProjectId)).getQueryprojectid();
        if (projectId != null) {
            String key = breakDownVM.getType();
            Quoted_Detail4tbq detail = null;
            Quoted_Billitem4tbq billItem = null;
            Quoted_Adopt4tbq adopt = null;
            String value = breakDownVM.value;
            int billItemId = breakDownVM.getBillItemId();
            if (value != null) {
                if (Objects.equal("pte", key)) {
                    billItem = billitemMapper.selectByPrimaryKey(billItemId);
                    Quoted_Billitem4tbq.ExtendObject extendObject = billItem.extendStrToObject().get();
                    Itembreakdown itembreakdown = extendObject.itembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    billItem.extendObjectToStr(extendObject);
                } else if (Objects.equal("adopted", key)) {
                    adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(billItemId);
                    // A new adopt record is seeded from the bill item with the same row-clearing
                    // as the save methods. It gets userid "-1" and the current user as creator.
                    if (adopt == null) {
                        adopt = new Quoted_Adopt4tbq();
                        adopt.setBillitemid(billItemId);
                        adopt.setCreateId(securityService.getCurrentUser().getUserid());
                        Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        AtomicInteger index = new AtomicInteger(0);
                        extendObject.itembreakdown.forEach(breakdown -> {
                            if (index.get() == 0 || breakdown.rateType.intValue() == 4) {
                                index.set(1);
                            } else {
                                breakdown.percentageExpr = "";
                                breakdown.rateExpr = "";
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
                    detail = quotedDetail4tbqMapper.selectBillitemQuoteDetail(billItemId, userId);
                    if (detail == null) {
                        detail = new Quoted_Detail4tbq();
                        Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        // A detail created here for another user gets a non-full copy of the bill
                        // item's breakdown.
                        extendObject.itembreakdown = copyBreakDown(extendObject.itembreakdown, false);
                        detail.setExtend(JSON.toJSONString(extendObject));
                        detail.setBillitemid(billitem.getBillitemid());
                        detail.setUserid(userId);
                    }
                    Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
                    // The first adjustment creates adjustItembreakdown as a full copy of the
                    // breakdown. It then re-reads the extend, so the edit below works on the
                    // object as parsed from the stored string.
                    if (detailExtendObject.adjustItembreakdown == null) {
                        detailExtendObject.adjustItembreakdown = copyBreakDown(detailExtendObject.itembreakdown, true);
                        detail.extendObjectToStr(detailExtendObject);
                        detailExtendObject = detail.extendStrToObject().get();
                    }
                    Itembreakdown itembreakdown = detailExtendObject.adjustItembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    detail.extendObjectToStr(detailExtendObject);
                }
            }
            // Only the record set by the chosen branch is non-null, so at most one of these writes
            // runs.
            if (detail != null) {
                quotedDetail4tbqMapper.insertOrUpdate(detail);
            }
            if (billItem != null) {
                billitemMapper.updateBreakDownByPrimaryKeySelective(billItem);
            }
            if (adopt != null) {
                quotedAdopt4tbqMapper.insertOrUpdate(adopt);
            }
            isSuccess = true;
            fileCacheService.removeSubProjectFileFromCache(projectId);
        }
        return isSuccess;
    }

    /**
     * Copies each breakdown item through copyOne, passing its position in the new list and the
     * full-copy flag. Example: three items yield copyOne(0,…), copyOne(1,…), copyOne(2,…).
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }
}

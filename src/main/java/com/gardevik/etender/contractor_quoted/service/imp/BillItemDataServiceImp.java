/*
 * Saves one edited row of a supplier's quote for a bill item. The edited fields arrive as a
 * key-to-value map in the data level tree. Rate, amount, remark, quantity and unit keys are
 * applied here, either to the user's quote detail record or to the bill item itself, and each is
 * removed from the map once stored. Any remaining field other than the rate expression causes the
 * reduced tree to be passed on to BillItemManageService. After a save, the project's cached
 * sub-project files are evicted.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.consultants_quoted.service.imp.BillItemManageService;
import com.gardevik.etender.contractor_quoted.service.i.BillItemDataService;
import com.gardevik.etender.contractor_quoted.service.i.FileCacheService;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 事前-供应商报价：报价明细保存获取
 */
@Service("contractor_quoted_BillItemDataService")
public class BillItemDataServiceImp implements BillItemDataService {

    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Project_QueryMapper projectMapper;
    private final FileCacheService fileCacheService;
    private final BillItemManageService billItemManageService;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Row keys handled in this class; qty and unit are matched as literals below. ADJUSTNETRATEEXP
     * is copied into the detail only inside the ADJUSTNETRATE branch.
     */
    private static final String ADJUSTNETAMOUNT = "adjustnetamount";
    private static final String ADJUSTNETRATE = "adjustnetrate";
    private static final String REMARK = "remark";
    private static final String ADJUSTNETRATEEXP = "adjustnetrateexp";

    public BillItemDataServiceImp(Quoted_Detail4tbqMapper quotedDetail4tbqMapper, Supplier_SubprojectMapper supplierSubprojectMapper, Quoted_Billitem4tbqMapper billitemMapper, Project_QueryMapper projectMapper, FileCacheService fileCacheService, BillItemManageService billItemManageService) {
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.billitemMapper = billitemMapper;
        this.projectMapper = projectMapper;
        this.fileCacheService = fileCacheService;
        this.billItemManageService = billItemManageService;
    }

    /**
     * Runs in one transaction, so the several mapper writes made per key commit or roll back
     * together when called through the Spring proxy.
     */
    @Override
    @Transactional
    public boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        // Resolves the main project from the user and sub-project id; a null result skips every
        // write and the method returns false.
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTree.subProjectId));
        // Keys are copied so that removing handled keys from rowData inside the loop does not
        // disturb iteration, and so that contains checks still see every key that was sent.
        List<String> keys = Lists.newArrayList(dataLevelTree.rowData.keySet());
        // Starts from the user's stored detail when one exists, so fields absent from this row
        // keep their values when the detail is written back.
        Quoted_Detail4tbq detail1 = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(dataLevelTree.rId, user.getUserid(), "");
        // The bill item must exist whenever unit, qty or adjustnetamount is sent, because those
        // branches write to it directly.
        Quoted_Billitem4tbq billItem = billitemMapper.selectByPrimaryKey(dataLevelTree.rId);
        if (detail1 == null) {
            detail1 = new Quoted_Detail4tbq();
        }
        detail1.setBillitemid(dataLevelTree.rId);
        Quoted_Detail4tbq detail = detail1;
        if (project != null) {
            // Set when any key outside the handled set, other than the rate expression, appears.
            AtomicBoolean isOthers = new AtomicBoolean(false);
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                if (Objects.equal(key, ADJUSTNETRATE) ||
                        Objects.equal(key, ADJUSTNETAMOUNT) ||
                        Objects.equal(key, REMARK) ||
                        Objects.equal(key, "qty") ||
                        Objects.equal(key, "unit")) {
                    if (Objects.equal(key, ADJUSTNETRATE)) {
                        detail.setNetrate(dataLevelTree.rowData.get(ADJUSTNETRATE) + "");
                        // A rate sent without an amount clears the stored amount. If the amount
                        // key was handled and removed earlier in the loop, the get below returns
                        // null, and the amount set by that branch is kept.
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
                        // Extended rows keep qty as a JSON object keyed by row id. For example,
                        // stored {"5":"10"} with id 7 and qty 3 becomes {"5":"10","7":"3"}.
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
                            // A new quantity blanks every per-id amount, for example
                            // {"5":"100","7":"30"} becomes {"5":"","7":""}. A null parse result is
                            // skipped.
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
                            billItem.setQty((String) dataLevelTree.rowData.get("qty"));
                            detail.setNetamount("");
                        }
                        billitemMapper.updateByPrimaryKey(billItem);
                    } else if (Objects.equal(key, ADJUSTNETAMOUNT)) {
                        if (dataLevelTree.rowData.containsKey("isExtend")) {
                            // When no per-id amounts are stored yet, the bill item's amount JSON
                            // seeds the detail.
                            if (StringUtils.isEmpty(detail.getNetamount())) {
                                detail.setNetamount(billItem.getNetamount());
                            }
                            JSONObject amountJson = JSON.parseObject(detail.getNetamount());
                            if (amountJson != null) {
                                Object id = dataLevelTree.rowData.get("id");
                                Object adjustnetamount = dataLevelTree.rowData.get(ADJUSTNETAMOUNT);
                                // id is either a single id or a list paired by index with a list
                                // of amounts; ids [3,4] with amounts ["10","20"] put "3":"10" and
                                // "4":"20". The amount list must be at least as long as the id
                                // list, and any other id type leaves the map unchanged.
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
                        // Checked against the original key list: an amount sent without a rate
                        // clears both the rate and its expression, just as a new amount clears the
                        // quantity above.
                        if (!keys.contains(ADJUSTNETRATE)) {
                            detail.setNetrate("");
                            detail.setNetrateexp("");
                        }
                        billitemMapper.updateByPrimaryKey(billItem);
                    } else if (Objects.equal(key, REMARK)) {
                        detail.setRemark((String) dataLevelTree.rowData.get(REMARK));
                    }
                    // After every handled key, the detail is stamped with the user and written,
                    // and the sub-project's first-save time update is called. A row with several
                    // handled keys therefore causes several writes.
                    detail.setUserid(user.getUserid());
                    quotedDetail4tbqMapper.insertOrUpdate(detail);
                    supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), dataLevelTree.subProjectId + "");
                    // Removing the key leaves only unhandled fields in rowData for updateBillItem.
                    dataLevelTree.rowData.remove(key);
                    continue;
                }
                // 其余字段（公式除外）交由清单管理服务统一更新
                if (!Objects.equal(key, ADJUSTNETRATEEXP)) {
                    isOthers.set(true);
                }
            }
            if (isOthers.get()) {
                billItemManageService.updateBillItem(user, dataLevelTree);
            }
            isSuccess = true;
            // Reached only when the project was found; evicting its cached sub-project files keeps
            // later reads from returning data from before this save.
            fileCacheService.removeSubProjectFileFromCache(project.getQueryprojectid());
        }
        return isSuccess;
    }

}

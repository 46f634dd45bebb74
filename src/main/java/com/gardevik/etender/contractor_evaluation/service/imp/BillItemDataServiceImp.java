/*
 * Saves evaluation edits to quoted bill items: values on the bill item itself ("pte"),
 * per-supplier quoted details, adopted records, per-line breakdown expressions and supplier
 * discounts. Most methods first find the project for the sub-project being edited. They then load
 * the matching row through a mapper, or build a new one, and change its fields or its JSON extend
 * breakdown. Breakdown edits follow one cycle: extendStrToObject, change one Itembreakdown by list
 * index, extendObjectToStr. Each public method writes its rows back and then evicts the project's
 * cached file through FileCacheService, so the next read rebuilds it.
 */
package com.gardevik.etender.contractor_evaluation.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.contractor_evaluation.service.i.BillItemDataService;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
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
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Registered under an explicit bean name, so it is selected by that name rather than by the
 * BillItemDataService type alone.
 */
@Service("contractor_evaluation_BillItemDataService")
public class BillItemDataServiceImp implements BillItemDataService {
    private Logger log = LoggerFactory.getLogger(getClass());

    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    /**
     * Used only by saveBreakDownHasFormula, to record a supplier's first save time on the
     * sub-project.
     */
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    /**
     * Supplies the createId of newly built adopted rows from the current security context, not
     * from any User argument the caller passes in.
     */
    private final SecurityService securityService;
    private final Project_QueryMapper projectMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final Quoted_Discount4tbqMapper quotedDiscount4tbqMapper;
    /**
     * Every method that writes data ends by evicting the project file cached for the affected
     * project id.
     */
    private final FileCacheService fileCacheService;
    private final SubprojectMapper subprojectMapper;

    /**
     * Parameter order differs from field order (fileCacheService comes before
     * quotedDiscount4tbqMapper), but each field is assigned by name, so the wiring is unaffected.
     */
    public BillItemDataServiceImp(Quoted_Detail4tbqMapper quotedDetail4tbqMapper, Supplier_SubprojectMapper supplierSubprojectMapper, Quoted_Billitem4tbqMapper billitemMapper,
                                  SecurityService securityService, Project_QueryMapper projectMapper, Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper, FileCacheService fileCacheService,
                                  Quoted_Discount4tbqMapper quotedDiscount4tbqMapper, SubprojectMapper subprojectMapper) {
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.projectMapper = projectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.fileCacheService = fileCacheService;
        this.quotedDiscount4tbqMapper = quotedDiscount4tbqMapper;
        this.subprojectMapper = subprojectMapper;
    }

    /**
     * Resolves the project id and then hands the whole row to saveDefaultEvaluationDetail; if the
     * id is not positive, nothing is written and false is returned.
     */
    @Override
    public boolean saveEvaluationDetail(SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        int projectId = 0;
        if (dataLevelTree.rowData.containsKey("projectId")) {
            // The cast requires an Integer under "projectId"; any other type throws
            // ClassCastException.
            projectId = (int) dataLevelTree.rowData.get("projectId");
        } else {
            // Falls back to the query project id of the sub-project row, so that row must exist
            // for this lookup to succeed.
            projectId = subprojectMapper.selectByPrimaryKey(dataLevelTree.subProjectId).getQueryprojectid();
        }
        if (projectId > 0) {
            isSuccess = saveDefaultEvaluationDetail(projectId, dataLevelTree);
        }
        return isSuccess;
    }

    /**
     * Sets rateExpr on one breakdown line, chosen by breakDownVM's index, in the record that the
     * type selects: "pte" edits the bill item, "adopted" edits the adopted record, and any other
     * type edits the quoted detail of breakDownVM's userId.
     */
    @Override
    public boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        // subProjectId arrives as text and is parsed, so non-numeric input throws
        // NumberFormatException before anything is read.
        Integer projectId = subprojectMapper.selectByPrimaryKey(Integer.parseInt(breakDownVM.subProjectId)).getQueryprojectid();
        if (projectId != null) {
            String key = breakDownVM.getType();
            Quoted_Detail4tbq detail = null;
            Quoted_Billitem4tbq billItem = null;
            Quoted_Adopt4tbq adopt = null;
            String value = breakDownVM.value;
            int billItemId = breakDownVM.getBillItemId();
            // A null value skips every branch, so no row is written, yet the method still returns
            // true and evicts the cache.
            if (value != null) {
                if (Objects.equal("pte", key)) {
                    billItem = billitemMapper.selectByPrimaryKey(billItemId);
                    Quoted_Billitem4tbq.ExtendObject extendObject = billItem.extendStrToObject().get();
                    // The index must lie within the breakdown list, or List.get throws
                    // IndexOutOfBoundsException.
                    Itembreakdown itembreakdown = extendObject.itembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    billItem.extendObjectToStr(extendObject);
                } else if (Objects.equal("adopted", key)) {
                    // Adopted rows are keyed by bill item id, so the bill item id is used directly
                    // as the primary key here.
                    adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(billItemId);
                    if (adopt == null) {
                        adopt = new Quoted_Adopt4tbq();
                        adopt.setBillitemid(billItemId);
                        adopt.setCreateId(securityService.getCurrentUser().getUserid());
                        Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        AtomicInteger index = new AtomicInteger(0);
                        extendObject.itembreakdown.forEach(breakdown -> {
                            if (index.get() == 0 || breakdown.rateType == 4) {
                                index.set(1);
                            } else {
                                breakdown.percentageExpr = "";
                                breakdown.rateExpr = "";
                            }
                        });
                        adopt.setExtend(JSON.toJSONString(extendObject));
                        adopt.setBillitemid(billitem.getBillitemid());
                        // A newly seeded adopted row gets userid "-1", the same marker
                        // saveDefaultEvaluationDetail sets when an adopted rate or amount is
                        // edited.
                        adopt.setUserid("-1");
                    }
                    Quoted_Adopt4tbq.ExtendObject adoptExtendObject = adopt.extendStrToObject().get();
                    Itembreakdown itembreakdown = adoptExtendObject.itembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    adopt.extendObjectToStr(adoptExtendObject);
                } else {
                    // For this branch the supplier comes from breakDownVM.getUserId(), not from
                    // the type string.
                    String userId = breakDownVM.getUserId();
                    detail = quotedDetail4tbqMapper.selectBillitemQuoteDetail(billItemId, userId);
                    if (detail == null) {
                        detail = new Quoted_Detail4tbq();
                        Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        // A new detail starts from a copy of the bill item's breakdown, made with
                        // isFullCopy false, so the bill item's own object is not edited.
                        extendObject.itembreakdown = copyBreakDown(extendObject.itembreakdown, false);
                        detail.setExtend(JSON.toJSONString(extendObject));
                        detail.setBillitemid(billitem.getBillitemid());
                        detail.setUserid(userId);
                    }
                    Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
                    // The adjusted breakdown is created lazily, on the first adjustment, as a full
                    // copy of the detail's own breakdown. It is then written out and parsed again,
                    // so the edit below starts from the stored form.
                    if (detailExtendObject.adjustItembreakdown == null) {
                        detailExtendObject.adjustItembreakdown = copyBreakDown(detailExtendObject.itembreakdown, true);
                        detail.extendObjectToStr(detailExtendObject);
                        detailExtendObject = detail.extendStrToObject().get();
                    }
                    // Adjustments go to adjustItembreakdown, which keeps the supplier's original
                    // itembreakdown unchanged.
                    Itembreakdown itembreakdown = detailExtendObject.adjustItembreakdown.get(breakDownVM.getIndex());
                    itembreakdown.rateExpr = breakDownVM.value;
                    detail.extendObjectToStr(detailExtendObject);
                }
            }
            // The branches are exclusive, so at most one of these three writes runs; the bill item
            // uses the breakdown-specific update.
            if (detail != null) quotedDetail4tbqMapper.insertOrUpdate(detail);
            if (billItem != null) billitemMapper.updateBreakDownByPrimaryKeySelective(billItem);
            if (adopt != null) quotedAdopt4tbqMapper.insertOrUpdate(adopt);
            isSuccess = true;
            fileCacheService.removeProjectFileFromCache(projectId);
        }
        return isSuccess;
    }

    /**
     * Each copy receives its position in the new list (result.size() before the add), so three
     * items get indexes 0, 1 and 2. An empty input yields an empty list, and a null input throws
     * NullPointerException at forEach.
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns, boolean isFullCopy) {
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }

    /**
     * Each rowData key other than "projectId" maps to a field-to-string map. "pte" edits the bill
     * item with id rId, "adopted" edits the adopted record, and any other key is treated as a
     * supplier user id for a quoted detail.
     */
    private boolean saveDefaultEvaluationDetail(int projectId, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        boolean isSuccess = false;
        Set<String> keys = dataLevelTree.rowData.keySet();
        keys.forEach(key -> {
            Quoted_Detail4tbq detail = null;
            Quoted_Billitem4tbq billItem = null;
            Quoted_Adopt4tbq adopt = null;
            // Inside the lambda, return acts as continue and skips the id entry that
            // saveEvaluationDetail already read.
            if (Objects.equal("projectId", key)) return;
            Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
            if (value != null) {
                if (Objects.equal("pte", key)) {
                    // For "pte", rId is the bill item id.
                    billItem = billitemMapper.selectByPrimaryKey(dataLevelTree.rId);
                    if (value.containsKey("adjustnetrate")) {
                        billItem.setAdjustnetrate(value.get("adjustnetrate"));
                    }
                    if (value.containsKey("adjustnetrateexp")) {
                        billItem.setAdjustnetrateexp(value.get("adjustnetrateexp"));
                    }
                    if (value.containsKey("adjustnetamount")) {
                        // With isExtend, amounts are a JSON object keyed by id. The base is the
                        // existing adjusted amount, or the net amount when no adjustment exists
                        // yet. Example: net {"1":"100","2":"50"} with id "2" and adjustnetamount
                        // "60" is stored as adjusted {"1":"100","2":"60"}.
                        if (value.containsKey("isExtend")) {
                            JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billItem.getAdjustnetamount()) ? billItem.getNetamount() : billItem.getAdjustnetamount());
                            // When the base text parses to null, the amount is left unchanged.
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
                    // When t is 2, rId is a quoted detail id, and the adopted row is found through
                    // that detail's bill item; otherwise rId is taken as the bill item id.
                    if (dataLevelTree.t == 2) {
                        detail = quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                    }
                    if (detail != null) {
                        adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(detail.getBillitemid());
                        if (adopt == null) {
                            adopt = new Quoted_Adopt4tbq();
                            adopt.setBillitemid(detail.getBillitemid());
                            adopt.setCreateId(securityService.getCurrentUser().getUserid());
                        }
                    } else {
                        adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                        if (adopt == null) {
                            adopt = new Quoted_Adopt4tbq();
                            adopt.setBillitemid(dataLevelTree.rId);
                            adopt.setCreateId(securityService.getCurrentUser().getUserid());
                        }
                    }
                    // Editing an adopted rate or amount marks the row with userid "-1".
                    if (value.containsKey("adjustnetrate")) {
                        adopt.setAdoptnetrate(value.get("adjustnetrate"));
                        adopt.setUserid("-1");
                    }
                    if (value.containsKey("adjustnetamount")) {
                        adopt.setAdoptnetamount(value.get("adjustnetamount"));
                        adopt.setUserid("-1");
                    }
                    // The remark is always overwritten, and a missing remark clears it;
                    // saveEvaluationAdopt instead keeps an existing remark when the key is absent.
                    if (value.containsKey("remark")) {
                        adopt.setAdoptremark(value.get("remark") != null ? value.get("remark") : "");
                    } else {
                        adopt.setAdoptremark("");
                    }
                } else {
                    // When t is 1, rId is the bill item id and the key is the supplier, and a
                    // missing detail is created. When t is 2, rId is the detail id and no detail
                    // is created. For any other t, nothing is saved for this key.
                    if (dataLevelTree.t == 1) {
                        detail = quotedDetail4tbqMapper.selectBillitemQuoteDetail(dataLevelTree.rId, key);
                        if (detail == null) {
                            detail = new Quoted_Detail4tbq();
                            detail.setBillitemid(dataLevelTree.rId);
                            detail.setUserid(key);
                        }
                    } else if (dataLevelTree.t == 2) {
                        detail = quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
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
                                // Follows the same JSON-merge rule as the bill item branch above,
                                // applied to the supplier's detail amounts.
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
            // Writes happen per key, as each key is processed, so a row with several supplier keys
            // produces several separate writes.
            if (detail != null) quotedDetail4tbqMapper.insertOrUpdate(detail);
            if (billItem != null) billitemMapper.updateByPrimaryKeySelective(billItem);
            if (adopt != null) quotedAdopt4tbqMapper.insertOrUpdate(adopt);
        });
        // Once the loop finishes, the result is always true; individual keys that matched no
        // record do not change it.
        isSuccess = true;
        fileCacheService.removeProjectFileFromCache(projectId);
        return isSuccess;
    }

    /**
     * Processes only the "adopted" entry of each tree and saves all resulting rows in one batch.
     * The project is checked, and later evicted, using only the first tree's sub-project; a null
     * result means nothing is written.
     */
    @Override
    public boolean saveEvaluationAdopt(User user, List<SubProjectTreeIndex.DataLevelTree> dataLevelTrees) {
        boolean isSuccess = false;
        if (dataLevelTrees != null && !dataLevelTrees.isEmpty()) {
            Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(dataLevelTrees.get(0).subProjectId));
            if (project != null) {
                List<Quoted_Adopt4tbq> adopts = Lists.newArrayList();
                dataLevelTrees.forEach(dataLevelTree -> {
                    Set<String> keys = dataLevelTree.rowData.keySet();
                    keys.forEach(key -> {
                        Quoted_Detail4tbq detail = null;
                        Quoted_Adopt4tbq adopt = null;
                        if (Objects.equal("adopted", key)) {
                            Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
                            if (dataLevelTree.t == 2) {
                                detail = quotedDetail4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                            }
                            // isNew controls defaults: a field absent from the input is blanked on
                            // a new row but left as it is on an existing one.
                            boolean isNew = false;
                            if (detail != null) {
                                adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(detail.getBillitemid());
                                if (adopt == null) {
                                    adopt = new Quoted_Adopt4tbq();
                                    adopt.setBillitemid(detail.getBillitemid());
                                    adopt.setCreateId(securityService.getCurrentUser().getUserid());
                                    isNew = true;
                                }
                            } else {
                                adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(dataLevelTree.rId);
                                if (adopt == null) {
                                    adopt = new Quoted_Adopt4tbq();
                                    adopt.setBillitemid(dataLevelTree.rId);
                                    adopt.setCreateId(securityService.getCurrentUser().getUserid());
                                    isNew = true;
                                }
                            }
                            if (value.containsKey("adjustnetrate")) {
                                adopt.setAdoptnetrate(value.get("adjustnetrate"));
                            } else if (isNew) {
                                adopt.setAdoptnetrate("");
                            }
                            if (value.containsKey("adjustnetamount")) {
                                adopt.setAdoptnetamount(value.get("adjustnetamount"));
                            } else if (isNew) {
                                adopt.setAdoptnetamount("");
                            }
                            if (value.containsKey("remark")) {
                                adopt.setAdoptremark(value.get("remark") != null ? value.get("remark") : "");
                            } else if (isNew) {
                                adopt.setAdoptremark("");
                            }
                            // The adopted supplier comes from the input's "userId" entry; an
                            // existing row keeps its userid when the entry is absent.
                            if (value.containsKey("userId")) {
                                adopt.setUserid(value.get("userId"));
                            } else if (isNew) {
                                adopt.setUserid("");
                            }
                            // The breakdown entry is serialized to JSON and parsed again as a list
                            // of Itembreakdown, so whatever structure the unchecked map actually
                            // holds becomes typed. The result replaces the whole extend object.
                            if (value.containsKey("adjustbreakdown")) {
                                Quoted_Adopt4tbq.ExtendObject extendObject = new Quoted_Adopt4tbq.ExtendObject();
                                String json = JSON.toJSONString(value.get("adjustbreakdown"));
                                extendObject.itembreakdown = JSON.parseArray(json, Itembreakdown.class);
                                adopt.extendObjectToStr(extendObject);
                            }
                            // Rows are not merged by bill item here, so two trees targeting the
                            // same bill item add two entries to the batch.
                            adopts.add(adopt);
                        }
                    });
                });
                quotedAdopt4tbqMapper.insertOrUpdateBatch(adopts);
                isSuccess = true;
                fileCacheService.removeProjectFileFromCache(project.getQueryprojectid());
            }
        }
        return isSuccess;
    }


    /**
     * Upserts the discount of one supplier on one sub-project and returns its discount id. Commas
     * are stripped from both values ("1,250.00" becomes "1250.00"), and null values stay null.
     */
    @Override
    public int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String discountpercent, String discount) {
        Quoted_Discount4tbq quotedDiscount4tbq = quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(supplierid, Integer.parseInt(subProjectID));
        if (quotedDiscount4tbq != null) {
            discountpercent = (discountpercent != null) ? discountpercent.replace(",", "") : discountpercent;
            discount = (discount != null) ? discount.replace(",", "") : discount;
            quotedDiscount4tbq.setDiscount(discount);
            quotedDiscount4tbq.setDiscountpercent(discountpercent);
            quotedDiscount4tbqMapper.updateByPrimaryKeySelective(quotedDiscount4tbq);
        } else {
            quotedDiscount4tbq = new Quoted_Discount4tbq();
            quotedDiscount4tbq.setSubprojectid(Integer.parseInt(subProjectID));
            quotedDiscount4tbq.setUserid(supplierid);
            discountpercent = (discountpercent != null) ? discountpercent.replace(",", "") : discountpercent;
            discount = (discount != null) ? discount.replace(",", "") : discount;
            quotedDiscount4tbq.setDiscount(discount);
            quotedDiscount4tbq.setDiscountpercent(discountpercent);
            quotedDiscount4tbqMapper.insertSelective(quotedDiscount4tbq);

        }
        // The sub-project is read after the write, to find the project whose cache must be
        // evicted.
        fileCacheService.removeProjectFileFromCache(subprojectMapper.selectByPrimaryKey(Integer.parseInt(subProjectID)).getQueryprojectid());
        return quotedDiscount4tbq.getDiscountid();
    }

    /**
     * datatype selects which value data holds: "0" stores it as the discount and "1" as the
     * discount percent. On update, the other field is set to "" so only one of the two is kept; on
     * insert, the other field is simply not set. With any other datatype, the update rewrites the
     * row unchanged and the insert stores only the sub-project and supplier.
     */
    @Override
    public int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String data) {
        Quoted_Discount4tbq quotedDiscount4tbq = quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(supplierid, Integer.parseInt(subProjectID));
        if (quotedDiscount4tbq != null) {
            // A null datatype throws NullPointerException here, as does a null data in either
            // matched branch.
            if (datatype.equalsIgnoreCase("0")) {
                data = data.replace(",", "");
                quotedDiscount4tbq.setDiscount(data);
                quotedDiscount4tbq.setDiscountpercent("");
            } else if (datatype.equalsIgnoreCase("1")) {
                data = data.replace(",", "");
                quotedDiscount4tbq.setDiscount("");
                quotedDiscount4tbq.setDiscountpercent(data);
            }
            quotedDiscount4tbqMapper.updateByPrimaryKeySelective(quotedDiscount4tbq);
        } else {
            quotedDiscount4tbq = new Quoted_Discount4tbq();
            quotedDiscount4tbq.setSubprojectid(Integer.parseInt(subProjectID));
            quotedDiscount4tbq.setUserid(supplierid);
            if (datatype.equalsIgnoreCase("0")) {
                data = data.replace(",", "");
                quotedDiscount4tbq.setDiscount(data);
            } else if (datatype.equalsIgnoreCase("1")) {
                data = data.replace(",", "");
                quotedDiscount4tbq.setDiscountpercent(data);
            }
            quotedDiscount4tbqMapper.insertSelective(quotedDiscount4tbq);
        }
        fileCacheService.removeProjectFileFromCache(subprojectMapper.selectByPrimaryKey(Integer.parseInt(subProjectID)).getQueryprojectid());
        return quotedDiscount4tbq.getDiscountid();
    }

    /**
     * Lets a supplier edit the percentage or rate of one line in their own quoted detail. The
     * detail write and the first-save timestamp share one transaction.
     */
    @Override
    @Transactional
    public boolean saveBreakDownHasFormula(User user, BreakDownVM breakDownVM) {
        boolean isSuccess = false;
        Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(breakDownVM.subProjectId));
        if (project != null) {
            // The detail is looked up for the calling user on this bill item; the empty third
            // argument is passed through unchanged to the mapper.
            Quoted_Detail4tbq detail = quotedDetail4tbqMapper.selectBillitemQuoteDetailOthers(breakDownVM.getBillItemId(), user.getUserid(), "");
            if (detail == null) {
                detail = new Quoted_Detail4tbq();
                Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                AtomicInteger index = new AtomicInteger(0);
                // Seeds a new detail like the adopted seeding elsewhere: the first line and any
                // rateType 4 lines are kept. Here the other lines lose percentageExpr and rate,
                // not rateExpr.
                extendObject.itembreakdown.forEach(breakdown -> {
                    if (index.get() == 0 || breakdown.rateType == 4) {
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
                // An existing detail without extend data receives the bill item's full breakdown,
                // with nothing cleared.
                if (detail.getExtend() == null) {
                    Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(breakDownVM.getBillItemId());
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    detail.setExtend(JSON.toJSONString(extendObject));
                }
            }
            Quoted_Detail4tbq.ExtendObject detailExtendObject = detail.extendStrToObject().get();
            Itembreakdown itembreakdown = detailExtendObject.itembreakdown.get(breakDownVM.getIndex());
            // "percent" sets percentageExpr and "rate" sets rate. Any other type changes nothing
            // but still saves the detail and updates the first-save time. A null type throws
            // NullPointerException at the switch.
            switch (breakDownVM.getType()) {
                case "percent":
                    itembreakdown.percentageExpr = breakDownVM.value;
                    break;
                case "rate":
                    itembreakdown.rate = breakDownVM.value;
                    break;
                default:
                    break;
            }
            detail.extendObjectToStr(detailExtendObject);
            quotedDetail4tbqMapper.insertOrUpdate(detail);

            // Records the first save time against the user's email and the sub-project id as text.
            supplierSubprojectMapper.updateSupplierFirstSaveTime(user.getEmail(), breakDownVM.subProjectId + "");
            isSuccess = true;
            fileCacheService.removeProjectFileFromCache(project.getQueryprojectid());

        }
        return isSuccess;
    }

    /**
     * Applies a list of breakdown edits to adopted rows and saves them in one batch. The project
     * is checked, and later evicted, using only the first item's sub-project.
     */
    @Override
    public boolean saveBreakDownEvaluationAdopt(User user, List<BreakDownVM> itembreakdowns) {
        boolean isSuccess = false;
        if (itembreakdowns != null && !itembreakdowns.isEmpty()) {
            Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(itembreakdowns.get(0).subProjectId));
            if (project != null) {
                List<Quoted_Adopt4tbq> adopts = Lists.newArrayList();
                itembreakdowns.forEach(item -> {
                    String key = item.getType();
                    int billitemid = item.getBillItemId();
                    Quoted_Adopt4tbq adopt = null;
                    boolean isNew = false;
                    String value = item.value;
                    // Edits for a bill item already queued reuse that queued row, so several lines
                    // of one item merge into one record. Example: two edits for bill item 7 at
                    // indexes 0 and 2 produce one row carrying both rateExprs.
                    adopt = adopts.stream().filter(a -> Objects.equal(a.getBillitemid(), billitemid)).findFirst().orElse(null);
                    boolean isQueued = adopt != null;
                    // The database is read only for a bill item that is not yet queued.
                    if (!isQueued) adopt = quotedAdopt4tbqMapper.selectByPrimaryKey(billitemid);
                    if (adopt == null) {
                        adopt = new Quoted_Adopt4tbq();
                        adopt.setBillitemid(billitemid);
                        adopt.setCreateId(securityService.getCurrentUser().getUserid());
                        isNew = true;
                        Quoted_Billitem4tbq billitem = billitemMapper.selectByPrimaryKey(billitemid);
                        Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        AtomicInteger index = new AtomicInteger(0);
                        // Seeds a new adopted row from the bill item, keeping the first line and
                        // any rateType 4 lines and clearing percentageExpr and rateExpr on the
                        // rest.
                        extendObject.itembreakdown.forEach(breakdown -> {
                            if (index.get() == 0 || breakdown.rateType == 4) {
                                index.set(1);
                            } else {
                                breakdown.percentageExpr = "";
                                breakdown.rateExpr = "";
                            }
                        });
                        adopt.setExtend(JSON.toJSONString(extendObject));
                        adopt.setBillitemid(billitem.getBillitemid());
                    }
                    Quoted_Adopt4tbq.ExtendObject adoptExtendObject = adopt.extendStrToObject().get();
                    Itembreakdown itembreakdown = adoptExtendObject.itembreakdown.get(item.getIndex());
                    itembreakdown.rateExpr = value;
                    adopt.extendObjectToStr(adoptExtendObject);
                    // A non-null remark overwrites the stored one. A null remark keeps the
                    // existing remark, or sets "" on a new row.
                    if (item.remark != null) {
                        adopt.setAdoptremark(item.remark);
                    } else if (isNew) {
                        adopt.setAdoptremark("");
                    }
                    // The item's type string becomes the row's userid, so for merged edits the
                    // last item's type wins.
                    adopt.setUserid(key);
                    // Each row is queued only once; later edits change the queued object in place.
                    if (!isQueued) adopts.add(adopt);
                });
                quotedAdopt4tbqMapper.insertOrUpdateBatch(adopts);
                isSuccess = true;
                fileCacheService.removeProjectFileFromCache(project.getQueryprojectid());
            }
        }
        return isSuccess;
    }
}

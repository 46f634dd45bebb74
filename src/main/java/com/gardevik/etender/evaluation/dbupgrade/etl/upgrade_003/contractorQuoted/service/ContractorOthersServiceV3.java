/*
 * Maintains contractor "others" rows in a paginated bill tree and turns them into price entries.
 * updateEvaluationSubProjectTreeIndex replays a calculation's bill-item logs in order. A deleted
 * log removes its rows by id. Any other log clones its first detail row beneath its parent
 * heading, and beneath copies of that heading on linked pages, taking ids from the stored
 * "pageRowData" counter. headingOthersRelation fills the shared headingOthers map from heading id
 * to others rows, which headingOthers later reads.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPriceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity.BaseBillPricecCalculationV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class ContractorOthersServiceV3 {
    private final Upgrade_V3Dao.BillItem_v3Dao billItemDaoV3;
    private final IDDao         iDDaoV3;

    public ContractorOthersServiceV3(Upgrade_V3Dao.BillItem_v3Dao billItemDaoV3, IDDao iDDaoV3) {
        this.billItemDaoV3 = billItemDaoV3;
        this.iDDaoV3 = iDDaoV3;
    }

    /**
     * Edits the pages in pageDataMap in place. With no others logs, the counter is written back
     * unchanged and false is returned. Otherwise true is returned after every log is handled,
     * including logs that found no heading.
     */
    @Transactional
    public boolean updateEvaluationSubProjectTreeIndex(BaseBillPricecCalculationV3 baseBillPricecCalculationV3) {
        boolean isFresh = false;
        // New row ids come from incrementAndGet, so with a stored value of 500 two new rows get
        // 501 and 502, and 502 is saved at the end.
        AtomicInteger indexMore = new AtomicInteger(iDDaoV3.getCurrent("pageRowData"));
        Set<String> userindexSet = Sets.newHashSet();
        List<JsonDBObjects_v3.BillItemLog_v3> billItemLogV3s = baseBillPricecCalculationV3.others;
        if (billItemLogV3s == null || billItemLogV3s.isEmpty()) {
            iDDaoV3.setCurrent("pageRowData", indexMore.get());
            return false;
        }
        // Groups every heading row (flag 3) on every page by billitemid, so a heading repeated on
        // several pages gives one list holding each copy. The map is built before any insertion,
        // and any row carrying a flag must also carry an integer billitemid.
        Map<Integer, List<TenderProjectPageIndexV3.PageTreeData>> map = Maps.newHashMap();
        baseBillPricecCalculationV3.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas == null)
                return;
            pageData.pageDatas.forEach(row -> {
                if (row.rowData == null)
                    return;
                if (row.rowData.containsKey("flag")) {
                    int flag = (int) row.rowData.get("flag");
                    int billitemid = (int) row.rowData.get("billitemid");
                    if (flag == 3) {
                        List<TenderProjectPageIndexV3.PageTreeData> list = map.get(billitemid);
                        if (list == null) {
                            list = Lists.newArrayList();
                            map.put(billitemid, list);
                        }
                        list.add(row);
                    }
                }
            });
        });

        // Both holders outlive a single log, so a heading found for one log, and its insertion
        // point, carry over to the next log on the same page.
        AtomicReference<TenderProjectPageIndexV3.PageTreeData> rowRef = new AtomicReference<>();
        AtomicInteger rowIndex = new AtomicInteger(0);
        billItemLogV3s.forEach(log -> {
            TenderProjectPageIndexV3.PageTreeData row = null;
            int index = 0, state = 0;
            // Because of Optional.get, every log must carry detail JSON.
            List<TenderProjectPageIndexV3.PageTreeData> details = detailStrToObject(log.getDetailJson()).get();
            if (log.isDelete()) {//if delete,find the order and delete
                for (TenderProjectPageIndexV3.PageTreeData d : details) {
                    state = 0;
                    index = 0;
                    // The page comes from each detail row's own pageId and must exist. Only rows
                    // with a billitemid key are compared, the first whose id matches is removed,
                    // and a detail not found on its page is ignored.
                    TenderProjectPageIndexV3.PageData datas = baseBillPricecCalculationV3.pageDataMap.pageDatas.get(String.valueOf(d.pageId));
                    for (int i = 0; i < datas.pageDatas.size(); i++) {
                        row = datas.pageDatas.get(i);
                        if (row.rowData == null || !row.rowData.containsKey("billitemid"))
                            continue;
                        if (row.id.intValue() == d.id.intValue()) {
                            state = 3;
                            index = i;
                            break;
                        }
                    }
                    if (state == 3) {
                        datas.pageDatas.remove(index);
                    }
                }
            } else {
                //reset the heading reference when the page changes
                if (rowRef.get() != null && rowRef.get().pageId.intValue() != log.getPageId()) {
                    rowRef.set(null);
                    rowIndex.set(0);
                }
                // The first detail row is the template for the new row, and its billitempid names
                // the heading the new row belongs under.
                TenderProjectPageIndexV3.PageTreeData pageTreeData = details.get(0);
                int billitempid = (int) pageTreeData.rowData.get("billitempid");
                TenderProjectPageIndexV3.PageData datas = baseBillPricecCalculationV3.pageDataMap.pageDatas.get(String.valueOf(log.getPageId()));
                List<TenderProjectPageIndexV3.PageTreeData> detailList = Lists.newArrayList();
                if (datas != null) {
                    for (int i = 0; i < datas.pageDatas.size(); i++) {
                        row = datas.pageDatas.get(i);
                        if (row.rowData == null)
                            continue;
                        int flag = row.rowData.containsKey("flag") ? (int) row.rowData.get("flag") : 0,
                                rowbillitemid = 0, rowbillitempid = 0;
                        if (row.rowData.containsKey("billitemid")) {
                            rowbillitemid = (int) row.rowData.get("billitemid");
                            rowbillitempid = (int) row.rowData.get("billitempid");
                        }
                        //find best heading join to rowRef.
                        if (flag == 3 && rowbillitemid != 0) {
                            if (billitempid == rowbillitemid) {
                                rowRef.set(row);
                            }
                        }
                        // Until a heading has been found, either earlier in this scan or by an
                        // earlier log on the same page, rows are passed over.
                        if (rowRef.get() == null)
                            continue;
                        String sn = (String) row.rowData.get("sn");
                        String sn1 = i + 1 > datas.pageDatas.size() - 1 || datas.pageDatas.get(i + 1).rowData == null ? "" : (String) datas.pageDatas.get(i + 1).rowData.get("sn");
                        //check user columns state.
                        boolean isHaveOthersUsers = false;
                        // If the part of this row's or the next row's sn before the first ':' is
                        // in userindexSet, the insertion point moves past this row and the scan
                        // goes on.
                        if (!StringUtils.isEmpty(sn) && sn.contains(":")) {
                            List<String> names = Splitter.on(":").splitToList(sn);
                            if (userindexSet.contains(names.get(0))) isHaveOthersUsers = true;
                        }
                        if (!StringUtils.isEmpty(sn1) && sn1.contains(":")) {
                            List<String> names = Splitter.on(":").splitToList(sn1);
                            if (userindexSet.contains(names.get(0))) isHaveOthersUsers = true;
                        }
                        //rowRef billitem id.
                        int rowRefId = (int) rowRef.get().rowData.get("billitemid");
                        int ri = rowIndex.get();
                        if (isHaveOthersUsers) {
                            rowIndex.set(i + 1);
                        } else if (billitempid == rowRefId || billitempid == rowbillitemid || billitempid == rowbillitempid) {
                            if (ri == 0 || i >= ri) {
                                if (flag == 31 || flag == 3) {
                                    rowIndex.set(i + 1);
                                    break;
                                }
                                rowIndex.set(i);
                                break;
                            }
                        }
                    }
                }
                // With no heading this log is skipped; return only leaves this lambda call, so
                // later logs still run.
                if (rowRef == null || rowRef.get() == null) return;
                log.setOrderIndex(rowIndex.get());
                int headingid = (int) rowRef.get().rowData.get("billitemid");
                //create new others data
                TenderProjectPageIndexV3.PageTreeData pageData;
                // The new row gets the next counter id, the log's billitemid as rId, and the
                // current heading as parent.
                pageData = createBillItemLog(log.getBillitemId(), headingid, 0, 1, indexMore.incrementAndGet(), log.getBillitemId(), rowRef.get(), pageTreeData, baseBillPricecCalculationV3);
                // Prefixes sn with the log's source: source "A" and copied sn "1.2" give "A:1.2",
                // and a missing sn gives "A:".
                pageData.rowData.put("sn", log.getSourceFrom() + ":" + (pageData.rowData.get("sn") != null ? pageData.rowData.get("sn") : ""));
                datas.pageDatas.add(log.getOrderIndex(), pageData);
                detailList.add(pageData);
                // headingList holds every copy of this heading from the pre-insert map, and
                // moreList holds the page ids linked to the heading's page. If either is missing,
                // no copies are made for this log.
                List<TenderProjectPageIndexV3.PageTreeData> headingList = map.get(headingid);
                //create new others data for addendum heading.
                Set<Integer> moreList = baseBillPricecCalculationV3.elementTreeMapTbale.get(rowRef.get().pageId);
                if (moreList == null || headingList == null)
                    return;

                // Copies go only under heading copies on linked pages, share the main row's sn,
                // and are inserted at the index computed on the heading's own page.
                headingList.forEach(h -> {
                    if (moreList.contains(h.pageId)) {
                        TenderProjectPageIndexV3.PageData pageDatas = baseBillPricecCalculationV3.pageDataMap.pageDatas.get(String.valueOf(h.pageId));
                        TenderProjectPageIndexV3.PageTreeData pd;
                        pd = createBillItemLog(log.getBillitemId(), headingid, 0, 1, indexMore.incrementAndGet(), log.getBillitemId(), h, pageTreeData, baseBillPricecCalculationV3);
                        pd.rowData.put("sn", pageData.rowData.get("sn"));
                        pageDatas.pageDatas.add(log.getOrderIndex(), pd);
                        detailList.add(pd);
                    }
                });
            }
        });
        isFresh = true;
        iDDaoV3.setCurrent("pageRowData", indexMore.get());
        return isFresh;
    }

    /**
     * Parses a JSON array of tree rows with fastjson; a null string gives an empty Optional.
     */
    public Optional<List<TenderProjectPageIndexV3.PageTreeData>> detailStrToObject(String detail) {
        return Optional.ofNullable(detail)
                .map(detailJson -> JSON.parseArray(detailJson, TenderProjectPageIndexV3.PageTreeData.class));
    }

    /**
     * Clones the template by a JSON serialize and parse round trip, so edits to the new row do not
     * reach the template. It then places the row under heading: new id, p set to heading.id, rId,
     * page and link fields from heading, and t set to 1.
     */
    private TenderProjectPageIndexV3.PageTreeData createBillItemLog(
            final int newBillitemid,
            final int billitemid,
            final int billitempid,
            final int type,
            final int id,
            final int rId,
            TenderProjectPageIndexV3.PageTreeData heading,
            TenderProjectPageIndexV3.PageTreeData pageTreeData,
            BaseBillPricecCalculationV3 baseBillPricecCalculationV3
    ) {
        TenderProjectPageIndexV3.PageTreeData newRowData = JSON.parseObject(JSON.toJSONString(pageTreeData), TenderProjectPageIndexV3.PageTreeData.class);
        newRowData.id = id;
        newRowData.p = heading.id;
        newRowData.rId = rId;
        newRowData.pageId = heading.pageId;
        newRowData.t = 1;
        newRowData.linkSumId = heading.linkSumId;
        newRowData.collectionId = heading.collectionId;
        newRowData.reportPageType = heading.reportPageType;
        newRowData.rowData.put("qty", "");
        if (pageTreeData.rowData == null) {
            newRowData.rowData = Maps.newHashMap();
            newRowData.rowData.put("pricetype", 1);
            newRowData.rowData.put("ratetype", 1);
            newRowData.rowData.put("pagetype", 2);
            newRowData.rowData.put("type", 2);
            newRowData.rowData.put("source", 1);
            newRowData.rowData.put("reportitemtype", 7);
            newRowData.rowData.put("billitemid", newBillitemid);
            newRowData.reportitemtype = 7;
            if (type == 1) newRowData.rowData.put("billitempid", billitemid);
            else newRowData.rowData.put("billitempid", billitempid);
        }
        // These keys are set on every new row whatever the template held: blank adjusted amount,
        // the heading's page id, itemType 31 and IsAddendum false.
        newRowData.rowData.put("adjustnetamount", "");
        newRowData.rowData.put("pageid", heading.pageId);
        newRowData.rowData.put("itemType", 31);
        newRowData.rowData.put("IsAddendum", false);
        return newRowData;
    }

    /**
     * Requires an entry for headingId, as created by headingOthersRelation for a flag-3 row. The
     * heading's others list is replaced and filled from those rows, and the heading price is
     * appended to baseBillPriceV3s.
     */
    public void headingOthers(BaseBillPricecCalculationV3 baseBillPricecCalculationV3, int headingId, BaseBillPriceV3 headingBillPrice) {
        List<TenderProjectPageIndexV3.PageTreeData> headingOthers = baseBillPricecCalculationV3.headingOthers.get(headingId);
        headingBillPrice.others = new ArrayList<>();
        // Reverses the stored list in place, so entries come out in reverse visit order and the
        // map keeps that reversed order afterwards.
        Collections.reverse(headingOthers);
        headingOthers.forEach(value -> {
            BaseBillPriceV3 billPrice = new BaseBillPriceV3();
            headingBillPrice.others.add(billPrice);
            // Each row's figures for the current user sit in a nested map in rowData under
            // userColumns.index, which must be present; the remaining fields come from rowData and
            // the row itself.
            Map<String, Object> rowMap = (Map) (value.rowData.get(baseBillPricecCalculationV3.userColumns.index));
            billPrice.setAmount(rowMap.get("adjustnetamount"));
            billPrice.setRate(rowMap.get("adjustnetrateexp"));
            billPrice.setExtendsValue(value.rowData, baseBillPricecCalculationV3.userColumns.index);
            billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));
            billPrice.setId(value.id);
            billPrice.setQuoted(rowMap.get("quoted"));
            billPrice.setSn(billPrice.getOthersSn(value.rowData.get("sn")));
            billPrice.setDescription(value.description);
            billPrice.setUnit(value.rowData.get("unit"));
            billPrice.setPricetype(value.rowData.get("pricetype"));
            billPrice.setRatetype(value.rowData.get("ratetype"));
            billPrice.setItemType(value.rowData.get("itemType"));
            billPrice.setQty(value.rowData.get("qty"));
        });
        headingBillPrice.setId(headingId);
        baseBillPricecCalculationV3.baseBillPriceV3s.add(headingBillPrice);
    }

    /**
     * A heading (flag 3) must be seen before its flag-31 rows, since a child is appended to its
     * parent p's list directly. Example: heading 10 maps to an empty list, then row 11 with p 10
     * makes it [row 11]. An existing list is kept, and the flag is compared as text, so 3 and "3"
     * behave alike.
     */
    public void headingOthersRelation(BaseBillPricecCalculationV3 baseBillPricecCalculationV3, TenderProjectPageIndexV3.PageTreeData pageTreeData) {
        Map<Integer, List<TenderProjectPageIndexV3.PageTreeData>> headingOthers = baseBillPricecCalculationV3.headingOthers;
        Map<String, Object> result = pageTreeData.rowData;
        String flag = result.get("flag") != null ? result.get("flag").toString() : "";
        if (flag.equals("3") && ((headingOthers.get(pageTreeData.id)) == null)) {
            headingOthers.put(pageTreeData.id, new ArrayList<>());
        }
        if (flag.equals("31")) {
            headingOthers.get(pageTreeData.p).add(pageTreeData);
        }
    }
}

/*
 * Merges bill items that users add during evaluation into the project's page tree, in two passes
 * that share the bill item log table. insertEvaluationOthers inserts each new item under an
 * existing heading and saves a log with edit set to true. updateEvaluationSubProjectTreeIndex
 * later replays the logs against a PageDataMap: it removes rows for logs flagged as deleted, and
 * for the others it inserts a copy of the row below its heading and under matching headings on
 * linked pages. It then rewrites the log with the rows it placed and saves the tree.
 * createBillItemLog builds every inserted row from a template row.
 */
package com.gardevik.etender.evaluation.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.EvaluationJsonFileConvertor.Expandcolumn;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.BillItemLogDao;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class EvaluationBillItemManageService {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private final BillItemLogDao billItemLogDao;
    private final BillItemDao billItemDao;
    private final EvaluationTreeIndexService tenderTreeIndexService;

    public EvaluationBillItemManageService(BillItemLogDao billItemLogDao, BillItemDao billItemDao, EvaluationTreeIndexService tenderTreeIndexService) {
        this.billItemDao = billItemDao;
        this.billItemLogDao = billItemLogDao;
        this.tenderTreeIndexService = tenderTreeIndexService;
    }

    /**
     * Inserts the new items of each page whose heading, found through othersHeardMap, exists among
     * oldBillitems. It appends them to oldBillitems and re-keys them in billItemTreeDataTreeMap
     * under new tree ids, so the caller's collections are changed in place.
     */
    public void insertEvaluationOthers(Map<Integer, List<Billitem>> othersList, List<Billitem> oldBillitems, String userId,
                                       Map<Integer, TenderProjectPageIndex.PageTreeData> othersMap, Map<Integer, Integer> othersHeardMap,
                                       Map<Integer, Billitem> billItemTreeDataTreeMap) {
        // Clears this user's earlier logs before anything else, so repeated calls do not stack
        // logs, and getLatesId counts only the logs that remain.
        billItemLogDao.deleteUserTender(userId);
        Map<Integer, Billitem> bm = Maps.newHashMap();
        // Keyed by tbqbillitemid because othersHeardMap maps a page id to a heading's
        // tbqbillitemid, not to a billitemid.
        oldBillitems.forEach(oldBillitem -> bm.put(oldBillitem.getTbqbillitemid(), oldBillitem));
        int index = getLatesId();
        for (int pageid : othersList.keySet()) {
            List<Billitem> list = othersList.get(pageid);
            if (list != null && list.size() > 0) {
                // A page whose heading id is unmapped or not among the old items is skipped
                // entirely, and none of its items are inserted.
                Billitem heading = bm.get(othersHeardMap.get(pageid));
                if (heading != null) {
                    for (Billitem b : list) {
                        String rate = b.getNetrate();
                        String rateExp = b.getNetrateexp();
                        String amount = b.getNetamount();
                        // Price fields are stored blank. Afterwards rate, rate expression and
                        // amount are restored on the in-memory object, but the two adjust fields
                        // stay empty.
                        b.setNetrate("");
                        b.setAdjustnetamount("");
                        b.setAdjustnetrate("");
                        b.setNetamount("");
                        b.setNetrateexp(null);
                        billItemDao.insert(b);
                        b.setNetrate(rate);
                        b.setNetrateexp(rateExp);
                        b.setNetamount(amount);
                        oldBillitems.add(b);
                        BillItemLog billItemLog = new BillItemLog();
                        // The log references the item by billitemid, read after the insert, while
                        // the tree data below is keyed by tbqbillitemid.
                        billItemLog.setBillitemId(b.getBillitemid());
                        billItemLog.setDelete(false);
                        billItemLog.setEdit(true);
                        billItemLog.setSource(1);
                        billItemLog.setPageId(pageid);
                        billItemLog.setSourceFrom(userId);
                        billItemLog.setOrderIndex(b.getOrderindex());
                        // The detail row is looked up by the tbqbillitemid the item had before it
                        // is replaced a few lines below.
                        billItemLog.detailObjectToStr(Lists.newArrayList(othersMap.get(b.getTbqbillitemid())));
                        // The entry stored under the old tbqbillitemid stays in the map; the same
                        // value is added again under the new id.
                        Billitem billItemTreeData = billItemTreeDataTreeMap.get(b.getTbqbillitemid());
                        // Ids continue from getLatesId. For example, with 3 remaining logs the
                        // start is 20000030, so the first item gets 20000031 and the second
                        // 20000032.
                        index++;
                        b.setTbqbillitemid(index);
                        billItemTreeDataTreeMap.put(b.getTbqbillitemid(), billItemTreeData);
                        billItemLogDao.save(billItemLog);
                    }
                }
            }
        }
    }

    /**
     * Returns false and changes nothing when no logs are found; otherwise it applies every log,
     * saves the tree for the current thread's database and returns true.
     */
    @Transactional
    public boolean updateEvaluationSubProjectTreeIndex(TenderProjectPageIndex.PageDataMap pageDataMap, List<UserColName> users,
                                                       Map<Integer, Set<Integer>> elementTreeMapList) {
        boolean isFresh = false;
        // Not reset between logs, so mirrored rows created in one call get increasing suffixes
        // across all logs.
        AtomicInteger indexMore = new AtomicInteger(0);
        Set<String> userindexSet = Sets.newHashSet();
        List<BillItemLog> billItemLogs = billItemLogDao.findByUserId();
        if (billItemLogs != null && billItemLogs.size() > 0) {
            if (users != null) {
                // Ids of the given users; an inserted row whose sn starts with one of them
                // followed by a colon is treated as another user's row.
                users.forEach(user -> userindexSet.add(user.userId));
            }
            // Groups heading rows (flag 3) from all pages by billitemid, so one heading can be
            // found on every page where it appears.
            Map<Integer, List<PageTreeData>> map = Maps.newHashMap();
            pageDataMap.pageDatas.values().forEach(pageData -> {
                if (pageData.pageDatas != null) {
                    pageData.pageDatas.forEach(row -> {
                        if (row.rowData != null && row.rowData.containsKey("flag")) {
                            int flag = (int) row.rowData.get("flag");
                            int billitemid = (int) row.rowData.get("billitemid");
                            if (flag == 3) {
                                List<PageTreeData> list = map.get(billitemid);
                                if (list == null) {
                                    list = Lists.newArrayList();
                                    map.put(billitemid, list);
                                }
                                list.add(row);
                            }

                        }
                    });
                }
            });
            // Heading row and insert position carry over from one log to the next while the logs
            // stay on the same page. They are reset when the page changes.
            AtomicReference<PageTreeData> rowRef = new AtomicReference<>();
            AtomicInteger rowIndex = new AtomicInteger(0);
            billItemLogs.forEach(log -> {
                PageTreeData row = null;
                int index = 0;
                int state = 0;
                List<PageTreeData> details = log.detailStrToObject().get();
                // A deleted log removes, from each detail's page, the first row with a billitemid
                // whose id equals the detail's id. It then deletes the bill item and the log
                // itself.
                if (log.isDelete()) {
                    for (PageTreeData d : details) {
                        TenderProjectPageIndex.PageData datas = pageDataMap.pageDatas.get(String.valueOf((d.pageId)));
                        index = 0;
                        state = 0;
                        if (datas == null || datas.pageDatas == null) {
                            continue;
                        }
                        for (int i = 0; i < datas.pageDatas.size(); i++) {
                            row = datas.pageDatas.get(i);
                            if (row.rowData != null && row.rowData.containsKey("billitemid")) {
                                if (row.id.intValue() == d.id.intValue()) {
                                    state = 3;
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (state == 3) {
                            datas.pageDatas.remove(index);
                        }
                    }
                    billItemDao.delete(new Billitem(log.getBillitemId()));
                    billItemLogDao.delete(log);
                } else {
                    if (rowRef.get() != null && rowRef.get().pageId.intValue() != log.getPageId()) {
                        rowRef.set(null);
                        rowIndex.set(0);
                    }
                    // The first detail row carries the billitempid, which is the billitemid of the
                    // heading this item belongs under.
                    PageTreeData pageTreeData = details.get(0);
                    int billitempid = (int) pageTreeData.rowData.get("billitempid");
                    TenderProjectPageIndex.PageData datas = pageDataMap.pageDatas.get(String.valueOf(log.getPageId()));
                    List<PageTreeData> detailList = Lists.newArrayList();
                    if (datas != null) {
                        // Scans the page top-down. Once the heading is found, it looks for the
                        // first row at or after the last insert position where the item can go.
                        for (int i = 0; i < datas.pageDatas.size(); i++) {
                            row = datas.pageDatas.get(i);
                            if (row.rowData != null) {
                                int flag = row.rowData.containsKey("flag") ? (int) row.rowData.get("flag") : 0;
                                int rowbillitemid = 0;
                                int rowbillitempid = 0;
                                if (row.rowData.containsKey("billitemid")) {
                                    rowbillitemid = (int) row.rowData.get("billitemid");
                                    rowbillitempid = (int) row.rowData.get("billitempid");
                                }
                                // Rows with no billitemid keep 0 here, so they can never be chosen
                                // as the heading.
                                if (flag == 3 && rowbillitemid != 0 && billitempid == rowbillitemid) {
                                    rowRef.set(row);
                                }
                                if (rowRef.get() != null) {
                                    String sn = (String) row.rowData.get("sn");
                                    // The next row's sn is "" when this is the last row or the
                                    // next row has no rowData.
                                    String sn1 = ((i + 1) > datas.pageDatas.size() - 1 || datas.pageDatas.get(i + 1).rowData == null) ? "" : (String) datas.pageDatas.get(i + 1).rowData.get("sn");
                                    boolean isHaveOthersUsers = false;
                                    if (!StringUtils.isEmpty(sn) && sn.contains(":")) {
                                        List<String> names = Splitter.on(":").splitToList(sn);
                                        if (userindexSet.contains(names.get(0))) {
                                            isHaveOthersUsers = true;
                                        }

                                    }
                                    if (!StringUtils.isEmpty(sn1) && sn1.contains(":")) {
                                        List<String> names = Splitter.on(":").splitToList(sn1);
                                        if (userindexSet.contains(names.get(0))) {
                                            isHaveOthersUsers = true;
                                        }
                                    }
                                    int rowRefId = (int) rowRef.get().rowData.get("billitemid");
                                    int ri = rowIndex.get();
                                    // When this row or the next one belongs to another listed
                                    // user, the position moves past it and the scan continues. New
                                    // rows therefore go after rows other users already inserted.
                                    if (isHaveOthersUsers) {
                                        rowIndex.set(i + 1);
                                    } else {
                                        // A row qualifies if it is the heading, the item's parent,
                                        // or a child of that parent. It must also not lie before
                                        // the previous insert position, where 0 means no previous
                                        // position.
                                        if ((billitempid == rowRefId || billitempid == rowbillitemid || billitempid == rowbillitempid) && (ri == 0 || i >= ri)) {
                                            // After a heading or an OTHERS row the new row goes
                                            // just below it; otherwise it takes that row's place
                                            // and pushes the row down.
                                            if (flag == StaticConsts.OTHERS ||
                                                    flag == 3) {
                                                rowIndex.set(i + 1);
                                                break;
                                            } else {
                                                rowIndex.set(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Nothing is inserted, and the log is not saved, when no heading row was found
                    // on this page or carried over from an earlier log.
                    if (rowRef != null && rowRef.get() != null) {
                        log.setOrderIndex(rowIndex.get());
                        int headingid = (int) rowRef.get().rowData.get("billitemid");
                        // Distance of the insert point below the heading, reused on linked pages.
                        // For example, a heading at index 4 with an insert position of 7 gives 3.
                        int headingOffset = log.getOrderIndex() - datas.pageDatas.indexOf(rowRef.get());
                        // The row id is billitemId times 10000; for billitemId 42 that is 420000,
                        // and mirrored rows get 420001, 420002 and so on from indexMore.
                        PageTreeData pageData = createBillItemLog(log.getBillitemId(), headingid, 0, 1, log.getBillitemId() * 10000,
                                log.getBillitemId(), rowRef.get(), pageTreeData, null, null, null,
                                null, 0);
                        // Prefixes sn with the log's source user and a colon. This is the form the
                        // other-user check above recognises.
                        pageData.rowData.put("sn", log.getSourceFrom() + ":" + (pageData.rowData.get("sn") != null ? pageData.rowData.get("sn") : ""));
                        datas.pageDatas.add(log.getOrderIndex(), pageData);
                        detailList.add(pageData);

                        List<PageTreeData> headingList = map.get(headingid);
                        // Pages linked to the heading's page. Only copies of the same heading on
                        // those pages get a mirrored row.
                        Set<Integer> moreList = elementTreeMapList.get(rowRef.get().pageId);
                        if (moreList != null && headingList != null) {
                            headingList.forEach(h -> {
                                if (moreList.contains(h.pageId)) {
                                    TenderProjectPageIndex.PageData pageDatas = pageDataMap.pageDatas.get(String.valueOf((h.pageId)));
                                    PageTreeData pd = createBillItemLog(log.getBillitemId(), headingid, 0, 1,
                                            log.getBillitemId() * 10000 + indexMore.addAndGet(1), log.getBillitemId(), h, pageTreeData,
                                            null, null, null, null, 0);
                                    pd.rowData.put("sn", pageData.rowData.get("sn"));
                                    int hPos = pageDatas.pageDatas.indexOf(h);
                                    // Keeps the heading offset but stays at least one row below
                                    // the mirrored heading and no further than the list's end. For
                                    // example, hPos 5 with offset 3 gives 8, clamped to 7 when the
                                    // page has 7 rows; with offset 0 it gives 6.
                                    pageDatas.pageDatas.add(Math.min(Math.max(hPos + 1, hPos + headingOffset), pageDatas.pageDatas.size()), pd);
                                    detailList.add(pd);
                                }
                            });
                        }
                        // Replaces the log's details with every row just inserted, so a later
                        // delete of this log can find and remove them all. Setting edit to false
                        // marks the log as applied.
                        log.detailObjectToStr(detailList);
                        log.setEdit(false);
                        log.setOrderIndex(log.getOrderIndex());
                        log.setBillitemId(log.getBillitemId());
                        billItemLogDao.save(log);
                    }
                }
            });
            // The database name held for this thread must parse as an integer project id.
            tenderTreeIndexService.updateByProjectId(Integer.valueOf(JsonDBThreadLocal.getDbName()), pageDataMap);
            isFresh = true;
        }
        return isFresh;
    }


    /**
     * Builds one row from a deep copy of pageTreeData, made by a JSON round trip so the template
     * is not shared. It re-parents the row under heading and gives it the given id and rId.
     */
    private PageTreeData createBillItemLog(int newBillitemid, int billitemid, int billitempid, int type, int id, int rId,
                                           PageTreeData heading, PageTreeData pageTreeData, List<Expandcolumn> ec, List<List<String>> qtySorts, List<List<String>> amountSorts,
                                           List<JSONObject> extendCols, int index) {
        PageTreeData newRowData = JSON.parseObject(JSON.toJSONString(pageTreeData), PageTreeData.class);
        newRowData.id = id;
        newRowData.p = heading.id;
        newRowData.rId = rId;
        // Page, link-sum, collection and report page type come from the heading, so the row
        // belongs to the heading's page even when the template came from elsewhere.
        newRowData.pageId = heading.pageId;
        newRowData.t = 1;
        newRowData.linkSumId = heading.linkSumId;
        newRowData.collectionId = heading.collectionId;
        newRowData.reportPageType = heading.reportPageType;
        // Default rowData is built only when the template has none; a template's own rowData keeps
        // its billitemid and billitempid.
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
            // With type 1 the parent is the billitemid argument, which callers pass as the heading
            // id; otherwise billitempid is used.
            if (type == 1) {
                newRowData.rowData.put("billitempid", billitemid);
            } else {
                newRowData.rowData.put("billitempid", billitempid);
            }
        }

        // Adds empty expansion quantity and amount cells for the column order at position index.
        // The generated keys are listed under qty_extend_key and amount_extend_key.
        if (ec != null && ec.size() > 0) {
            JSONArray qtyExtendKey = new JSONArray();
            JSONArray amountExtendKey = new JSONArray();
            newRowData.rowData.put("expandcolumns", ec);
            qtySorts.get(index).forEach(qty -> {
                newRowData.rowData.put("qty_" + extendCols.get(index).getInteger(qty), "");
                qtyExtendKey.add("qty_" + extendCols.get(index).getInteger(qty));
            });
            amountSorts.get(index).forEach(amount ->
            {
                newRowData.rowData.put("adjustnetamount_" + extendCols.get(index).getInteger(amount), "");
                amountExtendKey.add("adjustnetamount_" + extendCols.get(index).getInteger(amount));
            });
            newRowData.rowData.put("qty_extend_key", qtyExtendKey);
            newRowData.rowData.put("amount_extend_key", amountExtendKey);
        }
        // Quantity and adjusted amount are always blanked, and the row is marked as an OTHERS item
        // that is not an addendum.
        newRowData.rowData.put("adjustnetamount", "");
        newRowData.rowData.put("pageid", heading.pageId);
        newRowData.rowData.put("itemType", StaticConsts.OTHERS);
        newRowData.rowData.put("qty", "");
        newRowData.rowData.put("IsAddendum", false);
        return newRowData;
    }

    /**
     * Derives a starting id from the total log count. No logs gives 20000000; 5 logs gives
     * 20000050, leaving a gap of ten ids per existing log.
     */
    private int getLatesId() {
        List<BillItemLog> bs = billItemLogDao.findAll();
        int id = bs != null ? bs.size() : 0;
        if (id == 0) {
            return 20000000;
        }
        return 20000000 + id * 10;
    }
}

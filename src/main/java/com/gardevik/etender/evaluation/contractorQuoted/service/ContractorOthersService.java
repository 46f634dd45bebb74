/*
 * Handles the rows a contractor adds beneath heading rows: flag 31 rows under flag 3 rows. On
 * import, insertEvaluationOthers stores the items and loads this user's live addition logs into
 * the cache. During pricing, updateEvaluationSubProjectTreeIndex splices those logs into the page
 * row lists, taking new row ids from the pageRowData counter. headingOthersRelation is fed rows in
 * page order and groups each 31 row under the most recent 3 row. headingOthers then turns a
 * heading and its group into one BaseBillPrice with nested others.
 */
package com.gardevik.etender.evaluation.contractorQuoted.service;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.convertor.StaticConsts;
import com.gardevik.etender.evaluation.dao.BillItemLogDao;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPrice;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.service.EvaluationBillItemManageService;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 投标人的"其它"清单行(投标人在标题行下自己增加的行, 行标记 flag=31, 所属标题行 flag=3)
 */
@Service
public class ContractorOthersService {

    /**
     * 行id的自增表
     */
    public static final String ROWID_TABLE_NAME = "pageRowData";

    private final IDDao iDDao;
    private final BillItemLogDao billItemLogDao;
    private final EvaluationBillItemManageService billItemManageService;

    public ContractorOthersService(IDDao iDDao, BillItemLogDao billItemLogDao, EvaluationBillItemManageService billItemManageService) {
        this.iDDao = iDDao;
        this.billItemLogDao = billItemLogDao;
        this.billItemManageService = billItemManageService;
    }

    /**
     * 导入投标人提交的文件时保存它的其它项(清单和增加记录), 并把这个投标人的增加记录放进 cache.others,
     * 计算投标人价格时由 {@link #updateEvaluationSubProjectTreeIndex} 插入行数据. 调用前要先切换到工程库.
     */
    public void insertEvaluationOthers(ProjectFileUtil.EvaluationFileBeanCache cache, List<Billitem> oldBillitems, String userId) {
        billItemManageService.insertEvaluationOthers(cache.othersList, oldBillitems, userId, cache.othersMap,
                cache.othersHeardMap, cache.billItemTreeDataTreeMap);
        // After the delegate inserts, all logs are reloaded. Only non-deleted logs from userId are
        // kept, sorted by page and then position, so the later insertion walks each page in order.
        List<BillItemLog> logs = billItemLogDao.findAll();
        // A null result leaves cache.others as it was.
        if (logs != null) {
            cache.others = logs.stream()
                    .filter(log -> Objects.equals(log.getSourceFrom(), userId) && !log.isDelete())
                    .sorted(Comparator.comparingInt(BillItemLog::getPageId).thenComparingInt(BillItemLog::getOrderIndex))
                    .collect(Collectors.toList());
        }
    }

    /**
     * 把投标人的增加记录(others)插入到行数据中: 插在所属标题行之后, 补充清单引用的其它页的标题行下也各插一行
     */
    public boolean updateEvaluationSubProjectTreeIndex(BaseBillPricecCalculation baseBillPricecCalculation) {
        // Returns true when there were logs to process. The id counter is read once and written
        // back at the end, so each new row takes the next id: with current 100 and three new rows,
        // the ids are 101 to 103 and 103 is stored.
        boolean isFresh = false;
        AtomicInteger indexMore = new AtomicInteger(iDDao.getCurrent(ROWID_TABLE_NAME));
        Set<String> userindexSet = Sets.newHashSet();
        List<BillItemLog> billItemLogs = baseBillPricecCalculation.others;
        // With nothing to insert, the counter is written back unchanged and no rows are touched.
        if (billItemLogs == null || billItemLogs.isEmpty()) {
            iDDao.setCurrent(ROWID_TABLE_NAME, indexMore.get());
            return false;
        }
        // Indexes every heading row (flag 3) by billitemid across all pages. The same heading can
        // appear on several pages, and the addendum copies below look up those other occurrences
        // here.
        Map<Integer, List<TenderProjectPageIndex.PageTreeData>> map = Maps.newHashMap();
        baseBillPricecCalculation.pageDataMap.pageDatas.values().forEach(pageData -> {
            if (pageData.pageDatas == null)
                return;
            pageData.pageDatas.forEach(row -> {
                if (row.rowData == null)
                    return;
                if (row.rowData.containsKey("flag")) {
                    int flag = (int) row.rowData.get("flag");
                    int billitemid = (int) row.rowData.get("billitemid");
                    if (flag == 3) {
                        List<TenderProjectPageIndex.PageTreeData> list = map.get(billitemid);
                        if (list == null) {
                            list = Lists.newArrayList();
                            map.put(billitemid, list);
                        }
                        list.add(row);
                    }
                }
            });
        });

        // rowRef and rowIndex survive from one log to the next, so consecutive logs on one page
        // continue from the previous anchor heading and insert position.
        AtomicReference<TenderProjectPageIndex.PageTreeData> rowRef = new AtomicReference<>();
        AtomicInteger rowIndex = new AtomicInteger(0);
        billItemLogs.forEach(log -> {
            TenderProjectPageIndex.PageTreeData row = null;
            int index = 0, state = 0;
            List<TenderProjectPageIndex.PageTreeData> details = log.detailStrToObject().get();
            if (log.isDelete()) {//if delete,find the order and delete
                for (TenderProjectPageIndex.PageTreeData d : details) {
                    state = 0;
                    index = 0;
                    TenderProjectPageIndex.PageData datas = baseBillPricecCalculation.pageDataMap.pageDatas.get(String.valueOf(d.pageId));
                    // For a deleted log, each detail row is removed from its page by matching id.
                    // Rows without billitemid are skipped, and an id that is not found changes
                    // nothing.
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
                // the heading the addition belongs to.
                TenderProjectPageIndex.PageTreeData pageTreeData = details.get(0);
                int billitempid = (int) pageTreeData.rowData.get("billitempid");
                TenderProjectPageIndex.PageData datas = baseBillPricecCalculation.pageDataMap.pageDatas.get(String.valueOf(log.getPageId()));
                List<TenderProjectPageIndex.PageTreeData> detailList = Lists.newArrayList();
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
                            // The heading whose billitemid equals the log's parent becomes the
                            // anchor; a later matching heading on the page replaces it.
                            if (billitempid == rowbillitemid) {
                                rowRef.set(row);
                            }
                        }
                        // Rows before the anchor heading are ignored.
                        if (rowRef.get() == null)
                            continue;
                        String sn = (String) row.rowData.get("sn");
                        // sn1 is the next row's sn, or empty on the last row or when the next row
                        // has no data.
                        String sn1 = i + 1 > datas.pageDatas.size() - 1 || datas.pageDatas.get(i + 1).rowData == null ? "" : (String) datas.pageDatas.get(i + 1).rowData.get("sn");
                        //check user columns state.
                        boolean isHaveOthersUsers = false;
                        // When the prefix before ':' in this row's or the next row's sn is in
                        // userindexSet, the insert point moves just past this row.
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
                            // The first row at or after the previous insert point that belongs to
                            // the heading decides the position. It is after that row if it is an
                            // OTHERS or heading row, otherwise before it. For example, on the
                            // first log, with a heading at 4, the heading itself matches and gives
                            // 5; a later log on that page then only considers rows from index 5
                            // on.
                            if (ri == 0 || i >= ri) {
                                if (flag == StaticConsts.OTHERS || flag == 3) {
                                    rowIndex.set(i + 1);
                                    break;
                                }
                                rowIndex.set(i);
                                break;
                            }
                        }
                    }
                }
                // When no anchor heading is known, the log is skipped and no row is inserted.
                if (rowRef == null || rowRef.get() == null) return;
                // The chosen position is written back into the log as its orderIndex.
                log.setOrderIndex(rowIndex.get());
                int headingid = (int) rowRef.get().rowData.get("billitemid");
                // headingOffset is the insert position measured from the anchor: anchor at 4 and
                // insert at 7 gives 3. The copies on other pages reuse this offset.
                int headingOffset = log.getOrderIndex() - datas.pageDatas.indexOf(rowRef.get());
                //create new others data
                TenderProjectPageIndex.PageTreeData pageData;
                pageData = createBillItemLog(log.getBillitemId(), headingid, 0, 1, indexMore.incrementAndGet(), log.getBillitemId(), rowRef.get(), pageTreeData, baseBillPricecCalculation);
                // The sn is prefixed with the log's sourceFrom and a colon, so sourceFrom u1 and
                // sn 2.1 give u1:2.1, and a missing sn gives u1:.
                pageData.rowData.put("sn", log.getSourceFrom() + ":" + (pageData.rowData.get("sn") != null ? pageData.rowData.get("sn") : ""));
                datas.pageDatas.add(log.getOrderIndex(), pageData);
                detailList.add(pageData);
                List<TenderProjectPageIndex.PageTreeData> headingList = map.get(headingid);
                //create new others data for addendum heading.
                Set<Integer> moreList = baseBillPricecCalculation.elementTreeMapTbale.get(rowRef.get().pageId);
                if (moreList == null || headingList == null)
                    return;

                headingList.forEach(h -> {
                    if (moreList.contains(h.pageId)) {
                        TenderProjectPageIndex.PageData pageDatas = baseBillPricecCalculation.pageDataMap.pageDatas.get(String.valueOf(h.pageId));
                        TenderProjectPageIndex.PageTreeData pd;
                        pd = createBillItemLog(log.getBillitemId(), headingid, 0, 1, indexMore.incrementAndGet(), log.getBillitemId(), h, pageTreeData, baseBillPricecCalculation);
                        pd.rowData.put("sn", pageData.rowData.get("sn"));
                        int hPos = pageDatas.pageDatas.indexOf(h);
                        // The copy goes at the same offset after that page's heading, at least one
                        // past the heading and no further than the list end. For example, heading
                        // at 2 with offset 3 gives 5, but in a 4-row list the copy is appended at
                        // 4.
                        pageDatas.pageDatas.add(Math.min(Math.max(hPos + 1, hPos + headingOffset), pageDatas.pageDatas.size()), pd);
                        detailList.add(pd);
                    }
                });
            }
        });
        // isFresh becomes true whenever there were logs, even if every log was skipped.
        isFresh = true;
        iDDao.setCurrent(ROWID_TABLE_NAME, indexMore.get());
        return isFresh;
    }

    private TenderProjectPageIndex.PageTreeData createBillItemLog(
            final int newBillitemid,
            final int billitemid,
            final int billitempid,
            final int type,
            final int id,
            final int rId,
            TenderProjectPageIndex.PageTreeData heading,
            TenderProjectPageIndex.PageTreeData pageTreeData,
            BaseBillPricecCalculation baseBillPricecCalculation
    ) {
        // Deep copy through a JSON round trip, so edits to the new row do not reach the template
        // detail row.
        TenderProjectPageIndex.PageTreeData newRowData = JSON.parseObject(JSON.toJSONString(pageTreeData), TenderProjectPageIndex.PageTreeData.class);
        newRowData.id = id;
        newRowData.p = heading.id;
        newRowData.rId = rId;
        newRowData.pageId = heading.pageId;
        newRowData.t = 1;
        newRowData.linkSumId = heading.linkSumId;
        newRowData.collectionId = heading.collectionId;
        newRowData.reportPageType = heading.reportPageType;
        newRowData.rowData.put("qty", "");
        // Defaults for a template without row data: type 1 parents the row to billitemid, and any
        // other type parents it to billitempid.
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
        // Each created row gets a blank adjusted amount, its heading's page id and the OTHERS item
        // type, and is marked as not an addendum.
        newRowData.rowData.put("adjustnetamount", "");
        newRowData.rowData.put("pageid", heading.pageId);
        newRowData.rowData.put("itemType", StaticConsts.OTHERS);
        newRowData.rowData.put("IsAddendum", false);
        return newRowData;
    }

    /**
     * 标题行的价格: 它下面的其它行作为 others 一起放进价格列表
     */
    public void headingOthers(BaseBillPricecCalculation baseBillPricecCalculation, int headingId, BaseBillPrice headingBillPrice) {
        // A heading id with no stored list gives an empty others list. Reverse works on the stored
        // list, not on a copy, so the order held in headingOthers changes too.
        List<TenderProjectPageIndex.PageTreeData> headingOthers = baseBillPricecCalculation.headingOthers.getOrDefault(headingId, new ArrayList<>());
        headingBillPrice.others = new ArrayList<>();
        Collections.reverse(headingOthers);
        headingOthers.forEach(value -> {
            BaseBillPrice billPrice = new BaseBillPrice();
            headingBillPrice.others.add(billPrice);
            // Each others row keeps its price values in a nested map under the user column index
            // key.
            Map<String, Object> rowMap = (Map) (value.rowData.get(baseBillPricecCalculation.userColumns.index));
            billPrice.setAmount(rowMap.get("adjustnetamount"));
            billPrice.setRate(rowMap.get("adjustnetrateexp"));
            billPrice.setExtendsValue(value.rowData, baseBillPricecCalculation.userColumns.index);
            billPrice.setBreakdown((List) rowMap.get("adjustbreakdown"));
            billPrice.setId(value.id);
            billPrice.setQuoted(rowMap.get("quoted"));
            // The sn goes through getOthersSn instead of being copied raw.
            billPrice.setSn(billPrice.getOthersSn(value.rowData.get("sn")));
            billPrice.setDescription(value.description);
            billPrice.setUnit(value.rowData.get("unit"));
            billPrice.setPricetype(value.rowData.get("pricetype"));
            billPrice.setRatetype(value.rowData.get("ratetype"));
            billPrice.setItemType(value.rowData.get("itemType"));
            billPrice.setQty(value.rowData.get("qty"));
        });
        // The heading is appended to baseBillPrices only after its others are built, so its entry
        // carries them as a nested list.
        headingBillPrice.setId(headingId);
        baseBillPricecCalculation.baseBillPrices.add(headingBillPrice);
    }

    /**
     * 记录标题行(flag=3)和它下面的其它行(flag=31)的关系; othersHeading 为本页当前的标题行id
     */
    public void headingOthersRelation(BaseBillPricecCalculation baseBillPricecCalculation, TenderProjectPageIndex.PageTreeData pageTreeData, AtomicInteger othersHeading) {
        Map<Integer, List<TenderProjectPageIndex.PageTreeData>> headingOthers = baseBillPricecCalculation.headingOthers;
        Map<String, Object> result = pageTreeData.rowData;
        // flag is compared as text, so an Integer 3 and a String "3" are treated alike.
        String flag = result.get("flag") != null ? result.get("flag").toString() : "";
        if (flag.equals("3")) {
            // A heading becomes the current heading for the rows that follow. Its list is created
            // once and reused if the same heading id comes again.
            othersHeading.set(pageTreeData.id);
            if (headingOthers.get(pageTreeData.id) == null) {
                headingOthers.put(pageTreeData.id, new ArrayList<>());
            }
        }
        if (flag.equals("31")) {
            // An others row whose current heading has no list is not recorded.
            List<TenderProjectPageIndex.PageTreeData> others = headingOthers.get(othersHeading.get());
            if (others != null) {
                others.add(pageTreeData);
            }
        }
    }
}

/*
 * Keeps the position and content of "other" bill item rows (itemType 31, placed under flag-3
 * heading rows) in a log table, and replays those logs onto in-memory page trees. Each BillItemLog
 * holds the item's billitemId, the page and orderIndex where it sits, and its PageTreeData rows
 * serialized in detailJson, read with detailStrToObject and written with detailObjectToStr. The
 * public create, update and delete entry points take a DBLock per user and subproject, then
 * dispatch on a type code to tender handlers that insert bill items, write logs and shift the
 * orderIndex of later logs on the same page. Several methods work on a shared TenderFileBeanCache
 * to carry others rows from old data into new data. Two tree-index methods apply pending logs to a
 * PageDataMap and save it through TenderTreeIndexService.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cache.DBLock;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.ProjectFileUtil.TenderFileBeanCache;
import com.gardevik.etender.dao.BillItemLogMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.domain.BillItemLog;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex.DataLevelTree;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageData;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageDataMap;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.convertor.EvaluationJsonFileConvertor;
import com.gardevik.etender.system.web.rest.vm.BillItemVM;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class BillItemManageService {

	/**
	 * Lambdas below name their parameter log, so inside them log means a BillItemLog, not this
	 * logger.
	 */
	private Logger log = LoggerFactory.getLogger(getClass());

	private final BillItemLogMapper billItemLogMapper;

	private final DBLock dBLock;

	/**
	 * Lock namespace passed with every DBLock call; the second key part is the userId followed
	 * directly by the subProjectId.
	 */
	private final String DBKEY = "dbkey";
	private final Quoted_Billitem4tbqMapper billitemMapper;

	private final TenderTreeIndexService tenderTreeIndexService;

	/**
	 * Sorts bill items by pageId, then by orderindex, with nulls first in each; it puts an
	 * unchanged heading's old items into page order before they are placed again.
	 */
	private final Ordering<Quoted_Billitem4tbq> ordering = Ordering.natural().nullsFirst()
			.onResultOf(new Function<Quoted_Billitem4tbq, Integer>() {
				@Override
				public Integer apply(Quoted_Billitem4tbq foo) {
					return foo.pageId;
				}
			}).compound(Ordering.natural().nullsFirst()
			.onResultOf(new Function<Quoted_Billitem4tbq, Integer>() {
				@Override
				public Integer apply(Quoted_Billitem4tbq foo) {
					return foo.orderindex;
				}
			}));

	/**
	 * Used only for the raw JDBC batch in batchUpdateOthersIndex; every other write goes through
	 * the mappers.
	 */
	private final DataSource dataSource;

	private final Project_QueryMapper projectMapper;


	public BillItemManageService(BillItemLogMapper billItemLogMapper, DBLock dBLock,
								 Quoted_Billitem4tbqMapper billitemMapper, TenderTreeIndexService tenderTreeIndexService,
								 @Qualifier("mainDataSource") DataSource dataSource, Project_QueryMapper projectMapper) {
		this.billItemLogMapper = billItemLogMapper;
		this.dBLock = dBLock;
		this.billitemMapper = billitemMapper;
		this.tenderTreeIndexService = tenderTreeIndexService;
		this.dataSource = dataSource;
		this.projectMapper = projectMapper;
	}

	/**
	 * Replays this user's pending logs for a subproject onto pageDataMap and saves the tree,
	 * returning true when any log existed and false otherwise. For each logged row, a delete log
	 * removes the row with the same id, a row whose id is already on its page is replaced in
	 * place, and a missing row is inserted at the log's orderIndex, clamped to the page's last
	 * index. Example: a page of 5 rows (length 4) and orderIndex 7 puts the row at position 4,
	 * ahead of the old last row.
	 */
	@Transactional
	public boolean updateTenderSubProjectTreeIndex(PageDataMap pageDataMap, int subProjectId, User user) {
		boolean isFresh = false;
		List<BillItemLog> billItemLogs = billItemLogMapper.findBySubProjectIdAndUserId(subProjectId, user.getUserid());
		if (billItemLogs != null && billItemLogs.size() > 0) {
			billItemLogs.forEach((log -> {
				PageTreeData row = null;
				int index = 0;
				// state is the action for one logged row: 0 none, 1 insert, 2 replace, 3 remove;
				// removed outlives the row loop, so one removal marks the whole log.
				int state = 0;
				boolean removed = false;
				Optional<List<PageTreeData>> details = log.detailStrToObject();
				if (details.isPresent() && details.get().size() > 0) {
					for (PageTreeData d : details.get()) {
						// Reset per logged row so the previous row's action is not reused.
						state = 0;
						PageData datas = pageDataMap.pageDatas.get(String.valueOf(d.pageId));
						// Last index before any insertion; on an empty page the loop never runs
						// and state stays 0, so nothing is inserted.
						int length = datas.pageDatas.size() - 1;
						for (int i = 0; i < datas.pageDatas.size(); i++) {
							row = datas.pageDatas.get(i);
							if (log.isDelete) {
								if (row.id.intValue() == d.id.intValue()) {
									state = 3;
									index = i;
									break;
								}
							} else {
								// Non-matching rows keep state 1 with the log's orderIndex; only a
								// later id match overrides it and stops the scan.
								if (row.id.intValue() != d.id.intValue()) {
									index = log.orderIndex;
									state = 1;
								} else {
									state = 2;
									index = i;
									break;
								}
							}
						}
						if (state == 1) {
							datas.pageDatas.add(index <= length ? index : length, d);
						} else if (state == 2) {
							datas.pageDatas.set(index, d);
						} else if (state == 3) {
							datas.pageDatas.remove(index);
							removed = true;
						}
					}
				}
				// The log is marked done for this user whether or not any row changed.
				billItemLogMapper.updateDone(log.billitemId, user.getUserid());
				// Only a log that removed a row deletes its bill item and the log record.
				if (removed) {
					billitemMapper.deleteByPrimaryKey(log.billitemId);
					billItemLogMapper.deleteDone(log.id);
				}
			}));
			// Saved once after all logs, so the stored tree holds every log's edits together.
			tenderTreeIndexService.updateBySubProjectId(subProjectId, pageDataMap);
			isFresh = true;
		}

		return isFresh;
	}

	/**
	 * 只记录页面其他条目位置
	 *
	 */
	public void insertEvaluationOthers(int subProjectId, Map<Integer, List<Quoted_Billitem4tbq>> othersList,
									   List<Quoted_Billitem4tbq> oldBillitems, String userId, Map<Integer, PageTreeData> othersMap, Map<Integer, Integer> othersHeardMap,
									   Map<Integer, Quoted_Billitem4tbq> billItemTreeDataTreeMap) {

		// Called with the caller's userId, while the logs written below carry an empty userId and
		// keep the caller in sourceFrom.
		billItemLogMapper.deleteUserTender(subProjectId, userId);

		// Old items keyed by tbqbillitemid so each page's heading can be found from the id in
		// othersHeardMap.
		Map<Integer, Quoted_Billitem4tbq> bm = Maps.newHashMap();
		oldBillitems.forEach((oldBillitem -> {
			bm.put(oldBillitem.getTbqbillitemid(), oldBillitem);
		}));

		// Base for the tbqbillitemid values given to inserted items; each item takes the next one,
		// e.g. base 20000030 yields 20000031, then 20000032.
		int index = getLatesId(subProjectId, "");
		for (int pageid : othersList.keySet()) {

			List<Quoted_Billitem4tbq> list = othersList.get(pageid);
			if (list != null && list.size() > 0) {
				Quoted_Billitem4tbq heading = bm.get(othersHeardMap.get(pageid));
				// Pages whose heading is not among oldBillitems are skipped entirely.
				if (heading != null) {
					for (Quoted_Billitem4tbq b : list) {
						b.setElementid(heading.getElementid());

						// Rate and amount are held aside, the row is inserted with them blank, and
						// they are then put back on the in-memory item only.
						String rate = b.getNetrate();
						String rateExp = b.getNetrateexp();
						String amount = b.getNetamount();
						b.setNetrate("");
						b.setAdjustnetamount("");
						b.setAdjustnetrate("");
						b.setNetamount("");
						b.setNetrateexp(null);
						billitemMapper.insertOne(b);

						b.setNetrate(rate);
						b.setNetrateexp(rateExp);
						b.setNetamount(amount);
						// The caller's oldBillitems list grows to include each inserted item.
						oldBillitems.add(b);

						BillItemLog billItemLog = new BillItemLog();
						billItemLog.billitemId = b.getBillitemid();
						billItemLog.isDelete = false;
						billItemLog.isEdit = true;
						billItemLog.subProjectId = subProjectId;
						// Empty userId is what updateEvaluationSubProjectTreeIndex loads by; the
						// real user goes in sourceFrom and later prefixes the placed row's sn.
						billItemLog.userId = "";
						billItemLog.source = 1;
						billItemLog.pageId = pageid;
						billItemLog.sourceFrom = userId;
						billItemLog.orderIndex = b.orderindex;

						// Looked up by the item's tbqbillitemid before it is renumbered below; the
						// log holds this single row.
						billItemLog.detailObjectToStr(Lists.newArrayList(othersMap.get(b.getTbqbillitemid())));

						// Read under the old id and stored again under the new one; the entry
						// under the old id stays in the map.
						Quoted_Billitem4tbq billItemTreeData = billItemTreeDataTreeMap.get(b.getTbqbillitemid());
						b.setTbqbillitemid(++index);
						billItemTreeDataTreeMap.put(b.getTbqbillitemid(), billItemTreeData);

						billItemLogMapper.save(billItemLog);
					}
				}
			}
		}
	}

	/**
	 * 修改tree index
	 * <p>
	 * 其他条目
	 */
	@Transactional
	public boolean updateEvaluationSubProjectTreeIndex(PageDataMap pageDataMap, int subProjectId,
													   List<UserColName> users, Map<Integer, Set<Integer>> elementTreeMapList) {
		// Applies the logs with empty userId to pageDataMap, saves it and returns true when any
		// such log existed. Delete logs remove their rows, bill item and log record. Any other log
		// whose heading is found on its page gets a fresh row placed under that heading, after
		// rows added by the listed users, plus copies on linked pages.
		boolean isFresh = false;
		// Counts copies across all logs of this call, so every copy gets a distinct id offset.
		AtomicInteger indexMore = new AtomicInteger(0);
		// userIds of the given users; an sn of the form "userId:..." whose first part is in this
		// set marks a row another user added.
		Set<String> userindexSet = Sets.newHashSet();
		List<BillItemLog> billItemLogs = billItemLogMapper.findBySubProjectIdAndUserId(subProjectId, "");
		if (billItemLogs != null && billItemLogs.size() > 0) {

			if (users != null) {
				users.forEach((username) -> {
					userindexSet.add(username.userId);
				});
			}

			// All flag-3 heading rows across every page, grouped by billitemid, so a heading's
			// rows on other pages can be found.
			Map<Integer, List<PageTreeData>> map = Maps.newHashMap();
			pageDataMap.pageDatas.values().forEach((pageData -> {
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
			}));

			// Remembered heading row and insert position shared between logs through atomic
			// holders, which the lambda can change; a later log on the same page starts from the
			// previous position.
			AtomicReference<PageTreeData> rowRef = new AtomicReference<>();
			AtomicInteger rowIndex = new AtomicInteger(0);
			billItemLogs.forEach((log) -> {
				PageTreeData row = null;
				int index = 0;
				int state = 0;
				Optional<List<PageTreeData>> details = log.detailStrToObject();
				if (log.isDelete) {
					for (PageTreeData d : details.get()) {
						state = 0;
						PageData datas = pageDataMap.pageDatas.get(String.valueOf(d.pageId));
						for (int i = 0; i < datas.pageDatas.size(); i++) {
							row = datas.pageDatas.get(i);
							// Only rows carrying a billitemid can match a delete.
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
					billitemMapper.deleteByPrimaryKey(log.billitemId);
					billItemLogMapper.deleteDone(log.id);
				} else {
					// Moving to another page drops the remembered heading and position.
					if (rowRef.get() != null && (rowRef.get().pageId != log.pageId)) {
						rowRef.set(null);
						rowIndex.set(0);
					}

					// The first logged row's billitempid names the heading to insert under.
					PageTreeData pageTreeData = details.get().get(0);
					int billitempid = (int) pageTreeData.rowData.get("billitempid");

					PageData datas = pageDataMap.pageDatas.get(String.valueOf(log.pageId));
					List<PageTreeData> detailList = Lists.newArrayList();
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
							// Once a heading is remembered, each row is checked for placement; on
							// a fresh page, rows before this log's heading are passed over.
							if (flag == 3 && rowbillitemid != 0) {
								if (billitempid == rowbillitemid) {
									rowRef.set(row);
								}
							}
							if (rowRef.get() != null) {

								String sn = (String) row.rowData.get("sn");
								// sn of the next row, or empty on the last row.
								String sn1 = (i + 1 > datas.pageDatas.size() - 1) ? "" : (String) datas.pageDatas.get(i + 1).rowData.get("sn");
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
								// Example: sn "u2:1.1" on this or the next row, with u2 in
								// userindexSet, moves the position past this row and keeps
								// scanning, so the new row lands after rows added by others.
								if (isHaveOthersUsers) {
									rowIndex.set(i + 1);
								} else if ((billitempid == rowRefId || billitempid == rowbillitemid || billitempid == rowbillitempid)) {
									if (ri == 0 || i >= ri) {
										if (flag == 31 || flag == 3) {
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
					// Logs whose heading never appears on the page are left unchanged.
					if (rowRef.get() != null) {
						log.orderIndex = rowIndex.get();
						int headingid = (int) rowRef.get().rowData.get("billitemid");

						// Row id is billitemId times 10000; e.g. 12 gives 120000, and copies get
						// 120001, 120002 and on from indexMore.
						PageTreeData pageData = createBillItemLog(log.billitemId, headingid, 0, 1, log.billitemId * 10000, log.billitemId,
								rowRef.get(), pageTreeData, null, null, null, null, 0);
						// Prefixes sn with the source user, e.g. "u2:" plus the copied sn, which
						// is how later logs recognise another user's row.
						pageData.rowData.put("sn", (log.sourceFrom + ":" + (pageData.rowData.get("sn") != null ? pageData.rowData.get("sn") : "")));
						datas.pageDatas.add(log.orderIndex, pageData);
						detailList.add(pageData);

						List<PageTreeData> headingList = map.get(headingid);

						// Pages linked to the heading's page; copies go only to heading rows on
						// those pages, at the same orderIndex.
						Set<Integer> moreList = elementTreeMapList.get(rowRef.get().pageId);
						if (moreList != null && headingList != null) {
							headingList.forEach((h) -> {
								if (moreList.contains(h.pageId)) {
									PageData pageDatas = pageDataMap.pageDatas.get(String.valueOf(h.pageId));
									PageTreeData pd = createBillItemLog(log.billitemId, headingid, 0, 1,
											log.billitemId * 10000 + indexMore.addAndGet(1), log.billitemId,
											h, pageTreeData, null, null, null, null, 0);
									pd.rowData.put("sn", pageData.rowData.get("sn"));
									pageDatas.pageDatas.add(log.orderIndex, pd);
									detailList.add(pd);
								}
							});
						}
						log.detailObjectToStr(detailList);
						// Stores the new position and every row placed for this log.
						billItemLogMapper.updateDoneWithDetailAndIndex(log.billitemId, "", log.orderIndex, log.detailJson);
					}
				}
			});
			tenderTreeIndexService.updateBySubProjectId(subProjectId, pageDataMap);
			isFresh = true;
		}

		return isFresh;
	}

	/**
	 * For each heading in notChangeHeadingSet, copies the heading's old items into billItems and
	 * newItemMap under the new heading's elementid. The JSON round trip builds a separate object,
	 * so edits to the copy leave the old item as it was. The copy's billitemid is null while its
	 * tbqbillitemid keeps the old value and becomes its newItemMap key.
	 */
	public void dealTenderUpdateBillItemOthers(TenderFileBeanCache cache, List<Quoted_Billitem4tbq> billItems) {
		cache.othersCompareSource.notChangeHeadingSet.forEach((notChangeHeading) -> {
			Quoted_Billitem4tbq newHeading = cache.othersCompareSource.newItemMap.get(notChangeHeading);
			// Headings without old items add nothing.
			if (cache.othersCompareSource.oldHeadingWithItems.containsKey(notChangeHeading)) {
				cache.othersCompareSource.oldHeadingWithItems.get(notChangeHeading).forEach((item) -> {
					Quoted_Billitem4tbq newItem = JSON.parseObject(JSON.toJSONString(item), Quoted_Billitem4tbq.class);
					newItem.setElementid(newHeading.getElementid());
					newItem.setBillitemid(null);//不能覆盖
					cache.othersCompareSource.newItemMap.put(newItem.getTbqbillitemid(), newItem);
					billItems.add(newItem);
				});
			}
		});
	}

	/**
	 * 查询此项目下其他条目数据分页数据
	 */
	private List<BillItemLog> findOldTenderPageRowDataOthers(TenderFileBeanCache cache) {
		// Reads the project owner's logs for the first old subproject, so oldSubProjectList must
		// not be empty.
		String userId = cache.project.getUserid();
		int subProjectId = cache.oldSubProjectList.get(0).getSubprojectid();
		return findBySubProjectIdAndUserIdWithUnDeleted(subProjectId, userId);
	}


	/**
	 * Drops from billItems every item whose tbqbillitemid is a key of removeNewItemMap, through
	 * the iterator so removal during the walk is allowed; each tbqbillitemid must be non-null
	 * since it is unboxed.
	 */
	public void dealTenderRemoveBillItemOthers(TenderFileBeanCache cache, List<Quoted_Billitem4tbq> billItems) {
		ImportTenderServiceImp.OthersCompareSource othersCompareSource = cache.othersCompareSource;
		Iterator<Quoted_Billitem4tbq> iterator = billItems.iterator();
		while (iterator.hasNext()){
			Quoted_Billitem4tbq item = iterator.next();
			if (othersCompareSource.removeNewItemMap.containsKey(item.getTbqbillitemid().intValue())){
				iterator.remove();
			}
		}
	}


	private List<BillItemLog> findBySubProjectIdAndUserIdWithUnDeleted(int subProjectId, String userId){
		return billItemLogMapper.findBySubProjectIdAndUserIdWithUnDeleted(subProjectId, userId);
	}

	/**
	 * Restores others under unchanged headings first, only when othersCompareSource exists with
	 * such headings, then always logs the new others rows.
	 */
	public void insertTenderOthersLogs(TenderFileBeanCache cache) {
		if (cache.othersCompareSource != null && cache.othersCompareSource.notChangeHeadingSet.size() > 0) {
			insertChangeTenderOthers(cache);
		}
		insertNewTenderOthers(cache);
	}

	/**
	 * 原数据未变的标题添加子数据
	 */
	private void insertChangeTenderOthers(TenderFileBeanCache cache) {
		/**
		 * 更新pages数据，将未变更的标题及子条目删除
		 */
		updateNewTreeDatas(cache);

		/**
		 * 为未变更的标题添加详情
		 */
		addPageDatasToNewTreeDatas(cache);

	}

	/**
	 * For each unchanged heading, takes its old items that have a log, sorts them by logged page
	 * and position, and moves each log's rows into the new page tree under the same heading. The
	 * n-th row goes to the page of the heading's n-th new row (the last one once n runs past it),
	 * just after the heading's others rows there, with the heading's links, a new id and the new
	 * item's billitemid. The log is then rewritten for the new subproject and saved, and the new
	 * item is added to needETLDataMap.
	 */
	private void addPageDatasToNewTreeDatas(TenderFileBeanCache cache) {
		List<BillItemLog> oldLogs = findOldTenderPageRowDataOthers(cache);
		Map<Integer, BillItemLog> billItemLogMap = Maps.newHashMap();
		// Keyed by billitemId; with two logs for one item the later one wins.
		if (oldLogs != null) {
			oldLogs.forEach(log -> {
				billItemLogMap.put(log.billitemId, log);
			});
		}

		cache.othersCompareSource.notChangeHeadingSet.forEach((headingid) -> {
			/*初始数据原条目*/

			List<Quoted_Billitem4tbq> oldHeadingWithItems = cache.othersCompareSource.oldHeadingWithItems.get(headingid);
			// A heading without old items is skipped.
			if (oldHeadingWithItems != null) {
				oldHeadingWithItems.forEach((ot) -> {
					if (billItemLogMap.containsKey(ot.getBillitemid())) {
						ot.orderindex = billItemLogMap.get(ot.getBillitemid()).orderIndex;
						ot.pageId = billItemLogMap.get(ot.getBillitemid()).pageId;
					}
				});
				//排序

				oldHeadingWithItems = ordering.sortedCopy(oldHeadingWithItems);

				/*新数据条目*/
				List<PageTreeData> pageTreeDataList = cache.billItemToPageTreeDataTreeMap.get(cache.billItemTreeDataTreeMap.get(headingid));

				// Last usable index into the heading's new rows; row positions past it reuse the
				// last page.
				int maxIndex = pageTreeDataList.size() - 1;
				oldHeadingWithItems.forEach((ot) -> {

					if (billItemLogMap.containsKey(ot.getBillitemid())) {
						BillItemLog log = billItemLogMap.get(ot.getBillitemid());
						Optional<List<PageTreeData>> detailsOp = log.detailStrToObject();
						PageTreeData heading = null;
						PageTreeData row = null;
						if (detailsOp.isPresent() && detailsOp.get().size() > 0) {
							List<PageTreeData> details = detailsOp.get();
							int index = 0;
							int indexOrder = 0;
							int billitemid = 0;
							int pageId = 0;
							int firstPageId = 0;
							// New row ids continue from this base, e.g. base 20000030 gives
							// 20000031, 20000032 to successive rows.
							int id = getLatesId(cache.subprojects.get(0).getSubprojectid(), log.userId);
							for (PageTreeData d : details) {
								billitemid = (int) d.rowData.get("billitemid");

								/*将此条目添加到相邻的一个条目*/
								pageId = pageTreeDataList.get(index > maxIndex ? maxIndex : index).pageId;
								if (firstPageId == 0) {
									firstPageId = pageId;
								}
								PageData pageDatas = cache.pageDataMap.pageDatas.get(String.valueOf(pageId));
								heading = null;
								for (int i = 0; i < pageDatas.pageDatas.size(); i++) {
									row = pageDatas.pageDatas.get(i);
									if (row.rowData != null) {
										// Row type comes from "flag", else "itemType", else 0.
										int flag = row.rowData.containsKey("flag") ? (int) row.rowData.get("flag") : row.rowData.containsKey("itemType") ? (int) row.rowData.get("itemType") : 0;
										int rowBillitemid = row.rowData.containsKey("billitemid") ? (int) row.rowData.get("billitemid") : 0;
										// Example: rows [H flag 3, O flag 31, N flag 1] at 0, 1, 2
										// find H, record 1 for O, then stop at N with 2, so the
										// row goes right after O; if only others rows follow the
										// heading, the position stays at the last row's index.
										if (flag == 3 && headingid == rowBillitemid) {
											heading = row;
										} else if (heading != null && (flag != 31)) {
											indexOrder = i;
											break;
										} else {
											indexOrder = i;
										}
									}
								}

								/*更新pageTreeData数据，并添加到新子目录下*/
								d.pageId = pageId;
								// The heading must be found on that page; its links and parent id
								// are copied so the row hangs under it.
								d.collectionId = heading.collectionId;
								d.linkBFId = heading.linkBFId;
								d.linkContinueId = heading.linkContinueId;
								d.linkSumId = heading.linkSumId;
								d.p = heading.p;
								d.id = ++id;
								d.subProjectId = heading.subProjectId;
								// Looked up in newItemMap by the row's billitemid value, which
								// must be a key there.
								d.rId = cache.othersCompareSource.newItemMap.get(billitemid).getBillitemid();
								d.rowData.put("pageid", pageId);
								d.rowData.put("source", log.source);

								pageDatas.pageDatas.add(indexOrder, d);
								index++;
							}

							/*更新log数据，并将detailJson字段数据更新*/
							log.pageId = firstPageId; //第一个
							log.orderIndex = indexOrder; //最后一顺序
							log.source = log.source;//等于原数据点的source数据
							log.subProjectId = cache.subprojects.get(0).getSubprojectid();
							log.isEdit = false;
							// Uses the billitemid of the log's last row.
							log.billitemId = cache.othersCompareSource.newItemMap.get(billitemid).getBillitemid();
							//修复数据重置 此条目已ETL的数据
							cache.othersCompareSource.needETLDataMap.put(billitemid, cache.othersCompareSource.newItemMap.get(billitemid));
							log.detailObjectToStr(details);
							billItemLogMapper.save(log);
						}
					}
				});
			}
		});
	}

	/**
	 * 更新新树
	 */
	private void updateNewTreeDatas(TenderFileBeanCache cache) {
		// For each page, removes the flag-31 rows that directly follow an unchanged heading.
		// Example: [H flag 3 unchanged, O 31, O 31, X flag 1] drops both O rows and X ends the
		// removal; rows lacking billitemid or flag neither remove nor reset it. Every row needs
		// non-null rowData.
		cache.pageDataMap.pageDatas.keySet().forEach(pageId -> {
			PageData pageDatas = cache.pageDataMap.pageDatas.get(pageId);

			Iterator<PageTreeData> pageDatasIterator = pageDatas.pageDatas.iterator();

			PageTreeData pageData = null;
			boolean isHeadingRemove = false;
			while (pageDatasIterator.hasNext()) {
				pageData = pageDatasIterator.next();
				if (pageData.rowData.containsKey("billitemid") && pageData.rowData.containsKey("flag")) {
					int billitemid = (int) pageData.rowData.get("billitemid");
					int flag = (int) pageData.rowData.get("flag");
					if (flag == 3 && cache.othersCompareSource.notChangeHeadingSet.contains(billitemid)) {
						//此标题没变改
						isHeadingRemove = true;
						continue;
					} else if (isHeadingRemove && flag == 31) {
						//其他条目变改
						pageDatasIterator.remove();
						continue;
					}
					isHeadingRemove = false;
				}
			}
		});
	}

	/**
	 * For each others item, copies reportitemtype, source 0 and pageid into its rows' rowData, and
	 * saves an unedited log under the project owner's userId when the item has a billitemid.
	 * othersMap is keyed by the bill item object, so lookup depends on Quoted_Billitem4tbq's
	 * equals and hashCode, and each item needs an entry with at least one row, since the log's
	 * pageId comes from the first.
	 */
	private void insertNewTenderOthers(TenderFileBeanCache cache) {
		String userId = cache.project.getUserid();
		Map<Integer, List<Quoted_Billitem4tbq>> othersList = cache.othersList;
		/*new PageTreeData > BillItem*/
		Map<Quoted_Billitem4tbq, List<PageTreeData>> othersMap = cache.billItemToPageTreeDataTreeMap;
		for (int pageid : othersList.keySet()) {
			List<Quoted_Billitem4tbq> list = othersList.get(pageid);
			list.forEach(billItem -> {
				List<PageTreeData> pageTreeDataList = othersMap.get(billItem);
				pageTreeDataList.forEach(p -> {
					p.rowData.put("reportitemtype",p.reportitemtype);
					p.rowData.put("source", 0);
					p.rowData.put("pageid", p.pageId);
				});
				// Items without a billitemid still get their rows updated but no log.
				if (billItem.getBillitemid() != null) {
					BillItemLog billItemLog = new BillItemLog();
					billItemLog.billitemId = billItem.getBillitemid();
					billItemLog.isDelete = false;
					billItemLog.isEdit = false;
					billItemLog.subProjectId = billItem.subprojectid;
					billItemLog.userId = userId;
					billItemLog.source = 0;
					billItemLog.pageId = pageTreeDataList.get(0).pageId;
					billItemLog.orderIndex = billItem.orderindex;
					billItemLog.detailObjectToStr(pageTreeDataList);
					billItemLogMapper.save(billItemLog);
				}
			});
		}
	}

	/**
	 * Runs doCreate under the DBLock for this user and subproject. Returns null without acting
	 * when the lock is not taken, and null when doCreate throws, since the exception is only
	 * printed. Example key: user "u7" and subproject 42 give "u742".
	 */
	public Object createBillItem(User user, BillItemVM billItemVM) {
		Object result = null;
		String key = user.getUserid() + String.valueOf(billItemVM.subProjectId);
		if (dBLock.lock(DBKEY, key)) {
			try {
				result = doCreate(user, billItemVM);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Freed after the try, so it is reached both on success and after a caught exception.
			dBLock.freeLock(DBKEY, key);
		}
		return result;
	}

	/**
	 * Same lock pattern as createBillItem; doUpdate is always called with type 1.
	 */
	public Object updateBillItem(User user, DataLevelTree dataLevelTree) {
		Object result = null;
		String key = user.getUserid() + String.valueOf(dataLevelTree.subProjectId);
		if (dBLock.lock(DBKEY, key)) {
			try {
				result = doUpdate(user, dataLevelTree, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dBLock.freeLock(DBKEY, key);
		}
		return result;
	}

	/**
	 * Same lock pattern; the result is a Boolean from doDeleteTender, or null.
	 */
	public Object deleteBillItem(User user, BillItemVM billItemVM) {
		Object result = null;
		String key = user.getUserid() + String.valueOf(billItemVM.subProjectId);
		if (dBLock.lock(DBKEY, key)) {
			try {
				result = doDelete(user, billItemVM);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dBLock.freeLock(DBKEY, key);
		}
		return result;
	}

	/**
	 * Only type 1 is handled: data is a JSON array of PageTreeData rows and the result is the
	 * created rows; any other type returns null.
	 */
	@Transactional
	private Object doCreate(User user, BillItemVM billItemVM) {
		switch (billItemVM.type) {
			case 1: {
				List<PageTreeData> ps = JSON.parseArray(billItemVM.data, PageTreeData.class);
				List<PageTreeData> result = doCreateTender(user, billItemVM, ps);
				// Runs after the create, so projectId is filled on the view model the caller
				// holds.
				removeSubProjectCache(user, billItemVM);
				return result;
			}
			default:
				return null;
		}
	}

	/**
	 * updateBillItem always passes 1 as type.
	 */
	private Object doUpdate(User user, DataLevelTree dataLevelTree, int type) {
		switch (type) {
			case 1:
				return doUpdateTender(user, dataLevelTree);
			default:
				return null;
		}
	}

	/**
	 * Same dispatch as doCreate; the result tells whether doDeleteTender saw any rows.
	 */
	private Object doDelete(User user, BillItemVM billItemVM) {
		switch (billItemVM.type) {
			case 1:
				List<PageTreeData> ps = JSON.parseArray(billItemVM.data, PageTreeData.class);
				boolean result = doDeleteTender(user, billItemVM, ps);
				removeSubProjectCache(user, billItemVM);
				return result;
			default:
				return null;
		}
	}

	/**
	 * Only sets billItemVM.projectId from the main project of this user and subproject; when none
	 * is found projectId stays as it was.
	 */
	private void removeSubProjectCache(User user, BillItemVM billItemVM) {
		Project_Query project = projectMapper.getMainBySubId(user.getUserid(), String.valueOf(billItemVM.subProjectId));
		if (project != null) {
			billItemVM.projectId = project.getQueryprojectid();
		}
	}

	/**
	 * 创建招标清单行
	 */
	private List<PageTreeData> doCreateTender(User user, BillItemVM billItemVM, List<PageTreeData> rowdatas) {
		// Creates one others bill item under the item named by the first row's billitemid, and one
		// row per input row for a single log. Extend-column objects are split into qty and amount
		// keys, sorted, and numbered into expand columns qty1, qty2 and amount1, amount2 running
		// across all objects. Later logs on the same page move one place down before the new log
		// is saved at index plus one. Returns the built rows, or null for empty input.
		if (rowdatas != null && rowdatas.size() > 0) {
			List<PageTreeData> newRowDatas = Lists.newArrayList();
			PageTreeData newRowData = null;
			int billitemid = (int) rowdatas.get(0).rowData.get("billitemid");
			int billitempid = (int) rowdatas.get(0).rowData.get("billitempid");
			// Of the loaded items, the last one owned by this user or by no user wins; one must
			// match or bill stays null.
			List<Quoted_Billitem4tbq> bills = billitemMapper.loadBillItemsBySubprojectIdsAndTBQBillitemId(Lists.newArrayList(billItemVM.subProjectId), billitemid);
			Quoted_Billitem4tbq bill = null;
			for (Quoted_Billitem4tbq billItem : bills) {
				if (Objects.equal(user.getUserid(), billItem.getUserId()) || billItem.getUserId() == null) {
					bill = billItem;
				}
			}
			byte type = bill.getType();
			// id + 1 serves both as the new tbqbillitemid and, through ++id, as the first row's
			// id; e.g. base 20000030 gives 20000031 for both.
			int id = getLatesId(billItemVM.subProjectId, user.getUserid());
			int newBillitemid = id + 1;
			List<EvaluationJsonFileConvertor.Expandcolumn> ec = Lists.newArrayList();
			List<List<String>> qtySorts = Lists.newArrayList();
			List<List<String>> amountSorts = Lists.newArrayList();
			List<JSONObject> extendColsList = Lists.newArrayList();
			if (!StringUtils.isEmpty(billItemVM.extendCols)) {
				List<JSONObject> extendColss = JSON.parseArray(billItemVM.extendCols, JSONObject.class);
				if (extendColss != null && extendColss.size() > 0) {
					for (JSONObject extendCol : extendColss) {
						/**
						 * 对扩展列数据排序(toLowerCase是为了扩展栏名字能按照规律命名qty1,qty2...或者amount1,amount2...或者qty_0,qty_1...)
						 */
						List<String> qtySort = Lists.newArrayList();
						List<String> amountSort = Lists.newArrayList();
						JSONObject extendCols = new JSONObject();
						for (String key : extendCol.keySet()) {
							extendCols.put(key, extendCol.get(key));
							// The test ignores case, and a key containing "qty" counts as qty even
							// if it also contains "amount".
							if (key.toLowerCase().contains("qty")) {
								qtySort.add(key);
							} else if (key.toLowerCase().contains("amount")) {
								amountSort.add(key);
							}
						}
						qtySorts.add(qtySort);
						amountSorts.add(amountSort);
						extendColsList.add(extendCols);
					}
				}

				/**
				 * 遍历每个子项
				 */
				for (List<String> qtyList : qtySorts) {
					// String order, so "qty10" sorts before "qty2".
					Collections.sort(qtyList);
				}
				for (List<String> amountList : amountSorts) {
					Collections.sort(amountList);
				}

				int qtyIndex = 1;
				int amountIndex = 1;
				int index = 0;
				/**
				 * 遍历每个子项
				 */
				for (List<String> qtyList : qtySorts) {
					for (String key : qtyList) {
						// Numbering runs on across objects: [{"qty_a":5},{"qty_b":3}] yields qty1
						// with "5", then qty2 with "3"; a null value gives the text "null".
						ec.add(new EvaluationJsonFileConvertor.Expandcolumn("qty" + String.valueOf(qtyIndex++), String.valueOf(extendColsList.get(index).getInteger(key))));
					}
					index++;
				}

				index = 0;
				for (List<String> amountList : amountSorts) {
					for (String key : amountList) {
						ec.add(new EvaluationJsonFileConvertor.Expandcolumn("amount" + String.valueOf(amountIndex++), String.valueOf(extendColsList.get(index).getInteger(key))));
					}
					index++;
				}
			}
			// The inserted item's billitemid, stored as rId on every row and as the log's
			// billitemId.
			int rId = createBillItem(user.getUserid(), billitemid, newBillitemid, billitempid, type, bill.getElementid(), ec);
			int pageId = 0;
			int index = 0;
			for (PageTreeData rowdata : rowdatas) {
				// The first non-zero pageId among the rows becomes the log's page.
				if (pageId == 0) {
					pageId = rowdata.pageId;
				}
				// index ties row n to the n-th extend-column object, so when there are extend
				// columns there must be at least as many objects as rows.
				newRowData = createBillItemLog(newBillitemid, billitemid, billitempid, type, ++id, rId, rowdata, new PageTreeData(), ec, qtySorts, amountSorts, extendColsList, index);
				++index;
				newRowDatas.add(newRowData);
			}
			int currentIndex = billItemVM.index + 1;
			// Loaded and shifted before the new log is saved, so the new log itself is not moved.
			List<BillItemLog> list = billItemLogMapper.findBySubProjectIdAndUserIdAndPageIdWithUnDeleted(billItemVM.subProjectId, user.getUserid(), pageId);
			//更新pageTreeDataList其他条目index
			batchUpdateOthersIndex(list, currentIndex, 1);

			BillItemLog billItemLog = new BillItemLog();
			billItemLog.billitemId = rId;
			billItemLog.detailJson = JSON.toJSONString(newRowDatas);
			billItemLog.isDelete = false;
			billItemLog.isEdit = true;
			billItemLog.subProjectId = billItemVM.subProjectId;
			billItemLog.userId = user.getUserid();
			billItemLog.source = 1;
			billItemLog.pageId = pageId;
			// The client's index plus one, e.g. index 3 gives orderIndex 4, after logs at 4 or
			// later moved to 5 and on.
			billItemLog.orderIndex = currentIndex;
			billItemLogMapper.save(billItemLog);
			return newRowDatas;
		}
		return null;
	}

	/**
	 * @param addOrMul 1加 2减
	 */
	public void batchUpdateOthersIndex(List<BillItemLog> othersList, int currentIndex, int addOrMul) {
		// Moves every log with orderIndex >= currentIndex by one, up for addOrMul 1 and down for
		// any other value, in memory and in t_billitem_log through one JDBC batch on a connection
		// from dataSource. Example: currentIndex 4 and logs at 2, 4, 6 with addOrMul 1 become 2,
		// 5, 7. Errors are printed and not rethrown, so the caller carries on.
		List<BillItemLog> filterOthersList = othersList.stream().filter(log -> log.orderIndex >= currentIndex).collect(Collectors.toList());
		if (filterOthersList != null && !filterOthersList.isEmpty()) {
			try (Connection connection = dataSource.getConnection()) {
				try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE t_billitem_log SET orderIndex = ?  WHERE id = ?")) {
					// Autocommit off, so the whole batch is applied in the single commit below.
					connection.setAutoCommit(false);
					filterOthersList.forEach(others -> {
						// The in-memory value changes before the statement is filled, so callers
						// holding these objects see the new index.
						others.orderIndex = (addOrMul == 1 ? others.orderIndex + 1 : others.orderIndex - 1);
						try {
							preparedStatement.setInt(1, others.orderIndex);
							preparedStatement.setInt(2, others.id);
							preparedStatement.addBatch();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					});
					preparedStatement.executeBatch();
					connection.commit();
					preparedStatement.clearBatch();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Transactional
	private boolean doUpdateTender(User user, DataLevelTree dataLevelTree) {
		// dataLevelTree.rId is the log's billitemId, matched together with the user's id. Each
		// rowData key is written to every stored row: "description" goes to the row's description
		// field, others into its rowData. Returns true even when no log is found.
		int billitemid = dataLevelTree.rId;
		BillItemLog billItemLog = billItemLogMapper.findById(billitemid, user.getUserid());
		if (billItemLog != null) {
			Set<String> keys = dataLevelTree.rowData.keySet();
			Optional<List<PageTreeData>> details = billItemLog.detailStrToObject();
			if (details.isPresent() && details.get().size() > 0) {
				List<PageTreeData> ds = details.get();
				ds.forEach(p -> {
					for (String key : keys) {
						if ("description".equals(key)) {
							p.description = (String) dataLevelTree.rowData.get("description");
							continue;
						} else {
							p.rowData.put(key, dataLevelTree.rowData.get(key));
						}
					}
				});
				billItemLog.detailObjectToStr(ds);
			}
			// Saved even when the log had no rows.
			billItemLogMapper.update(billItemLog);
		}
		return true;
	}

	@Transactional
	private boolean doDeleteTender(User user, BillItemVM billItemVM, List<PageTreeData> rowdatas) {
		// Only the first row counts: its rId names the log and its pageId the page. The log is
		// read before it is deleted because its orderIndex decides which logs move up; e.g.
		// deleting at 4 turns logs at 5 and 7 into 4 and 6.
		if (rowdatas != null && rowdatas.size() > 0) {
			//删除父类即可
			int billitemid = (int) rowdatas.get(0).rId;
			int pageId = (int) rowdatas.get(0).pageId;
			// A log must be found, since its orderIndex is read after the delete.
			BillItemLog billItemLog = billItemLogMapper.findById(billitemid, user.getUserid());
			billItemLogMapper.delete(billitemid, user.getUserid());
			List<BillItemLog> logs = billItemLogMapper.findBySubProjectIdAndUserIdWithPageId(billItemVM.subProjectId, user.getUserid(), pageId);
			//更新pageTreeDataList其他条目index
			batchUpdateOthersIndex(logs, billItemLog.orderIndex, 2);

			return true;
		}
		return false;
	}

	@Transactional
	public void deleteEvaluationOthers(String userId, int subProjectId) {
		// The same deletion insertEvaluationOthers runs first, offered on its own.
		billItemLogMapper.deleteUserTender(subProjectId, userId);
	}

	/**
	 * Inserts a new others item (itemType 31, type 2, pricetype 1) with blank text fields and
	 * returns its billitemid as read back from the object after insertSelective. For type 1 the
	 * parent is the given item itself, otherwise that item's own parent. With expand columns, qty
	 * and netamount become JSON objects keyed by expandcolumnid, holding each value only when
	 * numeric and "" otherwise; adjustnetamount copies netamount.
	 */
	private int createBillItem(String userId, int billitemid, int newBillitemid, int billitempid, int type, int elementid, List<EvaluationJsonFileConvertor.Expandcolumn> ec) {
		Quoted_Billitem4tbq bi = new Quoted_Billitem4tbq();
		bi.setTbqbillitemid(-2);
		bi.setDescription("");
		bi.setNetrate("");
		bi.setAdjustnetrate("");
		bi.setNetamount("");
		bi.setAdjustnetamount("");
		bi.setTbqbillitemid(newBillitemid);
		bi.setElementid(elementid);
		if (type == 1) {
			bi.setTbqpbillitemid(billitemid);
		} else {
			bi.setTbqpbillitemid(billitempid);
		}
		bi.setPricetype((byte) 1);
		bi.setQty("");
		bi.setRemark("");
		bi.setTrade("");
		bi.setType((byte) 2);
		bi.setUnit("");
		bi.setItemType(31);
		bi.setUserId(userId);
		if (ec != null && ec.size() > 0) {
			JSONObject qtyJson = new JSONObject();
			JSONObject amountJson = new JSONObject();
			// Both tests run, so a description containing both words fills both objects.
			ec.forEach(expandcolumn -> {
				if (expandcolumn.description.toLowerCase().contains("qty")) {
					qtyJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : "");
				}
				if (expandcolumn.description.toLowerCase().contains("amount")) {
					amountJson.put(expandcolumn.expandcolumnid, DataUtil.isNumeric(expandcolumn.value) ? expandcolumn.value : "");
				}
			});
			bi.setQty(qtyJson.toJSONString());
			bi.setNetamount(amountJson.toJSONString());
			bi.setAdjustnetamount(bi.getNetamount());
		}

		billitemMapper.insertSelective(bi);
		return bi.getBillitemid();
	}

	/**
	 * Builds a row as a copy of pageTreeData hung under heading, with the given id and rId, parent
	 * p set to the heading's id, and page and link fields from the heading. A template without
	 * rowData gets default fields, billitemid newBillitemid and billitempid chosen by type; a
	 * template with rowData keeps it. With expand columns, the index-th qty and amount key lists
	 * add blank "qty_<n>" and "adjustnetamount_<n>" fields, n being the column's integer value,
	 * plus lists of those keys. The final fields are always reset, so a copied template loses its
	 * qty and adjustnetamount.
	 */
	private PageTreeData createBillItemLog(int newBillitemid, int billitemid, int billitempid, int type, int id, int rId, PageTreeData heading, PageTreeData pageTreeData, List<EvaluationJsonFileConvertor.Expandcolumn> ec, List<List<String>> qtySorts, List<List<String>> amountSorts, List<JSONObject> extendCols, int index) {

		// JSON round trip, so changes to the new row never reach the template.
		PageTreeData newRowData = JSON.parseObject(JSON.toJSONString(pageTreeData), PageTreeData.class);
		newRowData.id = id;
		newRowData.p = heading.id;
		newRowData.rId = rId;
		newRowData.pageId = heading.pageId;
		newRowData.t = 1;
		newRowData.linkSumId = heading.linkSumId;
		newRowData.collectionId = heading.collectionId;
		newRowData.reportPageType = heading.reportPageType;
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
			if (type == 1) {
				newRowData.rowData.put("billitempid", billitemid);
			} else {
				newRowData.rowData.put("billitempid", billitempid);
			}
		}

		/*添加扩展栏*/
		if (ec != null && ec.size() > 0) {
			JSONArray qtyExtendKey = new JSONArray();
			JSONArray amountExtendKey = new JSONArray();
			newRowData.rowData.put("expandcolumns", ec);
			qtySorts.get(index).forEach(qty -> {
				// Example: extend object {"qty_a": 2} gives field "qty_2" set to "".
				newRowData.rowData.put("qty_" + extendCols.get(index).getInteger(qty), "");
				qtyExtendKey.add("qty_" + extendCols.get(index).getInteger(qty));
			});
			amountSorts.get(index).forEach(amount -> {
				newRowData.rowData.put("adjustnetamount_" + extendCols.get(index).getInteger(amount), "");
				amountExtendKey.add("adjustnetamount_" + extendCols.get(index).getInteger(amount));
			});
			newRowData.rowData.put("qty_extend_key", qtyExtendKey);
			newRowData.rowData.put("amount_extend_key", amountExtendKey);
		}

		newRowData.rowData.put("adjustnetamount", "");
		newRowData.rowData.put("pageid", heading.pageId);
		newRowData.rowData.put("itemType", 31);
		newRowData.rowData.put("qty", "");
		newRowData.rowData.put("IsAddendum", false);
		return newRowData;
	}


	/**
	 * Base id for new rows and items: 20000000 when the mapper returns null, else 20000000 plus 10
	 * times its result; e.g. 3 gives 20000030.
	 */
	private int getLatesId(int subProjectId, String userId) {
		Integer id = billItemLogMapper.findCountBySubProjectIdAndUserId(subProjectId, userId);
		if (id == null) {
			return 20000000;
		} else {
			return 20000000 + id * 10;
		}
	}
}

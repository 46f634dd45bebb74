/*
 * Builds and totals the row data behind cached bill-of-quantities tables for quoting, tendering
 * and evaluation. Mapper-backed loaders fill caller-owned lists, maps, sets and Guava tables,
 * including addendum id sets that are translated from tbq ids to local ids. Converter methods turn
 * each bill item into a row map holding fixed fields plus one nested map per supplier column,
 * named "A", "B", ... by driver or "C1", "C2", ... by getEvalColumns. Sum helpers then fold a
 * child row's amounts or rates into its parent row in place, rounding through AccuracyTool and
 * storing formatted strings.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.consultants_quoted.service.imp.FileCacheServiceImp;
import com.gardevik.etender.consultants_quoted.service.imp.TenderAccuracyService.AccuracyTool;
import com.gardevik.etender.consultants_quoted.service.imp.TenderTreeIndexService;
import com.gardevik.etender.dao.BillItemLogMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Adopt4tbqMapper;
import com.gardevik.etender.dao.Quoted_Billitem4tbqMapper;
import com.gardevik.etender.dao.Quoted_Detail4tbqMapper;
import com.gardevik.etender.dao.Quoted_Discount4tbqMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubProjectTreeIndexMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.BillItemLog;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex.PageTreeData;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.BillItemQuotedInfo;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.dto.FileCache.TenderTableData;
import com.gardevik.etender.dto.Itembreakdown;
import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FileCacheServiceToolV3 {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * StorageService resolves cache files under the "file-cache-dir" location; removeFile and
     * createFilePath both pass that name, so they address the same directory.
     */
    private final StorageService storageService;
    private final SubprojectMapper subprojectMapper;
    private final Quoted_Detail4tbqMapper quotedDetail4tbqMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final SubProjectTreeIndexMapper subProjectTreeIndexMapper;
    private final TenderTreeIndexService tenderTreeIndexService;
    private final Quoted_Billitem4tbqMapper billitemMapper;
    private final Quoted_Element4tbqMapper elementMapper;
    private final SecurityService securityService;
    private final UserMapper userMapper;
    private final Project_QueryMapper projectMapper;
    private final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper;
    private final Quoted_Discount4tbqMapper quotedDiscount4tbqMapper;
    private final SupplierMapper supplierMapper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;
    private final BillItemLogMapper billItemLogMapper;

    /**
     * Constructor injection; every collaborator is final, so apart from the static DecimalFormat
     * below the instance carries no per-call state and all working data travels in method
     * arguments.
     */
    public FileCacheServiceToolV3(final SubprojectMapper subprojectMapper,
                                  final Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
                                  final Supplier_SubprojectMapper supplierSubprojectMapper,
                                  final StorageService storageService,
                                  final SubProjectTreeIndexMapper subProjectTreeIndexMapper,
                                  final Quoted_Billitem4tbqMapper billitemMapper,
                                  final SecurityService securityService,
                                  final UserMapper userMapper,
                                  final Project_QueryMapper projectMapper,
                                  final Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
                                  final Quoted_Discount4tbqMapper quotedDiscount4tbqMapper,
                                  final SupplierMapper supplierMapper,
                                  final SubprojectAddendumMapper subprojectAddendumMapper,
                                  final Quoted_Element4tbqMapper elementMapper,
                                  final TenderTreeIndexService tenderTreeIndexService,
                                  final BillItemLogMapper billItemLogMapper) {
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper = quotedDetail4tbqMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.storageService = storageService;
        this.subProjectTreeIndexMapper = subProjectTreeIndexMapper;
        this.billitemMapper = billitemMapper;
        this.securityService = securityService;
        this.userMapper = userMapper;
        this.projectMapper = projectMapper;
        this.quotedAdopt4tbqMapper = quotedAdopt4tbqMapper;
        this.quotedDiscount4tbqMapper = quotedDiscount4tbqMapper;
        this.supplierMapper = supplierMapper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
        this.elementMapper = elementMapper;
        this.tenderTreeIndexService = tenderTreeIndexService;
        this.billItemLogMapper = billItemLogMapper;
    }

    /**
     * Deletes the element tree, table data and zip files that a cache entry points to, in that
     * order; a null entry is a no-op, and an IOException from one removal stops the remaining
     * ones.
     */
    public void removeFileCache(final FileCache fileCache) throws IOException {
        if (fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    /**
     * 获取project
     */
    public Project_Query getMainBySubId(final int subProjectId) {
        // Scoped to the current user's id, so a logged-in user is required; the sub-project id
        // goes to the mapper as a decimal string.
        return projectMapper.getMainBySubId(securityService.getCurrentUser().getUserid(), String.valueOf(subProjectId));
    }

    /**
     * Deletes only when the storage resource resolves to a file that exists; the boolean from
     * File.delete is ignored, so a failed deletion is not reported.
     */
    public void removeFile(final String filePath) throws IOException {
        final Resource resource = storageService.loadFile(filePath, "file-cache-dir");
        if (resource != null && resource.getFile() != null && resource.getFile().exists()) {
            resource.getFile().delete();
        }
    }

    public TenderProjectFilePageIndex findPDFRenderInfo(final int projectId) throws IOException {
        return tenderTreeIndexService.findPDFRenderInfo(projectId);
    }

    /**
     * Builds the price-type label shown in an exported remark. Price types 1 to 7 map to the
     * labels below (1 and unknown values give none); "[Others]" is prepended when itemType or flag
     * is 3 or 31, and a null remark counts as empty. Example: pricetype 2, itemType 0, flag 31,
     * remark "see note" gives "[Others][Rate Only]see note". Unlike changeRemark, the price label
     * is kept after "[Others]" and the bill item type is not consulted.
     */
    public static String formatExcelRemark(final int type, final String remark, final int pricetype, final int itemType, int flag) {
        String tchar = "";
        switch (pricetype) {
            case 1:
                tchar = "";
                break;
            case 2:
                tchar = "[Rate Only]";
                break;
            case 3:
                tchar = "[Fixed Amount]";
                break;
            case 4:
                tchar = "[Fixed Rate]";
                break;
            case 5:
                tchar = "[Empty Price]";
                break;
            case 6:
                tchar = "[Amount Only]";
                break;
            case 7:
                tchar = "[Prime Cost Sum]";
                break;
        }
        String rm = remark;
        if (rm == null) {
            rm = "";
        }
        if (itemType == 3 || itemType == 31 || flag == 3 || flag == 31) {
            tchar = "[Others]" + tchar;
        }
        return tchar + rm;
    }

    /**
     * Stamps the main-contractor review time on every evaluation sub-project of the project in one
     * update, skipping the mapper when there are none. The result is true on every path, so
     * callers cannot learn from it whether anything changed.
     */
    public boolean updateMainConReviewTime(final int projectID) {
        final List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(projectID);
        if (subProjectIDs.size() > 0) {
            supplierSubprojectMapper.updateMainConReviewTime(subProjectIDs);
        }
        return true;
    }

    /**
     * Quote-side loader: appends the sub-project's bill items and only the current user's own
     * quote details to the caller's lists (nothing is cleared first and null results add nothing),
     * then merges the user's addendum ids with addendum type 1 into the three id sets.
     */
    public void loadData(final String tbqProjectGUID, final Subproject subProject,
                         final List<Quoted_Billitem4tbq> billitems,
                         final List<Quoted_Detail4tbq> details, final Set<Integer> billItemChangeIds,
                         final Set<Integer> deleteElementIds, final Set<Integer> deleteBillItemIds) {
        final int subProjectID = subProject.getSubprojectid();
        final List<Integer> subProjectIDs = Lists.newArrayList();
        final User user = securityService.getCurrentUser();
        subProjectIDs.add(subProjectID);
        final List<Quoted_Billitem4tbq> bis = loadBillItems(subProjectIDs);
        final List<Quoted_Detail4tbq> des = loadDetails(subProjectIDs, user.getUserid());
        if (bis != null) {
            billitems.addAll(bis);
        }
        if (des != null) {
            details.addAll(des);
        }
        loadSubprojectAddendum(tbqProjectGUID, subProjectID, subProject.getTbqsubprojectid(), securityService.getCurrentUser().getUserid(), 1, billItemChangeIds, deleteElementIds, deleteBillItemIds);
    }

    /**
     * Main-contractor loader for one sub-project. It appends every supplier's details, indexes
     * them in detailTreeTable by (bill item id, user id), fills adoptMap by bill item id, merges
     * addendum ids with type 0, appends the eligible users, and builds the table's column list and
     * per-column discounts. Every collection argument is an output owned by the caller, who must
     * pass them empty to get only this sub-project's data.
     */
    public void loadData(final Project_Query project, final Subproject subProject, final Map<String, Object> doptMap, final Map<Integer, Quoted_Adopt4tbq> adoptMap, final Set<Integer> billItemChangeIds,
                         final Set<Integer> deleteElementIds, final Set<Integer> deleteBillItemIds, final List<Quoted_Billitem4tbq> billitems,
                         final List<Quoted_Detail4tbq> details, final List<User> users, final FileCache.TableData tableData, final Map<String, String> usersIndexUserIdMap,
                         final Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {
        final int subProjectID = subProject.getSubprojectid();
        final List<Integer> subProjectIDs = Lists.newArrayList();
        subProjectIDs.add(subProjectID);
        final List<Quoted_Billitem4tbq> bis = billitemMapper.loadBillItemsBySubprojectIds(subProjectIDs);
        if (bis != null) {
            billitems.addAll(bis);
        }
        final List<Quoted_Detail4tbq> des = quotedDetail4tbqMapper.loadQuoteDetails(subProjectIDs);
        if (des != null) {
            details.addAll(des);
        }
        if (details != null && details.size() > 0) {
            // The table keeps one detail per bill item and user; a later detail with the same pair
            // replaces the earlier one, and this loop also indexes any details that were already
            // in the list before the call.
            details.forEach(detail -> {
                detailTreeTable.put(detail.getBillitemid(), detail.getUserid(), detail);
            });
        }
        // The adopt query reads its sub-project ids from doptMap under "ids", so any earlier "ids"
        // entry is replaced; other entries the caller put into doptMap reach the query as well.
        doptMap.put("ids", subProjectIDs);
        final List<Quoted_Adopt4tbq> adopts = quotedAdopt4tbqMapper.selectByPrimaryKeyOthersByIds(doptMap);
        // adoptMap holds one adoption per bill item; when the query returns several rows for the
        // same bill item, the last one wins.
        if (adopts != null) {
            adopts.forEach(ado -> {
                adoptMap.put(ado.getBillitemid(), ado);
            });
        }
        loadSubprojectAddendum(project.getTbqProjectGUID(), subProject.getSubprojectid(), subProject.getTbqsubprojectid(), securityService.getCurrentUser().getUserid(), 0, billItemChangeIds, deleteElementIds, deleteBillItemIds);
        // Users come from loadUser, which filters suppliers by the sub-project's end time; their
        // order fixes the letter each supplier receives below.
        final List<User> us = loadUser(subProjectID);
        if (us != null) {
            users.addAll(us);
        }
        //存放user对应的折扣率
        final Map<String, Quoted_Discount4tbq> userDiscountMap = Maps.newHashMap();

        // getMainConColumns assigns "A", "B", ... in user order and records user id to letter in
        // usersIndexUserIdMap, so the discounts below are keyed by column letter rather than by
        // user id.
        tableData.columns = getMainConColumns(users, usersIndexUserIdMap);
        tableData.columns.forEach(userColName -> {
            // One discount query per column; a supplier without a discount row simply has no entry
            // in the map.
            final Quoted_Discount4tbq userDiscount =
                    quotedDiscount4tbqMapper.selectBillitemQuoteDiscount(userColName.userId, subProject.getSubprojectid());
            if (userDiscount != null) {
                userDiscountMap.put(userColName.index, userDiscount);
            }
        });
        tableData.userDiscount = userDiscountMap;
    }

    /**
     * Decides whether a row belonging to another supplier should be dropped: the text before the
     * first colon of the row's "sn" value is taken as a user id, and the row is removed when that
     * id is not a key of tableData.userIdMap. Rows without "sn", or whose sn has no colon, are
     * kept. Example: sn "u7:12" with no "u7" in userIdMap gives true. The "sn" value must be a
     * String, or the cast throws.
     */
    public boolean isRemoveOthers(final TenderProjectPageIndex.PageTreeData pageTreeData,
                                  final FileCache.TenderTableData tableData) {
        boolean isRemove = false;
        if (pageTreeData.rowData.containsKey("sn")) {
            final String snStr = (String) pageTreeData.rowData.get("sn");
            if (snStr.contains(":")) {
                final String userId = snStr.split(":")[0];
                if (!tableData.userIdMap.containsKey(userId)) {
                    isRemove = true;
                }
            }
        }
        return isRemove;
    }

    /**
     * Indexes bill items by local id and prepares them in place for merging. Outside evaluation,
     * items whose price type is neither 3 nor 4 have their adjusted rate, adjusted amount and rate
     * expression cleared. Breakdown items (type 9) get the percentage and rate expressions of
     * their parsed breakdown entries blanked. A later item with the same local id replaces an
     * earlier one in the map.
     */
    public void billItemListToMap(final Subproject subProject,
                                  final Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                  final List<Quoted_Billitem4tbq> billitems,
                                  final Set<Integer> deleteBillItemIds,
                                  final Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable,
                                  final boolean isEvaluation) {
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {
                if (!isEvaluation && billitem.getPricetype().byteValue() != 4 && billitem.getPricetype().byteValue() != 3) {
                    billitem.setAdjustnetrate("");
                    billitem.setAdjustnetamount("");
                    billitem.setAdjustnetrateexp(null);
                }
                if (billitem.getType().byteValue() == 9) {
                    if (billitem.extendStrToObject().isPresent()) {
                        final Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        extendObject.itembreakdown.forEach(item -> {
                            item.percentageExpr = "";
                            item.rateExpr = "";
                        });
                    }
                }
                billitemMap.put(billitem.getBillitemid(), billitem);
                // deleteBillItemIds arrives holding tbq bill item ids from the addendum; each one
                // that matches an item is swapped for that item's local id. Example: set {900} and
                // an item with tbq id 900 and local id 42 leave {42}. tbq ids that match no item
                // stay in the set unchanged.
                if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }

    /**
     * Evaluation form of billItemListToMap: the same indexing, breakdown expression blanking and
     * tbq-to-local swap of deleteBillItemIds, but adjusted rates and amounts are kept as loaded.
     */
    public void evaluationbillItemListToMap(final Subproject subProject,
                                            final Map<Integer, Quoted_Billitem4tbq> billitemMap,
                                            final List<Quoted_Billitem4tbq> billitems,
                                            final Set<Integer> deleteBillItemIds) {
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {
                if (billitem.getType().byteValue() == 9) {
                    if (billitem.extendStrToObject().isPresent()) {
                        final Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                        extendObject.itembreakdown.forEach(item -> {
                            item.percentageExpr = "";
                            item.rateExpr = "";
                        });
                    }
                }
                billitemMap.put(billitem.getBillitemid(), billitem);
                if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }

    /**
     * Marks every sub-project of the project as received for the current user's email, issuing one
     * update per sub-project with a single-element id list.
     */
    public void updateSupplierReceivedTime(final int projectID) {
        final String email = securityService.getCurrentUser().getEmail();
        final List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(projectID);
        subProjectIDs.forEach(id -> {
            final List<Integer> sid = Lists.newArrayList();
            sid.add(id);
            final HashMap<String, Object> selectCondition = Maps.newHashMap();
            selectCondition.put("subProjectIDs", sid);
            selectCondition.put("email", email);
            supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
        });
    }

    public List<Subproject> getSubProjectForEvaluation(final int projectID) {
        return subprojectMapper.getSubProjectForEvaluation(projectID);
    }

    public Project_Query findProject(final int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    //根据子项目id获得子项目下面所有的清单项
    public List<Quoted_Billitem4tbq> loadBillItems(final List<Integer> subprojectIds) {
        return billitemMapper.loadBillItemsBySubprojectIds(subprojectIds);
    }

    /**
     * Collects the ids the log mapper returns for deleted entries of this sub-project and user
     * into a set, dropping duplicates; a null result yields an empty set.
     */
    public Set<Integer> loadBillItemOthersDeleted(final int subProjectId, final String userId) {
        final List<Integer> list = billItemLogMapper.findBySubProjectIdAndUserIdWithDeleted(subProjectId, userId);
        final Set<Integer> set = Sets.newHashSet();
        if (list != null) {
            list.forEach(id -> {
                set.add(id);
            });
        }
        return set;
    }

    /**
     * Groups the user's non-deleted log entries by page id, keeping the mapper's order inside each
     * page; a null result yields an empty map, and pages without entries have no key.
     */
    public Map<Integer, List<BillItemLog>> findBySubProjectIdAndUserIdWithUnDeleted(final int subProjectId, final String userId) {
        final List<BillItemLog> list = billItemLogMapper.findBySubProjectIdAndUserIdWithUnDeleted(subProjectId, userId);
        final Map<Integer, List<BillItemLog>> map = Maps.newHashMap();
        if (list != null) {
            list.forEach(log -> {
                List<BillItemLog> logs = map.get(log.pageId);
                if (logs == null) {
                    logs = Lists.newArrayList();
                    map.put(log.pageId, logs);
                }
                logs.add(log);
            });
        }
        return map;
    }

    /**
     * Unlike the unfiltered detail query used by the main-contractor loadData, only details
     * belonging to the given user are returned.
     */
    public List<Quoted_Detail4tbq> loadDetails(final List<Integer> subprojectIds, final String userId) {
        return quotedDetail4tbqMapper.loadQuoteDetailsByUserId(subprojectIds, userId);
    }

    /**
     * Translates tbq element ids into this sub-project's local element ids; loadSubprojectAddendum
     * runs the same query for its delete set.
     */
    public List<Integer> loadElement(final int subprojectid, final List<Integer> ids) {
        return elementMapper.loadElementIdByTbqiIds(subprojectid, ids);
    }

    /**
     * Creates a new cache file named by a fresh ObjectId and writes the whole list into it as one
     * JSON array; when storage returns no file nothing is written and null is returned.
     */
    public File createFilePath(final List datas) throws IOException {
        final File newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if (newfile != null) {
            final JsonFileWriter jsonFileWriter = new JsonFileWriter(newfile);
            jsonFileWriter.writeArrayOnce(datas);
        }
        return newfile;
    }

    /**
     * Builds the skeleton of an evaluation row: fixed bill item fields, an "adopted" map whose "s"
     * starts null, a "pte" map, and one empty price map per user under "A", "B", ... in user
     * order. Breakdown items (type 9 with a parsable extend) use their breakdown list as the
     * description. dealUserData looks these maps up by the same letters, so both must walk the
     * same users list.
     */
    private void initBaseData(final Map<String, Object> result, final Quoted_Billitem4tbq billitem, final List<User> users) {
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put("description", billitem.extendStrToObject().get().itembreakdown);
        } else {
            result.put("description", billitem.getDescription());
        }

        result.put("trade", billitem.getTrade());
        result.put("unit", billitem.getUnit());
        result.put("type", billitem.getType());
        result.put("qty", billitem.getQty());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());

        result.put("adopted", getAdoptedMap());
        result.put("pte", defaultMap());
        String index = "A";
        for (int i = 0; i < users.size(); i++) {
            result.put(index, defaultMap());
            index = driver(index);
        }
    }

    /**
     * 保留两位小数
     */
    private static final DecimalFormat formatTwo = new DecimalFormat("##################.00");

    /**
     * Formats numeric input to two decimals with no grouping, so 1234.567 becomes "1234.57";
     * because the pattern has only optional integer digits, 0.5 becomes ".50". Input that
     * DataUtil.isNumeric rejects is returned unchanged as the original object.
     */
    public static Object formatTwo(final Object object) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            return formatTwo.format(Double.valueOf(amount));
        }
        return object;
    }

    /**
     * 判断是否为pricetype为1且单位为item的清单项
     */
    private boolean isItem(final String unit, final Byte pricetype) {
        // The unit comparison ignores case, so "Item" and "ITEM" qualify, but surrounding spaces
        // do not; a null pricetype or unit gives false.
        return pricetype != null && (pricetype.byteValue() == 1) && unit != null && Objects.equal(unit.toLowerCase(), "item");
    }

    /**
     * 读取isNotUsedItem标记，默认为false
     */
    public boolean isNotUsedItem(final Map<String, Object> dataTypeMap) {
        // A stored value must be a non-null Boolean, since it is cast and unboxed.
        boolean isNotUsedItem = false;
        if (dataTypeMap.containsKey("isNotUsedItem")) {
            isNotUsedItem = (Boolean) dataTypeMap.get("isNotUsedItem");
        }
        return isNotUsedItem;
    }

    /**
     * Sets "elementRef" to the name of the bill item's element, or null when the map has no entry
     * for it; when no name map is given the key is not added at all.
     */
    private void dealElementRef(final Map<Integer, String> elementNames, final Map<String, Object> result, final Quoted_Billitem4tbq billitem) {
        if (elementNames != null) {
            final String elementRef = elementNames.get(billitem.getElementid());
            result.put("elementRef", elementRef);
        }
    }

    /**
     * Fills the "adopted" column. An adopt row with user id "-1" marks "UD" and one with "0" marks
     * "pte"; other user ids are matched to supplier columns later in dealUserData. Adopted rate
     * and amount are copied with thousands separators stripped, so "1,250.00" becomes "1250.00",
     * and breakdown items also take the adopted breakdown. With no adopt row only the price-type
     * label is set.
     */
    private void dealAdopted(final Quoted_Billitem4tbq billitem, final Quoted_Adopt4tbq ado, final Map<String, Object> result) {
        final Byte type = billitem.getType();
        final Map<String, Object> adoptedMap = (Map<String, Object>) result.get("adopted");
        if (type != null && ado != null && Objects.equal(ado.getUserid(), "-1")) {
            adoptedMap.put("s", "UD");
        } else if (type != null && ado != null && Objects.equal(ado.getUserid(), "0")) {
            adoptedMap.put("s", "pte");
        }
        if (ado != null) {
            if (billitem.getType().byteValue() == 9) {
                if (ado.extendStrToObject().isPresent()) {
                    adoptedMap.put("adjustbreakdown", ado.extendStrToObject().get().itembreakdown);
                }
            }

            if (ado.getAdoptnetrate() != null) {
                adoptedMap.put("adjustnetrate", ado.getAdoptnetrate().replace(",", ""));
            } else {
                adoptedMap.put("adjustnetrate", null);
            }

            if (ado.getAdoptnetamount() != null) {
                adoptedMap.put("adjustnetamount", ado.getAdoptnetamount().replace(",", ""));
            } else {
                adoptedMap.put("adjustnetamount", null);
            }
            adoptedMap.put("remark", ado.getAdoptremark());
        }
        adoptedMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));

    }

    /**
     * The "pte" column shows the bill item's own values, preferring each adjusted field and
     * falling back to the original net rate, net amount or remark when the adjusted one is null.
     */
    private void dealPte(final Quoted_Billitem4tbq billitem, final Quoted_Adopt4tbq ado, final Map<String, Object> result) {
        final Map<String, Object> pteMap = (Map<String, Object>) result.get("pte");
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            pteMap.put("adjustbreakdown", billitem.extendStrToObject().get().itembreakdown);
        }
        pteMap.put("adjustnetrate", billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
        pteMap.put("adjustnetamount", billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
        pteMap.put("remark", billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
        pteMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
    }

    /**
     * Copies each breakdown entry through copyOne, passing the position the copy will take (0, 1,
     * 2, ...) together with the isFullCopy flag.
     */
    private List<Itembreakdown> copyBreakDown(final List<Itembreakdown> itembreakdowns, final boolean isFullCopy) {
        final List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }

    /**
     * Fills each supplier column of an evaluation row, walking users in order alongside the
     * letters "A", "B", ... For fixed price types 3 and 4 every column repeats the bill item's own
     * values; otherwise a breakdown item takes the supplier's breakdown, another item the
     * supplier's adjusted-or-original rate, expression, amount and remark, and a breakdown item
     * with no supplier detail gets blank copies of the bill item's breakdown. The "quoted" flag
     * and any adoption marker are set afterwards.
     */
    private void dealUserData(final Quoted_Billitem4tbq billitem, final Quoted_Adopt4tbq ado, final Map<String, Object> result, final List<User> users,
                              final Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {
        final Byte pricetype = billitem.getPricetype();
        final Byte type = billitem.getType();
        String index = "A";
        for (final User user : users) {
            final Map<String, Object> userData = (Map<String, Object>) result.get(index);
            // detailTreeTable is filled by the main-contractor loadData, keyed by (bill item id,
            // supplier user id); null means the supplier sent nothing for this item.
            final Quoted_Detail4tbq userDetail = detailTreeTable.get(billitem.getBillitemid(), user.getUserid());
            userData.put("changeRemark", changeRemark(pricetype, type, billitem.getItemType()));
            if (pricetype != null && (pricetype.byteValue() == 3 || pricetype.byteValue() == 4)) {
                userData.put("adjustnetrate", billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
                userData.put("adjustnetamount", billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
                userData.put("netrate", billitem.getNetrate());
                userData.put("netamount", billitem.getNetamount());
                userData.put("remark", billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
                userData.put("userId", user.getUserid());
            } else {
                if (userDetail != null) {
                    if (type.byteValue() == 9) {
                        if (userDetail.getExtend() != null) {
                            final Quoted_Detail4tbq.ExtendObject extend = userDetail.extendStrToObject().get();
                            userData.put("adjustbreakdown", extend.adjustItembreakdown != null ? extend.adjustItembreakdown : extend.itembreakdown);
                            userData.put("breakdown", extend.itembreakdown != null ? copyBreakDown(extend.itembreakdown, true) : null);
                            if (extend.itembreakdown != null) {
                                userData.put("quoted", 1);
                            } else {
                                userData.put("quoted", 0);
                            }
                        }
                    } else {
                        userData.put("adjustnetrate", userDetail.getAdjustnetrate() != null ? userDetail.getAdjustnetrate() : userDetail.getNetrate());
                        userData.put("adjustnetrateexp", userDetail.getAdjustnetrateexp() != null ? userDetail.getAdjustnetrateexp() : userDetail.getNetrateexp());
                        userData.put("adjustnetamount", userDetail.getAdjustnetamount() != null ? userDetail.getAdjustnetamount() : userDetail.getNetamount());
                        userData.put("netrate", userDetail.getNetrate());
                        userData.put("netamount", userDetail.getNetamount());
                        userData.put("remark", userDetail.getAdjustRemark() != null ? userDetail.getAdjustRemark() : userDetail.getRemark());
                        userData.put("userId", user.getUserid());
                    }
                } else if (type.byteValue() == 9 && billitem.getExtend() != null) {
                    final Quoted_Billitem4tbq.ExtendObject extend = billitem.extendStrToObject().get();
                    userData.put("adjustbreakdown", copyBreakDown(extend.itembreakdown, false));
                    userData.put("breakdown", copyBreakDown(extend.itembreakdown, false));
                }
            }

            //用户是否已报价
            if (userDetail != null && Objects.equal(user.getUserid(), userDetail.getUserid()) && pricetype != null) {
                if (((pricetype.byteValue() == 1 || pricetype.byteValue() == 2 || pricetype.byteValue() == 7) && userDetail.getNetrate() != null)
                        || (pricetype.byteValue() == 6 && userDetail.getNetamount() != null)) {
                    userData.put("quoted", 1);
                } else {
                    userData.put("quoted", 0);
                }
            } else {
                userData.put("quoted", 0);
            }

            // Links the adopt row to this column. An adopt user id that starts with this
            // supplier's id marks the column letter, with "#" appended when the id is longer, e.g.
            // "B#"; an id that starts with the letter itself is stored as is, e.g. "A" or "A2".
            // The loop keeps checking later columns, so the last match overwrites "s".
            if (type != null && ado != null && ado.getUserid().startsWith(user.getUserid())) {
                if (ado.getUserid().equals(user.getUserid())) {
                    ((Map<String, Object>) result.get("adopted")).put("s", index);
                } else {
                    ((Map<String, Object>) result.get("adopted")).put("s", index + "#");
                }
            } else if (type != null && ado != null && ado.getUserid().startsWith(index)) {
                if (ado.getUserid().equals(index)) {
                    ((Map<String, Object>) result.get("adopted")).put("s", index);
                } else {
                    ((Map<String, Object>) result.get("adopted")).put("s", ado.getUserid());
                }
            }

            // Advances to the next column letter so the lookup stays in step with the maps created
            // by initBaseData.
            index = driver(index);
        }
    }


    /**
     * 将Billitem对象转换成Map对象（合同评审页面专用）
     */
    public Map<String, Object> changeBillitemToMapForEvaluation(final Quoted_Billitem4tbq billitem, final List<User> users,
                                                                final Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
                                                                final Quoted_Adopt4tbq ado, final Map<Integer, String> elementNames) {
        // The helpers must run in this order: initBaseData creates the nested "adopted", "pte" and
        // letter maps that the others cast and fill, and dealUserData runs last because it may
        // overwrite the "s" marker set by dealAdopted.
        final Map<String, Object> result = Maps.newHashMap();
        initBaseData(result, billitem, users);
        dealElementRef(elementNames, result, billitem);
        dealAdopted(billitem, ado, result);
        dealPte(billitem, ado, result);
        dealUserData(billitem, ado, result, users, detailTreeTable);
        return result;
    }

    /**
     * 将Billitem对象转换成Map对象（报价）
     */
    public Map<String, Object> changeBillitemToMapForQuote(final Quoted_Billitem4tbq billitem) {
        // Flat row for the quoting screen, with no per-supplier columns; it reports the item's
        // current adjusted values and its raw remark, plus the price-type label from changeRemark.
        final Map<String, Object> result = Maps.newHashMap();
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            final Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
            result.put("description", extendObject.itembreakdown);
        } else {
            result.put("description", billitem.getDescription());
        }
        result.put("trade", billitem.getTrade());
        result.put("type", billitem.getType());
        result.put("qty", billitem.getQty());
        result.put("unit", billitem.getUnit());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        result.put("adjustnetrate", billitem.getAdjustnetrate());
        result.put("adjustnetrateexp", billitem.getAdjustnetrateexp());
        result.put("adjustnetamount", billitem.getAdjustnetamount());
        result.put("remark", billitem.getRemark());
        result.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
        return result;
    }

    /**
     * Creates the priced-tracking record for a row with priced set to false, and registers it in
     * tableData's list and in its map keyed by row id only for rows that take a price: type 3 or
     * 9, or type 2 with price type 1, 2, 6 or 7, and only when the row has no "source" key and its
     * "flag" is neither 3 nor 31. The record is returned even when it is not registered.
     */
    private BillItemQuotedInfo initQuotedInfo(final TenderTableData tableData, final TenderProjectPageIndex.PageTreeData pageTreeData, final Quoted_Billitem4tbq billitem) {
        final BillItemQuotedInfo billItemQuotedInfo = new BillItemQuotedInfo();
        billItemQuotedInfo.rowId = pageTreeData.id;
        billItemQuotedInfo.pageId = pageTreeData.pageId;
        billItemQuotedInfo.billItemId = billitem.getBillitemid();
        billItemQuotedInfo.priced = false;

        if (billitem.getType() != null && (billitem.getType().byteValue() == 3 || billitem.getType().byteValue() == 9)
                || (billitem.getType() != null && billitem.getType().byteValue() == 2 &&
                billitem.getPricetype() != null && (billitem.getPricetype().byteValue() == 1 ||
                billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 6 || billitem.getPricetype().byteValue() == 7))) {
            final Object itemType = pageTreeData.rowData.get("flag");
            // The flag is compared with Integer 3 and 31, so a flag stored as another numeric type
            // or as text does not match and the row is registered.
            if (!pageTreeData.rowData.containsKey("source") && (itemType == null || (!Objects.equal(3, itemType) && !Objects.equal(31, itemType)))) {
                tableData.quotedInfoList.add(billItemQuotedInfo);
                tableData.quotedInfoMap.put(billItemQuotedInfo.rowId, billItemQuotedInfo);
            }
        }
        return billItemQuotedInfo;
    }

    /**
     * Treats a breakdown as quoted when its last entry carries a value: its rate when the row has
     * a formula, otherwise its rate expression. It only ever sets the flag to true; hasFormula,
     * when present, must be a Boolean, and the list must not be empty.
     */
    public void setBreakdownIsQuoted(final List<Itembreakdown> beakdowns, final AtomicBoolean isQuoted, final Object hasFormula) {
        final boolean formula = hasFormula != null ? (Boolean) hasFormula : false;
        if (formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rate)) {
            isQuoted.set(true);
        } else if (!formula && !StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rateExpr)) {
            isQuoted.set(true);
        }
    }

    /**
     * 将Billitem对象转换成Map对象（切标页面专用）
     */
    public Map<String, Object> changeBillitemToMapForTenderQuote(final TenderProjectPageIndex.PageTreeData pageTreeData, final Quoted_Billitem4tbq billitem,
                                                                 final TenderProjectPageIndex.ElementTree elementTree, final TenderProjectPageIndex.ColType pageColType, final AccuracyTool accuracy, final TenderTableData tableData) {
        // Writes the tender-quote fields straight into the page row's own map and returns that
        // same map. The priced record is registered first and its flag settled at the end. Values
        // come from one of three paths: a formatted breakdown for type 9, per-column quantity and
        // amount JSON for extend items, or a single formatted quantity and amount otherwise;
        // rates, remarks and the priced overrides follow.
        final Map<String, Object> result = pageTreeData.rowData;
        //是否填了报价
        final BillItemQuotedInfo billItemQuotedInfo = initQuotedInfo(tableData, pageTreeData, billitem);
        final AtomicBoolean isQuoted = new AtomicBoolean(false);
        result.put("type", billitem.getType());
        result.put("tbqBillItemId", billitem.getTbqbillitemid());
        result.put("billItemId", billitem.getBillitemid());
        result.put("unit", billitem.getUnit());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            // Breakdown values are formatted with the project's accuracy before being stored, and
            // pricing is judged from the formatted list.
            final List<Itembreakdown> beakdowns = Itembreakdown.formateBrakDownValue(billitem.extendStrToObject().get().itembreakdown, accuracy);
            setBreakdownIsQuoted(beakdowns, isQuoted, result.get("hasFormula"));
            result.put("description", beakdowns);
        } else if (TenderProjectPageIndex.isExtendItem(elementTree)) {//is extend item
            result.put("isExtend", true);
            final JSONObject qtyJson = JSON.parseObject(billitem.getQty());
            final JSONArray qtyExtendKey = new JSONArray();
            final List<String> qtyTempList = Lists.newArrayList();
            // The amount JSON is taken from the adjusted amount when that is non-empty, else from
            // the net amount; the null checks below cover rows where no JSON object results.
            final JSONObject amountJson = JSON.parseObject(StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem.getAdjustnetamount());
            final JSONArray amountExtendKey = new JSONArray();
            final AtomicDouble sumQty = new AtomicDouble(0.0);
            final AtomicDouble sumAmount = new AtomicDouble(0.0);
            if (pageColType.extendCols != null && pageColType.colModel != null) {
                // Amount-only rows (price type 6) and lump-sum "item" rows with price type 1 count
                // as priced up front; an empty amount in a column that is not provisional clears
                // this again below.
                if (billitem.getPricetype() != null
                        && ((billitem.getPricetype().byteValue() == 6) || (isItem(billitem.getUnit(), billitem.getPricetype())))) {
                    isQuoted.set(true);
                }
                pageColType.colModel.forEach(name -> {
                    if (qtyJson != null && qtyJson.size() > 0 && name.toLowerCase().contains("qty")) {
                        final String id = String.valueOf(pageColType.extendCols.get(name));
                        result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));//qty start formate
                        qtyExtendKey.add("qty_" + id);
                        qtyTempList.add(String.valueOf(qtyJson.get(id)));
                    }
                    if (name.toLowerCase().contains("qty")) {
                        // A provisional column, one whose expandcolumns entry has a
                        // privateRateType, has its quantity replaced by that entry's fixed value.
                        filterProvisionaAmountNoPrice(result, "qty_" + String.valueOf(pageColType.extendCols.get(name)), "qty_");
                    }
                    if (amountJson != null && name.toLowerCase().contains("amount")) {
                        final String id = String.valueOf(pageColType.extendCols.get(name));
                        amountExtendKey.add("adjustnetamount_" + id);
                        final Object amountValue = amountJson.get(id);
                        if (DataUtil.isNumeric(String.valueOf(amountValue))) {
                            result.put("adjustnetamount_" + id, accuracy.formatNumber(amountValue, "AMOUNT"));
                            final double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountValue)), "AMOUNT");
                            sumAmount.set(tempValue);
                        } else {
                            result.put("adjustnetamount_" + id, amountValue);
                        }
                        // noPrice false means the column is provisional and its fixed value
                        // replaced the amount; the quantity just added for it is then dropped from
                        // the list, so that column is left out of the quantity total. This relies
                        // on each column's qty name coming before its amount name in colModel.
                        // Example: columns q1, a1 (provisional), q2, a2 leave only q2 to be
                        // summed.
                        final boolean noPrice = filterProvisionaAmountNoPrice(result, "adjustnetamount_" + id, "adjustnetamount_");
                        if (!noPrice && qtyTempList.size() > 0) {
                            qtyTempList.remove(qtyTempList.size() - 1);
                        }
                        if (StringUtils.isEmpty(amountValue) && noPrice) {
                            isQuoted.set(false);
                        }
                    }
                });
            }
            // The main quantity is the rounded sum of the remaining numeric quantities, e.g. "2"
            // and "3.5" give 5.5 at QTYEXPAND precision; an empty list still yields a formatted
            // zero.
            if (qtyJson != null && qtyJson.size() > 0) {
                result.put("qty_extend_key", qtyExtendKey);
                qtyTempList.forEach(qtyValue -> {
                    if (DataUtil.isNumeric(qtyValue)) {
                        final double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(qtyValue), "QTYEXPAND");
                        sumQty.set(tempValue);
                    }
                });
                result.put("qty", accuracy.formatNumber(Double.valueOf(sumQty.get()), "QTYEXPAND"));//main qty sum format
            } else {
                result.put("qty", null);
            }
            // The main amount is the rounded sum of the numeric column amounts only; text amounts
            // stay in their own columns without adding to it.
            if (amountJson != null) {
                result.put("adjustnetamount", accuracy.formatNumber(Double.valueOf(sumAmount.get()), "AMOUNT"));
                result.put("amount_extend_key", amountExtendKey);
            } else {
                result.put("adjustnetamount", "");
            }
        } else {
            // Plain items: the amount prefers the adjusted amount when non-empty, and the literal
            // text "null" is shown as empty; any non-empty formatted amount marks the row priced.
            result.put("qty", accuracy.formatNumber(billitem.getQty(), "QTY"));
            final String adjustnetamount = (billitem.getAdjustnetamount() != null && !billitem.getAdjustnetamount().equals("")) ?
                    billitem.getAdjustnetamount() : billitem.getNetamount();
            result.put("adjustnetamount", Objects.equal(adjustnetamount, "null") ? "" : accuracy.formatNumber(adjustnetamount, "AMOUNT"));//main adjust amount format
            if (!StringUtils.isEmpty(result.get("adjustnetamount"))) {
                isQuoted.set(true);
            }
        }

        // Rate precision depends on price type: prime cost sums (type 7) use PRIMERATE when the
        // unit is "%" and PRIMEAMOUNT otherwise, all other types MARKUPRATE. Non-breakdown rows
        // with a non-empty rate count as priced.
        if (billitem.getPricetype().byteValue() == 7) {
            if (!Objects.equal(billitem.getUnit(), "%")) {
                result.put("adjustnetrate", accuracy.formatNumber(billitem.getAdjustnetrate(), "PRIMEAMOUNT"));//format prime amount
            } else {
                result.put("adjustnetrate", accuracy.formatNumber(billitem.getAdjustnetrate(), "PRIMERATE"));
            }
        } else {
            result.put("adjustnetrate", accuracy.formatNumber(billitem.getAdjustnetrate(), "MARKUPRATE"));//normal markup format
        }
        result.put("adjustnetrateexp", accuracy.formatNumber(billitem.getAdjustnetrateexp(), "MARKUPRATE"));//exp formate
        if (billitem.getType().byteValue() != 9 && !StringUtils.isEmpty(result.get("adjustnetrate"))) {
            isQuoted.set(true);
        }

        // For page types 1, 3, 4 and 5 the last entry of colModel and colNames is removed on every
        // call, and since pageColType belongs to the caller the shortened lists persist; other
        // page types get the remark and price-type label instead, with a null item type read as 0.
        if (elementTree.pageType == 3 || elementTree.pageType == 4 || elementTree.pageType == 5 || elementTree.pageType == 1) {
            if (pageColType.colModel != null) {
                pageColType.colModel.remove(pageColType.colModel.size() - 1);
                pageColType.colNames.remove(pageColType.colNames.size() - 1);
            }
        } else {
            result.put("remark", billitem.getRemark());
            final int itemTypeTmp = java.util.Objects.isNull(billitem.getItemType()) ? 0 : billitem.getItemType();
            result.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), itemTypeTmp));
        }
        // Rows flagged isNotUsedItem and rows whose billitemmode is 1 are forced to priced
        // regardless of their values; these rowData values must be a Boolean and an Integer for
        // the casts to succeed.
        billItemQuotedInfo.priced = isQuoted.get();
        //是否已报价
        final Object isNotUsedItem = pageTreeData.rowData.get("isNotUsedItem");
        if ((null != isNotUsedItem && (boolean) isNotUsedItem)) {
            billItemQuotedInfo.priced = true;
        }
        //成本单价汇总行标记为已报价
        final boolean sumItemParent = pageTreeData.rowData.get("billitemmode") != null && 1 == ((int) pageTreeData.rowData.get("billitemmode"));
        if (sumItemParent) {
            billItemQuotedInfo.priced = true;
        }
        return result;
    }

    /**
     * Price-type label for screens: type 3 rows get an empty label outright, price types 1 to 7
     * map to the labels below, and anything else, including null, gives empty. Item type 3 or 31
     * replaces the label with "[Others]" rather than prefixing it as formatExcelRemark does; for
     * example price type 4 with item type 31 gives "[Others]".
     */
    public String changeRemark(final Byte pricetype, final Byte type, final int itemType) {
        String changeRemark = null;
        if (type != null && type.byteValue() == 3) {
            return "";
        }
        switch (pricetype == null ? 0 : pricetype) {
            case 1:
                changeRemark = "";
                break;
            case 2:
                changeRemark = "[Rate Only]";
                break;
            case 3:
                changeRemark = "[Fixed Amount]";
                break;
            case 4:
                changeRemark = "[Fixed Rate]";
                break;
            case 5:
                changeRemark = "[Empty Price]";
                break;
            case 6:
                changeRemark = "[Amount Only]";
                break;
            case 7:
                changeRemark = "[Prime Cost Sum]";
                break;
            default:
                changeRemark = "";
                break;
        }
        if (itemType == 3 || itemType == 31) {
            changeRemark = "[Others]";
        }
        return changeRemark;
    }

    /**
     * The adopted column starts like any price column plus an "s" marker, which stays null until
     * dealAdopted or dealUserData names the adopted column.
     */
    public Map<String, Object> getAdoptedMap() {
        final Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }

    /**
     * A fresh map per call, so each column's values can be filled without affecting the others;
     * the three keys are present with null values.
     */
    public Map<String, Object> defaultMap() {
        final Map<String, Object> result = Maps.newHashMap();
        result.put("adjustnetrate", null);
        result.put("adjustnetamount", null);
        result.put("remark", null);
        return result;
    }

    /**
     * 向树形式添加数据结构
     */
    public Map<String, Object> newBillitemToMap(final List<User> users, final SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        // Builds a row for a grouping node of the data tree: its name as description and null item
        // fields. With users it gets the same "adopted", "pte" and letter columns as initBaseData;
        // with users null it gets the flat quote-mode price fields instead.
        final Map<String, Object> result = Maps.newHashMap();
        result.put("description", dataLevelTree.name);
        result.put("trade", null);
        result.put("unit", null);
        result.put("type", null);
        result.put("qty", null);

        if (users != null) {
            result.put("adopted", getAdoptedMap());
            result.put("pte", defaultMap());
            String index = "A";
            for (int i = 0; i < users.size(); i++) {
                result.put(index, defaultMap());
                index = driver(index);
            }
        } else {
            result.put("adjustnetrate", null);
            result.put("adjustnetamount", null);
            result.put("remark", null);
        }
        return result;
    }

    /**
     * @return 根据当前用户查询该用户所参与的子项目
     */
    public List<Subproject> loadQuoteSubProjectsByEmailAndProjectId(final int projectID) {
        // Without a current user no query runs and an empty list is returned.
        final User user = securityService.getCurrentUser();
        final HashMap<String, Object> selectCondition = Maps.newHashMap();
        if (user != null) {
            selectCondition.put("email", user.getEmail());
            selectCondition.put("queryProjectID", projectID);
            return subprojectMapper.loadQuoteSubProjectsByEmailAndProjectId(selectCondition);
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * @return 查询项目下类型为3的评审子项目
     */
    public List<Subproject> loadEvaluationSubProjectsByProjectId(final int projectID) {
        return subprojectMapper.getSubProjectForEvaluationByType(projectID, "3");
    }

    public SubProjectTreeIndex findOne(final int subprojectid) {
        return subProjectTreeIndexMapper.findOne(subprojectid);
    }

    /**
     * An IOException from the index service is printed and turned into null, so callers must
     * handle a null index.
     */
    public TenderProjectFilePageIndex findOneOfTender(final int subprojectid) {
        try {
            return tenderTreeIndexService.findOne(subprojectid);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null-on-IOException handling for the source variant of the index.
     */
    public TenderProjectFilePageIndex findOneOfTenderWithSource(final int subprojectid) {
        try {
            return tenderTreeIndexService.findOneOfSource(subprojectid);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Project_Query loadQProjectsByProjectId(final int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * Returns the next spreadsheet-style column name: the last letter is incremented, "Z" wraps to
     * "A" with a carry to the left, and a carry past the first letter prepends "A". Examples: "A"
     * gives "B", "AZ" gives "BA", "Z" gives "AA", "ZZ" gives "AAA". Null or empty input gives "A".
     * Characters other than "Z" are incremented by one code point.
     */
    public String driver(final String driver) {
        if (driver != null && driver.length() > 0) {
            final char[] charArray = driver.toCharArray();
            final AtomicInteger z = new AtomicInteger(1);
            for (int i = charArray.length - 1; i > -1; i--) {
                // z holds the carry: it starts at 1 and drops to 0 as soon as a letter is
                // incremented without wrapping, after which the remaining letters are left as they
                // are.
                if (charArray[i] == 'Z' && z.intValue() > 0) {
                    charArray[i] = 'A';
                } else if (z.intValue() > 0) {
                    final AtomicInteger atomic = new AtomicInteger(charArray[i]);
                    charArray[i] = (char) atomic.incrementAndGet();
                    z.set(0);
                }
            }
            if (z.intValue() > 0) {
                return "A" + String.valueOf(charArray);
            }
            return String.valueOf(charArray);
        }
        return "A";
    }

    /**
     * Names main-contractor columns "A", "B", ... in user order. A column shows the name of the
     * first subcontract supplier the current user holds for that supplier's email, or the user's
     * company when there is none, and usersIndexUserIdMap records user id to letter. With no
     * current user the list is empty and the map is untouched.
     */
    public List<UserColName> getMainConColumns(final List<User> users, final Map<String, String> usersIndexUserIdMap) {
        final List<UserColName> colNames = Lists.newArrayList();
        String index = "A";
        final User mainUser = securityService.getCurrentUser();
        if (mainUser != null) {
            for (final User user : users) {
                final List<Supplier> ss = supplierMapper.selectSubcontractByEmail(mainUser.getUserid(), user.getEmail());
                if (ss != null && ss.size() > 0) {
                    colNames.add(new UserColName(index, ss.get(0).getName(), user.getUserid()));
                } else {
                    colNames.add(new UserColName(index, user.getCompany(), user.getUserid()));
                }
                usersIndexUserIdMap.put(user.getUserid(), index);
                index = driver(index);
            }
        }
        return colNames;
    }

    /**
     * Evaluation columns: a leading "pte" column, then "C1", "C2", ... in user order, unlike the
     * lettered main-contractor columns. Company, phone and name come from the sub-project's extend
     * userInfos when it has an entry for the user's email, else from the user record;
     * usersIndexUserIdMap maps each user id to its "C" key, the last one winning for a repeated
     * user.
     */
    public List<UserColName> getEvalColumns(final Subproject subProject, final List<User> users, final Map<String, String> usersIndexUserIdMap) {
        final List<UserColName> colNames = Lists.newArrayList();
        colNames.add(new UserColName("pte", "pte", "", "", "", ""));
        final String indexPre = "C";
        int indexNum = 1;
        Map<String, User> userInfos = null;
        if (subProject.extendStrToObject().isPresent()) {
            final Subproject.ExtendObject extend = subProject.extendStrToObject().get();
            userInfos = extend.userInfos;
        }
        for (final User user : users) {
            if (userInfos != null && userInfos.containsKey(user.getEmail())) {
                final User userinfo = userInfos.get(user.getEmail());
                colNames.add(new UserColName(indexPre + String.valueOf(indexNum), userinfo.getCompany(), user.getUserid(), userinfo.getCompany(), userinfo.getTel(), userinfo.getName()));
            } else {
                colNames.add(new UserColName(indexPre + String.valueOf(indexNum), user.getCompany(), user.getUserid(), user.getCompany(), user.getTel(), user.getName()));
            }
            usersIndexUserIdMap.put(user.getUserid(), indexPre + String.valueOf(indexNum));
            indexNum++;
        }
        return colNames;
    }

    /**
     * 递归遍历元素树，id在flags中的节点标记为addendum
     *
     * @param elementTree
     * @param flags       需要标记的元素id
     */
    public void elementTreeLoop(final SubProjectTreeIndex.ElementTree elementTree, final Set<Integer> flags) {
        // Only sets the flag; nodes whose id is absent keep whatever value they had. Children are
        // visited depth-first.
        if (flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && elementTree.children.size() > 0) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }

    /**
     * 递归遍历元素树，id在flags中的节点标记为addendum
     *
     * @param elementTree
     * @param flags       需要标记的元素id
     */
    public void elementTreeLoop(final TenderProjectPageIndex.ElementTree elementTree, final Set<Integer> flags) {
        // Same depth-first walk for the tender page tree; recursion depth equals the tree's depth.
        if (flags.contains(elementTree.id)) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && elementTree.children.size() > 0) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }

    /**
     * Overlays one supplier detail onto its bill item in place. The rate and its expression are
     * copied unless the price type is 3 or 4 or the item type is 1 (a null price type copies); the
     * amount comes from the detail when non-empty, else falls back to the item's own net amount;
     * breakdown items take the detail's extend text when it parses; a null remark leaves the
     * item's remark. The detail's bill item must be present in billitemMap.
     */
    public void mergDetailToBillitem(final Map<Integer, Quoted_Billitem4tbq> billitemMap, final Quoted_Detail4tbq detail) {
        final Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
        if ((billitem.getPricetype() == null || (billitem.getPricetype().byteValue() != 4 && billitem.getPricetype().byteValue() != 3)) && 1 != billitem.getType()) {
            billitem.setAdjustnetrate(detail.getNetrate());
            billitem.setAdjustnetrateexp(detail.getNetrateexp());
        }
        if (!StringUtils.isEmpty(detail.getNetamount())) {
            billitem.setAdjustnetamount(detail.getNetamount());
        } else {
            billitem.setAdjustnetamount(billitem.getNetamount());
        }
        if (billitem.getType().byteValue() == 9) {
            if (detail.extendStrToObject().isPresent()) {
                billitem.setExtend(detail.getExtend());
            }
        }
        if (detail.getRemark() != null) {
            billitem.setRemark(detail.getRemark());
        }
    }

    /**
     * Writes one supplier's detail into that supplier's column of the bill item's tree row. The
     * column key comes from usersIndexUserIdMap, and a supplier without a column, or a row without
     * that key, is skipped. Fixed price types 3 and 4 keep their amounts and rates; "quoted" is 1
     * when the detail's rate or amount is non-empty and not the text "null".
     */
    public void dealMainConStandard(final Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable, final Quoted_Detail4tbq detail, final Map<String, String> usersIndexUserIdMap, final Map<Integer, Quoted_Billitem4tbq> billitemMap) {
        // The tree row for the bill item is the one stored under column key 1 of
        // billItemDataLevelTreeTable; it must exist, and its rId must be a key of billitemMap.
        final SubProjectTreeIndex.DataLevelTree dataLevelTree = billItemDataLevelTreeTable.get(detail.getBillitemid(), 1);
        final Map<String, Object> data = (Map<String, Object>) dataLevelTree.rowData.get(usersIndexUserIdMap.get(detail.getUserid()));
        final Byte pricetype = billitemMap.get(dataLevelTree.rId).getPricetype();
        if (data != null) {
            if (pricetype.byteValue() != 3 && pricetype.byteValue() != 4) {
                data.put("adjustnetamount", detail.getAdjustnetamount() != null ? detail.getAdjustnetamount() : detail.getNetamount());
                data.put("adjustnetrateexp", detail.getAdjustnetrateexp() != null ? detail.getAdjustnetrateexp() : detail.getNetrateexp());
                data.put("netamount", detail.getNetamount());
                data.put("netrate", detail.getNetrate());
            }
            data.put("remark", detail.getAdjustRemark() != null ? detail.getAdjustRemark() : detail.getRemark());
            if ((detail.getNetrate() != null && !detail.getNetrate().equals("") && !detail.getNetrate().equals("null")) || ((detail.getNetamount() != null && !detail.getNetamount().equals("") && !detail.getNetamount().equals("null")))) {
                data.put("quoted", 1);
            } else {
                data.put("quoted", 0);
            }
        }
    }

    /**
     * Loads the suppliers taking part in evaluation as of the sub-project's end time, one user
     * lookup per id in the mapper's order; the sub-project must exist, and a lookup that finds
     * nothing adds null to the list.
     */
    public List<User> loadUser(final int subProjectID) {
        final Subproject subproject = subprojectMapper.selectByPrimaryKey(subProjectID);
        final Date endtime = subproject.getEndtime();
        final List<String> userIds = supplierSubprojectMapper.loadSupplierUserIdsForEval(subProjectID, endtime);
        final List<User> users = Lists.newArrayList();
        userIds.forEach(userId -> {
            users.add(userMapper.selectByPrimaryKey(userId));
        });
        return users;
    }

    /**
     * Same idea without the end-time filter: duplicate ids are removed while keeping first-seen
     * order, since Guava's ImmutableSet keeps insertion order, and ids without a user record are
     * skipped.
     */
    public List<User> loadEvaluationUser(final int subProjectID) {
        List<String> o = supplierSubprojectMapper.loadSupplierUserIdsWithNoEndTime(subProjectID);
        if (o != null && o.size() > 0) {
            o = ImmutableSet.copyOf(o).asList();
        }
        final List<User> users = Lists.newArrayList();
        o.forEach(userId -> {
            final User user = userMapper.selectByPrimaryKey(userId);
            if (user != null) {
                users.add(user);
            }
        });
        return users;
    }

    /**
     * Merges the user's addendum record into the caller's three id sets. The record's extend holds
     * maps keyed by sub-project id as a string, e.g. "57", each listing ids to add. Change ids and
     * bill item delete ids stay tbq ids (billItemListToMap later swaps the latter for local ids);
     * element delete ids are translated below.
     */
    public void loadSubprojectAddendum(final String tbqProjectGUID, final int subprojectId, final int tbqSubprojectId, final String userId,
                                       final int type, final Set<Integer> billItemChangeIds, final Set<Integer> deleteElementIds, final Set<Integer> deleteBillItemIds) {
        final SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(SubprojectAddendum.newInstance(userId, tbqProjectGUID, tbqSubprojectId, type));
        if (subprojectAddendum != null) {
            final Optional<SubprojectAddendum.ExtendObject> extendObject = subprojectAddendum.extendStrToObject();
            if (extendObject.isPresent() && extendObject.get().addendumIds != null && extendObject.get().addendumIds.containsKey(String.valueOf(subprojectId))) {
                if (extendObject.get().addendumIds != null) {
                    extendObject.get().addendumIds.get(String.valueOf(subprojectId)).forEach(id -> {
                        billItemChangeIds.add(id);
                    });
                }
            }
            if (extendObject.isPresent() && extendObject.get().deleteElementIds != null && extendObject.get().deleteElementIds.containsKey(String.valueOf(subprojectId))) {
                if (extendObject.get().deleteElementIds != null) {
                    extendObject.get().deleteElementIds.get(String.valueOf(subprojectId)).forEach(id -> {
                        deleteElementIds.add(id);
                    });
                }
            }
            if (extendObject.isPresent() && extendObject.get().deleteBillItemIds != null && extendObject.get().deleteBillItemIds.containsKey(String.valueOf(subprojectId))) {
                if (extendObject.get().deleteBillItemIds != null) {
                    extendObject.get().deleteBillItemIds.get(String.valueOf(subprojectId)).forEach(id -> {
                        deleteBillItemIds.add(id);
                    });
                }
            }
        }
        // Runs whenever the set is non-empty, even with no addendum record, and replaces its whole
        // content with local element ids; for example tbq ids {301, 302} become whatever local ids
        // the query returns, say {12}, and ids without a local element disappear.
        if (deleteElementIds.size() > 0) {
            final List<Integer> ids = elementMapper.loadElementIdByTbqiIds(subprojectId, Lists.newArrayList(deleteElementIds.iterator()));
            deleteElementIds.clear();
            deleteElementIds.addAll(ids);
        }
    }

    /**
     * Adds a child row's rate under rowData[firstKey][secKey] into the same nested key of the
     * parent. When finalIdIsExist is false the parent is blanked first, so the result equals the
     * child's rate. A zero or non-numeric child rate leaves the parent as it is. Example: parent
     * "1.5" and child "2.25" give 3.75 at MARKUPRATE precision. Both rows need a nested map under
     * firstKey.
     */
    public void sumAdjustnetrate(final Map<String, Object> pRowData, final Map<String, Object> rowData, final String firstKey, final String secKey, final boolean finalIdIsExist, final AccuracyTool accuracy) {
        if (!finalIdIsExist) {
            ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, "");
        }
        final Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        final Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            if (DataUtil.isNumeric(adjustnetrate)) {
                value1 = Double.valueOf(String.valueOf(adjustnetrate));
            }
            if (value1 != 0) {
                double value2 = 0;
                if (DataUtil.isNumeric(pAdjustnetrate)) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "MARKUPRATE"));//Markup
            }
        }
    }

    /**
     * Same addition without the blanking step; the parent value is parsed whenever it is
     * non-empty, so it must be numeric text.
     */
    public void sumAdjustnetrate(final Map<String, Object> pRowData, final Map<String, Object> rowData, final String firstKey, final String secKey, final AccuracyTool accuracy) {
        final Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        final Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            // A child value that cannot be parsed is treated as 0, which skips the addition.
            try {
                if (DataUtil.isNumeric(adjustnetrate)) {
                    value1 = Double.valueOf(String.valueOf(adjustnetrate));
                }
            } catch (final Exception e) {
            }

            if (value1 != 0) {
                double value2 = 0;
                if (pAdjustnetrate != null && !String.valueOf(pAdjustnetrate).equals("")) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "MARKUPRATE"));//Markup
            }
        }
    }

    /**
     * Rolls a child row's amount into its parent, either in the nested map under firstKey or, when
     * firstKey is null, at the top level of both rows. When the child's qty and rate are numeric
     * the amount is recomputed as rate × qty and written back to the child first; otherwise the
     * child's stored numeric amount is used. A non-zero result is added to the parent. Example:
     * qty 10, rate 2.5 and parent 100 give child 25 and parent 125, each formatted at AMOUNT
     * precision.
     */
    public void sumAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData, final AccuracyTool accuracy, final String firstKey, final String secKey) {
        Object pamount = null;
        Object amount = null;
        Object adjustnetrate = null;
        // The quantity is always read from the child's top level, even when rate and amount come
        // from a nested column.
        final Object qty = rowData.get("qty");
        if (firstKey != null) {
            pamount = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
            amount = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get("adjustnetrate");
        } else {
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get("adjustnetrate");
        }
        double value1 = 0, value2 = 0;

        // A stored literal "null" amount is replaced by an empty string in the child row.
        if (amount != null && Objects.equal(amount, "null")) {
            amount = "";
            if (firstKey != null) {
                amount = ((Map<String, Object>) rowData.get(firstKey)).put(secKey, amount);
            } else {
                amount = rowData.put(secKey, amount);
            }
        }
        if (DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }

        if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");//mul amount
                if (firstKey != null) {
                    ((Map<String, Object>) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                } else {
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (firstKey != null) {
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            } else {
                pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }

        }
    }

    /**
     * Tender roll-up of a pre-computed child amount into its parent. The child's list of extend
     * amount keys, when non-empty, becomes the parent's list. For a non-zero child amount, extend
     * rows also add each listed column's child value to the parent's, writing an empty string for
     * a zero total, and then the main amount is added. A zero or non-numeric child amount changes
     * only the key list.
     */
    public void sumTenderAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData, final AccuracyTool accuracy, final String secKey, final boolean isExtend) {
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0, value2 = 0;
        JSONArray amountJSONArray;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        final String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");

            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
        }
    }


    /**
     * Evaluation roll-up of a child's main amount into the parent. It also copies the child's
     * amountexp key list when the parent has none, and when the parent has a showDataId, e.g. 5,
     * writes the same total under secKey + "_5" as well. Per-column amounts are not summed here.
     */
    public void sumEvaluationTwonHourseAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                                    final AccuracyTool accuracy, final String secKey, final boolean isExtend) {
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0, value2 = 0;
        JSONArray amountJSONArray;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0 && !pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
        }
    }

    /**
     * Tender counterpart of the method above without the amountexp key list; the main total and
     * its showDataId copy are handled the same way.
     */
    public void sumTenderTwonHourseAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                                final AccuracyTool accuracy, final String secKey, final boolean isExtend) {
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0, value2 = 0;
        final JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
        }
    }

    /**
     * 切标金额汇总计算
     */
    public void sumTenderAdjustamount(final Map<String, Object> linkFinalTownHouseSumRowData, final Map<String, Object> linkQtyTreeDataRowData,
                                      final Map<String, Object> pRowData, final AtomicReference<PageTreeData> pageTreeData,
                                      final AccuracyTool accuracy, final String secKey, final boolean isExtend) {

        // Rolls a linked unit amount times quantity into the parent row. The page tree data is
        // deep-copied through a JSON round trip and the holder is pointed at the copy, so computed
        // amounts go to the copy while the original row is read. The child's amount under secKey
        // is multiplied by the linked quantity row's value under the same key; if that product is
        // zero or cannot be formed, only the key list is copied. Totals are also mirrored into
        // linkFinalTownHouseSumRowData under secKey plus its showDataId.
        final Map<String, Object> rowData = pageTreeData.get().rowData;
        final PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), PageTreeData.class);
        pageTreeData.set(newPageTreeData);
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        final Object qty = linkQtyTreeDataRowData.get(secKey);
        double value2 = 0, value3 = 0, value1 = 0;
        double value4 = 0;

        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray amountJSONArray;

        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (value4 != 0) {
            // Extend rows: each listed column's amount × quantity is written to the copy and added
            // to the parent's column, and value3 accumulates the parent's updated column totals.
            // Example: parent columns 10 and 20 with child contributions 5 and 0 give parent
            // columns 15 and 20 and value3 35.
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        final String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(linkQtyTreeDataRowData.get(amountKey))) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        try {
                            final double sumWithQty = (Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend)));

                            value1 = accuracy.sum(value1, sumWithQty, "AMOUNT");
                            newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));//pagetree 回写
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");//子子项合计
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Plain rows use a direct double multiplication here, so the product is not
                // rounded by AccuracyTool until it is formatted below.
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount)) &&
                        qty != null && DataUtil.isNumeric(String.valueOf(qty))) {
                    try {
                        value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (pamount != null && !Objects.equal(pamount, "") && !Objects.equal(pamount, "null")) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0;
            }

            newPageTreeData.rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//pagetree 回写
            // For extend rows the parent's main total becomes the sum of its column totals,
            // replacing rather than adding to its previous main value; plain rows add the product
            // to the previous value.
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");//子子项合计
            }
            // A zero total is stored as an empty string instead of a formatted zero.
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));
            }
        }
    }

    /**
     * 评审阶段金额汇总计算
     */
    public void sumEvaluationAdjustamount(final Map<String, Object> linkFinalTownHouseSumRowData, final Map<String, Object> linkQtyTreeDataRowData,
                                          final Map<String, Object> pRowData, final AtomicReference<PageTreeData> pageTreeData,
                                          final AccuracyTool accuracy, final String secKey, final boolean isExtend, final String index) {
        // Evaluation form of the linked roll-up: the child values come from the supplier's column
        // map under index, e.g. "A", and the same column map in the copy is updated. It differs
        // from the tender form in using accuracy.mul for plain rows, in taking any non-null linked
        // quantity per column, and in writing the main product to the copy unformatted.
        final Map<String, Object> rowData = (Map<String, Object>) pageTreeData.get().rowData.get(index);
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        final Object qty = linkQtyTreeDataRowData.get(secKey);
        final PageTreeData newPageTreeData = JSON.parseObject(JSON.toJSONString(pageTreeData.get()), PageTreeData.class);
        pageTreeData.set(newPageTreeData);
        double value1 = 0, value2 = 0, value3 = 0;
        double value4 = 0;

        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray amountJSONArray;

        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        if (value4 != 0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        final String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        if (linkQtyTreeDataRowData.get(amountKey) != null) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        // A column whose values cannot be parsed is skipped by the empty catch,
                        // leaving that parent column unchanged.
                        try {
                            final double sumWithQty = (Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend)));
                            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(amountKey, accuracy.formatNumber(Double.valueOf(sumWithQty), "AMOUNT"));//pagetree 回写
                            value1 = accuracy.sum(sumWithQty, value1, "AMOUNT");
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");//子子项合计
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (final Exception e) {
                        }
                    }
                }
            } else {
                if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
                    try {
                        value1 = accuracy.mul(String.valueOf(amount), String.valueOf(qty), "AMOUNT");
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0;
            }
            ((Map<String, Object>) newPageTreeData.rowData.get(index)).put(secKey, value1);//pagetree 回写
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");//子子项合计
            }
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));

            }
        }
    }

    /**
     * Evaluation roll-up of a pre-computed child amount, matching the five-argument tender version
     * but also copying the amountexp key list to a parent that lacks one. Per-column sums happen
     * only when the child's main amount is non-zero, and a column whose sum fails to compute is
     * skipped silently.
     */
    public void sumEvaluationAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                          final AccuracyTool accuracy, final String secKey, final boolean isExtend) {
        final Object pamount = pRowData.get(secKey);
        final Object amount = rowData.get(secKey);
        double value1 = 0, value2 = 0;
        JSONArray amountJSONArray;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        final JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0 && !pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if (amount != null && DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if (value1 != 0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        final String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object pAmountExtend = "0";
                        if (pRowData.get(amountKey) != null && DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (rowData.get(amountKey) != null && DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        try {
                            value2 = accuracy.sum(String.valueOf(amountExtend), String.valueOf(pAmountExtend), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
                        } catch (final Exception e) {
                        }
                    }
                }
            }
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//Final Sum
        }
    }

    /**
     * Rolls final-summary amounts into a parent row for one supplier column. The first time a row
     * is seen (no amount_extend_key yet) its key list is built: old adjustnetamount_ entries are
     * removed from the row, and for each final summary column the values of its linked bill
     * collection rows are added into the parent. Afterwards, when parent and row are different
     * maps, each listed key of the row is added into the parent.
     */
    public void sumEvaluationFinalSummaryAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                                      final AccuracyTool accuracy, final String secKey,
                                                      final List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, final String userIndex, final boolean isHavePAmount) {
        JSONArray amountJSONArray;
        amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray == null) {
            amountJSONArray = new JSONArray();
            rowData.put("amount_extend_key", amountJSONArray);
            final JSONArray finalAmountJSONArray = amountJSONArray;
            final Set<String> set = Lists.newArrayList(rowData.keySet()).stream().collect(Collectors.toSet());
            set.forEach(key -> {
                if (key.contains("adjustnetamount_")) {
                    rowData.remove(key);
                }
            });
            finalSummaryTemps.forEach(finalSummaryTemp -> {
                // The key joins secKey and the summary column id, e.g. "adjustnetamount_3"; a
                // sub-entry with billExtendId -1 reads the collection row's main secKey value,
                // others read secKey + "_" + billExtendId from the supplier's map under userIndex.
                final String finalExtendAmountKey = secKey + "_" + finalSummaryTemp.finalExtendId;
                finalAmountJSONArray.add(finalExtendAmountKey);
                finalSummaryTemp.finalSummarySubTemps.forEach(finalSummarySubTemp -> {
                    double value1 = 0;
                    final Map<String, Object> billCollectionRowData = (Map<String, Object>) finalSummarySubTemp.billCollection.rowData.get(userIndex);
                    Object amountExtend1 = null;
                    if (finalSummarySubTemp.billExtendId != -1) {
                        amountExtend1 = billCollectionRowData.get(secKey + "_" + finalSummarySubTemp.billExtendId);
                    } else {
                        amountExtend1 = billCollectionRowData.get(secKey);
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
                        pRowData.put(finalExtendAmountKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//Final Sum
                    } catch (final Exception e) {
                    }
                });
            });
        }

        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        // A parent without its own key list takes the row's list object itself, so both rows then
        // share one JSONArray.
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0;
        if (amountJSONArray != null) {
            if (pRowData != rowData) {
                // Unless the parent already holds its own amounts (isHavePAmount), the parent's
                // adjustnetamount_ keys are removed first, so it ends up with the row's values
                // rather than a sum with older ones.
                if (!isHavePAmount) {
                    final Set<String> set = Lists.newArrayList(pRowData.keySet()).stream().collect(Collectors.toSet());
                    set.forEach(key -> {
                        if (key.contains("adjustnetamount_")) {
                            pRowData.remove(key);
                        }
                    });
                }
                // Non-numeric values on either side count as 0 and a zero sum is stored as an
                // empty string; for example parent "" and row "250" give 250 at AMOUNT precision.
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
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
                        pRowData.put(amountKey, value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));//Final Sum
                    } catch (final Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Tender collection roll-up: adds each key in the child's amount_extend_key list into the
     * parent, after handing the list to a parent that has none. Unless isHaveCollectionAmount is
     * set, the parent's adjustnetamount_ keys are cleared first so it takes the child's values.
     * Non-numeric values count as 0 and zero sums are stored as "". Nothing is summed when the
     * child has no list or when both arguments are the same map.
     */
    public void sumTenderSummaryCollectionAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                                       final AccuracyTool accuracy, final String secKey,
                                                       final List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, final boolean isHaveCollectionAmount) {
        final JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");

        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0;
        if (amountJSONArray != null) {
            if (pRowData != rowData) {
                if (!isHaveCollectionAmount) {
                    final Set<String> set = Lists.newArrayList(pRowData.keySet()).stream().collect(Collectors.toSet());
                    set.forEach(key -> {
                        if (key.contains("adjustnetamount_")) {
                            pRowData.remove(key);
                        }
                    });
                }

                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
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
                        pRowData.put(amountKey, value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));//Final Sum
                    } catch (final Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Evaluation counterpart with the same steps as sumTenderSummaryCollectionAdjustamount; which
     * supplier column is summed depends on the maps the caller passes.
     */
    public void sumEvaluationFinalSummaryCollectionAdjustamount(final Map<String, Object> pRowData, final Map<String, Object> rowData,
                                                                final AccuracyTool accuracy, final String secKey,
                                                                final List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps, final String userIndex, final boolean isHaveCollectionAmount) {
        final JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");

        JSONArray pAmountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
        if (pAmountJSONArray == null) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }
        double value = 0;
        if (amountJSONArray != null) {
            if (pRowData != rowData) {
                if (!isHaveCollectionAmount) {
                    final Set<String> set = Lists.newArrayList(pRowData.keySet()).stream().collect(Collectors.toSet());
                    set.forEach(key -> {
                        if (key.contains("adjustnetamount_")) {
                            pRowData.remove(key);
                        }
                    });
                }

                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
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
                        pRowData.put(amountKey, value == 0 ? "" : accuracy.formatNumber(Double.valueOf(value), "AMOUNT"));//Final Sum
                    } catch (final Exception e) {
                    }
                }
            }
        }
    }

    /**
     * For extend rows removes every column amount named in amount_extend_key but keeps the main
     * secKey value and the key list itself; for plain rows removes only secKey.
     */
    public void removeEvaluationAdjustamount(final Map<String, Object> rowData, final String secKey, final boolean isExtend) {
        if (isExtend) {
            final JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
                    rowData.remove(amountKey);
                }
            }
        } else {
            rowData.remove(secKey);
        }
    }

    /**
     * Reads the column text under key from the colNames JSON object. A numeric or empty value
     * returns false and writes nothing; anything else, including "null" when the key is missing,
     * is stored under "adjustnetamount_" + key and returns true. The sense is opposite to
     * filterProvisionaAmountNoPrice, where true means nothing was written.
     */
    public boolean filterEvalAmountNoPrice(final Map<String, Object> result, final String key, final String colNames) {
        final JSONObject amountJsonSource = JSON.parseObject(colNames);
        final String colV = String.valueOf(amountJsonSource.get(key));
        if (DataUtil.isNumeric(colV) || "".equals(colV)) {
            return false;
        }
        result.put("adjustnetamount_" + key, colV);
        return true;
    }

    /**
     * True when the stored value's text is numeric or empty, false for any other text.
     */
    public boolean filterAmountNoPrice(final Map<String, Object> rowData, final String amountKey) {
        if (DataUtil.isNumeric(String.valueOf(rowData.get(amountKey))) || "".equals(String.valueOf(rowData.get(amountKey)))) {
            return true;
        }
        return false;
    }
    /**
     * Looks in the row's expandcolumns array for the column whose key, colName plus its
     * expandcolumnid, equals key and which has a privateRateType. For that provisional column the
     * fixed value is copied into the row and false is returned; otherwise true is returned and
     * callers compute the value normally. Example: colName "adjustnetamount_" with expandcolumnid
     * 4 matches key "adjustnetamount_4". Null entries are skipped.
     */
    public boolean filterProvisionaAmountNoPrice(final Map<String, Object> result, final String key, final String colName) {
        final JSONArray amountJSONArray = (JSONArray)result.get("expandcolumns");
        if(null != amountJSONArray){
            for(final Object expandcolumn : amountJSONArray){
                if(expandcolumn == null){
                    continue;
                }
                final JSONObject obj = (JSONObject)expandcolumn;
                final String amountKey = colName + obj.getString("expandcolumnid");
                if(null != obj.get("privateRateType") && amountKey.equals(key)){
                    result.put(amountKey,obj.getString("value"));
                    return false;
                }
            }
        }

        return true;
    }

    // 切标按PA金额乘费率计算的基础方法
    public void sumTenderpaBase(final PageTreeData linkpaData,
                                final Map<String, Object> pRowData,
                                final Map<String, Object> rowData, final String secKey,
                                final AccuracyTool accuracy, final boolean isExtend) {
        // Tender amount taken from a linked PA row: the amount is this row's rate times the linked
        // row's amount. Extend rows with a numeric rate do this per listed column, skipping
        // provisional columns and columns whose linked amount is not numeric, and write the
        // running total to secKey after each priced column. Other rows, including extend rows with
        // a non-numeric rate, use the linked row's main adjustnetamount. Example: rate 0.05 and
        // linked amount 2000 give 100.
        final Object adjustnetrate = rowData.get("adjustnetrate");
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        // The key list is copied only to a parent that has none, so an existing parent list is
        // left alone.
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            if (linkpaData != null) {
                String sum = "0";
                amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        final String amountKey = (String) amountJSONArray.get(i);
                        Object paAmount = linkpaData.rowData.get(amountKey);
                        if (DataUtil.isNumeric(paAmount) && this.filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                            try {
                                final double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                                rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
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
                    final double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Evaluation counterpart of sumTenderpaBase, reading the linked row directly as paRowData,
     * which must be non-null. It also copies the amountexp key list, treats a missing linked main
     * amount as 0, and in the plain path leaves the main amount alone when secKey is a provisional
     * column.
     */
    public void sumEvaluationPABase(final Map<String, Object> pRowData, final Map<String, Object> rowData, final Map<String, Object> paRowData,
                                    final String secKey, final AccuracyTool accuracy, final boolean isExtend) {
        final Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        final JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0 && !pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            String sum = "0";
            amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    final String amountKey = (String) amountJSONArray.get(i);
                    final Object paAmount = paRowData.get(amountKey);
                    if (DataUtil.isNumeric(paAmount) && this.filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                        try {
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                            rowData.put(amountKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                        sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                        rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                    }
                }
            }

        } else {
            Object adjustnetamount = paRowData.get("adjustnetamount");
            if (adjustnetamount == null) {
                adjustnetamount = 0;
            }

            if (DataUtil.isNumeric(adjustnetamount) && DataUtil.isNumeric(adjustnetrate) && this.filterProvisionaAmountNoPrice(rowData, secKey, "adjustnetamount_")) {
                try {
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(adjustnetamount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills every final-summary extend column of the row with "-", one key per expandcolumns
     * entry, so ids 2 and 5 give "adjustnetamount_2" and "adjustnetamount_5"; the row must carry
     * an expandcolumns array.
     */
    public void sumTenderFinalSummaryPreamble(final Map<String, Object> rowData,
                                              final String secKey) { //置空final summary扩展合计列

        final JSONArray amountJSONArray = (JSONArray) rowData.get("expandcolumns");
        final JSONArray allAmount = new JSONArray();
        amountJSONArray.forEach(expandcolumn -> {
            final JSONObject obj = (JSONObject) expandcolumn;
            final String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
            allAmount.add(finalExtendAmountKey);
        });

        for (int i = 0; i < allAmount.size(); i++) {
            final String amountKey = (String) allAmount.get(i);
            rowData.put(amountKey, "-");
        }
    }

    /**
     * Evaluation variant: the column ids are read from the page row's expandcolumns but the "-"
     * placeholders go into the given rowData; with no expandcolumns nothing is written.
     */
    public void sumEvalFinalSummaryPreamble(final PageTreeData pageTreeData,
                                            final Map<String, Object> rowData, final String secKey,
                                            final List<FileCacheServiceImp.FinalSummaryTemp> finalSummaryTemps) { //置空final summary扩展合计列

        final JSONArray amountJSONArray = (JSONArray) pageTreeData.rowData.get("expandcolumns");
        final JSONArray allAmount = new JSONArray();
        if (amountJSONArray != null) {
            amountJSONArray.forEach(expandcolumn -> {
                final JSONObject obj = (JSONObject) expandcolumn;
                final String finalExtendAmountKey = secKey + "_" + obj.getString("expandcolumnid");
                allAmount.add(finalExtendAmountKey);
            });
            for (int i = 0; i < allAmount.size(); i++) {
                final String amountKey = (String) allAmount.get(i);
                rowData.put(amountKey, "-");
            }
        }
    }

    // 评审的 adj qty*adj rate 基础方法
    public void sumEvaluationAdjustamountBase(final Map<String, Object> fixedPriceData, final Map<String, Object> pRowData,
                                              final Map<String, Object> rowData, final Map<String, Object> qtyRowData,
                                              final AccuracyTool accuracy, final String secKey, final boolean isExtend,
                                              final Object qty, final JSONArray qtyJSONArray, final Byte pricetype, final Integer isSubItem) {
        // Computes evaluation amounts as adjusted rate × quantity for rows whose price type is set
        // and is neither 3 nor 4, when both values are numeric. Extend rows pair the i-th qty key
        // with the i-th amount key by position, skipping provisional columns, and the main amount
        // becomes the sum of the non-zero column amounts; if that sum stays "0" the main amount
        // comes from the main qty instead. Example: rate 2, qty_3 = 5 and qty_4 = 7 give 10, 14
        // and main 24.
        final Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        String sum = "0";
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        final JSONArray amountexpJSONArray = (JSONArray) rowData.get("amountexp_extend_key");
        if (pRowData != null && amountexpJSONArray != null && amountexpJSONArray.size() > 0 && !pRowData.containsKey("amountexp_extend_key")) {
            pRowData.put("amountexp_extend_key", amountexpJSONArray);
        }

        if (pricetype != null && (pricetype.byteValue() != 3 && pricetype.byteValue() != 4)
                && DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {

                if (isExtend) {
                    amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                    if (qtyJSONArray != null) {
                        for (int i = 0; i < qtyJSONArray.size(); i++) {
                            final String qtyKey = (String) qtyJSONArray.get(i);
                            if (DataUtil.isNumeric(String.valueOf(qtyRowData.get(qtyKey)))) {
                                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qtyRowData.get(qtyKey)), "AMOUNT");
                                if (amountJSONArray != null && amountJSONArray.size() > i) {
                                    final String amountKey = (String) amountJSONArray.get(i);
                                    if (this.filterProvisionaAmountNoPrice(rowData, amountKey, "adjustnetamount_")) {
                                        // A zero product is stored as an empty string and is left
                                        // out of the running sum.
                                        rowData.put(amountKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                                        if (!StringUtils.isEmpty(rowData.get(amountKey))) {
                                            sum = accuracy.formatNumber(Double.valueOf(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT")), "AMOUNT");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (isExtend && !Objects.equal(sum, "0")) {
                    rowData.put(secKey, sum);
                } else {
                    if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
                        value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                        rowData.put(secKey, value1 == 0 ? "" : accuracy.formatNumber(Double.valueOf(value1), "AMOUNT"));//main sum
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Top-level rows (isSubItem null) with fixed price type 3 or 4 add their stored amount
        // into fixedPriceData under secKey; pricetype must be non-null for such rows, as it is
        // unboxed directly here.
        if (isSubItem == null && (pricetype.byteValue() == 3 || pricetype.byteValue() == 4)) {
            final Object pamount = fixedPriceData.get(secKey);
            final Object amount = rowData.get(secKey);
            value1 = 0;
            double value2 = 0;
            if (DataUtil.isNumeric(amount)) {
                try {
                    value1 = Double.valueOf(String.valueOf(amount));
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            if (value1 != 0) {
                if (DataUtil.isNumeric(pamount)) {
                    try {
                        value2 = Double.valueOf(String.valueOf(pamount));
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    value2 = 0;
                }
                value2 = accuracy.sum(value1, value2, "AMOUNT");
                fixedPriceData.put(secKey, accuracy.formatNumber(Double.valueOf(value2), "AMOUNT"));//main sum
            }
        }
    }
}

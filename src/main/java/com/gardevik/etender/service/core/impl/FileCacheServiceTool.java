/*
 * Builds the row maps behind the bill-of-quantities views (quote, main-contractor and evaluation)
 * and rolls their amounts and rates up a row tree. The load methods fill containers the caller
 * passes in: lists, id sets, maps and a Guava Table of price details keyed by (billitem id, user
 * id). They also build the user columns, named A, B, … or pte, C1, C2, …. The changeBillitemToMap…
 * methods then turn one bill item plus those lookups into a row map, with a nested map per column.
 * Afterwards the sum… methods take a child row and its parent row and accumulate values under
 * shared string keys such as "adjustnetamount" and "amount_extend_key". Nearly everything works by
 * changing its arguments, so loaders must run before converters, and converters before summers.
 */
package com.gardevik.etender.service.core.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.util.JsonFileWriter;
import com.gardevik.etender.common.util.ObjectId;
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
import com.gardevik.etender.domain.OrderConfig;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Quoted_Adopt4tbq;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;
import com.gardevik.etender.domain.Quoted_Detail4tbq;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.domain.TenderProjectFilePageIndex;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.dto.BillItemQuotedInfo;
import com.gardevik.etender.service.core.dto.FileCache;
import com.gardevik.etender.service.core.dto.Itembreakdown;
import com.gardevik.etender.service.core.dto.UserColName;
import com.gardevik.etender.service.core.util.DataUtil;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.AtomicDouble;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring service with no per-request state in instance fields; every mutable structure arrives as
 * an argument, and the one shared mutable object is the static formatTwo formatter.
 */
@Service
public class FileCacheServiceTool {

    private final Logger log = LoggerFactory.getLogger(getClass());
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
    private final TenderEvaluationShowContService tenderEvaluationShowContService;
    private final TenderEvaluationConfigService tenderEvaluationConfigService;
    /**
     * Shared by all threads and guarded by synchronized in formatTwo(Object). The pattern always
     * gives two decimals and has no required integer digit: 1234.567 becomes "1234.57" (half-even
     * rounding by default) and 0.5 becomes ".50", which Double.valueOf still parses.
     */
    private static final DecimalFormat formatTwo = new DecimalFormat("##################.00");

    /**
     * Field-injected, unlike the constructor-injected dependencies, so it is still null while the
     * constructor runs; only loadEvaluationData reads it.
     */
    @Autowired
    private TenderEvaluationSortConfigService tenderEvaluationSortConfigService;

    /**
     * Only stores the collaborators; no loading happens at construction time.
     */
    public FileCacheServiceTool(SubprojectMapper subprojectMapper,
        Quoted_Detail4tbqMapper quotedDetail4tbqMapper,
        Supplier_SubprojectMapper supplierSubprojectMapper,
        StorageService storageService,
        SubProjectTreeIndexMapper subProjectTreeIndexMapper,
        Quoted_Billitem4tbqMapper billitemMapper,
        SecurityService securityService,
        UserMapper userMapper,
        Project_QueryMapper projectMapper,
        Quoted_Adopt4tbqMapper quotedAdopt4tbqMapper,
        Quoted_Discount4tbqMapper quotedDiscount4tbqMapper,
        SupplierMapper supplierMapper,
        SubprojectAddendumMapper subprojectAddendumMapper,
        Quoted_Element4tbqMapper elementMapper,
        TenderTreeIndexService tenderTreeIndexService,
        BillItemLogMapper billItemLogMapper,
        TenderEvaluationShowContService tenderEvaluationShowContService,
        TenderEvaluationConfigService tenderEvaluationConfigService) {
        this.subprojectMapper = subprojectMapper;
        this.quotedDetail4tbqMapper =  quotedDetail4tbqMapper;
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
        this.tenderEvaluationShowContService = tenderEvaluationShowContService;
        this.tenderEvaluationConfigService = tenderEvaluationConfigService;
    }

    /**
     * 移除缓存文件
     */
    public void removeFileCache(FileCache fileCache) throws IOException {
        // A null cache is a no-op; otherwise the element-tree, table-data and zip paths are each
        // passed to removeFile in turn.
        if (fileCache != null) {
            removeFile(fileCache.elementTreePath);
            removeFile(fileCache.tableDataPath);
            removeFile(fileCache.zipPath);
        }
    }

    public Project_Query getMainBySubId(int subProjectId) {
        // Scopes the lookup to the current user's id and passes the subproject id as a string;
        // getCurrentUser must not return null here.
        return projectMapper.getMainBySubId(securityService.getCurrentUser().getUserid(), String.valueOf(subProjectId));
    }



    public void removeFile(String filePath) throws IOException {
        // The path is resolved inside the "file-cache-dir" storage area, so callers pass the
        // cache-relative path recorded in FileCache.
        final Resource resource = storageService.loadFile(filePath, "file-cache-dir");
        if (resource != null && resource.getFile() != null) {
            // File.deleteOnExit only registers the file for deletion when the JVM shuts down, so
            // the cached file stays on disk until then.
            resource.getFile().deleteOnExit();
        }
    }

    public TenderProjectFilePageIndex findPDFRenderInfo(int projectId) throws IOException {
        return tenderTreeIndexService.findPDFRenderInfo(projectId);
    }

    //格式化报价明细中的备注
    public static String formatExcelRemark(int type, String remark, int pricetype, int itemType, int flag) {
        // Builds a label from pricetype, where 1 and unlisted values give none, and prepends
        // "[Others]" when itemType or flag is 3 or 31; a null remark becomes "". Example:
        // pricetype 2, flag 31, remark "excl. tax" gives "[Others][Rate Only]excl. tax". Unlike
        // changeRemark, the pricetype label is kept after "[Others]", and the type argument is not
        // consulted.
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
        if (remark == null) {
            remark = "";
        }

        if (itemType == 3 || itemType == 31 || flag == 3 || flag == 31) {
            tchar = "[Others]" + tchar;
        }
        return tchar + remark;
    }

    /**
     * 更新主承判卷时间
     */
    public boolean updateMainConReviewTime(int projectID) {
        // The mapper update is skipped when the project has no evaluation subprojects, so it is
        // never handed an empty id list; the method returns true either way.
        List<Integer> subProjectIDs = subprojectMapper.loadEvaluationSubProjectIDs(projectID);
        if (subProjectIDs.size() > 0) {
            supplierSubprojectMapper.updateMainConReviewTime(subProjectIDs);
        }
        return true;
    }



    /**
     * Quote-side loader: appends the subproject's bill items and only the current user's price
     * details to the caller's lists, skipping null results. It then fills the three id sets from
     * the user's type-1 addendum record. Lists are appended to, not cleared, so reusing them
     * across calls duplicates rows.
     */
    public void loadData(String tbqProjectGUID, Subproject subProject,
        List<Quoted_Billitem4tbq> billitems, List<Quoted_Detail4tbq> details,
        Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
        // 加载子项下的清单项
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();
        // The current user must be present; its id scopes the detail query.
        User user = securityService.getCurrentUser();

        subProjectIDs.add(subProjectID);
        List<Quoted_Billitem4tbq> bis = loadBillItems(subProjectIDs);
        // loadDetails filters by user id, unlike the other loaders, which read every supplier's
        // details.
        List<Quoted_Detail4tbq> des = loadDetails(subProjectIDs,user.getUserid());
        if (bis != null) {
            billitems.addAll(bis);
        }
        if (des != null) {
            details.addAll(des);
        }

        // 构建新增单价项
        loadSubprojectAddendum(tbqProjectGUID, subProjectID, subProject.getTbqsubprojectid(),
            securityService.getCurrentUser().getUserid(), 1, billItemChangeIds, deleteElementIds, deleteBillItemIds);
    }

    /**
     * Main-contractor loader. It fills the bill items, every supplier's details and the (billitem,
     * user) detail table, and the adoption records keyed by billitem id. It then reads the type-0
     * addendum ids and the suppliers who quoted before the end time. Finally it builds columns A,
     * B, … and a per-column discount map into tableData.
     */
    public void loadData(Project_Query project, Subproject subProject,
        Map<String, Object> doptMap, Map<Integer, Quoted_Adopt4tbq> adoptMap,
        Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds,
        Set<Integer> deleteBillItemIds,
        List<Quoted_Billitem4tbq> billitems, List<Quoted_Detail4tbq> details, List<User> users,
        FileCache.TableData tableData, Map<String, String> usersIndexUserIdMap,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {
        // 加载子项下的清单项
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();

        subProjectIDs.add(subProjectID);
        List<Quoted_Billitem4tbq> bis = billitemMapper.loadBillItemsBySubprojectIds(subProjectIDs);
        if (bis != null) {
            billitems.addAll(bis);
        }
        List<Quoted_Detail4tbq> des = quotedDetail4tbqMapper.loadQuoteDetails(subProjectIDs);
        if (des != null) {
            details.addAll(des);
        }
        // The table is filled from the whole details list, including entries the caller added
        // earlier; a later detail for the same (billitem, user) pair replaces the earlier one in
        // the table.
        if (details != null && details.size() > 0) {
            details.forEach(detail -> {
                detailTreeTable.put(detail.getBillitemid(), detail.getUserid(), detail);
            });
        }


        // 加载子项选中的账号数据
        doptMap.put("ids", subProjectIDs);
        // The caller's doptMap carries the other query conditions and gains the "ids" key here, so
        // the map is changed for the caller. Adoption rows are keyed by billitem id, and for
        // duplicates the last row wins.
        List<Quoted_Adopt4tbq> adopts =  quotedAdopt4tbqMapper.selectByPrimaryKeyOthersByIds(doptMap);
        if (adopts != null) {
            adopts.forEach(ado -> {
                adoptMap.put(ado.getBillitemid(), ado);
            });
        }

        // 构建新增单价项
        loadSubprojectAddendum(project.getTbqProjectGUID(), subProject.getSubprojectid(),
            subProject.getTbqsubprojectid(), securityService.getCurrentUser().getUserid(), 0, billItemChangeIds, deleteElementIds, deleteBillItemIds);


        // 加载报价供应商信息
        List<User> us = loadUser(subProjectID);
        // loadUser returns a list it created, so the null check only guards the addAll.
        if (us != null) {
            users.addAll(us);
        }

        // Discounts are keyed by column index (A, B, …) rather than by user id, so readers must
        // translate through the column list.
        Map<String, Quoted_Discount4tbq> userDiscountMap = Maps.newHashMap();
        // 生成供应商分析需要的列信息
        tableData.columns = getMainConColumns(users, usersIndexUserIdMap);
        // One discount query per user column; columns without a discount record are simply absent
        // from the map.
        tableData.columns.forEach(userColName -> {
            Quoted_Discount4tbq userDiscount = quotedDiscount4tbqMapper
                .selectBillitemQuoteDiscount(userColName.userId, subProject.getSubprojectid());
            if (userDiscount != null) {
                userDiscountMap.put(userColName.index, userDiscount);
            }
        });

        tableData.userDiscount = userDiscountMap;
    }

    /**
     * Decides whether a tender row belongs to a user who has no column in this table. Rows without
     * "sn" or without a colon in it are kept.
     */
    public boolean isRemoveOthers(TenderProjectPageIndex.PageTreeData pageTreeData,
        FileCache.TenderTableData tableData) {
        boolean isRemove = false;
        if (pageTreeData.rowData.containsKey("sn")) {
            String snStr = (String) pageTreeData.rowData.get("sn");
            // The text before the first colon is taken as a user id: "17:4" yields "17", and the
            // row is flagged when tableData.userIdMap has no entry for "17". The "sn" value must
            // be a String, or the cast throws ClassCastException.
            if (snStr.contains(":")) {
                String userId = snStr.split(":")[0];
                if (!tableData.userIdMap.containsKey(userId)) {
                    isRemove = true;
                }
            }
        }
        return isRemove;
    }

    /**
     * Trims the saved sort configuration to the users who actually appear as columns in this
     * table. The change is made in place on evaluationSortConfig.userColumns.
     */
    public void filterSortUsers(OrderConfig.EvaluationSortConfig evaluationSortConfig,
        FileCache.TenderTableData tableData) {
        Set<String> userIds = Sets.newHashSet();
        tableData.userColumns.forEach(userColumn -> {
            // The pte column has no real user behind it (its userId is ""), so it is left out of
            // the set of valid ids.
            if (!Objects.equal(userColumn.index, "pte")) {
                userIds.add(userColumn.userId);
            }
        });

        if (evaluationSortConfig.userColumns != null) {
            // Stale columns are collected first and removed afterwards, because removing from
            // userColumns inside its own forEach could throw ConcurrentModificationException. A
            // null userColumns list is left untouched.
            Set<UserColName> removes = Sets.newHashSet();
            evaluationSortConfig.userColumns.forEach(userColumn -> {
                if (!userIds.contains(userColumn.userId)) {
                    removes.add(userColumn);
                }
            });
            if (removes.size() > 0) {
                removes.forEach(remove -> {
                    evaluationSortConfig.userColumns.remove(remove);
                });
            }
        }
    }

    /**
     * Evaluation loader. It fills the bill items, every supplier's details and the detail table,
     * and reads the addendum ids with an empty user id. It then loads the sort config, the
     * suppliers and the evaluation config into tableData. Finally it builds columns "pte", C1, C2,
     * … together with the lookup maps that initEvaluationBaseData and isRemoveOthers read.
     */
    public void loadEvaluationData(Project_Query project, Subproject subProject,
        Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds,
        List<Quoted_Billitem4tbq> billitems, List<Quoted_Detail4tbq> details, List<User> users,
        FileCache.TenderTableData tableData, Map<String, String> usersIndexUserIdMap,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {
        // 加载子项下的清单项
        int subProjectID = subProject.getSubprojectid();
        List<Integer> subProjectIDs = Lists.newArrayList();

        subProjectIDs.add(subProjectID);
        // 获取清单项
        List<Quoted_Billitem4tbq> bis = billitemMapper.loadBillItemsBySubprojectIds(subProjectIDs);
        if (bis != null) {
            billitems.addAll(bis);
        }
        // 获取价格明细
        List<Quoted_Detail4tbq> des = quotedDetail4tbqMapper.loadQuoteDetails(subProjectIDs);
        if (des != null) {
            details.addAll(des);
        }
        // The detail table is built from the whole details list, so details the caller added
        // before this call are indexed too; a repeated (billitem, user) pair keeps the last
        // detail.
        if (details != null && details.size() > 0) {
            details.forEach(detail -> {
                detailTreeTable.put(detail.getBillitemid(), detail.getUserid(), detail);
            });
        }

        // 构建新增单价项
        loadSubprojectAddendum(project.getTbqProjectGUID(), subProject.getSubprojectid(),
            subProject.getTbqsubprojectid(), "", 0, billItemChangeIds, deleteElementIds, deleteBillItemIds);

        // The sort config may be null. A null config and the time-order model share the branch
        // that also lets the show-content service process the loaded users; any other order model
        // loads the same users without that step.
        tableData.evaluationSortConfig = tenderEvaluationSortConfigService.findOne(project.getQueryprojectid());

        // 加载报价供应商信息
        if (java.util.Objects.isNull(tableData.evaluationSortConfig) || tableData.evaluationSortConfig.orderModel == OrderConfig.TIME_MODEL) {
            // loadEvaluationUser never returns null, so the null check only protects against
            // future changes of that method.
            List<User> us = loadEvaluationUser(subProjectID);
            if (us != null) {
                tenderEvaluationShowContService.getShowCont(project.getQueryprojectid(), us, subProject);
                users.addAll(us);
            }
        } else {
            List<User> us = loadEvaluationUser(subProjectID);
            if (us != null) {
                users.addAll(us);
            }
        }

        // A missing config is created. An existing one that the service reports as needing init is
        // flagged for init, but only while the project has no marking data yet; its marks are then
        // reset to an empty map. changeBillitemToMapForTenderEvaluation fills that map row by row.
        TenderEvaluationConfig.EvaluationConfig evaluationConfig = tenderEvaluationConfigService.findOne(project.getQueryprojectid());
        if (java.util.Objects.isNull(evaluationConfig)) {
            evaluationConfig = tenderEvaluationConfigService.createOne(project.getQueryprojectid());
        } else if (tenderEvaluationConfigService.isNeedInit(evaluationConfig) && !tenderEvaluationConfigService
            .isHaveMarkingData(project.getQueryprojectid())) {
            evaluationConfig.needInit = true;
            evaluationConfig.markData = Maps.newHashMap();
        }
        tableData.evaluationConfig = evaluationConfig;

        // Nothing is ever put into this map on the evaluation path, so initEvaluationBaseData
        // finds no discount and uses a percent of 0.
        Map<String, Quoted_Discount4tbq> userDiscountMap = Maps.newHashMap();
        // 生成供应商分析需要的列信息
        tableData.userColumns = getEvalColumns(subProject, users, usersIndexUserIdMap);
        // userColumnsMap is keyed by column index and userIdMap by user id. The pte column lands
        // in userIdMap under "", its empty userId.
        tableData.userColumnsMap = Maps.newHashMap();
        tableData.userIdMap = Maps.newHashMap();
        tableData.userColumns.forEach(userColName -> {
            tableData.userColumnsMap.put(userColName.index, userColName);
            tableData.userIdMap.put(userColName.userId, userColName);
        });

        tableData.userDiscount = userDiscountMap;
    }

    /**
     * Delegates show-content filtering of the given columns to the show-content service, scoped by
     * project id and subproject.
     */
    public void filterShowCont(Project_Query project, List<UserColName> us, Subproject subProject) {
        tenderEvaluationShowContService.filterShowCont(project.getQueryprojectid(), us, subProject);
    }

    /**
     * Indexes bill items by billitem id and rewrites deleteBillItemIds from tbq ids to billitem
     * ids. Outside evaluation it also blanks adjusted values, so that later merges start from
     * empty fields.
     */
    public void billItemListToMap(Subproject subProject, Map<Integer, Quoted_Billitem4tbq> billitemMap,
        List<Quoted_Billitem4tbq> billitems, Set<Integer> deleteBillItemIds,
        Table<Integer, String, List<Quoted_Billitem4tbq>> billItemOthersTable, boolean isEvaluation) {
        // 将billitems转换成Map
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {
                // Every pricetype except 3 and 4 loses its adjusted rate, adjusted amount and rate
                // expression. getPricetype must not be null here, or unboxing throws.
                if (!isEvaluation && billitem.getPricetype().byteValue() != 4 && billitem.getPricetype().byteValue() != 3) {
                    billitem.setAdjustnetrate("");
                    billitem.setAdjustnetamount("");
                    billitem.setAdjustnetrateexp(null);
                }
                // For type 9 the rate and percentage expressions are cleared on the parsed extend
                // object, not on the stored extend string.
                if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    extendObject.itembreakdown.forEach(item -> {
                        item.percentageExpr = "";
                        item.rateExpr = "";
                    });
                }

                // A duplicate billitem id keeps the last item in the list.
                billitemMap.put(billitem.getBillitemid(), billitem);
                // The set arrives holding tbq bill item ids (see loadSubprojectAddendum), and each
                // matching id is swapped for the item's billitem id. Example: {900} with an item
                // whose tbq id is 900 and billitem id is 42 becomes {42}. Ids with no matching
                // item stay as they are.
                if (deleteBillItemIds.contains(billitem.getTbqbillitemid())) {
                    deleteBillItemIds.remove(billitem.getTbqbillitemid());
                    deleteBillItemIds.add(billitem.getBillitemid());
                }
            });
        }
    }


    /**
     * Evaluation variant of billItemListToMap: it indexes bill items and rewrites
     * deleteBillItemIds the same way, but keeps adjusted rates and amounts for every pricetype.
     */
    public void evaluationbillItemListToMap(Subproject subProject,  Map<Integer,
        Quoted_Billitem4tbq> billitemMap, List<Quoted_Billitem4tbq> billitems, Set<Integer> deleteBillItemIds) {
        // 将billitems转换成Map
        if (billitems != null && billitems.size() > 0) {
            billitems.forEach(billitem -> {

                if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
                    Quoted_Billitem4tbq.ExtendObject extendObject = billitem.extendStrToObject().get();
                    extendObject.itembreakdown.forEach(item -> {
                        item.percentageExpr = "";
                        item.rateExpr = "";
                    });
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
     * One update per subproject, each with a single-element id list and the current user's email,
     * so every supplier row for that email gets its received time set.
     */
    public void updateSupplierReceivedTime(int projectID) {
        String email = securityService.getCurrentUser().getEmail();
        List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(projectID);
        subProjectIDs.forEach(id -> {
            List<Integer> sid = Lists.newArrayList();
            sid.add(id);
            HashMap<String, Object> selectCondition = Maps.newHashMap();
            selectCondition.put("subProjectIDs", sid);
            selectCondition.put("email", email);
            supplierSubprojectMapper.updateSupplierReceivedTime(selectCondition);
        });
    }

    /**
     * Plain delegate to the subproject mapper's evaluation query.
     */
    public List<Subproject> getSubProjectForEvaluation(int projectID) {
       return subprojectMapper.getSubProjectForEvaluation(projectID);
    }

    /**
     * Plain delegate; loadQProjectsByProjectId performs the same primary-key lookup.
     */
    public Project_Query findProject(int projectID) {
       return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * Bill items for all given subprojects in one query; the loaders pass a single-element list.
     */
    public List<Quoted_Billitem4tbq> loadBillItems(List<Integer> subprojectIds) {
        return billitemMapper.loadBillItemsBySubprojectIds(subprojectIds);
    }

    /**
     * Turns the deleted-log ids into a set, which drops duplicates; a null query result yields an
     * empty set.
     */
    public Set<Integer> loadBillItemOthersDeleted(int subProjectId, String userId) {
        List<Integer> list = billItemLogMapper.findBySubProjectIdAndUserIdWithDeleted(subProjectId, userId);
        Set<Integer> set = Sets.newHashSet();
        if (list != null) {
            list.forEach(id -> {
                set.add(id);
            });
        }
        return set;
    }

    /**
     * Groups undeleted logs by pageId, creating each page's list on first use; logs within a page
     * keep the query's order, and a null result gives an empty map.
     */
    public  Map<Integer, List<BillItemLog>> findBySubProjectIdAndUserIdWithUnDeleted(int subProjectId, String userId) {
        List<BillItemLog> list = billItemLogMapper.findBySubProjectIdAndUserIdWithUnDeleted(subProjectId, userId);
        Map<Integer, List<BillItemLog>> map = Maps.newHashMap();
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
     * Only the given user's price details, unlike loadQuoteDetails, which the other loaders use
     * for every supplier.
     */
    public List<Quoted_Detail4tbq> loadDetails(List<Integer> subprojectIds,String userId) {
        return quotedDetail4tbqMapper.loadQuoteDetailsByUserId(subprojectIds,userId);
    }

    /**
     * Maps tbq element ids to element ids within one subproject, the same conversion
     * loadSubprojectAddendum applies to deleteElementIds.
     */
    public List<Integer> loadElement(int subprojectid, List<Integer> ids) {
        return elementMapper.loadElementIdByTbqiIds(subprojectid, ids);
    }

    /**
     * Creates a cache file in "file-cache-dir" named by a fresh ObjectId and writes the whole list
     * as one JSON array. When storage returns no file, nothing is written and null is returned.
     */
    public File createFilePath(List datas) throws IOException {
        File newfile = storageService.createFilePath(ObjectId.id(), "file-cache-dir");
        if (newfile != null) {
            JsonFileWriter jsonFileWriter = new JsonFileWriter(newfile);
            jsonFileWriter.writeArrayOnce(datas);
        }
        return newfile;
    }

    /**
     * Seeds an evaluation row with the item's descriptive fields and empty "adopted", "pte" and
     * per-user maps. dealAdopted, dealPte and dealUserData later cast and fill these maps.
     */
    private void initBaseData(Map<String, Object> result, Quoted_Billitem4tbq billitem,
        List<User> users) {
        // Type 9 items show their breakdown list as the description instead of the description
        // text.
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put("description",
                billitem.extendStrToObject().get().itembreakdown);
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
        // One empty map per user, keyed A, B, … Z, AA, … through driver. dealUserData walks the
        // same list in the same order, so the i-th user meets the map made here.
        String index = "A";
        for (int i = 0; i < users.size(); i++) {
            result.put(index, defaultMap());
            index = driver(index);
        }
    }

    /**
     * Fills the pte column (value) of an evaluation row from the bill item's own figures. Extended
     * quantities, and a type-9 description, go into the row itself (result). Numbers are formatted
     * through the accuracy tool, whose key picks the rounding.
     */
    private void initPte(Quoted_Billitem4tbq billitem, Map<String, Object> result, Map<String, Object> value,
        boolean isExtend, TenderProjectPageIndex.ColType pageColType, TenderAccuracyService.AccuracyTool accuracy) {
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put("description",
                billitem.extendStrToObject().get().itembreakdown);
            Quoted_Billitem4tbq.ExtendObject extend = billitem.extendStrToObject().get();
            value.put("adjustbreakdown", Itembreakdown.formateBrakDownValue(extend.itembreakdown, accuracy));
            value.put("breakdown", copyBreakDown(extend.itembreakdown, true));
        }
        // values is the same map as value; both names refer to the pte column map.
        Map<String, Object> values = value;
        // The format key depends on price type: pricetype 7 uses PRIMERATE when the unit is "%"
        // and PRIMEAMOUNT otherwise, and every other type uses MARKUPRATE. In each case the
        // adjusted rate is shown, or the net rate when no adjusted rate exists.
        if (billitem.getPricetype().byteValue() == 7) {
            if (Objects.equal(billitem.getUnit(), "%")) {
                values.put("adjustnetrate",
                    billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(),
                        "PRIMERATE") : accuracy
                        .formatNumber(billitem.getNetrate(), "PRIMERATE"));
            } else {
                values.put("adjustnetrate",
                    billitem.getAdjustnetrate() != null ? accuracy.formatNumber(billitem.getAdjustnetrate(),
                        "PRIMEAMOUNT") : accuracy
                        .formatNumber(billitem.getNetrate(), "PRIMEAMOUNT"));
            }
        } else {
            values.put("adjustnetrate", billitem.getAdjustnetrate() != null ? accuracy
                    .formatNumber(billitem.getAdjustnetrate(), "MARKUPRATE")
                    : accuracy.formatNumber(billitem.getNetrate(), "MARKUPRATE"));
        }

        // The rate expression falls back to the net expression in the same way and is always
        // formatted as MARKUPRATE.
        values.put("adjustnetrateexp", billitem.getAdjustnetrateexp() != null ? accuracy
            .formatNumber(billitem.getAdjustnetrateexp(), "MARKUPRATE") : accuracy
            .formatNumber(billitem.getNetrateexp(), "MARKUPRATE"));
        values.put("remark", billitem.getRemark());
        // changeRemark gives the price-type label for the pte column, e.g. "[Fixed Rate]" for
        // pricetype 4.
        values.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
        // Extended items store quantity and amount as JSON objects keyed by column id, which are
        // split into one field per column plus a total.
        if (isExtend) {
            JSONObject qtyJson = JSON.parseObject(billitem.getQty());
            JSONArray qtyExtendKey = new JSONArray();
            // The amount JSON comes from the adjusted amount when it is non-empty, otherwise from
            // the net amount.
            JSONObject amountJson = JSON.parseObject(
                StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem
                    .getAdjustnetamount());
            JSONArray amountExtendKey = new JSONArray();
            Set<String> amountSet = Sets.newHashSet();
            AtomicDouble sumQty = new AtomicDouble(0);
            AtomicDouble sumAmount = new AtomicDouble(0);

            // Without extendCols or colModel no per-column fields are written, and the totals
            // below stay 0.
            if (pageColType.extendCols != null && pageColType.colModel != null) {
                pageColType.colModel.forEach(colName -> {
                    // Each column whose name contains "qty" is mapped through extendCols to an id.
                    // Example: qty JSON {"11":"2","12":"3"} with two qty columns mapped to 11 and
                    // 12 writes qty_11 and qty_12, and sumQty becomes 5.
                    if (qtyJson != null && qtyJson.size() > 0 && colName.toLowerCase().contains("qty")) {
                        String id = String.valueOf(pageColType.extendCols.get(colName));
                        result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                        qtyExtendKey.add("qty_" + id);
                        if (DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))) {
                            double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id))), "QTYEXPAND");
                            sumQty.set(tempValue);
                        }

                    }
                    // Only pte amount columns count here. The column name is split on '.', and the
                    // last segment after the first part is the extendCols key, so "pte.a1" looks
                    // up "a1". A name without a dot leaves val null.
                    if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
                        String val = null;
                        if (colName.contains(".")) {
                            Iterable<String> colNames = Splitter.on('.').split(colName);
                            int index = 0;
                            for (String name : colNames) {
                                if (index != 0) {
                                    val = name;
                                }
                                index++;
                            }
                        }
                        String id = String.valueOf(pageColType.extendCols.get(val));

                        values.put("adjustnetamount_" + id, accuracy.formatNumber(amountJson.get(id), "AMOUNT"));
                        // Two columns that resolve to the same id would add the same key twice, so
                        // amountSet keeps amount_extend_key free of duplicates.
                        if (!amountSet.contains("adjustnetamount_" + id)) {
                            amountExtendKey.add("adjustnetamount_" + id);
                            amountSet.add("adjustnetamount_" + id);
                        }

                        if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                            double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))), "AMOUNT");
                            sumAmount.set(tempValue);
                        }
                    }
                });
            }

            // An empty or absent quantity JSON leaves qty null instead of a formatted 0.
            if (qtyJson != null && qtyJson.size() > 0) {
                result.put("qty_extend_key", qtyExtendKey);
                result.put("qty", accuracy.formatNumber(sumQty.get(), "QTY"));
            } else {
                result.put("qty", null);
            }
            // When the amount JSON is null, no total is shown ("") and amount_extend_key is not
            // written.
            if (amountJson != null) {
                values.put("adjustnetamount", accuracy.formatNumber(sumAmount.get(), "AMOUNT"));
                values.put("amount_extend_key", amountExtendKey);
            } else {
                values.put("adjustnetamount", "");
            }
        } else {
            // Non-extended items show the plain formatted quantity and the adjusted amount, or the
            // net amount when no adjusted amount exists.
            result.put("qty", accuracy.formatNumber(billitem.getQty(), "QTY"));
            String adjustnetamount  = billitem.getAdjustnetamount() == null ? billitem.getNetamount() :billitem.getAdjustnetamount();
            // The literal string "null" stored in the amount field is shown as "" instead of being
            // formatted.
            values.put("adjustnetamount", Objects.equal(adjustnetamount,"null") ?
                "" : accuracy.formatNumber(adjustnetamount, "AMOUNT"));
        }
    }

    /**
     * Non-numeric input, including null (which String.valueOf turns into "null"), comes back
     * unchanged. Numeric input is formatted under the formatter's lock, so "12.345" gives "12.35"
     * as a String.
     */
    public static Object formatTwo(Object object) {
        String amount = String.valueOf(object);
        if (DataUtil.isNumeric(amount)) {
            synchronized (formatTwo) {
                return formatTwo.format(Double.valueOf(amount));
            }
        }
        return object;
    }

    /**
     * percent is a multiplier, e.g. 0.95 for a 5% discount, and 0 means no discount. Only entries
     * whose rateExpr is numeric are scaled. Each scaled value goes through formatTwo, so 40 × 0.95
     * becomes "38.00".
     */
    private List<Itembreakdown> dealBreakDownPercent(List<Itembreakdown> breakdowns,double percent, TenderAccuracyService.AccuracyTool accuracy) {
        if (percent != 0 && breakdowns != null) {
            breakdowns.forEach(breakdown -> {
                if (!StringUtils.isEmpty(breakdown.rateExpr) && DataUtil.isNumeric(breakdown.rateExpr)) {
                    try {
                        breakdown.rateExpr = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.rateExpr) * percent)));
                        breakdown.percentageExpr  = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(breakdown.percentageExpr) * percent)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (breakdowns != null) {
            // Formatting is applied to the list even when no scaling took place; the returned list
            // object is the same one passed in.
            Itembreakdown.formateBrakDownValue(breakdowns, accuracy);
        }

        return breakdowns;
    }

    /**
     * Example: "200" with percent 0.925 gives "185.00". A percent of 0 or an empty input returns
     * the input as is, and a non-numeric input is printed as an error and also returned unchanged.
     */
    private String dealStringPercent(String input,double percent) {
        if (percent != 0 && !StringUtils.isEmpty(input)) {
            try {
                input = String.valueOf(formatTwo(Double.valueOf(Double.valueOf(input) * percent)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return input;
    }

    /**
     * Scales every non-empty value of the amount JSON in place by the same multiplier, so
     * {"11":"100"} at 0.9 becomes {"11":"90.00"}. The same object is returned.
     */
    private JSONObject dealJSONObjectPercent(JSONObject amountJsonSource, double percent) {
        if (percent != 0 && amountJsonSource != null) {
            try {
                amountJsonSource.keySet().forEach(key -> {
                    Object amount = amountJsonSource.get(key);
                    if (!StringUtils.isEmpty(String.valueOf(amount))) {
                        amount = formatTwo(Double.valueOf(String.valueOf(amount)) * percent);
                        amountJsonSource.put(key, amount);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return amountJsonSource;
    }

    /**
     * Fixed price types (3 and 4) take their rate from the bill item, not the supplier,
     * unformatted and with no discount applied.
     */
    private void dealFixedPriceBillItem(Map<String, Object> valueMap,
        Quoted_Billitem4tbq billitem, UserColName userCol) {

        valueMap.put("adjustnetrate",
            billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
        valueMap.put("adjustnetrateexp",billitem.getAdjustnetrateexp() != null ? billitem.getAdjustnetrateexp() : billitem.getNetrateexp());
        valueMap.put("netrate", billitem.getNetrate());
        valueMap.put("userId", userCol.userId);
    }

    /**
     * Fills a supplier column from that supplier's detail: rate values go through
     * dealStringPercent for the discount and are then formatted with the same format keys as
     * initPte. It also sets the "quoted" flag.
     */
    private void dealNormalBillItem(Map<String, Object> valueMap, Quoted_Billitem4tbq billitem, Quoted_Detail4tbq detail,
        UserColName userCol, Byte pricetype, double percent, TenderAccuracyService.AccuracyTool accuracy) {
        // pricetype 7 picks PRIMERATE for unit "%" and PRIMEAMOUNT otherwise, and writes both the
        // adjusted rate and the net rate; other types write only the adjusted rate.
        if (pricetype != null && pricetype.byteValue() == 7) {
            if (Objects.equal(billitem.getUnit(), "%")) {
                valueMap.put("adjustnetrate",
                    accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate() != null ? detail.getAdjustnetrate() :
                        detail.getNetrate(), percent), "PRIMERATE"));
                valueMap.put("netrate",
                    accuracy.formatNumber(dealStringPercent(detail.getNetrate(), percent),
                        "PRIMERATE"));
            } else {
                valueMap.put("adjustnetrate",
                    accuracy.formatNumber(dealStringPercent(detail.getAdjustnetrate() != null ? detail.getAdjustnetrate() :
                        detail.getNetrate(), percent), "PRIMEAMOUNT"));
                valueMap.put("netrate",
                    accuracy.formatNumber(dealStringPercent(detail.getNetrate(), percent),
                        "PRIMEAMOUNT"));
            }
        } else {
            valueMap.put("adjustnetrate", accuracy
                .formatNumber(dealStringPercent(detail.getAdjustnetrate() != null ? detail.getAdjustnetrate() :
                    detail.getNetrate(), percent), "MARKUPRATE"));
        }
        // The rate expression is not discounted, only formatted.
        valueMap.put("adjustnetrateexp", accuracy
            .formatNumber(detail.getAdjustnetrateexp() != null ? detail.getAdjustnetrateexp() : detail.getNetrateexp(),
                "MARKUPRATE"));
        valueMap.put("userId", userCol.userId);

        // Quoted when pricetype 1, 2 or 7 has a non-empty net rate, or pricetype 6 has a non-empty
        // net amount. Example: pricetype 2 with net rate "5" gives quoted 1, and pricetype 6 with
        // an empty net amount gives 0.
        if (pricetype != null && (((pricetype.byteValue() == 1 || pricetype.byteValue() == 2 || pricetype.byteValue() == 7)
            && !StringUtils.isEmpty(detail.getNetrate())) || (pricetype.byteValue() == 6 && !StringUtils
            .isEmpty(detail.getNetamount())))) {
            valueMap.put("quoted", 1);
        } else {
            valueMap.put("quoted", 0);
        }

        // Lump-sum rows (pricetype 1 with unit "item") override the flag: they count as quoted
        // from the net amount alone.
        if (isItem(billitem.getUnit(), pricetype)) {
            if (!StringUtils.isEmpty(detail.getNetamount())) {
                valueMap.put("quoted", 1);
            } else {
                valueMap.put("quoted", 0);
            }
        }
    }

    /**
     * Case-insensitive on the unit, so "Item" and "ITEM" match; a null unit or pricetype is never
     * an item.
     */
    private boolean isItem(String unit, Byte pricetype) {
       return pricetype != null && pricetype.byteValue() == 1 && unit != null && Objects.equal(unit.toLowerCase(), "item");
    }


    /**
     * Type-9 supplier column. The adjusted breakdown, or the original when none exists, is
     * discounted and formatted as "adjustbreakdown", and a full copy goes in as "breakdown".
     * "quoted" becomes a list of 0/1 flags, one per original breakdown entry.
     */
    private void dealBreakDownWithDetail(Map<String, Object> valueMap, Quoted_Detail4tbq detail,
        double percent,  TenderAccuracyService.AccuracyTool accuracy) {
        // The detail's extend must parse; initUsers only calls this when the extend string is
        // non-null, and Optional.get throws if parsing still yields nothing.
        Quoted_Detail4tbq.ExtendObject extend = detail.extendStrToObject().get();
        // The list given to "adjustbreakdown" is not copied, so its scaling works on the parsed
        // extend object; the "breakdown" copy is scaled separately.
        valueMap.put("adjustbreakdown", dealBreakDownPercent(extend.adjustItembreakdown != null ?
            extend.adjustItembreakdown : extend.itembreakdown, percent, accuracy));
        if (extend.adjustItembreakdown != null) {
            valueMap.put("breakdown", dealBreakDownPercent(
                copyBreakDown(extend.adjustItembreakdown, true), percent, accuracy));
        } else {
            valueMap.put("breakdown", dealBreakDownPercent(
                copyBreakDown(extend.itembreakdown, true), percent, accuracy));
        }

        // Flags follow the supplier's original breakdown, not the adjusted one: an entry with an
        // empty rateExpr counts as unquoted.
        List<Integer> quoted = Lists.newArrayList();
        extend.itembreakdown.forEach(itembreakdown -> {
            if (StringUtils.isEmpty(itembreakdown.rateExpr)) {
                quoted.add(0);
            } else {
                quoted.add(1);
            }
        });
        valueMap.put("quoted", quoted);
    }

    /**
     * Type-9 fallback when the supplier has no detail extend. The pte breakdown is shown through
     * two partial copies (copyOne with false), and every entry is marked unquoted.
     */
    private void dealBreakDownWithPTE(Map<String, Object> valueMap, Quoted_Billitem4tbq billitem, double percent,
        TenderAccuracyService.AccuracyTool accuracy) {
        Quoted_Billitem4tbq.ExtendObject extend = billitem.extendStrToObject().get();
        valueMap.put("adjustbreakdown", dealBreakDownPercent(copyBreakDown(extend.itembreakdown, false),
            percent, accuracy));
        valueMap
            .put("breakdown", dealBreakDownPercent(copyBreakDown(extend.itembreakdown, false), percent, accuracy));
        List<Integer> quoted = Lists.newArrayList();
        extend.itembreakdown.forEach(itembreakdown -> {
            quoted.add(0);
        });
        valueMap.put("quoted", quoted);
    }

    /**
     * Extended fixed-price column. It spreads the bill item's own amount JSON over the pte amount
     * columns and sums them into "adjustnetamount", using the same dot-splitting and key
     * de-duplication as initPte.
     */
    private void dealExtendColWithFixedPrice(Map<String, Object> valueMap,
        TenderProjectPageIndex.ColType pageColType, Quoted_Billitem4tbq billitem,
        TenderAccuracyService.AccuracyTool accuracy) {
        String amount = StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem
            .getAdjustnetamount();
        JSONObject amountJsonSource = null;
        // A parse failure is printed and leaves the JSON null, which skips every column; the total
        // is then formatted from 0.
        try {
            amountJsonSource = JSON.parseObject(amount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray amountExtendKey = new JSONArray();
        Set<String> amountExtendKeySet = Sets.newHashSet();
        AtomicDouble sumAmount = new AtomicDouble(0);
        JSONObject amountJson = amountJsonSource;
        pageColType.colModel.forEach(colName -> {
            if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains("pte")) {
                String val = null;
                if (colName.contains(".")) {
                    Iterable<String> colNames = Splitter.on('.').split(colName);
                    int index = 0;
                    for (String name : colNames) {
                        if (index != 0) {
                            val = name;
                        }
                        index++;
                    }
                }
                String id = String.valueOf(pageColType.extendCols.get(val));

                valueMap.put("adjustnetamount_" + id, accuracy
                    .formatNumber(amountJson.get(id), "AMOUNT"));
                if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                    amountExtendKey.add("adjustnetamount_" + id);
                    amountExtendKeySet.add("adjustnetamount_" + id);
                }
                if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                    double tempValue = accuracy
                        .sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))),
                            "AMOUNT");
                    sumAmount.set(tempValue);
                }
            }
        });
        valueMap.put("adjustnetamount",
            accuracy.formatNumber(sumAmount.get(), "AMOUNT"));
        valueMap.put("amount_extend_key", amountExtendKey);
    }

    /**
     * Extended supplier column. It spreads the supplier's amount JSON, discounted by percent, over
     * the amount columns whose names contain this column's key, and sums them into
     * "adjustnetamount".
     */
    private void dealExtendColWithDetil(String key, Map<String, Object> valueMap,
        TenderProjectPageIndex.ColType pageColType, Quoted_Detail4tbq detail,
        Quoted_Billitem4tbq billitem, double percent,
        TenderAccuracyService.AccuracyTool accuracy) {
        // The supplier's adjusted amount is used first, then the net amount. When both are null
        // the bill item's amount is used, and isDetailValue records that switch.
        String amount = detail.getAdjustnetamount() == null ? detail.getNetamount() : detail.getAdjustnetamount();
        boolean isDetailValue = true;
        Byte priceType = billitem.getPricetype();
        if (amount == null) {
            isDetailValue = false;
            amount = StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem
                .getAdjustnetamount();
        }
        JSONObject amountJsonSource = null;
        try {
            // Parse errors are swallowed and leave the JSON null, so no column fields are written
            // and the total is 0.
            amountJsonSource = dealJSONObjectPercent(JSON.parseObject(amount), percent);
        } catch (Exception e) {
        }
        JSONArray amountExtendKey = new JSONArray();
        Set<String> amountExtendKeySet = Sets.newHashSet();
        AtomicDouble sumAmount = new AtomicDouble(0);
        JSONObject amountJson = amountJsonSource;
        boolean isDetailValueBoolean = isDetailValue;
        List<Integer> quoted = Lists.newArrayList();
        pageColType.colModel.forEach(colName -> {
            // Columns belong to this supplier when their name contains key, e.g. "C1". The id
            // lookup then uses the last dot segment, as in initPte.
            if (amountJson != null && colName.toLowerCase().contains("amount") && colName.contains(key)) {
                String val = null;
                if (colName.contains(".")) {
                    Iterable<String> colNames = Splitter.on('.').split(colName);
                    int index = 0;
                    for (String name : colNames) {
                        if (index != 0) {
                            val = name;
                        }
                        index++;
                    }
                }
                String id = String.valueOf(pageColType.extendCols.get(val));
                // With the supplier's own figures each column is shown formatted. For pricetype 6
                // and lump-sum rows, a 0/1 flag per column records whether that column has a
                // value.
                if (isDetailValueBoolean) {
                    valueMap.put("adjustnetamount_" + id, accuracy
                        .formatNumber(amountJson.get(id), "AMOUNT"));
                    if (priceType != null && (priceType.byteValue() == 6 || isItem(billitem.getUnit(), priceType))) {
                        if (!StringUtils.isEmpty(amountJson.get(id))) {
                            quoted.add(1);
                        } else {
                            quoted.add(0);
                        }
                    }
                } else {
                    if (priceType != null && (priceType.byteValue() == 6 || isItem(billitem.getUnit(), priceType))) {
                        quoted.add(0);
                    }
                    valueMap.put("adjustnetamount_" + id, null);
                }
                // "quoted" is replaced with the growing list after each matching column, so it
                // ends as the full per-column list; it stays unset when no flags were added.
                if (quoted.size() > 0) {
                    valueMap.put("quoted", quoted);
                }
                if (!amountExtendKeySet.contains("adjustnetamount_" + id)) {
                    amountExtendKey.add("adjustnetamount_" + id);
                    amountExtendKeySet.add("adjustnetamount_" + id);
                }
                if (DataUtil.isNumeric(String.valueOf(amountJson.get(id)))) {
                    double tempValue = accuracy
                        .sum(sumAmount.get(), Double.valueOf(String.valueOf(amountJson.get(id))),
                            "AMOUNT");
                    sumAmount.set(tempValue);
                }
            }
        });
        valueMap.put("adjustnetamount",
            accuracy.formatNumber(sumAmount.get(), "AMOUNT"));
        valueMap.put("amount_extend_key", amountExtendKey);
    }

    /**
     * Fills one supplier column of an evaluation row. It picks the handler by item type and price
     * type: breakdown for type 9, fixed price for pricetypes 3 and 4, the supplier's detail
     * otherwise. Each handler has an extended or a flat amount variant.
     */
    private void initUsers(String key, Quoted_Billitem4tbq billitem,
        Map<String, Object> result, Map<String, Object> valueMap, boolean isExtend,
        TenderProjectPageIndex.ColType pageColType, Map<String, UserColName> userColumnsMap,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
        FileCache.TenderTableData tableData, double percent,
        TenderAccuracyService.AccuracyTool accuracy) {
        // key must be present in userColumnsMap; a missing column makes userCol null and the next
        // line throws.
        UserColName userCol = userColumnsMap.get(key);
        Quoted_Detail4tbq detail = detailTreeTable.get(billitem.getBillitemid(), userCol.userId);
        Byte pricetype = billitem.getPricetype();
        Byte type = billitem.getType();
        // The adjusted rate starts as "", so a column with no detail still has the key.
        valueMap.put("adjustnetrate", "");
        String remark = "";
        // The supplier's adjusted remark wins over their original remark; without a detail the
        // remark stays "".
        if (detail != null) {
            remark = detail.getAdjustRemark() != null ?
                detail.getAdjustRemark() : detail.getRemark();
        }
        valueMap.put("remark", remark);
        valueMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
        if (type.byteValue() == 9) {
            if (detail != null && detail.getExtend() != null) {
                dealBreakDownWithDetail(valueMap, detail, percent, accuracy);
            } else if (billitem.getExtend() != null) {
                dealBreakDownWithPTE(valueMap, billitem, percent, accuracy);
            }
        } else {
            // Fixed-price items show the bill item's own figures in every supplier column, whether
            // or not the supplier has a detail.
            if (pricetype.byteValue() == 3 || pricetype.byteValue() == 4) {
                dealFixedPriceBillItem(valueMap, billitem, userCol);
                if (isExtend && pageColType.colModel != null) {
                    dealExtendColWithFixedPrice(valueMap, pageColType, billitem, accuracy);
                } else {
                    String amount = billitem.getAdjustnetamount() == null ? billitem.getNetamount() : billitem
                        .getAdjustnetamount();
                    valueMap.put("adjustnetamount", amount == null ? "" :  accuracy
                        .formatNumber(amount, "AMOUNT"));
                }
            } else {
                // Without a detail only the defaults set above remain for non-fixed items: an
                // empty rate, the remark and the change remark.
                if (detail != null) {
                    dealNormalBillItem(valueMap, billitem, detail, userCol, pricetype, percent, accuracy);
                    if (isExtend && pageColType.colModel != null) {
                        dealExtendColWithDetil(key, valueMap, pageColType, detail, billitem, percent, accuracy);
                    } else {
                        String amount = detail.getAdjustnetamount() == null ? detail.getNetamount() : detail
                            .getAdjustnetamount();
                        valueMap.put("adjustnetamount", amount == null ? "" : accuracy
                            .formatNumber(dealStringPercent(amount, percent),
                                "AMOUNT"));
                    }
                }
            }
        }
    }

    /**
     * Builds the evaluation row's base fields and one map per user column. The pte column is
     * filled by initPte and the supplier columns by initUsers. Nothing happens when colModel or
     * the bill item is null.
     */
    private void initEvaluationBaseData(Map<String, Object> result, Quoted_Billitem4tbq billitem,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable, TenderProjectPageIndex.ColType pageColType,
        FileCache.TenderTableData tableData, TenderAccuracyService.AccuracyTool accuracy) {
        // 构建基础数据
        if (pageColType.colModel != null && billitem != null) {
            Map<String, UserColName> userColumnsMap = tableData.userColumnsMap;
            List<UserColName> userColumns = tableData.userColumns;

            result.put("tradeCode", billitem.getTrade());
            result.put("elementCode", billitem.getElementcode());
            result.put("unit", billitem.getUnit());
            result.put("type", billitem.getType());
            result.put("pricetype", billitem.getPricetype());
            result.put("itemType", billitem.getItemType());
            boolean extend = false;
            // The row is marked extended when the page has any extend columns, which switches
            // initPte and initUsers to per-column amounts.
            if (pageColType.extendCols != null && pageColType.extendCols.size() > 0) {
                result.put("isExtend", true);
                extend = true;
            }

            boolean isExtend = extend;
            // An existing column map in the row is reused and filled further, so values already
            // written by the caller are kept unless overwritten.
            userColumns.forEach(userColumn -> {
                Map<String, Object> value = null;
                if (result.containsKey(userColumn.index)) {
                    value = (Map<String, Object>) result.get(userColumn.index);
                } else {
                    value = Maps.newHashMap();
                    result.put(userColumn.index, value);
                }
                if (userColumn.index.equals("pte")) {
                    initPte(billitem, result, value, isExtend, pageColType, accuracy);
                } else {
                    // Discounts apply only to Excel output with a discount record for this column.
                    // Example: discount "7.5" formats to "7.50", and percent = 1 − 7.50/100 =
                    // 0.925.
                    double percent = 0;
                    if (tableData.isExcel && tableData.userDiscount != null) {
                        Quoted_Discount4tbq userDiscount = tableData.userDiscount.get(userColumn.index);
                        if (userDiscount != null && !StringUtils
                            .isEmpty(userDiscount.getDiscountpercent())) {
                            percent = 1 - Double.valueOf((String) formatTwo(userDiscount.getDiscountpercent())) / 100;
                        }
                    }
                    initUsers(userColumn.index, billitem, result, value, isExtend,
                        pageColType, userColumnsMap, detailTreeTable, tableData, percent, accuracy);
                }
            });
        }
    }

    /**
     * With a null element-name map nothing is written; otherwise "elementRef" is set, and it may
     * be null when the element id has no name.
     */
    private void dealElementRef(Map<Integer, String> elementNames, Map<String, Object> result,
        Quoted_Billitem4tbq billitem) {
        if (elementNames != null) {
            String elementRef = elementNames.get(billitem.getElementid());
            result.put("elementRef", elementRef);
        }
    }

    /**
     * Sets the adoption marker "s" and copies the adopted figures into the "adopted" map that
     * initBaseData created. A user id of "-1" gives "UD" and "0" gives "pte"; supplier markers are
     * set later by dealUserData.
     */
    private void dealAdopted(Quoted_Billitem4tbq billitem, Quoted_Adopt4tbq ado,
        Map<String, Object> result) {
        // adopted
        Byte type = billitem.getType();
        Map<String, Object> adoptedMap = (Map<String, Object>) result.get("adopted");
        if (type != null && ado != null && (Objects.equal(ado.getUserid(), "-1"))) {
            adoptedMap.put("s", "UD");
        } else if (type != null && ado != null && (Objects.equal(ado.getUserid(), "0"))) {
            adoptedMap.put("s", "pte");
        }
        if (ado != null) {
            // Type-9 adoptions carry their chosen breakdown in their own extend string.
            if (billitem.getType().byteValue() == 9 && ado.extendStrToObject().isPresent()) {
                adoptedMap.put("adjustbreakdown", ado.extendStrToObject().get().itembreakdown);
            }
            if (ado.getAdoptnetrate() != null) {
                // Thousands separators are stripped, so "1,234.50" is stored as "1234.50"; a
                // missing value is stored as null.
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
        // The change remark is written even when there is no adoption record.
        adoptedMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
    }

    private void dealPte(Quoted_Billitem4tbq billitem, Quoted_Adopt4tbq ado,
        Map<String, Object> result) {
        // Relies on initBaseData having put a "pte" map in the row; dealing with a row built
        // elsewhere would hit a null map.
        Map<String, Object> pteMap = (Map<String, Object>) result.get("pte");
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            pteMap.put("adjustbreakdown", billitem.extendStrToObject().get().itembreakdown);
        }

        // Adjusted values win over net values, and the adjusted remark over the remark; the values
        // are copied raw, without formatting.
        pteMap.put("adjustnetrate",
            billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
        pteMap.put("adjustnetamount",
            billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
        pteMap.put("remark", billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
        pteMap.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), billitem.getItemType()));
    }


    /**
     * Copies each entry through copyOne, giving it its position in the new list (0, 1, 2, …);
     * isFullCopy selects between a full and a partial copy.
     */
    private List<Itembreakdown> copyBreakDown(List<Itembreakdown> itembreakdowns,
        boolean isFullCopy) {
        List<Itembreakdown> result = Lists.newArrayList();
        itembreakdowns.forEach(item -> {
            result.add(item.copyOne(result.size(), isFullCopy));
        });
        return result;
    }

    /**
     * Fills each supplier's column map (A, B, …) and marks which supplier the adoption record
     * points to. Users are walked in the same order initBaseData used to create the maps.
     */
    private void dealUserData(Quoted_Billitem4tbq billitem, Quoted_Adopt4tbq ado,
        Map<String, Object> result, List<User> users,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable) {
        // users
        Byte pricetype = billitem.getPricetype();
        Byte type = billitem.getType();
        String index = "A";
        for (User user : users) {
            Map<String, Object> userData = (Map<String, Object>) result.get(index);
            Quoted_Detail4tbq userDetail = detailTreeTable.get(billitem.getBillitemid(), user.getUserid());
            userData.put("changeRemark", changeRemark(pricetype, type, billitem.getItemType()));
            // Fixed price types 3 and 4 repeat the bill item's own figures in every supplier
            // column.
            if (pricetype != null && (pricetype.byteValue() == 3 || pricetype.byteValue() == 4)) {
                userData.put("adjustnetrate",
                    billitem.getAdjustnetrate() != null ? billitem.getAdjustnetrate() : billitem.getNetrate());
                userData.put("adjustnetamount",
                    billitem.getAdjustnetamount() != null ? billitem.getAdjustnetamount() : billitem.getNetamount());
                userData.put("netrate", billitem.getNetrate());
                userData.put("netamount", billitem.getNetamount());
                userData.put("remark",
                    billitem.getAdjustremark() != null ? billitem.getAdjustremark() : billitem.getRemark());
                userData.put("userId", user.getUserid());
            } else {
                if (userDetail != null) {
                    // Type 9 with a detail extend shows the supplier's adjusted breakdown when
                    // present, and a full copy of the original as "breakdown".
                    if (type.byteValue() == 9) {
                        // 投标人默认显示值
                        if (userDetail.getExtend()!= null) {
                            Quoted_Detail4tbq.ExtendObject extend = userDetail.extendStrToObject()
                                .get();
                            userData.put("adjustbreakdown",
                                extend.adjustItembreakdown != null ?
                                    extend.adjustItembreakdown : extend.itembreakdown);
                            userData.put("breakdown", extend.itembreakdown != null ? copyBreakDown(extend.itembreakdown, true) : null);
                            if (extend.itembreakdown != null) {
                                userData.put("quoted", 1);
                            } else {
                                userData.put("quoted", 0);
                            }
                        }


                    } else {
                        userData.put("adjustnetrate",
                            userDetail.getAdjustnetrate() != null ? userDetail.getAdjustnetrate() : userDetail
                                .getNetrate());
                        userData.put("adjustnetrateexp",
                            userDetail.getAdjustnetrateexp() != null ? userDetail.getAdjustnetrateexp() : userDetail
                                .getNetrateexp());
                        userData.put("adjustnetamount",
                            userDetail.getAdjustnetamount() != null ? userDetail.getAdjustnetamount() : userDetail
                                .getNetamount());
                        userData.put("netrate", userDetail.getNetrate());
                        userData.put("netamount", userDetail.getNetamount());
                        userData.put("remark",
                            userDetail.getAdjustRemark() != null ? userDetail.getAdjustRemark() : userDetail
                                .getRemark());
                        userData.put("userId", user.getUserid());
                    }
                } else {
                    // Without a supplier detail, type 9 items show two partial copies of the pte
                    // breakdown.
                    if (type.byteValue() == 9 && billitem.getExtend() != null) {
                        Quoted_Billitem4tbq.ExtendObject extend = billitem.extendStrToObject().get();
                        userData.put("adjustbreakdown", copyBreakDown(extend.itembreakdown, false));
                        userData.put("breakdown", copyBreakDown(extend.itembreakdown, false));
                    }
                }
            }

            // This flag overrides any "quoted" set above, including the type-9 flag. Only
            // pricetypes 1, 2 and 7 with a net rate, or 6 with a net amount, count as quoted.
            if (userDetail != null && Objects.equal(user.getUserid(), userDetail.getUserid()) && pricetype != null
                && (((pricetype.byteValue() == 1 || pricetype.byteValue() == 2 || pricetype.byteValue() == 7) && userDetail.getNetrate() != null) || (pricetype.byteValue() == 6 && userDetail.getNetamount() != null))) {
                userData.put("quoted", 1);
            } else {
                userData.put("quoted", 0);
            }

            // An adoption user id that starts with this user's id marks the column: an exact match
            // gives the index, e.g. "B", and a longer id gives "B#". Ids that start with the
            // column letter instead are stored as given.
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
            index = driver(index);
        }
    }

    /**
     * initBaseData must run first: the later steps cast result.get("adopted"), result.get("pte")
     * and each user index to maps and write into them.
     */
    public Map<String, Object> changeBillitemToMapForEvaluation(Quoted_Billitem4tbq billitem, List<User> users,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable,
        Quoted_Adopt4tbq ado, Map<Integer, String> elementNames) {
        Map<String, Object> result = Maps.newHashMap();

        // 初始化基础数据
        initBaseData(result, billitem, users);

        // element ref
        dealElementRef(elementNames, result, billitem);

        // adopted
        dealAdopted(billitem, ado, result);

        // pte
        dealPte(billitem, ado, result);

        // users
        dealUserData(billitem, ado, result, users, detailTreeTable);
        return result;
    }

    /**
     * Flat quote-side row with the bill item's raw adjusted values, unformatted, and no per-user
     * columns.
     */
    public Map<String, Object> changeBillitemToMapForQuote(Quoted_Billitem4tbq billitem) {
        Map<String, Object> result = Maps.newHashMap();
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            result.put("description",
                billitem.extendStrToObject().get().itembreakdown);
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
     * Creates the quoted-info record for a row. The record is also registered in tableData's list
     * and map, which are keyed by row id, only for eligible rows. It starts unpriced;
     * changeBillitemToMapForTenderQuote sets priced at the end.
     */
    private BillItemQuotedInfo initQuotedInfo(FileCache.TenderTableData tableData,
        TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq billitem) {
        BillItemQuotedInfo billItemQuotedInfo = new BillItemQuotedInfo();
        billItemQuotedInfo.rowId = pageTreeData.id;
        billItemQuotedInfo.pageId = pageTreeData.pageId;
        billItemQuotedInfo.billItemId = billitem.getBillitemid();
        billItemQuotedInfo.priced = false;
        // Eligible items are type 3 or 9, or type 2 with pricetype 1, 2, 6 or 7. In both cases the
        // row must lack "source" and its "flag" must not be 3 or 31.
        if (billitem.getType() != null
                && (billitem.getType().byteValue() == 3 || billitem.getType().byteValue() == 9)) {
            Object itemType = pageTreeData.rowData.get("flag");
                if (!pageTreeData.rowData.containsKey("source") && (itemType == null || (!Objects.equal(3, itemType) && !Objects.equal(31, itemType)))) {
                    tableData.quotedInfoList.add(billItemQuotedInfo);
                    tableData.quotedInfoMap.put(billItemQuotedInfo.rowId, billItemQuotedInfo);
                }
            } else if (billitem.getType() != null && billitem.getType().byteValue() == 2 &&
            (billitem.getPricetype() != null && (billitem.getPricetype().byteValue() == 1 ||
            billitem.getPricetype().byteValue() == 2 || billitem.getPricetype().byteValue() == 6 ||
            billitem.getPricetype().byteValue() == 7))) {
                Object itemType = pageTreeData.rowData.get("flag");
                if (!pageTreeData.rowData.containsKey("source") && (itemType == null || (!Objects.equal(3, itemType) && !Objects.equal(31, itemType)))) {
                    tableData.quotedInfoList.add(billItemQuotedInfo);
                    tableData.quotedInfoMap.put(billItemQuotedInfo.rowId, billItemQuotedInfo);
                }
            }
        return billItemQuotedInfo;
    }

    /**
     * 返回计算结果
     */
    public Map<String, Object> changeBillitemToMapForTenderQuote(TenderProjectPageIndex.PageTreeData pageTreeData, Quoted_Billitem4tbq billitem,
        TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ColType pageColType, TenderAccuracyService.AccuracyTool accuracy,
        FileCache.TenderTableData tableData
        ) {
        // The page tree's own rowData is filled in place and returned, so the caller's tree sees
        // every change.
        Map<String, Object> result = pageTreeData.rowData;
        BillItemQuotedInfo billItemQuotedInfo = initQuotedInfo(tableData, pageTreeData, billitem);
        AtomicBoolean isQuoted = new AtomicBoolean(false);
        result.put("type", billitem.getType());
        result.put("tbqBillItemId", billitem.getTbqbillitemid());
        result.put("billItemId", billitem.getBillitemid());
        result.put("unit", billitem.getUnit());
        result.put("pricetype", billitem.getPricetype());
        result.put("itemType", billitem.getItemType());
        // For type 9 the row counts as priced when the last breakdown entry has a rate expression,
        // and the formatted breakdown becomes the description.
        if (billitem.getType().byteValue() == 9 && billitem.extendStrToObject().isPresent()) {
            List<Itembreakdown> beakdowns = Itembreakdown.formateBrakDownValue(
                    billitem.extendStrToObject().get().itembreakdown, accuracy);
            if (!StringUtils.isEmpty(beakdowns.get(beakdowns.size() - 1).rateExpr)) {
                isQuoted.set(true);
            }
            result.put("description", beakdowns);

        } else {
            // 构建数量、金额
            if (TenderProjectPageIndex.isExtendItem(elementTree) ) {
                // Extended items split quantity and amount JSON across the page's extend columns
                // and sum them, as initPte does, except for the points noted below.
                result.put("isExtend", true);

                JSONObject qtyJson = JSON.parseObject(billitem.getQty());
                JSONArray qtyExtendKey = new JSONArray();
                JSONObject amountJson = JSON.parseObject(
                        StringUtils.isEmpty(billitem.getAdjustnetamount()) ? billitem.getNetamount() : billitem
                                .getAdjustnetamount());
                JSONArray amountExtendKey = new JSONArray();
                AtomicDouble sumQty = new AtomicDouble(0);
                AtomicDouble sumAmount = new AtomicDouble(0);
                if (pageColType.extendCols != null && pageColType.colModel != null) {
                    // Pricetype 6 and lump-sum rows start as priced; any empty amount column below
                    // turns that back off.
                    if (billitem.getPricetype() != null && (billitem.getPricetype().byteValue() == 6 || isItem(billitem.getUnit(), billitem.getPricetype()))) {
                        isQuoted.set(true);
                    }

                    pageColType.colModel.forEach(name -> {
                        if (qtyJson != null && qtyJson.size() > 0 && name.toLowerCase().contains("qty")) {
                            String id = String.valueOf(pageColType.extendCols.get(name));
                            result.put("qty_" + id, accuracy.formatNumber(qtyJson.get(id), "QTYEXPAND"));
                            qtyExtendKey.add("qty_" + id);
                            if (DataUtil.isNumeric(String.valueOf(qtyJson.get(id)))) {
                                double tempValue = accuracy.sum(sumQty.get(), Double.valueOf(String.valueOf(qtyJson.get(id))), "QTYEXPAND");
                                sumQty.set(tempValue);
                            }
                        }
                        // Here any column containing "amount" counts, and its full name is the
                        // extendCols key, without the dot splitting used in initPte. Non-numeric
                        // amounts are stored raw and left out of the total.
                        if (amountJson != null && name.toLowerCase().contains("amount")) {
                            String id = String.valueOf(pageColType.extendCols.get(name));
                            amountExtendKey.add("adjustnetamount_" + id);
                            Object amountValue = amountJson.get(id);
                            if (DataUtil.isNumeric(String.valueOf(amountValue))) {
                                result.put("adjustnetamount_" + id, accuracy.formatNumber(amountValue, "AMOUNT"));
                                double tempValue = accuracy.sum(sumAmount.get(), Double.valueOf(String.valueOf(amountValue)), "AMOUNT");
                                sumAmount.set(tempValue);
                            } else {
                                result.put("adjustnetamount_" + id, amountValue);
                            }
                            if (StringUtils.isEmpty(amountValue)) {
                                isQuoted.set(false);
                            }
                        }
                    });
                }

                if (qtyJson != null && qtyJson.size() > 0) {
                    result.put("qty_extend_key", qtyExtendKey);
                    // The extended total uses the QTYEXPAND format, unlike the QTY format of the
                    // non-extended branch.
                    result.put("qty", accuracy
                        .formatNumber(sumQty.get(), "QTYEXPAND"));
                } else {
                    result.put("qty", null);
                }

                if (amountJson != null) {
                    result.put("adjustnetamount", accuracy
                        .formatNumber(sumAmount.get(), "AMOUNT"));
                    result.put("amount_extend_key", amountExtendKey);
                } else {
                    result.put("adjustnetamount", "");
                }
            } else {
                // Non-extended rows count as priced when their formatted amount is non-empty; a
                // stored "null" string becomes "".
                result.put("qty", accuracy.formatNumber(billitem.getQty(), "QTY"));
                String adjustnetamount  = billitem.getAdjustnetamount() == null ? billitem.getNetamount() :
                    billitem.getAdjustnetamount();
                result.put("adjustnetamount",Objects.equal(adjustnetamount,"null") ?
                        "" : accuracy.formatNumber(adjustnetamount, "AMOUNT"));
                if (!StringUtils.isEmpty(result.get("adjustnetamount"))) {
                    isQuoted.set(true);
                }
            }
        }


        // The rate format key follows the same rule as initPte, but only the adjusted rate is
        // shown, with no fallback to the net rate.
        if (billitem.getPricetype().byteValue() == 7) {
            if (!Objects.equal(billitem.getUnit(), "%")) {// 金额
                result.put("adjustnetrate",
                    accuracy
                        .formatNumber(billitem.getAdjustnetrate(), "PRIMEAMOUNT"));
            } else {
                result.put("adjustnetrate",
                    accuracy
                        .formatNumber(billitem.getAdjustnetrate(), "PRIMERATE"));
            }
        } else {
            result.put("adjustnetrate",
                accuracy
                    .formatNumber(billitem.getAdjustnetrate(), "MARKUPRATE"));
        }
        result.put("adjustnetrateexp",
            accuracy.formatNumber(billitem.getAdjustnetrateexp(), "MARKUPRATE"));

        // Any non-type-9 row with a rate is priced, whatever the amount checks decided.
        if (billitem.getType().byteValue() != 9 && !StringUtils.isEmpty(result.get("adjustnetrate"))) {
            isQuoted.set(true);
        }

        //屏蔽投标报价页底三行的备注和修改原因
        if(elementTree.pageType == 3 || elementTree.pageType == 4
            || elementTree.pageType == 5 || elementTree.pageType == 1) {
            // For page types 1, 3, 4 and 5 the last entry of colModel and colNames is removed on
            // the caller's pageColType object, and no remark or change remark is written. Each
            // call drops one more trailing column from that shared object.
            if(pageColType.colModel != null){
                pageColType.colModel.remove(pageColType.colModel.size() -1);
                pageColType.colNames.remove(pageColType.colNames.size() -1);
            }
        } else {
            result.put("remark", billitem.getRemark());
            // A null item type is passed to changeRemark as 0, which gives no "[Others]" label.
            int itemTypeTmp = java.util.Objects.isNull(billitem.getItemType()) ? 0 : billitem.getItemType().intValue();
            result.put("changeRemark", changeRemark(billitem.getPricetype(), billitem.getType(), itemTypeTmp));

        }

        billItemQuotedInfo.priced = isQuoted.get();
        return result;
    }

    /**
     * Fills the evaluation row in place from the base data, then, for rows that need initial
     * marks, lets the config service compare rates across the user columns.
     */
    public Map<String, Object> changeBillitemToMapForTenderEvaluation(TenderProjectPageIndex.PageTreeData pageTreeData,
        Quoted_Billitem4tbq billitem, TenderProjectPageIndex.ElementTree elementTree, TenderProjectPageIndex.ColType pageColType, FileCache.TenderTableData tableData,
        Table<Integer, String, Quoted_Detail4tbq> detailTreeTable, TenderAccuracyService.AccuracyTool accuracy) {
        Map<String, Object> result = pageTreeData.rowData;
        // 构建基础数据
        initEvaluationBaseData(result, billitem, detailTreeTable, pageColType, tableData, accuracy);

        // Marking runs only when the evaluation config was flagged for init in loadEvaluationData
        // and the row's report item type is 7. Marks are stored per row id string, and the row's
        // map is created on first use.
        if (tableData.evaluationConfig.needInit && pageTreeData.reportitemtype == 7) {
            Map<String, String> userMarkingData = tableData.evaluationConfig.markData.get(String.valueOf
            (pageTreeData.id));
            if (userMarkingData == null) {
                userMarkingData = Maps.newHashMap();
                tableData.evaluationConfig.markData.put(String.valueOf(pageTreeData.id), userMarkingData);
            }
            tenderEvaluationConfigService.compareRate(tableData.evaluationConfig, userMarkingData, pageTreeData.rowData,
                tableData.userColumns, tableData.userColumnsMap);
        }
        return result;
    }


    /**
     * Unlike formatExcelRemark, type 3 always gives "", and item type 3 or 31 replaces the
     * price-type label with plain "[Others]" instead of prefixing it.
     */
    public String changeRemark(Byte pricetype, Byte type,int itemType) {
        if (type != null && type.byteValue() == 3) {
            return "";
        }
        String changeRemark = null;
        // A null pricetype is switched as 0 and falls into the default, giving "".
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
     * Like defaultMap, plus an "s" key for the adoption marker, which starts null.
     */
    public Map<String, Object> getAdoptedMap() {
        Map<String, Object> result = defaultMap();
        result.put("s", null);
        return result;
    }

    /**
     * The three keys are always present, holding null, so later code can read or overwrite them
     * without checking for presence.
     */
    public Map<String, Object> defaultMap() {
        Map<String, Object> result = Maps.newHashMap();
        result.put("adjustnetrate", null);
        result.put("adjustnetamount", null);
        result.put("remark", null);
        return result;
    }


    /**
     * Placeholder row for a tree node with no bill item: the node name serves as description. With
     * users it gets empty adopted, pte and per-user maps; with a null users list the value fields
     * sit flat on the row.
     */
    public Map<String, Object> newBillitemToMap( List<User> users,
        SubProjectTreeIndex.DataLevelTree dataLevelTree) {
        // 构建基础数据
        Map<String, Object> result = Maps.newHashMap();
        result.put("description", dataLevelTree.name);
        result.put("trade", null);
        result.put("unit", null);
        result.put("type", null);
        result.put("qty", null);

        if (users != null) {
            // 构建adopted
            result.put("adopted", getAdoptedMap());

            // 构建pte
            result.put("pte", defaultMap());

            // 构建users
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
     * Returns an empty list when no user is logged in; otherwise the query is filtered by the
     * user's email and the project id.
     */
    public List<Subproject> loadQuoteSubProjectsByEmailAndProjectId(int projectID) {
        User user = securityService.getCurrentUser();
        HashMap<String, Object> selectCondition = Maps.newHashMap();
        if (user != null) {
            selectCondition.put("email", user.getEmail());
            selectCondition.put("queryProjectID",projectID);
            return subprojectMapper.loadQuoteSubProjectsByEmailAndProjectId(selectCondition);
        }
        return Lists.newArrayList();
    }

    /**
     * Delegates with the fixed subproject type argument "3".
     */
    public List<Subproject> loadEvaluationSubProjectsByProjectId(int projectID) {
        return subprojectMapper.getSubProjectForEvaluationByType(projectID, "3");
    }

    /**
     * Plain mapper delegate returning the stored tree index for one subproject.
     */
    public SubProjectTreeIndex findOne(int subprojectid) {
        return subProjectTreeIndexMapper.findOne(subprojectid);
    }

    /**
     * An IOException is printed and turned into null, so callers must handle a null index.
     */
    public TenderProjectFilePageIndex findOneOfTender(int subprojectid) {
        try{
            return tenderTreeIndexService.findOne(subprojectid);
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null-on-IOException contract as findOneOfTender, for the source variant of the index.
     */
    public TenderProjectFilePageIndex findOneOfTenderWithSource(int subprojectid) {
        try{
            return tenderTreeIndexService.findOneOfSource(subprojectid);
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same primary-key lookup as findProject.
     */
    public Project_Query loadQProjectsByProjectId(int projectID) {
        return projectMapper.selectByPrimaryKey(projectID);
    }

    /**
     * Returns the next column label in spreadsheet order: "A" → "B", "AZ" → "BA", "ZZ" → "AAA".
     * Null or "" gives "A". It walks from the right: a 'Z' at the end, or under a carry, becomes
     * 'A' and keeps the carry; the first other character under a carry is raised by one. A carry
     * left over past the left end adds a leading "A".
     */
    public String driver(String driver) {
        if (driver != null && driver.length() > 0) {
            char[] charArray = driver.toCharArray();
            AtomicInteger z = new AtomicInteger(0);
            for (int i = charArray.length - 1; i > -1; i--) {
                if (charArray[i] == 'Z') {
                    if (z.intValue() > 0 || i == charArray.length - 1) {
                        charArray[i] = 'A';
                        z.set(z.incrementAndGet());
                    }
                } else {
                    // 末位或其后有进位时加一
                    if (z.intValue() > 0 || i == charArray.length - 1) {
                        AtomicInteger atomic = new AtomicInteger(charArray[i]);
                        charArray[i] = (char) atomic.incrementAndGet();
                        z.set(0);
                    }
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
     * Main-contractor columns A, B, … in user order. A supplier's subcontract name, as registered
     * by the current user for that supplier's email, is used when one exists, otherwise the user's
     * company. usersIndexUserIdMap gets user id → letter. With no current user the list is empty
     * and the map untouched.
     */
    public List<UserColName> getMainConColumns(List<User> users, Map<String, String> usersIndexUserIdMap) {
        List<UserColName> colNames = Lists.newArrayList();
        String index = "A";
        User mainUser = securityService.getCurrentUser();
        if (mainUser != null) {
            for (User user : users) {
                // One supplier query per user; when several match, only the first record's name is
                // used.
                List<Supplier> ss = supplierMapper
                    .selectSubcontractByEmail(mainUser.getUserid(), user.getEmail());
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
     * Evaluation columns: a "pte" column with empty fields, then C1, C2, … in user order. Company,
     * phone and name come from the subproject's extend userInfos when the user's email is listed
     * there, otherwise from the user record.
     */
    public List<UserColName> getEvalColumns(Subproject subProject, List<User> users, Map<String, String> usersIndexUserIdMap) {
        List<UserColName> colNames = Lists.newArrayList();
        colNames.add(new UserColName("pte", "pte", "", "", "", ""));
        String indexPre = "C";
        int indexNum = 1;

        Map<String, User> userInfos = null;
        if (subProject.extendStrToObject().isPresent()) {
            Subproject.ExtendObject extend = (Subproject.ExtendObject) subProject.extendStrToObject().get();
            userInfos = extend.userInfos;
        }
        for (User user : users) {
            if (userInfos != null && userInfos.containsKey(user.getEmail())) {
                User userinfo = userInfos.get(user.getEmail());
                colNames.add(new UserColName(indexPre + String.valueOf(indexNum), userinfo.getCompany(), user.getUserid(),
                    userinfo.getCompany(), userinfo.getTel(),userinfo.getName()));
            } else {
                colNames.add(new UserColName(indexPre + String.valueOf(indexNum), user.getCompany(), user.getUserid(),
                    user.getCompany(), user.getTel(),user.getName()));
            }
            usersIndexUserIdMap.put(user.getUserid(), indexPre + String.valueOf(indexNum));
            indexNum ++;
        }

        return colNames;
    }

    /**
     * Marks every node in the subtree whose id is in flags as an addendum, depth-first through
     * children. Nodes are only ever set to true, never cleared.
     */
    public void elementTreeLoop(SubProjectTreeIndex.ElementTree elementTree, Set<Integer> flags) {
        if (flags.contains(Integer.valueOf(elementTree.id))) {
            elementTree.isAddendum = true;
        }
        if (elementTree.children != null && elementTree.children.size() > 0) {
            elementTree.children.forEach(child -> {
                elementTreeLoop(child, flags);
            });
        }
    }

    /**
     * Same recursive addendum marking, for the tender page tree's element type.
     */
    public void elementTreeLoop(TenderProjectPageIndex.ElementTree elementTree, Set<Integer> flags) {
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
     * Copies one supplier detail onto its bill item so the item shows that supplier's figures. The
     * detail's billitem id must be in the map, or the lookup returns null and the next line
     * throws.
     */
    public void mergDetailToBillitem(Map<Integer, Quoted_Billitem4tbq> billitemMap, Quoted_Detail4tbq detail) {
        Quoted_Billitem4tbq billitem = billitemMap.get(detail.getBillitemid());
        // The rate is copied unless the pricetype is 3 or 4 (a null pricetype is copied too);
        // items of type 1 never take it.
        if ((billitem.getPricetype() == null || (billitem.getPricetype().byteValue() != 4
            && billitem.getPricetype().byteValue() != 3)) && 1 != billitem.getType().byteValue()) {
            billitem.setAdjustnetrate(detail.getNetrate());
            billitem.setAdjustnetrateexp(detail.getNetrateexp());
        }
        // An empty supplier amount falls back to the item's own net amount, so the adjusted amount
        // is always overwritten.
        if (!StringUtils.isEmpty(detail.getNetamount())) {
            billitem.setAdjustnetamount(detail.getNetamount());
        } else {
            billitem.setAdjustnetamount(billitem.getNetamount());
        }

        // Type 9 items take the supplier's whole extend string, breakdown included.
        if (billitem.getType().byteValue() == 9 && detail.extendStrToObject().isPresent()) {
            billitem.setExtend(detail.getExtend());
        }

        // A null supplier remark keeps the item's existing remark.
        if (detail.getRemark() != null) {
            billitem.setRemark(detail.getRemark());
        }
    }

    /**
     * Writes one supplier detail into that supplier's column of the matching main-contractor tree
     * row. The row is found at (billitem id, 1) in the table, and the column index through
     * usersIndexUserIdMap.
     */
    public void dealMainConStandard(Table<Integer, Integer, SubProjectTreeIndex.DataLevelTree> billItemDataLevelTreeTable, Quoted_Detail4tbq detail,
        Map<String, String> usersIndexUserIdMap, Map<Integer, Quoted_Billitem4tbq> billitemMap) {
        SubProjectTreeIndex.DataLevelTree dataLevelTree = billItemDataLevelTreeTable.get(detail.getBillitemid(), 1);
        // A supplier with no column index resolves to a null map and is skipped. The row's rId
        // must name a bill item in billitemMap that has a non-null pricetype.
        Map<String, Object> data = (Map<String, Object>) dataLevelTree.rowData.get(usersIndexUserIdMap.get(detail.getUserid()));
        Byte pricetype = billitemMap.get(dataLevelTree.rId).getPricetype();
        if (data != null) {
            // Fixed price types 3 and 4 keep the amounts already in the row; only remark and
            // quoted are updated for them.
            if (pricetype.byteValue() != 3 && pricetype.byteValue() != 4) {
                data.put("adjustnetamount",
                    detail.getAdjustnetamount() != null ? detail.getAdjustnetamount() : detail.getNetamount());
                data.put("adjustnetrateexp",
                    detail.getAdjustnetrateexp() != null ? detail.getAdjustnetrateexp() : detail.getNetrateexp());
                data.put("netamount", detail.getNetamount());
                data.put("netrate", detail.getNetrate());
            }
            data.put("remark", detail.getAdjustRemark() != null ? detail.getAdjustRemark() : detail.getRemark());
            // Quoted when either the net rate or the net amount is non-null, non-empty and not the
            // literal "null".
            if ((detail.getNetrate() != null && !detail.getNetrate().equals("") && !detail.getNetrate()
                .equals("null")) || (detail.getNetamount() != null && !detail.getNetamount().equals("")
                && !detail.getNetamount().equals("null"))) {
                data.put("quoted", 1);
            } else {
                data.put("quoted", 0);
            }

        }
    }

    /**
     * Suppliers for main-contractor analysis: user ids come from the mapper filtered by the
     * subproject's end time, and each user is loaded one by one. The subproject must exist, since
     * its end time is read directly.
     */
    public List<User> loadUser(int subProjectID) {
        Subproject subproject = subprojectMapper.selectByPrimaryKey(subProjectID);
        Date endtime = subproject.getEndtime();
        List<String> userIds = supplierSubprojectMapper.loadSupplierUserIdsForEval(subProjectID,endtime);
        List<User> users = Lists.newArrayList();
        userIds.forEach(userId -> {
            users.add(userMapper.selectByPrimaryKey(userId));
        });
        return users;
    }

    /**
     * Suppliers for evaluation, without the end-time filter. Duplicate ids are dropped in
     * first-seen order, because ImmutableSet keeps insertion order, and ids with no user record
     * are skipped.
     */
    public List<User> loadEvaluationUser(int subProjectID) {
        List<String> userIds = supplierSubprojectMapper.loadSupplierUserIdsWithNoEndTime(subProjectID);
        if (userIds != null && userIds.size() > 0) {
            userIds = ImmutableSet.copyOf((Collection<String>) userIds).asList();
        }

        List<User> users = Lists.newArrayList();
        userIds.forEach(userId -> {
            User user  = userMapper.selectByPrimaryKey(userId);
            if (user != null) {// 查不到人时，不显示
                users.add(user);
            }
        });
        return users;
    }

    /**
     * Reads the addendum record for (user, project GUID, tbq subproject, type) and adds the ids
     * listed under this subproject's id to the three caller sets. The element ids are then
     * translated.
     */
    public void loadSubprojectAddendum(String tbqProjectGUID, int subprojectId, int tbqSubprojectId, String userId,
        int type, Set<Integer> billItemChangeIds, Set<Integer> deleteElementIds, Set<Integer> deleteBillItemIds) {
        SubprojectAddendum subprojectAddendum =  subprojectAddendumMapper.findOne(SubprojectAddendum.newInstance(userId,
            tbqProjectGUID, tbqSubprojectId,type));
        if (subprojectAddendum != null) {
            Optional<SubprojectAddendum.ExtendObject> extendObject = subprojectAddendum.extendStrToObject();
            // Each extend map is keyed by the subproject id as a string, e.g. "57"; ids under
            // other subprojects are ignored.
            if (extendObject.isPresent() && extendObject.get().addendumIds != null
                && extendObject.get().addendumIds.containsKey(String.valueOf(subprojectId))
                && extendObject.get().addendumIds != null) {
                extendObject.get().addendumIds.get(String.valueOf(subprojectId)).forEach(id -> billItemChangeIds.add(id));
            }
            if (extendObject.isPresent() && extendObject.get().deleteElementIds != null
                && extendObject.get().deleteElementIds.containsKey(String.valueOf(subprojectId))
                && extendObject.get().deleteElementIds != null) {
                extendObject.get().deleteElementIds.get(String.valueOf(subprojectId)).forEach(id -> deleteElementIds.add(id));
            }
            if (extendObject.isPresent() && extendObject.get().deleteBillItemIds != null
                && extendObject.get().deleteBillItemIds.containsKey(String.valueOf(subprojectId))
                && extendObject.get().deleteBillItemIds != null) {
                extendObject.get().deleteBillItemIds.get(String.valueOf(subprojectId)).forEach(id -> deleteBillItemIds.add(id));
            }
        }
        // All of deleteElementIds, including ids the caller put there before, is treated as tbq
        // element ids and replaced by the element ids the mapper finds. Example: {501, 502}
        // becomes whatever element ids those two map to in this subproject.
        if (deleteElementIds.size() > 0) {
            List<Integer> ids = elementMapper.loadElementIdByTbqiIds(subprojectId, Lists.newArrayList(deleteElementIds.iterator()));
            deleteElementIds.clear();
            deleteElementIds.addAll(ids);
        }
    }

    /**
     * Adds a child row's rate under firstKey/secKey into the parent row. When finalIdIsExist is
     * false, the parent value is cleared to "" first, so the sum restarts with this child. Both
     * rows must hold a map under firstKey.
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData,
        String firstKey, String secKey, boolean finalIdIsExist, TenderAccuracyService.AccuracyTool accuracy) {
        if (!finalIdIsExist) {
            ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, "");
        }
        Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            try {
                if (DataUtil.isNumeric(adjustnetrate)) {
                    value1 = Double.valueOf(String.valueOf(adjustnetrate));
                }
            } catch (Exception e) {

            }
            // Zero and non-numeric child rates are skipped. Example: child "2.5", parent "1.5"
            // gives 4.0, stored formatted with MARKUPRATE.
            if (value1 != 0) {
                double value2 = 0;
                if (DataUtil.isNumeric(pAdjustnetrate)) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey,
                    accuracy.formatNumber(value2, "MARKUPRATE"));
            }
        }
    }

    /**
     * Same rate roll-up without the reset option. Here the parent value is parsed whenever it is
     * non-null and non-empty, so it must be numeric or blank.
     */
    public void sumAdjustnetrate(Map<String, Object> pRowData, Map<String, Object> rowData,
        String firstKey, String secKey, TenderAccuracyService.AccuracyTool accuracy) {
        Object pAdjustnetrate = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
        Object adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
        if (rowData != null) {
            double value1 = 0;
            try {
                if (DataUtil.isNumeric(adjustnetrate)) {
                    value1 = Double.valueOf(String.valueOf(adjustnetrate));
                }
            } catch (Exception e) {

            }
            if (value1 != 0) {
                double value2 = 0;
                if (pAdjustnetrate != null && !String.valueOf(pAdjustnetrate).equals("")) {
                    value2 = Double.valueOf(String.valueOf(pAdjustnetrate));
                }
                value2 = accuracy.sum(value1, value2, "MARKUPRATE");
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2, "MARKUPRATE"));
            }
        }
    }

    /**
     * Adds a child amount to the parent row. When firstKey is null the amount sits directly on the
     * rows; otherwise it sits in the map under firstKey. The child's amount is recomputed as rate
     * × quantity whenever both are numeric.
     */
    public void sumAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String firstKey, String secKey) {
        Object pamount  = null;
        Object amount = null;
        Object adjustnetrate = null;
        Object qty = rowData.get("qty");
        if (firstKey != null) {
            pamount = ((Map<String, Object>) pRowData.get(firstKey)).get(secKey);
            amount = ((Map<String, Object>) rowData.get(firstKey)).get(secKey);
            adjustnetrate = ((Map<String, Object>) rowData.get(firstKey)).get("adjustnetrate");
        } else {
            pamount = pRowData.get(secKey);
            amount = rowData.get(secKey);
            adjustnetrate = rowData.get("adjustnetrate");
        }
        double value1 = 0;
        double value2 = 0;
        // A literal "null" amount is replaced by "" in the row. The amount variable then holds
        // put's return value, the old "null", which is not numeric.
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
        // Rate × qty overrides the stored amount. Example: rate 12.5, qty 4 writes 50 into the
        // child and adds 50 to the parent.
        if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                if (firstKey != null) {
                    ((Map<String, Object>) rowData.get(firstKey)).put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                } else {
                    rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A zero child amount leaves the parent untouched; a non-numeric parent counts as 0.
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            if (firstKey != null) {
                ((Map<String, Object>) pRowData.get(firstKey)).put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            } else {
                pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }

    /**
     * Adds a child row's amount under secKey into the parent. Extended rows also add each
     * per-column amount listed in amount_extend_key. The parent's key list is replaced by the
     * child's non-empty list.
     */
    public void sumTenderAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {
        Object pamount  = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Zero or non-numeric child totals skip everything, including the per-column sums.
        if (value1 != 0) {
            // The per-column keys come from the parent's list, which was just copied from the
            // child when non-empty. A key whose sum is 0 is stored as "" instead of a formatted
            // zero.
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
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
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A non-numeric or missing parent total counts as 0. Example: parent "100", child "25"
            // gives 125, formatted with AMOUNT.
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");

            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }

    /**
     * Adds the child amount into the parent total. When the parent has "showDataId", the total is
     * also stored under secKey + "_" + that id, e.g. "adjustnetamount_3".
     */
    public void sumEvaluationTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {
        Object pamount  = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");

            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(value2, "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }


    /**
     * Same roll-up as sumEvaluationTwonHourseAdjustamount, including the "showDataId"-suffixed
     * copy of the total; only the parsing of the parent value lacks a try block.
     */
    public void sumTenderTwonHourseAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {
        Object pamount  = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");

            if (pRowData.containsKey("showDataId")) {
                pRowData.put(secKey + "_" + String.valueOf(pRowData.get("showDataId")), accuracy.formatNumber(value2, "AMOUNT"));
            }
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }



    /**
     * Rolls a row's amount, multiplied by a linked quantity row, into the parent. The page tree is
     * first replaced in the AtomicReference by a deep copy, which receives the multiplied values.
     * The original rowData is only read.
     */
    public void sumTenderAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData,  Map<String, Object> linkQtyTreeDataRowData, Map<String, Object> pRowData,
        AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend
    ) {
        Map<String, Object> rowData = pageTreeData.get().rowData;
        // The JSON round trip makes an independent copy, so writes to newPageTreeData.rowData do
        // not change the row the caller passed in. The reference already points at the copy, even
        // when nothing is summed below.
        TenderProjectPageIndex.PageTreeData newPageTreeData =  JSON.parseObject(JSON.toJSONString(pageTreeData.get()), TenderProjectPageIndex.PageTreeData.class );
        pageTreeData.set(newPageTreeData);
        Object pamount  = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        Object qty = linkQtyTreeDataRowData.get(secKey);
        double value2 = 0;
        double value3 = 0;
        double value1 = 0;
        double value4 = 0;
        // value4 only gates the roll-up: both rows change only when amount × linked quantity is
        // positive.
        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (value4 > 0) {
            // Each extend key is multiplied by the linked row's value for that key, or 0 when not
            // numeric, and added to the parent's value for the key. Example: amounts 10 and 20
            // with linked quantities 3 and missing, against parent 5 and "", give parent 35 and
            // "", and a total of 35.
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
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
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            value1 = accuracy.sum(value1, sumWithQty , "AMOUNT");
                            newPageTreeData.rowData.put(amountKey, accuracy.formatNumber(sumWithQty, "AMOUNT"));
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Non-extended example: amount 250 with linked quantity 2 gives 500, which goes
                // into the copy; a parent of "1000" becomes "1500".
                if (amount != null && DataUtil.isNumeric(String.valueOf(amount)) && qty != null &&DataUtil.isNumeric(String.valueOf(qty))) {
                    try {
                        value1 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // A null, empty or "null" parent total counts as 0.
            if (pamount == null || Objects.equal(pamount, "") || Objects.equal(pamount, "null")) {
                value2 = 0.0;
            } else {
                value2 = Double.valueOf(String.valueOf(pamount));
            }

            // The copy's total is the product sum for this row alone, while the parent gets the
            // running sum.
            newPageTreeData.rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
            // In extended mode the parent total is the sum of the updated per-key parent values
            // (value3), not the previous total plus this row.
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");
            }
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            // When a link row with "showDataId" is given, the parent's new total is mirrored under
            // secKey + "_" + that id; a zero total is stored there and in the parent as "".
            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }


    /**
     * Evaluation counterpart of the linked-quantity roll-up. It works on the user column map
     * stored under index, e.g. "C1", and writes the products into that column of a deep copy of
     * the page tree.
     */
    public void sumEvaluationAdjustamount(Map<String, Object> linkFinalTownHouseSumRowData, Map<String, Object> linkQtyTreeDataRowData,
        Map<String, Object> pRowData,
        AtomicReference<TenderProjectPageIndex.PageTreeData> pageTreeData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend, String index
    ) {
        // The column map under index must exist in the original row, since its values are read
        // directly.
        Map<String, Object> rowData = (Map<String, Object>)pageTreeData.get().rowData.get(index);
        Object pamount  = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        Object qty = linkQtyTreeDataRowData.get(secKey);
        // The copy is made after the values have been read, and the AtomicReference now points at
        // it.
        TenderProjectPageIndex.PageTreeData newPageTreeData =  JSON.parseObject(JSON.toJSONString(pageTreeData.get()), TenderProjectPageIndex.PageTreeData.class );
        pageTreeData.set(newPageTreeData);
        double value1 = 0;
        double value2 = 0;
        double value3 = 0;
        double value4 = 0;
        if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
            try {
                value4 = Double.valueOf(String.valueOf(amount)) * Double.valueOf(String.valueOf(qty));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (value4 > 0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object amountExtend = "0";
                        Object qtyExtend = "0";
                        Object pAmountExtend = "0";
                        if (DataUtil.isNumeric(pRowData.get(amountKey))) {
                            pAmountExtend = pRowData.get(amountKey);
                        }
                        if (DataUtil.isNumeric(rowData.get(amountKey))) {
                            amountExtend = rowData.get(amountKey);
                        }
                        // Here any non-null linked value is used as the quantity. A non-numeric
                        // one makes the parse throw, and the silent catch skips that key.
                        if (linkQtyTreeDataRowData.get(amountKey) != null) {
                            qtyExtend = linkQtyTreeDataRowData.get(amountKey);
                        }
                        try {
                            double sumWithQty = Double.valueOf(String.valueOf(amountExtend)) * Double.valueOf(String.valueOf(qtyExtend));
                            ((Map<String, Object>)newPageTreeData.rowData.get(index)).put(amountKey, accuracy.formatNumber(sumWithQty, "AMOUNT"));
                            value1 = accuracy.sum(sumWithQty, value1, "AMOUNT");
                            value2 = accuracy.sum(sumWithQty, Double.valueOf(String.valueOf(pAmountExtend)), "AMOUNT");
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                            value3 = accuracy.sum(value3, value2, "AMOUNT");
                        } catch (Exception e) {

                        }
                    }
                }
            } else {
                // Non-extended amounts use accuracy.mul with AMOUNT rounding, instead of the plain
                // double product the tender variant uses.
                if (DataUtil.isNumeric(amount) && DataUtil.isNumeric(qty)) {
                    try {
                        value1 = accuracy.mul(String.valueOf(amount), String.valueOf(qty), "AMOUNT");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The copy's column gets value1 as an unformatted double, while the parent gets a
            // formatted string or "".
            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            ((Map<String, Object>)newPageTreeData.rowData.get(index)).put(secKey, value1);
            if (isExtend) {
                value2 = value3;
            } else {
                value2 = accuracy.sum(value1, value2, "AMOUNT");
            }
            pRowData.put(secKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            if (linkFinalTownHouseSumRowData != null && linkFinalTownHouseSumRowData.containsKey("showDataId")) {
                linkFinalTownHouseSumRowData.put(secKey + "_" + String.valueOf(linkFinalTownHouseSumRowData.get("showDataId")), value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }

    /**
     * Evaluation roll-up of a flat child amount into the parent. It also sums each extend key when
     * isExtend is set, and does not touch any "showDataId" field.
     */
    public void sumEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend)
    {
        Object pamount = pRowData.get(secKey);
        Object amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (amountJSONArray != null && amountJSONArray.size() > 0) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (amount != null && DataUtil.isNumeric(amount)) {
            try {
                value1 = Double.valueOf(String.valueOf(amount));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (value1 != 0) {
            if (isExtend) {
                amountJSONArray = (JSONArray) pRowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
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
                            pRowData.put(amountKey, value2 == 0 ? "" : accuracy.formatNumber(value2, "AMOUNT"));
                        } catch (Exception e) {

                        }
                    }
                }
            }

            if (DataUtil.isNumeric(pamount)) {
                try {
                    value2 = Double.valueOf(String.valueOf(pamount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }

    /**
     * Clears amounts from a row: extended rows lose every per-column key listed in
     * amount_extend_key but keep secKey itself, and flat rows lose only secKey.
     */
    public void removeEvaluationAdjustamount(Map<String, Object> rowData,
        String secKey, boolean isExtend) {
        if (isExtend) {
            JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    String amountKey = (String) amountJSONArray.get(i);
                    rowData.remove(amountKey);
                }
            }
        } else {
            rowData.remove(secKey);
        }
    }


    /**
     * Adds a non-zero numeric child amount into the parent; a non-numeric parent counts as 0, and
     * a zero or non-numeric child leaves the parent unchanged.
     */
    public void sumAIEvaluationAdjustamount(Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey
    ){
        Object pamount  = null;
        Object amount = null;
        pamount = pRowData.get(secKey);
        amount = rowData.get(secKey);
        double value1 = 0;
        double value2 = 0;
        if (DataUtil.isNumeric(amount)) {
            value1 = Double.valueOf(String.valueOf(amount));
        }
        if (value1 != 0) {
            if (DataUtil.isNumeric(pamount)) {
                value2 = Double.valueOf(String.valueOf(pamount));
            } else {
                value2 = 0.0;
            }
            value2 = accuracy.sum(value1, value2, "AMOUNT");
            pRowData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
        }
    }


    /**
     * Writes comparison figures into rowData: its share of the root total ("percent"), its
     * difference from the pte value ("pteSub") and that difference as a percentage of pte
     * ("ptePercent"). pteValueObj must be a Double when non-null, since it is cast.
     */
    public void anyAIEvaluationAdjustamount(Object pteValueObj, Map<String, Object> rowData,
                                             TenderAccuracyService.AccuracyTool accuracy, String secKey,
                                            Map<String, Object> rootRowData
                                            ){
        Object amount = rowData.get(secKey);
        Object rootAmount = rootRowData.get(secKey);
        Object amountValueObj = null;
        double rootAmountValue = 0;
        if (amount != null && DataUtil.isNumeric(amount)) {
            amountValueObj = Double.valueOf(String.valueOf(amount));
        }
        if (rootAmount != null && DataUtil.isNumeric(rootAmount)) {
            rootAmountValue = Double.valueOf(String.valueOf(rootAmount));
        }

        // A negative scale from the accuracy settings falls back to 2 decimals for the
        // percentages.
        int scals = accuracy.accuracy.getValueOfScales("AMOUNT");
        scals = scals < 0 ? 2 : scals;

        //Calculate percentage
        if(amountValueObj != null && rootAmountValue != 0){
            double amountValue = (double)amountValueObj;
           // Example: amount 120 against root 600 gives percent 20; this is skipped when the root
           // is 0 or the amount is not numeric.
           rowData.put("percent",
                TenderAccuracyService.AccuracyTool.formatNumber(accuracy.div(amountValue * 100, rootAmountValue, "AMOUNT"),
                        scals));
        }


        // PTE
        if(pteValueObj != null && amountValueObj != null){
            // Example: amount 120, pte 100 gives pteSub 20 and ptePercent 20; a pte of 0 leaves
            // ptePercent unwritten.
            double amountValue = (double)amountValueObj;
            double pteValue = (double)pteValueObj;
            double pteSub = accuracy.sub(amountValue, pteValue, "AMOUNT");

            rowData.put("pteSub",
                    accuracy.formatNumber(pteSub, "AMOUNT"));

            if(pteValue != 0){
                rowData.put("ptePercent",
                        TenderAccuracyService.AccuracyTool.formatNumber(accuracy.div(pteSub * 100, pteValue, "AMOUNT"), scals));
            }

        }else if(pteValueObj == null && amountValueObj != null){
            // Without a pte value the difference is the amount itself, and ptePercent is "-".
            double amountValue = (double)amountValueObj;
            double pteSub = accuracy.sub(amountValue, 0, "AMOUNT");
            rowData.put("pteSub", accuracy.formatNumber(pteSub, "AMOUNT"));
            rowData.put("ptePercent", "-");
        }
    }


    /**
     * Recomputes a row's amount as rate × quantity for non-fixed price types. Extended rows
     * compute each column's amount and store their sum. Pricetypes 3, 4 and null are left
     * unchanged.
     */
    public void sumTenderAdjustamountBase(Object qty, Byte pricetype, Map<String, Object> pRowData, Map<String, Object> rowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend) {
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        String sum = "0";

        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        // The child's extend keys are copied to the parent only when the parent has none yet, so
        // the first child's list wins.
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (pricetype != null && pricetype.byteValue() != 3 && pricetype.byteValue() != 4) {
                if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
                    try {
                        if (isExtend) {
                            JSONArray qtyJSONArray = (JSONArray) rowData.get("qty_extend_key");
                            amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                            if (qtyJSONArray != null) {
                                for (int i = 0; i < qtyJSONArray.size(); i++) {
                                    String qtyKey = (String) qtyJSONArray.get(i);
                                    // Quantity and amount keys are paired by position, so
                                    // amount_extend_key must have at least as many entries as
                                    // qty_extend_key. Example: rate 2 with qty_11 = 3 gives amount
                                    // 6 for the first amount key.
                                    String amountKey = (String) amountJSONArray.get(i);
                                    if (DataUtil.isNumeric(String.valueOf(rowData.get(qtyKey)))) {
                                        value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(rowData.get(qtyKey)), "AMOUNT");
                                        rowData.put(amountKey, accuracy.formatNumber(value1, "AMOUNT"));
                                        sum = accuracy.formatNumber(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT"), "AMOUNT");
                                    }
                                }
                            }
                        }
                        // The extended sum is used only when it differs from "0"; otherwise, and
                        // for flat rows, the amount is rate × the qty argument.
                        if (isExtend && !Objects.equal(sum, "0")) {
                            rowData.put(secKey, sum);
                        } else {
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                            rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
    }

    /**
     * Computes a row's amount as its rate applied to a linked PA row's amount, instead of to a
     * quantity. Extended rows do this per amount column and keep a running total in secKey.
     */
    public void sumTenderpaBase(TenderProjectPageIndex.PageTreeData linkpaData, Map<String, Object> pRowData, Map<String, Object> rowData, String secKey, TenderAccuracyService.AccuracyTool accuracy, boolean isExtend) {
        Object adjustnetrate = rowData.get("adjustnetrate");
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        // In extended mode a null linkpaData leaves the row unchanged.
        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            if (linkpaData != null) {
                String sum = "0";
                amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                if (amountJSONArray != null) {
                    // 金额只需要把qty改成引用的PA金额即可
                    for (int i = 0; i < amountJSONArray.size(); i++) {
                        String amountKey = (String) amountJSONArray.get(i);
                        Object paAmount = linkpaData.rowData.get(amountKey);
                        if (DataUtil.isNumeric(paAmount)) {
                            try {
                                double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                                rowData.put(amountKey, accuracy.formatNumber(value1, "AMOUNT"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            sum = accuracy.formatNumber(accuracy.sum(sum, (String)rowData.get(amountKey), "AMOUNT")
                                , "AMOUNT");
                            rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                        }
                    }
                }
            }
        } else {
            // Flat rows without a link use the Integer 0 as the PA amount; otherwise they use the
            // linked row's "adjustnetamount", multiplied by the rate when both are numeric.
            Object paAmount = 0;
            if (linkpaData != null) {
                paAmount = linkpaData.rowData.get("adjustnetamount");
            }
            if (DataUtil.isNumeric(paAmount) && DataUtil.isNumeric(adjustnetrate)) {
                try {
                    double value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same rate × PA amount computation as sumTenderpaBase, but the PA row's data is passed
     * directly and must be non-null.
     */
    public void sumEvaluationPABase(Map<String, Object> pRowData, Map<String, Object> rowData, Map<String, Object> paRowData,
    String secKey, TenderAccuracyService.AccuracyTool accuracy, boolean isExtend) {
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        if (isExtend && DataUtil.isNumeric(adjustnetrate)) {
            String sum = "0";
            amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
            if (amountJSONArray != null) {
                // 金额只需要把qty改成引用的PA金额即可
                for (int i = 0; i < amountJSONArray.size(); i++) {
                    String amountKey = (String) amountJSONArray.get(i);
                    Object paAmount = paRowData.get(amountKey);
                    if (DataUtil.isNumeric(paAmount)) {
                        try {
                            value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(paAmount), "AMOUNT");
                            rowData.put(amountKey, accuracy.formatNumber(value1, "AMOUNT"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        sum = accuracy.formatNumber(accuracy.sum(sum, (String)rowData.get(amountKey), "AMOUNT")
                            , "AMOUNT");
                        rowData.put(secKey, accuracy.formatNumber(sum, "AMOUNT"));
                    }
                }
            }
        } else {
            // A missing PA amount counts as 0, so a numeric rate then writes a zero amount.
            Object adjustnetamount = paRowData.get("adjustnetamount");
            if(adjustnetamount == null) {
                adjustnetamount = 0;
            }
            if (DataUtil.isNumeric(adjustnetamount) && DataUtil.isNumeric(adjustnetrate)) {
                try {
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(adjustnetamount), "AMOUNT");
                    rowData.put(secKey, accuracy.formatNumber(value1, "AMOUNT"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Recomputes an evaluation row's amount as rate × quantity, taking the column quantities from
     * qtyRowData. Fixed-price rows that are not sub-items instead add their amount into
     * fixedPriceData. pricetype must be non-null, because the second block reads it without a
     * check.
     */
    public void sumEvaluationAdjustamountBase(Map<String, Object> fixedPriceData, Map<String, Object> pRowData, Map<String, Object> rowData,
        Map<String, Object> qtyRowData,
        TenderAccuracyService.AccuracyTool accuracy, String secKey, boolean isExtend, Object qty, JSONArray qtyJSONArray,
        Byte pricetype, Integer isSubItem) {
        Object adjustnetrate = rowData.get("adjustnetrate");
        double value1 = 0;
        String sum = "0";
        JSONArray amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
        if (pRowData != null && amountJSONArray != null && amountJSONArray.size() > 0 && !pRowData.containsKey("amount_extend_key")) {
            pRowData.put("amount_extend_key", amountJSONArray);
        }

        // Only non-fixed price types with a numeric qty argument and rate are recomputed.
        if (pricetype != null && pricetype.byteValue() != 3 && pricetype.byteValue() != 4 && DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
            try {
                if (isExtend) {
                    amountJSONArray = (JSONArray) rowData.get("amount_extend_key");
                    if (qtyJSONArray != null) {
                        for (int i = 0; i < qtyJSONArray.size(); i++) {
                            String qtyKey = (String) qtyJSONArray.get(i);
                            // Each quantity key is looked up in qtyRowData, not in the row itself;
                            // a product of 0 is stored as "" and left out of the sum.
                            if (DataUtil.isNumeric(String.valueOf(qtyRowData.get(qtyKey)))) {
                                value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qtyRowData.get(qtyKey)), "AMOUNT");
                                // Amount keys are paired with quantity keys by position, and keys
                                // beyond the end of the amount list are skipped.
                                if (amountJSONArray != null && amountJSONArray.size() > i) {
                                    String amountKey = (String) amountJSONArray.get(i);
                                    rowData.put(amountKey, value1 == 0 ? "" : accuracy.formatNumber(value1, "AMOUNT"));
                                    if (!StringUtils.isEmpty(rowData.get(amountKey))) {
                                        sum = accuracy.formatNumber(accuracy.sum(sum, (String) rowData.get(amountKey), "AMOUNT"), "AMOUNT");
                                    }
                                }
                            }
                        }
                    }
                }
                // A non-"0" extended sum becomes the row total; otherwise the total is rate × qty,
                // with 0 stored as "".
                if (isExtend && !Objects.equal(sum, "0")) {
                    rowData.put(secKey, sum);
                } else if (DataUtil.isNumeric(qty) && DataUtil.isNumeric(adjustnetrate)) {
                    value1 = accuracy.mul(String.valueOf(adjustnetrate), String.valueOf(qty), "AMOUNT");
                    rowData.put(secKey, value1 == 0 ? "" : accuracy.formatNumber(value1, "AMOUNT"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //父项总价随子项变化
        if (isSubItem == null && (pricetype.byteValue() == 3 || pricetype.byteValue() == 4)) {
            // Fixed-price totals roll up into fixedPriceData: example, a row amount of 80 added to
            // an existing 120 gives 200. A zero or non-numeric row amount leaves it unchanged.
            Object pamount  = fixedPriceData.get(secKey);
            Object amount = rowData.get(secKey);
            double value2 = 0;
            value1 = 0;
            if (DataUtil.isNumeric(amount)) {
                try {
                    value1 = Double.valueOf(String.valueOf(amount));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (value1 != 0) {
                if (DataUtil.isNumeric(pamount)) {
                    try {
                        value2 = Double.valueOf(String.valueOf(pamount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    value2 = 0.0;
                }
                value2 = accuracy.sum(value1, value2, "AMOUNT");
                fixedPriceData.put(secKey, accuracy.formatNumber(value2, "AMOUNT"));
            }
        }
    }


}

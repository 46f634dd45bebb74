/*
 * Working state for one pre-tender price calculation. It holds configuration objects, page and
 * column indexes, the current contractor column with lookups by index and by user id, and
 * collections filled during the run, such as changed bill item ids, page tree data, element trees,
 * and the pte and user bill records. Fields marked serialize = false are left out when fastjson
 * serializes the object.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseBillPricecCalculationV3 {
    public boolean isExcel;
    @JSONField(serialize = false)
    public JsonDBObjects_v3.OrderConfig_v3 evaluationSortConfig;
    @JSONField(serialize = false)
    public JsonDBObjects_v3.BillMark_v3 evaluationConfig;
    @JSONField(serialize = false)
    public Map<String, Set<String>> rateItemMap;
    @JSONField(serialize = false)
    public JsonDBObjects_v3.ShowCol_v3 evaluationShowColV3Info;
    public TenderProjectPageIndexV3.PageDataMap pageDataMap;
    public TenderProjectPageIndexV3.ColTypeMap colTypeMap;
    //缓存用户列信息
    public Map<String, ContractorV3> userColumnsMap;
    //保存用户列根据id的关系
    public Map<String, ContractorV3> userIdMap;
    /**
     * These collections start empty, so callers can add to them without null checks;
     * userColumnsMap, userIdMap, others and the config fields start as null.
     */
    public Map<Integer, JsonDBObjects_v3.BillItem_v3> billitemMap = Maps.newHashMap();
    public ContractorV3 userColumns;
    public Set<Integer> billItemChangeIds = Sets.newHashSet();
    public Set<String> pageIdFlags = Sets.newHashSet();

    public Map<Integer, TenderProjectPageIndexV3.PageTreeData> allPageTreeDataMap = Maps.newHashMap();
    /**
     * Each Guava table keys a value by a row key and a column key: detailTreeTable uses an int and
     * a string, and pageTreeDataMap uses two ints.
     */
    public Table<Integer, String, JsonDBObjects_v3.UserDetailRowData_v3> detailTreeTable = HashBasedTable.create();
    public Map<Integer, TenderProjectPageIndexV3.ElementTree> elementTreeMap = Maps.newHashMap();
    public Table<Integer, Integer, TenderProjectPageIndexV3.PageTreeData> pageTreeDataMap = HashBasedTable.create();
    public List<TenderProjectPageIndexV3.ElementTree> finalSumarryList = Lists.newArrayList();
    public List<BaseBillPriceV3> baseBillPriceV3s = new ArrayList<>();

    public List<JsonDBObjects_v3.BillItemLog_v3> others;
    public Map<Integer, Set<Integer>> elementTreeMapTbale = Maps.newHashMap();
    public Map<Integer, List<TenderProjectPageIndexV3.PageTreeData>> headingOthers = Maps.newHashMap();

    public List<JsonDBObjects_v3.BaseBillRecord_v3> pteRecords = Lists.newArrayList();
    public List<JsonDBObjects_v3.UserBillRecord_v3> userRecords = Lists.newArrayList();
    /**
     * 设定用户列
     * @param userColumns
     */
    public void setContractor(ContractorV3 userColumns) {
        // Replaces any earlier maps, so both lookups hold exactly this one contractor, keyed by
        // its index and by its userId; the argument must be non-null.
        this.userColumns = userColumns;
        this.userColumnsMap = Maps.newHashMap();
        this.userColumnsMap.put(userColumns.index, userColumns);
        this.userIdMap = Maps.newHashMap();
        this.userIdMap.put(userColumns.userId, userColumns);
    }
}

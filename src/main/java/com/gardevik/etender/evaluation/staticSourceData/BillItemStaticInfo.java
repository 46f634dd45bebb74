/*
 * Builds and saves a per-project store of bill item text values, with each distinct value kept
 * once, and reads that data back. saveStaticBillItem walks the cached bill items. For each item's
 * sn, unit and description it gives the value a numeric string key in one shared value table, or
 * reuses the key of an equal value already stored. Each item then maps column name to key. The
 * value table and the item relation are written through StaticFileHandle under "billContent" and
 * "billRelatioin", and the load methods read those same names back.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.dto.Itembreakdown;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class BillItemStaticInfo {
    /**
     * Every store and load in this class goes through this handle, keyed by project id.
     */
    private StaticFileHandle staticFileHandle;

    public BillItemStaticInfo(StaticFileHandle staticFileHandle) {
        this.staticFileHandle = staticFileHandle;
    }


    /**
     * The counter and value map are shared across all bills, so keys are unique within one
     * project's content file. For example, two items whose unit is "m" both point to the single
     * key stored for "m".
     */
    public void saveStaticBillItem(ProjectFileUtil.EvaluationFileBeanCache cache) throws Exception {
        // Keys are the decimal strings of this counter, starting at "0".
        AtomicInteger staticId = new AtomicInteger(0);
        JSONObject itemStaticRelationData = new JSONObject();

        Map<String, Object> staticMap = new HashMap<>();
        cache.billStaticDatas.forEach(bill -> {
            JSONObject itemRelation = saveStaticColValue(bill, staticMap, staticId);
            // Items whose sn, unit and description are all null or empty get no relation entry.
            if (itemRelation.size() > 0) {
                itemStaticRelationData.put(String.valueOf(bill.itemid), itemRelation);
            }
        });
        // Content is written before relation; if the first write throws, the relation file is not
        // written and the exception propagates.
        storageStaticDataFile(cache.project.getId(), staticMap, itemStaticRelationData);
    }

    /**
     * The order sn, unit, description fixes key numbering: an item with sn "1.1", unit "m" and
     * description "Excavation" against an empty map gets keys "0", "1" and "2" in that order.
     */
    public JSONObject saveStaticColValue(BillStaticData bill, Map<String, Object> staticMap, AtomicInteger staticId) {
        JSONObject itemRelation = new JSONObject();
        filterAndPutValue(staticMap, "sn", bill.sn, itemRelation, staticId);
        filterAndPutValue(staticMap, "unit", bill.unit, itemRelation, staticId);
        filterAndPutValue(staticMap, "description", bill.description, itemRelation, staticId);

        return itemRelation;
    }

    /**
     * Null and empty-string values are skipped, so they never get a key. Values are matched with
     * equals, so a breakdown list can share a key with an equal list.
     */
    public void filterAndPutValue(Map<String, Object> map, String colName, Object value, JSONObject itemRelation, AtomicInteger staticId) {
        if (null == value || "".equals(value)) {
            return;
        }
        // A value is only added when absent, so each distinct value has exactly one key and the
        // reverse lookup finds it.
        if (map.containsValue(value)) {
            itemRelation.put(colName, getKeysByStream(map, value));
        } else {
            // getAndIncrement returns the current count and then advances it, so new keys are
            // consecutive with no gaps.
            String index = String.valueOf(staticId.getAndIncrement());
            map.put(index, value);
            itemRelation.put(colName, index);
        }
    }

    public Resource loadFileConent(int projectId) {
        return staticFileHandle.loadFile(projectId, "billContent");
    }

    public Resource loadFileRelation(int projectId) {
        // This name must match the one used in storageStaticDataFile for the relation to be found.
        return staticFileHandle.loadFile(projectId, "billRelatioin");
    }

    public Resource loadBaseRowData(int projectId) {
        return staticFileHandle.loadFile(projectId, "pageDataMap");
    }

    /*根据value获取key*/
    private String getKeysByStream(Map<String, Object> map, Object value) {
        // Both this scan and the containsValue call before it walk the whole map, so each lookup
        // costs time linear in the number of stored values. Stored values are never null, so
        // calling equals on them cannot throw.
        Set<String> set = map.entrySet().stream().filter(
                kvEntry -> kvEntry.getValue().equals(value)
        ).map(Map.Entry::getKey).collect(Collectors.toSet());
        // Returns the first key in the set's iteration order, or null if no entry matched.
        for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
            return String.valueOf(it.next());
        }
        return null;
    }

    public void storageStaticDataFile(int projectId, Object billItem, JSONObject billRelation) throws Exception {
        staticFileHandle.storageFile(projectId, billItem, "billContent");
        staticFileHandle.storageFile(projectId, billRelation, "billRelatioin");
    }

    public TenderProjectPageIndex.PageDataMap loadPageData(int projectId) {
        return staticFileHandle.getPageData(projectId);
    }

    /**
     * Fields are Object so that description can hold either plain text or a list of Itembreakdown
     * built from row data.
     */
    public static class BillStaticData implements Serializable {
        private static final long serialVersionUID = 1L;
        public int itemid;
        public Object description;
        public Object sn;
        public Object unit;

        /**
         * The new entry is appended to the list before its fields are filled; itemid comes from
         * the tree node's id.
         */
        public static void addOne(List<BillStaticData> billStaticDatas, TenderProjectPageIndex.PageTreeData pTreeData) {
            BillStaticData billStaticData = new BillStaticData();
            billStaticDatas.add(billStaticData);
            billStaticData.itemid = pTreeData.id;
            // The itembreakdown array is used only when the node has row data, no description of
            // its own, and a non-null itembreakdown entry. The cast throws ClassCastException if
            // that entry is not a JSONArray.
            if (pTreeData.rowData != null && pTreeData.description == null && null != pTreeData.rowData.get("itembreakdown")) {
                billStaticData.setBreakdownDescription((JSONArray) pTreeData.rowData.get("itembreakdown"));
            } else {
                billStaticData.description = pTreeData.description;
            }
            billStaticData.sn = pTreeData.sn;
            billStaticData.unit = pTreeData.unit;
        }

        /**
         * Only the element at index 0 is built with true as its second argument. An empty array
         * gives an empty list, which is not null and so still gets a key.
         */
        public void setBreakdownDescription(JSONArray itembreakdowns) {
            List<Itembreakdown> breakdowns = Lists.newArrayList();
            for (int f = 0; f < itembreakdowns.size(); f++) {
                JSONObject itembreakdown = itembreakdowns.getJSONObject(f);
                breakdowns.add(new Itembreakdown(itembreakdown, f == 0));
            }
            description = breakdowns;
        }
    }

    public void storeBaseRowData(int projectId, String fileName) {
        staticFileHandle.storageBaseDataRowFile(projectId, fileName);
    }
}

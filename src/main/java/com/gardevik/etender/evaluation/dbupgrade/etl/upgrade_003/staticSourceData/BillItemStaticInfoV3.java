/*
 * Turns bill item tree nodes into static sn, unit and description values and saves them per
 * project through StaticFileHandleV3 as two files. The content file maps a string index to each
 * distinct value, and the relation file maps item id to column name to index. addOne fills
 * cache.billStaticDatas one node at a time, and saveStaticBillItem later walks that list. Every
 * item shares one value map and one counter, so equal values across items get a single index. The
 * load methods read these files, and the page data file, back by the names used when storing.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.staticSourceData;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common.files.StaticFileHandleV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3.EvaluationFileBeanCache;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageDataMap;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3.PageTreeData;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/***************************************************
 * 清单项静态数据：序号、单位、描述
 ***************************************************/
@Service
public class BillItemStaticInfoV3 {

    /*** 静态资源 fs 管理对象 */
    private StaticFileHandleV3 staticFileHandleV3;

    public BillItemStaticInfoV3(StaticFileHandleV3 staticFileHandleV3) {
        this.staticFileHandleV3 = staticFileHandleV3;
    }

    /** 清单静态数据内存缓存对象 */
    public static class BillStaticData implements Serializable {

        /** 继承序列化接口序列标志 */
        private static final long serialVersionUID = 1L;

        /** 清单项 表ID */
        public int itemid;

    	/** 描述 */
    	public Object description;

    	/** 专业序号 */
    	public Object sn;

    	/** 单位 */
    	public Object unit;

    	/** 构造源静态数据 从 清单项关联 */
        public static void addOne(List<BillStaticData> billStaticDatas, PageTreeData pTreeData) {
            var billStaticData = new BillStaticData();
            billStaticDatas.add(billStaticData);
            billStaticData.itemid = pTreeData.id;
		    // Breakdowns are used only when the node has row data, no plain description and a
		    // non-null itembreakdown entry; in every other case the node's description, possibly
		    // null, is copied as is.
		    if(pTreeData.rowData!=null && pTreeData.description == null && null!=pTreeData.rowData.get("itembreakdown")) {

                // The cast requires the stored itembreakdown value to be a fastjson JSONArray; any
                // other type throws ClassCastException.
                JSONArray itembreakdowns = (JSONArray) pTreeData.rowData.get("itembreakdown");

                billStaticData.setBreakdownDescription(itembreakdowns);

            }else{
                billStaticData.description = pTreeData.description;
            }
		    billStaticData.sn = pTreeData.sn;
		    billStaticData.unit = pTreeData.unit;
        }

        /**
         * 多说明格式化
         *
         * @param itembreakdowns 数据库里面多说明
         *
         */
        @SuppressWarnings("unchecked")
		public void setBreakdownDescription(JSONArray itembreakdowns) {
            var breakdowns = Lists.<JsonDBObjects_v0.Itembreakdown>newArrayList();

            for(int f=0;f<itembreakdowns.size();f++){
                var itembreakdown = itembreakdowns.getJSONObject(f);
                // The second constructor argument is true only for the element at index 0.
                breakdowns.add(new JsonDBObjects_v0.Itembreakdown(itembreakdown, f==0));
            }

            // description then holds a List of Itembreakdown instead of the node's own description
            // value, so readers of this field must accept either type.
            this.description = breakdowns;
        }
    }



    /**
     * 静态资源： 供下载静态资源清单项
     * @param cache
     * @throws Exception
     */
    public void saveStaticBillItem(EvaluationFileBeanCache cache) throws Exception{
        //记录于清单项静态数据对应关系 的对象
        AtomicInteger staticId = new AtomicInteger(0);
        JSONObject itemStaticRelationData = new JSONObject();
        Map<String, Object>staticMap = new HashMap<>();
        // Items are handled in list order, which fixes the indexes: the first distinct value seen
        // gets "0", the next "1", and so on.
        cache.billStaticDatas.forEach(bill -> {
            JSONObject itemRelation = saveStaticColValue(bill, staticMap, staticId);
            // An item whose sn, unit and description are all null or empty strings gets no key in
            // the relation object.
            if(itemRelation.size()>0){
                itemStaticRelationData.put(String.valueOf(bill.itemid), itemRelation);
            }
        });
        storageStaticDataFile(cache.projectV3.getId(),staticMap,itemStaticRelationData);
    }

    /**保存静态资源*/
    public JSONObject saveStaticColValue(BillStaticData bill, Map<String,Object>staticMap, AtomicInteger staticId){
        JSONObject itemRelation = new JSONObject();
        filterAndPutValue(staticMap, "sn", bill.sn, itemRelation, staticId);
        filterAndPutValue(staticMap, "unit", bill.unit, itemRelation, staticId);
        filterAndPutValue(staticMap, "description", bill.description, itemRelation, staticId);
        return itemRelation;
    }

    /**
     * Null and empty-string values are skipped; a value already in the map reuses its key,
     * otherwise it is stored under the counter's current value and the counter advances. Example:
     * item 5 with sn "1", unit "m" maps to sn "0", unit "1"; item 6 with sn "2", unit "m" gets sn
     * "2" and reuses unit "1", leaving the map {"0":"1","1":"m","2":"2"}.
     */
    public void filterAndPutValue(Map<String, Object> map, String colName, Object value, JSONObject itemRelation, AtomicInteger staticId){
        if(null==value||"".equals(value)){
            return;
        }
        if(map.containsValue(value)){
            itemRelation.put(colName, getKeysByStream(map, value));
            return;
        }
        String index = String.valueOf(staticId.getAndIncrement());
        map.put(index, value);
        itemRelation.put(colName, index);
    }
    //todo：） Resource 如何封闭
    public  Resource loadFileConent(int projectId){
        // The file names here and in loadFileRelation must stay equal to those passed to
        // storageFile in storageStaticDataFile.
        return staticFileHandleV3.loadFile(projectId,"billContent");
    }

    //todo：） Resource 如何封闭
    public  Resource loadFileRelation(int projectId){
        return staticFileHandleV3.loadFile(projectId, "billRelatioin");
    }

    public  Resource loadBaseRowData(int projectId){
        return staticFileHandleV3.loadFile(projectId, "pageDataMap");
    }

    /**
     * 根据值获取key
     */
    private String getKeysByStream(Map<String, Object> map, Object value) {
        // Because filterAndPutValue stores a value only when it is not already present, at most
        // one key matches; null is returned when none does.
        Set<String> set = map.entrySet()
                .stream()
                .filter(kvEntry -> kvEntry.getValue().equals(value))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        var it = set.iterator();
        if(it.hasNext()){
            return String.valueOf(it.next());
        }
        return null;
    }

    public void storageStaticDataFile(int projectId
		                    	    , Object billItem
		                    	    , JSONObject billRelation
		    ) throws Exception {
        staticFileHandleV3.storageFile(projectId, billItem, "billContent");
        staticFileHandleV3.storageFile(projectId, billRelation, "billRelatioin");
    }


    /** 加载 页头行列集合 */
	public PageDataMap loadPageData(int projectId) {

		return staticFileHandleV3.getPageData(projectId);

	}

	public void storeBaseRowData(int projectId, String fileName) {

		staticFileHandleV3.storageBaseDataRowFile(projectId, fileName);

	}
}

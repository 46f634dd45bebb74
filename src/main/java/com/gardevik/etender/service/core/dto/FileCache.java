/*
 * Holds the file paths of a cached export and its creation time, plus two nested holders for bill
 * table data. TenderTableData carries the bill tree, column maps, user columns and discounts.
 * Fields marked JSONField(serialize = false) are left out when fastjson serializes it, so they do
 * not survive a serialize round trip. TableData is a simpler form with rows, columns and
 * discounts.
 */
package com.gardevik.etender.service.core.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.gardevik.etender.domain.Quoted_Discount4tbq;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.TenderEvaluationConfig;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileCache {
    public String elementTreePath;
    public String tableDataPath;
    public String zipPath;
    /**
     * Stamped in milliseconds when the object is constructed, so createInstance and the default
     * constructor both record the moment of creation.
     */
    public long createTime = System.currentTimeMillis();

    public static FileCache createInstance(){
        return new FileCache();
    }

    //清单数据
    public static class TenderTableData {
        //技术标量价合一报价
        @JSONField(serialize = false)
        public List<BillItemQuotedInfo> quotedInfoList;

        @JSONField(serialize = false)
        public Map<Integer, BillItemQuotedInfo> quotedInfoMap;

        //清单树简易对象
        public TenderProjectPageIndex.PageDataMap pageDataMap;

        //列map, 根据 pageDataMap.level 得到列map的key
        //如: level: common, key: common
        //如: level: cost,   key: price
        public TenderProjectPageIndex.ColTypeMap colTypeMap;

        public String rootPageId;

        //ai数据
        public List<SubProjectTreeIndex.DataLevelTree> aiDatas;

        //ai列
        public TenderProjectPageIndex.ColType aiColType;

        //用户列
        public List<UserColName> userColumns;

        public Map<String, UserColName> userColumnsMap;

        public Map<String, UserColName> userIdMap;

        //是否为excel文件
        public boolean isExcel;

        //用户折扣
        public Map<String, Quoted_Discount4tbq> userDiscount =  Maps.newHashMap();

        //排序配置
        @JSONField(serialize = false)
        public com.gardevik.etender.domain.OrderConfig.EvaluationSortConfig evaluationSortConfig;

        @JSONField(serialize = false)
        public TenderEvaluationConfig.EvaluationConfig evaluationConfig;

        @JSONField(serialize = false)
        public Map<String, Set<String>> rateItemMap;
    }


    /**
     * Unlike TenderTableData, every field here is serialized, and userDiscount starts as an empty
     * map rather than null.
     */
    public static class TableData {
        //清单
        public List<SubProjectTreeIndex.DataLevelTree> datas;

        //列
        public List<UserColName> columns;

        //用户折扣
        public Map<String, Quoted_Discount4tbq> userDiscount =  Maps.newHashMap();
    }
}

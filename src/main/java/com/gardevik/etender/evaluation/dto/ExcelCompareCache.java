/*
 * Plain data tree with no logic: sheetNameCache maps sheet names to SheetPageData, each holding
 * PageCompareData pages, each holding CompareRowData rows. All fields are public and are set by
 * the code that builds or reads the cache.
 */
package com.gardevik.etender.evaluation.dto;

import com.gardevik.etender.evaluation.service.ExcelCompareCacheService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * 标书各 sheet 的比对数据(YN Excel 导入时用来对照投标 Excel 的每一行), 存为 excelCompareSource.json
 */
public class ExcelCompareCache {

    /**
     * sheet 名 -> 该 sheet 的页面数据
     */
    public Map<String, SheetPageData> sheetNameCache;

    /**
     * 一个 sheet: 名称、页面类型及所含的页
     */
    public static class SheetPageData {
        public ExcelCompareCacheService.NameValue nameValue;
        public int type;
        public List<PageCompareData> pageDatas;
    }

    /**
     * 一页: 页码、列、表头名->列名、金额列->多币种扩展列id、行比对串
     */
    public static class PageCompareData {
        public String pageNo;
        public List<String> colModel;
        public List<String> colNames;
        public Map<String, String> headerMap;
        /**
         * The only collection created eagerly; the other maps and lists stay null until assigned,
         * so readers should check them.
         */
        public Map<String, String> amountMap = Maps.newHashMap();
        public List<CompareRowData> rowDatas;
        public boolean isFinalPage;
    }

    /**
     * 一行: 行id、行类型、固定价格、价格类型及 描述+数量+单位 拼成的比对串
     */
    public static class CompareRowData {
        /**
         * An Integer rather than an int, so a row may have no id.
         */
        public Integer rowId;
        public int reportitemtype;
        public String fixPrice;
        public int rateType;
        public String rowValue;

        /**
         * Declaring the five-argument constructor removes Java's implicit default constructor, so
         * this empty one keeps new CompareRowData() available for code that fills the fields
         * afterwards.
         */
        public CompareRowData() {
        }

        public CompareRowData(Integer rowId, int reportitemtype, String fixPrice, int rateType, String rowValue) {
            this.rowId = rowId;
            this.reportitemtype = reportitemtype;
            this.fixPrice = fixPrice;
            this.rateType = rateType;
            this.rowValue = rowValue;
        }
    }
}

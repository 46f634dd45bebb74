package com.gardevik.etender.service.core.dto;

import java.util.List;

public class PDFRenderInfo {
    /**
     * Type names for items; each field name is the same as its value.
     */
    public static final String item = "item";//清单
    public static final String breakdown = "breakdown";//子目
    public static final String collection = "collection";//集合
    public static final String amountunits = "amountunits";//固定文本
    public static final String customarea = "customarea";//投标格(单包)

    /**
     * Same shape as OthersPDFRenderInfo.FillCell, but a separate type, so the two are not
     * interchangeable.
     */
    public static class FillCell {
        public float x, y, w, h;//框的位置和长宽
        public float paddingLeft;//左内边距
        public float paddingRight;//右内边距
        public float paddingTop;//上内边框
        public float paddingBottom;//下内边框
        public String description;//填充说明
    }

    public int pageId;//分项ID
    public int itemId;//清单项ID
    public int billitemId;//清单格ID
    public int itemType;//类型
    public String itemTypeName;//项名称
    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean needfill;//是否需要填空
    public List<FillCell> fillcells;//填空集合
}

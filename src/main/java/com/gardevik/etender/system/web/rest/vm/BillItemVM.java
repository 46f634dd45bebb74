/*
 * Carries one posted bill-item row: whether it is on the tender side or the supplier/subcontractor
 * side, its project and subproject, its category, and the raw row data.
 */
package com.gardevik.etender.system.web.rest.vm;

public class BillItemVM {
    public static final int TYPE_TENDER = 1;//招标方清单
    public static final int TYPE_SUB = 2;//供应商/分包商清单，招标方相关的清单类型

    /**
     * type takes TYPE_TENDER or TYPE_SUB, while btype takes BTYPE_BILLITEM or BTYPE_OTHERS.
     */
    public static final int BTYPE_BILLITEM = 1;//清单
    public static final int BTYPE_OTHERS = 2;//其他

    /**
     * 清单类型，招标方清单或供应商/分包商清单
     */
    public int type;
    /**
     * 供应商/分包商ID
     */
    public int projectId;
    /**
     * 分包商项目
     */
    public int subProjectId;
    /**
     * 1清单及材料询价清单，2其他
     */
    public int btype;
    public int index;
    /**
     * 具体的一条清单数据
     */
    public String data;
    /**
     * 扩展列的信息，规则：colIndex:string|colIndex:string
     */
    public String extendCols;
}

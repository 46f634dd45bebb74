/*
 * Plain bean describing one trade code entry, read and written only through its accessors, with
 * code, description and sn kept as given. id and pid are boxed and may stay null, whereas itemType
 * and index are ints that default to 0 when never set.
 */
package com.gardevik.etender.evaluation.major_rate.dto;

/**
 * 专业编码(trade code), 由工程文件的 tradecode 节点解析(TradeCodeParser), 存为 majorRate/tradeCode.json
 */
public class TradeCodeDto {

    private Integer id;

    private Integer pid;

    private String code;

    /**
     * 1: 父节点(分组), 其他: 细部
     */
    private int itemType;

    private String description;

    private String sn;

    /**
     * 保存时的顺序号, 大指标按此排序
     */
    private int index;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getItemType() {
        return itemType;
    }

    /**
     * Accepts a boxed value so that a missing itemType is stored as 0, which counts as a detail
     * rather than a group, and the field never holds null.
     */
    public void setItemType(Integer itemType) {
        this.itemType = itemType != null ? itemType : 0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}

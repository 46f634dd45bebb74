/*
 * Plain bean for one bill row in the major-rate calculation, filled and read only through its
 * getters and setters. id is boxed and may stay null, whereas tbqId, priceType and type are
 * primitives that default to 0 when never set; tradeCode and unit are kept as given.
 */
package com.gardevik.etender.evaluation.major_rate.dto;

/**
 * 参与大指标计算的清单行(每个页面行一条), 存为 majorRate/billItem.json
 */
public class MajorRateBillItemDto {

    /**
     * 页面行id(PageTreeData.id), 与 pteBillPrice / contractorBillPrice 中的 id 对应
     */
    private Integer id;

    /**
     * TBQ 清单id
     */
    private int tbqId;

    private byte priceType;

    private byte type;

    private String tradeCode;

    private String unit;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getTbqId() {
        return tbqId;
    }

    public void setTbqId(int tbqId) {
        this.tbqId = tbqId;
    }

    public byte getPriceType() {
        return priceType;
    }

    public void setPriceType(byte priceType) {
        this.priceType = priceType;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        this.tradeCode = tradeCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}

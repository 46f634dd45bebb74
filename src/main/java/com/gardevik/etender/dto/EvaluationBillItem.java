/*
 * Holds a bill item's detail ids as one comma-separated string.
 */
package com.gardevik.etender.dto;

/**
 * 评标中的清单条目
 */
public class EvaluationBillItem {

    private String detailsId;  // 明细 id, 逗号分隔

    public String getDetailsId() {
        return detailsId;
    }

    public void setDetailsId(String detailsId) {
        this.detailsId = detailsId;
    }

}

/*
 * Records one change to a bill item, keeping its details in detailJson as a JSON array of
 * PageTreeData, with two helpers that convert that text to and from a list.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Optional;

/**
 * 工程量清单操作日志
 */
public class BillItemLog {

    public int id;

    public int billitemId;

    public int subProjectId;

    public String detailJson;

    public boolean isDelete;

    public boolean isEdit;

    public String userId;

    public int source;  //0:无效数据，1:来源于校对中修改数据，2：来源于定额编辑中修改数据

    public int orderIndex;

    public int pageId;

    public String sourceFrom;

    /**
     * A null detailJson gives an empty Optional; any other text is parsed as a JSON array of
     * PageTreeData.
     */
    public Optional<List<TenderProjectPageIndex.PageTreeData>> detailStrToObject() {
        return Optional.ofNullable(detailJson).map(detailJson -> JSON.parseArray(detailJson, TenderProjectPageIndex.PageTreeData.class));
    }

    /**
     * A null list stores null, which detailStrToObject turns back into an empty Optional.
     */
    public void detailObjectToStr(List<TenderProjectPageIndex.PageTreeData> details) {
        this.detailJson = Optional.ofNullable(details).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }
}

/*
 * Persistent record in the jsondb collection BillItemLog that ties a log entry to a bill item
 * through billitemId and carries its detail as a JSON string. Callers either set detailJson
 * directly or go through detailObjectToStr, and read it back as a list of PageTreeData with
 * detailStrToObject. Those two methods share detailJson as their only state. The flags, source,
 * order index, page id and source label are plain values with no logic attached.
 */
package com.gardevik.etender.evaluation.domain;

import com.alibaba.fastjson.JSON;
import io.jsondb.annotation.Document;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import com.gardevik.etender.domain.TenderProjectPageIndex;

import java.util.List;
import java.util.Optional;

@Document(collection = "BillItemLog", schemaVersion = "1.0")
public class BillItemLog {

    @Id
    private int id;

    private int billitemId;

    @Secret
    private String detailJson;

    private boolean delete;

    private boolean edit;

    private int source;

    private int orderIndex;

    private int pageId;

    private String sourceFrom;

    public String getDetailJson() {
        return detailJson;
    }

    public void setDetailJson(String detailJson) {
        this.detailJson = detailJson;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBillitemId() {
        return billitemId;
    }

    public void setBillitemId(int billitemId) {
        this.billitemId = billitemId;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public String getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(String sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    /**
     * Returns an empty Optional only when detailJson is null. Any non-null string is handed
     * unchanged to fastjson's parseArray, which builds the PageTreeData list.
     */
    public Optional<List<TenderProjectPageIndex.PageTreeData>> detailStrToObject() {
        return Optional.ofNullable(detailJson)
                .map(detailJson -> JSON.parseArray(detailJson, TenderProjectPageIndex.PageTreeData.class));
    }

    /**
     * Replaces detailJson with the fastjson serialization of the list, so an empty list gives
     * "[]". A null list leaves the Optional empty, so get() throws NoSuchElementException and
     * detailJson keeps its previous value.
     */
    public void detailObjectToStr(List<TenderProjectPageIndex.PageTreeData> details) {
        detailJson = Optional.ofNullable(details)
                .map(eo -> JSON.toJSONString(eo))
                .get();
    }
}

/*
 * Pairs an id with a record text that getRecord reads as a JSON object.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 *电子档案数据表
 */
public class Record implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String record;

    @Override
    public String toString() {
        // For id "5" and record {"a":1}, this prints id:5-----record:{"a":1}.
        return "id:" + this.id + "-----" +"record:"+this.record;
    }

    /**
     * 获得record表里面的值
     * @param record
     * @return
     */
    @JsonIgnore
    public static JSONObject getRecord(Record record) {
        // A null Record gives a new empty JSONObject instead of null, so callers can read keys
        // without a null check; in every other case the record text is parsed.
        if (record != null && record != null) {
            return JSON.parseObject(record.record);
        } else {
            return new JSONObject();
        }
    }
}

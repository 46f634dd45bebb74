/*
 * Keeps, for each tbqProjectGUID, an extend text holding the JSON of an ExtendObject that lists
 * projects as Project_Query entries.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/**
 * 项目删除记录表
 */
public class ProjectDeleteHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    public String tbqProjectGUID;

    public String extend;

    /**
     * A null extend gives an empty Optional, and extendObjectToStr turns a null object back into
     * null, so the two helpers round-trip.
     */
    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ExtendObject {
        public List<Project_Query> projects;
    }
}

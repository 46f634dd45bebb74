/*
 * Records addendum data for one subproject of a project and one user, where type tells a
 * main-contractor entry (0) from a subcontractor entry (1). The id maps live in extend as the JSON
 * of an ExtendObject, read and written through the paired helpers, which map null to null both
 * ways.
 */
package com.gardevik.etender.domain;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 子项目的补充说明表
 */
public class SubprojectAddendum implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MAIN_CON_TYPE = 0;

    public static final int SUB_CON_TYPE = 1;

    public int id;

    public String userId;

    public String tbqProjectGUID;

    public int tbqSubProjectId;

    public int type;

    public String extend;

    public SubprojectAddendum() {}

    /**
     * Leaves id at 0; newInstance below is only a static shortcut to this constructor.
     */
    public SubprojectAddendum(String userId, String tbqProjectGUID, int tbqSubProjectId, int type) {
        this.userId = userId;
        this.tbqProjectGUID = tbqProjectGUID;
        this.tbqSubProjectId = tbqSubProjectId;
        this.type = type;
    }

    public static SubprojectAddendum newInstance(String userId, String tbqProjectGUID, int tbqSubProjectId, int type) {
        return new SubprojectAddendum(userId, tbqProjectGUID, tbqSubProjectId, type);
    }

    public Optional<ExtendObject> extendStrToObject() {
        return Optional.ofNullable(extend).map(extend -> JSON.parseObject(extend, ExtendObject.class));
    }

    public void extendObjectToStr(ExtendObject extendObject) {
        this.extend = Optional.ofNullable(extendObject).map(eo -> JSON.toJSONString(eo)).orElse(null);
    }

    public static class ExtendObject {

        /**
         * Version 1 is named here, but version stays 0 on a new object, or on one parsed from JSON
         * that lacks it, until it is set.
         */
        public static final int INIT_VERSION = 1;

        public Map<String, List<Integer>> addendumIds; //补充章节的id   页面的章节id 与 数据库的章节id 的映射

        public Map<String, List<Integer>> addendumTakeDataIds; //补充章节取数的id    页面的章节id 与 数据库的章节id 的映射

        public Map<String, List<Integer>> deleteElementIds; //需要删除的章节id

        public Map<String, List<Integer>> deleteBillItemIds; //  需要删除的清单id

        public List<Integer> historySubProjectIds; //历史子项目的id       例如招标文件 投标文件 之类

        public int version;
    }
}

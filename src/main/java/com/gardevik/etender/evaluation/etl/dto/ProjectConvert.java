/*
 * Fills a `Project_v0` from a `t_project_query` row, then runs two more queries through
 * `PGsqlDataService` to add user info and supplier import times. The project's `extend` JSON is
 * parsed into `ExtendObject` to set version, checksum and summary settings. Each extra result set
 * and its statement are closed in `finally` blocks after reading. Finally a new `dbPath` is
 * assigned from `ObjectId.id()`.
 */
package com.gardevik.etender.evaluation.etl.dto;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.evaluation.etl.PGsqlDataService;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectConvert {

    /**
     * Shape of a subproject's `extend` JSON as far as this converter reads it: a map of user
     * entries.
     */
    private static class UserinfosDTO {
        public Map<String, JsonDBObjects_v0.User_v0> userInfos;
    }

    /**
     * Shape of the project's `extend` JSON; `convert` reads only `tenderVersion`, `softVersion`,
     * `md5`, `sumType` and `areaType`.
     */
    public static class ExtendObject {
        public static final int INIT_VERSION = 1;
        public static final int TYPE_INIT = 0;
        public static final int TYPE_PTE = 1;
        public static final int TYPE_CHANGE = 2;

        public int version;
        public String tenderVersion;
        public String softVersion;
        public String md5;
        public int sumType;
        public int areaType;
        public int type;
        public List<Integer> addendumSubprojectIds;
    }

    /**
     * Mutates and returns the `project` passed in; the result set must already be on a row, whose
     * column 1 is used as the project id for the follow-up queries.
     */
    public static JsonDBObjects_v0.Project_v0 convert(JsonDBObjects_v0.Project_v0 project, ResultSet resultSetProjectInfo, PGsqlDataService pGsqlDataService) throws Exception {
        int queryProjectId = resultSetProjectInfo.getInt(1);

        project.setId(queryProjectId);
        // id
        project.name = resultSetProjectInfo.getString("name");
        // name
        project.logicdelete = resultSetProjectInfo.getBoolean("logicdelete");
        // logicdelete
        project.tbqProjectGUID = resultSetProjectInfo.getString("tbq_project_guid");
        // tbq_project_guid
        project.createTime = resultSetProjectInfo.getString("createtime");
        // createtime

        //UserInfos
        ResultSetDTO resultSetsubProjectExtend = pGsqlDataService.getsubProjectExtendResultSetByProjectId(queryProjectId);
        // `try`/`finally` ensures the subproject result set and statement are closed even when
        // JSON parsing throws.
        try {
            while (resultSetsubProjectExtend.getResultSet().next()) {
                UserinfosDTO user = JSON.parseObject(resultSetsubProjectExtend.getResultSet().getString(1), UserinfosDTO.class);
                if (user != null) {
                    // Each subproject with parseable extend JSON overwrites the previous value, so
                    // the row returned last wins; the query has no `ORDER BY`, so that row is
                    // whatever order the database gives.
                    project.userInfos = user.userInfos;
                }

            }
        } finally {
            // The result set is closed before its statement.
            if (resultSetsubProjectExtend.getResultSet() != null) {
                resultSetsubProjectExtend.getResultSet().close();
            }
            if (resultSetsubProjectExtend.getStatement() != null) {
                resultSetsubProjectExtend.getStatement().close();
            }
        }

        // Extend: TenderVersion, SoftVersion, Md5, SumType, AreaType;
        String extend = resultSetProjectInfo.getString("extend");
        // `md5` from the JSON is stored as `project.guid` below.
        ExtendObject extendObject = JSON.parseObject(extend, ExtendObject.class);
        project.tenderVersion = extendObject.tenderVersion;
        //软件版本
        project.softVersion = extendObject.softVersion;
        //md5
        project.guid = extendObject.md5;
        //汇总方式
        project.sumType = extendObject.sumType;
        //计量项汇总口径
        project.areaType = extendObject.areaType;
        //UserInfoUpdateTimeMap
        ResultSetDTO resultSetSupplierImportDate = pGsqlDataService.getSupplierImportDateByProjectId(queryProjectId);
        // Keyed by email: if the same email was imported into two subprojects, the row returned
        // later replaces the earlier time.
        Map<String, Long> userInfoUpdateTimeMap = new HashMap<>();
        try {
            while (resultSetSupplierImportDate.getResultSet().next()) {
                // Rows whose first column (email) is NULL are skipped.
                if (resultSetSupplierImportDate.getResultSet().getObject(1) != null) {
                    String email = resultSetSupplierImportDate.getResultSet().getString("email");
                    // `getTime()` gives epoch milliseconds of the supplier's `createtime`.
                    Long date = resultSetSupplierImportDate.getResultSet().getTimestamp("createtime").getTime();
                    userInfoUpdateTimeMap.put(email, date);
                }

            }
        } finally {
            if (resultSetSupplierImportDate.getResultSet() != null) {
                resultSetSupplierImportDate.getResultSet().close();
            }
            if (resultSetSupplierImportDate.getStatement() != null) {
                resultSetSupplierImportDate.getStatement().close();
            }
        }

        project.userInfoUpdateTimeMap = userInfoUpdateTimeMap;
        //创建objectId
        project.dbPath = ObjectId.id();
        return project;
    }

}

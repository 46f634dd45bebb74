/*
 * Declares one Spring-managed data access object per versioned JSON DB entity, so each can be
 * injected separately by type. Each nested class only binds its entity type to a generic base and
 * passes the shared `JsonDBService` up through its constructor. User and project use
 * `JsonDBMainDao`; all other entities use `JsonDBDao`.
 */
package com.gardevik.etender.evaluation.etl;

import com.gardevik.etender.evaluation.dao.upgrade.JsonDBDao;
import com.gardevik.etender.evaluation.dao.upgrade.JsonDBMainDao;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v0;

import org.springframework.stereotype.Service;

/**
 * The outer class carries no annotation and only groups the nested DAO beans.
 */
public class PgSql2JsonDBDAO {

    /**
     * Spring builds this bean through its constructor, supplying the `JsonDBService` bean.
     */
    @Service
    static class User_v0Dao extends JsonDBMainDao<JsonDBObjects_v0.User_v0> {
        public User_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Project, like user, sits on `JsonDBMainDao` rather than `JsonDBDao`.
     */
    @Service
    static class Project_v0Dao extends JsonDBMainDao<JsonDBObjects_v0.Project_v0> {
        public Project_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Settings and log entities from here on use the plain `JsonDBDao` base.
     */
    @Service
    static class ShowCont_v0Dao extends JsonDBDao<JsonDBObjects_v0.ShowCont_v0> {
        public ShowCont_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class ShowCol_v0Dao extends JsonDBDao<JsonDBObjects_v0.ShowCol_v0> {
        public ShowCol_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class OrderConfig_v0Dao extends JsonDBDao<JsonDBObjects_v0.OrderConfig_v0> {
        public OrderConfig_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class EvaluationAccuracy_v0Dao extends JsonDBDao<JsonDBObjects_v0.EvaluationAccuracy_v0> {
        public EvaluationAccuracy_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class EvaluationConfig_v0Dao extends JsonDBDao<JsonDBObjects_v0.EvaluationConfig_v0> {
        public EvaluationConfig_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    static class BillItemLog_v0Dao extends JsonDBDao<JsonDBObjects_v0.BillItemLog_v0> {
        public BillItemLog_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Declared `public`, unlike the earlier nested DAOs, so code outside this package can
     * reference it directly.
     */
    @Service
    public static class BillItem_v0Dao extends JsonDBDao<JsonDBObjects_v0.BillItem_v0> {
        public BillItem_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Also `public`; holds the per-user detail rows produced by `UserDetailConvert`.
     */
    @Service
    public static class UserDetailRowData_v0Dao extends JsonDBDao<JsonDBObjects_v0.UserDetailRowData_v0> {
        public UserDetailRowData_v0Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }
}

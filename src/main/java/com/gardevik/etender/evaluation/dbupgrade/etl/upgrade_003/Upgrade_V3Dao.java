/*
 * Declares Spring service beans that give data access to each v3 record type in JsonDBObjects_v3,
 * with one nested class per type. Each class only passes the JsonDBService it is built with to its
 * base class, so every read and write is inherited from JsonDBDao or JsonDBMainDao. Project_v3 and
 * User_v3 use JsonDBMainDao, and the other fourteen use JsonDBDao. In this document the two kinds
 * are called differently. Project_v3Dao.findOne takes a project id. OrderCols_v3Dao.findOne takes
 * no argument and is called right after JsonDBThreadLocal.switchDb has picked the database for the
 * current thread.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003;

import com.gardevik.etender.evaluation.dao.upgrade.JsonDBDao;
import com.gardevik.etender.evaluation.dao.upgrade.JsonDBMainDao;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import org.springframework.stereotype.Service;

public class Upgrade_V3Dao {

    @Service
    public static class BillItem_v3Dao extends JsonDBDao<JsonDBObjects_v3.BillItem_v3> {
        public BillItem_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class EvaluationAccuracy_v3Dao extends JsonDBDao<JsonDBObjects_v3.EvaluationAccuracy_v3> {
        public EvaluationAccuracy_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class BillMark_v3Dao extends JsonDBDao<JsonDBObjects_v3.BillMark_v3> {
        public BillMark_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class OrderConfig_v3Dao extends JsonDBDao<JsonDBObjects_v3.OrderConfig_v3> {
        public OrderConfig_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Built on JsonDBMainDao rather than JsonDBDao. StaticFileHandleV3 looks projects up through
     * this bean by project id to get each project's dbPath.
     */
    @Service
    public static class Project_v3Dao extends JsonDBMainDao<JsonDBObjects_v3.Project_v3> {
        public Project_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class ShowCol_v3Dao extends JsonDBDao<JsonDBObjects_v3.ShowCol_v3> {
        public ShowCol_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class ShowCont_v3Dao extends JsonDBDao<JsonDBObjects_v3.ShowCont_v3> {
        public ShowCont_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Like Project_v3Dao, this extends JsonDBMainDao instead of JsonDBDao.
     */
    @Service
    public static class User_v3Dao extends JsonDBMainDao<JsonDBObjects_v3.User_v3> {
        public User_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class UserDetailRowData_v3Dao extends JsonDBDao<JsonDBObjects_v3.UserDetailRowData_v3> {
        public UserDetailRowData_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class BillItemLog_v3Dao extends JsonDBDao<JsonDBObjects_v3.BillItemLog_v3> {
        public BillItemLog_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class ComparePrices_v3Dao extends JsonDBDao<JsonDBObjects_v3.ComparePrices_v3> {
        public ComparePrices_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class MutiRounds_v3Dao extends JsonDBDao<JsonDBObjects_v3.MutiRounds_v3> {
        public MutiRounds_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Used by MutiRoundColsServiceV3, which switches the thread's JSON database to one project
     * round before each call.
     */
    @Service
    public static class OrderCols_v3Dao extends JsonDBDao<JsonDBObjects_v3.OrderCols_v3> {
        public OrderCols_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class BaseBillRecord_v3Dao extends JsonDBDao<JsonDBObjects_v3.BaseBillRecord_v3> {
        public BaseBillRecord_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    @Service
    public static class UserBillRecord_v3Dao extends JsonDBDao<JsonDBObjects_v3.UserBillRecord_v3> {
        public UserBillRecord_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }

    /**
     * Stores UserInfo_v3 records even though the class name does not repeat that type, so inject
     * it by this class name.
     */
    @Service
    public static class MutiContractorDao_v3Dao extends JsonDBDao<JsonDBObjects_v3.UserInfo_v3> {
        public MutiContractorDao_v3Dao(JsonDBService jsonDBService) {
            super(jsonDBService);
        }
    }
}

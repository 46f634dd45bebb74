/*
 * Declares the version 3 shapes of stored jsondb documents as nested classes, each tagged with
 * @JsonDbUpgradeVersion(version = 3). Most extend an UpgradeBaseObject type and add an @Id key
 * plus their own fields. The rest extend a v0 class, and most of those add nothing, so the v0
 * layout is re-tagged as version 3. Only EvaluationAccuracy_v3 has logic: initFormater turns the
 * inherited per-key scales into number formats and matching zero strings, so it must run after
 * scales is filled and before format or formatZero are read.
 */
package com.gardevik.etender.evaluation.upgradedomain.versions;

import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.dto.MarkCondition;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;
import com.gardevik.etender.evaluation.upgradedomain.UpgradeBaseObject;
import com.google.common.collect.Maps;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class JsonDBObjects_v3 {

    /**
     * String-keyed column layout; colInfos and userColumns are public and also have accessors, so
     * a caller can set them either way and both paths reach the same list.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class OrderCols_v3 extends UpgradeBaseObject.OrderCols {
        @Id
        private String id;
        public List<ColInfo> colInfos;
        public List<ColInfo> userColumns;
        private int orderModel;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getOrderModel() {
            return orderModel;
        }

        public void setOrderModel(int orderModel) {
            this.orderModel = orderModel;
        }

        public List<ColInfo> getColInfos() {
            return colInfos;
        }

        public void setColInfos(List<ColInfo> colInfos) {
            this.colInfos = colInfos;
        }

        public List<ColInfo> getUserColumns() {
            return userColumns;
        }

        public void setUserColumns(List<ColInfo> userColumns) {
            this.userColumns = userColumns;
        }

    }
    public static class ColInfo {
        public boolean show;

        public String userId;

        public String colName;

        public String userName;

        public String index;

        public String indexShowName;

        public String name;

        /**
         * A double, so it defaults to 0.0 rather than null when absent.
         */
        public double sumary;

        public String rank;

        public String companyName;

        public String phone;

        public int mutiRoundId;

    }

    /**
     * Unlike the string-keyed classes here, this record is keyed by a primitive int, which is 0
     * until setId is called.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class BaseBillRecord_v3 extends UpgradeBaseObject.BaseBillRecord {
        @Id
        private int id;
        private String record;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getRecord() {
            return record;
        }

        public void setRecord(String record) {
            this.record = record;
        }
    }


    /**
     * Keyed by its own String id; rowId and userId are separate plain fields, so the key does not
     * combine them.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class UserBillRecord_v3 extends UpgradeBaseObject.UserBillRecord {
        @Id
        private String id;
        private String rowId;
        private String userId;
        private String record;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getRowId() {
            return rowId;
        }

        public void setRowId(String rowId) {
            this.rowId = rowId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getRecord() {
            return record;
        }

        public void setRecord(String record) {
            this.record = record;
        }
    }

    /**
     * Holds one boolean flag under a String key; the flag is false until set.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class ComparePrices_v3 extends UpgradeBaseObject.ComparePrices{
        @Id
        private String id;
        private boolean comparePricesStatus;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isComparePricesStatus() {
            return comparePricesStatus;
        }

        public void setComparePricesStatus(boolean comparePricesStatus) {
            this.comparePricesStatus = comparePricesStatus;
        }
    }

    @JsonDbUpgradeVersion(version = 3)
    public static class UserInfo_v3 extends UpgradeBaseObject.UserInfo {
        @Id
        private String email;  //邮箱
        private String userId;
        private String name;  //联系人
        private String company;    //公司名称
        private String tel;  //联系电话
        private String contactInfo;  //地址
        /**
         * A Boolean wrapper, so it reads null until set, unlike the primitive fields; unboxing a
         * null result of getLogicDelete throws NullPointerException.
         */
        private Boolean logicDelete;
        private int mutiRoundId;
        private String updateTime;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getTel() {
            return tel;
        }

        public void setTel(String tel) {
            this.tel = tel;
        }

        public String getContactInfo() {
            return contactInfo;
        }

        public void setContactInfo(String contactInfo) {
            this.contactInfo = contactInfo;
        }

        public Boolean getLogicDelete() {
            return logicDelete;
        }

        public void setLogicDelete(Boolean logicDelete) {
            this.logicDelete = logicDelete;
        }

        public int getMutiRoundId() {
            return mutiRoundId;
        }

        public void setMutiRoundId(int mutiRoundId) {
            this.mutiRoundId = mutiRoundId;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }
    }


    /**
     * Keyed by an int id; logicdelete starts as false, but the Boolean setter still accepts null.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class MutiRounds_v3 extends UpgradeBaseObject.MutiRounds {
        @Id
        private int id;
        private String name;
        private String createTime;
        /**
         * The initializer makes a fresh object report false rather than null.
         */
        private Boolean logicdelete = false;
        private int orderId;
        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getOrderId() {
            return orderId;
        }

        public void setOrderId(int orderId) {
            this.orderId = orderId;
        }

        public Boolean getLogicdelete() {
            return logicdelete;
        }

        public void setLogicdelete(Boolean logicdelete) {
            this.logicdelete = logicdelete;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }
    }

    @JsonDbUpgradeVersion(version = 3)
    public static class BillMark_v3 extends UpgradeBaseObject.BillMark {
        /**
         * 默认的id
         */
        public static final String DEFAULT_ID = "BillMark";

        /**
         * ID
         */
        @Id
        private String id;

        /**
         * 临时算法的配置
         */
        @Deprecated
        public Map<String, String> lowConfig;

        /**
         * 临时算法的配置
         */
        @Deprecated
        public Map<String, String> highConfig;

        /**
         * 基准评标信息
         */
        public Map<String, String> benchmarkInfo;

        /**
         * 此属性不再使用
         */
        @Deprecated
        public Map<String, Map<String, String>> markData;

        /**
         * Three map levels keyed by strings, with string values at the innermost level.
         */
        public Map<String, Map<String, Map<String, String>>> markingData;

        private String markPath;
        public List<MarkCondition> markConditions;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMarkPath() {
            return markPath;
        }

        public void setMarkPath(String markPath) {
            this.markPath = markPath;
        }

        /**
         * Defaults to false and is changed only through setNeedInit.
         */
        private boolean needInit = false;

        public boolean isNeedInit() {
            return needInit;
        }

        public void setNeedInit(boolean needInit) {
            this.needInit = needInit;
        }

        /**
         * Every new instance starts with the fixed id "BillMark". All instances therefore share
         * one key until setId is called.
         */
        public BillMark_v3() {
            this.id = DEFAULT_ID;
        }

    }

    @JsonDbUpgradeVersion(version = 3)
    public static class Project_v3 extends UpgradeBaseObject.Project {
        /**
         * ID
         */
        @Id
        public int id;
        /**
         * 文件路径
         */
        @Secret
        public String dbPath;
        /**
         * 项目名称
         */
        @Secret
        public String name;
        /**
         * 逻辑删除，true:删除
         */
        @Secret
        public boolean logicdelete;
        /**
         * 招标版本
         */
        @Secret
        public String tenderVersion;
        /**
         * 软件版本
         */
        @Secret
        public String softVersion;
        /**
         * guid 串
         */
        @Secret
        public String guid;

        /**
         * tender userGUID
         */
        @Secret
        public String usergid;

        /**
         * 创建日期
         */
        @Secret
        public String createTime;


        /**
         * 总价类型
         */
        @Secret
        public int sumType;

        /**
         * 面积类型
         */
        @Secret
        public int areaType;
        /**
         * 关联清標一体化的projectGUID
         */
        public String tbqProjectGUID;

        /**
         * 投标人信息
         */
        public Map<String, User_v3> userInfos;
        /**
         * Maps a String key to a Long; the code shown does not tie these keys to those of
         * userInfos.
         */
        public Map<String, Long> userInfoUpdateTimeMap;


        public String pteInfo;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getDbPath() {
            return dbPath;
        }

        public void setDbPath(String dbPath) {
            this.dbPath = dbPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isLogicdelete() {
            return logicdelete;
        }

        public void setLogicdelete(boolean logicdelete) {
            this.logicdelete = logicdelete;
        }

        public String getTenderVersion() {
            return tenderVersion;
        }

        public void setTenderVersion(String tenderVersion) {
            this.tenderVersion = tenderVersion;
        }

        public String getSoftVersion() {
            return softVersion;
        }

        public void setSoftVersion(String softVersion) {
            this.softVersion = softVersion;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getUsergid() {
            return usergid;
        }

        public void setUsergid(String usergid) {
            this.usergid = usergid;
        }

        public String getCreateTime() {
            return createTime;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public int getSumType() {
            return sumType;
        }

        public void setSumType(int sumType) {
            this.sumType = sumType;
        }

        public int getAreaType() {
            return areaType;
        }

        public void setAreaType(int areaType) {
            this.areaType = areaType;
        }

        public String getTbqProjectGUID() {
            return tbqProjectGUID;
        }

        public void setTbqProjectGUID(String tbqProjectGUID) {
            this.tbqProjectGUID = tbqProjectGUID;
        }

        public Map<String, User_v3> getUserInfos() {
            return userInfos;
        }

        public void setUserInfos(Map<String, User_v3> userInfos) {
            this.userInfos = userInfos;
        }

        public Map<String, Long> getUserInfoUpdateTimeMap() {
            return userInfoUpdateTimeMap;
        }

        public void setUserInfoUpdateTimeMap(Map<String, Long> userInfoUpdateTimeMap) {
            this.userInfoUpdateTimeMap = userInfoUpdateTimeMap;
        }

        public String getPteInfo() {
            return pteInfo;
        }

        public void setPteInfo(String pteInfo) {
            this.pteInfo = pteInfo;
        }
    }

    /**
     * Adds no members, so it keeps every field and method of BillItem_v0 and only re-tags it as
     * version 3.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class BillItem_v3 extends JsonDBObjects_v0.BillItem_v0 {

    }

    @JsonDbUpgradeVersion(version = 3)
    public static class OrderConfig_v3 extends JsonDBObjects_v0.OrderConfig_v0 {

    }

    /**
     * User_v3 is the value type of Project_v3.userInfos, so that map holds the unchanged User_v0
     * layout.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class User_v3 extends JsonDBObjects_v0.User_v0 {

    }

    @JsonDbUpgradeVersion(version = 3)
    public static class UserDetailRowData_v3 extends JsonDBObjects_v0.UserDetailRowData_v0 {

    }

    @JsonDbUpgradeVersion(version = 3)
    public static class ShowCol_v3 extends JsonDBObjects_v0.ShowCol_v0 {


    }


    @JsonDbUpgradeVersion(version = 3)
    public static class ShowCont_v3 extends JsonDBObjects_v0.ShowCont_v0 {

    }

    @JsonDbUpgradeVersion(version = 3)
    public static class BillItemLog_v3 extends JsonDBObjects_v0.BillItemLog_v0 {

    }

    /**
     * Inherits scales, format and formatZero from EvaluationAccuracy_v0 and adds only
     * initFormater.
     */
    @JsonDbUpgradeVersion(version = 3)
    public static class EvaluationAccuracy_v3 extends JsonDBObjects_v0.EvaluationAccuracy_v0 {
        /**
         * Builds one DecimalFormat and one zero string per scales entry. If scales is null or
         * empty, nothing runs and the existing format and formatZero stay as they were. Otherwise
         * both maps are replaced by new maps, and keys from earlier runs are dropped.
         */
        public void initFormater() {
            if (scales != null && scales.size() > 0) {
                format = Maps.newHashMap();
                formatZero = Maps.newHashMap();
                for (Map.Entry<String, Integer> en : scales.entrySet()) {
                    // The Integer value is unboxed here, so a null scale throws
                    // NullPointerException.
                    if (en.getValue() > 0) {
                        String fs = "0.";
                        String fz = "0.";
                        // Appends one "0" per decimal place: a scale of 2 yields "0.00", so
                        // DecimalFormat("0.00") formats 3.14159 as "3.14" and formatZero gets
                        // "0.00".
                        for (int i = 0; i < en.getValue(); i++) {
                            fs += "0";
                            fz += "0";
                        }
                        format.put(en.getKey(), new DecimalFormat(fs));
                        formatZero.put(en.getKey(), fz);
                    } else {
                        // A scale of 0 gives the pattern "0", which formats 2.7 as "3" under
                        // DecimalFormat's default HALF_EVEN rounding. Negative scales match
                        // neither branch, so their keys get no entry in either map.
                        if (en.getValue() == 0) {
                            String fs = "0";
                            String fz = "0";
                            format.put(en.getKey(), new DecimalFormat(fs));
                            formatZero.put(en.getKey(), fz);
                        }
                    }
                }
            }
        }
    }
}

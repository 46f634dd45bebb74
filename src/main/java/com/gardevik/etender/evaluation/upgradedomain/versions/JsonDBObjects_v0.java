/*
 * Declares the version 0 record shapes of the evaluation JSON database. Each stored type is a
 * static nested class tagged @JsonDbUpgradeVersion(version = 0) that extends its UpgradeBaseObject
 * counterpart and has an @Id key field for jsondb, and fields tagged @Secret are the ones jsondb
 * treats as secret values. Bill items and per-user row data embed lists of Itembreakdown, the one
 * class here with real logic: it builds itself from a fastjson JSONObject, formats its expressions
 * through an accuracy tool and copies itself. Project_v0 nests whole User_v0 records in a map, and
 * EvaluationConfig_v0 is the root that the v1 and v2 config classes extend.
 */
package com.gardevik.etender.evaluation.upgradedomain.versions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import io.jsondb.annotation.Id;
import io.jsondb.annotation.Secret;
import com.gardevik.etender.common.util.DataUtil;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service.EvaluationAccuracyServiceV3;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;
import com.gardevik.etender.evaluation.upgradedomain.UpgradeBaseObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * Needed because getValueOfRoundingModes returns BigDecimal.ROUND_HALF_UP, a JDK constant
 * deprecated in favour of the RoundingMode enum.
 */
@SuppressWarnings("deprecation")
public class JsonDBObjects_v0 {
    
    /**
     * User record keyed by userid. Its logicdelete is a boxed Boolean, so a stored user without
     * that key leaves it null rather than false, unlike the primitive flag in Project_v0.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class User_v0 extends UpgradeBaseObject.User {
        @Id
        public String userid;
        public String email;
        public String name;
        public String company;
        public String tel;
        public String contactinfo;
        public Boolean logicdelete;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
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

        public String getContactinfo() {
            return contactinfo;
        }

        public void setContactinfo(String contactinfo) {
            this.contactinfo = contactinfo;
        }

        public Boolean getLogicdelete() {
            return logicdelete;
        }

        public void setLogicdelete(Boolean logicdelete) {
            this.logicdelete = logicdelete;
        }
    }

    /**
     * Per-user values for one row, linked to a bill item through billitemId and to a user through
     * userId. The adjusted rate, the amount, their expressions and both remarks are kept as secret
     * strings rather than numbers, and the row carries its own Itembreakdown list.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class UserDetailRowData_v0 extends UpgradeBaseObject.UserDetailRowData {
        @Id
        public String id;
        public String rowId;
        public String userId;
        @Secret
        public String adjustnetrate;
        @Secret
        public String adjustnetrateexp;
        @Secret
        public String adjustnetamount;
        @Secret
        public String adjustnetamountexp;
        @Secret
        public String remark;
        @Secret
        public String adjustremark;
        public List<Itembreakdown> itembreakdown;
        /**
         * Primitive int, so a document that lacks this key leaves it at 0 rather than null.
         */
        public int billitemId;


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

        public String getAdjustnetrate() {
            return adjustnetrate;
        }

        public void setAdjustnetrate(String adjustnetrate) {
            this.adjustnetrate = adjustnetrate;
        }

        public String getAdjustnetrateexp() {
            return adjustnetrateexp;
        }

        public void setAdjustnetrateexp(String adjustnetrateexp) {
            this.adjustnetrateexp = adjustnetrateexp;
        }

        public String getAdjustnetamount() {
            return adjustnetamount;
        }

        public void setAdjustnetamount(String adjustnetamount) {
            this.adjustnetamount = adjustnetamount;
        }

        public String getAdjustnetamountexp() {
            return adjustnetamountexp;
        }

        public void setAdjustnetamountexp(String adjustnetamountexp) {
            this.adjustnetamountexp = adjustnetamountexp;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getAdjustremark() {
            return adjustremark;
        }

        public void setAdjustremark(String adjustremark) {
            this.adjustremark = adjustremark;
        }

        public List<Itembreakdown> getItembreakdown() {
            return itembreakdown;
        }

        public void setItembreakdown(List<Itembreakdown> itembreakdown) {
            this.itembreakdown = itembreakdown;
        }

        public int getBillitemId() {
            return billitemId;
        }

        public void setBillitemId(int billitemId) {
            this.billitemId = billitemId;
        }
    }

    /**
     * Bill item keyed by the integer billitemid. It holds the original and adjusted rate and
     * amount as secret strings, two further bill item ids, ordering data and its own Itembreakdown
     * list.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class BillItem_v0 extends UpgradeBaseObject.BillItem {
        @Id
        public int billitemid;
        public int tbqbillitemid;
        public int tbqpbillitemid;
        @Secret
        public String unit;
        /**
         * The Byte wrappers for type and pricetype let these stay null when absent, while itemType
         * below is a primitive int and defaults to 0.
         */
        public Byte type;
        @Secret
        public String netrate;
        @Secret
        public String netrateexp;
        //	调整后价格——配置
        @Secret
        public String adjustnetrate;
        @Secret
        public String adjustnetrateexp;
        //	数量*合同价
        @Secret
        public String netamount;
        //	数量*配置价
        @Secret
        public String adjustnetamount;
        /**
         * Quantity is a string like the prices, so any arithmetic on it needs parsing first.
         */
        @Secret
        public String qty;
        public Byte pricetype;
        @Secret
        public String description;
        @Secret
        // 调整后描述
        public String adjustremark;
        public int itemType;
        @Secret
        public String trade;
        @Secret
        public String elementcode;
        //	数量或者单价改变标志
        public boolean changeflag;
        // 备注
        @Secret
        public String remark;

        public int orderindex;
        public List<Itembreakdown> itembreakdown;

        public int getBillitemid() {
            return billitemid;
        }

        public void setBillitemid(int billitemid) {
            this.billitemid = billitemid;
        }

        public int getTbqbillitemid() {
            return tbqbillitemid;
        }

        public void setTbqbillitemid(int tbqbillitemid) {
            this.tbqbillitemid = tbqbillitemid;
        }

        public int getTbqpbillitemid() {
            return tbqpbillitemid;
        }

        public void setTbqpbillitemid(int tbqpbillitemid) {
            this.tbqpbillitemid = tbqpbillitemid;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public Byte getType() {
            return type;
        }

        public void setType(Byte type) {
            this.type = type;
        }

        public String getNetrate() {
            return netrate;
        }

        public void setNetrate(String netrate) {
            this.netrate = netrate;
        }

        public String getNetrateexp() {
            return netrateexp;
        }

        public void setNetrateexp(String netrateexp) {
            this.netrateexp = netrateexp;
        }

        public String getAdjustnetrate() {
            return adjustnetrate;
        }

        public void setAdjustnetrate(String adjustnetrate) {
            this.adjustnetrate = adjustnetrate;
        }

        public String getAdjustnetrateexp() {
            return adjustnetrateexp;
        }

        public void setAdjustnetrateexp(String adjustnetrateexp) {
            this.adjustnetrateexp = adjustnetrateexp;
        }

        public String getNetamount() {
            return netamount;
        }

        public void setNetamount(String netamount) {
            this.netamount = netamount;
        }

        public String getAdjustnetamount() {
            return adjustnetamount;
        }

        public void setAdjustnetamount(String adjustnetamount) {
            this.adjustnetamount = adjustnetamount;
        }

        public String getQty() {
            return qty;
        }

        public void setQty(String qty) {
            this.qty = qty;
        }

        public Byte getPricetype() {
            return pricetype;
        }

        public void setPricetype(Byte pricetype) {
            this.pricetype = pricetype;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getAdjustremark() {
            return adjustremark;
        }

        public void setAdjustremark(String adjustremark) {
            this.adjustremark = adjustremark;
        }

        public int getItemType() {
            return itemType;
        }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        public String getTrade() {
            return trade;
        }

        public void setTrade(String trade) {
            this.trade = trade;
        }

        public String getElementcode() {
            return elementcode;
        }

        public void setElementcode(String elementcode) {
            this.elementcode = elementcode;
        }

        public boolean isChangeflag() {
            return changeflag;
        }

        public void setChangeflag(boolean changeflag) {
            this.changeflag = changeflag;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public int getOrderindex() {
            return orderindex;
        }

        public void setOrderindex(int orderindex) {
            this.orderindex = orderindex;
        }

        public List<Itembreakdown> getItembreakdown() {
            return itembreakdown;
        }

        public void setItembreakdown(List<Itembreakdown> itembreakdown) {
            this.itembreakdown = itembreakdown;
        }
    }

    /**
     * Log entry for a bill item. Unlike the other classes here, its fields are private, so a
     * getter-and-setter based JSON mapper sees them only through the accessor pairs below.
     * Removing one of those accessors would drop that field from what is read or written.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class BillItemLog_v0 extends UpgradeBaseObject.BillItemLog {
        @Id
        private int id;
        private int billitemId;
        @Secret
        private String detailJson;
        /**
         * The boolean properties use is-prefixed getters, so the property names a bean mapper
         * derives stay delete and edit.
         */
        private boolean delete;
        private boolean edit;
        private int source;
        private int orderIndex;
        private int pageId;
        private String sourceFrom;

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

        public String getDetailJson() {
            return detailJson;
        }

        public void setDetailJson(String detailJson) {
            this.detailJson = detailJson;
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
    }

    /**
     * Version 0 evaluation configuration keyed by id. It holds benchmark, high and low settings as
     * flat string maps, a mark path, and markData as a two-level string map, and
     * EvaluationConfig_v1 and EvaluationConfig_v2 build on this class by inheritance.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class EvaluationConfig_v0 extends UpgradeBaseObject.EvaluationConfig {
        @Id
        public String id;
        public Map<String, String> benchmarkInfo;
        public Map<String, String> highConfig;
        public Map<String, String> lowConfig;
        public String markPath;
        public Map<String, Map<String, String>> markData;
        /**
         * Set to false explicitly, though a primitive boolean already defaults to false, so a
         * document without needInit loads as false.
         */
        public boolean needInit = false;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Map<String, String> getBenchmarkInfo() {
            return benchmarkInfo;
        }

        public void setBenchmarkInfo(Map<String, String> benchmarkInfo) {
            this.benchmarkInfo = benchmarkInfo;
        }

        public Map<String, String> getHighConfig() {
            return highConfig;
        }

        public void setHighConfig(Map<String, String> highConfig) {
            this.highConfig = highConfig;
        }

        public Map<String, String> getLowConfig() {
            return lowConfig;
        }

        public void setLowConfig(Map<String, String> lowConfig) {
            this.lowConfig = lowConfig;
        }

        public String getMarkPath() {
            return markPath;
        }

        public void setMarkPath(String markPath) {
            this.markPath = markPath;
        }

        public Map<String, Map<String, String>> getMarkData() {
            return markData;
        }

        public void setMarkData(Map<String, Map<String, String>> markData) {
            this.markData = markData;
        }

        public boolean isNeedInit() {
            return needInit;
        }

        public void setNeedInit(boolean needInit) {
            this.needInit = needInit;
        }
    }

    /**
     * Order configuration for one project, keyed by id, holding the user column list, an integer
     * model and the integer project id. Both ints default to 0 when missing.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class OrderConfig_v0 extends UpgradeBaseObject.OrderConfig {
        @Id
        public String id;
        public List<UserColName> userColumns;// 用户列配置
        public int orderModel;
        public int projectId;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<UserColName> getUserColumns() {
            return userColumns;
        }

        public void setUserColumns(List<UserColName> userColumns) {
            this.userColumns = userColumns;
        }

        public int getOrderModel() {
            return orderModel;
        }

        public void setOrderModel(int orderModel) {
            this.orderModel = orderModel;
        }

        public int getProjectId() {
            return projectId;
        }

        public void setProjectId(int projectId) {
            this.projectId = projectId;
        }
    }

    @JsonDbUpgradeVersion(version = 0)
    public static class Project_v0 extends UpgradeBaseObject.Project {
        @Id
        public int id;
        @Secret
        public String dbPath;
        @Secret
        public String name;
        @Secret
        public boolean logicdelete;
        @Secret
        public String tenderVersion;
        @Secret
        public String softVersion;
        @Secret
        public String guid;
        @Secret
        public String usergid;
        @Secret
        public String createTime;
        @Secret
        public int sumType;
        @Secret
        public int areaType;
        public String tbqProjectGUID;
        public Map<String, User_v0> userInfos;
        public Map<String, Long> userInfoUpdateTimeMap;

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

        public Map<String, User_v0> getUserInfos() {
            return userInfos;
        }

        public void setUserInfos(Map<String, User_v0> userInfos) {
            this.userInfos = userInfos;
        }

        public Map<String, Long> getUserInfoUpdateTimeMap() {
            return userInfoUpdateTimeMap;
        }

        public void setUserInfoUpdateTimeMap(Map<String, Long> userInfoUpdateTimeMap) {
            this.userInfoUpdateTimeMap = userInfoUpdateTimeMap;
        }
    }

    /**
     * Rounding settings per value category, whose keys are listed in the comments on the fields
     * below. Scales are read from the stored map, but rounding is fixed, because
     * getValueOfRoundingModes ignores both its key and roundingModes.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class EvaluationAccuracy_v0 extends UpgradeBaseObject.EvaluationAccuracy {
        @Id
        public String id;
        public Map<String, Integer> roundingModes; // Map<类型(MarkupRate(清单单价)/ItemTotal(清单项合价)/UserTotal(用户项合价)), 舍入模式(4,0,2)>
        public Map<String, Integer> scales; // Map<类型(MarkupRate(清单单价)/ItemTotal(清单项合价)/UserTotal(用户项合价)), 保留小数位数(>=0)>
        /**
         * format and formatZero are protected and have no setters here, so only subclasses or
         * classes in this package can fill them. Until then, getFormater returns null.
         */
        protected Map<String, DecimalFormat> format;// Map<类型(MarkupRate(清单单价)/ItemTotal(清单项合价)/UserTotal(用户项合价)),格式化类>
        protected Map<String, String> formatZero;// Map<类型(MarkupRate(清单单价)/ItemTotal(清单项合价)/UserTotal(用户项合价)),格式化字符串>

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Map<String, Integer> getRoundingModes() {
            return roundingModes;
        }

        public void setRoundingModes(Map<String, Integer> roundingModes) {
            this.roundingModes = roundingModes;
        }

        public Map<String, Integer> getScales() {
            return scales;
        }

        public void setScales(Map<String, Integer> scales) {
            this.scales = scales;
        }

        /**
         * Returns null both when format was never set and when key has no entry, so callers must
         * check the result before formatting with it.
         */
        public DecimalFormat getFormater(String key) {
            if (format != null)
                return format.get(key);
            return null;
        }

        /**
         * Falls back to -1 when scales is null or lacks key. For scales {ItemTotal: 2},
         * getValueOfScales("ItemTotal") gives 2 and getValueOfScales("UserTotal") gives -1, so a
         * negative result means no scale is configured.
         */
        public int getValueOfScales(String key) {
            if (scales != null && scales.containsKey(key))
                return scales.get(key);
            return -1;
        }

        /**
         * Always returns BigDecimal.ROUND_HALF_UP, whatever key is passed and whatever
         * roundingModes holds, so a stored rounding mode has no effect through this method.
         */
        public int getValueOfRoundingModes(String key) {
            return BigDecimal.ROUND_HALF_UP;
        }

    }

    /**
     * Column visibility settings keyed by id, with one EvaluationShowColInfo per user column.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class ShowCol_v0 extends UpgradeBaseObject.ShowCol {
        @Id
        public String id;
        public List<EvaluationShowColInfo> showcolInfos;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<EvaluationShowColInfo> getShowcolInfos() {
            return showcolInfos;
        }

        public void setShowcolInfos(List<EvaluationShowColInfo> showcolInfos) {
            this.showcolInfos = showcolInfos;
        }
    }

    public static class EvaluationShowColInfo {
        public boolean show;
        public String userId;
        public String colName;
        public String userName;
    }

    /**
     * Same shape as EvaluationShowColInfo without the column name, and embedded in ShowCont_v0 in
     * the same way.
     */
    public static class EvaluationShowContInfo {
        public boolean show;
        public String userId;
        public String userName;
    }

    /**
     * Content visibility settings keyed by id, with one EvaluationShowContInfo per user.
     */
    @JsonDbUpgradeVersion(version = 0)
    public static class ShowCont_v0 extends UpgradeBaseObject.ShowCont {
        @Id
        public String id;
        public List<EvaluationShowContInfo> contInfos;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<EvaluationShowContInfo> getContInfos() {
            return contInfos;
        }

        public void setContInfos(List<EvaluationShowContInfo> contInfos) {
            this.contInfos = contInfos;
        }
    }

    /**
     * Public-field holder embedded in OrderConfig_v0. sumary is a primitive double, so it reads as
     * 0.0 when missing, while rank is kept as a string.
     */
    public static class UserColName {
        public String index;
        public String indexShowName; // 仅评标结果排名的用户列名
        public String name; // 导出时为包含报价的显示名称，其他地方为不包含报价的显示名称
        public String userId;
        public double sumary;
        public String rank; // 评标结果排名用户列的排名
        public String companyName; // 企业名称
        public String userName; // 操作人姓名
        public String phone;
    }

    /**
     * One line of a breakdown template. The Integer fields stay null when their source key is
     * missing. percentageExpr and rateExpr hold either a plain number or an expression string.
     */
    public static class Itembreakdown {
        //	模板ItemID
        public Integer itemID;
        //	模板ItemType
        public Integer itemType;
        //	模板名称
        public String item;
        //	描述
        public String description;

        public String percentageExpr;
        //	单位
        public String unit;
        public String hideColumns;
        //	使用单位
        public String applyUnit;
        //	计算方式
        public Integer rateType;
        //	费率
        public String rateExpr;
        //	显示用单价
        public String rate;
        public String rateexprparams;

        /**
         * Needed because declaring the JSONObject constructor removes the implicit one Java would
         * add. copyOne calls it, and it gives JSON.parseArray in formateBrakDownValue a
         * no-argument way to build instances.
         */
        public Itembreakdown() {
        }

        /**
         * Builds a line from a fastjson JSONObject whose keys are lower case. A header line copies
         * percentageexpr and rateexpr as they are and leaves rate and rateexprparams null. Other
         * lines prefer a numeric plain value over the expression and fall back to an empty string,
         * never null, for both.
         */
        public Itembreakdown(JSONObject itembreakdown, boolean isHeader) {
            itemID = itembreakdown.getInteger("itemid");
            itemType = itembreakdown.getInteger("itemtype");
            item = itembreakdown.getString("item");
            description = itembreakdown.getString("description");
            if (isHeader) {
                percentageExpr = itembreakdown.getString("percentageexpr");
                rateExpr = itembreakdown.getString("rateexpr");
            } else {
                // percentage wins only when it is non-empty and DataUtil.isNumeric accepts it,
                // then percentageexpr if non-empty, else "". With percentage "" and percentageexpr
                // "a*b" the result is "a*b". With both keys missing the result is "", because
                // Spring's StringUtils.isEmpty treats null as empty.
                if (!StringUtils.isEmpty(itembreakdown.getString("percentage")) && DataUtil.isNumeric(itembreakdown.getString("percentage"))) {
                    percentageExpr = itembreakdown.getString("percentage");
                } else if (!StringUtils.isEmpty(itembreakdown.getString("percentageexpr"))) {
                    percentageExpr = itembreakdown.getString("percentageexpr");
                } else {
                    percentageExpr = "";
                }

                // A numeric rate fills both rateExpr and rate. When the expression or empty path
                // is taken, rate stays null unless the ratetype check below sets it.
                if (!StringUtils.isEmpty(itembreakdown.getString("rate")) && DataUtil.isNumeric(itembreakdown.getString("rate"))) {
                    rateExpr = itembreakdown.getString("rate");
                    rate = itembreakdown.getString("rate");
                } else if (!StringUtils.isEmpty(itembreakdown.getString("rateexpr"))) {
                    rateExpr = itembreakdown.getString("rateexpr");
                } else {
                    rateExpr = "";
                }
                // For a ratetype whose string form is "4", rate takes rateExpr even when that is
                // an expression or "". This step must follow the rate block so that it sees the
                // final rateExpr.
                if ("4".equals(itembreakdown.getString("ratetype")))
                    rate = rateExpr;

                // Left null, not "", when the key is missing or empty.
                if (!StringUtils.isEmpty(itembreakdown.getString("rateexprparams"))) {
                    rateexprparams = itembreakdown.getString("rateexprparams");
                }
            }
            // These are read for both header and non-header lines. rateType is read again as an
            // Integer, so it is null when ratetype is missing.
            unit = itembreakdown.getString("unit");
            hideColumns = itembreakdown.getString("hidecolumns");
            applyUnit = itembreakdown.getString("applyunit");
            rateType = itembreakdown.getInteger("ratetype");
        }

        /**
         * Formats rateExpr and percentageExpr with the MARKUPRATE setting of the accuracy tool for
         * every element except index 0, and lists with fewer than two elements skip the loop. For
         * a list of three, elements 1 and 2 are formatted and element 0 keeps its text. The
         * argument's elements are changed in place before the list is returned.
         */
        public static List<Itembreakdown> formateBrakDownValue(List<Itembreakdown> itembreakdown, EvaluationAccuracyServiceV3.AccuracyTool accuracy) {
            Itembreakdown b;
            if (itembreakdown != null && itembreakdown.size() > 1) {
                for (int i = 1; i < itembreakdown.size(); i++) {
                    b = itembreakdown.get(i);
                    b.rateExpr = accuracy.formatNumber(b.rateExpr, "MARKUPRATE");
                    b.percentageExpr = accuracy.formatNumber(b.percentageExpr, "MARKUPRATE");
                }
            }
            // Serialising and parsing back gives the caller a list of new Itembreakdown objects
            // that share no references with the argument list.
            return JSON.parseArray(JSON.toJSONString(itembreakdown), Itembreakdown.class);
        }

        /**
         * Copies every field but blanks percentageExpr and rateExpr when isFullCopy is false and
         * size is non-zero. copyOne(0, false) and copyOne(3, true) keep both, while copyOne(3,
         * false) sets both to "". rate, rateType and rateexprparams are always copied, so a
         * blanked copy still carries the old rate.
         */
        public Itembreakdown copyOne(int size, boolean isFullCopy) {
            Itembreakdown copy = new Itembreakdown();
            copy.itemID = itemID;
            copy.itemType = itemType;
            copy.item = item;
            copy.description = description;
            if (!isFullCopy && size != 0) {
                copy.percentageExpr = "";
                copy.rateExpr = "";
            } else {
                copy.percentageExpr = percentageExpr;
                copy.rateExpr = rateExpr;
            }
            copy.rate = rate;
            copy.unit = unit;
            copy.hideColumns = hideColumns;
            copy.applyUnit = applyUnit;
            copy.rateType = rateType;
            copy.rateexprparams = rateexprparams;
            return copy;
        }
    }

    /**
     * Public-field holder pairing an int named hashCode with an Itembreakdown list. The field does
     * not override Object.hashCode().
     */
    public static class ItembreakdownList {
        public int hashCode;
        public List<Itembreakdown> itembreakdown;
    }
}

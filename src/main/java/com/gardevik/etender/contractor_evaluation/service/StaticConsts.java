/*
 * Holds the shared string keys that name fields of bill-item and evaluation data, so that service
 * code reads and writes the same field names.
 */
package com.gardevik.etender.contractor_evaluation.service;

public class StaticConsts {
    /**
     * Each value is a literal key. Changing one changes the key used by all code that refers to
     * the constant.
     */
    public static final String ADOPTED = "adopted";
    //普通计价，调整后综合单价
    public static final String ADJUSTNETRATE = "adjustnetrate";
    //计价方式为“清单组价”，前端的字段为：adjustnetrate_exp
    public static final String ADJUSTNETRATEEXP = "adjustnetrateexp";
    //普通计价，调整后综合合价
    public static final String ADJUSTNETAMOUNT = "adjustnetamount";
    public static final String REMARK = "remark";
    public static final String DESCRIPTION = "description";
    public static final String CHILD_IS_RATE = "childIsRate";
    /**
     * This value starts with a capital letter, unlike most keys here, so it must be matched
     * exactly as written.
     */
    public static final String IS_ADDENDUM = "IsAddendum";
    public static final String IS_MAY_ADDENDUM = "IsMayAddendum";
    public static final String PRICETYPE = "pricetype";//计价方式
    public static final String CHANGE_REMARK = "changeRemark";
    public static final String QUOTED = "quoted"; //该字段用于控制不同子项能否比较的标识，如果此字段值相同说明这些子项之间可以比较，反之，则不能比较。
}

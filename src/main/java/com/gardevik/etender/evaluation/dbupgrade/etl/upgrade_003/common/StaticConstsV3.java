/*
 * String keys that the v3 upgrade code uses for bill JSON fields such as serial number,
 * description, quantity, amount, markup and expand columns. Every value is lower-case except
 * QTYEXPAND.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.common;

public class StaticConstsV3 {

    public static final String SN = "sn";
    public static final String DESCRIPTION = "description";
    public static final String EXPANDCOLUMNID = "expandcolumnid";
    public static final String EXPANDCOLUMNS = "expandcolumns";
    public static final String BILLITEMID = "billitemid";
    public static final String BILLITEMPID = "billitempid";
    public static final String REMARK = "remark";
    public static final String UNIT = "unit";
    public static final String LINKPAGE = "linkpage";
    public static final String QTY = "qty";
    public static final String AMOUNT = "amount";
    public static final String ITEMBREAKDOWN = "itembreakdown";
    public static final String MARKUPRATE = "markuprate";
    public static final String FLAG = "flag";
    public static final String VALUE = "value";
    public static final String HEADER = "header";
    public static final String CONTENT = "content";
    public static final String VERSION = "version";
    /**
     * The key text differs from the constant name; match on the value "tbqcversion" when reading
     * data.
     */
    public static final String SOFTVERSION = "tbqcversion";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String USER = "user";
    public static final String ID = "id";
    /**
     * BillID and BILLID both hold "billid", so either constant names the same field.
     */
    public static final String BillID = "billid";

    public static final String FLOATFORMAT = "floatformat";

    /**
     * The only mixed-case value here, "QtyExpand"; keep that case when matching this key.
     */
    public static final String QTYEXPAND = "QtyExpand";
    public static final String BILLID = "billid";
}

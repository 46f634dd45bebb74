package com.gardevik.etender.web.rest.vm;

/**
 *  used for passing arameters to bill items
 */

public class BillItemVM {
    //define constants
    public final static int TYPE_TENDER = 1;
    public final static int TYPE_SUB = 2;

    /**
     * TYPE_* and BTYPE_* both use 1 and 2, so a value alone cannot tell the groups apart.
     */
    public final static int BTYPE_BILLITEM = 1;
    public final static int BTYPE_OTHERS = 2;

    public String data;
    public String extendCols;
    public int type;
    public int btype;
    public int subProjectId;
    public int index;
}

/*
 * Integer codes for the kind of each report row, string keys for page category data, and two range
 * tests over the codes. The range tests depend on the codes keeping their numeric order, so new
 * codes must not be placed inside the 16–19 or 24–26 blocks.
 */
package com.gardevik.etender.common.cons;

/**
 * 
 * 各类清单项类型
 */
public class TBQReportItemType {

    public final static int ritUnknown               = -1;
    public final static int ritProject               = 0;//单位工程
    public final static int ritBill                  = 1;//分部工程
    public final static int ritElement               = 2;
    public final static int ritFirstLevelHeading     = 3;//一级标题
    public final static int ritSecondLevelHeading    = 4;//二级标题
    public final static int ritThirdLevelHeading     = 5;//三级标题
    public final static int ritOtherHeadding         = 6;//其他标题
    public final static int ritBillItem              = 7;//清单项
    public final static int ritSubBillItem           = 8;//子清单项
    public final static int ritNote                  = 9;
    public final static int ritRateItem              = 10;//定额项
    public final static int ritBlankItem             = 11;//空白行
    public final static int ritSummaryItem           = 12;//汇总项
    public final static int ritCollectionItem        = 13;//收集项
    public final static int ritBFItem                = 14;
    public final static int ritFSItem                = 15;
    public final static int ritBreakDownItem         = 16;//人材机
    public final static int ritBreakDownHeaderItem   = 17;
    public final static int ritBreakDownSubItem      = 18;
    public final static int ritBreakDownFooterItem   = 19;
    public final static int ritFSPageCustomAreaItem       = 20;
    public final static int ritFSPageCustomAreaDescItem   = 21;
    public final static int ritFSPageCustomAreaAmountItem = 22;
    public final static int ritFSPageCustomAreaSignItem   = 23;
    public final static int ritTotalUnits            = 24;
    public final static int ritTotalPerType          = 25;
    public final static int ritTotalToFinalSummay    = 26;


    /**
     * Key names. The convertor looks up ITEMKIND in each page's pagecategoryinfo map.
     */
    public final static String EXPANDCOLNUM    = "expandcolnum";
    public final static String ITEMKIND        = "itemkind";
    public final static String OTHERCATEGORY   = "othercategory";
    public final static String PAPERKIND       = "paperkind";
    public final static String REPORTPAGEKIND  = "reportpagekind";

    //人材机分解行(分解项、表头、子项、表尾)
    public static boolean isBreakDown(int type) {
        // Inclusive range 16 to 19, so the breakdown item, header, sub and footer rows all match,
        // while 15 and 20 do not.
        return type >= ritBreakDownItem && type <= ritBreakDownFooterItem;
    }

    //合计行(单位合计、分类合计、转总汇总)
    public static boolean isTotalUnit(int type) {
        // Inclusive range 24 to 26, so ritFSPageCustomAreaSignItem at 23 falls outside.
        return type >= ritTotalUnits && type <= ritTotalToFinalSummay;
    }
}

/*
 * Integer codes for report page types, with rptNone at -1 and the rest counting up from 0. The
 * plain, two-column and three-column variants of bill item, element summary and bill summary pages
 * take 2 to 11. rptProvisionalSums jumps to 17, and nothing is declared between 11 and 17.
 */
package com.gardevik.etender.common.cons;

/***
 * 
 * 页面的各种类型
 * 
 *
 */
public class TBQReportPageType {
	   public final static int rptNone                      =   -1;
       public final static int rptPreliminaryItem           =    0;
       public final static int rptPreliminarySummary        =    1;
       public final static int rptBillItem                  =    2;
       public final static int rptElementSummary            =    3;
       public final static int rptBillSummary               =    4;
       public final static int rptFinalSummary              =    5;
       public final static int rptBillItemQtyTwoExpandCol   =    6;
       public final static int rptBillItemThreeQtyExpandCol =    7;
       public final static int rptElementSummaryQtyTwoExpandCol   =    8;
       public final static int rptElementSummaryQtyThreeExpandCol =    9;
       public final static int rptBillSummaryQtyTwoExpandCol      =    10;
       public final static int rptBillSummaryQtythreeExpandCol    =    11;
       public final static int rptProvisionalSums           =   17;
}

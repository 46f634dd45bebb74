/*
 * Integer codes for a report page's running kind, from rpkNone at 0 through rpkFinalSummary at 4.
 */
package com.gardevik.etender.common.cons;

/***
 * 
 * 各类流水类型
 * 
 *
 */
public class TBQReportPageKind {
	public final static int rpkNone               =  0;
    public final static int rpkNormal             =  1;
    public final static int rpkElementSummary     =  2;
    public final static int rpkBillSummary        =  3;
    public final static int rpkFinalSummary       =  4;
}

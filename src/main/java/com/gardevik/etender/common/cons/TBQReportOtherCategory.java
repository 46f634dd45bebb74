/*
 * Integer codes from 1 to 4 for a report's other category. No zero value is declared.
 */
package com.gardevik.etender.common.cons;

/***
 * 
 * 其他类型
 * 
 *
 */
public class TBQReportOtherCategory {
	public final static int rocNormal            =  1;
    public final static int rocINAConQty         =  2;
    public final static int rocINAConQtyAmount   =  3;
    public final static int rocINAConAmount      =  4;
}

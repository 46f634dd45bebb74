/*
 * Integer codes for report paper size: none at 0, then A4 and A3.
 */
package com.gardevik.etender.common.cons;

/***
 * 
 * 纸张类型
 * 
 *
 */
public class TBQReportPaperKind {
	public final static int rppkNone                 = 0;
    public final static int rppkA4                   = 1;
    public final static int rppkA3                   = 2;
}

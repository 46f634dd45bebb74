/*
 * Integer codes for the kind of a bill item group. The convertor checks a page's itemkind against
 * 2 and 3.
 */
package com.gardevik.etender.common.cons;

/**
 * 
 * 清单项的分类
 * 
 *
 */
public class TBQItemKind {
	public final static int ikProject                   = 0;
    public final static int ikBQ                        = 1;
    public final static int ikPreliminary               = 2;
    public final static int ikProvisionalSums           = 3;
}

/*
 * Plain data holder tying a row and page to a bill item, with a priced flag.
 */
package com.gardevik.etender.dto;

public class BillItemQuotedInfo {

	public int rowId;
	public int pageId;
	public int billItemId;
	public boolean priced;

}

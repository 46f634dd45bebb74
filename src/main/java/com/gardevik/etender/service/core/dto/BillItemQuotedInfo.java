/*
 * Plain record that ties a row and page to a bill item and flags whether it was priced.
 */
package com.gardevik.etender.service.core.dto;

public class BillItemQuotedInfo {
    public int rowId;
    public int pageId;
    public int billItemId;
    public boolean priced;
}

package com.gardevik.etender.system.web.rest.vm;

/**
 * The dataType field decides whether data holds a block ID or a subProject ID.
 */
public class DiscountVM {

    public String userId;
    public String subProjectId;
    /**
     * block or subProject
     */
    public String dataType;
    public String discountpercent;
    public String discount;
    /**
     * Block ID or subProject ID
     */
    public String data;

}

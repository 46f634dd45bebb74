/*
 * Holds discount input for one subproject as public string fields, leaving any number parsing to
 * the caller.
 */
package com.gardevik.etender.web.rest.vm;

public class DiscountVM {
    public String subProjectId;
    public String dataType;
    //数据值
    public String data;
    /*
    userId指当前节点id
     */
    public String userId;
    public String discountpercent;
    public String discount;
}

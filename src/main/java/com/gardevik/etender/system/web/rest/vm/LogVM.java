/*
 * Pairs a column and a region string, both starting empty.
 */
package com.gardevik.etender.system.web.rest.vm;

public class LogVM {

    public String column;
    public String region;

    public LogVM() {
        column="";
        region="";
    }
}

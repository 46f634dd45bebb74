/*
 * Holds a trial-licence application filled from request parameters. Eight contact fields are
 * public and also have getters and setters. createtime is private and gets a default the first
 * time it is read.
 */
package com.gardevik.etender.domain;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 申请试用信息 (表 t_trial_licensing_activities), 由请求参数绑定
 */
public class TrialLicensingActivities {

    public String name;

    public String email;

    public String phone;

    public String company;

    public String industry;

    public String product;

    public String country;

    public String source;

    /**
     * Private, unlike the other fields, so it can only be reached through getCreatetime, which
     * applies the default.
     */
    private String createtime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * 申请时间, 未指定时为当前时间 (yyyy-MM-dd HH:mm:ss)
     */
    public String getCreatetime() {
        // The first read with no value set stores the current time, and later reads return that
        // same string, so the timestamp marks the first read, not object creation. It uses the JVM
        // default time zone; 14 hours, 5 minutes and 9 seconds format as "14:05:09" in the time
        // part.
        if (createtime == null) {
            createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}

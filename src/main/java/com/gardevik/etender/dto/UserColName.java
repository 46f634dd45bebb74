/*
 * Describes one column assigned to a user: its index, display name and contact details, plus rank,
 * summary value and round id. The static builders turn evaluation column info into a list that
 * starts with a given leading column. One builder keeps every entry; the other keeps only entries
 * marked shown.
 */
package com.gardevik.etender.dto;

import com.gardevik.etender.evaluation.domain.OrderCols;

import java.util.List;

import org.apache.commons.compress.utils.Lists;

public class UserColName {

    public String index;

    public String indexShowName;

    public String name;

    public String userId;

    public String companyName;

    public String phone;

    public String userName;

    public String rank;
    
    public double sumary;
    
    public int mutiRoundId;

    public UserColName() {
    }

    /**
     * Every argument constructor sets indexShowName to the index, so the display label starts out
     * as the raw index.
     */
    public UserColName(String index, String name, String userId) {
        this.index = index;
        this.name = name;
        this.userId = userId;
        this.indexShowName = index;
    }

    public UserColName(String index, String name, String userId, String companyName, String phone, String userName) {
        this.index = index;
        this.name = name;
        this.userId = userId;
        this.companyName = companyName;
        this.phone = phone;
        this.userName = userName;
        this.indexShowName = index;
    }
    
    public UserColName(String index, String name, String userId, String companyName, String phone, String userName,
    		int mutiRoundId) {
        this.index = index;
        this.name = name;
        this.userId = userId;
        this.companyName = companyName;
        this.phone = phone;
        this.userName = userName;
        this.indexShowName = index;
        this.mutiRoundId=mutiRoundId;
    }
    	
    

    /**
     * The leading column pte goes first, even when it is null. Each info then becomes a column
     * whose name and companyName both hold the company name. Example: two infos give a
     * three-element list.
     */
    public static List<UserColName> parseUserList(List<OrderCols.ColInfo> userColumns, UserColName pte) {
        // Commons Compress's Lists.newArrayList returns a new mutable ArrayList, so the caller may
        // add to the result.
        List<UserColName> result = Lists.newArrayList();
        result.add(pte);
        userColumns.stream().forEach(info -> {
            UserColName user = new UserColName(info.index,
                    info.companyName,
                    info.userId,
                    info.companyName,
                    info.phone,
                    info.userName,
                    info.mutiRoundId);
            result.add(user);
        });
        return result;
    }
    
    /**
     * Works like parseUserList but drops entries whose show flag is false; when none are shown the
     * list holds only pte.
     */
    public static List<UserColName> filterHideList(List<OrderCols.ColInfo> userColumns, UserColName pte) {
        List<UserColName> result = Lists.newArrayList();
        result.add(pte);
        userColumns.stream().filter(info-> info.show).forEach(info -> {
            UserColName user = new UserColName(info.index,
                    info.companyName,
                    info.userId,
                    info.companyName,
                    info.phone,
                    info.userName,
                    info.mutiRoundId);
            result.add(user);
        });
        return result;
    }
}

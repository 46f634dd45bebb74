/*
 * Expands a con column template into one copy per user by replacing the literal marker "(user)" in
 * column model entries and group header names with the user's index. Users whose index is "pte"
 * are skipped. Each copy is a deep clone, so the template stays unchanged and the copies share no
 * lists.
 */
package com.gardevik.etender.evaluation.staticSourceData;

import com.gardevik.etender.common.util.ObjectDeepCopy;
import com.gardevik.etender.domain.TenderProjectPageIndex;
import com.gardevik.etender.dto.UserColName;
import com.google.common.collect.Lists;

import java.util.List;

public class ConColDataParse {
    /**
     * users and each user's index must be non-null, since the stream and the equals call would
     * throw otherwise. For example, the colModel entry "price_(user)" becomes "price_u1" for a
     * user with index "u1".
     */
    public static List<TenderProjectPageIndex.ColTypeMap> parseConColData(TenderProjectPageIndex.ColTypeMap template, List<UserColName> users) {
        List<TenderProjectPageIndex.ColTypeMap> ret = Lists.newArrayList();
        users.stream().filter(user -> !user.index.equals("pte")).forEach(user -> {
                TenderProjectPageIndex.ColTypeMap conColType = ObjectDeepCopy.clone(template, TenderProjectPageIndex.ColTypeMap.class);
                conColType.pageDatas.values().forEach(pageColData -> {
                    replaceColModel(pageColData.colModel, user);
                    replaceGroupHeaders(pageColData.groupHeaders, user);
                    replaceGroupHeaders(pageColData.groupHeadersSec, user);
                    replaceGroupHeaders(pageColData.groupHeadersThird, user);
                });
                ret.add(conColType);
        });
        return ret;
    }

    private static void replaceColModel(List<String> colModel,UserColName user){
        // The list is copied before clearing because the same list is refilled; without the copy,
        // the loop would read an empty list.
        List<String> oldColModel= ObjectDeepCopy.clone(colModel,String.class);
        colModel.clear();
        oldColModel.forEach(col -> {
            colModel.add(replaceName(col,user.index));
        });
    }

    /**
     * Null header levels are skipped. name and startColumnName must be non-null, since replaceName
     * calls contains on them.
     */
    private static void replaceGroupHeaders(List<TenderProjectPageIndex.GroupHeader> groupHeaders,UserColName user){
        if(null!=groupHeaders){
            groupHeaders.forEach(groupHeader -> {
                groupHeader.name=replaceName(groupHeader.name,user.index);
                groupHeader.startColumnName=replaceName(groupHeader.startColumnName,user.index);
            });
        }
    }
    /**
     * replace substitutes every occurrence, so "(user)-(user)" with "a" becomes "a-a".
     */
    private static String replaceName(String originalName,String realName){
        String result=originalName;
        if(originalName.contains("(user)")){
            result=originalName.replace("(user)",realName);
        }
        return result;
    }
}

/*
 * Turns the invitation JSON array sent by the page into an Invitation array, and picks out the
 * entry for a given sub-project.
 */
package com.gardevik.etender.consultants_quoted.util;

import com.alibaba.fastjson.JSON;
import com.gardevik.etender.domain.Invitation;
import com.google.common.base.Objects;

import java.util.List;

/**
 * 询价邀请 (前端提交的 invitation JSON 数组) 的转换与查找
 */
public final class InviteHelper {

    private InviteHelper() {
    }

    /**
     * JSON 数组 [{subProjectID, offer, describe, checklist_ids}, ...] 转成邀请数组
     */
    public static Invitation[] transform(String invitations) {
        List<Invitation> list = JSON.parseArray(invitations, Invitation.class);
        // A null list from the parser becomes an empty array, so callers can loop over the result
        // without a null check.
        return list == null ? new Invitation[0] : list.toArray(new Invitation[0]);
    }

    /**
     * 找出某个分包工程的邀请, 没有时返回 null
     */
    public static Invitation find(Invitation[] invitations, int subProjectID) {
        if (invitations != null) {
            // The id is compared as its decimal text, so 42 is looked for as "42". Null entries
            // are skipped and the first match wins.
            String id = String.valueOf(subProjectID);
            for (Invitation invitation : invitations) {
                if (invitation != null && Objects.equal(invitation.getSubProjectID(), id)) {
                    return invitation;
                }
            }
        }
        return null;
    }
}

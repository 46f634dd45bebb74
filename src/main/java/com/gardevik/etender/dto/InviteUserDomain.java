/*
 * Describes a request to open cloud-platform accounts, sent as JSON to the user centre. It holds a
 * message, a return link, the list of invited users and a flag for notification email.
 */
package com.gardevik.etender.dto;

import java.util.List;

/**
 * 邀请 (开通) 云平台用户的请求, 以 JSON 发给用户中心
 */
public class InviteUserDomain {

    private String message;
    private String returnTo;
    /**
     * Null until set; the getter returns the list itself, so a caller adding to it changes this
     * request.
     */
    private List<InvitedUser> invitedUserList;
    /**
     * A primitive boolean defaulting to false, so unless a caller sets it, no notification email
     * is requested. The getter is named getSendNotifyEmail rather than isSendNotifyEmail, and
     * Jackson maps it to the property sendNotifyEmail.
     */
    private boolean sendNotifyEmail;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReturnTo() {
        return returnTo;
    }

    public void setReturnTo(String returnTo) {
        this.returnTo = returnTo;
    }

    public List<InvitedUser> getInvitedUserList() {
        return invitedUserList;
    }

    public void setInvitedUserList(List<InvitedUser> invitedUserList) {
        this.invitedUserList = invitedUserList;
    }

    public boolean getSendNotifyEmail() {
        return sendNotifyEmail;
    }

    public void setSendNotifyEmail(boolean sendNotifyEmail) {
        this.sendNotifyEmail = sendNotifyEmail;
    }

}

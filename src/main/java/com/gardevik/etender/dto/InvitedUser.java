/*
 * One invited account: an email identity, a password and a nickname.
 */
package com.gardevik.etender.dto;

/**
 * 被邀请开通的云平台用户
 */
public class InvitedUser {

    private String identity;  // 邮箱
    private String password;
    private String nickname;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

}

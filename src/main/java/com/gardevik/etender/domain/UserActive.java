/*
 * Links a token id to an email and a creation time, as a plain bean.
 */
package com.gardevik.etender.domain;

/**
 * 用户激活 / 免登录 token (表 t_user_active)
 */
public class UserActive {

    private String id;  // token
    /**
     * A Long rather than a long, so it is null until set.
     */
    private Long createTime;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}

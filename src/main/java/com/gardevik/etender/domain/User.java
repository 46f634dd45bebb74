/*
 * Represents an application user as a serializable bean with an id, login email, encrypted
 * password, contact details, an email-validation flag and a token. Two getters carry Jackson's
 * @JsonIgnore, so the password and token are left out of JSON written from this object. A
 * transient-use array of invitations rides along with the user but is described as not stored.
 */
package com.gardevik.etender.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 用户 (表 t_user)
 */
public class User implements Serializable {

    /**
     * Fixed at 1L, so older serialized users still deserialize after fields change; fields missing
     * from the stream come back null.
     */
    private static final long serialVersionUID = 1L;

    private String userid;  // 主键
    private String email;
    private String password;  // DES 加密的密码
    private String name;
    private String nickname;
    private String company;
    private String telephone;  // 手机 (H/P)
    private String tel;  // 办公电话
    private String fax;
    private String address;
    private String website;
    private String contactinfo;
    /**
     * A Boolean, so null, false and true are distinct; unboxing null throws NullPointerException.
     */
    private Boolean validate;  // 邮箱是否已验证
    private String token;  // 邮箱验证 / 重置密码的 token

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Jackson skips this property, so the encrypted password does not appear in JSON responses
     * built from a User.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getContactinfo() {
        return contactinfo;
    }

    public void setContactinfo(String contactinfo) {
        this.contactinfo = contactinfo;
    }

    public Boolean getValidate() {
        return validate;
    }

    public void setValidate(Boolean validate) {
        this.validate = validate;
    }

    /**
     * Jackson skips this property as well, so the validation or reset token is not exposed in
     * serialized output.
     */
    @JsonIgnore
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public User() {
    }

    /**
     * Sets only the email and password; every other field stays null, including validate.
     */
    public User(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * 询价邀请 (发送询价时临时使用, 不入库)
     */
    private Invitation[] is;

    /**
     * Returns the stored array itself, so changes to its elements made by a caller are seen by
     * this user.
     */
    public Invitation[] getIs() {
        return is;
    }

    public void setIs(Invitation[] is) {
        this.is = is;
    }

}

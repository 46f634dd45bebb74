/*
 * Holds settings bound from properties under the inquiry prefix, each kept as a String with no
 * conversion, defaults or checks, so unset keys read as null. Values can be read through the
 * public fields or the getters, and the setters are what Spring Boot's binder calls when filling
 * them.
 */
package com.gardevik.etender.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "inquiry")
public class InquiryConfigration {
    public String name;
    /**
     * Kept as text even where a caller needs a number; parsing it and handling a missing or
     * malformed value are left to the caller.
     */
    public String policy_expire_hour;
    public String etender_base;
    public String vue_dist;
    public String inquiry_meta_len_max;
    public String file_marker;
    /**
     * These are four separate keys rather than a list, so each must be set on its own, and adding
     * a fifth means a new field with its own accessors.
     */
    public String invite_enclosure_0;
    public String invite_enclosure_1;
    public String invite_enclosure_2;
    public String invite_enclosure_3;
    public String others;
	/**
	 * Declared after the other fields but given the first accessor pair; declaration order has no
	 * effect on binding.
	 */
	public String contact_email;
	public String getContact_email() {
		return contact_email;
	}
	public void setContact_email(String contact_email) {
		this.contact_email = contact_email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPolicy_expire_hour() {
		return policy_expire_hour;
	}
	public void setPolicy_expire_hour(String policy_expire_hour) {
		this.policy_expire_hour = policy_expire_hour;
	}
	public String getEtender_base() {
		return etender_base;
	}
	public void setEtender_base(String etender_base) {
		this.etender_base = etender_base;
	}
	public String getVue_dist() {
		return vue_dist;
	}
	public void setVue_dist(String vue_dist) {
		this.vue_dist = vue_dist;
	}
	public String getInquiry_meta_len_max() {
		return inquiry_meta_len_max;
	}
	public void setInquiry_meta_len_max(String inquiry_meta_len_max) {
		this.inquiry_meta_len_max = inquiry_meta_len_max;
	}
	public String getFile_marker() {
		return file_marker;
	}
	public void setFile_marker(String file_marker) {
		this.file_marker = file_marker;
	}
	public String getInvite_enclosure_0() {
		return invite_enclosure_0;
	}
	public void setInvite_enclosure_0(String invite_enclosure_0) {
		this.invite_enclosure_0 = invite_enclosure_0;
	}
	public String getInvite_enclosure_1() {
		return invite_enclosure_1;
	}
	public void setInvite_enclosure_1(String invite_enclosure_1) {
		this.invite_enclosure_1 = invite_enclosure_1;
	}
	public String getInvite_enclosure_2() {
		return invite_enclosure_2;
	}
	public void setInvite_enclosure_2(String invite_enclosure_2) {
		this.invite_enclosure_2 = invite_enclosure_2;
	}
	public String getInvite_enclosure_3() {
		return invite_enclosure_3;
	}
	public void setInvite_enclosure_3(String invite_enclosure_3) {
		this.invite_enclosure_3 = invite_enclosure_3;
	}
	public String getOthers() {
		return others;
	}
	public void setOthers(String others) {
		this.others = others;
	}
    
}

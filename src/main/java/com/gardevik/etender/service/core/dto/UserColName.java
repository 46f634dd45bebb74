/*
 * Describes one user column of a bill table, with the user's contact fields, a rank and a summed
 * value.
 */
package com.gardevik.etender.service.core.dto;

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
	public UserColName() {
		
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
	/**
	 * Like the six-argument constructor, copies index into indexShowName; companyName, phone and
	 * userName stay null.
	 */
	public UserColName(String index, String name, String userId) {
		this.index = index;
		this.name = name;
		this.userId = userId;
		this.indexShowName = index;
	}
}

/*
 * Pairs a user id and name with a flag saying whether that user is shown.
 */
package com.gardevik.etender.dto;

public class ShowContInfo {
	public String userId;
    public String userName;
	public boolean show;
	public ShowContInfo(){
		
	}
	public ShowContInfo(String userId,String userName,boolean show){
		this.userId = userId;
		this.userName = userName;
		this.show = show;
	}
}

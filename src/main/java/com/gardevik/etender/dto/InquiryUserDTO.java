/*
 * Flat contact record for an inquiry user. The User constructor copies name, company and email as
 * they are, and replaces a null address, tel, fax or telephone (stored as hp) with an empty
 * string.
 */
package com.gardevik.etender.dto;

import com.gardevik.etender.domain.User;

public class InquiryUserDTO {
	
	public String name ;
	
	public String address;
	
	public String tel;
	
	public String fax ;
	 
	public String company ;
	
	
	public String email ;
	
	public String hp ;
	
	public InquiryUserDTO(){}
	public InquiryUserDTO(User user){
		// A null user leaves every field null, the same as the no-arg constructor.
		if(user!=null){
			this.name = user.getName();
			this.address = user.getAddress()!=null?user.getAddress():"";
			this.tel = user.getTel()!=null?user.getTel():"";
			this.fax = user.getFax()!=null?user.getFax():"";
			this.hp= user.getTelephone()!=null?user.getTelephone():"";
			this.company= user.getCompany();
			this.email =user.getEmail();
		}
	}
	
}

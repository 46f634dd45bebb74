/*
 * Declares inquiry reads by project id (pid), status and mainconid, plus insert and update of
 * whole Inquiry objects. The @Param names are the names the SQL binds.
 */
package com.gardevik.etender.dao;

import com.gardevik.etender.domain.Inquiry;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface InquiryMapper {
	Inquiry findInquiry(@Param("mainconid") String mainconid, @Param("pid") int pid, @Param("status") int status);
	List<Inquiry> findSendHistory(@Param("pid") int pid, @Param("status") int status);
	
	List<Inquiry> findHistory(@Param("pid") int pid);

	Inquiry findInquiryByPID(@Param("pid") int pid);
	void insert(Inquiry inquiry);
	void updateMeta(Inquiry inquiry);
	void update(Inquiry inquiry);
	
	// tbq model
	List<Inquiry> findHistroyFroTbq(@Param("projectId") int projectId);
	List<Inquiry> findSendHistoryForAdd(@Param("pid") int pid, @Param("status") int status);
	/**
	 * sendtime is taken as a String, applied to the project given by pid.
	 */
	void updateSendTime(@Param("pid") int pid, @Param("sendtime") String sendtime);

}

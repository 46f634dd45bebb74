/*
 * Copies detail rows from a ResultSet into Quoted_Detail4tbq objects and writes them through the
 * task's detail mapper in batches. run buffers one row per call into the shared list and flushes
 * when runSize is reached. afterRun writes the leftover partial batch.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Quoted_Detail4tbq;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

class DetailRunSql extends MysqJDBC.RunSql {

	final List details;
	final MysqlETLTask task;
	
	DetailRunSql(MysqlETLTask task, List list){
		this.task = task;
		this.details = list;
	}
	
	@Override
	public void run(ResultSet rs) throws SQLException {
		
		// The flush happens before the new row is added, so a batch holds exactly runSize items
		// and the list never exceeds that size.
		if(details.size() == runSize){
			MysqlETLTask.detailMapper(task).insertBathWithId(details);
			details.clear();
		}
		
		Quoted_Detail4tbq detail = new Quoted_Detail4tbq();
		details.add(detail);
		detail.setDetailid(rs.getInt("detailID"));
		detail.setUserid(rs.getString("userID"));
		detail.setBillitemid(rs.getInt("billItemID"));
		detail.setNetrate(rs.getString("netRate"));
		detail.setAdjustnetrate(rs.getString("adjustNetRate"));
		detail.setNetamount(rs.getString("netAmount"));
		detail.setAdjustnetamount(rs.getString("adjustNetAmount"));
		detail.setRemark(rs.getString("remark"));
		detail.setAdjustRemark(rs.getString("adjustRemark"));
		detail.setExtend(rs.getString("extend"));
	}

	@Override
	public void afterRun() throws SQLException {
		// Writes only a non-empty remainder, so there is no empty batch insert.
		if(details.size()>0){
			MysqlETLTask.detailMapper(task).insertBathWithId(details);
		}
	}

}

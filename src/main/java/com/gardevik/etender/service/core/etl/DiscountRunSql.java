/*
 * Copies each discount row from a ResultSet into a Quoted_Discount4tbq and inserts it at once
 * through the task's discount mapper, with no buffering.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Quoted_Discount4tbq;

import java.sql.ResultSet;
import java.sql.SQLException;

class DiscountRunSql extends MysqJDBC.RunSql {

	final MysqlETLTask task;

	DiscountRunSql(MysqlETLTask task){
		this.task = task;
	}

	@Override
	public void run(ResultSet rs) throws SQLException {
		Quoted_Discount4tbq discount = new Quoted_Discount4tbq();
		discount.setDiscount(rs.getString("discount"));
		discount.setDiscountid(rs.getInt("discountID"));
		discount.setDiscountpercent(rs.getString("discountPercent"));
		discount.setSubprojectid(rs.getInt("subProjectID"));
		discount.setUserid(rs.getString("userID"));
		
		// There is one insert per row, so nothing is held back for afterRun.
		MysqlETLTask.discountMapper(task).insert(discount);
	}

	/**
	 * Left empty because run has already written every row.
	 */
	@Override
	public void afterRun() throws SQLException {}

}

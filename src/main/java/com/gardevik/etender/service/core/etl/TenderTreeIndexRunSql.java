/*
 * Saves each tender tree index row straight from the ResultSet through the task's mapper, without
 * building an object first.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;

import java.sql.ResultSet;
import java.sql.SQLException;

class TenderTreeIndexRunSql extends MysqJDBC.RunSql {

	final MysqlETLTask task;

	TenderTreeIndexRunSql(MysqlETLTask task){
		this.task = task;
	}

	@Override
	public void run(ResultSet rs) throws SQLException {
		// Passes six columns as separate arguments, in the same order doTenderTreeIndex uses.
		MysqlETLTask.tenderTreeIndexMapper(task).save(rs.getInt("id"), rs.getInt("projectId"), rs.getString("elementTree"), 
				rs.getString("colTypeMap"), rs.getString("pageDataMap"), rs.getString("sourceJsonString"));
	}

	/**
	 * Left empty because each row is saved in run.
	 */
	@Override
	public void afterRun() throws SQLException {}

}

/*
 * Copies each addendum row from a ResultSet into a SubprojectAddendum, setting its public fields
 * directly, and saves it at once with saveWithId through the task's addendum mapper.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.SubprojectAddendum;

import java.sql.ResultSet;
import java.sql.SQLException;

class SubprojectAddendumRunSql extends MysqJDBC.RunSql {

	final MysqlETLTask task;

	SubprojectAddendumRunSql(MysqlETLTask task){
		this.task = task;
	}

	@Override
	public void run(ResultSet rs) throws SQLException {
		SubprojectAddendum subprojectAddendum = new SubprojectAddendum();
		// The source id is copied so that saveWithId can store the record under the same id.
		subprojectAddendum.id = rs.getInt("id");
		subprojectAddendum.userId = rs.getString("userId");
		subprojectAddendum.tbqProjectGUID = rs.getString("tbqProjectGUID");
		subprojectAddendum.tbqSubProjectId = rs.getInt("tbqSubProjectId");
		subprojectAddendum.type = rs.getInt("type");
		subprojectAddendum.extend = rs.getString("extend");
		
		MysqlETLTask.subprojectAddendumMapper(task).saveWithId(subprojectAddendum);
	}

	/**
	 * Left empty because run saves each row immediately.
	 */
	@Override
	public void afterRun() throws SQLException {}

}

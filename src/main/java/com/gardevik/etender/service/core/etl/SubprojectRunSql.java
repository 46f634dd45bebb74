/*
 * Maps subproject rows from a ResultSet to Subproject objects, collecting all of them in the
 * shared list. afterRun writes the list through the task's subproject mapper.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Subproject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

class SubprojectRunSql extends MysqJDBC.RunSql {

	final List subprojects;
	final MysqlETLTask task;
	
	SubprojectRunSql(MysqlETLTask task, List list){
		this.task = task;
		this.subprojects = list;
	}
	@Override
	public void run(ResultSet rs) throws SQLException {
		// Unlike the other buffering RunSql classes, nothing is flushed here on runSize, so every
		// row stays in memory until afterRun.
		Subproject subproject = new Subproject();
		subprojects.add(subproject);
		subproject.setSubprojectid(rs.getInt("subProjectID"));
		subproject.setName(rs.getString("name"));
		subproject.setQueryprojectid(rs.getInt("queryProjectID"));
		subproject.setTbqsubprojectid(rs.getInt("tbqSubProjectID"));
		subproject.setType(rs.getString("type"));
		subproject.setLogicdelete(rs.getBoolean("logicdelete"));
		subproject.setExtend(rs.getString("extend"));
	}

	@Override
	public void afterRun() throws SQLException {
		// Writes every accumulated subproject in one insertBathWithId call. There is no size check
		// here.
		MysqlETLTask.subprojectMapper(task).insertBathWithId(subprojects);
	}

}

/*
 * Copies each project row from a ResultSet into a Project_Query and inserts it at once through the
 * task's project mapper. The queryProjectID column feeds both the createby field and the
 * queryprojectid field.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Project_Query;

import java.sql.ResultSet;
import java.sql.SQLException;

class ProjectRunSql extends MysqJDBC.RunSql {

	final MysqlETLTask task;

	ProjectRunSql(MysqlETLTask task){
		this.task = task;
	}

	@Override
	public void run(ResultSet rs) throws SQLException {
		Project_Query project = new Project_Query();
		project.setName(rs.getString("name"));
		project.setCreateby(rs.getString("queryProjectID"));
		project.setUserid(rs.getString("userID"));
		project.setTbqProjectGUID(rs.getString("tbq_project_guid"));
		project.setType(rs.getString("type"));
		project.setLogicdelete(rs.getBoolean("logicDelete"));
		project.setTbqCreatetime(rs.getDate("tbqCreatetime"));
		project.setExtend(rs.getString("extend"));
		project.setQueryprojectid(rs.getInt("queryProjectID"));
		// Inserts the row immediately, so no state is kept between run calls.
		MysqlETLTask.projectMapper(task).insertOne(project);
	}

	/**
	 * Left empty because every row was already inserted in run.
	 */
	@Override
	public void afterRun() throws SQLException {}

}

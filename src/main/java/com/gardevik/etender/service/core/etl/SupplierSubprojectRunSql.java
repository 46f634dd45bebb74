/*
 * Copies each supplier-subproject row from a ResultSet into a Supplier_Subproject and inserts it
 * at once with insertSelective through the task's mapper. No rows are buffered, so afterRun has
 * nothing to do.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Supplier_Subproject;

import java.sql.ResultSet;
import java.sql.SQLException;

class SupplierSubprojectRunSql extends MysqJDBC.RunSql {

	final MysqlETLTask task;

	SupplierSubprojectRunSql(MysqlETLTask task){
		this.task = task;
	}

	@Override
	public void run(ResultSet rs) throws SQLException {
		Supplier_Subproject ss = new Supplier_Subproject();
		ss.setSuppliersubprojectid(rs.getInt("suppliersubprojectid"));
		ss.setSubprojectid(rs.getInt("subProjectID"));
		ss.setName(rs.getString("name"));
		ss.setEmail(rs.getString("email"));
		ss.setTelephone(rs.getString("telephone"));
		ss.setTrade(rs.getString("trade"));
		ss.setLevel(rs.getString("level"));
		ss.setAddress(rs.getString("address"));
		ss.setContacts(rs.getString("contacts"));
		ss.setUserid(rs.getString("userID"));
		ss.setCreatetime(rs.getDate("createTime"));

		// Inserts per row as soon as the object is filled in.
		MysqlETLTask.ssMapper(task).insertSelective(ss);
	}

	/**
	 * Left empty because run has already written each row.
	 */
	@Override
	public void afterRun() throws SQLException {}

}

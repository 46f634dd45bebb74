/*
 * Maps element rows from a ResultSet to Quoted_Element4tbq objects and batch-inserts them through
 * the task's element mapper. run buffers each row into the shared list, flushing full batches of
 * runSize. afterRun writes the final partial batch.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Quoted_Element4tbq;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

class ElementRunSql extends MysqJDBC.RunSql {

	final List elements;
	final MysqlETLTask task;
	
	ElementRunSql(MysqlETLTask task, List list){
		this.task = task;
		this.elements = list;
	}
	@Override
	public void run(ResultSet rs) throws SQLException {
		
		// Flushes before adding, so each written batch has exactly runSize elements.
		if(elements.size() == runSize){
			MysqlETLTask.elementMapper(task).insertBathWithId(elements);
			elements.clear();
		}
		
		Quoted_Element4tbq element = new Quoted_Element4tbq();
		elements.add(element);
		
		// This column is read with the label "elementid", while the other reads use mixed-case
		// labels such as "subProjectID".
		element.setElementid(rs.getInt("elementid"));
		element.setSubprojectid(rs.getInt("subProjectID"));
		element.setTbqelementid(rs.getInt("tbqElementID"));
		element.setTbqpelementid(rs.getInt("tbqPElementID"));
		element.setName(rs.getString("name"));
		element.setType(rs.getByte("type"));
		element.setExtend(rs.getString("extend"));
	}

	@Override
	public void afterRun() throws SQLException {
		// Guards against an empty final insert.
		if(elements.size()>0){
			MysqlETLTask.elementMapper(task).insertBathWithId(elements);
		}	
	}

}

/*
 * Converts result-set rows into Quoted_Billitem4tbq objects and writes them through the task's
 * bill item mapper in batches. Each run call reads the current row of the ResultSet and adds one
 * item to the shared billItems list. When the list holds runSize items, it is flushed before the
 * next item is added. afterRun writes whatever remains.
 */
package com.gardevik.etender.service.core.etl;

import com.gardevik.etender.common.database.MysqJDBC;
import com.gardevik.etender.domain.Quoted_Billitem4tbq;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

class BillitemRunSql extends MysqJDBC.RunSql {

	final List billItems;
	final MysqlETLTask task;
	
	BillitemRunSql(MysqlETLTask task, List list){
		this.task = task;
		this.billItems = list;
	}
	
	@Override
	public void run(ResultSet rs) throws SQLException {
		
		// The check comes before the add, so a full batch is written and cleared only when another
		// row arrives. The list therefore never grows past runSize, and the last partial batch is
		// left for afterRun.
		if(billItems.size() == runSize){
			MysqlETLTask.billitemMapper(task).insertBathWithId(billItems);
			billItems.clear();
		}
		
		// The object is added to the list before its fields are filled. That is fine here because
		// nothing reads the list until the next flush.
		Quoted_Billitem4tbq billItem = new Quoted_Billitem4tbq();
		billItems.add(billItem);
		billItem.setBillitemid(rs.getInt("billItemID"));
		billItem.setElementid(rs.getInt("elementID"));
		billItem.setTbqbillitemid(rs.getInt("tbqBillItemID"));
		billItem.setTbqpbillitemid(rs.getInt("tbqPBillItemID"));
		billItem.setTrade(rs.getString("trade"));
		billItem.setUnit(rs.getString("unit"));
		billItem.setType(rs.getByte("type"));
		billItem.setNetrate(rs.getString("netRate"));
		billItem.setAdjustnetrate(rs.getString("adjustNetRate"));
		billItem.setNetamount(rs.getString("netAmount"));
		billItem.setAdjustnetamount(rs.getString("adjustNetAmount"));
		billItem.setQty(rs.getString("qty"));
		billItem.setPricetype(rs.getByte("priceType"));
		billItem.setRemark(rs.getString("remark"));
		billItem.setDescription(rs.getString("description"));
		billItem.setItemType(rs.getInt("itemType"));
		billItem.setExtend(rs.getString("extend"));
		billItem.setUserId(rs.getString("userID"));
	}

	@Override
	public void afterRun() throws SQLException {
		// Skipping an empty list means no batch insert is issued when there were no rows, or when
		// the row count was an exact multiple of runSize.
		if(billItems.size()>0){
			MysqlETLTask.billitemMapper(task).insertBathWithId(billItems);
		}
	}

}

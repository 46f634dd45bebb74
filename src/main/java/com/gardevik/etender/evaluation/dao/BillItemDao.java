/*
 * Persists bill items in the per-project JSON database returned by getJsonDBTemplate, taking their
 * numeric ids from the "BillItem" counter kept by IDDao. New items get ids from that counter.
 * saveInETL keeps the ids already on the items and moves the counter to their maximum instead.
 * Every method does nothing, or returns null, when no database connection is available.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.ID;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class BillItemDao {

	private final JsonDBService jsonDBService;
	private final IDDao iDDao;

	public BillItemDao(JsonDBService jsonDBService, IDDao iDDao) {
		this.jsonDBService = jsonDBService;
		this.iDDao = iDDao;
	}
	public static final String TABLE_NAME = "BillItem";

	/**
	 * Every item in the list gets a fresh id, even one that already had an id.
	 */
	public List<Billitem> save(List<Billitem> inserts) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			// The counter reserves size+1 values, and the ids start one past the returned value.
			// With a stored index of 10 and three items, the call returns 11 and stores 14, so the
			// items get 12, 13 and 14 and the counter ends on the last id used.
			AtomicInteger id = new AtomicInteger(iDDao.getNextAndIncrement(TABLE_NAME, inserts.size()));
			inserts.forEach(bean -> bean.setBillitemid(id.incrementAndGet()));
			dbConnection.upsert(inserts, Billitem.class);
		}
		return inserts;
	}
	
	public HashMap<Integer, Integer> saveInETL(List<Billitem> inserts){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		HashMap<Integer, Integer> billitemIdMap = new HashMap<>();
		
		if(dbConnection != null && inserts != null){
			int maxBillitemId = -1;
			// The counter is overwritten with the largest incoming id even when that is lower than
			// the stored value. With an empty list it becomes -1.
			for(Billitem bean : inserts){
				if(bean.getBillitemid() > maxBillitemId)
					maxBillitemId = bean.getBillitemid();
			}
			// 记录当前最大的billitemid
			ID maxid = new ID();
			maxid.setIndex(maxBillitemId);
			maxid.setTableName(TABLE_NAME);
			iDDao.save(maxid);
			dbConnection.upsert(inserts, Billitem.class);
		}
		return billitemIdMap;
	}

	public List<Billitem> update(List<Billitem> inserts){
		if(inserts.isEmpty())
			return inserts;
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			dbConnection.upsert(inserts,Billitem.class);
		}
		return inserts;
	}


	public Billitem save(Billitem insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// An id of 0 marks an unsaved item. With a stored index of 10 it gets 11, and the
			// counter is left at 11.
			if (insert.getBillitemid() == 0) {
				insert.setBillitemid(iDDao.getNextAndIncrement(TABLE_NAME));
			}
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public Billitem insert(Billitem insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			if (insert.getBillitemid() == 0) {
				insert.setBillitemid(iDDao.getNextAndIncrement(TABLE_NAME));
			}
			// Same id handling as save, but the item is written with insert instead of upsert.
			dbConnection.insert(insert);
		}
		return insert;
	}
	
	public Billitem findOne(int id) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(id, Billitem.class);
		}
		return null;
	}

	public List<Billitem> findAll(){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findAll(Billitem.class);
		}
		return null;
	}


	public void delete(Billitem bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}

	public void delete(List<Billitem> beans) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			// Items are removed one call at a time, and the list must be non-null.
			beans.forEach(bean -> dbConnection.remove(bean));
		}
	}

	public  void setId(int id) {
		iDDao.setCurrent(TABLE_NAME, id);
	}

	public int getId() {
		return iDDao.getCurrent(TABLE_NAME);
	}
}

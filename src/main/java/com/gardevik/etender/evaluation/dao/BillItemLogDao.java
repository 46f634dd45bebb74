/*
 * Stores bill item log records in the per-project JSON database, numbering them from the
 * "BillItemLog" counter in IDDao. Queries select records by their edit, delete or sourceFrom
 * fields. The two list queries return a copy sorted by page and then by position within the page.
 * deleteUserTender marks matching records as deleted and edited instead of removing them, so later
 * queries on those flags still find them.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.BillItemLog;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class BillItemLogDao {

	private final JsonDBService jsonDBService;
	private final IDDao iDDao;

	public BillItemLogDao(JsonDBService jsonDBService, IDDao iDDao) {
		this.jsonDBService = jsonDBService;
		this.iDDao = iDDao;
	}
	public static final String TABLE_NAME = "BillItemLog";
	/**
	 * Orders by pageId first and orderIndex second, so (page 1, index 3) comes before (page 2,
	 * index 0), and records on one page follow their index order.
	 */
	private Ordering<BillItemLog> byPageIdAndOrderIndexOrdering = new Ordering<BillItemLog>() {
		@Override
		public int compare(BillItemLog left, BillItemLog right) {
			return ComparisonChain.start()
					.compare(left.getPageId(),right.getPageId())
					.compare(left.getOrderIndex(), right.getOrderIndex())
					.result();
		}
	};
	public List<BillItemLog> save(List<BillItemLog> inserts) {
		// An empty list returns before the counter is touched, so no ids are reserved. The list
		// must be non-null.
		if(inserts.isEmpty())
			return inserts;
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			// Same numbering as BillItemDao. With a stored index of 5 and two logs, idIndex is 6
			// and the counter is stored as 8, so the logs get 7 and 8.
			AtomicInteger id = new AtomicInteger(iDDao.getNextAndIncrement(TABLE_NAME, inserts.size()));
			inserts.forEach(bean -> bean.setId(id.incrementAndGet()));
			dbConnection.upsert(inserts, BillItemLog.class);
		}
		return inserts;
	}

	public List<BillItemLog> update(List<BillItemLog> inserts){
		if(inserts.isEmpty())
			return inserts;
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			dbConnection.upsert(inserts,BillItemLog.class);
		}
		return inserts;
	}


	public BillItemLog save(BillItemLog insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			if (insert.getId() == 0) {
				insert.setId(iDDao.getNextAndIncrement(TABLE_NAME));
			}
			dbConnection.upsert(insert);
		}
		return insert;
	}


	public BillItemLog findOne(int id) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(id, BillItemLog.class);
		}
		return null;
	}

	public List<BillItemLog> findByUserId(){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		// This method takes no argument, and its filter is always edit=1.
		String jxQuery = String.format("/.[edit=%d]", 1);
		if (dbConnection != null) {
			List<BillItemLog> result =dbConnection.find( jxQuery,BillItemLog.class);
			if (result != null) {
				// sortedCopy builds a new list, leaving the list returned by find in its original
				// order.
				result = byPageIdAndOrderIndexOrdering.sortedCopy(result);
			}
			return result;
		}
		return null;

	}

	public List<BillItemLog> findByUserIdAndDeleted(int delete){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		// The flag value goes into the filter as a number, so 1 gives /.[delete=1].
		String jxQuery = String.format("/.[delete=%d]", delete);
		if (dbConnection != null) {
			List<BillItemLog> result =dbConnection.find( jxQuery,BillItemLog.class);
			if (result != null) {
				result = byPageIdAndOrderIndexOrdering.sortedCopy(result);
			}
			return result;
		}
		return null;

	}
	public List<BillItemLog> findAll(){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findAll(BillItemLog.class);
		}
		return null;
	}

	public void delete(BillItemLog bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}
	
	public void deleteUserTender(String userId){
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		String jxQuery = String.format("/.[sourceFrom='%s']", userId);
		if(dbConnection != null ){
			List<BillItemLog> bs = dbConnection.find(jxQuery, BillItemLog.class);
			if(bs != null){
				bs.forEach(b -> {
					// Both flags are set so each record counts as deleted and as edited. The whole
					// batch is written back in one upsert rather than removed.
					b.setDelete(true);
					b.setEdit(true);
				});
				dbConnection.upsert(bs, BillItemLog.class);
			}
		}
	}

	public  void setId(int id) {
		iDDao.setCurrent(TABLE_NAME, id);
	}

	public int getId() {
		return iDDao.getCurrent(TABLE_NAME);
	}
}

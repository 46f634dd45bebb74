/*
 * Keeps one ID record per table name, keyed by that name, whose index holds the last id handed out
 * for that table. Subclasses choose the database for a given history version in getJsonDBTemplate.
 * The overloads without a version use JsonDBService.CURRENT_VERSION. Each read-modify-write of a
 * counter runs under a lock on the interned table name, so calls for the same table within one JVM
 * do not interleave.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ID;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

public abstract class IDBaseDao {

	protected final JsonDBService jsonDBService;

	public IDBaseDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	protected abstract JsonDBTemplate getJsonDBTemplate(int historyVersion);

	public void save(ID id, int historyVersion) {
		JsonDBTemplate dbConnection = getJsonDBTemplate(historyVersion);
		if (dbConnection != null && id != null) {
			dbConnection.upsert(id);
		}
	}

	public void save(ID id) {
		save(id, JsonDBService.CURRENT_VERSION);
	}

	public ID findOne(String tableName, int historyVersion) {
		JsonDBTemplate dbConnection = getJsonDBTemplate(historyVersion);
		if (dbConnection != null) {
			return dbConnection.findById(tableName, ID.class);
		}
		return null;
	}

	public ID findOne(String tableName) {
		return findOne(tableName, JsonDBService.CURRENT_VERSION);
	}

	/**
	 *
	 * @param tableName
	 * @param in
	 *
	 * @return return the first id of the series , if you want get 5 id , in set to 4
	 */
	public int getNextAndIncrement(String tableName, int in, int historyVersion) {
		int idIndex = 0;
		// The interned string is one shared object for every equal name. The lock is therefore
		// shared with any other code that synchronizes on that name, such as ProjectDao.saveInETL.
		synchronized (tableName.intern()) {
			ID id = findOne(tableName, historyVersion);
			if (id == null) {
				id = new ID();
				id.setTableName(tableName);
			}
			// With a stored index of 10 and in set to 4, idIndex is 11 and 15 is stored, reserving
			// 11 through 15 and returning 11.
			idIndex = id.getIndex() + 1;
			id.setIndex(idIndex + in);
			save(id, historyVersion);
		}
		return idIndex;
	}
	
	public int getNextAndIncrement(String tableName, int in) {
		return getNextAndIncrement(tableName, in, JsonDBService.CURRENT_VERSION);
	}

	public int getNextAndIncrement(String tableName) {
		return getNextAndIncrement(tableName, 0, JsonDBService.CURRENT_VERSION);
	}

	public int getCurrent(String tableName, int historyVersion) {
		int idIndex = 0;
		synchronized (tableName.intern()) {
			ID id = findOne(tableName, historyVersion);
			if (id == null) {
				id = new ID();
				id.setTableName(tableName);
			}
			idIndex = id.getIndex();
			// Saving even on a read persists a counter record for a table that had none.
			save(id, historyVersion);
		}
		return idIndex;
	}

	public int getCurrent(String tableName) {
		return getCurrent(tableName, JsonDBService.CURRENT_VERSION);
	}

	public void setCurrent(String tableName, int idIndex, int historyVersion) {
		synchronized (tableName.intern()) {
			ID id = findOne(tableName, historyVersion);
			if (id == null) {
				id = new ID();
				id.setTableName(tableName);
			}
			id.setIndex(idIndex);
			save(id, historyVersion);
		}
	}

	public void setCurrent(String tableName, int idIndex) {
		setCurrent(tableName, idIndex, JsonDBService.CURRENT_VERSION);
	}



}

/*
 * Keeps a single database-info record in the main JSON database, always under the key "DBInfo".
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.DBInfo;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class DBInfoDao {

	private final JsonDBService jsonDBService;

	public DBInfoDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	public static final String TABLE_NAME = "DBInfo";

	public DBInfo save(DBInfo insert) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// Forcing the key makes every save replace the one stored record.
			insert.setId(TABLE_NAME);
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public DBInfo findOne() {
		DBInfo ret = null;
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			ret = dbConnection.findById(TABLE_NAME, DBInfo.class);
			// On first read, a record with version 0 is created and stored. Callers therefore get
			// a non-null result whenever a connection exists.
			if (ret == null) {
				ret = new DBInfo();
				ret.setId(TABLE_NAME);
				ret.setVersion(0);
				dbConnection.insert(ret);
			}
		}
		return ret;
	}
}

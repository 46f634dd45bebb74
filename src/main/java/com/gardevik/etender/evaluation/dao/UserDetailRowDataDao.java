/*
 * Manages UserDetailRowData rows in the project JsonDB store. New rows get numeric string ids from
 * IDDao's counter for this table, and rows are found or deleted by user id with quoted JXPath
 * queries. Each method fetches the template per call and skips work or returns null when it is
 * missing.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserDetailRowDataDao {

	private final JsonDBService jsonDBService;
	private final IDDao iDDao;
	public static final String TABLE_NAME = "UserDetailRowData";

	// constructor injection
	public UserDetailRowDataDao(JsonDBService jsonDBService, IDDao idDao) {
		this.jsonDBService = jsonDBService;
		this.iDDao = idDao;
	}
	
	public void saveUserDetailRowData(List<UserDetailRowData> inserts, boolean isHaveId) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			// When isHaveId is false, any ids already on the rows are overwritten.
			if (!isHaveId) {
				//赋予ID
				AtomicInteger id = new AtomicInteger(iDDao.getNextAndIncrement(TABLE_NAME, inserts.size()));
				// The counter call reserves inserts.size() ids, and the ids run from the returned
				// value plus one: a return of 10 for three rows gives 11, 12 and 13.
				inserts.forEach(bean -> bean.setId(String.valueOf(id.incrementAndGet())));
			}
			dbConnection.upsert(inserts, UserDetailRowData.class);
		}
	}
	
	public void saveUserDetailRowData(UserDetailRowData insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			// Only a row with a null or empty id gets a fresh counter value; a row that already
			// has one is upserted over its existing record.
			if (StringUtils.isEmpty(insert.getId())) {
				insert.setId(String.valueOf(iDDao.getNextAndIncrement(TABLE_NAME)));
			}
			dbConnection.upsert(insert);
		}
	}
	
	public List<UserDetailRowData> findDetailRowDataByUserId(String userId) {
		String jxQuery = String.format("/.[userId=%s]", toJxLiteral(userId));
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.find(jxQuery, UserDetailRowData.class);
		}
		return null;
	}
	
	public UserDetailRowData findDetailRowDataByBillitemIdAndUserId(int billitemId, String userId) {
		// The two chained predicates require a match on both the user id and billitemId, which is
		// compared against the number written as a quoted literal; findOne yields a single row.
		String jxQuery = String.format("/.[userId=%s]/.[billitemId='%d']", toJxLiteral(userId), billitemId);
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findOne(jxQuery, UserDetailRowData.class);
		}
		return null;
	}

	public List<UserDetailRowData> findAllDetailRowData() {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			String jxQuery = String.format("/.[not(userId='')]");
			return dbConnection.find(jxQuery, UserDetailRowData.class);
		}
		return null;
	}

	public void deleteDetailRowDataByUserId(String userId) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			String jxQuery = String.format("/.[userId=%s]", toJxLiteral(userId));
			// Removes every row that matches the user id in one call.
			dbConnection.findAllAndRemove(jxQuery, UserDetailRowData.class);
		}
	}
	
	public UserDetailRowData findOneDetailRowData(String id) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(id, UserDetailRowData.class);
		}
		return null;
	}

	private static String toJxLiteral(String value) {
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0) {
			return "'" + text + "'";
		}
		if (text.indexOf('"') < 0) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}
}

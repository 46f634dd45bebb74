/*
 * Reads and writes ETLDTO status records in the main JSON database. Records are saved as given,
 * with no id assigned here. They are looked up through field queries by source project id, target
 * project id or status.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ETLDTO;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.jfree.util.Log;
import org.springframework.stereotype.Service;

@Service
public class ETLStatusDao {

	private final JsonDBService jsonDBService;

	public ETLStatusDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	public static final String TABLE_NAME = "etlStatus";



	public ETLDTO save(ETLDTO insert) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public List<ETLDTO> save(List<ETLDTO> inserts) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && inserts != null) {
			dbConnection.upsert(inserts, ETLDTO.class);
		}
		return inserts;
	}

	public ETLDTO findByQueryProjectId(int queryProjectId) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		// The field name sourcePorjectId must match the stored property exactly. The number is
		// placed inside quotes, so 12 gives /.[sourcePorjectId='12'].
		String jxQuery = String.format("/.[sourcePorjectId='%d']", queryProjectId);
		if (dbConnection != null) {
			return dbConnection.findOne(jxQuery, ETLDTO.class);
		}
		return null;

	}
	
	public ETLDTO findByProjectId(int newProjectId){
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		// Same quoted-number form as the source lookup, but matched against targetProjectId.
		String jxQuery = String.format("/.[targetProjectId='%d']", newProjectId);
		if(dbConnection != null){
			return dbConnection.findOne(jxQuery, ETLDTO.class);
		}
		return null;
	}

	public List<ETLDTO> findByStatus(int status){
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		// Logs through org.jfree.util.Log before querying.
		Log.info("findByStatus");

		// Returns every record with the given status as a list, unlike the two project lookups,
		// which return one record.
		String jxQuery = String.format("/.[status='%d']", status);
		if (dbConnection != null) {
			return dbConnection.find(jxQuery, ETLDTO.class);
		}
		return null;
	}

	public List<ETLDTO> findAll(){
		final JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		Log.info("start findAll");
		if (dbConnection != null) {
			return dbConnection.findAll(ETLDTO.class);
		}
		return null;
	}
}

/*
 * Stores one evaluation-accuracy record per project database under the fixed key
 * "EvaluationAccuracy". save overwrites it, findOne reads it and delete removes it.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.EvaluationAccuracy;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class EvaluationAccuracyDao {

	private final JsonDBService jsonDBService;

	public EvaluationAccuracyDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	public EvaluationAccuracy save(EvaluationAccuracy insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// Forcing the key means any object passed in replaces the single stored record,
			// whatever id it carried.
			insert.setId("EvaluationAccuracy");
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public EvaluationAccuracy findOne() {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById("EvaluationAccuracy", EvaluationAccuracy.class);
		}
		return null;
	}


	public void delete(EvaluationAccuracy bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		// The key is set before the connection check, so the bean must be non-null even when no
		// database is available.
		bean.setId("EvaluationAccuracy");
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}
}

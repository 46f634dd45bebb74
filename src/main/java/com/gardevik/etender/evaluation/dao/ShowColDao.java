/*
 * Keeps one ShowCol record in the project JsonDB store under the fixed id "ShowCol", so save,
 * findOne and delete all address the same document. Each call fetches the template anew and skips
 * the store, or returns null, when none is available.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ShowCol;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class ShowColDao {
	
	private final JsonDBService jsonDBService;
	
	// constructor injection
	public ShowColDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}
	
	public ShowCol save(ShowCol insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// Forcing the fixed id makes every save overwrite the one record instead of adding
			// another.
			insert.setId("ShowCol");
			dbConnection.upsert(insert);
		}
		return insert;
	}
	
	
	public ShowCol findOne() {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById("ShowCol", ShowCol.class);
		}
		return null;
	}
	
	
	public void delete(ShowCol bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		bean.setId("ShowCol");
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}
	
}

/*
 * Keeps one ShowCont record per project database under the fixed key "ShowCont". save, findOne and
 * delete all act on that single record.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ShowCont;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class EvaluationShowContDao {

	private final JsonDBService jsonDBService;

	public EvaluationShowContDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	public ShowCont save(ShowCont insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// Any object saved replaces the stored record, whatever id it carried.
			insert.setId("ShowCont");
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public ShowCont findOne() {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById("ShowCont", ShowCont.class);
		}
		return null;
	}


	public void delete(ShowCont bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		// The bean gets the fixed key before removal, and it must be non-null even without a
		// connection.
		bean.setId("ShowCont");
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}
}

/*
 * Keeps one OrderConfig record per project database under the fixed key "OrderConfig". save
 * overwrites it, findOne reads it and delete removes it.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.OrderConfig;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class EvaluationSortDao {

	private final JsonDBService jsonDBService;

	public EvaluationSortDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
	}

	public OrderConfig save(OrderConfig insert) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// Overwriting the id makes every save replace the one stored configuration.
			insert.setId("OrderConfig");
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public OrderConfig findOne() {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		if (dbConnection != null) {
			// Unlike DBInfoDao, no default record is created here when nothing is found.
			return dbConnection.findById("OrderConfig", OrderConfig.class);
		}
		return null;
	}


	public void delete(OrderConfig bean) {
		JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
		// The bean must be non-null; it is given the fixed key before remove is called.
		bean.setId("OrderConfig");
		if (dbConnection != null) {
			dbConnection.remove(bean);
		}
	}
}

/*
 * Works like JsonDBDao but points at the main store: only the template lookup changes, so every
 * inherited read and write goes there.
 */
package com.gardevik.etender.evaluation.dao.upgrade;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

public class JsonDBMainDao<T> extends JsonDBDao<T> {
	public JsonDBMainDao(JsonDBService jsonDBService) {
		super(jsonDBService);
	}

	@Override
	protected JsonDBTemplate getDBTemplate() {
		return jsonDBService.getMainJsonDBTemplate(this.version);
	}
}

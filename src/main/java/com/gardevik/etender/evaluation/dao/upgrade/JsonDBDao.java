/*
 * Generic versioned DAO for the schema-upgrade code. A subclass names the entity type T, whose
 * JsonDbUpgradeVersion and JsonDbUpgradeClass annotations give the schema version, the collection
 * and an optional fixed id. Every operation resolves a template for that version through
 * getDBTemplate, which subclasses can redirect, and returns null or does nothing when no template
 * is available.
 */
package com.gardevik.etender.evaluation.dao.upgrade;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.dbupgrade.JsonDBObjectIdMethod;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.List;

public class JsonDBDao<T> {
	private Class<T> entityClass;
	protected final JsonDBService jsonDBService;
	protected final int version;
	protected final String collection;
	protected final String defaultId;
	protected boolean isDefalutId = false;
	protected JsonDBObjectIdMethod idMethod = null;

	@SuppressWarnings("unchecked")
	public JsonDBDao(JsonDBService jsonDBService) {
		this.jsonDBService = jsonDBService;
		// Reads T from the type argument of the direct superclass, so an instance must come from a
		// subclass that fixes T. A plain new JsonDBDao<Foo>(...) has no parameterized superclass,
		// and the cast fails.
		ParameterizedType pt = (ParameterizedType) getClass().getGenericSuperclass();
		this.entityClass = (Class<T>) pt.getActualTypeArguments()[0];
		// Both annotations must be on the entity class; otherwise getAnnotation returns null and
		// the constructor throws.
		this.version = this.entityClass.getAnnotation(JsonDbUpgradeVersion.class).version();

		JsonDbUpgradeClass ann = entityClass.getAnnotation(JsonDbUpgradeClass.class);
		this.collection = ann.collection();
		this.defaultId = ann.defaultId();
		// A fixed id is used only when idType is DEFAULT, defaultId is set and the @Id field has
		// public accessors.
		if (ann.idType() == JsonDbUpgradeClass.IdType.DEFAULT && !this.defaultId.equals("")) {
			this.idMethod = new JsonDBObjectIdMethod(this.entityClass);
			this.isDefalutId = this.idMethod.isValid();
		}
	}
	
	protected JsonDBTemplate getDBTemplate() {
		return jsonDBService.getJsonDBTemplate(version);
	}

	public T findOne(Object id) {
		JsonDBTemplate dbConnection = getDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(id, entityClass);
		}
		return null;
	}

	public T findOne() {
		JsonDBTemplate dbConnection = getDBTemplate();
		if ((dbConnection != null) && (!this.defaultId.equals(""))) {
			return dbConnection.findById(this.defaultId, entityClass);
		}
		return null;
	}

	public List<T> findByJxQuery(String jxQuery) {
		JsonDBTemplate dbConnection = getDBTemplate();
		if (dbConnection != null) {
			return dbConnection.find(jxQuery, this.entityClass);
		}
		return null;
	}

	public List<T> findAll() {
		JsonDBTemplate dbConnection = getDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findAll(this.entityClass);
		}
		return null;
	}

	public void save(T insert) {
		JsonDBTemplate dbConnection = getDBTemplate();
		if (dbConnection != null) {
			// Writing the fixed id before the upsert makes repeated saves replace one record.
			if (this.isDefalutId) {
				try {
					this.idMethod.setId(insert, this.defaultId);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			dbConnection.upsert(insert);
		}
	}

	public List<T> save(List<T> inserts) {
		// An empty list returns at once without touching the store.
		if (inserts.isEmpty()) {
			return inserts;
		}
		JsonDBTemplate dbConnection = getDBTemplate();
		if ((dbConnection != null) && (inserts != null)) {
			dbConnection.upsert(inserts, this.entityClass);
		}
		return inserts;
	}

	public void deleteAll() {
		JsonDBTemplate dbConnection = getDBTemplate();
		if (dbConnection != null) {
			dbConnection.dropCollection(this.entityClass);
			dbConnection.createCollection(this.entityClass);
		}
	}
}

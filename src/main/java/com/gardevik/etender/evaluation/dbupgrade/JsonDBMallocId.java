/*
 * Assigns and tracks auto-increment ids for entities whose JsonDbUpgradeClass annotation has
 * idType INC, using the annotation's collection as the counter name in an IDBaseDao. malloc gives
 * ids to new objects, and updateMaxId raises the stored counter to the largest id already present
 * so that later malloc calls do not reuse it. Both reach the id through JsonDBObjectIdMethod and
 * skip classes that lack the annotation, INC or accessors. The two nested services bind this logic
 * to the main-store and project-store counters.
 */
package com.gardevik.etender.evaluation.dbupgrade;

import com.gardevik.etender.evaluation.dao.IDBaseDao;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.dao.MainDBIDDao;
import com.gardevik.etender.evaluation.upgradedomain.JsonDbUpgradeClass;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

public class JsonDBMallocId {
	private final IDBaseDao iDDao;
	private final int historyVersion = 0;

	public JsonDBMallocId(IDBaseDao iDDao) {
		this.iDDao = iDDao;
	}

	public <T> void malloc(T obj) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> clazz = obj.getClass();
		String tableName = getTableName(clazz);
		if ((tableName != null) && isIncIdObject(clazz)) {
			JsonDBObjectIdMethod om = new JsonDBObjectIdMethod(clazz);
			if (!om.isValid()) {
				return;
			}
			// Only an object whose id reads as 0 gets a new one; a String id must parse as an int,
			// or getId throws.
			if (om.getId(obj) == 0) {
				om.setId(obj, this.iDDao.getNextAndIncrement(tableName, 0, historyVersion));
			}
		}
	}

	public <T> void malloc(List<T> objs) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (objs.isEmpty()) {
			return;
		}
		// The first element's class decides the table and the accessors used for every element.
		Class<?> clazz = objs.get(0).getClass();

		Iterator<T> iterObj = objs.iterator();
		String tableName = getTableName(clazz);
		if ((tableName != null) && isIncIdObject(clazz)) {
			JsonDBObjectIdMethod om = new JsonDBObjectIdMethod(clazz);
			if (!om.isValid()) {
				return;
			}
			// Reserves objs.size() ids at once, and the ids start one above the returned value: 7
			// for three objects gives 8, 9 and 10.
			AtomicInteger id = new AtomicInteger(this.iDDao.getNextAndIncrement(tableName, objs.size(), historyVersion));
			while (iterObj.hasNext()) {
				om.setId(iterObj.next(), id.incrementAndGet());
			}
		}
	}

	public <T> void updateMaxId(T obj)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Class<?> clazz = obj.getClass();
		String tableName = getTableName(clazz);
		if ((tableName != null) && isIncIdObject(clazz)) {
			JsonDBObjectIdMethod om = new JsonDBObjectIdMethod(clazz);
			if (!om.isValid()) {
				return;
			}
			int objId = om.getId(obj);
			if (objId > this.iDDao.getCurrent( tableName)) {
				this.iDDao.setCurrent( tableName, objId, historyVersion);
			}
		}
	}

	public <T> void updateMaxId(List<T> objs)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		if (objs.isEmpty()) {
			return;
		}
		Class<?> clazz = objs.get(0).getClass();
		String tableName = getTableName(clazz);
		if ((tableName != null) && isIncIdObject(clazz)) {
			JsonDBObjectIdMethod om = new JsonDBObjectIdMethod(clazz);
			if (!om.isValid()) {
				return;
			}
			// Starting at -1 makes any non-negative id a candidate for the maximum.
			int objId = -1;
			for (T obj : objs) {
				int id = om.getId(obj);
				if (id > objId) {
					objId = id;
				}
			}
			if (objId > this.iDDao.getCurrent( tableName, historyVersion)) {
				this.iDDao.setCurrent( tableName, objId, historyVersion);
			}
		}
	}

	private String getTableName(Class<?> clazz) {
		JsonDbUpgradeClass ann = clazz.getAnnotation(JsonDbUpgradeClass.class);
		return ann == null ? null : ann.collection();
	}

	private boolean isIncIdObject(Class<?> clazz) {
		JsonDbUpgradeClass ann = clazz.getAnnotation(JsonDbUpgradeClass.class);
		return (ann != null) && (ann.idType() == JsonDbUpgradeClass.IdType.INC);
	}
	
	@Service
	public static class JsonDBMainMallocId extends JsonDBMallocId {
		public JsonDBMainMallocId(MainDBIDDao iDDao) {
			super(iDDao);
		}
	}
	
	@Service
	public static class JsonDBProjectMallocId extends JsonDBMallocId {
		public JsonDBProjectMallocId(IDDao iDDao) {
			super(iDDao);
		}
	}
}

/*
 * Holds the database name for each thread, and JsonDBService reads it to build cache keys, so
 * switchDb must run first on that thread.
 */
package com.gardevik.etender.evaluation.jsondb;

public class JsonDBThreadLocal {

	private static final ThreadLocal<String> dbNameThreadLocal = new ThreadLocal<String>();

	/**
	 * 根据历史版本的key切换到不同数据库
	 *
	 * @param projectId
	 */
	public static void switchDb(String projectId) {
		dbNameThreadLocal.set(projectId);
	}

	public static String getDbName() {
		return dbNameThreadLocal.get();
	}
}

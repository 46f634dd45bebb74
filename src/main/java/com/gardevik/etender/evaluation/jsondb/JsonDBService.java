/*
 * Hands out JsonDBTemplate connections from a Guava LoadingCache keyed by "name$version". The name
 * is either MAIN_DB or the database name set for the current thread in JsonDBThreadLocal, and
 * CURRENT_VERSION marks the live version. On a miss, the loader splits the key and asks the
 * LayerContext layer chosen by the name to create the database, passing this service along. Path
 * helpers read a Project from the main database, get its dbPath by reflection, and have storage
 * create the jsondb folder or a round subfolder. Lookup failures are printed and returned as null.
 */
package com.gardevik.etender.evaluation.jsondb;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.nextDBLayer.LayerContext;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JsonDBService {

	private final Logger log = LoggerFactory.getLogger(getClass());
	public static final String CIPHER_KEY = "REPLACE_WITH_CIPHER_KEY";
	/**
	 * 工程库 @Secret 字段的密钥 (Base64 的 AES 密钥): 设置 etender.jsondb.cipher-key (Spring 配置或系统属性), 没有时用占位符
	 */
	@Value("${etender.jsondb.cipher-key:DB_CIPHER_KEY_PLACEHOLDER}")
	public String cipherKey = System.getProperty("etender.jsondb.cipher-key", "DB_CIPHER_KEY_PLACEHOLDER");

	/**
	 * 升级对象的扫描包路径
	 */
	public static final String UPGRADESCANPACKAGE = "com.gardevik.etender.evaluation.upgradedomain.versions";
	/**
	 * Jsondb缓存回收监听
	 */
	private final RemovalListener<String, JsonDBTemplate> jsondbRemovalListener;
	/**
	 * Jsondb缓存加载器
	 */
	private final CacheLoader<String, JsonDBTemplate> jsondbCacheLoader;
	/**
	 * Jsondb缓存
	 */
	private final LoadingCache<String, JsonDBTemplate> jsondbCache;

	public final StorageService storageService;
	public static final String MAIN_DB = "MAIN_DB";
	/**
	 * Used as the version part for the live database, for example the key "MAIN_DB$-1".
	 */
	public static final int CURRENT_VERSION = -1;

	public JsonDBService(StorageService storageService) {
		this.storageService = storageService;
		this.jsondbRemovalListener = new RemovalListener<String, JsonDBTemplate>() {
			@Override
			public void onRemoval(RemovalNotification<String, JsonDBTemplate> notification) {
				log.info(notification.getKey() + " was removed, cause is " + notification.getCause());
			}
		};
		this.jsondbCacheLoader = new CacheLoader<String, JsonDBTemplate>() {
			@Override
			public JsonDBTemplate load(final String key) throws Exception {
				return jsonDBLoader(key);
			}
		};
		this.jsondbCache = createJsonDBCache(jsondbRemovalListener, jsondbCacheLoader);
	}

	public LoadingCache<String, JsonDBTemplate> createJsonDBCache(
			com.google.common.cache.RemovalListener<String, JsonDBTemplate> removalListener,
			CacheLoader<String, JsonDBTemplate> cacheLoader) {
		// Allows five concurrent update segments, drops entries after seven days without access,
		// caps the cache at 10000 entries and records statistics. Weak values let the garbage
		// collector drop a template that no caller still holds, and the next get then reloads it
		// through the loader. The listener logs every removal with its cause.
		return CacheBuilder.newBuilder().concurrencyLevel(5).expireAfterAccess(7, TimeUnit.DAYS).initialCapacity(10)
				.maximumSize(10000).recordStats().weakValues().removalListener(removalListener)
				.build(cacheLoader);
	}

	/**
	 * 删除数据库缓存
	 */
	public void deleteDBCache(String projectKey, int histroyVersion) {
		// The key must match the get format exactly: for example, deleteDBCache("p1", -1)
		// invalidates "p1$-1", the entry that getJsonDBTemplate(-1) uses while the thread's
		// database name is "p1".
		jsondbCache.invalidate(projectKey + "$" + histroyVersion);
	}

	private JsonDBTemplate jsonDBLoader(String key) throws Exception {
		// The dollar sign is escaped because split takes a regex; for example, "MAIN_DB$-1" gives
		// ["MAIN_DB", "-1"] and version -1. Names must not contain '$', or the version part shifts
		// and parsing fails.
		String[] keys = key.split("\\$");
		int version = Integer.parseInt(keys[1]);
		return createDB(keys[0], version);
	}

	private JsonDBTemplate createDB(String key, int histroyVersion) throws Exception {
		return LayerContext.getLayer(key).createDB(key, histroyVersion, this);
	}

	/**
	 * Expects index 0 to hold the project id as a decimal string and index 1 the round folder
	 * name, such as ["12", "3"]. It returns null when project 12 or its dbPath cannot be found.
	 */
	public File findProjectDBFilePath(List<String> historysProjectPath) throws IOException {
		String dbPath = getProjectDbPath(Integer.valueOf(historysProjectPath.get(0)));

		if (dbPath != null) {
			return findMutiDBSource(dbPath, historysProjectPath.get(1));
		} else {
			return null;
		}
	}

	/**
	 * Round folder lookup by numeric ids, for example stage 3 of project 12 becomes folder name
	 * "3" under that project's jsondb path.
	 */
	public File findMutiDBFilePath(int projectId, int stageId) throws IOException {
		String dbPath = getProjectDbPath(projectId);

		if (dbPath != null) {
			return findMutiDBSource(dbPath, String.valueOf(stageId));
		} else {
			return null;
		}
	}

	public File findProjectDBFilePath(int projectId) throws IOException {
		String dbPath = getProjectDbPath(projectId);

		if (dbPath != null) {
			return findDBSource(dbPath);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as the list form, taking the id and round name from the first two array
	 * elements.
	 */
	public File findMutiRoundPath(String[] split) throws IOException {
		String dbPath = getProjectDbPath(Integer.valueOf(split[0]));

		if (dbPath != null) {
			return findMutiDBSource(dbPath, split[1]);
		} else {
			return null;
		}
	}

	/**
	 * 创建数据库文件夹
	 *
	 * @throws IOException
	 */
	public File findDBSource(String path) throws IOException {
		return storageService.createFileDir(path, "jsondb" + File.separator);
	}

	/**
	 * 创建数据库文件夹
	 *
	 * @throws IOException
	 */
	private File findMutiDBSource(String path, String muti) throws IOException {
		return storageService.createFileDir(muti, "jsondb" + File.separator + path + File.separator);
	}

	private String getProjectDbPath(int projectId) {
		// The project record always comes from the live main database, whichever database the
		// thread has selected, because MAIN_DB keys ignore JsonDBThreadLocal.
		JsonDBTemplate dbConnection = getMainJsonDBTemplate(CURRENT_VERSION);
		if (dbConnection != null) {
			Object project = dbConnection.findById(projectId, Project.class);
			if (project != null) {
				try {
					// Reflection failures are printed and swallowed, so the caller sees null just
					// as for a missing project.
					return getDbPath(dbConnection, project);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public JsonDBTemplate getJsonDBTemplate(int histroyVersion) {
		try {
			// Depends on switchDb having run on this thread; with no name set, the key becomes
			// "null$-1" and the loader is asked for a database named "null".
			return jsondbCache.get(JsonDBThreadLocal.getDbName() + "$" + histroyVersion);
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	public JsonDBTemplate getJsonDBTemplate() {
		return this.getJsonDBTemplate(JsonDBService.CURRENT_VERSION);
	}

	public JsonDBTemplate getMainJsonDBTemplate(int histroyVersion) {
		try {
			return jsondbCache.get(MAIN_DB + "$" + histroyVersion);
		} catch (ExecutionException e) {
			e.printStackTrace();
			return null;
		}
	}

	public JsonDBTemplate getMainJsonDBTemplate() {
		return this.getMainJsonDBTemplate(JsonDBService.CURRENT_VERSION);
	}

	public static String getDbPath(JsonDBTemplate dbConnection, Object project) throws Exception {
		// The project type is taken from the connection's registered "project" collection, so the
		// getter is found on whatever class that collection uses, and the method returns null when
		// no such collection exists.
		Class<?> clazz = dbConnection.getCollectionClazz("project");
		if (clazz == null) {
			return null;
		}
		// getMethod throws NoSuchMethodException when the class has no public getDbPath, and
		// getProjectDbPath catches it and returns null.
		Method getterDbPath = clazz.getMethod("getDbPath");
		if (getterDbPath == null) {
			return null;
		}
		return (String) getterDbPath.invoke(project);
	}
}

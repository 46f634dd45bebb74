/*
 * Upgrades the JsonDB data of every project. It backs up the jsondb folder, collects each
 * @JsonDbEtl bean whose version is above the stored DBInfo version and applies them in ascending
 * version order to each project. It then records the highest version seen and deletes the backup.
 * Any failure logs a message and ends the process with exit status 1, leaving the backup for the
 * next run to restore from.
 */
package com.gardevik.etender.evaluation.dbupgrade;

import com.gardevik.etender.config.ServerConfiguration;
import com.gardevik.etender.evaluation.dao.DBInfoDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.DBInfo;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class JsonDbUpgradeTask {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private final ProjectDao projectDao;
	private final DBInfoDao dbInfoDao;
	/**
	 * The highest version among all step beans, including steps already applied. getEtls sets it
	 * and updateDBVersion writes it back, so getEtls must run first.
	 */
	private int lastVersion;

	@Resource
	private ApplicationContext applicationContext;

	public JsonDbUpgradeTask(ProjectDao projectDao, DBInfoDao dbInfoDao) {
		this.projectDao = projectDao;
		this.dbInfoDao = dbInfoDao;
	}

	private void updateDBVersion() {
		DBInfo info = this.dbInfoDao.findOne();
		info.setVersion(lastVersion);
		this.dbInfoDao.save(info);
	}

	private List<UpgradeEtl> getEtls() throws NoSuchMethodException, SecurityException {
		int dbVersion = this.dbInfoDao.findOne().getVersion();
		List<UpgradeEtl> etls = new ArrayList<UpgradeEtl>();

		Map<String,Object> etlbeans = applicationContext.getBeansWithAnnotation(JsonDbEtl.class);
		for(Object etlbean:etlbeans.values()) {
			Class<?> clazz = etlbean.getClass();
			JsonDbEtl ann = clazz.getAnnotation(JsonDbEtl.class);
			if (dbVersion < ann.version()) {
				// The upgrade method must be declared on the bean's class with one int parameter;
				// otherwise getDeclaredMethod throws and the whole upgrade fails.
				Method method = clazz.getDeclaredMethod(ann.upgradeMethod(),  int.class);
				etls.add(new UpgradeEtl(ann.version(), etlbean, method));
			}
			if (this.lastVersion < ann.version())
				this.lastVersion = ann.version();
		}
		etls.sort(Comparator.comparing(UpgradeEtl::getVersion));
		return etls;
	}

	private File backupProjectFolder(String path) throws IOException {
		File sourceFile = FileUtils.getFile(new String[] { path });
		if (!sourceFile.exists()) {
			return null;
		}
		File targetFile = FileUtils.getFile(new String[] { path + "_bak" });
		// A leftover _bak folder, which upgrade deletes only after success, is copied back over
		// the live folder before the upgrade runs again; otherwise a fresh backup is taken.
		if (targetFile.exists()) {
			FileUtils.deleteDirectory(sourceFile);
			FileUtils.copyDirectory(targetFile, sourceFile);
		} else {
			FileUtils.copyDirectory(sourceFile, targetFile);
		}
		return targetFile;
	}

	private void upgradeProject(Project proj, String baseDir, List<UpgradeEtl> etls) throws Exception {
		log.info("upgrade project: " + proj.getId() + ", guid: " + proj.getGuid() + ", path:" + proj.getDbPath());
		File sourceFile = FileUtils.getFile(new String[] { baseDir + "/" + proj.getDbPath() });
		if (!sourceFile.exists()) {
			log.info("project forder is not exists!");
			return;
		}
		for (UpgradeEtl elt : etls) {
			log.info("elt version is:" + elt.version);
			elt.run(proj);
		}
	}

	private void upgrade() throws Exception {
		String baseDir = ServerConfiguration.getInstance().getEtenderDir() + "/" + "jsondb";
		File backupFile = backupProjectFolder(baseDir);

		List<Project> projs = this.projectDao.findAll();
		List<UpgradeEtl> etls = getEtls();
		for (Project proj : projs) {
			upgradeProject(proj, baseDir, etls);
		}
		// The version is recorded once, after every project is upgraded, so a failure part-way
		// leaves the old version and the whole set of steps reruns.
		updateDBVersion();

		if (backupFile != null) {
			FileUtils.deleteDirectory(backupFile);
		}
		System.gc();
	}

	public void run() {
		long start = System.currentTimeMillis();
		try {
			upgrade();
		} catch (Exception e) {
			log.info("project upgrade failed!");
			e.printStackTrace();
			System.exit(1);
		}
		long end = System.currentTimeMillis();
		log.info("全部升级完成，时长：" + (end - start));
	}

	static class UpgradeEtl {
		private Integer version;
		private Object object;
		private Method method;

		public UpgradeEtl(Integer version, Object object, Method method) {
			this.version = version;
			this.object = object;
			this.method = method;
		}

		public int getVersion() {
			return version;
		}

		public boolean run(Project proj) throws Exception {
			// Points this thread's JsonDB at the project before invoking the step with the project
			// id; the step's boolean result is returned, but upgradeProject ignores it.
			JsonDBThreadLocal.switchDb(String.valueOf(proj.getId()));
			return (boolean) method.invoke(object, proj.getId());
		}
	};
}

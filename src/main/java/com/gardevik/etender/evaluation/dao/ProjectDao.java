/*
 * Stores projects in the main JSON database, with numeric ids taken from the "Project" counter in
 * MainDBIDDao. save gives a new id to a project whose id is 0. saveInETL keeps the incoming id and
 * only raises the counter, so later saves do not reuse that id. Lookups go by id, by
 * tbqProjectGUID (which may match several projects) or by guid.
 */
package com.gardevik.etender.evaluation.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ID;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProjectDao {

	private final JsonDBService jsonDBService;
	private final MainDBIDDao iDDao;

	public ProjectDao(JsonDBService jsonDBService, MainDBIDDao iDDao) {
		this.jsonDBService = jsonDBService;
		this.iDDao = iDDao;
	}

	public static final String TABLE_NAME = "Project";

	public Project save(Project insert) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null && insert != null) {
			// With the counter at 40, a project with id 0 is stored as 41 and the counter becomes
			// 41.
			if (insert.getId() == 0) {
				insert.setId(iDDao.getNextAndIncrement(TABLE_NAME));
			}
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public Project saveInETL(Project insert){
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if(dbConnection != null && insert != null){
			ID maxId = new ID();
			// Locks the same interned name that IDBaseDao locks, so this check-and-write cannot
			// interleave with project id assignment in the same JVM.
			synchronized (TABLE_NAME.intern()) {
				ID current = iDDao.findOne(TABLE_NAME);
				// The counter only moves upward. At 40, an incoming id of 55 sets it to 55 and the
				// next save yields 56, while an incoming id of 30 leaves it at 40.
				if(current == null || current.getIndex() < insert.getId()){
					maxId.setIndex(insert.getId());
					maxId.setTableName(TABLE_NAME);
					iDDao.save(maxId);
				}
			}
			dbConnection.upsert(insert);
		}
		return insert;
	}

	public Project findOne(int projectId) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findById(projectId, Project.class);
		}
		return null;
	}

	public List<Project> findByProjectGuid(String tbqProjectGUID) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		String jxQuery = String.format("/.[tbqProjectGUID='%s']", tbqProjectGUID);
		if (dbConnection != null) {
			return dbConnection.find(jxQuery, Project.class);
		}
		return null;
	}
	
	public Project findByGuid(String guid){
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		String jxQuery = String.format("/.[guid='%s']", guid);
		if(dbConnection != null){
			return dbConnection.findOne(jxQuery, Project.class);
		}
		return null;
	}

	public List<Project> findAll() {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if (dbConnection != null) {
			return dbConnection.findAll(Project.class);
		}
		return null;
	}

	public void remove(Project project) {
		JsonDBTemplate dbConnection = jsonDBService.getMainJsonDBTemplate();
		if(dbConnection != null){
			dbConnection.remove(project);
		}
	}

}

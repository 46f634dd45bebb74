/*
 * Saves reviewers' remarks from an edited tree row back into a project's JSON database.
 * saveEvaluationDetail reads the project id and an optional areatype from the row and switches the
 * thread's database to that project. INA rows go to a path that keys detail rows by row id plus
 * user; every other area type goes to a path that can also update the bill item's own remark. Both
 * paths treat each rowData key except areatype as an entry whose value is a map that may hold a
 * remark, and both evict the project's cached file after saving.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.evaluation.common.TBQProjectAreaType;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.UserDetailRowDataDao;
import com.gardevik.etender.evaluation.domain.Billitem;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.i.EvaluationBillItemDataService;
import com.gardevik.etender.evaluation.i.EvaluationFileCacheService;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.google.common.base.Objects;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EvaluationBillItemDataServiceImp implements EvaluationBillItemDataService {
	private Logger log = LoggerFactory.getLogger(this.getClass());

	private final BillItemDao billItemDao;
	private final EvaluationFileCacheService fileCacheService;
	private final UserDetailRowDataDao userDetailRowDataDao;


	public EvaluationBillItemDataServiceImp(BillItemDao billItemDao, EvaluationFileCacheService fileCacheService,
			UserDetailRowDataDao userDetailRowDataDao) {
		this.billItemDao = billItemDao;
		this.fileCacheService = fileCacheService;
		this.userDetailRowDataDao = userDetailRowDataDao;
	}

	@Override
	public boolean saveEvaluationDetail(SubProjectTreeIndex.DataLevelTree dataLevelTree) {
		boolean isSuccess = false;
		int projectId = dataLevelTree.projectId;
		// areatype defaults to 0 when absent and must be stored as an Integer, since the cast
		// throws otherwise.
		int areatype = 0;
		if (dataLevelTree.rowData.containsKey("areatype"))
			areatype = (Integer) dataLevelTree.rowData.get("areatype");
		// A non-positive project id skips all work and returns false.
		if (projectId > 0) {
			JsonDBThreadLocal.switchDb(String.valueOf(projectId));

			switch (TBQProjectAreaType.getAreaType(areatype)) {
			case INA:
				isSuccess = saveYNEvaluationDetail(projectId, dataLevelTree);
				break;
			default:
				isSuccess = saveDefaultEvaluationDetail(projectId, dataLevelTree);
				break;
			}
		}
		return isSuccess;
	}

	private boolean saveDefaultEvaluationDetail(int projectId, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
		boolean isSuccess = false;
		Set<String> keys = dataLevelTree.rowData.keySet();
		keys.forEach((key) -> {
			// The areatype entry holds a number, not a remark map, so it is skipped before the
			// cast below.
			if (Objects.equal("areatype", key))
				return;
			UserDetailRowData detail = null;
			Billitem billItem = null;
			Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
			if (value != null) {
				// The pte key edits the bill item itself, loaded by rId, so rId must name an
				// existing bill item because the result is used directly.
				if (Objects.equal("pte", key)) {
					billItem = billItemDao.findOne(dataLevelTree.rId);
					if (value.containsKey("remark")) {
						billItem.setRemark(value.get("remark"));
					}
				} else {
					// For other keys, t chooses the detail row: 1 looks up the key's own row for
					// this bill item and creates one if missing, and 2 loads an existing row by
					// rId without ever creating one. Any other t leaves detail null, so nothing is
					// saved.
					switch (dataLevelTree.t) {
					case 1:
						detail = userDetailRowDataDao.findDetailRowDataByBillitemIdAndUserId(dataLevelTree.rId, key);
						if(detail==null){
							detail = new UserDetailRowData();
							detail.setBillitemId(dataLevelTree.rId);
							detail.setUserId(key);
						}
						break;
					case 2:
						detail = userDetailRowDataDao.findOneDetailRowData(String.valueOf(dataLevelTree.rId));
						break;
					default:
						break;
					}
					if (detail != null) {
						if (value.containsKey("remark")) {
							detail.setAdjustremark(value.get("remark"));
						}
					}
				}
			}
			// Entries with a null value reach this point with both references null, so they write
			// nothing.
			if (detail != null) {
				userDetailRowDataDao.saveUserDetailRowData(detail);
			}
			if (billItem != null) {
				billItemDao.save(billItem);
			}
		});
		// The result is true once the loop finishes; an exception inside the loop propagates and
		// skips the cache eviction.
		isSuccess = true;
		fileCacheService.removeProjectFileFromCache(projectId);
		return isSuccess;
	}

	private boolean saveYNEvaluationDetail(int projectId, SubProjectTreeIndex.DataLevelTree dataLevelTree) {
		boolean isSuccess = false;
		Set<String> keys = dataLevelTree.rowData.keySet();
		JsonDBThreadLocal.switchDb(String.valueOf(projectId));
		keys.forEach((key) -> {
			if (Objects.equal("areatype", key))
				return;
			// Detail rows here are looked up by rId joined with the user key, e.g. rId 15 and key
			// u7 give 15u7, while a new row stores only the rId as its row id.
			UserDetailRowData detail = userDetailRowDataDao.findOneDetailRowData(String.valueOf(dataLevelTree.rId) + key);
			Map<String, String> value = (Map<String, String>) dataLevelTree.rowData.get(key);
			// Unlike the default path, every non-null entry is saved, even one with no remark.
			if (value != null) {
				if (detail == null) {
					detail = new UserDetailRowData();
					detail.setRowId(String.valueOf(dataLevelTree.rId));
					detail.setUserId(key);
				}
				if (value.containsKey("remark")) {
					detail.setAdjustremark(value.get("remark"));
				}

				userDetailRowDataDao.saveUserDetailRowData(detail);
			}
		});
		// As in the default path, true is returned and the cache is evicted only if no save
		// throws.
		isSuccess = true;
		fileCacheService.removeProjectFileFromCache(projectId);
		return isSuccess;
	}

}

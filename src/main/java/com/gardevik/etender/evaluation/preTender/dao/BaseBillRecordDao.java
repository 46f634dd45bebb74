/*
 * Stores BaseBillRecord objects through the JsonDBTemplate supplied by JsonDBService, with ids
 * drawn from an IDDao counter keyed by TABLE_NAME. Each method fetches the template on every call
 * and does nothing when it is null: it returns its input unchanged, or null from findAll. Only the
 * single-record save and insert fill in an id, and only when the record's id is 0; the list
 * methods write records with whatever ids they already carry.
 */
package com.gardevik.etender.evaluation.preTender.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * @Package: com.gardevik.etender.evaluation.preTender.dao
 * @Description: <司标>
 */
@Service
public class BaseBillRecordDao {
  private final JsonDBService jsonDBService;
  private final IDDao iDDao;

  /**
   * Key of this table's id counter in IDDao; setId and getId read and move the same counter.
   */
  public static final String TABLE_NAME = "baseBillRecord";

  public BaseBillRecordDao(JsonDBService jsonDBService, IDDao iDDao) {
    this.jsonDBService = jsonDBService;
    this.iDDao = iDDao;
  }

  /**
   * Upserts the whole list in one call without assigning ids, so each record must already carry
   * the id it should be stored under.
   */
  public List<BaseBillRecord> save(List<BaseBillRecord> inserts) {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection == null || inserts == null) {
      return inserts;
    }
    dbConnection.upsert(inserts, BaseBillRecord.class);
    return inserts;
  }

  public List<BaseBillRecord> update(List<BaseBillRecord> inserts) {
    if (inserts.isEmpty()) {
      return inserts;
    }
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection == null || inserts == null) {
      return inserts;
    }
    dbConnection.upsert(inserts, BaseBillRecord.class);
    return inserts;
  }

  public BaseBillRecord save(BaseBillRecord insert) {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection == null || insert == null) {
      return insert;
    }
    // Id 0 marks a record not yet numbered; it takes the next counter value and the counter
    // advances, so saving the same object again keeps its id.
    if (insert.getId() == 0) {
      insert.setId(iDDao.getNextAndIncrement(TABLE_NAME));
    }
    dbConnection.upsert(insert);
    return insert;
  }

  public BaseBillRecord insert(BaseBillRecord insert) {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection == null || insert == null) {
      return insert;
    }
    if (insert.getId() == 0) {
      insert.setId(iDDao.getNextAndIncrement(TABLE_NAME));
    }
    dbConnection.insert(insert);
    return insert;
  }

  public List<BaseBillRecord> findAll() {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection != null) {
      return dbConnection.findAll(BaseBillRecord.class);
    }
    // Returns null, not an empty list, when no template is available, so callers must check for
    // it.
    return null;
  }

  public void delete(BaseBillRecord bean) {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection != null) {
      dbConnection.remove(bean);
    }
  }

  public void delete(List<BaseBillRecord> beans) {
    JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
    if (dbConnection != null) {
      beans.forEach(bean -> dbConnection.remove(bean));
    }
  }

  /**
   * Moves the shared counter, which changes the ids later handed out by the single-record save and
   * insert.
   */
  public void setId(int id) {
    iDDao.setCurrent(TABLE_NAME, id);
  }

  public int getId() {
    return iDDao.getCurrent(TABLE_NAME);
  }
}

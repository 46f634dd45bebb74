/*
 * Persists evaluation rounds through the template the JSON store service returns, and gives new
 * rounds an id and a creation time on their first save. Ids come from a counter the id DAO keeps
 * under the name "mutiRounds". Deletion only flags a round as logically deleted and writes it
 * back, so the record stays and type queries still return it.
 */
package com.gardevik.etender.evaluation.mutiRounds.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.domain.MutiRounds;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundsDao {
    private final JsonDBService jsonDBService;
    private final IDDao iDDao;
    public static final String TABLE_NAME = "mutiRounds";

    public MutiRoundsDao(JsonDBService jsonDBService, IDDao iDDao) {
        this.jsonDBService = jsonDBService;
        this.iDDao = iDDao;
    }

    public MutiRounds save(MutiRounds insert) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            if (insert != null) {
                // An id of 0 marks a round that was never saved, and later saves keep its id and
                // creation time.
                if (insert.getId() == 0) {
                    Date currentTime = new Date();
                    // A new formatter is made on each call, so no formatter instance is shared
                    // between threads.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    insert.setCreateTime(formatter.format(currentTime));
                    insert.setId(iDDao.getNextAndIncrement(TABLE_NAME));
                }
                dbConnection.upsert(insert);
            }
        }
        return insert;
    }

    public List<MutiRounds> findByType(int type) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            // For type 2 the query is /.[type=2].
            String JxQuery = String.format("/.[type=%d]", type);
            return dbConnection.find(JxQuery, MutiRounds.class);
        }
        return null;
    }

    public void delete(MutiRounds bean) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            // The flag is set only when a template exists, so without one the passed bean stays
            // unchanged.
            bean.setLogicdelete(true);
            dbConnection.upsert(bean);
        }
    }

    public MutiRounds findOne(int id) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            return dbConnection.findById(id, MutiRounds.class);
        }
        return null;
    }

    public List<MutiRounds> saveOrder(List<MutiRounds> insert) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            if (insert != null) {
                // Unlike save, this assigns no ids or creation times, and the list is upserted as
                // given.
                dbConnection.upsert(insert);
            }
        }
        return insert;
    }
}

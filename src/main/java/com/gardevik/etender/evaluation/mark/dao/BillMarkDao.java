/*
 * Reads, writes and removes the bill-mark record through the template the JSON store service hands
 * out at call time. It always uses the fixed id "BillMark", so each database holds at most one
 * such record. When no template is returned, nothing is written or removed and reads return null.
 */
package com.gardevik.etender.evaluation.mark.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class BillMarkDao {
    private final JsonDBService jsonDBService;

    public BillMarkDao(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }

    public BillMark save(BillMark insert) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            if (insert != null) {
                insert.setId("BillMark");
                dbConnection.upsert(insert);
            }
        }
        return insert;
    }
    public BillMark findOne() {

        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            return dbConnection.findById("BillMark", BillMark.class);
        }
        return null;
    }

    public void delete(BillMark bean) {
        JsonDBTemplate dbConnection = this.jsonDBService.getJsonDBTemplate();
        // The id is set before the connection check, so the passed bean is changed even when
        // nothing is removed.
        bean.setId("BillMark");
        if (dbConnection != null) {
            dbConnection.remove(bean);
        }
    }

}

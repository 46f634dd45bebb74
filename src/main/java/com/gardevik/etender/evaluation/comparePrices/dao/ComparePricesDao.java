/*
 * Persists and reads the compare-prices record in whichever JSON database the service currently
 * provides. It always uses the fixed id "ComparePrices".
 */
package com.gardevik.etender.evaluation.comparePrices.dao;

import com.gardevik.etender.common.jsondb.JsonDBTemplate;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.jsondb.JsonDBService;

import org.springframework.stereotype.Service;

@Service
public class ComparePricesDao {
    private final JsonDBService jsonDBService;

    public ComparePricesDao(JsonDBService jsonDBService) {
        this.jsonDBService = jsonDBService;
    }
    //保存
    public ComparePrices save(ComparePrices insert) {
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        // With no connection or a null input, nothing is written and the input is returned as
        // given.
        if (dbConnection == null || insert == null) {
            return insert;
        }
        // The fixed id makes upsert replace the earlier record instead of adding another.
        insert.setId("ComparePrices");
        dbConnection.upsert(insert);
        return insert;
    }
    //查询
    public ComparePrices find() {
        JsonDBTemplate dbConnection = jsonDBService.getJsonDBTemplate();
        if (dbConnection != null) {
            // Returns null when no connection is available.
            return dbConnection.findById("ComparePrices", ComparePrices.class);
        }
        return null;
    }

}

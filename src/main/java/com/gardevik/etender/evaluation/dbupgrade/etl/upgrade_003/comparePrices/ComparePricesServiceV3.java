/*
 * Reads and writes the single compare-prices record of one project round in the JSON store,
 * creating a record with its status set to true the first time it is read.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.comparePrices;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.Upgrade_V3Dao;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;

import org.springframework.stereotype.Service;

@Service
public class ComparePricesServiceV3 {

    private final Upgrade_V3Dao.ComparePrices_v3Dao comparePricesDaoV3;

    public ComparePricesServiceV3(Upgrade_V3Dao.ComparePrices_v3Dao comparePricesDaoV3) {
        this.comparePricesDaoV3 = comparePricesDaoV3;
    }

    /**
     * Each call selects the round's store before the DAO runs, using the key projectId + "/" +
     * roundId + " round", so project 12, round 2 gives "12/2 round". A missing record is created,
     * saved and returned, so this never returns null.
     */
    public JsonDBObjects_v3.ComparePrices_v3 find(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        JsonDBObjects_v3.ComparePrices_v3 comparePricesV3 = comparePricesDaoV3.findOne();
        if (comparePricesV3 == null) {
            return createOne(projectId, mutiRoundsId);
        }
        return comparePricesV3;
    }

    private JsonDBObjects_v3.ComparePrices_v3 createOne(int projectId, int mutiRoundsId) {
        JsonDBObjects_v3.ComparePrices_v3 comparePricesV3Init = new JsonDBObjects_v3.ComparePrices_v3();
        comparePricesV3Init.setComparePricesStatus(true);
        save(comparePricesV3Init, projectId, mutiRoundsId);
        return comparePricesV3Init;
    }

    public void save(JsonDBObjects_v3.ComparePrices_v3 comparePricesV3, int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        comparePricesDaoV3.save(comparePricesV3);
    }
}

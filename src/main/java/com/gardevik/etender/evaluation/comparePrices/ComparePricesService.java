/*
 * Loads and stores the single compare-prices record for one project round. On first read, it
 * creates and saves a default record with its status set to true. Each public method first points
 * the thread's JSON database at a path built from the project id and round id, so the DAO call
 * that follows works on that round's data.
 */
package com.gardevik.etender.evaluation.comparePrices;

import com.gardevik.etender.evaluation.comparePrices.dao.ComparePricesDao;
import com.gardevik.etender.evaluation.domain.ComparePrices;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;

import org.springframework.stereotype.Service;

@Service
public class ComparePricesService {
    private final ComparePricesDao comparePricesDao;

    public ComparePricesService(ComparePricesDao comparePricesDao) {
        this.comparePricesDao = comparePricesDao;
    }

    /**
     * Returns the stored record, or a new default one when none exists. For example, project 5,
     * round 2 uses path "5/2 round".
     */
    public ComparePrices find(int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        ComparePrices comparePrices = comparePricesDao.find();
        if (comparePrices == null){
           comparePrices=createOne(projectId,mutiRoundsId);
        }
        return comparePrices;
    }
    private ComparePrices createOne(int projectId, int mutiRoundsId){
        ComparePrices comparePricesInit = new ComparePrices();
        comparePricesInit.setComparePricesStatus(true);
        // save switches to the same path again and upserts, so the next find returns this record.
        save(comparePricesInit,projectId,mutiRoundsId);
        return comparePricesInit;
    }

    public void save(ComparePrices comparePrices, int projectId, int mutiRoundsId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + " round");
        comparePricesDao.save(comparePrices);
    }
}

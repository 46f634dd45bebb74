/*
 * Implements the contractor-quote step. Price calculation is delegated to the price service, which
 * is handed the base calculation service, and detail rows are indexed into a Guava table keyed by
 * bill item id and user id.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted.service.ContractorPriceServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.preTender.service.BaseCalulationServiceV3;
import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.Table;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractorQuotedServiceV3Imp implements ContractorQuotedServiceV3 {

    private final ContractorPriceServiceV3 contractorPriceServiceV3;

    private final BaseCalulationServiceV3 baseCalulationServiceV3;

    public static final String ROUND = " round";

    public ContractorQuotedServiceV3Imp(ContractorPriceServiceV3 contractorPriceServiceV3, BaseCalulationServiceV3 baseCalulationServiceV3) {
        this.contractorPriceServiceV3 = contractorPriceServiceV3;
        this.baseCalulationServiceV3 = baseCalulationServiceV3;
    }

    @Override
    public void calculateAndSave(EvaluationCacheV3.EvaluationFileBeanCache fileBeanCache) {
        contractorPriceServiceV3.calculationAndSave(fileBeanCache, baseCalulationServiceV3);
    }

    /**
     * A null or empty list leaves the table untouched. Table.put replaces an existing cell, so two
     * rows with the same bill item and user, say item 7 and user "u1", leave only the later row in
     * the table.
     */
    @Override
    public void parseDetailsToTable(List<JsonDBObjects_v3.UserDetailRowData_v3> details, Table<Integer, String, JsonDBObjects_v3.UserDetailRowData_v3> detailTreeTable) {
        if (details == null || details.isEmpty()) {
            return;
        }
        details.forEach(d -> detailTreeTable.put(d.getBillitemId(), d.getUserId(), d));
    }

}

/*
 * Declares the contractor-quote step of this upgrade: computing and saving prices for one cached
 * evaluation file, and indexing per-user detail rows into a bill-item by user table.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.contractorQuoted;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.EvaluationCacheV3;
import com.gardevik.etender.evaluation.upgradedomain.versions.JsonDBObjects_v3;
import com.google.common.collect.Table;

import java.util.List;

public interface ContractorQuotedServiceV3 {


    void calculateAndSave(EvaluationCacheV3.EvaluationFileBeanCache fileBeanCache);

    void parseDetailsToTable(List<JsonDBObjects_v3.UserDetailRowData_v3> details,
                             Table<Integer, String, JsonDBObjects_v3.UserDetailRowData_v3> detailTreeTable);
}

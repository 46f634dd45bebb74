/*
 * Single-method interface for upgrade 003: implementations receive a project id with integer-keyed
 * element trees, the page data map and the column type map, and return nothing.
 */
package com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.service;

import com.gardevik.etender.evaluation.dbupgrade.etl.upgrade_003.util.TenderProjectPageIndexV3;

import java.util.Map;

public interface EvaluationHeaderServiceV3 {

    void calculateAndSave(int projectId, Map<Integer, TenderProjectPageIndexV3.ElementTree> elementTreeMap,
                          TenderProjectPageIndexV3.PageDataMap pageDataMap, TenderProjectPageIndexV3.ColTypeMap colTypeMap);
}

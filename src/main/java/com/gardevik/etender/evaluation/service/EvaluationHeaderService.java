/*
 * Contract for one operation that calculates and saves results for a project from its element
 * trees, page data map and column type map.
 */
package com.gardevik.etender.evaluation.service;

import com.gardevik.etender.domain.TenderProjectPageIndex;

import java.util.Map;

public interface EvaluationHeaderService {
	
	public void calculateAndSave(int projectId,Map<Integer, TenderProjectPageIndex.ElementTree> elementTrees, TenderProjectPageIndex.PageDataMap pageDataMap, TenderProjectPageIndex.ColTypeMap colTypeMap);

}

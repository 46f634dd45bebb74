/*
 * Declares one operation that saves evaluation detail from a data-level tree.
 */
package com.gardevik.etender.evaluation.i;

import com.gardevik.etender.domain.SubProjectTreeIndex;

public interface EvaluationBillItemDataService {
	public boolean saveEvaluationDetail(SubProjectTreeIndex.DataLevelTree data);
}

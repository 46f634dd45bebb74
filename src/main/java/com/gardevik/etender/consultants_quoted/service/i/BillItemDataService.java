/*
 * Declares the save and delete operations for a user's quoted bill item data.
 * BillItemDataServiceImp returns false from most of them when no main project is found for the
 * user and sub-project.
 */
package com.gardevik.etender.consultants_quoted.service.i;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;

public interface BillItemDataService {

    boolean saveQuoteBreakDownDetail(User user, BreakDownVM breakDownVM);

    /**
     * 评审引用
     */
    boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM breakDownVM);

    boolean deleteOthers(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree);

    boolean saveBreakDownHasFormula(User user, BreakDownVM breakDownVM);

    boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree);
}

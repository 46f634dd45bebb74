/*
 * Declares the save operations for evaluated bill data. They cover adoption choices for tree rows
 * and for breakdowns, evaluation detail, quoted breakdown detail and formula flags, each reporting
 * a boolean. Discount updates return an int instead.
 */
package com.gardevik.etender.contractor_evaluation.service.i;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;

import java.util.List;

public interface BillItemDataService {

    boolean saveEvaluationAdopt(User user, List<SubProjectTreeIndex.DataLevelTree> dataLevelTrees);

    boolean saveBreakDownEvaluationAdopt(User user, List<BreakDownVM> breakDowns);

    boolean saveEvaluationDetail(SubProjectTreeIndex.DataLevelTree dataLevelTree);

    boolean saveQuoteBreakDownEvaluationDetail(User user, BreakDownVM breakDown);

    /**
     * There are two overloads. This one takes the discount percent and the discount as separate
     * strings, while the next takes them as a single data string.
     */
    int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String discountpercent, String discount);

    int updateDiscount4tbq2evaluation(String supplierid, String subProjectID, String datatype, String data);

    /**
     * 不保存对应关系，仅用于更新公式标签
     */
    boolean saveBreakDownHasFormula(User user, BreakDownVM breakDownVM);
}

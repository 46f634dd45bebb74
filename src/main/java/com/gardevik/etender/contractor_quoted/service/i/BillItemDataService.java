/*
 * Declares a single operation that saves a user's edited quote row, passed as a data level tree,
 * and reports success as a boolean.
 */
package com.gardevik.etender.contractor_quoted.service.i;

import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;

public interface BillItemDataService {

    /**
     * 供应商评审页面点击【暂存】将报价数据保存到quotedDetail表中
     * @param user
     * @param dataLevelTree
     */
    boolean saveQuoteDetail(User user, SubProjectTreeIndex.DataLevelTree dataLevelTree);
}

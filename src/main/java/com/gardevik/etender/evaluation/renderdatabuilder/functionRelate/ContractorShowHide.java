/*
 * Filters a round's user column list through UserColName.filterHideList, using the OrderCols user
 * columns stored for the round. It runs only when those columns are non-empty.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.functionRelate;

import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.cols.OrderColsService;
import com.gardevik.etender.evaluation.domain.OrderCols;

import io.jsonwebtoken.lang.Collections;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractorShowHide implements MutiRoundFunctionService {

    private OrderColsService orderColsService;

    public ContractorShowHide(OrderColsService orderColsService) {
        this.orderColsService = orderColsService;
    }

    @Override
    public boolean needExecute(int projectId, int mutiRoundsId) {
        // The OrderCols is fetched again here and again in execute, so each call reads the stored
        // state afresh.
        OrderCols orderCols = this.orderColsService.findOne(projectId, mutiRoundsId);
        return !Collections.isEmpty(orderCols.userColumns);
    }

    @Override
    public void execute(int projectId, int mutiRoundsId, List<UserColName> userColNames) {
        OrderCols orderCols = this.orderColsService.findOne(projectId, mutiRoundsId);
        // Passes the first element as the template, which requires a non-empty list.
        List<UserColName> users = UserColName.filterHideList(orderCols.userColumns, userColNames.get(0));
        // Clears and refills the passed list so the caller and any later step see the filtered
        // users. A later step also uses the new first element as its template.
        userColNames.clear();
        for(UserColName user : users)userColNames.add(user);
    }
}

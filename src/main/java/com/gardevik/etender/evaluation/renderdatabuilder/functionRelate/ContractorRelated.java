/*
 * Runs a list of MutiRoundFunctionService steps over one round's user column list. Steps run in
 * the order they were added, and each applies only when its needExecute is true. Because each step
 * rewrites the shared list, a later step sees the result of an earlier one.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.functionRelate;

import com.gardevik.etender.dto.UserColName;
import com.google.common.collect.Lists;

import java.util.List;

public class ContractorRelated {
    private List<MutiRoundFunctionService> mutiRoundFunction = Lists.newArrayList();

    public void filterContractor(int projectId, int mutiRoundsId, List<UserColName> userColNames) {
        mutiRoundFunction.stream()
                .filter(pageFunction -> pageFunction.needExecute(projectId, mutiRoundsId))
                .forEach(action -> action.execute(projectId, mutiRoundsId, userColNames));
    }

    /**
     * The order of addFunction calls decides the order in which the steps run.
     */
    public void addFunction(MutiRoundFunctionService function) {
        this.mutiRoundFunction.add(function);
    }
}

package com.gardevik.etender.evaluation.renderdatabuilder.functionRelate;

import com.gardevik.etender.dto.UserColName;

import java.util.List;

/**
 * A step that may rewrite a round's user list: needExecute decides whether it applies, and execute
 * changes the passed list in place.
 */
public interface MutiRoundFunctionService {
    boolean needExecute(int projectId, int mutiRoundsId);
    void execute(int projectId, int mutiRoundsId, List<UserColName> userColNames);
}

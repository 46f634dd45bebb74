/*
 * Builds the ordered user column list for one round. A fixed "pte" column comes first, then one
 * column per user from the round. The list is then passed to a ContractorRelated holding
 * ContractorRanking and ContractorShowHide, added in that order in the constructor.
 */
package com.gardevik.etender.evaluation.renderdatabuilder.dataloader;

import com.gardevik.etender.dto.UserColName;
import com.gardevik.etender.evaluation.cols.OrderColsService;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.renderdatabuilder.functionRelate.ContractorRanking;
import com.gardevik.etender.evaluation.renderdatabuilder.functionRelate.ContractorRelated;
import com.gardevik.etender.evaluation.renderdatabuilder.functionRelate.ContractorShowHide;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MutiRoundUserColumnService {
    private final MutiRoundsService mutiRoundsService;
    private final ContractorRelated contractorRelated;

    /**
     * Each instance owns its own ContractorRelated. Both functions are built with the injected
     * column order service.
     */
    public MutiRoundUserColumnService(MutiRoundsService mutiRoundsService, OrderColsService orderColsService) {
        this.mutiRoundsService = mutiRoundsService;
        this.contractorRelated = new ContractorRelated();
        contractorRelated.addFunction(new ContractorRanking(orderColsService));
        contractorRelated.addFunction(new ContractorShowHide(orderColsService));
    }

    /**
     * filterContractor receives the list after the columns are built and works on that same list,
     * which is then returned.
     */
    public List<UserColName> getUserColName(int projectId, int mutiRoundsId) {
        List<UserInfo> users = mutiRoundsService.findAllUserInfos(projectId, mutiRoundsId);
        List<UserColName> userColNames = getEvalColumns(users);
        contractorRelated.filterContractor(projectId, mutiRoundsId, userColNames);
        return userColNames;
    }

    /**
     * Labels follow the order returned by findAllUserInfos. For example, two users yield "pte",
     * "C1" and "C2", which keeps labels unique for the index map in MutiRoundDataService. The pte
     * column has empty strings and no round id.
     */
    private List<UserColName> getEvalColumns(List<UserInfo> users) {
        List<UserColName> colNames = Lists.newArrayList();
        colNames.add(new UserColName("pte", "pte", "", "", "", ""));
        int indexNum = 1;
        for (UserInfo user : users) {
            colNames.add(new UserColName(
                "C" + indexNum,
                user.getCompany(),
                user.getUserId(),
                user.getCompany(),
                user.getTel(),
                user.getName(),
                user.getMutiRoundId()
            ));
            indexNum++;
        }
        return colNames;
    }
}

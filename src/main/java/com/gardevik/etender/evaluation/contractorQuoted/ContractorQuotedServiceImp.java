/*
 * Implements the contractor-quote service by delegating to the price, round and record services.
 * Record methods first switch the thread's JSON database to "<projectId>/<roundId> round" and then
 * call the record service, so the switch must come before each read, write or delete.
 * loadConTender finds the contractor in the round and passes its email and user id to the price
 * service to load the tender file. parseDetailsToTable indexes detail rows by bill item id and
 * user id.
 */
package com.gardevik.etender.evaluation.contractorQuoted;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorPriceService;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorRecordService;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.domain.UserDetailRowData;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.dto.ProjectMutiContractorDTO;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.preTender.service.BaseBillRecordService;
import com.gardevik.etender.evaluation.preTender.service.BaseCalulationService;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Objects;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class ContractorQuotedServiceImp implements ContractorQuotedService {
    private final ContractorPriceService contractorPriceService;
    private final BaseBillRecordService baseBillRecordService;
    private final BaseCalulationService baseCalulationService;
    private final MutiRoundsService mutiRoundsService;
    private final ContractorRecordService contractorRecordService;

    public ContractorQuotedServiceImp(ContractorPriceService contractorPriceService,
                                      BaseBillRecordService baseBillRecordService,
                                      BaseCalulationService baseCalulationService,
                                      MutiRoundsService mutiRoundsService,
                                      ContractorRecordService contractorRecordService) {
        this.contractorPriceService = contractorPriceService;
        this.baseBillRecordService = baseBillRecordService;
        this.baseCalulationService = baseCalulationService;
        this.mutiRoundsService = mutiRoundsService;
        this.contractorRecordService = contractorRecordService;
    }

    @Override
    public void calculateAndSave(ProjectFileUtil.EvaluationFileBeanCache context) {
        // The price service does the calculation and saving, and it is handed the base calculation
        // service to use.
        contractorPriceService.calculationAndSave(context, baseCalulationService);
    }

    @Override
    public Resource loadConTender(int projectId, int mutiRoundId, String contractorId) {
        UserInfo userInfo =
                mutiRoundsService.findUserInfoByIds(projectId, mutiRoundId, contractorId);
        // A null userInfo means the contractor was not found in that round, so null is returned
        // instead of a resource.
        if (!Objects.isNull(userInfo)) {
            ProjectMutiContractorDTO projectMutiContractorDTO
                    = new ProjectMutiContractorDTO(projectId, mutiRoundId, userInfo.getEmail(),
                    userInfo.getUserId());
            return contractorPriceService.loadConPriceFile(projectMutiContractorDTO);
        }
        return null;
    }

    /**
     * Suffix appended after the project and round ids to form the database path; project 3, round
     * 1 gives "3/1 round".
     */
    public static final String ROUND = " round";

    @Override
    public List<UserBillRecord> getAllConRecord(int projectId, int mutiRoundsId, String contractorId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundsId + ROUND);
        return contractorRecordService.findAll(contractorId);
    }

    @Override
    public void updateConRecord(int projectId, int mutiRoundId, List<UserBillRecord> records) {
        // The switch runs even when records is null, so the thread's database changes although
        // nothing is written.
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundId + ROUND);
        if (null == records) {
            return;
        }
        contractorRecordService.save(records);
    }

    @Override
    public void deleteConRecord(int projectId, int mutiRoundId, String contractorId) {
        JsonDBThreadLocal.switchDb(projectId + "/" + mutiRoundId + ROUND);
        // The contractor id is passed straight to the record service, which decides which records
        // match.
        contractorRecordService.delete(contractorId);

    }

    @Override
    public void parseDetailsToTable(List<UserDetailRowData> details, Table<Integer, String, UserDetailRowData> detailTreeTable) {
        // A null or empty list leaves the table unchanged.
        if (details != null && details.size() > 0) {
            // Table.put replaces an earlier row with the same bill item id and user id, so for
            // duplicates the last row wins.
            details.forEach(detail -> detailTreeTable.put(detail.getBillitemId(), detail.getUserId(), detail));
        }
    }


}

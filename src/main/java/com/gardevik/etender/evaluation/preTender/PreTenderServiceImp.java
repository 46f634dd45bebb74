/*
 * Drives the base price (pte) work against the current project database. calculateAndSave hands
 * the imported file to PreTenderPriceService together with BaseCalulationService, the same path
 * PreTenderUpdateService takes with its update calculator. The record methods read and save audit
 * records through BaseBillRecordService, and loadPreTender returns the price file only when the
 * caller's update marker differs from the project's.
 */
package com.gardevik.etender.evaluation.preTender;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorOthersService;
import com.gardevik.etender.evaluation.dao.IDDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.evaluation.preTender.service.BaseBillRecordService;
import com.gardevik.etender.evaluation.preTender.service.BaseCalulationService;
import com.gardevik.etender.evaluation.preTender.service.PreTenderPriceService;

import java.util.List;
import java.util.Objects;

import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class PreTenderServiceImp implements PreTenderService {

    private final PreTenderPriceService preTenderPriceService;
    private final BaseBillRecordService baseBillRecordService;
    private final BaseCalulationService baseCalulationService;
    private final ProjectDao projectDao;
    private final IDDao iDDao;

    public PreTenderServiceImp(PreTenderPriceService preTenderPriceService, BaseBillRecordService baseBillRecordService,
                               BaseCalulationService baseCalulationService, ProjectDao projectDao, IDDao iDDao) {
        this.preTenderPriceService = preTenderPriceService;
        this.baseBillRecordService = baseBillRecordService;
        this.baseCalulationService = baseCalulationService;
        this.projectDao = projectDao;
        this.iDDao = iDDao;
    }

    @Override
    public void calculateAndSave(ProjectFileUtil.EvaluationFileBeanCache cache) {
        preTenderPriceService.calculationAndSave(cache, baseCalulationService);
    }

    @Override
    public void saveMaxRowId(int maxRowId) {
        // Stores the value in the counter that ContractorOthersService names by ROWID_TABLE_NAME,
        // so both services draw on one sequence of row ids.
        iDDao.setCurrent(ContractorOthersService.ROWID_TABLE_NAME, maxRowId);
    }

    /**
     * pte 的全部监审记录(当前工程库)
     */
    public List<BaseBillRecord> getAllPreRecord() {
        return baseBillRecordService.findAll();
    }

    /**
     * 更新 pte 的监审记录(当前工程库)
     */
    public void updatePteRecords(List<BaseBillRecord> inserts) {
        // A null list is ignored; an empty list still goes to the record service.
        if (inserts == null)
            return;
        baseBillRecordService.save(inserts);
    }

    /**
     * pte 价格文件; 前端的更新标识与工程的相同时(已是最新)不再返回文件
     *
     * @param projectId      工程id
     * @param updateIdentify 前端已有的价格文件的更新标识
     */
    public Resource loadPreTender(int projectId, String updateIdentify) {
        Project project = projectDao.findOne(projectId);
        // Objects.equals treats two nulls as equal, so a project without pteInfo and a caller
        // without a marker also get null, as does a missing project. Example: pteInfo "a1" against
        // marker "a1" returns null, against "a0" loads the file.
        if (project == null || Objects.equals(project.getPteInfo(), updateIdentify)) {
            return null;
        }
        return preTenderPriceService.loadFile(projectId);
    }
}

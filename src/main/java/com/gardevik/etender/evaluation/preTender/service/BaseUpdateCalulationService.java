/*
 * Spring service that reuses every collaborator and step of BaseCalulationService through its
 * constructor and changes only one hook, dealColTypeDate. In that hook the inherited
 * colTypeMapWithCon field is loaded from ColHeaderHyper.getColDataWithPte for the cached project's
 * id. Whatever else the parent calculation does stays as inherited, so anything later reading
 * colTypeMapWithCon sees this project-specific column data.
 */
package com.gardevik.etender.evaluation.preTender.service;

import com.gardevik.etender.common.util.ProjectFileUtil;
import com.gardevik.etender.evaluation.common.files.StaticFileHandle;
import com.gardevik.etender.evaluation.contractorQuoted.service.ContractorOthersService;
import com.gardevik.etender.evaluation.dao.BillItemDao;
import com.gardevik.etender.evaluation.dao.ProjectDao;
import com.gardevik.etender.evaluation.preTender.entity.BaseBillPricecCalculation;
import com.gardevik.etender.evaluation.preTender.service.breakdown.BreakdownService;
import com.gardevik.etender.evaluation.service.EvaluationAccuracyService;
import com.gardevik.etender.evaluation.service.EvaluationHeaderService;
import com.gardevik.etender.evaluation.staticSourceData.ColHeaderHyper;

import org.springframework.stereotype.Service;

@Service
public class BaseUpdateCalulationService extends BaseCalulationService {

    public BaseUpdateCalulationService(
            BillItemDao billitemDao,
            StaticFileHandle staticFileHandle,
            CalculationRelateService fileCacheServiceTool,
            ProjectDao projectDao,
            EvaluationAccuracyService tenderAccuracyService,
            BreakdownService breakdownService,
            EvaluationHeaderService evaluationHeaderService,
            ColHeaderHyper colHeaderHyper, ContractorOthersService contractorOthersService
    ) {
        super(billitemDao, staticFileHandle, fileCacheServiceTool, projectDao, tenderAccuracyService, breakdownService, evaluationHeaderService, colHeaderHyper, contractorOthersService);
    }

    @Override
    protected void dealColTypeDate(ProjectFileUtil.EvaluationFileBeanCache cache, BaseBillPricecCalculation tableData) {
        // The project id comes from the cache, and the tableData argument is not read; each call
        // replaces the inherited field rather than merging into it.
        colTypeMapWithCon = colHeaderHyper.getColDataWithPte(cache.project.getId());
    }
}

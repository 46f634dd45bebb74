/*
 * Accepts a DataLevelTree of evaluation details as a JSON POST body, hands it unchanged to
 * EvaluationBillItemDataService for saving and answers with the service's boolean result;
 * @ApiIgnore keeps the endpoint out of the Swagger docs.
 */
package com.gardevik.etender.system.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.evaluation.i.EvaluationBillItemDataService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping("/server/api/evaluation/bill-item")
public class EvaluationBillItemDataController {

    private EvaluationBillItemDataService evaluationbillItemDataService;

    public EvaluationBillItemDataController(EvaluationBillItemDataService evaluationbillItemDataService) {
        this.evaluationbillItemDataService = evaluationbillItemDataService;
    }

    /**
     * 保存评标详情
     */
    @Timed
    @PostMapping("/saveEvaluationDetail")
    @ResponseBody
    public ResponseEntity<Boolean> saveEvaluationDetail(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree) throws Exception {
        // Any exception from the service propagates out of the method; otherwise the status is
        // always 200, and only the false body shows that the save failed.
        boolean isSuccess = evaluationbillItemDataService.saveEvaluationDetail(dataLevelTree);
        return ResponseEntity.ok().body(isSuccess);
    }


}

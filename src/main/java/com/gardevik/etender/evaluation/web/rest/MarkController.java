/*
 * Reads and writes the bill mark settings of one evaluation round of a project, delegating to
 * BillMarkService. A round whose record is null or has an empty markConditions list counts as
 * absent, and both routes then call createOne to build it, so the first read or write for a round
 * sets up its record. Reads use the lookup that includes marking data. Writes look up the bare
 * record and then apply the client's BillMark through updateWithMarkingData.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.domain.BillMark;
import com.gardevik.etender.evaluation.mark.BillMarkService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/consultants-evaluation")
@Api(tags = "评标-mark资源接口")
public class MarkController {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Set once by the constructor, whose parameter is named tenderEvaluationConfigService; every
     * call in this controller goes through it.
     */
    private BillMarkService billMarkService;

    public MarkController(BillMarkService tenderEvaluationConfigService) {
        this.billMarkService = tenderEvaluationConfigService;
    }

    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/billMark")
    @ResponseBody
    @ApiOperation("mark功能")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")
    })
    public ResponseEntity<?> getBillMark(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId) {
        log.debug("getBillMark projectId :{0},mutiRoundsId:{1}", projectId, mutiRoundsId);
        BillMark evaluationConfig = billMarkService.findOneWithMarkingData(projectId, mutiRoundsId);
        // Null and an empty markConditions list are handled alike, so a round with no conditions
        // gets a freshly created record in place of the empty one.
        if (Objects.isNull(evaluationConfig) || evaluationConfig.markConditions.isEmpty()) {
            evaluationConfig = billMarkService.createOne(projectId, mutiRoundsId);
        }
        return ResponseEntity.ok()
            .body(evaluationConfig);
    }

    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/billMark")
    @ResponseBody
    @ApiOperation("mark功能")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")
    })
    public ResponseEntity<?> updateBillMark(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @RequestBody BillMark billMark) {
        log.debug("setBillMark projectId :{0},mutiRoundsId:{1}", projectId, mutiRoundsId);
        BillMark evaluationConfig = billMarkService.findOne(projectId, mutiRoundsId);
        // Example: the first PUT for round 3 of project 7 finds nothing, calls createOne, then
        // applies the body; a later PUT for the same pair skips creation and only applies the
        // body.
        if (Objects.isNull(evaluationConfig) || evaluationConfig.markConditions.isEmpty()) {
            evaluationConfig = billMarkService.createOne(projectId, mutiRoundsId);
            billMarkService.updateWithMarkingData(billMark, projectId, mutiRoundsId);
        } else {
            billMarkService.updateWithMarkingData(billMark, projectId, mutiRoundsId);
        }
        // The body is the record read or created before updateWithMarkingData ran, not a value
        // returned by that call.
        return ResponseEntity.ok()
            .body(evaluationConfig);
    }
}

/*
 * Serves GET and PUT for one round's compare-prices record, passing the project id and round id
 * from the URL straight to ComparePricesService. That service does all the reading and storing,
 * and the controller keeps no state besides the injected service.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.comparePrices.ComparePricesService;
import com.gardevik.etender.evaluation.domain.ComparePrices;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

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
@Api(tags="评标-价格对比功能接口")
public class ComparePricesController {
    private final ComparePricesService comparePricesService;

    /**
     * Spring injects the service through this constructor, and both handlers use only this
     * service.
     */
    public ComparePricesController(ComparePricesService comparePricesService) {
        this.comparePricesService = comparePricesService;
    }

    /**
     * 获取价格对比状态
     */
    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/comparePrices")
    @ResponseBody
    @ApiOperation(value = "获取comparePrices状态")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id") })
    public ResponseEntity<?> getBillMark(@PathVariable int projectId,
                                         @PathVariable int mutiRoundsId){
        // Whatever find returns becomes the 200 body unchanged, including null. Exceptions from
        // the service are not caught here and go to Spring's error handling.
        return ResponseEntity.ok().body(comparePricesService.find(projectId,mutiRoundsId));
    }
    /**
     * 修改价格对比状态
     */
    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/comparePrices")
    @ResponseBody
    @ApiOperation(value = "更新comparePrices状态")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id") })
    public ResponseEntity<?> updateBillMark(@PathVariable int projectId,
                                            @PathVariable int mutiRoundsId,
                                            @RequestBody ComparePrices comparePrices){
        // The body and the two path ids are passed separately, so this code does not check the
        // body's own fields against the URL. The service decides how they combine.
        comparePricesService.save(comparePrices,projectId,mutiRoundsId);
        // A literal true is sent once save returns, so a save that throws never reaches this line.
        return ResponseEntity.ok().body(true);
    }



}

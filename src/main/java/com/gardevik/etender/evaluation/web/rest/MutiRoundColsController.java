/*
 * Saves and returns the column settings held in OrderColsVM for one evaluation round of a project,
 * using OrderColsService. Both routes pass the same projectId and mutiRoundsId path pair to the
 * service. The controller keeps no state of its own and does no checks of its own: PUT saves the
 * body as sent and GET returns whatever the service finds.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.cols.OrderColsService;
import com.gardevik.etender.evaluation.web.rest.vm.OrderColsVM;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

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
@Api(tags = "多轮和列功能相关路由接口")
public class MutiRoundColsController {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private OrderColsService mutiRoundColsService;

    public MutiRoundColsController(OrderColsService mutiRoundColsService){
        this.mutiRoundColsService=mutiRoundColsService;
    }
    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/orderCols")
    @ResponseBody
    @ApiOperation("多轮和列功能相关路由功能")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")
    })
    public  ResponseEntity<?> updateShowHideCol(@PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @RequestBody OrderColsVM orderColsVM) {
        log.debug("updateShowHideCol projectId :{0},mutiRoundsId:{1}", projectId, mutiRoundsId);
        // The body is saved as sent, with no checks here; once save returns, the response is true,
        // and an exception from save reaches Spring's error handling instead.
        mutiRoundColsService.save(orderColsVM,projectId,mutiRoundsId);
        return ResponseEntity.ok()
            .body(true);
    }
    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/orderCols")
    @ResponseBody
    @ApiOperation("多轮和列功能相关路由功能")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")
    })
    public  ResponseEntity<?> getShowHideCol(@PathVariable int projectId,
        @PathVariable int mutiRoundsId) {
        log.debug("getShowHideCol projectId :{0},mutiRoundsId:{1}", projectId, mutiRoundsId);
        // The service result goes out unchanged; if findOne returns null the reply is 200 with an
        // empty body.
        return ResponseEntity.ok()
            .body(mutiRoundColsService.findOne(projectId,mutiRoundsId));
    }
}

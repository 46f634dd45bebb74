/*
 * Stores and reads filter settings for evaluation projects through FilterService. PUT sends a
 * Filter, a type nested in the evaluation project cache bean, for one project round. GET returns
 * the filter for a whole project. Both handlers catch every exception, but PUT answers 500 while
 * GET answers 200 with a null body.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.filter.FilterService;
import com.gardevik.etender.evaluation.service.EvaluationProjectManage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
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
@Api(tags = "过滤接口")
public class FilterController {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final FilterService filterService;

    public FilterController(FilterService filterService) {
        this.filterService = filterService;
    }
    /**
     * 更新 过滤接口
     */
    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/filter")
    @ResponseBody
    @ApiOperation(value = "过滤接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")  })
    public ResponseEntity<?> updateFilter(@PathVariable int projectId,
                                          @PathVariable int mutiRoundsId, @RequestBody EvaluationProjectManage.EvaluationProjectCacheBean.Filter filter){
      log.debug("updateFilter projectId :{},mutiRoundsId:{}",projectId,mutiRoundsId);
        try{
            // A null body skips the service call and still ends in the 200 response below.
            if(filter!=null){
                filterService.updateFilter(projectId,mutiRoundsId,filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in updateFilter is printed and then answered with an empty 500 response.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }

        // Success carries no body, only the 200 status.
        return ResponseEntity.ok().body(null);
    }
    /**
     * 获取 过滤接口
     */
    @Timed
    @GetMapping("/{projectId}/filter")
    @ResponseBody
    @ApiOperation(value = "过滤接口")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "projectId", value = "工程id"),
        @ApiImplicitParam(name = "mutiRoundsId", value = "轮次id")  })
    public ResponseEntity<?> getFiter(@PathVariable int projectId){
        // This GET takes only the project id, so the filter it returns belongs to the project as a
        // whole, not to one round.
        log.debug("getFiter projectId :{}",projectId);
        try{
          return ResponseEntity.ok().body( filterService.getFilter(projectId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when getFilter throws; the failure is printed and the client sees a 200
        // with no body.
        return ResponseEntity.ok().body(null);
    }

}

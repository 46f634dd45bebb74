/*
 * Serves a project's pte remark records and pte price data over REST, passing each call on to
 * PreTenderServiceImp. The two pteRecord handlers first call JsonDBThreadLocal.switchDb with the
 * project id as text, so the service call that follows on the same request thread works against
 * that project. The price handler does no switch; it passes the id and the updateIdentify header
 * straight to loadPreTender. Every handler answers 200 with what the service returns and leaves
 * service exceptions to Spring.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.domain.BaseBillRecord;
import com.gardevik.etender.evaluation.jsondb.JsonDBThreadLocal;
import com.gardevik.etender.evaluation.preTender.PreTenderServiceImp;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "评标-标底数据接口")
@RestController
@RequestMapping("/server/api/consultants-evaluation")
public class PreTenderlController {

    /**
     * Set only by the constructor, which is how Spring injects it; all three endpoints delegate to
     * this one instance.
     */
    private PreTenderServiceImp preTenderService;

    public PreTenderlController(PreTenderServiceImp preTenderService) {
        this.preTenderService = preTenderService;
    }


    @Timed
    @GetMapping("/{projectId}/pteRecord")
    @ResponseBody
    @ApiOperation(value = "pte remark数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> findRecord(@PathVariable int projectId) {
        // The switch has to come before the service call, because getAllPreRecord takes no project
        // id of its own; projectId 42 selects "42".
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        return ResponseEntity.ok().body(preTenderService.getAllPreRecord());
    }

    @Timed
    @PutMapping("/{projectId}/pteRecord")
    @ResponseBody
    @ApiOperation(value = "更新 pte remark数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id"),
            @ApiImplicitParam(name = "inserts", value = "remark对象数据")
    })
    public ResponseEntity<?> updateRecord(@PathVariable int projectId, @RequestBody List<BaseBillRecord> inserts) {
        JsonDBThreadLocal.switchDb(String.valueOf(projectId));
        // The list is handed over as received; the reply is true whenever this returns, and an
        // exception skips that reply entirely.
        preTenderService.updatePteRecords(inserts);
        return ResponseEntity.ok().body(true);
    }

    @Timed
    @GetMapping("/{projectId}/pteBillPrice")
    @ResponseBody
    @ApiOperation(value = "pte 价格数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id"),
            @ApiImplicitParam(name = "updateIdentify", value = "md5码判断是否有更新")
    })
    public ResponseEntity<?> getBillPrice(@PathVariable int projectId,@RequestHeader String updateIdentify) {
        // @RequestHeader is required by default, so a request without updateIdentify is rejected
        // by Spring before this method runs.
        return ResponseEntity.ok().body(preTenderService.loadPreTender(projectId,updateIdentify));
    }


}

/*
 * Exposes read-only GET endpoints that return a project's static evaluation data: the chapter
 * tree, static bill data and its relation to row data, the base, pte and contractor column
 * headers, and the base and ai row data. Each handler takes the numeric projectId from the path,
 * passes it unchanged to one load method of StaticResourceService, and wraps the result in a 200
 * response. The handlers keep no state of their own and do no project switching, so the id passed
 * in is the only link to the project. Calls may come in any order.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.staticSourceData.StaticResourceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "评标-静态资源接口")
@RestController
@RequestMapping("/server/api/consultants-evaluation")
public class StaticController {

    /**
     * Set only by the constructor; every endpoint below is a single delegation to this service.
     */
    private StaticResourceService staticResourceService;

    public StaticController(StaticResourceService staticResourceService){
        this.staticResourceService = staticResourceService;
    }

    @Timed
    @GetMapping("/{projectId}/treeNode")
    @ResponseBody
    @ApiOperation(value = "左侧章节数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getTreeNode(@PathVariable int projectId){
        // projectId binds to an int, so a non-numeric path segment fails conversion and Spring
        // answers 400 before this runs; the same holds for every handler in this class.
        return ResponseEntity.ok().body(staticResourceService.loadTreeNode(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/staticBillData")
    @ResponseBody
    @ApiOperation(value = "静态资源数据（sn,描述,unit）")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getStaticData(@PathVariable int projectId){
        // A null result from the service still gives a 200, just with an empty body.
        return ResponseEntity.ok().body(staticResourceService.loadBillItemStaticFile(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/staticBillRelation")
    @ResponseBody
    @ApiOperation(value = "静态数据与行数据关联关系")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getStaticRelation(@PathVariable int projectId){
        // Pairs with staticBillData: the static entries returned there are tied to row data by the
        // relation returned here.
        return ResponseEntity.ok().body(staticResourceService.loadBillItemStaticRelation(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/baseColHeader")
    @ResponseBody
    @ApiOperation(value = "基础表头数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getBaseColHeader(@PathVariable int projectId){
        // Base, pte and contractor headers come from three separate load calls, so a client can
        // fetch each table's headers on its own.
        return ResponseEntity.ok().body(staticResourceService.loadBaseHeaderFile(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/pteColHeader")
    @ResponseBody
    @ApiOperation(value = "pte表头数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getPteColHeader(@PathVariable int projectId){
        return ResponseEntity.ok().body(staticResourceService.loadPteHeaderFile(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/conColHeader")
    @ResponseBody
    @ApiOperation(value = "承包商列表头数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getConColHeader(@PathVariable int projectId){
        return ResponseEntity.ok().body(staticResourceService.loadConHeaderFile(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/baseRowData")
    @ResponseBody
    @ApiOperation(value = "基础行数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getRowData(@PathVariable int projectId){
        // Service exceptions are not caught in this class and go to Spring's error handling.
        return ResponseEntity.ok().body(staticResourceService.loadBaseRowData(projectId));
    }

    @Timed
    @GetMapping("/{projectId}/aiRowData")
    @ResponseBody
    @ApiOperation(value = "ai 基础行数据")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "projectId", value = "工程id")
    })
    public ResponseEntity<?> getAiRowData(@PathVariable int projectId){
        // Follows the same pattern for the ai rows; projectId 7 leads to loadAiRowDataFile(7).
        return ResponseEntity.ok().body(staticResourceService.loadAiRowDataFile(projectId));
    }
}

/*
 * Serves GET /server/api/consultants-evaluation/{projectId}/majorRate. It returns whatever list
 * MajorRateClcService gives for the project, timed by the metrics annotation and described for
 * Swagger.
 */
package com.gardevik.etender.evaluation.major_rate.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.major_rate.service.MajorRateClcService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/consultants-evaluation")
@Api(tags = "评标-MajorRate资源接口")
public class MajorRateController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final MajorRateClcService majorRateClcService;

    /**
     * The service arrives by constructor injection and is held in a final field.
     */
    public MajorRateController(MajorRateClcService majorRateClcService) {
        this.majorRateClcService = majorRateClcService;
    }

    @Timed
    @GetMapping(value = "/{projectId}/majorRate")
    @ResponseBody
    @ApiOperation(value = "majorRate功能")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "projectId", value = "工程id"),
    })
    public ResponseEntity<Object> getMajorRate(@PathVariable int projectId) {
        log.debug("getMajorRate projectId :{0}", projectId);
        // Always answers 200 OK, with the service result as the body, whether it is empty or null.
        return ResponseEntity.ok()
                .body(majorRateClcService.getMajorRateData(projectId));
    }

}

/*
 * Provides a liveness probe at /server/api/health/check that runs no checks of its own.
 */
package com.gardevik.etender.system.web.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/health")
@Api(tags = "健康检查接口")
public class HealthController {


    /**
     * 健康检查
     */

    @Timed
    @GetMapping("/check")
    @ApiOperation(value = "健康检查")
    public ResponseEntity<Boolean> check() {
        // Always answers 200 with body true, so it shows only that the application is serving
        // requests.
        return ResponseEntity.ok().body(true);
    }
}

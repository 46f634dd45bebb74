/*
 * Serves a project's cached zip data file for download under /server/api/project-file. The handler
 * first checks project authority through SecurityService, then asks FileCacheService for the
 * cached entry. It wraps the entry's zipPath as a UrlResource and sets that resource's length on
 * the response. A missing authority, cache entry or path, or any exception while building the
 * response, each ends in a 400 with an empty body.
 */
package com.gardevik.etender.contractor_evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.system.security.SecurityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提供项目文件的下载
 */
@RestController("contractor_evaluation_ProjectFileController")
@RequestMapping("/server/api/project-file")
@Api(tags = "获取zip数据文件相关、旧版本评标相关")
public class ProjectFileController {

    private final FileCacheService fileCacheService;
    private final SecurityService securityService;

    public ProjectFileController(FileCacheService fileCacheService,
                                 SecurityService securityService) {
        this.fileCacheService = fileCacheService;
        this.securityService = securityService;
    }

    @Timed
    @GetMapping("/mainConProject/{projectId}")
    @ResponseBody
    @ApiOperation("获取总包工程数据")
    public ResponseEntity<Resource> mainConProject(@PathVariable int projectId) {


        // The authority check runs first, so an unauthorised caller never reaches the file cache.
        if (securityService.noProjectAuthority(projectId)) {
            return ResponseEntity.badRequest().body(null);
        }

        Resource result = null;
        try {
            FileCache fileCache = fileCacheService.getProjectFileFromCache(projectId);
            if (fileCache == null || fileCache.zipPath == null) {
                return ResponseEntity.badRequest().body(null);
            }
            result = new UrlResource(new File(fileCache.zipPath).toURI());
            // The length taken from the resource is sent as Content-Length, which tells the client
            // the download size.
            long nLen = result.contentLength();
            return ResponseEntity.ok().contentLength(nLen).body(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ResponseEntity.badRequest().body(null);
    }

}

/*
 * Serves the zipped data file of a sub-project. The handler first asks SecurityService whether the
 * caller lacks authority for the project, then looks up a cached file entry keyed by the project
 * id as a string. It streams the zip from its path on disk as a UrlResource, with the content
 * length set in the response.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_quoted.service.i.FileCacheService;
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

@RestController("contractor_quoted_ProjectFileController")
@RequestMapping("/server/api/project-file")
@Api(tags = "获取zip数据文件相关、旧版本评标相关")
public class ProjectFileController {

    private final FileCacheService fileCacheService;
    private final SecurityService securityService;

    public ProjectFileController(FileCacheService fileCacheService,SecurityService securityService) {
        this.fileCacheService = fileCacheService;
        this.securityService = securityService;
    }

    /**
     * 获取分包工程数据
     * @param projectId Path-项目Id
     *
     */
    @Timed
    @GetMapping("/contractor-quoted/{projectId}")
    @ResponseBody
    @ApiOperation("获取分包工程数据")
    public ResponseEntity<Resource> subConProject(@PathVariable int projectId) {
        // An unauthorized caller gets 400 before the cache is read.
        if (securityService.noProjectAuthorityForSub(projectId)) {
            return  ResponseEntity.badRequest().body(null);
        }

        Resource result = null;
        try {
            FileCache fileCache = fileCacheService.getSubProjectFileFromCache(String.valueOf(projectId));

            // A missing cache entry or one without a zip path skips the response and ends in 400.
            if (fileCache != null && fileCache.zipPath != null) {
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                // contentLength reads the file's size; if that fails, the exception is caught and
                // the request ends in 400.
                long nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }
        return ResponseEntity.badRequest().body(null);
    }
}

/*
 * Serves prepared files as downloads: the sub-project zip for an authorised project, the
 * contractor's exported bqs submission, and a PDF. Each handler asks FileCacheService for a
 * FileCache. When that entry has a zipPath, it wraps the file in a UrlResource and returns it with
 * its content length. A null entry, a null path or any exception ends in a 400 with a null body.
 * Only the sub-project endpoint checks project authority before reading the cache.
 */
package com.gardevik.etender.consultants_quoted.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.dto.FileCache;
import com.gardevik.etender.system.security.SecurityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit bean name keeps this Spring bean distinct from the default name derived from the
 * class name.
 */
@RestController("consultants_quoted_ProjectFileController") @RequestMapping("/server/api/project-file")
@Api(tags = "获取zip数据文件相关、旧版本评标相关")
public class ProjectFileController {


    private final FileCacheService fileCacheService;
    private final SecurityService securityService;


    public ProjectFileController( FileCacheService fileCacheService,
                                  SecurityService securityService){
        this.fileCacheService = fileCacheService;
        this.securityService = securityService;
    }



    @Timed
    @GetMapping("/consultants-quoted/{projectId}")
    @ResponseBody
    @ApiOperation("获取分包工程数据")
    public ResponseEntity<Resource> subConProject(@PathVariable int projectId){
        // The authority check runs before any cache access, so an unauthorised project never
        // causes a file to be looked up.
        if (securityService.noProjectAuthorityForSub(projectId)) {
            return ResponseEntity.badRequest().body(null);
        }
        Resource result= null;
        try {
            // The cache key is the project id as a string, e.g. 42 becomes "42".
            // BillItemDataController evicts entries from this same cache on create and delete.
            FileCache fileCache = fileCacheService.getSubProjectFileFromCache(String.valueOf(projectId));
            // Both a missing entry and an entry without a path mean there is nothing to serve, so
            // control falls to the final 400.
            if(fileCache != null && fileCache.zipPath != null){
                // The local path is turned into a file: URI so Spring can stream it as a Resource.
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                // The file size is read here and sent as the Content-Length header.
                long nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        }catch (Exception e){
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }
        return ResponseEntity.badRequest().body(null);
    }


    /**
     * 承包商导出bqs
     */
    @Timed
    @PostMapping("/submission/download")
    @ResponseBody
    @ApiOperation("承包商导出bqs")
    public ResponseEntity<Resource> downloadSubmissionFile(@RequestParam int projectId, @RequestParam String companyName,
                                                           @RequestParam String name, @RequestParam String phone,
                                                           @RequestParam String password,
                                                           HttpServletResponse response) {
        Resource result = null;
        try {
            // Company name, contact name, phone and password are passed unchanged to the cache.
            // Together with the project id they identify the submission file.
            FileCache fileCache = fileCacheService.getSubmissionFileFromCache(projectId, companyName, name, phone, password);
            if(fileCache != null && fileCache.zipPath != null){
                // The content type is set on the raw servlet response because the ResponseEntity
                // sets none. This makes browsers save the bqs instead of displaying it.
                response.setContentType("application/force-download");
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                long nLen = result.contentLength();
                // Same length-then-body path as the sub-project download.
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        }catch (Exception e){
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }
        return ResponseEntity.badRequest().body(null);
    }


    @Timed
    @PostMapping("/pdf/download")
    @ResponseBody
    @ApiOperation("承包商导出pdf")
    public ResponseEntity<Resource> downloadPdfFile(@RequestParam int projectId, HttpServletResponse response) {
        Resource result = null;
        try {
            // The PDF is looked up by project id alone. Its path is still read from the zipPath
            // field.
            FileCache fileCache = fileCacheService.getPdfFileFromCache(projectId);
            if(fileCache != null && fileCache.zipPath != null){
                // Forces a download, as for the bqs export.
                response.setContentType("application/force-download");
                result = new UrlResource(new File(fileCache.zipPath).toURI());
                long nLen = result.contentLength();
                return ResponseEntity.ok().contentLength(nLen).body(result);
            }
        }catch (Exception e){
            e.printStackTrace();
            ResponseEntity.badRequest().body(null);
        }
        return ResponseEntity.badRequest().body(null);
    }



}

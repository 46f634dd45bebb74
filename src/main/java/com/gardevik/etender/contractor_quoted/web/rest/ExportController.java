/*
 * Exports a contractor's submitted quotation for a project as Excel. The request parameters are
 * passed to the shared ExportService, which writes the file straight into the servlet response.
 * The method itself returns nothing, so the reply body is whatever the service writes.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_evaluation.service.i.ExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("contractor_quoted_ExportController")
@RequestMapping("/server/api/project")
@Api(tags = "excel导出处理")
public class ExportController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private ExportService exportService;

    public ExportController(ExportService exportService) {
        this.exportService = exportService;
    }

    /**
     * 承包商导出excel
     */
    @Timed
    @PostMapping("/quoted/exportSubmission")
    @ResponseBody
    @ApiOperation(value = "承包商导出excel")
    public void exportSubmissionQuoted(
        @RequestParam String leftElementId,
        @RequestParam String leftElementName,
        @RequestParam String leftElementType,
        @RequestParam int projectId,
        HttpServletResponse response){
        log.info("承包商导出excel: {}",projectId);
        // The service receives the HttpServletResponse and is responsible for its headers and
        // content. Any exception it throws leaves this method unhandled.
        exportService.exportSubmissionQuoted(projectId,leftElementId,leftElementType,response);
    }



}

/*
 * Streams export files straight to the HTTP response for three kinds of export under
 * /server/api/project. Each handler takes its inputs as request parameters and hands them,
 * together with the HttpServletResponse, to ExportService. The handlers return nothing, so the
 * service writes the response headers and body.
 */
package com.gardevik.etender.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.service.core.i.ExportService;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/project")
public class ExportController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ExportService exportService;

    public ExportController(ExportService exportService) {
        this.exportService = exportService;
    }

    @Timed
    @PostMapping("/evaluation/export4tbq")
    @ResponseBody
    public void export4tbq2evaluation(@RequestParam String treeData, @RequestParam String supplierData,
                                      @RequestParam String tableData, @RequestParam String statisticData,
                                      @RequestParam String adopted, @RequestParam String pte, @RequestParam String projectName,

                                      HttpServletResponse response) {
        log.debug("projectName={}", projectName);
        exportService.export4tbq2evaluation(treeData, supplierData, tableData, statisticData, adopted, pte, projectName, response);
    }

    /**
     * leftElementName is required by the mapping but is not passed on; the service gets projectId,
     * leftElementId and leftElementType.
     */
    @Timed
    @PostMapping("/quoted/exportSubmission")
    @ResponseBody
    public void exportSubmissionQuoted(@RequestParam String leftElementId,@RequestParam String leftElementName,
                                       @RequestParam String leftElementType, @RequestParam int projectId,
                                       HttpServletResponse response) {
        exportService.exportSubmissionQuoted(projectId, leftElementId, leftElementType, response);
    }

    /**
     * Needs only the numeric projectId. A value that cannot be parsed as an int fails binding
     * before the method runs.
     */
    @Timed
    @PostMapping("/evaluation/exportSubmissionEval")
    @ResponseBody
    public void exportSubmissionEval(@RequestParam int projectId, HttpServletResponse response) {
        exportService.exportSubmissionEval(projectId, response);
    }

}

/*
 * Offers one POST endpoint that passes a project id, a task id and the raw HttpServletResponse to
 * ExportService.exportErrorExcel. Because the service receives the response object, it writes the
 * reply body itself.
 */
package com.gardevik.etender.evaluation.web.rest;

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

@RestController("consultants_evaluation_ExportController")
@RequestMapping("/server/api/project")
@Api(tags="excel导出处理")
public class ExportController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private ExportService exportService;

    public ExportController(ExportService exportService) {
        this.exportService = exportService;
    }

    @Timed
    @PostMapping("/evaluation/exportErrorExcel")
    @ResponseBody
    @ApiOperation(value = "咨询商-印尼导出错误excel")
    public void exportErrorExcel(@RequestParam int projectId, @RequestParam String taskId, HttpServletResponse response) {
        // Only the project id is logged; the task id is passed on but not recorded.
        log.info("咨询商-印尼导出错误excel: {}",projectId);
        exportService.exportErrorExcel(taskId, projectId, response);
    }
}

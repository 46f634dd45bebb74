/*
 * Exposes one POST endpoint under /server/api/project. It takes the evaluation export inputs as
 * request parameters and passes them to ExportService, which writes the Excel file into the
 * servlet response. The handler returns void, so the body is whatever the service wrote, and the
 * file name the service returns is dropped here.
 */
package com.gardevik.etender.contractor_evaluation.web.rest;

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

@RestController("contractor_evaluation_ExportController")
@RequestMapping("/server/api/project")
@Api(tags = "excel导出处理")
public class ExportController {


    private final Logger log = LoggerFactory.getLogger(getClass());

    private ExportService exportService;

    public ExportController(ExportService exportService) {
        this.exportService = exportService;
    }


    /**
     * 总包评标，导出excel
     */
    @Timed
    @PostMapping(value = {"/evaluation/export4tbq"})
    @ResponseBody
    @ApiOperation("总包导出excel")
    public void export4tbq2evaluation(@RequestParam String treeData, @RequestParam String supplierData, @RequestParam String tableData, @RequestParam String statisticData, @RequestParam String adopted, @RequestParam String pte, @RequestParam String projectName, HttpServletResponse response) {

        log.debug("projectName={}", projectName);
        // All seven string parameters are required by @RequestParam, so Spring rejects a request
        // missing any of them before this method runs.
        exportService.export4tbq2evaluation(treeData, supplierData, tableData, statisticData, adopted, pte, projectName, response);

    }

}

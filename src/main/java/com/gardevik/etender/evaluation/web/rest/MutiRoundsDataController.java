/*
 * Groups the per-round contractor operations of a project's evaluation. Remark records and quoted
 * prices go through ContractorQuotedService. Listing, saving, renaming and deleting contractor
 * entries go through MutiRoundsService, and the Excel export goes through ExportExcelService.
 * Every route is scoped by the projectId and mutiRoundsId path values, and contractor routes add a
 * contractorId. The controller holds no state between calls. Most handlers pass their path values
 * straight to a service and wrap the result in a 200 response, and the only request checks are the
 * @Validated markers on two request bodies.
 */
package com.gardevik.etender.evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.evaluation.contractorQuoted.ContractorQuotedService;
import com.gardevik.etender.evaluation.domain.UserBillRecord;
import com.gardevik.etender.evaluation.domain.UserInfo;
import com.gardevik.etender.evaluation.excel.ExportExcelService;
import com.gardevik.etender.evaluation.mutiRounds.MutiRoundsService;
import com.gardevik.etender.evaluation.web.rest.vm.ContractorNameVM;
import com.gardevik.etender.evaluation.web.rest.vm.ExportExcelTypeVM;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "评标-轮次内部功能接口")
@RestController
@RequestMapping("/server/api/consultants-evaluation")
public class MutiRoundsDataController {
    private final MutiRoundsService mutiRoundsService;
    private final ContractorQuotedService contractorQuotedService;
    private final ExportExcelService exportExcelService;

    public MutiRoundsDataController(MutiRoundsService mutiRoundsService, ContractorQuotedService contractorQuotedService, ExportExcelService exportExcelService) {
        this.mutiRoundsService = mutiRoundsService;
        this.contractorQuotedService = contractorQuotedService;
        this.exportExcelService = exportExcelService;
    }

    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractor/{contractorId}/record")
    @ResponseBody
    @ApiOperation("获取承包商remark信息")
    public ResponseEntity<?> getRecord(@PathVariable int projectId,
                                   @PathVariable int mutiRoundsId,
                                   @PathVariable String contractorId) {
        // Records are read for one contractor id, while setRecord below saves a list for the whole
        // round in a single call.
        return ResponseEntity.ok()
            .body(contractorQuotedService.getAllConRecord(projectId,mutiRoundsId,contractorId));
    }

    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/record")
    @ResponseBody
    @ApiOperation("保存承包商remark信息")
    public ResponseEntity<?> setRecord(@PathVariable int projectId,
                                       @PathVariable int mutiRoundsId,
                                       @RequestBody List<UserBillRecord> record) {
        // The path carries no contractor id; the whole list is handed to the service at once, and
        // the reply is true once the call returns.
        contractorQuotedService.updateConRecord(projectId,mutiRoundsId,record);
        return ResponseEntity.ok()
            .body(true);
    }

    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractor/{contractorId}/staticData")
    @ResponseBody
    @ApiOperation("获取承包商报价数据")
    public ResponseEntity<?> getConBillPrice(@PathVariable int projectId,
                                   @PathVariable int mutiRoundsId,
                                   @PathVariable String contractorId) {
        return ResponseEntity.ok()
            .body(contractorQuotedService.loadConTender(projectId,mutiRoundsId,contractorId));
    }

    @Timed
    @DeleteMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractor/{contractorId}")
    @ResponseBody
    @ApiOperation("删除承包商")
    public ResponseEntity<?> deleteContractor(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @PathVariable String contractorId) {
        // The contractor entry is removed before its remark records; these are separate calls, so
        // an exception in the second leaves the first already done and the client sees an error.
        mutiRoundsService.deleteUserInfo(projectId,mutiRoundsId,contractorId);
        contractorQuotedService.deleteConRecord(projectId,mutiRoundsId,contractorId);
        return ResponseEntity.ok()
            .body(true);
    }

    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractorsInfo")
    @ResponseBody
    @ApiOperation("获取某轮次承包商信息")
    public ResponseEntity<?> getContractorsInfo(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId) {
        return ResponseEntity.ok()
            .body(mutiRoundsService.findAllUserInfos(projectId,mutiRoundsId));
    }

    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractorsInfo")
    @ResponseBody
    @ApiOperation("获取某轮次承包商信息")
    public ResponseEntity<?> saveContractorsInfo(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @Validated @RequestBody List<UserInfo> userInfos) {
            // The reply body is null, so a successful save comes back as 200 with no content.
            mutiRoundsService.updateUserInfo(projectId,mutiRoundsId,userInfos);
        return ResponseEntity.ok()
            .body(null);
    }

    @Timed
    @PutMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractor/{contractorId}/contractorName")
    @ResponseBody
    @ApiOperation("修改承包商名称")
    public ResponseEntity<?> saveContractorName(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @PathVariable String contractorId,
        @Validated @RequestBody ContractorNameVM contractorName) {
        // Only the contractorName field of the request body is passed on; whatever the service
        // returns becomes the response body.
        return ResponseEntity.ok()
            .body(mutiRoundsService.updateUserName(projectId,mutiRoundsId,contractorId,contractorName.contractorName));
    }

    @Timed
    @GetMapping("/{projectId}/mutiRounds/{mutiRoundsId}/contractor/{contractorId}/others")
    @ResponseBody
    @ApiOperation("获取承包商Others数据")
    public ResponseEntity<?> getOthers(@PathVariable int projectId,
                                               @PathVariable int mutiRoundsId,
                                               @PathVariable int contractorId) {
        boolean isOk= false;
        return ResponseEntity.ok()
            .body(isOk);
    }

    @Timed
    @PostMapping("/{projectId}/mutiRounds/{mutiRoundsId}/exportExcel")
    @ApiOperation("导出多轮excel")
    public void findExportExcel(
        @PathVariable int projectId,
        @PathVariable int mutiRoundsId,
        @RequestBody ExportExcelTypeVM vm,
        HttpServletResponse response) {
        // The handler returns nothing itself, so the client receives whatever the service writes
        // to the passed HttpServletResponse; ExportExcelTypeVM.getType first turns the request
        // body into the export type the service takes.
        exportExcelService.exportMutiRoundEval(projectId,mutiRoundsId,
            ExportExcelTypeVM.getType(vm),response);
    }


}

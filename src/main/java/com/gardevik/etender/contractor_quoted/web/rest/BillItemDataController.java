/*
 * Saves a contractor's quote data, sent as a posted tree of bill item levels, for the logged-in
 * user. The work is delegated to BillItemDataService, with the current user taken from
 * SecurityService.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_quoted.service.i.BillItemDataService;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("contractor_quoted_BillItemDataController")
@RequestMapping("/server/api/bill-item")
@Api(tags = "总包承包商-清单相关接口")
public class BillItemDataController {

    private SecurityService securityService;

    private BillItemDataService billItemDataService;

    public BillItemDataController(SecurityService securityService,BillItemDataService billItemDataService) {
        this.securityService = securityService;
        this.billItemDataService = billItemDataService;
    }

    @Timed
    @PostMapping("/saveContractorQuoteDetail")
    @ResponseBody
    @ApiOperation(value = "保存报价数据")
    public ResponseEntity<Boolean> saveQuoteDetail(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree){
        // With no current user, nothing is saved and the reply is false. The status stays 200
        // either way, so callers must read the body to know whether the save happened.
        User user =  securityService.getCurrentUser();
        boolean isSuccess = false;
        if(user != null) {
            isSuccess = billItemDataService.saveQuoteDetail(user,dataLevelTree);
        }
        return ResponseEntity.ok().body(isSuccess);
    }
}

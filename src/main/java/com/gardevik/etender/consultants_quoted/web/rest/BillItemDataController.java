/*
 * Exposes the bill-item endpoints for saving quote data, saving breakdown data with or without
 * formulas, and creating or deleting bill items. Every handler first resolves the caller through
 * SecurityService and skips the service call when no user is found. It still answers HTTP 200 in
 * that case, with false or a null body instead of an error status. Create and delete also evict
 * the project's entry from the sub-project file cache, the same cache ProjectFileController reads
 * by project id, but only when the service returned a result.
 */
package com.gardevik.etender.consultants_quoted.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.consultants_quoted.service.i.BillItemDataService;
import com.gardevik.etender.consultants_quoted.service.i.FileCacheService;
import com.gardevik.etender.consultants_quoted.service.imp.BillItemManageService;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.vm.BillItemVM;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The explicit bean name keeps this Spring bean distinct from the default name derived from the
 * class name, billItemDataController.
 */
@RestController("consultants_quoted_BillItemDataController") @RequestMapping("/server/api/bill-item") @Api(tags = "总包承包商-清单相关接口")
public class BillItemDataController {

    private SecurityService securityService;
    private BillItemDataService billItemDataService;
    private BillItemManageService billItemManageService;
    /**
     * Used only by create and delete, to evict the cached sub-project file after a change.
     */
    private final FileCacheService fileCacheService;

    public BillItemDataController(SecurityService securityService,
                                  BillItemDataService billItemDataService,
                                  BillItemManageService billItemManageService,
                                  FileCacheService fileCacheService){
        this.securityService = securityService;
        this.billItemDataService = billItemDataService;
        this.billItemManageService = billItemManageService;
        this.fileCacheService = fileCacheService;
    }


    /**
     * 对报价清单进行保存
     */
    @Timed
    @PostMapping("/saveConsultantsQuoteDetail")
    @ResponseBody
    @ApiOperation("保存报价数据")
    public ResponseEntity<Boolean> saveQuoteDetail(@RequestBody SubProjectTreeIndex.DataLevelTree subProjectTreeIndex){
        // A missing user yields a 200 response with body false, so callers must read the body
        // rather than the status to detect failure.
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if(user != null){
            isSuccess = billItemDataService.saveQuoteDetail(user, subProjectTreeIndex);
        }
        // The flag is whatever the service returned; this layer adds no checks of its own.
        return ResponseEntity.ok().body(isSuccess);
    }


    @Timed
    @PostMapping("/create")
    @ResponseBody
    @ApiOperation("创建others")
    public ResponseEntity<Object> createBillItem(@RequestBody BillItemVM billItemVM){
        User user = securityService.getCurrentUser();
        Object result = null;
        if(user != null){
            result = billItemManageService.createBillItem(user, billItemVM);
            // A null result is treated as "nothing changed", so the cache is left untouched; any
            // non-null object counts as success.
            if(result != null){
                // Eviction happens after the service call, so the next lookup of this project does
                // not get the file cached before the change.
                fileCacheService.removeSubProjectFileFromCache(billItemVM.projectId);
            }
        }
        // The service's result object is passed through unchanged; without a user the body is
        // null.
        return ResponseEntity.ok().body(result);
    }


    @Timed
    @PostMapping("/delete")
    @ResponseBody
    @ApiOperation("删除others")
    public ResponseEntity<Object> deleteBillItem(@RequestBody BillItemVM billItemVM){
        User user = securityService.getCurrentUser();
        Object result = null;
        if(user != null){
            // Mirrors create: the same user check, and the cache is evicted only on a non-null
            // result.
            result = billItemManageService.deleteBillItem(user, billItemVM);
            if(result != null){
                fileCacheService.removeSubProjectFileFromCache(billItemVM.projectId);
            }
        }
        return ResponseEntity.ok().body(result);
    }


    /**
     * 对报价Breakdown清单进行保存，不含公式
     */
    @Timed
    @PostMapping("/saveQuoteBreakDownDetail")
    @ResponseBody
    @ApiOperation("保存报价breakdown数据-无公式")
    public ResponseEntity<Boolean> saveQuoteBreakDownDetail(@RequestBody BreakDownVM breakDownVM){
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if(user != null){
            // Differs from the formula variant only in the service method called; the request
            // shape is the same BreakDownVM.
            isSuccess = billItemDataService.saveQuoteBreakDownDetail(user, breakDownVM);
        }
        return ResponseEntity.ok().body(isSuccess);
    }


    /**
     * 对报价Breakdown清单进行保存，含有公式
     */
    @Timed
    @PostMapping("/saveBreakDownHasFormula")
    @ResponseBody
    @ApiOperation("保存报价breakdown数据-有公式")
    public ResponseEntity<Boolean> saveBreakDownHasFormula(@RequestBody BreakDownVM breakDownVM){
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if(user != null){
            // Routes to the formula-aware save; the choice between the two is made by which URL
            // the client posts to.
            isSuccess = billItemDataService.saveBreakDownHasFormula(user, breakDownVM);
        }
        return ResponseEntity.ok().body(isSuccess);
    }


    /**
     * 删除others，前端没有用到
     */
    @Timed
    @PostMapping("/deleteOthers")
    @ResponseBody
    @ApiOperation("前端没用到")
    public ResponseEntity<Boolean> deleteOthers(@RequestBody SubProjectTreeIndex.DataLevelTree treeIndex){
        // Unlike /delete, this takes a tree index instead of a BillItemVM and does not evict the
        // sub-project file cache.
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if(user != null){
            isSuccess = billItemDataService.deleteOthers(user, treeIndex);
        }
        return ResponseEntity.ok().body(isSuccess);
    }



}

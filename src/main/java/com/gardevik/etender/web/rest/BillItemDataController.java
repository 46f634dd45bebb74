/*
 * Exposes POST endpoints under /server/api/bill-item that let the current user create and delete
 * bill items, save quote, breakdown and evaluation details, and set discounts. Most handlers ask
 * SecurityService for the current user, pass the request body to BillItemManageService or
 * BillItemDataService, and wrap the service result in a 200 response. A missing user therefore
 * yields a null or false body rather than an error status. Create and delete also evict the
 * sub-project's cached files through FileCacheService once they succeed, and the two adopt
 * endpoints expand a Base64 zip string with unzip before parsing it as a JSON array.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSON;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.core.i.BillItemDataService;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.impl.BillItemManageService;
import com.gardevik.etender.web.rest.vm.BillItemVM;
import com.gardevik.etender.web.rest.vm.BreakDownVM;
import com.gardevik.etender.web.rest.vm.DiscountVM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import sun.misc.BASE64Decoder;

@RestController
@RequestMapping("/server/api/bill-item")
public class BillItemDataController {

    /** 解压后的上限, 与一次请求的上限 (spring.servlet.multipart.max-request-size: 500MB) 相同 */
    private static final int MAX_UNZIPPED_SIZE = 500 * 1024 * 1024;

    private SecurityService securityService;
    private BillItemDataService billItemDataService;
    private BillItemManageService billItemManageService;
    private final FileCacheService fileCacheService;

    /**
     * Spring supplies all four collaborators through this single constructor; none of them is
     * null-checked here.
     */
    public BillItemDataController(SecurityService securityService, BillItemDataService billItemDataService, BillItemManageService billItemManageService, FileCacheService fileCacheService) {
        this.securityService = securityService;
        this.billItemDataService = billItemDataService;
        this.billItemManageService = billItemManageService;
        this.fileCacheService = fileCacheService;
    }

    @Timed
    @PostMapping("/create")
    @ResponseBody
    public ResponseEntity<Object> createBillItem(@RequestBody BillItemVM billItemVM) throws Exception {
        // With no current user the service is skipped and the response is a 200 with a null body.
        User user = securityService.getCurrentUser();
        Object result = null;
        if (user != null) {
            result = billItemManageService.createBillItem(user, billItemVM);
            // The cache is cleared only when the service returned a non-null result, keyed by the
            // sub-project id carried in the request body.
            if(result != null){//清空缓存
                fileCacheService.removeAllProjectFileFromCacheBySubProjectId(billItemVM.subProjectId);
            }
        }
        return ResponseEntity.ok().body(result);
    }

    @Timed
    @PostMapping("/delete")
    @ResponseBody
    public ResponseEntity<Object> deleteBillItem(@RequestBody BillItemVM billItemVM) throws Exception {
        User user = securityService.getCurrentUser();
        Object result = null;
        if (user != null) {
            result = billItemManageService.deleteBillItem(user, billItemVM);
            // As in create, eviction follows only a non-null result; a null result leaves cached
            // files in place.
            if(result != null){//清空缓存
                fileCacheService.removeAllProjectFileFromCacheBySubProjectId(billItemVM.subProjectId);
            }
        }
        return ResponseEntity.ok().body(result);
    }

    @Timed
    @PostMapping("/saveQuoteDetail")
    @ResponseBody
    public ResponseEntity<Boolean> saveQuoteDetail(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null) {
            // The service's boolean is returned as is; without a user the response is false.
            isSuccess = billItemDataService.saveQuoteDetail(user, dataLevelTree);
        }
        return ResponseEntity.ok().body(isSuccess);
    }
    @Timed
    @PostMapping("/saveQuoteBreakDownDetail")
    @ResponseBody
    public ResponseEntity<Boolean> saveQuoteBreakDownDetail(@RequestBody BreakDownVM breakDownVM) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null) {
            isSuccess = billItemDataService.saveQuoteBreakDownDetail(user, breakDownVM);
        }
        return ResponseEntity.ok().body(isSuccess);
    }


    @Timed
    @PostMapping("/saveEvaluationDetail")
    @ResponseBody
    public ResponseEntity<Boolean> saveEvaluationDetail(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
            // Unlike the handlers above, this call is made whatever getCurrentUser returned, so
            // the service receives the user even when it is null.
            isSuccess = billItemDataService.saveEvaluationDetail(user, dataLevelTree);
        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/saveQuoteBreakDownEvaluationDetail")
    @ResponseBody
    public ResponseEntity<Boolean> saveQuoteBreakDownEvaluationDetail(@RequestBody BreakDownVM breakDownVMs) throws Exception {
        boolean isSuccess = false;
        // No current user is looked up here; null is passed as the user argument.
        isSuccess = billItemDataService.saveQuoteBreakDownEvaluationDetail(null, breakDownVMs);
        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/saveEvaluationAdopt")
    @ResponseBody
    public ResponseEntity<Boolean> saveEvaluationAdopt(@RequestBody String zipStr) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        // Both the user and the body must be present; otherwise false is returned without
        // unzipping.
        if (user != null && zipStr != null) {
            String convertStr = unzip(zipStr);
            // A null from unzip, caused by bad Base64, an IO error or output over the size limit,
            // leaves isSuccess false.
            if(convertStr != null)
                isSuccess = billItemDataService.saveEvaluationAdopt(user, JSON.parseArray(convertStr, SubProjectTreeIndex.DataLevelTree.class));
        }
        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/saveBreakDownEvaluationAdopt")
    @ResponseBody
    public ResponseEntity<Boolean> saveBreakDownEvaluationAdopt(@RequestBody String zipStr) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null && zipStr != null) {
            // Same decode path as saveEvaluationAdopt, but the JSON array is parsed into
            // BreakDownVM items.
            String convertStr = unzip(zipStr);
            if(convertStr != null)
                isSuccess = billItemDataService.saveBreakDownEvaluationAdopt(user, JSON.parseArray(convertStr, BreakDownVM.class));
        }
        return ResponseEntity.ok().body(isSuccess);
    }

    /***************************************************************************
     * 解压
     * @param compressedStr 待解压字符串
     * @return 解压后字符串
     **************************************************************************/
    public static final String unzip(String compressedStr) {
        // Decodes Base64 text, inflates the first zip entry into memory and returns it as a
        // string, or null on any failure.
        if (compressedStr == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        ByteArrayInputStream in = null;
        ZipInputStream zin = null;
        String decompressed = null;
        try {
            // A malformed Base64 string throws IOException, which the catch below turns into a
            // null result.
            byte[] compressed=new BASE64Decoder().decodeBuffer(compressedStr);
            out = new ByteArrayOutputStream();
            in = new ByteArrayInputStream(compressed);
            zin = new ZipInputStream(in);
            // Only the first zip entry is read and later entries are ignored; with no entry at
            // all, read returns -1 at once and the result is an empty string.
            zin.getNextEntry();
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = zin.read(buffer)) != -1) {
                // The limit is checked before each write, so the buffer can end up to 1,024 bytes
                // past MAX_UNZIPPED_SIZE when the last chunk arrives; it is rejected only once it
                // is already larger. Returning here still runs the finally block.
                if (out.size() > MAX_UNZIPPED_SIZE) {
                    return null;
                }
                out.write(buffer, 0, offset);
            }
            // The bytes are turned into text with the platform default charset.
            decompressed = out.toString();
        } catch (IOException e) {
            decompressed = null;
        } finally {
            // Close failures are swallowed so they cannot replace the value already chosen.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return decompressed;
    }

    @Timed
    @PostMapping("/deleteOthers")
    @ResponseBody
    public ResponseEntity<Boolean> deleteOthers(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null) {
            // Delegates removal to the service; unlike delete, no cache eviction follows.
            isSuccess = billItemDataService.deleteOthers(user, dataLevelTree);
        }
        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/discount")
    @ResponseBody
    public ResponseEntity<Boolean> discount(@RequestBody DiscountVM discountVM) throws Exception {
        User user = securityService.getCurrentUser();
        boolean isSuccess = false;

        if (user != null) {
            // The user id, sub-project and data type come from the request body, not from the
            // session user. The service call returns nothing, so success is reported whenever a
            // user is signed in and no exception is thrown.
            billItemDataService.updateDiscount4tbq2evaluation(discountVM.userId, discountVM.subProjectId, discountVM.dataType, discountVM.data);
            isSuccess = true;
        }
        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/sumissionDiscount")
    @ResponseBody
    public ResponseEntity<Boolean> sumissionDiscount(@RequestBody DiscountVM discountVM) throws Exception {
        // This variant runs without a current-user check and passes the discount percent and
        // amount instead of the data list; true is returned unless the call throws.
        billItemDataService.updateDiscount4tbq2evaluation(discountVM.userId, discountVM.subProjectId, discountVM.dataType, discountVM.discountpercent, discountVM.discount);
        return ResponseEntity.ok().body(true);
    }
}

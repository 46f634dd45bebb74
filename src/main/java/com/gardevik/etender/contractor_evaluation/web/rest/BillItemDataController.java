/*
 * Exposes POST endpoints that save tender evaluation data: evaluation details, quote breakdowns,
 * adoption results and discounts. Each endpoint hands its request body to a BillItemDataService
 * and wraps the service's boolean in an HTTP 200 response. The two adoption endpoints take a
 * Base64 string holding a zip archive. They decode and unzip it with unzip, parse the text as a
 * JSON array with fastjson, and pass the list along with the logged-in user.
 */
package com.gardevik.etender.contractor_evaluation.web.rest;

import com.alibaba.fastjson.JSON;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_evaluation.service.i.BillItemDataService;
import com.gardevik.etender.domain.SubProjectTreeIndex;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.vm.BreakDownVM;
import com.gardevik.etender.system.web.rest.vm.DiscountVM;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 针对清单中的详细数据操作
 * <pre>
 *     其需要用户清晰知道它所操作的目标数据。
 * </pre>
 */
@RestController("contractor_evaluation_BillItemDataController")
@RequestMapping("/server/api/bill-item")
@Api(tags = "总包承包商-清单相关接口")
public class BillItemDataController {

    /** 解压后的上限, 与一次请求的上限 (spring.servlet.multipart.max-request-size: 500MB) 相同 */
    private static final int MAX_UNZIPPED_SIZE = 500 * 1024 * 1024;

    private SecurityService securityService;
    private BillItemDataService billItemDataService;
    /**
     * Same service type as billItemDataService, also supplied by the constructor; only
     * saveEvaluationDetail uses this one.
     */
    private BillItemDataService evaluationbillItemDataService;

    public BillItemDataController(SecurityService securityService,
                                  BillItemDataService billItemDataService,
                                  BillItemDataService evaluationbillItemDataService) {
        this.securityService = securityService;
        this.billItemDataService = billItemDataService;
        this.evaluationbillItemDataService = evaluationbillItemDataService;
    }

    @Timed
    @PostMapping("/saveEvaluationDetail")
    @ResponseBody
    @ApiOperation("总包-保存数据")
    public ResponseEntity<Boolean> saveEvaluationDetail(@RequestBody SubProjectTreeIndex.DataLevelTree dataLevelTree) {

        boolean isSuccess = evaluationbillItemDataService.saveEvaluationDetail(dataLevelTree);

        return ResponseEntity.ok().body(isSuccess);
    }

    /**
     * 总包承包商,评标，保存数据
     * @param breakDownVMs 需要保存的数据内容
     * @return true为保存成功，反之。
     */
    @Timed
    @PostMapping("/saveQuoteBreakDownEvaluationDetail")
    @ResponseBody
    @ApiOperation("总包评标---保存报价breakdown数据")
    public ResponseEntity<Boolean> saveQuoteBreakDownEvaluationDetail(@RequestBody BreakDownVM breakDownVMs) {

        // No current user is looked up here; the service receives null as its first argument.
        boolean isSuccess = billItemDataService.saveQuoteBreakDownEvaluationDetail(null, breakDownVMs);

        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/saveEvaluationAdopt")
    @ResponseBody
    @ApiOperation("总包评标---保存采纳数据")
    public ResponseEntity<Boolean> saveEvaluationAdopt(@RequestBody String zipStr) {

        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        // A missing user or body skips the service call, so the response is still 200 but carries
        // false.
        if (user != null && zipStr != null) {

            String convertStr = unzip(zipStr);
            // Null means the archive could not be read or exceeded MAX_UNZIPPED_SIZE; either way
            // the result stays false.
            if (convertStr != null) {
                isSuccess = billItemDataService.saveEvaluationAdopt(user, JSON.parseArray(convertStr, SubProjectTreeIndex.DataLevelTree.class));
            }

        }

        return ResponseEntity.ok().body(isSuccess);
    }

    @Timed
    @PostMapping("/saveBreakDownEvaluationAdopt")
    @ResponseBody
    @ApiOperation("总包评标---保存采纳breakdown数据")
    public ResponseEntity<Boolean> saveBreakDownEvaluationAdopt(@RequestBody String zipStr) {

        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null && zipStr != null) {

            String convertStr = unzip(zipStr);
            if (convertStr != null) {
                isSuccess = billItemDataService.saveBreakDownEvaluationAdopt(user, JSON.parseArray(convertStr, BreakDownVM.class));
            }

        }

        return ResponseEntity.ok().body(isSuccess);
    }

    /**
     * 解码Base64并解压其中zip的第一个条目
     */
    public static final String unzip(String compressedStr) {
        if (compressedStr == null) {
            return null;
        }
        // Invalid Base64 throws IllegalArgumentException, which is outside the try and so is not
        // turned into null.
        byte[] compressed = Base64.getDecoder().decode(compressedStr);
        String decompressore;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ByteArrayInputStream in = new ByteArrayInputStream(compressed); ZipInputStream zin = new ZipInputStream(in)) {
            // Only the first entry is read and any later entries are ignored. If the archive has
            // no entries, read returns -1 at once and the result is an empty string.
            zin.getNextEntry();
            byte[] buffer = new byte[1024];
            int offset;
            while ((offset = zin.read(buffer)) != -1) {
                // The size is checked before each write, so the output can pass the limit by up to
                // one 1024-byte buffer before the next read rejects it. For example, at
                // 524,288,000 bytes the check still passes, and one more write reaches
                // 524,289,024, which the following iteration rejects.
                if (out.size() > MAX_UNZIPPED_SIZE) {
                    return null;
                }
                out.write(buffer, 0, offset);
            }
            // Decodes the bytes with the platform default charset.
            decompressore = out.toString();
        } catch (IOException e) {
            // Malformed zip data yields null, which callers treat as a failed save.
            decompressore = null;
        }
        return decompressore;
    }

    @Timed
    @PostMapping("/discount")
    @ResponseBody
    @ApiOperation("总包评标-折扣")
    public ResponseEntity<Boolean> discount(@RequestBody DiscountVM discountVM) {

        User user = securityService.getCurrentUser();
        boolean isSuccess = false;
        if (user != null) {

            // The user id comes from the request body, not from the logged-in user, who is only
            // checked for presence. True is returned whenever this call finishes without throwing.
            billItemDataService.updateDiscount4tbq2evaluation(discountVM.userId, discountVM.subProjectId, discountVM.dataType, discountVM.data);
            isSuccess = true;

        }

        return ResponseEntity.ok().body(isSuccess);

    }

}

/*
 * Saves and reads back a display-settings string for the current user and a sub-project under
 * /server/api/project. insertLog joins the Column and Region parameters as column#region and saves
 * that text with the user id, the sub-project id and the current time. getLogInfo fetches the text
 * for the same user and sub-project and splits it on # back into column and region. Both endpoints
 * answer 400 with an empty body when there is no current user.
 */
package com.gardevik.etender.contractor_evaluation.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_evaluation.service.i.ExportService;
import com.gardevik.etender.contractor_evaluation.service.i.LogService;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.contractor_quoted.service.imp.SupplierService;
import com.gardevik.etender.domain.Log;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.etender.system.web.rest.vm.LogVM;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/project")
@Api(tags = "总包评标-默认设置显示项接口(前端没用到)")
public class LogController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private LogService logService;
    private SecurityService securityService;

    /**
     * Only the log and security services are kept; the other injected services are not stored.
     */
    public LogController(LogService logService,
                         SecurityService securityService,
                         RecordService recordService,
                         SupplierService supplierService,
                         ExportService exportService) {
        this.logService = logService;
        this.securityService = securityService;
    }

    @Timed
    @PostMapping(value = {"/insertLog"})
    @ResponseBody
    @ApiOperation("保存信息")
    public ResponseEntity<Boolean> insertLog(@RequestParam(value = "subProjectID") String subProjectId,
                                             @RequestParam(value = "Column") String column, @RequestParam(value = "Region") String region) {

        User user = securityService.getCurrentUser();
        log.debug("insertLog");
        if (user != null) {
            // This local Log shadows the logger field of the same name for the rest of the block.
            Log log = new Log();
            // Column A and region B give A#B, and a null part is written as empty text, e.g.
            // column A with no region gives A#.
            log.setDescription((null == column ? "" : column) + "#" + (null == region ? "" : region));
            log.setUserid(user.getUserid());
            log.setSubprojectId(subProjectId);
            log.setCreatetime(new Date());
            // Success means the service returned an int above zero.
            return ResponseEntity.ok().body(logService.insertOrUpdate(log) > 0);
        }

        return ResponseEntity.badRequest().body(null);

    }

    @Timed
    @GetMapping(value = {"/getLogInfo"})
    @ResponseBody
    @ApiOperation("获取信息")
    public ResponseEntity<LogVM> getLogInfo(@RequestParam(value = "subProjectID") String subProjectId) {

        User user = securityService.getCurrentUser();
        log.debug("getLogInfo");
        if (user != null) {
            LogVM logVM = new LogVM();
            Log log = new Log();
            log.setUserid(user.getUserid());
            log.setSubprojectId(subProjectId);
            String reuslt = logService.getLogInfo(log);
            // When StringUtil.isNull reports no text, logVM is returned with neither field set.
            if (!StringUtil.isNull(reuslt)) {
                // split drops trailing empty parts. So A# yields one part and sets only column,
                // A#B sets both, text after a second # is ignored, and a bare # yields no parts
                // and sets nothing.
                String[] str = reuslt.split("#");
                if (str.length == 1) {
                    logVM.column = str[0];
                } else if (str.length > 1) {
                    logVM.column = str[0];
                    logVM.region = str[1];
                }
            }
            return ResponseEntity.ok().body(logVM);
        }

        return ResponseEntity.badRequest().body(null);
    }

}

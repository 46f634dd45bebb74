/*
 * Stores and reads back a per-user, per-subproject marker made of a Column and a Region joined as
 * "column#region". insertLog builds a Log from the current user, the subproject id and that joined
 * text, then calls LogService.insertOrUpdate. getLogInfo asks LogService for the stored text for
 * the same user and subproject and splits it back into LogVM.column and LogVM.region. Both need a
 * logged-in user and answer 400 with an empty body otherwise.
 */
package com.gardevik.etender.web.rest;

import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.domain.Log;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.SupplierService;
import com.gardevik.etender.service.core.i.ExportService;
import com.gardevik.etender.service.core.i.LogService;
import com.gardevik.etender.service.core.i.RecordService;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.gardevik.etender.web.rest.vm.LogVM;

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

/**
 * 矩阵操作日志
 *
 */
@RestController
@RequestMapping("/server/api/project")
public class LogController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private LogService logService;

    private SecurityService securityService;

    public LogController(LogService logService,
                          SecurityService securityService, RecordService recordService,
                          SupplierService supplierService, ExportService exportService) {
        this.logService = logService;
        this.securityService = securityService;
    }

    /**
     * 当有操作时，记录日志
     *
     * @return 是否记录成功
     */
    @Timed
    @PostMapping("/insertLog")
    @ResponseBody
    public ResponseEntity<Boolean> insertLog(@RequestParam("subProjectID") String subProjectId,
                                  @RequestParam("Column") String column, @RequestParam("Region") String region) {
    	User user = securityService.getCurrentUser();
    	log.debug("insertLog");
    	if (user != null) {
    		// The local Log named log shadows the logger field inside this block.
    		Log log = new Log();
    		// Example: column "B" and region "3" give "B#3"; a null column gives "#3".
    		log.setDescription((null == column ? "" : column) + "#" + (null == region ? "" : region));
    		log.setUserid(user.getUserid());
    		log.setSubprojectId(subProjectId);
    		log.setCreatetime(new Date());                     
    		// Answers true when insertOrUpdate returns a count above zero, false when it returns
    		// zero or less.
    		return ResponseEntity.ok().body(logService.insertOrUpdate(log) > 0);
    	}
		return ResponseEntity.badRequest().body(null);
    }
    
    /**
     * 获取当前用户在子项目上的操作日志（Column#Region）
     *
     * @return 日志信息
     */
    @Timed
    @GetMapping("/getLogInfo")
    @ResponseBody
    public ResponseEntity<LogVM> getLogInfo(@RequestParam("subProjectID") String subProjectId) {
    	User user = securityService.getCurrentUser();
    	log.debug("getLogInfo");
    	if (user != null) {
    		LogVM logVM = new LogVM();
    		// This Log only carries the userid and subprojectId that the lookup uses.
    		Log log = new Log();
    		log.setUserid(user.getUserid());
    		log.setSubprojectId(subProjectId);
    		String reuslt = logService.getLogInfo(log);
    		// When StringUtil.isNull holds for the result, a LogVM with no column or region is
    		// returned with 200.
    		if (!StringUtil.isNull(reuslt)) {
    			// Traces: "B#3" gives column "B", region "3"; "B#" gives only "B" because split
    			// drops trailing empty parts; "#3" gives column "", region "3"; "#" gives a
    			// zero-length array, so neither field is set. Parts after the second are ignored.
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

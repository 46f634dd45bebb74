/*
 * Exposes one endpoint under /server/api/auth/tbq. It takes a project uploaded by the TBQ client
 * as raw JSON, stores it through TBQClientService and then passes the new project id to
 * SystemNotice.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.contractor_quoted.service.i.TBQClientService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * TBQ客户端上传总包项目 (与 AuthTbqController 一样不需登录)
 */
@RestController
@RequestMapping("/server/api/auth/tbq")
@Api(tags = "客户端相关接口")
public class TBQClientController {

    private final TBQClientService tbqClientService;

    private final SystemNotice systemNotice;

    public TBQClientController(TBQClientService tbqClientService, SystemNotice systemNotice) {
        this.tbqClientService = tbqClientService;
        this.systemNotice = systemNotice;
    }

    /**
     * 保存客户端解析后的项目数据 (userid, project, subprojects), 返回项目id; 新版本通知正在报价旧版本的分包商
     */
    @Timed
    @PostMapping("/upload")
    @ApiOperation(value = "TBQ客户端上传总包项目")
    public ResponseEntity<Integer> upload(@RequestBody JSONObject tbqData) throws Exception {
        int projectId = tbqClientService.importTBQData(tbqData);
        // Runs only after a successful import, because it needs the id the import returned; if
        // either step throws, the exception propagates and no id is returned.
        systemNotice.updChangeStatus(projectId);
        return ResponseEntity.ok().body(projectId);
    }
}

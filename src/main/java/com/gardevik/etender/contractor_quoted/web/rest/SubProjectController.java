/*
 * REST endpoints under /server/api/project for subcontract packages: reading attachments, changing
 * quote end times, recording a supplier's quote submission, listing, sending and deleting
 * subprojects, and checking access. Most handlers first ask SecurityService for the logged-in
 * user, and answer 400 with a null body when there is none. Two of them take the project id from
 * the user's session value "currentProjectID" instead of the request. All real work is delegated
 * to SubProjectService, plus InquiryService for the first attachment lookup.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.consultants_quoted.util.InviteHelper;
import com.gardevik.etender.contractor_evaluation.service.i.ExportService;
import com.gardevik.etender.contractor_quoted.service.i.RecordService;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryService;
import com.gardevik.etender.contractor_quoted.service.imp.SubProjectServiceImp;
import com.gardevik.etender.contractor_quoted.service.imp.SupplierService;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.AttachMent;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.web.rest.util.StringUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * subProjectController 分包工程
 */
@RestController
@RequestMapping("/server/api/project")
@Api(tags = "前端目前都没用到")
public class SubProjectController {

    /**
     * The logger is keyed by the runtime class, so a subclass would log under its own name.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private SubProjectService subProjectService;
    private SecurityService securityService;
    private InquiryService inquiryService;

    /**
     * Dependencies arrive by constructor injection; only the subproject service, the security
     * service and the inquiry service are stored in fields.
     */
    public SubProjectController(SubProjectService subProjectService, SecurityService securityService, RecordService recordService,SupplierService supplierService,ExportService exportService,InquiryService inquiryService){
        this.subProjectService = subProjectService;
        this.securityService = securityService;
        this.inquiryService=inquiryService;
    }

    /**
     * 加载附件
     * @param subContract
     * @param supplierID
     * @return
     */
    @Timed
    @PutMapping("/attach")
    @ApiOperation("前端没有用到")
    public ResponseEntity<List<AttachMent>> attach(@RequestParam String subContract, @RequestParam String supplierID){
        User user = this.securityService.getCurrentUser();
        if (user != null) {
            // The session value is cast to Integer and then unboxed to int, so it must be present
            // and be an Integer; a null here throws NullPointerException.
            int projectID = (Integer) this.securityService.getCurrentUserValueByKey("currentProjectID");
            return ResponseEntity.ok().body(this.subProjectService.loadAttach(user.getUserid(),projectID,subContract,supplierID));
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 总包-修改截止时间
     * @param request
     */
    @Timed
    @PostMapping("/updateEndTime")
    @ApiOperation("总包-修改截止时间")
    public void updateEndTime(HttpServletRequest request) {
        // The request must carry a subProjectArray parameter holding a JSON array of objects with
        // endTime and subProjectID; if the parameter is absent, getParameter gives null and the
        // toString call throws.
        JSONArray subProjectArray = JSONArray.parseArray(request.getParameter("subProjectArray").toString());
        for (int i = 0; i < subProjectArray.size(); i++) {
            JSONObject job = subProjectArray.getJSONObject(i);
            // Entries with a null or empty endTime are skipped without notice, so
            // [{"subProjectID":"7","endTime":""}] changes nothing.
            if(null != job.getString("endTime") && !"".equals(job.getString("endTime"))){
                // The app's own base URL is rebuilt from the request for each updated entry and
                // handed to the service together with a null last argument.
                String localhost = UrlBuilder.buildLocalAppUrl(request);
                this.subProjectService.updateEndTime(job.getString("endTime"),job.getString("subProjectID"),localhost,null);
            }
        }
    }

    /**
     * 分包-报价页面 提交
     * @param request subProjectID
     * @param request inquiryType
     * @param request projectId
     * @return ResponseEntity<>
     */
    @RequestMapping(value = "/submitQuote4tbq2subproject", method = RequestMethod.GET)
    @ApiOperation("分包-报价页面 提交")
    public ResponseEntity<JSONObject> submitQuote4tbq2subproject(HttpServletRequest request) throws Exception {
        // isPost is 0 by default and -1 on every local error; otherwise it holds whatever the
        // service returns.
        int isPost = 0;
        String msg = "";
        JSONObject jo = new JSONObject();

        User user = securityService.getCurrentUser();
        if (user != null) {
            String subProjectID = request.getParameter("subProjectID");
            String inquiryType = request.getParameter("inquiryType");
            String projectId = request.getParameter("projectId");
            if (StringUtil.isNull(subProjectID)) {
                isPost = -1;
                msg = "Subproject id cannot be null.";
            } else {
                log.info("Trace into...");
                try {
                    // A subProjectID that is not numeric makes parseInt throw
                    // NumberFormatException; the catch below turns that into isPost -1 with the
                    // generic failure message.
                    isPost = this.subProjectService.updateSupplierSubmitTime(user.getEmail(),
                            Integer.parseInt(subProjectID), inquiryType, projectId);
                    // An overdue result only adds a message; isPost keeps the service's
                    // SUBMIT_OVERDUE value, so the client must compare that code itself.
                    if (isPost == SubProjectServiceImp.SUBMIT_OVERDUE) {
                        msg = "This submission is overdue, cannot submit.";
                    }
                } catch (Exception e) {
                    log.error("SubmitQuote4tbq2subproject:", e);
                    isPost = -1;
                    msg = "Operation failed. Please try again later.";
                }
            }
        } else {
            isPost = -1;
            msg = "Login status expired, please login again.";
        }
        // The response is always HTTP 200; success or failure is carried only in the isPost and
        // msg fields.
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        return ResponseEntity.ok().body(jo);
    }

    /**
     * 分包工程列表获取分包商数据
     * @param projectID
     * @return
     */
    @Timed
    @GetMapping("/getSubconList/{projectID}")
    @ResponseBody
    @ApiOperation("分包工程列表获取分包商数据")
    public ResponseEntity<List<Subproject>> getSubconList(@PathVariable int projectID) {
        // There is no login check here; any caller gets the subprojects for the path's project id.
        return ResponseEntity.ok().body(this.subProjectService.loadSubProject(projectID));
    }

    /**
     * 提交信息
     * @param name 分包项目名称
     * @param data 供应商名称+邮箱
     * @param inquiryType 询价类型
     * @return true 提交成功， false 提交失败
     */
    @Timed
    @PutMapping("/sendSubProject")
    @ApiOperation("前端没用到")
    public ResponseEntity<Boolean> sendSubProject(@RequestParam("name") String name, @RequestParam("data") String data,
                                                  @RequestParam("inquiryType") String inquiryType) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            // As in attach, the project comes from the session, not from the request.
            int projectID = (Integer) this.securityService.getCurrentUserValueByKey("currentProjectID");
            log.debug("project name={}", name);
            log.debug("data={}", data);
            // The raw data string is converted by InviteHelper.transform and stored on the user
            // object, so the service receives the invitees through that user rather than as a
            // separate argument.
            if (null != data) {
                user.setIs(InviteHelper.transform(data));
            }
            return ResponseEntity.ok().body(this.subProjectService.sendSubProject(user, projectID, name, inquiryType));
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 删除分包
     * @param subProjectID
     */
    @Timed
    @DeleteMapping("/deleteSubProject/{subProjectID}")
    @ApiOperation("前端没用到")
    public void deleteSubProject(@PathVariable String subProjectID) {
        User user = securityService.getCurrentUser();
        if (user != null) {
            // When nobody is logged in, nothing is deleted, yet the void handler still ends with
            // an empty 200 response.
            this.subProjectService.deleteSubProject(subProjectID);
        }
    }

    /**
     * 分包报价页面 获取下载附件
     * @param subProjectID projectId
     * @return ResponseEntity<> JSONObject
     */
    @Timed
    @PostMapping("/getQuoteDownAttach")
    @ApiOperation("分包报价页面 获取下载附件")
    public ResponseEntity<JSONObject> getQuoteDownAttach(@RequestParam String subProjectID, @RequestParam int projectId){
        User user = securityService.getCurrentUser();
        JSONObject jo = new JSONObject();
        if (user != null) {
        	// The attachments stored through the inquiry service are tried first, keyed by
        	// subproject, project and email. Only when that gives null or an empty list does it
        	// fall back to the subproject service's list for this email.
        	List<AttachMent> attachMents = inquiryService.loadS3AttachByUid(subProjectID, projectId, user.getEmail());
        	if (attachMents == null || attachMents.size() <= 0) {
        		attachMents = subProjectService.loadAttachMents(user.getEmail(), subProjectID);
        	}
            // The count is sent next to the list, so the client can check for an empty result
            // without reading the array.
            jo.put("attachMentsSize", attachMents.size());
            jo.put("attachMents", attachMents);
            return ResponseEntity.ok().body(jo);
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 分包报价页面 获取上传附件
     * @param subProjectID
     * @return ResponseEntity<> JSONObject
     */
    @Timed
    @PostMapping("/getQuoteUploadAttach")
    @ApiOperation("分包报价页面 获取上传附件")
    public ResponseEntity<JSONObject> getQuoteUploadAttach(@RequestParam String subProjectID){
        User user = securityService.getCurrentUser();
        JSONObject jo = new JSONObject();
        if (user != null) {
            // Unlike the download lookup, this one reads only the subproject service's list, which
            // is the same call used as the fallback there.
            List<AttachMent> attachMents = subProjectService.loadAttachMents(user.getEmail(), subProjectID);
            jo.put("attachMentsSize", attachMents.size());
            jo.put("attachMents", attachMents);
            return ResponseEntity.ok().body(jo);
        } else {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
	 * 获取权限
	 */
	@Timed
	@GetMapping("/getSupProjectInquireInfo")
	public ResponseEntity<Boolean> getSupProjectInquireInfo(@RequestParam String subProjectId) {
		// There is no null check on the user, so user.getEmail() below needs a logged-in session.
		User user = securityService.getCurrentUser();
		return ResponseEntity.ok().body(subProjectService.loadLastSupplierSubProject(user.getEmail(), subProjectId));
	}
}

/*
 * Serves the inquiry page of the contractor quoting flow. It builds per-subproject views of
 * earlier inquiries, summarises which suppliers an inquiry targets, lists sent rounds, and keeps a
 * per-user working Inquiry whose JSON meta the page edits. It also sends that inquiry with notice
 * emails, records attachment downloads and lists change versions. The editing handlers (notify,
 * upload, delete, send) share one pattern: they look up the Inquiry that inquiryMapper.findInquiry
 * returns for the current user, the project and 0, and if none exists they insert a new one whose
 * seq is one above InquiryService.retrieveSeq. Responses carry an isPost code: 0 on success, -1
 * when data is missing and -9 for oversized meta. Most handlers turn an exception into HTTP 400
 * with an empty body.
 */
package com.gardevik.etender.contractor_quoted.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.contractor_evaluation.service.i.FileCacheService;
import com.gardevik.etender.contractor_quoted.service.i.ProjectService;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryHelper;
import com.gardevik.etender.contractor_quoted.service.imp.InquiryService;
import com.gardevik.etender.contractor_quoted.service.imp.QuotedFileDownService;
import com.gardevik.etender.dao.InquiryMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.Quoted_Element4tbqMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.domain.Inquiry;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.QuotedFileDownload;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.NoticeEmail;
import com.gardevik.etender.evaluation.domain.Project;
import com.gardevik.etender.system.security.SecurityService;
import com.google.common.collect.Lists;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * All routes sit under /server/api/inquire. Only send lets exceptions escape to Spring;
 * insertFileDownloadRecord logs them and writes nothing, and every other mapped handler answers
 * 400 with a null body.
 */
@RestController
@RequestMapping("/server/api/inquire")
@Api(tags = "总包-询价页面")
public class InquireController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final SecurityService securityService;
    private final QuotedFileDownService quotedFileDownService;
    private final InquiryMapper inquiryMapper;
    private final SubprojectMapper subprojectMapper;
    private final SupplierMapper supplierMapper;
    private final Project_QueryMapper projectQueryMapper;
    private final InquiryService inquiryService;
    private final Quoted_Element4tbqMapper quotedElement4tbqMapper;
    private final ProjectService projectService;
    private final SubProjectService subProjectService;
    /**
     * Supplies the site base address and front-end dist path used to build links, plus the maximum
     * meta length checked by send, read as a string.
     */
    private final InquiryConfigration inquiryConfigration;
    /**
     * Two different FileCacheService types from separate packages share this name stem; send
     * clears the project entry in this one and the subproject entry in the next whenever it
     * produced at least one notice email.
     */
    private final FileCacheService contractorEvaluationFileCacheService;
    private final com.gardevik.etender.contractor_quoted.service.i.FileCacheService contractorQuotedFileCacheService;

    /**
     * Every collaborator arrives through constructor injection, so the controller holds no mutable
     * state of its own and handlers can run concurrently.
     */
    public InquireController(SecurityService securityService, QuotedFileDownService quotedFileDownService, InquiryMapper inquiryMapper,
                             SubprojectMapper subprojectMapper, SupplierMapper supplierMapper, Project_QueryMapper projectQueryMapper,
                             InquiryService inquiryService, Quoted_Element4tbqMapper quotedElement4tbqMapper,
                             ProjectService projectService, SubProjectService subProjectService,
                             InquiryConfigration inquiryConfigration, FileCacheService contractorEvaluationFileCacheService,
                             com.gardevik.etender.contractor_quoted.service.i.FileCacheService contractorQuotedFileCacheService) {
        this.securityService = securityService;
        this.quotedFileDownService = quotedFileDownService;
        this.inquiryMapper = inquiryMapper;
        this.subprojectMapper = subprojectMapper;
        this.supplierMapper = supplierMapper;
        this.projectQueryMapper = projectQueryMapper;
        this.inquiryService = inquiryService;
        this.quotedElement4tbqMapper = quotedElement4tbqMapper;
        this.projectService = projectService;
        this.subProjectService = subProjectService;
        this.inquiryConfigration = inquiryConfigration;
        this.contractorEvaluationFileCacheService = contractorEvaluationFileCacheService;
        this.contractorQuotedFileCacheService = contractorQuotedFileCacheService;
    }

    /**
     * Builds the page model: one JSON object per distinct subproject, holding sid, name,
     * ChangeState, ifsend, subcons and attachments drawn from the project's inquiry history. If no
     * user is logged in, the body is an empty JSON object with no isPost key. If the project has
     * no subprojects, isPost is -1 and the subprojects key is absent. A non-numeric projectID
     * fails in parseInt and yields 400.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/load/{projectID}/{add}")
    @ApiOperation(value = "页面加载数据")
    public ResponseEntity<JSONObject> load(@PathVariable String projectID, @PathVariable boolean add) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;
            if (user != null) {
                int proID = Integer.parseInt(projectID);
                List<Subproject> subProjects = subProjectService.loadSubProject(proID);
                if (null == subProjects || subProjects.isEmpty()) {
                    log.info("NO subProjects found for project={}", projectID);
                    isPost = -1;
                } else {
                    // The same history list feeds ifsend, subcons and attachments for every
                    // subproject, so it is fetched once before the loop.
                    List<Inquiry> iL = inquiryMapper.findHistory(proID);
                    Map<Integer, String> m = new HashMap<>();
                    for (Subproject sp : subProjects) {
                        // Map m records each sid already emitted, so a subproject id that appears
                        // twice is output once, with the name of its first row.
                        if (null != m.get(sp.getSubprojectid())) {
                            log.info("record for sid={} exist, skip", sp.getSubprojectid());
                            continue;
                        }
                        JSONObject j = new JSONObject();
                        j.put("sid", sp.getSubprojectid());
                        int ChangeState = 0;
                        // The result is a string of subproject ids; splitting on runs of
                        // non-digits turns, for example, "12,15" into ["12","15"], so sid 15 gets
                        // ChangeState 1 and sid 13 keeps 0. A leading separator only adds an empty
                        // token, which matches no id.
                        String newSubId = projectQueryMapper.getAllAddSid(proID);
                        if (null != newSubId && Arrays.asList(newSubId.split("\\D+")).contains(sp.getSubprojectid().toString())) {
                            ChangeState = 1;
                        }
                        j.put("ChangeState", ChangeState);
                        j.put("sname", sp.getName());
                        j.put("ifsend", InquiryHelper.ifSPSended(sp.getSubprojectid().toString(), iL));
                        // With no history there is nothing to search, so empty arrays stand in and
                        // the helpers are not called.
                        if (iL == null || iL.size() <= 0) {
                            j.put("subcons", new JSONArray(0));
                            j.put("attachements", new JSONArray(0));
                        } else {
                            j.put("subcons", getSubCons(iL, sp));
                            j.put("attachements", InquiryHelper.retrieveAttachments(sp.getSubprojectid(), iL));
                        }
                        m.put(sp.getSubprojectid(), "Y");
                        subs.add(j);
                    }
                    result.put("subprojects", subs);
                }
                result.put("isPost", isPost);
            }
            log.info("/load/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/load/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }

    /**
     * Concatenates, in list order, whatever each inquiry's retSubcons returns for this
     * subproject's id. Entries repeated across inquiries are kept rather than merged, and an empty
     * list yields an empty array.
     */
    public JSONArray getSubCons(List<Inquiry> iL, Subproject sp) {
        JSONArray subCons = new JSONArray();
        for (int inquireIndex = 0; inquireIndex < iL.size(); inquireIndex++) {
            Inquiry i = iL.get(inquireIndex);
            subCons.addAll(i.retSubcons(sp.getSubprojectid()));
        }
        return subCons;
    }


    /**
     * Has the same output shape as load, but reads history from the previous project returned by
     * loadPrevProjectInfo. Each new sid is mapped to its earlier sid for the current user, and
     * ChangeState, ifsend, subcons and attachments are all taken from that earlier sid. A null
     * previous project, or a null earlier sid reaching parseInt, throws and makes the whole
     * response 400.
     */
    public ResponseEntity<JSONObject> loadForAdd(String projectID) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;
            if (user != null) {
                int proID = Integer.parseInt(projectID);
                List<Subproject> subProjects = subProjectService.loadSubProject(proID);
                if (null == subProjects || subProjects.isEmpty()) {
                    log.info("NO subProjects found for project={}", projectID);
                    isPost = -1;
                } else {
                    // 查找所有的对应的历史工程合约Id
                    Project_Query oldProject = projectQueryMapper.loadPrevProjectInfo(projectID);
                    List<Inquiry> iL = inquiryMapper.findHistory(oldProject.getQueryprojectid());
                    Map<Integer, String> m = new HashMap<>();
                    for (Subproject sp : subProjects) {
                        if (null != m.get(sp.getSubprojectid())) {
                            log.info("record for sid={} exist, skip", sp.getSubprojectid());
                            continue;
                        }
                        JSONObject j = new JSONObject();
                        j.put("sid", sp.getSubprojectid());
                        // 根据子工程ID获取到历史的子工程Id
                        String oldSid = subprojectMapper.getPrevSidBynewSid(sp.getSubprojectid() + "", user.getUserid());
                        // 根据历史工程Id判断历史工程中是否有变更
                        int ChangeState = quotedElement4tbqMapper.getChangeStateForSubP(Integer.parseInt(oldSid));
                        j.put("ChangeState", ChangeState);
                        j.put("sname", sp.getName());
                        j.put("ifsend", InquiryHelper.ifSPSended(oldSid, iL));
                        if (iL == null || iL.size() <= 0) {
                            j.put("subcons", new JSONArray(0));
                            j.put("attachements", new JSONArray(0));
                        } else {
                            // Only the first history inquiry supplies subcons here, while load
                            // merges subcons across every inquiry through getSubCons.
                            Inquiry i = iL.get(0);
                            j.put("subcons", i.retSubcons(Integer.parseInt(oldSid)));
                            j.put("attachements", InquiryHelper.retrieveAttachments(Integer.parseInt(oldSid), iL));
                        }
                        m.put(sp.getSubprojectid(), "Y");
                        subs.add(j);
                    }
                    result.put("subprojects", subs);
                }
                result.put("isPost", isPost);
            }
            log.info("/load/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/load/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }

    /**
     * Lists, for each subproject named in the project's inquiry meta, the suppliers invited and
     * their due time. Lookup failures are reported inside a 200 response as isPost -1 with MSG,
     * rather than as a 400.
     */
    @Timed
    @RequestMapping(value = "/overview/{projectID}", method = RequestMethod.GET)
    @ApiOperation(value = "获取分包工程对应要询价分包商的信息")
    public ResponseEntity<JSONObject> overview(@PathVariable String projectID) throws Exception {
        try {
            JSONObject result = new JSONObject();
            int isPost = 0;
            // An empty projectID returns at once with isPost -1, before any parsing or database
            // access.
            if (projectID == null || projectID.isEmpty()) {
                isPost = -1;
                result.put("isPost", isPost);
                result.put("MSG", "No project found with projectID=" + projectID);
                return ResponseEntity.ok().body(result);
            }
            // This inner catch turns any failure into isPost -1 plus the exception message, still
            // answered with 200. Such failures include a non-numeric id, a missing inquiry
            // (getMeta on null), a sid with no matching subproject, or a non-numeric supplier id.
            try {
                int proID = Integer.parseInt(projectID);
                Project_Query pq = projectQueryMapper.selectByPrimaryKey(proID);
                if (pq == null) {
                    log.error("No project found with projectID={}", projectID);
                    isPost = -1;
                    result.put("MSG", "No project found with projectID=" + projectID);
                } else {
                    result.put("projectname", pq.getName());
                    List<Subproject> subProjects = subprojectMapper.loadSubProject(proID);
                    Inquiry i = inquiryMapper.findInquiryByPID(proID);
                    JSONArray table = new JSONArray();
                    // Meta is read as a JSON array of objects, each with subProjectID,
                    // subcontractList (supplier ids as strings) and dateTime.
                    JSONArray ja = JSON.parseArray(i.getMeta());
                    for (int j = 0; j < ja.size(); j++) {
                        JSONObject jo = ja.getJSONObject(j);
                        String sid = jo.getString("subProjectID");
                        JSONObject spSubCon = new JSONObject();
                        Subproject sp = InquiryHelper.findSubProject(subProjects, sid);
                        spSubCon.put("subname", sp.getName());
                        JSONArray subCons = jo.getJSONArray("subcontractList");
                        JSONArray con = new JSONArray();
                        for (int k = 0; k < subCons.size(); k++) {
                            JSONObject contact = new JSONObject();
                            String subConID = subCons.getString(k);
                            Supplier s = supplierMapper.selectByPrimaryKey(Integer.valueOf(subConID));
                            // An unknown supplier id is logged and skipped, so a subproject's list
                            // can be shorter than its subcontractList.
                            if (s == null) {
                                log.error("No supplier found with subConID={}", subConID);
                            } else {
                                contact.put("name", s.getName());
                                contact.put("email", s.getEmail());
                                contact.put("contacts", s.getContacts());
                                // Every supplier of one meta entry gets that entry's dateTime as
                                // duetime.
                                contact.put("duetime", jo.getString("dateTime"));
                                con.add(contact);
                            }
                        }
                        spSubCon.put("list", con);
                        table.add(spSubCon);
                    }
                    result.put("tableData", table);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
                isPost = -1;
                result.put("MSG", e.getMessage());
            }
            result.put("isPost", isPost);
            log.info("/overview/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/overview/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Returns the project's sent inquiry rounds from findSendHistoryForAdd(proID, 1). Each record
     * holds a formatted send time, the meta rebuilt by inquiryService.feedHistory and the seq. No
     * user check is made here. A missing project makes pq.getName() throw after the loop, giving
     * 400.
     */
    @Timed
    @RequestMapping(value = "/history/{projectID}", method = RequestMethod.GET)
    @ApiOperation(value = "获取分包工程询价记录")
    public ResponseEntity<JSONObject> history(@PathVariable String projectID) throws Exception {
        try {
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;

            int proID = Integer.parseInt(projectID);
            Project_Query pq = projectQueryMapper.selectByPrimaryKey(proID);
            List<Inquiry> is = inquiryMapper.findSendHistoryForAdd(proID, 1);
            for (Inquiry i : is) {
                JSONObject j = new JSONObject();
                j.put("sendtime", DateUtil.formatDate(i.getSendtime()));
                j.put("meta", inquiryService.feedHistory(i, proID));
                j.put("seq", i.getSeq());
                subs.add(j);
            }
            result.put("records", subs);
            result.put("projectName", pq.getName());
            result.put("isPost", isPost);
            // The full response JSON is logged, so log volume grows with the size of the history.
            log.info("response={}", result.toJSONString());
            log.info("/history/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/history/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Saves the page's meta into the working inquiry and then emails a link to the overview page
     * for this project. The mail parameter must be a JSON array string.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/notify/{projectID}")
    @ApiOperation(value = "给老板发通知邮件")
    public ResponseEntity<JSONObject> notify(@PathVariable String projectID, @RequestParam("mail") String mail,
                                             @RequestParam("data") String meta) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int isPost = 0;
            log.info("projectID={} notify boss meta:{}", projectID, meta);

            int proID = Integer.parseInt(projectID);
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), proID, 0);
            // With no working inquiry, one is created with empty inquiryType and timezone and
            // status 0, so later upload, delete or send calls find and update it.
            if (i == null) {
                log.info("no inquiry found for proID={}", proID);
                int seq = inquiryService.retrieveSeq(user.getUserid(), proID);
                // The new seq is one above the value retrieveSeq returns; for example, 2 becomes
                // 3.
                seq++;
                i = Inquiry.createInstance(user.getUserid(), meta, proID, "", "", 0, seq);
                inquiryMapper.insert(i);
            } else {
                log.info("old meta before notify:{}", i.getMeta());
                i.setMeta(meta);
                inquiryMapper.updateMeta(i);
            }
            // The link is base, then dist, then "/home/inquireView/", then the id; with base "B",
            // dist "D" and project 7 it reads "BD/home/inquireView/7".
            StringBuffer body = new StringBuffer();
            String base = inquiryConfigration.getEtender_base();
            String dist = inquiryConfigration.getVue_dist();
            body.append(base);
            body.append(dist);
            body.append("/home/inquireView/");
            body.append(projectID);
            // The meta is already stored at this point, so a malformed mail array fails here with
            // 400 while the saved meta stays.
            inquiryService.notifyBoss(JSON.parseArray(mail), body.toString(), user.getName(), proID);
            log.info("inquiry overview addr={}", body.toString());

            result.put("isPost", isPost);
            log.info("/notify/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/notify/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Despite the route name, this runs the same update as upload: meta carries the subproject's
     * new attachment data after removal, and it replaces or merges into the working inquiry.
     * dueDate is bound to timezone and is used only when a new inquiry has to be created.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/delete/attachment")
    @ApiOperation(value = "删除附件")
    public ResponseEntity<JSONObject> delete(@RequestParam("projectID") String projectID,
                                             @RequestParam("subprojectID") String subProjectID,
                                             @RequestParam("dueDate") String timezone,
                                             @RequestParam("data") String meta) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int isPost = 0;
            log.info("subProjectID={} newAttachments={} timezone={}", subProjectID, meta, timezone);

            int proID = Integer.parseInt(projectID);
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), proID, 0);
            if (null != i) {
                log.info("origin meta={}", i.getMeta());
                // If the meta already holds this subproject, its entry is replaced through
                // updateSubProject. Otherwise addAttachement merges the incoming data into the
                // whole meta, which is then stored as the new meta string.
                boolean isSubProjExist = i.hasSubProject(subProjectID);
                if (isSubProjExist) {
                    log.info("delete attachment for subProjectID={}", subProjectID);
                    i.updateSubProject(subProjectID, meta);
                } else {
                    String total = i.addAttachement(meta).toJSONString();
                    log.info("delete attachment for project={}", total);
                    i.setMeta(total);
                }
                log.info("new meta={}", i.getMeta());
                // Either branch leaves the result in i's meta, which updateMeta then persists.
                inquiryMapper.updateMeta(i);
            } else {
                int seq = inquiryService.retrieveSeq(user.getUserid(), proID);
                seq++;
                // With no working inquiry, the incoming meta becomes the whole stored meta, with
                // dueDate as timezone and status 0.
                i = Inquiry.createInstance(user.getUserid(), meta, proID, "", timezone, 0, seq);
                inquiryMapper.insert(i);
            }
            result.put("isPost", isPost);
            log.info("/delete/attachment success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/delete/attachment error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }

    /**
     * Records uploaded attachment data in the working inquiry. It creates the inquiry, with
     * dueDate as timezone, when none exists; otherwise it replaces the subproject's entry or
     * merges the data into the meta. This matches the delete handler with its branches in the
     * opposite order.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/upload/attachment")
    @ApiOperation(value = "上传附件记录")
    public ResponseEntity<JSONObject> upload(@RequestParam("projectID") String projectID,
                                             @RequestParam("subprojectID") String subProjectID,
                                             @RequestParam("dueDate") String timezone,
                                             @RequestParam("data") String meta) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int isPost = 0;
            log.info("timezone={}", timezone);
            log.info("upload meta:{}", meta);

            int proID = Integer.parseInt(projectID);
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), proID, 0);
            if (i == null) {
                int seq = inquiryService.retrieveSeq(user.getUserid(), proID);
                seq++;
                i = Inquiry.createInstance(user.getUserid(), meta, proID, "", timezone, 0, seq);
                inquiryMapper.insert(i);
            } else {
                log.info("origin meta={}", i.getMeta());
                boolean isSubProjExist = i.hasSubProject(subProjectID);
                if (isSubProjExist) {
                    log.info("update attachment for subProjectID={}", subProjectID);
                    i.updateSubProject(subProjectID, meta);
                } else {
                    String total = i.addAttachement(meta).toJSONString();
                    log.info("add attachment for project={}", total);
                    i.setMeta(total);
                }
                log.info("new meta={}", i.getMeta());
                // Only the meta column is written here, unlike send, which calls the full update.
                inquiryMapper.updateMeta(i);
            }
            result.put("isPost", isPost);
            log.info("/upload/attachment success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/upload/attachment error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }


    /**
     * Returns ret 0 with the user id, the project id and a map from subproject name to id, or ret
     * -1 when the project has none. Names are map keys, so duplicates keep the last id: two
     * subprojects named "A" with ids 3 and 5 give {"A":5}.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/subproject/{projectID}")
    @ApiOperation(value = "前端没有用到（待确认）")
    public ResponseEntity<JSONObject> ListSubProjects(@PathVariable String projectID) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int proID = Integer.parseInt(projectID);
            JSONObject j = new JSONObject();

            List<Subproject> subProjects = subProjectService.loadSubProject(proID);
            if (null == subProjects || subProjects.isEmpty()) {
                log.info("NO subProjects found for project={}", projectID);
                result.put("ret", -1);
                return ResponseEntity.ok().body(result);
            }
            result.put("ret", 0);
            // With no logged-in user this throws, which yields 400, but only after subprojects
            // were found.
            result.put("UID", user.getUserid());
            result.put("PID", projectID);
            for (Subproject sp : subProjects) {
                j.put(sp.getName(), sp.getSubprojectid());
            }
            result.put("subs", j);
            log.info("/subproject/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/subproject/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }

    /**
     * Submits the inquiry: it checks the meta size, stores the inquiry with status 1 and a fresh
     * send time, builds notice emails for the invitees, clears cached result files when any were
     * produced, and queues the emails. No try block wraps this, so exceptions reach Spring's
     * handling.
     */
    @Timed
    @RequestMapping(method = RequestMethod.POST, value = "/send/{projectID}")
    @ApiOperation(value = "询价页面提交")
    public ResponseEntity<JSONObject> send(@PathVariable int projectID, HttpServletRequest request,
                                           @RequestParam("data") String metaFromSend,
                                           @RequestParam("inquiryType") String inquiryType,
                                           @RequestParam("dueDate") String timezone,
                                           @RequestParam("invitation") String inviteeSz) throws Exception {
        User user = securityService.getCurrentUser();
        JSONObject result = new JSONObject();
        if (null != metaFromSend) {
            // The limit comes from configuration as text; a non-numeric value throws here. A meta
            // exactly as long as the limit passes, so with a limit of 1000, a length of 1001 gets
            // isPost -9 and a 200 response.
            int len = Integer.parseInt(inquiryConfigration.getInquiry_meta_len_max());
            if (metaFromSend.length() > len) {
                log.error("meta Too Large:{} MAX={}", metaFromSend.length(), len);
                result.put("isPost", -9);
                result.put("MSG", "meta Too Large" + metaFromSend.length());
                return ResponseEntity.ok().body(result);
            }
        }
        if (inviteeSz != null) {
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), projectID, 0);
            // A new inquiry is inserted directly as sent (status 1). An existing one has its type,
            // send time, meta and status overwritten and is saved with the full update.
            if (i == null) {
                int seq = inquiryService.retrieveSeq(user.getUserid(), projectID);
                seq++;
                i = Inquiry.createInstance(user.getUserid(), metaFromSend, projectID, inquiryType, timezone, 1, seq);
                inquiryMapper.insert(i);
            } else {
                i.setInquiryType(inquiryType);
                i.setSendtime(new Date());
                i.setMeta(metaFromSend);
                i.setStatus(1);
                inquiryMapper.update(i);
            }
            String returnTo = inquiryConfigration.getEtender_base();
            // inquiryService.notify turns the invitation string into NoticeEmail entries. The base
            // address is passed as the return address used in them.
            List<NoticeEmail> nes = inquiryService.notify(i, inviteeSz, user, projectID, returnTo);
            result.put("isPost", 0);
            // Cached files are cleared only when at least one email was produced. This keeps
            // cached results for the project when the send reached nobody.
            if (nes.size() > 0) {
                //----- 清除询价结果缓存 -----//
                contractorEvaluationFileCacheService.removeProjectFileFromCache(projectID);
                contractorQuotedFileCacheService.removeSubProjectFileFromCache(projectID);
            }
            // Emails are sent asynchronously after the response data is ready, and this call is
            // made even for an empty list.
            inquiryService.sendNoticeEmailAsync(nes, projectID, user.getUserid());
            return ResponseEntity.ok().body(result);
        }
        return ResponseEntity.badRequest().body(null);
    }

    /**
     * Delegates entirely to QuotedFileDownService: for the given supplier email and subproject, it
     * returns a JSON array under ifdown describing the download state of the listed uploads.
     */
    @Timed
    @RequestMapping(method = RequestMethod.POST, value = "/getFileDownloadStatus")
    @ApiOperation(value = "询价页面提交")
    public ResponseEntity<JSONObject> getFileDownloadStatus(@RequestParam("email") String email,
                                                            @RequestParam("subProjectid") String subProjectId,
                                                            @RequestParam("uploads") String files) throws Exception {
        try {
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;
            subs = quotedFileDownService.getFileDownloadStatus(subProjectId, email, files);
            result.put("ifdown", subs);
            result.put("isPost", isPost);
            log.info("/getFileDownloadStatus success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getFileDownloadStatus error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Stores a download record with the subproject id, the current user's email, the file name and
     * the current time. Because the method returns void, it writes {"isPost":0} to the servlet
     * response itself. On any failure the catch only logs, and no body is written.
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/insertFileDownloadRecord")
    @ApiOperation(value = "分包商获取附件下载记录")
    public void insertFileDownloadRecord(@RequestParam("subProjectid") String subProjectId,
                                         @RequestParam("fileName") String fileName,
                                         HttpServletResponse response) throws Exception {
        try {
            JSONObject result = new JSONObject();
            int isPost = 0;

            int sId = Integer.parseInt(subProjectId);
            QuotedFileDownload qfd = new QuotedFileDownload();
            qfd.setSubProjectId(sId);
            qfd.setEmail(securityService.getCurrentUser().getEmail());
            qfd.setFileName(fileName);
            qfd.setDownTime(new Date());
            quotedFileDownService.insert(qfd);

            // The content type and charset are set before getWriter is called, because the servlet
            // writer takes its encoding at that moment; setting them later would not make the JSON
            // UTF-8.
            response.setContentType("application/json;charset=UTF-8");
            response.setCharacterEncoding("utf-8");
            result.put("isPost", isPost);
            PrintWriter printWriter = response.getWriter();
            printWriter.write(result.toJSONString());
            printWriter.flush();
            printWriter.close();
            log.info("/insertFileDownloadRecord success !!!");
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/insertFileDownloadRecord error !!!" + e.getMessage());
        }
    }

    /**
     * 获取所有变更营销
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/{projectId}/addendumVersions")
    @ApiOperation(value = "获取变更记录列表")
    public ResponseEntity<List<Project_Query>> getAllAddendumV(@PathVariable int projectId) throws Exception {
        try {
            List<Project_Query> pqList = projectService.getAllChangeVersion(projectId);
            return ResponseEntity.ok().body(null != pqList ? pqList : Lists.<Project_Query>newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getAllAddendumV error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 获取分包工程变更营销（子计价工程）历史
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/{projectId}/subAddendumVersions")
    @ApiOperation(value = "获取分包工程变更记录列表")
    public ResponseEntity<List<Project_Query>> getAllSubAddendumV(@PathVariable int projectId) throws Exception {
        try {
            List<Project_Query> pqList = projectService.getAllSubChangeVersion(projectId);
            return ResponseEntity.ok().body(null != pqList ? pqList : Lists.<Project_Query>newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getAllSubChangeVersion error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 获取到分包工程招标的所有变更历史
     */
    @Timed
    @RequestMapping(method = RequestMethod.GET, value = "/{projectId}/tender/addendumVersions")
    @ApiOperation(value = "获取分包工程变更记录列表")
    public ResponseEntity<List<Project>> getAllTenderSubAddendumV(@PathVariable int projectId) throws Exception {
        try {
            List<Project> pqList = projectService.getAllTenderChangeVersion(projectId);
            return ResponseEntity.ok().body(null != pqList ? pqList : Lists.<Project>newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/tender/getAllSubChangeVersion error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }
}

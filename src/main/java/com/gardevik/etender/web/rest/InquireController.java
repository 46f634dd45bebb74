/*
 * Serves the inquiry screens of a project under /server/api/inquire: loading each subproject's
 * inquiry state, building a supplier overview from stored inquiry meta, listing sent history,
 * keeping a draft inquiry's meta up to date, and sending inquiries with notice mails. A draft is
 * the Inquiry row found by current user, project and status 0. When no draft exists, the handlers
 * insert one with the sequence after the one from inquiryService.retrieveSeq. Sending saves the
 * row with status 1. Responses carry isPost: 0 on success, -1 when data is missing, -9 when meta
 * is too long.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.config.InquiryConfigration;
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
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.InquiryService;
import com.gardevik.etender.service.QuotedFileDownService;
import com.gardevik.etender.service.core.i.FileCacheService;
import com.gardevik.etender.service.core.i.ProjectService;
import com.gardevik.etender.service.core.i.SubProjectService;
import com.gardevik.etender.service.dto.NoticeEmail;
import com.gardevik.etender.web.rest.util.InquiryHelper;
import com.google.common.collect.Lists;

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
 * 
 * REST controller for the inquire view.
 * 
 * 
 */
@RestController
@RequestMapping("/server/api/inquire")
public class InquireController {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private SecurityService securityService;
    private QuotedFileDownService quotedFileDownService;
    private InquiryMapper inquiryMapper;
    private SubprojectMapper subprojectMapper;
    private SupplierMapper supplierMapper;
    private Project_QueryMapper project_QueryMapper;
    private InquiryService inquiryService;
    private Quoted_Element4tbqMapper quoted_Element4tbqMapper;
    private ProjectService projectService;
    private SubProjectService subProjectService;
    private InquiryConfigration inquiryConfigration;
    /**
     * Final, unlike the other collaborators, and used only by send, to drop cached project file
     * lists after notices are built.
     */
    private final FileCacheService fileCacheService;

    /**
     * Receives all twelve collaborators through this one constructor, which Spring uses for
     * injection.
     */
    public InquireController(SecurityService securityService, QuotedFileDownService quotedFileDownService,
            InquiryMapper inquiryMapper, SubprojectMapper subprojectMapper, SupplierMapper supplierMapper,
            Project_QueryMapper project_QueryMapper, InquiryService inquiryService,
            Quoted_Element4tbqMapper quoted_Element4tbqMapper, ProjectService projectService,
            SubProjectService subProjectService, InquiryConfigration inquiryConfigration,
            FileCacheService fileCacheService) {
        super();
        this.securityService = securityService;
        this.quotedFileDownService = quotedFileDownService;
        this.inquiryMapper = inquiryMapper;
        this.subprojectMapper = subprojectMapper;
        this.supplierMapper = supplierMapper;
        this.project_QueryMapper = project_QueryMapper;
        this.inquiryService = inquiryService;
        this.quoted_Element4tbqMapper = quoted_Element4tbqMapper;
        this.projectService = projectService;
        this.subProjectService = subProjectService;
        this.inquiryConfigration = inquiryConfigration;
        this.fileCacheService = fileCacheService;
    }

    /**
     * Builds one JSON entry per distinct subproject with sid, ChangeState, sname, ifsend, subcons
     * and attachements, all taken from this project's own inquiry history.
     */
    @Timed
    @RequestMapping(value = "/load/{projectID}/{add}")
    public ResponseEntity<JSONObject> load(@PathVariable String projectID, @PathVariable boolean add) throws Exception {
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            // Stays 0 unless the project has no subprojects, in which case it becomes -1 and no
            // subprojects key is written.
            int isPost = 0;
            // With no current user the body is an empty JSON object, still sent with status 200.
            if (user != null) {
                // A non-numeric projectID throws here and ends in the catch block with a 400.
                int proID = Integer.parseInt(projectID);
                List<Subproject> subProjects = subProjectService.loadSubProject(proID);
                if (subProjects == null || subProjects.isEmpty()) {
                    log.info("NO subProjects found for project={}", projectID);
                    isPost = -1;
                } else {

                    List<Inquiry> iL = inquiryMapper.findHistory(proID);

                    // Records each sid already emitted, so a subproject listed twice yields one
                    // entry and the first one wins.
                    Map<Integer, String> m = new HashMap<>();

                    for (Subproject sp : subProjects) {
                        if (m.get(sp.getSubprojectid()) != null) {
                            log.info("record for sid={} exist, skip", sp.getSubprojectid());
                            continue;
                        }

                        JSONObject j = new JSONObject();
                        j.put("sid", sp.getSubprojectid());
                        int ChangeState = 0;

                        // Fetched again for every subproject, then split on runs of non-digits;
                        // for "12,15;30" the tokens are 12, 15 and 30, so sid 15 gets ChangeState
                        // 1.
                        String newSubId = project_QueryMapper.getAllAddSid(proID);

                        if (null != newSubId && Arrays.asList(newSubId.split("\\D+")).contains(sp.getSubprojectid().toString())) {
                            ChangeState = 1;
                        }
                        j.put("ChangeState", ChangeState);

                        j.put("sname", sp.getName());
                        j.put("ifsend", InquiryHelper.ifSPSended(sp.getSubprojectid().toString(), iL));
                        if (iL != null && iL.size() > 0) {
                            // Subcontractors come only from the first history record, while
                            // attachments are gathered from the whole list.
                            Inquiry i = iL.get(0);
                            j.put("subcons", i.retSubcons(sp.getSubprojectid()));
                            j.put("attachements", InquiryHelper.retrieveAttachments(sp.getSubprojectid(), iL));
                        } else {
                            // Empty arrays keep every entry the same shape when the project has no
                            // history.
                            j.put("subcons", new JSONArray(0));
                            j.put("attachements", new JSONArray(0));
                        }
                        m.put(sp.getSubprojectid(), "Y");
                        subs.add(j);
                    }

                    result.put("subprojects", subs);
                }
                // Written only inside the user check, so the empty response for a missing user has
                // no isPost.
                result.put("isPost", isPost);

            }
            log.info("/load/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            // Any failure, including a parse error or a null from a mapper, gives a 400 with a
            // null body.
            e.printStackTrace();
            log.info("/load/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    // 增补项目中按上一版本的子项加载询价数据
    public ResponseEntity<JSONObject> loadForAdd(String projectID) throws Exception {
        // Follows load, except that ChangeState, ifsend, subcons and attachements come from the
        // previous version of the project. That version's subproject is found for each new
        // subproject id, while sid still reports the new id.
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;
            if (user != null) {
                int proID = Integer.parseInt(projectID);
                List<Subproject> subProjects = subProjectService.loadSubProject(proID);
                if (subProjects == null || subProjects.isEmpty()) {
                    log.info("NO subProjects found for project={}", projectID);
                    isPost = -1;
                } else {

                    // A previous version is required; a null here makes the next line throw, and
                    // the request ends in a 400.
                    Project_Query oldProject = project_QueryMapper.loadPrevProjectInfo(projectID);

                    List<Inquiry> iL = inquiryMapper.findHistory(oldProject.getQueryprojectid());

                    Map<Integer, String> m = new HashMap<>();

                    for (Subproject sp : subProjects) {
                        if (m.get(sp.getSubprojectid()) != null) {
                            log.info("record for sid={} exist, skip", sp.getSubprojectid());
                            continue;
                        }

                        JSONObject j = new JSONObject();
                        j.put("sid", sp.getSubprojectid());
                        // Maps the new subproject id to the previous version's id for this user;
                        // the value is parsed as an int below, so it must be numeric.
                        String oldSid = subprojectMapper.getPrevSidBynewSid(sp.getSubprojectid() + "", user.getUserid());

                        // 取上一版本对应子项的变更状态
                        int ChangeState = quoted_Element4tbqMapper.getChangeStateForSubP(Integer.parseInt(oldSid));

                        j.put("ChangeState", ChangeState);

                        j.put("sname", sp.getName());
                        // Every history lookup in this loop uses oldSid, because the history list
                        // belongs to the previous project version.
                        j.put("ifsend", InquiryHelper.ifSPSended(oldSid, iL));
                        if (iL != null && iL.size() > 0) {
                            Inquiry i = iL.get(0);
                            j.put("subcons", i.retSubcons(Integer.parseInt(oldSid)));
                            j.put("attachements", InquiryHelper.retrieveAttachments(Integer.parseInt(oldSid), iL));
                        } else {
                            j.put("subcons", new JSONArray(0));
                            j.put("attachements", new JSONArray(0));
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

    @Timed
    @RequestMapping(value = "/overview/{projectID}")
    public ResponseEntity<JSONObject> overview(@PathVariable String projectID) throws Exception {
        // Turns the project's inquiry meta into a table of subprojects, each with the suppliers it
        // was sent to. Two try levels exist: the inner one turns errors into isPost -1 with the
        // exception message and status 200, and the outer one gives a 400.
        try {
            JSONObject result = new JSONObject();
            int isPost = 0;
            // Returns early with -1 and a message, without touching any mapper.
            if (projectID == null || projectID.isEmpty()) {
                isPost = -1;
                result.put("isPost", isPost);
                result.put("MSG", "No project found with projectID=" + projectID);
                return ResponseEntity.ok().body(result);
            }
            try {
                int proID = Integer.parseInt(projectID);
                Project_Query pq = project_QueryMapper.selectByPrimaryKey(proID);
                if (pq == null) {
                    log.error("No project found with projectID={}", projectID);
                    isPost = -1;
                    result.put("MSG", "No project found with projectID=" + projectID);
                } else {
                    result.put("projectname", pq.getName());

                    List<Subproject> subProjects = subprojectMapper.loadSubProject(proID);

                    // From here on a missing inquiry, subproject or supplier id that is not a
                    // number throws into the inner catch and becomes isPost -1 with MSG.
                    Inquiry i = inquiryMapper.findInquiryByPID(proID);
                    JSONArray table = new JSONArray();

                    // The meta is a JSON array; each element carries subProjectID, a
                    // subcontractList of supplier ids and a dateTime.
                    JSONArray ja = JSON.parseArray(i.getMeta());

                    for (int j = 0; j < ja.size(); j++) {
                        JSONObject jo = ja.getJSONObject(j);
                        String sid = jo.getString("subProjectID");

                        JSONObject spSubCon = new JSONObject();
                        // The meta's subProjectID string is matched against the project's
                        // subprojects; a sid with no match makes sp null and the next line throws.
                        Subproject sp = InquiryHelper.findSubProject(subProjects, sid);
                        spSubCon.put("subname", sp.getName());

                        JSONArray subCons = jo.getJSONArray("subcontractList");
                        JSONArray con = new JSONArray();
                        for (int k = 0; k < subCons.size(); k++) {
                            JSONObject contact = new JSONObject();
                            String subConID = subCons.getString(k);

                            Supplier s = supplierMapper.selectByPrimaryKey(Integer.valueOf(subConID));

                            // A supplier id with no row is logged and left out, so a subproject's
                            // list can be shorter than its subcontractList.
                            if (s == null) {
                                log.error("No supplier found with subConID={}", subConID);
                            } else {
                                contact.put("name", s.getName());
                                contact.put("email", s.getEmail());
                                contact.put("contacts", s.getContacts());
                                // Every supplier under one subproject gets the same due time, the
                                // dateTime of that meta element.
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
            // Set after the inner try, so the success, missing-project and caught-error paths all
            // report isPost.
            result.put("isPost", isPost);

            log.info("/overview/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/overview/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @RequestMapping(value = "/history/{projectID}")
    public ResponseEntity<JSONObject> history(@PathVariable String projectID) throws Exception {
        // Lists the project's records returned by findSendHistoryForAdd(proID, 1) with send time,
        // expanded meta and sequence number. A missing project makes pq null and the request ends
        // in a 400.
        try {
            JSONObject result = new JSONObject();
            JSONArray subs = new JSONArray();
            int isPost = 0;
            int proID = Integer.parseInt(projectID);

            Project_Query pq = project_QueryMapper.selectByPrimaryKey(proID);

            List<Inquiry> is = inquiryMapper.findSendHistoryForAdd(proID, 1);
            for (Inquiry i : is) {
                JSONObject j = new JSONObject();
                j.put("sendtime", DateUtil.formatDate(i.getSendtime()));
                // The stored meta is not returned as is; inquiryService.feedHistory builds the
                // meta shown for each record.
                j.put("meta", inquiryService.feedHistory(i, proID));
                j.put("seq", i.getSeq());
                subs.add(j);
            }

            result.put("records", subs);
            result.put("projectName", pq.getName());
            result.put("isPost", isPost);

            // Logs the whole response body, which grows with the number of records.
            log.info("response={}", result.toJSONString());

            log.info("/history/{projectID} success !!!");
            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/history/{projectID} error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @RequestMapping(value = "/notify/{projectID}")
    public ResponseEntity<JSONObject> notify(@PathVariable String projectID, @RequestParam("mail") String mail,
            @RequestParam("data") String meta) throws Exception {
        // Saves the posted meta into the user's draft, then mails a link to the inquiry view page.
        // With no logged-in user the first userid call throws and the request ends in a 400.
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int isPost = 0;

            log.info("projectID={} notify boss meta:{}", projectID, meta);
            int proID = Integer.parseInt(projectID);
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), proID, 0);
            if (i == null) {
                log.info("no inquiry found for proID={}", proID);
                // The new draft takes the next sequence number; if retrieveSeq returns 3, this row
                // gets seq 4.
                int seq = inquiryService.retrieveSeq(user.getUserid(), proID);
                seq++;
                // Created with empty inquiry type and due date and with status 0, so it remains a
                // draft.
                i = Inquiry.createInstance(user.getUserid(), meta, proID, "", "", 0, seq);
                inquiryMapper.insert(i);
            } else {
                log.info("old meta before notify:{}", i.getMeta());
                // The stored meta is replaced whole, not merged.
                i.setMeta(meta);
                inquiryMapper.updateMeta(i);
            }

            // The link is the base, then the dist path, then /home/inquireView/ and the project
            // id, joined with no separator added; for project 42 it ends in /home/inquireView/42.
            StringBuffer body = new StringBuffer();

            String base = inquiryConfigration.getEtender_base();
            String dist = inquiryConfigration.getVue_dist();

            body.append(base);
            body.append(dist);

            body.append("/home/inquireView/");
            body.append(projectID);

            // mail must be a JSON array string; a parse error here ends in a 400.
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

    @Timed
    @RequestMapping(value = "/delete/attachment")
    public ResponseEntity<JSONObject> delete(@RequestParam("projectID") String projectID,
            @RequestParam("subprojectID") String subProjectID, @RequestParam("dueDate") String timezone,
            @RequestParam("data") String meta) throws Exception {
        // Merges the posted meta into the user's draft. The body matches upload except for the
        // order of the two branches and the log text.
        try {
            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int isPost = 0;
            log.info("subProjectID={} newAttachments={} timezone={}", subProjectID, meta, timezone);
            int proID = Integer.parseInt(projectID);
            Inquiry i = inquiryMapper.findInquiry(user.getUserid(), proID, 0);
            if (i != null) {
                log.info("origin meta={}", i.getMeta());

                // Decides between replacing this subproject's part of the meta and adding the
                // posted meta to the whole.
                boolean isSubProjExist = i.hasSubProject(subProjectID);
                if (isSubProjExist) {
                    log.info("delete attachment for subProjectID={}", subProjectID);
                    i.updateSubProject(subProjectID, meta);
                } else {
                    // Here the combined JSON from addAttachement is written back through setMeta
                    // before the update.
                    String total = i.addAttachement(meta).toJSONString();
                    log.info("delete attachment for project={}", total);
                    i.setMeta(total);
                }

                log.info("new meta={}", i.getMeta());
                inquiryMapper.updateMeta(i);
            } else {
                int seq = inquiryService.retrieveSeq(user.getUserid(), proID);
                seq++;
                // Without a draft, the posted meta becomes the whole meta of a new status 0 row,
                // and dueDate is stored as its time zone value.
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

    @Timed
    @RequestMapping(value = "/upload/attachment")
    public ResponseEntity<JSONObject> upload(@RequestParam("projectID") String projectID, @RequestParam("subprojectID") String subProjectID,
            @RequestParam("dueDate") String timezone, @RequestParam("data") String meta) throws Exception {
        // Stores attachment meta in the user's draft, creating the draft on first upload, so later
        // uploads and deletes merge into the same row.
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
                // doesn't send notice mail
                i = Inquiry.createInstance(user.getUserid(), meta, proID, "", timezone, 0, seq);
                inquiryMapper.insert(i);
            } else {
                log.info("origin meta={}", i.getMeta());

                // Decides between replacing this subproject's part of the meta and adding the
                // posted meta to the whole.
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
                // Writes only the meta column; type, status and send time of the draft are left as
                // they were.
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

    
    @Timed
    @RequestMapping(value = "/subproject/{projectID}")
    public ResponseEntity<JSONObject> ListSubProjects(@PathVariable String projectID) throws Exception {
        // Returns a map from subproject name to subproject id, along with the user id and project
        // id. If two subprojects share a name, the later one wins: names A→5 and A→7 give {"A":7}.
        try {

            User user = securityService.getCurrentUser();
            JSONObject result = new JSONObject();
            int proID = Integer.parseInt(projectID);
            JSONObject j = new JSONObject();
            List<Subproject> subProjects = subProjectService.loadSubProject(proID);
            // Returns ret -1 before the user is read, so with no subprojects a missing user does
            // not cause an error.
            if (subProjects == null || subProjects.isEmpty()) {
                log.info("NO subProjects found for project={}", projectID);
                result.put("ret", -1);
                return ResponseEntity.ok().body(result);
            } else {
                result.put("ret", 0);
                result.put("UID", user.getUserid());
                result.put("PID", projectID);
            }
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

    @Timed
    @RequestMapping(value = "/send/{projectID}")
    public ResponseEntity<JSONObject> send(@PathVariable int projectID, HttpServletRequest request, @RequestParam("data") String metaFromSend,
            @RequestParam("inquiryType") String inquiryType, @RequestParam("dueDate") String timezone,
            @RequestParam("invitation") String inviteeSz) throws Exception {
        // Has no try block, so any exception, such as a non-numeric length setting or a missing
        // user, is left to Spring.
        User user = securityService.getCurrentUser();
        JSONObject result = new JSONObject();

        if (metaFromSend != null) {
            // The limit is read from configuration on every call; with a limit of 100000, a meta
            // of 120000 characters returns isPost -9 and MSG "meta Too Large120000".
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

            if (i == null) {
                int seq = inquiryService.retrieveSeq(user.getUserid(), projectID);
                seq++;
                // A new row is created already sent (status 1), with the due date and inquiry type
                // from the request.
                i = Inquiry.createInstance(user.getUserid(), metaFromSend, projectID, inquiryType, timezone, 1, seq);

                inquiryMapper.insert(i);
            } else {
                // An existing draft keeps its stored due date; only type, send time, meta and
                // status change.
                i.setInquiryType(inquiryType);
                i.setSendtime(new Date());
                i.setMeta(metaFromSend);
                i.setStatus(1);
                inquiryMapper.update(i);
            }
            String returnTo = inquiryConfigration.getEtender_base();
            // Only the base address is passed here, without the dist path that notify adds to its
            // link.
            List<NoticeEmail> nes = inquiryService.notify(i, inviteeSz, user, projectID, returnTo);
            result.put("isPost", 0);

            // 发送最新清单后需要刷新项目文件列表缓存
            if (nes.size() > 0) {
                this.fileCacheService.removeAllProjectFileFromCache(projectID);
            }

            // Mails go out after the status 1 row is saved and the cache is cleared.
            inquiryService.sendNoticeEmailAsync(nes, projectID, user.getUserid());

            return ResponseEntity.ok().body(result);
        }
        // Reached only when invitation is null.
        return ResponseEntity.badRequest().body(null);
    }

    @Timed
    @RequestMapping(value = "/getFileDownloadStatus", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> getFileDownloadStatus(@RequestParam("email") String email, @RequestParam("subProjectid") String subProjectId,
            @RequestParam("uploads") String files) throws Exception {
        // Accepts POST only and passes the email, subproject and uploads string to the service,
        // which returns the per-file status array sent back as ifdown.
        try {
            JSONObject result = new JSONObject();
            // This empty array is replaced by the service result before it is used.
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

    @Timed
    @RequestMapping(value = "/insertFileDownloadRecord")
    public void insertFileDownloadRecord(@RequestParam("subProjectid") String subProjectId, @RequestParam("fileName") String fileName,
            HttpServletResponse response) throws Exception {
        // Records that the current user's email downloaded a file of a subproject, with the
        // current time, then writes the JSON reply directly to the response.
        try {
            JSONObject result = new JSONObject();
            int isPost = 0;
            int sId = Integer.parseInt(subProjectId);
            QuotedFileDownload qfd = new QuotedFileDownload();
            qfd.setSubProjectId(sId);
            // The email comes from the logged-in user, not from the request.
            qfd.setEmail(securityService.getCurrentUser().getEmail());
            qfd.setFileName(fileName);
            qfd.setDownTime(new Date());
            quotedFileDownService.insert(qfd);

            response.setContentType("application/json;charset=UTF-8");// 定义返回类型
            response.setCharacterEncoding("utf-8");// 设置编码
            result.put("isPost", isPost);

            PrintWriter printWriter = response.getWriter();
            printWriter.write(result.toJSONString());
            printWriter.flush();
            // The writer is closed after the flush, which ends the response body.
            printWriter.close();

            log.info("/insertFileDownloadRecord success !!!");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure nothing is written to the response; the error is only logged.
            log.info("/insertFileDownloadRecord error !!!" + e.getMessage());
        }

    }

    @Timed
    @RequestMapping(value = "/{projectId}/addendumVersions")
    public ResponseEntity<List<Project_Query>> getAllAddendumV(@PathVariable int projectId) throws Exception {
        // A null list from the service is sent as an empty array, so a successful call always
        // returns a JSON array.
        try {
            List<Project_Query> pqList = projectService.getAllChangeVersion(projectId);
            return ResponseEntity.ok().body(pqList != null ? pqList : Lists.newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getAllAddendumV error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @RequestMapping(value = "/{projectId}/subAddendumVersions")
    public ResponseEntity<List<Project_Query>> getAllSubAddendumV(@PathVariable int projectId) throws Exception {
        try {
            // Same pattern as getAllAddendumV, backed by getAllSubChangeVersion.
            List<Project_Query> pqList = projectService.getAllSubChangeVersion(projectId);
            return ResponseEntity.ok().body(pqList != null ? pqList : Lists.newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/getAllSubChangeVersion error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @RequestMapping(value = "/{projectId}/tender/addendumVersions")
    public ResponseEntity<List<Project_Query>> getAllTenderSubAddendumV(@PathVariable int projectId) throws Exception {
        try {
            // Same pattern again, backed by getAllTenderChangeVersion; any exception gives a 400
            // with a null body.
            List<Project_Query> pqList = projectService.getAllTenderChangeVersion(projectId);
            return ResponseEntity.ok().body(pqList != null ? pqList : Lists.newArrayList());
        } catch (Exception e) {
            e.printStackTrace();
            log.info("/tender/getAllSubChangeVersion error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }
}

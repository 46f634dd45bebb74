/*
 * Handles the inquiry work behind contractor quoting. It creates a first addendum record for a
 * subproject when none exists yet. It gets an access token with the configured default mail
 * account and passes notice emails to InquiryHelper, either on the calling thread or
 * asynchronously, and the async path then records a subproject sign through ProjectService. It
 * also turns the attachment strings stored on a sent inquiry into AttachMent objects. The
 * remaining methods wrap mapper, SecurityService or InquiryHelper calls, and several pass this
 * service into the helper. All fields are collaborators that are set once by Spring and never
 * changed here.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.contractor_quoted.service.i.ProjectService;
import com.gardevik.etender.dao.InquiryMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.SubprojectAddendumMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.domain.Inquiry;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.SubprojectAddendum;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.AttachMent;
import com.gardevik.etender.dto.InquiryUserDTO;
import com.gardevik.etender.dto.NoticeEmail;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.service.LoginUtil;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class InquiryService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    public Supplier_SubprojectMapper supplier_SubprojectMapper;

    @Autowired
    public SupplierMapper supplierMapper;

    @Autowired
    public SubprojectMapper subprojectMapper;
    @Autowired
    public Project_QueryMapper project_QueryMapper;

    @Autowired
    private ProjectService projectService;
    private InquiryMapper inquiryMapper;
    private SecurityService securityService;
    private final LoginUtil loginUtil;
    private EtenderMailConfigration etednerMailConfigration;
    public InquiryConfigration inquiryConfigration;
    public InquiryHelper inquiryHelper;
    private final SubprojectAddendumMapper subprojectAddendumMapper;

    /**
     * Spring calls this constructor with the remaining collaborators, so the final fields
     * loginUtil and subprojectAddendumMapper must be set here.
     */
    public InquiryService(InquiryMapper inquiryMapper,
                          SecurityService securityService,
                          InquiryHelper inquiryHelper,
                          LoginUtil loginUtil,
                          EtenderMailConfigration etednerMailConfigration,
                          InquiryConfigration inquiryConfigration,
                          SubprojectAddendumMapper subprojectAddendumMapper) {
        this.inquiryMapper = inquiryMapper;
        this.securityService = securityService;
        this.loginUtil = loginUtil;
        this.etednerMailConfigration = etednerMailConfigration;
        this.inquiryConfigration = inquiryConfigration;
        this.inquiryHelper = inquiryHelper;
        this.subprojectAddendumMapper = subprojectAddendumMapper;
    }

    /**
     * Returns without writing anything if the project or subproject is missing or the project has
     * no TBQ GUID. Otherwise it saves a new addendum only when findOne finds no match for the
     * probe, so a repeated call that findOne matches adds nothing.
     */
    public void initSubprojectAddendum(String userId, int projectID, int subprojectid) {
        Project_Query project = project_QueryMapper.selectByPrimaryKey(projectID);
        Subproject subproject = subprojectMapper.selectByPrimaryKey(subprojectid);
        if (project == null || project.getTbqProjectGUID() == null || subproject == null) {
            return;
        }
        // The same object serves as the lookup probe and, if nothing is found, as the row that
        // gets saved; it carries the project's TBQ GUID and the subproject's TBQ id, not the local
        // ids.
        SubprojectAddendum sad = new SubprojectAddendum(userId, project.getTbqProjectGUID(), subproject.getTbqsubprojectid(), 1);
        SubprojectAddendum subprojectAddendum = subprojectAddendumMapper.findOne(sad);
        if (subprojectAddendum == null) {
            subprojectAddendum = sad;
            // A new record starts at version 1 with empty maps, and its history list holds the
            // local subproject id (for example subprojectid 42 gives [42]).
            SubprojectAddendum.ExtendObject extendObject = new SubprojectAddendum.ExtendObject();
            extendObject.version = 1;
            extendObject.addendumIds = Maps.newHashMap();
            extendObject.deleteElementIds = Maps.newHashMap();
            extendObject.deleteBillItemIds = Maps.newHashMap();
            extendObject.historySubProjectIds = Lists.newArrayList();
            extendObject.historySubProjectIds.add(subprojectid);
            // The extend object is serialized into the addendum before save, so it must be built
            // before this call or the stored row would lack it.
            subprojectAddendum.extendObjectToStr(extendObject);
            subprojectAddendumMapper.save(subprojectAddendum);
        }
    }


    /**
     * Sends the emails even when no token was obtained; in that case the helper gets an empty
     * string. For a response like {"access_token":"abc"} the token is "abc", and a response
     * without that key gives null through getString.
     */
    public void sendNoticeEmail(List<NoticeEmail> noticeEmails) {
        String access_token = "";
        String access_token_json = loginUtil.getAccessTokenInfo(etednerMailConfigration.defaultEmail, etednerMailConfigration.defaultPassword);
        if (!StringUtil.isNull(access_token_json)) {
            JSONObject accessTokenJson = JSON.parseObject(access_token_json);
            access_token = accessTokenJson.getString("access_token");
        } else {
            logger.info("SendSubProject: {}", "Can not get access token.");
        }
        inquiryHelper.sendNoticeEmail(noticeEmails, access_token);
    }

    /**
     * Through the Spring proxy this runs on a task executor, so the caller does not wait; a direct
     * call from inside this class runs synchronously. noticeEmails must be non-null. An empty list
     * skips all mail work, but createSubProjectSign runs in every case.
     */
    @Async
    public void sendNoticeEmailAsync(List<NoticeEmail> noticeEmails, int projectID, String userId) {
        if (noticeEmails.size() > 0) {
            String access_token = "";
            String access_token_json = loginUtil.getAccessTokenInfo(etednerMailConfigration.defaultEmail, etednerMailConfigration.defaultPassword);
            if (!StringUtil.isNull(access_token_json)) {
                JSONObject accessTokenJson = JSON.parseObject(access_token_json);
                access_token = accessTokenJson.getString("access_token");
            } else {
                logger.info("SendSubProject: {}", "Can not get access token.");
            }
            inquiryHelper.sendNoticeEmail(noticeEmails, access_token);
        }
        projectService.createSubProjectSign(projectID, userId);
    }

    public List<AttachMent> loadAttachMents(String mainconid, int pid) {
        return null;
    }

    /**
     * Reads the send history for pid and finds the entry for subProjectID. subProjectID must parse
     * as an int for retAttachments, or Integer.valueOf throws NumberFormatException. A null
     * history or no matching inquiry gives an empty list.
     */
    public List<AttachMent> loadS3Attach(String subProjectID, int pid) {
        List<Inquiry> inquiryList = inquiryMapper.findSendHistory(pid, 1);
        List<AttachMent> attachMents = new ArrayList<>();
        if (inquiryList == null) {
            logger.info("legacy file upload,please migrate to s3");
            return attachMents;
        }

        Inquiry inquiry = InquiryHelper.findInquiryBySID(inquiryList, subProjectID);
        if (inquiry == null)
            return attachMents;
        List<?> attachments = inquiry.retAttachments(Integer.valueOf(subProjectID));
        Object inputs[] = attachments.toArray();
        for (int i = 0; i < inputs.length; i++) {
            String item = inputs[i].toString();
            AttachMent attachMent = new AttachMent();
            try {
                // String.split reads the marker as a regular expression. With a marker "#",
                // "12#plan.pdf" gives sid 12 and name plan.pdf, and "2048#12#plan.pdf" gives size
                // 2048, sid 12 and name plan.pdf. Any other part count leaves the name unset, but
                // the entry is still added.
                if (item.indexOf(inquiryConfigration.file_marker) != -1) {
                    String[] split = item.split(inquiryConfigration.file_marker);
                    if (split.length == 2) {
                        attachMent.setFileName(split[1]);
                        // URLEncoder uses form encoding, so "my plan.pdf" becomes "my+plan.pdf".
                        attachMent.setFileURLName(URLEncoder.encode(split[1], "UTF-8"));
                        attachMent.setSid(split[0]);
                        logger.info("file={} without size for subPid={} pid={}",
                                split[1],
                                split[0],
                                pid
                        );
                    } else if (split.length == 3) {
                        attachMent.setFileName(split[2]);
                        attachMent.setFileURLName(URLEncoder.encode(split[2], "UTF-8"));
                        attachMent.setSid(split[1]);
                        attachMent.setFileSize(split[0]);
                        logger.info("file={} size={} for subPid={} pid={}", split[2], split[0], split[1], pid);
                    }
                } else {
                    // An entry without the marker is taken whole as the file name and tied to the
                    // requested subProjectID.
                    attachMent.setFileName(item);
                    attachMent.setFileURLName(URLEncoder.encode(item, "UTF-8"));
                    attachMent.setSid(subProjectID);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Every AttachMent gets the uid of the matched inquiry's main contractor, whichever
            // branch set the other fields.
            attachMent.setUid(inquiry.getMainconid());
            attachMents.add(attachMent);
        }
        return attachMents;
    }

    /**
     * Works like loadS3Attach, but the inquiry must also match subConEmail, logging is at debug
     * level, and each entry also gets a decoded file name.
     */
    public List<AttachMent> loadS3AttachByUid(String subProjectID, int pid, String subConEmail) {
        List<Inquiry> inquiryList = inquiryMapper.findSendHistory(pid, 1);
        List<AttachMent> attachMents = new ArrayList<>();
        if (inquiryList == null) {
            logger.info("legacy file upload,please migrate to s3");
            return attachMents;
        }

        Inquiry inquiry = inquiryHelper.findInquiryBySID(inquiryList, subProjectID, subConEmail);
        if (inquiry == null)
            return attachMents;
        List<?> attachments = inquiry.retAttachments(Integer.valueOf(subProjectID));
        Object inputs[] = attachments.toArray();
        for (int i = 0; i < inputs.length; i++) {
            String item = inputs[i].toString();
            AttachMent attachMent = new AttachMent();
            try {
                if (item.indexOf(inquiryConfigration.getFile_marker()) != -1) {
                    String[] split = item.split(inquiryConfigration.getFile_marker());
                    if (split.length == 2) {
                        attachMent.setFileName(split[1]);
                        attachMent.setFileURLName(URLEncoder.encode(split[1], "UTF-8"));
                        attachMent.setSid(split[0]);
                        logger.debug("file={} without size for subPid={} pid={}",
                                split[1],
                                split[0],
                                pid
                        );
                    } else if (split.length == 3) {
                        attachMent.setFileName(split[2]);
                        attachMent.setFileURLName(URLEncoder.encode(split[2], "UTF-8"));
                        attachMent.setSid(split[1]);
                        attachMent.setFileSize(split[0]);
                        logger.debug("file={} size={} for subPid={} pid={}", split[2], split[0], split[1], pid);
                    }
                } else {
                    attachMent.setFileName(item);
                    attachMent.setFileURLName(URLEncoder.encode(item, "UTF-8"));
                    attachMent.setSid(subProjectID);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            attachMent.setUid(inquiry.getMainconid());
            String name = attachMent.getFileName();
            try {
                // If strDec throws, name still holds the stored file name because the assignment
                // never completed, so the catch below records that raw name. fileNameDecoded is
                // set on both paths.
                name = new DES().strDec(name, "<des-key-1>", "<des-key-2>", "<des-key-3>");
                logger.debug("oname={} nname={}", attachMent.getFileName(), name);
                if (name == null || name.isEmpty()) // fall back to the stored name when decoding yields nothing
                    name = attachMent.getFileName();
                attachMent.setFileNameDecoded(name);
            } catch (Exception e) {
                logger.error("FileName={} decode error:{}, is it encoded?", name, e.getMessage());
                attachMent.setFileNameDecoded(name);
            }
            attachMents.add(attachMent);
        }
        return attachMents;
    }

    /**
     * Returns 0 when no inquiry with flag 1 exists for this main contractor and project; otherwise
     * it returns that inquiry's seq.
     */
    public int retrieveSeq(String mainconid, int pid) {
        Inquiry inquiry = inquiryMapper.findInquiry(mainconid, pid, 1);
        if (inquiry == null)
            return 0;
        else
            return inquiry.getSeq();
    }

    /**
     * Passes this service to the helper and adds 0 as the last argument; the other overload builds
     * its history from an Inquiry object instead.
     */
    public JSONArray feedHistory(String meta, int proID, Date sendTime, int hisRecord) {
        return inquiryHelper.feedContact(meta, proID, this, sendTime, hisRecord, 0);
    }

    public JSONArray feedHistory(Inquiry inquiry, int proID) {
        return inquiryHelper.feedContact(inquiry, proID, this);
    }

    /**
     * Gives {"isPost":0} for a logged-in user and {"isPost":-1,"msg":"unauthorized access"} when
     * there is no current user.
     */
    public JSONObject initiate(HttpServletRequest request) {
        User user = securityService.getCurrentUser();
        int isPost = 0;
        JSONObject jsonObject = new JSONObject();
        if (user == null) {
            isPost = -1;
            jsonObject.put("msg", "unauthorized access");
        }
        jsonObject.put("isPost", isPost);
        return jsonObject;
    }

    /**
     * 授权初始化通用内容
     */
    public InquiryUserDTO initiateInfo() throws Exception {
        // Unlike initiate, this does not check for a missing user; the DTO constructor gets
        // whatever getCurrentUser returns.
        return new InquiryUserDTO(securityService.getCurrentUser());
    }

    /**
     * projectId must match an existing project, because getName is called on the lookup result
     * without a null check.
     */
    public void notifyBoss(JSONArray mails, String body, String userName, int projectId) {
        Project_Query project = project_QueryMapper.selectByPrimaryKey(projectId);
        String projectName = project.getName();
        inquiryHelper.sendEmail2Boss(mails, body, userName, projectName);
    }

    /**
     * Passes this service to the static helper along with the other arguments, and returns the
     * NoticeEmail list the helper builds.
     */
    public List<NoticeEmail> notify(Inquiry inquiry, String inviteeSz, User user, int projectID, String returnTo) {
        return InquiryHelper.notify(inquiry, inviteeSz, user, projectID, returnTo, this);
    }

    /**
     * Returns the inquiries that findHistory records for the given earlier project id.
     */
    public List<Inquiry> findHistroyFroTbq(int oldProjectId) {
        return inquiryMapper.findHistory(oldProjectId);
    }


}

/*
 * Serves a main contractor's subprojects and the inquiry records sent to subcontractors for them.
 * It lists subprojects, maps which address-book suppliers each subproject was sent to, and records
 * sends together with a subcontractor's open and submit times. It also reads uploaded quote
 * attachments from the object-store "quote" record through S3Signer. Sent records are keyed by
 * subproject id and email, and suppliers are matched to them by trimmed, case-insensitive email
 * rather than by id; sentTo narrows the full mapping to one subproject for selectQuotedSupplier
 * and getSubProjectInfo. Changing a deadline saves it first, then mails each distinct earlier
 * recipient who is not in the invited list, logging failures instead of throwing.
 */
package com.gardevik.etender.contractor_quoted.service.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DateUtil;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.contractor_quoted.service.i.SubProjectService;
import com.gardevik.etender.contractor_quoted.util.S3Signer;
import com.gardevik.etender.dao.InquiryMapper;
import com.gardevik.etender.dao.Project_QueryMapper;
import com.gardevik.etender.dao.SubprojectMapper;
import com.gardevik.etender.dao.SupplierMapper;
import com.gardevik.etender.dao.Supplier_SubprojectMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.Inquiry;
import com.gardevik.etender.domain.Project_Query;
import com.gardevik.etender.domain.Subproject;
import com.gardevik.etender.domain.Supplier;
import com.gardevik.etender.domain.Supplier_Subproject;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.AttachMent;
import com.gardevik.etender.dto.SubProject_Subcontractor;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/**
 * 总包询价的分包工程: 分包工程列表、发给分包商的询价记录 (t_supplier_subproject)、分包商的查看与提交、截止时间、附件。
 * 分包商上传的报价附件记在对象存储的 "quote" 记录中 (S3Signer), 形如 {"attachments": [{"fileName": "...", "fileSize": "..."}]}。
 */
@Service("contractor_quoted_SubProjectService")
@Transactional
public class SubProjectServiceImp implements SubProjectService {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /** 提交时已过截止时间 */
    public static final int SUBMIT_OVERDUE = -4;

    private final SubprojectMapper subprojectMapper;
    private final Supplier_SubprojectMapper supplierSubprojectMapper;
    private final SupplierMapper supplierMapper;
    private final InquiryMapper inquiryMapper;
    private final Project_QueryMapper projectQueryMapper;
    private final UserMapper userMapper;
    private final S3Signer s3Signer;
    private final EtenderMailConfigration etenderMailConfigration;
    private final InquiryConfigration inquiryConfigration;

    /**
     * Constructor injection: each collaborator is final and set once here, so the service holds no
     * other mutable state.
     */
    public SubProjectServiceImp(SubprojectMapper subprojectMapper, Supplier_SubprojectMapper supplierSubprojectMapper,
                                SupplierMapper supplierMapper, InquiryMapper inquiryMapper, Project_QueryMapper projectQueryMapper,
                                UserMapper userMapper, S3Signer s3Signer, EtenderMailConfigration etenderMailConfigration,
                                InquiryConfigration inquiryConfigration) {
        this.subprojectMapper = subprojectMapper;
        this.supplierSubprojectMapper = supplierSubprojectMapper;
        this.supplierMapper = supplierMapper;
        this.inquiryMapper = inquiryMapper;
        this.projectQueryMapper = projectQueryMapper;
        this.userMapper = userMapper;
        this.s3Signer = s3Signer;
        this.etenderMailConfigration = etenderMailConfigration;
        this.inquiryConfigration = inquiryConfigration;
    }

    @Override
    public List<Subproject> loadSubProject(Integer queryprojectId) {
        // getSubProjectSubcontractorMapping walks this list, so its order sets the order of the
        // mapping.
        return subprojectMapper.loadSubProject(queryprojectId);
    }

    /**
     * 项目各分包工程已由用户 userId 向哪些分包商 (subContracts 中的) 发出询价
     */
    @Override
    public List<SubProject_Subcontractor> getSubProjectSubcontractorMapping(String userId, int queryprojectId, List<Supplier> subContracts) {
        List<SubProject_Subcontractor> mapping = Lists.newArrayList();
        for (Subproject sp : loadSubProject(queryprojectId)) {
            // One mapper query per subproject, with the numeric id passed as a String; a project
            // with five subprojects makes five queries.
            for (Supplier_Subproject ss : supplierSubprojectMapper.selectSubBysubProjectId(String.valueOf(sp.getSubprojectid()))) {
                // A null userId keeps records from every sender; otherwise records created by
                // other users are skipped.
                if (userId != null && !userId.equals(ss.getUserid())) {
                    continue;
                }
                // Records are tied to the address book by email, not by supplier id, so a record
                // whose email matches no entry in subContracts is dropped.
                Supplier supplier = findByEmail(subContracts, ss.getEmail());
                if (supplier == null) {
                    continue;
                }
                // The supplier id comes from the address-book entry, while name and email come
                // from the sent record as it was stored.
                SubProject_Subcontractor m = new SubProject_Subcontractor();
                m.setSubProjectID(sp.getSubprojectid());
                m.setSupplierID(supplier.getSupplierid());
                m.setName(ss.getName());
                m.setEmail(ss.getEmail());
                m.setSendTime(ss.getCreatetime());
                m.setReceivedTime(ss.getReceivedtime());
                m.setSubmitTime(ss.getSubmittime());
                mapping.add(m);
            }
        }
        return mapping;
    }

    private static Supplier findByEmail(List<Supplier> suppliers, String email) {
        if (suppliers == null || StringUtil.isNull(email)) {
            return null;
        }
        for (Supplier s : suppliers) {
            if (s.getEmail() != null && s.getEmail().trim().equalsIgnoreCase(email.trim())) {
                return s;
            }
        }
        return null;
    }

    /**
     * 分包商 (通讯录中的 supplierId) 为分包工程 subContract 上传的报价附件
     */
    @Override
    public List<AttachMent> loadAttach(String userId, int projectId, String subContract, String supplierId) {
        // Integer.valueOf throws NumberFormatException on a non-numeric supplierId.
        Supplier supplier = supplierMapper.selectByPrimaryKey(Integer.valueOf(supplierId));
        // With no supplier or no email there is nothing to look up, so the result is an empty
        // list, never null.
        if (supplier == null || StringUtil.isNull(supplier.getEmail())) {
            return Lists.newArrayList();
        }
        return loadAttachMents(supplier.getEmail(), subContract);
    }

    /**
     * 分包商 (邮箱 email) 为分包工程 subProjectId 上传的报价附件
     */
    @Override
    public List<AttachMent> loadAttachMents(String email, String subProjectId) {
        List<AttachMent> attachMents = Lists.newArrayList();
        // The subproject supplies the query project id and the user found by email supplies the
        // owner id; both form part of the record key below.
        Subproject sp = subprojectMapper.selectByPrimaryKey(Integer.valueOf(subProjectId));
        User subcon = userMapper.loadByEmail4Gardevik(email);
        if (sp == null || subcon == null) {
            return attachMents;
        }
        JSONObject record;
        // A failed read of the record is logged and treated as having no attachments, so it does
        // not propagate to the caller.
        try {
            record = s3Signer.getRecord(subcon.getUserid(), sp.getQueryprojectid(), subProjectId, "quote");
        } catch (Exception e) {
            log.error("loadAttachMents: quote record of {} for subproject {}: {}", email, subProjectId, e.getMessage());
            return attachMents;
        }
        // A missing record, or one without an "attachments" array, yields an empty list.
        JSONArray files = record == null ? null : record.getJSONArray("attachments");
        if (files == null) {
            return attachMents;
        }
        for (int i = 0; i < files.size(); i++) {
            JSONObject f = files.getJSONObject(i);
            AttachMent a = new AttachMent();
            a.setUid(subcon.getUserid());
            a.setSid(subProjectId);
            a.setFileName(f.getString("fileName"));
            // The stored name is used as both the raw and the decoded name; only the URL form
            // below differs.
            a.setFileNameDecoded(f.getString("fileName"));
            a.setFileSize(f.getString("fileSize"));
            try {
                // URLEncoder applies form encoding, so "bill of qty.pdf" becomes
                // "bill+of+qty.pdf".
                a.setFileURLName(URLEncoder.encode(StringUtil.processNullStr(f.getString("fileName")), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this branch is not reached in
                // practice.
                throw new IllegalStateException(e);
            }
            attachMents.add(a);
        }
        return attachMents;
    }

    /**
     * 记录分包工程 subId 已发给询价中列出的分包商 (不发邮件): 对最近一次询价 (未发出的优先) 中该分包工程的分包商补上询价记录,
     * 并把分包工程的询价类型设为 inquiryType
     */
    @Override
    public boolean sendSubProject(User user, int projectId, String subId, String inquiryType) {
        // A non-numeric id, an unknown subproject or one belonging to another project returns
        // false before anything is written.
        Subproject sp = StringUtil.isNumeric(subId) ? subprojectMapper.selectByPrimaryKey(Integer.valueOf(subId)) : null;
        if (sp == null || sp.getQueryprojectid() != projectId) {
            return false;
        }
        // The third argument selects the inquiry by status; status 0 is tried first, then 1.
        Inquiry inquiry = inquiryMapper.findInquiry(user.getUserid(), projectId, 0);
        if (inquiry == null) {
            inquiry = inquiryMapper.findInquiry(user.getUserid(), projectId, 1);
        }
        if (inquiry == null) {
            return false;
        }
        // One timestamp shared by every record inserted in this call.
        Date now = new Date();
        // Each supplier id is turned into an int through toString and Integer.valueOf, which
        // throws on a non-numeric value.
        for (Object supplierId : inquiry.retSubcons(sp.getSubprojectid())) {
            Supplier s = supplierMapper.selectByPrimaryKey(Integer.valueOf(supplierId.toString()));
            if (s == null || StringUtil.isNull(s.getEmail())) {
                continue;
            }
            HashMap<String, Object> condition = new HashMap<>();
            condition.put("subProjectID", sp.getSubprojectid());
            condition.put("email", s.getEmail());
            // Inserts only when no record exists for this subproject and email, so repeating the
            // call adds no duplicates and existing records keep their first send time.
            if (supplierSubprojectMapper.loadSupplierSubProject(condition).isEmpty()) {
                supplierSubprojectMapper.insertSelective(Supplier_Subproject.createInstance(sp.getSubprojectid(), s.getName(),
                    s.getEmail(), s.getTelephone(), s.getTrade(), s.getLevel(), s.getAddress(), s.getContacts(), user.getUserid(), now));
            }
        }
        // Only id and type are set, so the selective update leaves the other columns as they are;
        // the type is written even when no record was inserted.
        Subproject update = new Subproject();
        update.setSubprojectid(sp.getSubprojectid());
        update.setType(inquiryType);
        subprojectMapper.updateByPrimaryKeySelective(update);
        return true;
    }

    /**
     * 分包商 (邮箱 email) 打开项目的报价页面
     */
    @Override
    public boolean updateSupplierReceivedTime(String email, Integer queryprojectid) {
        // All subproject ids of the project go into one condition map with the email, so a single
        // mapper call covers the whole project; the result is true whatever the mapper reports.
        List<Integer> subProjectIDs = subprojectMapper.loadSubProjectIDs(queryprojectid);
        HashMap<String, Object> condition = new HashMap<>();
        condition.put("subProjectIDs", subProjectIDs);
        condition.put("email", email);
        supplierSubprojectMapper.updateSupplierReceivedTime(condition);
        return true;
    }

    /**
     * 分包商 (邮箱 email) 提交分包工程 subProjectId 的报价
     *
     * @return 0: 已提交; SUBMIT_OVERDUE: 已过截止时间; -1: 没有发给该分包商的询价
     */
    @Override
    public int updateSupplierSubmitTime(String email, int subProjectId, String inquiryType, String projectId) {
        Subproject sp = subprojectMapper.selectByPrimaryKey(subProjectId);
        if (sp == null) {
            return -1;
        }
        // A null end time means no deadline; otherwise the server's current time is compared
        // before the record is touched, so an overdue submission leaves the submit time unchanged.
        if (sp.getEndtime() != null && sp.getEndtime().before(new Date())) {
            return SUBMIT_OVERDUE;
        }
        // Zero rows updated means no record for this email and subproject, reported as -1 like a
        // missing subproject.
        return supplierSubprojectMapper.updateSupplierSubmitTime(email, subProjectId) > 0 ? 0 : -1;
    }

    @Override
    public int deleteSubProject(String subProjectId) {
        // Integer.valueOf throws on a non-numeric id; the count comes from the mapper's logical
        // delete.
        return subprojectMapper.deleteSubProjectByLogic(Integer.valueOf(subProjectId));
    }

    /**
     * 修改分包工程 subProjectId 的截止时间 endTimeStr (yyyy-MM-dd HH:mm:ss)。截止时间有变动时, 通知已收到该分包工程询价的分包商
     * (invitedEmails 中的邮箱除外: 它们随这次询价收到邀请邮件); 邮件中的链接以 baseUrl (本系统地址) 开头, 为空时用 inquiry.etender_base。
     */
    @Override
    public void updateEndTime(String endTimeStr, String subProjectId, String baseUrl, List<String> invitedEmails) {
        Subproject sp = subprojectMapper.selectByPrimaryKey(Integer.valueOf(subProjectId));
        Date endTime = DateUtil.parseDate(endTimeStr);
        // An unknown subproject or a date that DateUtil.parseDate returns as null leaves
        // everything unchanged.
        if (sp == null || endTime == null) {
            return;
        }
        // The new end time is saved even when it equals the old one; the comparison below decides
        // only whether to notify.
        Subproject update = new Subproject();
        update.setSubprojectid(sp.getSubprojectid());
        update.setEndtime(endTime);
        subprojectMapper.updateByPrimaryKeySelective(update);
        // sp was read before the update, so it still holds the old end time.
        Date oldEndTime = sp.getEndtime();
        // Times are compared through DateUtil.formatDate, so two times that format to the same
        // text count as unchanged; a subproject with no previous deadline sends no notice.
        if (oldEndTime == null || DateUtil.formatDate(oldEndTime).equals(DateUtil.formatDate(endTime))) {
            return;
        }
        // skip starts with the trimmed, lower-cased invited emails and gains each address notified
        // below, so a false result from Set.add filters out both invited and repeated recipients.
        Set<String> skip = Sets.newHashSet();
        if (invitedEmails != null) {
            invitedEmails.forEach(e -> skip.add(StringUtil.processNullStr(e).trim().toLowerCase()));
        }
        Project_Query project = projectQueryMapper.selectByPrimaryKey(sp.getQueryprojectid());
        // An empty baseUrl falls back to the configured base address.
        String base = StringUtil.isNull(baseUrl) ? inquiryConfigration.getEtender_base() : baseUrl;
        for (Supplier_Subproject ss : supplierSubprojectMapper.selectSubBysubProjectId(subProjectId)) {
            String email = StringUtil.processNullStr(ss.getEmail()).trim();
            if (email.isEmpty() || !skip.add(email.toLowerCase())) {
                continue;
            }
            // The token of the account found by email is appended; with no account the token
            // parameter is empty.
            String link = base + "/server/api/validate/autoLoginCloud/" + sp.getQueryprojectid() + "?sendEmail=" + email
                + "&token=" + Optional.ofNullable(userMapper.loadByEmail4Gardevik(email)).map(User::getToken).orElse("");
            // A missing project gives an empty project name in the mail.
            sendEndTimeNotice(ss, project == null ? "" : project.getName(), sp, DateUtil.formatDate(endTime), link);
        }
    }

    /**
     * Names, time zone and link are HTML-escaped before they go into the body. A new session and
     * SMTP transport are opened for each message, and any failure is logged rather than thrown, so
     * one bad address does not stop the remaining notices.
     */
    private void sendEndTimeNotice(Supplier_Subproject ss, String projectName, Subproject sp, String endTime, String link) {
        StringBuilder content = new StringBuilder();
        content.append("<p>Dear Mr./Ms. ").append(HtmlUtils.htmlEscape(StringUtil.processNullStr(ss.getName()))).append(",</p>")
            .append("<p>The due date for quotations of ").append(HtmlUtils.htmlEscape(StringUtil.processNullStr(sp.getName())))
            .append(" in Project ").append(HtmlUtils.htmlEscape(StringUtil.processNullStr(projectName)))
            .append(" has been changed to <b>").append(endTime).append("</b>")
            .append(StringUtil.isNull(sp.getTimezone()) ? "" : " (" + HtmlUtils.htmlEscape(sp.getTimezone()) + ")").append(".</p>")
            .append("<p>Please submit your quotation by visiting: <a href='").append(HtmlUtils.htmlEscape(link)).append("' target='_blank'>")
            .append(HtmlUtils.htmlEscape(link)).append("</a></p>");
        Properties props = new Properties();
        // Protocol and port come from the mail configuration, while STARTTLS and authentication
        // are always on.
        props.put("mail.transport.protocol", StringUtil.processNullStr(etenderMailConfigration.mail_protocol));
        props.put("mail.smtp.port", StringUtil.processNullStr(etenderMailConfigration.mail_port));
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.auth", "true");
        Session session = Session.getInstance(props);
        // try-with-resources closes the transport both after a send and after a failure.
        try (Transport transport = session.getTransport()) {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(etenderMailConfigration.mail_from, etenderMailConfigration.mail_name));
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(ss.getEmail()));
            msg.setSubject("Notice of due date change");
            msg.setContent(content.toString(), "text/html; charset=utf-8");
            // The host and credentials are passed here because the session properties set neither.
            transport.connect(etenderMailConfigration.mail_host, etenderMailConfigration.smtp_username, etenderMailConfigration.smtp_password);
            transport.sendMessage(msg, msg.getAllRecipients());
        } catch (Exception e) {
            log.error("due date notice to {} was not sent: {}", ss.getEmail(), e.getMessage());
        }
    }

    /**
     * 分包商 (邮箱 email) 能否在分包工程 subProjectId 上报价: 收到了它的询价, 且它没有更新的版本 (变更)
     */
    @Override
    public boolean loadLastSupplierSubProject(String email, String subProjectId) {
        HashMap<String, Object> condition = new HashMap<>();
        condition.put("subProjectID", subProjectId);
        condition.put("email", email);
        // A null email returns false without querying; otherwise a record sent to this email must
        // exist.
        if (email == null || supplierSubprojectMapper.loadSupplierSubProject(condition).isEmpty()) {
            return false;
        }
        // A non-null result from getNewSubProject means a newer version of the subproject exists,
        // and the answer is false.
        return subprojectMapper.getNewSubProject(Integer.valueOf(subProjectId)) == null;
    }

    /**
     * 用户 userId 已把分包工程 subProjectID 发给了通讯录中的几个分包商
     */
    @Override
    public String selectQuotedSupplier(String subProjectID, String userId) {
        // A non-numeric or unknown id counts as 0; the count is returned as text, e.g. "2".
        Subproject sp = StringUtil.isNumeric(subProjectID) ? subprojectMapper.selectByPrimaryKey(Integer.valueOf(subProjectID)) : null;
        return String.valueOf(sp == null ? 0 : sentTo(userId, sp.getQueryprojectid(), subProjectID).size());
    }

    /**
     * 询价页面恢复未发出的设置时: 分包工程 subProjectID 按当前的询价记录已发给了哪些分包商, 放在 parent 的 suppliers 中
     */
    @Override
    public void getSubProjectInfo(String subProjectID, JSONObject parent, int projectId, JSONObject inquire, String userId,
                                  JSONObject setting) {
        // Replaces any existing "suppliers" value in parent with the list from sentTo.
        parent.put("suppliers", sentTo(userId, projectId, subProjectID));
    }

    /**
     * 用户 userId 已把项目 projectId 的分包工程 subProjectID 发给了通讯录中的哪些分包商
     */
    private List<SubProject_Subcontractor> sentTo(String userId, int projectId, String subProjectID) {
        List<SubProject_Subcontractor> sent = Lists.newArrayList();
        // Loads the user's whole address book, builds the mapping for every subproject of the
        // project and keeps one subproject; ids are compared as strings, so "07" would not match
        // 7.
        for (SubProject_Subcontractor m : getSubProjectSubcontractorMapping(userId, projectId, supplierMapper.loadSupplier(userId, null, null))) {
            if (String.valueOf(m.getSubProjectID()).equals(subProjectID)) {
                sent.add(m);
            }
        }
        return sent;
    }

    /*
     * 以下方法在当前代码中没有调用方, 无从确定其行为。
     */

    @Override
    public void updateSupplierFirstSaveTime(String sid, String typeArr) {
        throw noCaller();
    }

    @Override
    public int updateBillitem4tbq2quote(User user, String typeArr, String remarkArr, String endsaledate, String subId) {
        throw noCaller();
    }

    @Override
    public int updateChangeStatus(String supplierid, String status) {
        throw noCaller();
    }

    @Override
    public String updateBillitem4tbq2evaluation(String subProjectid, String ch, String readyCompetitor, String endsaledate,
                                                String precomment, String statInfo, String status) {
        throw noCaller();
    }

    @Override
    public String adoptBillitem4tbq2evaluation(String subProjectid, String ch, String readyCompetitor, String endsaledate,
                                               String precomment, String statInfo, String remarkArr) {
        throw noCaller();
    }

    @Override
    public boolean updateMainConReviewTime(Integer tenderId) {
        throw noCaller();
    }

    @Override
    public boolean isSubProjectSubmit(User user, String id) {
        throw noCaller();
    }

    @Override
    public int deleteByUserIdAndSubPId(int supplierId, String subProjectId) {
        throw noCaller();
    }

    private static UnsupportedOperationException noCaller() {
        return new UnsupportedOperationException("SubProjectService: no caller in the current code");
    }
}

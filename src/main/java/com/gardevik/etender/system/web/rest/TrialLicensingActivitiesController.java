/*
 * Records product trial sign-ups and forwards trial activation requests to a cloud service. Both
 * save endpoints take the form fields and the caller's region and IP, insert one row through the
 * mapper, and then send mail. The handbook flow mails a PDF to the applicant, and the TBQ flow
 * mails the applicant's details to a configured contact address. The activity endpoint signs the
 * posted JSON and forwards it to the cloud service. Both mail helpers write SMTP settings into the
 * JVM-wide system properties before they open a session.
 */
package com.gardevik.etender.system.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.storage.FileSystemStorageService;
import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.dao.TrialLicensingActivitiesMapper;
import com.gardevik.etender.domain.TrialLicensingActivities;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.IpAddressService;
import com.gardevik.etender.system.web.rest.util.CubicostFreeApply;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

/**
 * Apart from its injected collaborators, the controller keeps no state, so the same instance can
 * serve every request.
 */
@RestController
@RequestMapping("/server/api/triLicenActiv")
@Api(tags = "平台-产品试用接口")
public class TrialLicensingActivitiesController {

    private TrialLicensingActivitiesMapper trialLicensingActivitiesMapper;

    private IpAddressService ipAddressService;

    private CloudAuthService cloudAuthService;

    private FileSystemStorageService fileSystemStorageService;

    private EtenderMailConfigration etednerMailConfigration;

    private InquiryConfigration inquiryConfigration;

    /**
     * All dependencies come in through the constructor and are never reassigned afterwards.
     */
    public TrialLicensingActivitiesController(TrialLicensingActivitiesMapper trialLicensingActivitiesMapper,
                                              EtenderMailConfigration etednerMailConfigration,
                                              InquiryConfigration inquiryConfigration,
                                              IpAddressService ipAddressService,
                                              CloudAuthService cloudAuthService,
                                              FileSystemStorageService fileSystemStorageService) {

        this.trialLicensingActivitiesMapper = trialLicensingActivitiesMapper;
        this.ipAddressService = ipAddressService;
        this.cloudAuthService = cloudAuthService;
        this.fileSystemStorageService = fileSystemStorageService;
        this.etednerMailConfigration = etednerMailConfigration;
        this.inquiryConfigration = inquiryConfigration;
    }

    /**
     * Saves a trial registration, and mails the handbook to the applicant when no source was
     * posted.
     */
    @Timed
    @PostMapping("/saveUserInfo")
    @ApiOperation("保存用户信息-tas/trb试用")
    @ApiImplicitParams({
        @ApiImplicitParam(name="email",value="用户邮箱"),
    })
    public ResponseEntity<String> edit(TrialLicensingActivities trialLicensingActivities,HttpServletRequest request) throws Exception {
        // The region and the IP are both taken from the current request, not from the form, so
        // they describe the caller's connection.
        String cityName = ipAddressService.getSubdivision(request);
        String ipAddress = ipAddressService.getIP(request);

        // A missing source picks the stored tag: a null source is saved as
        // "handbook-trial.company.example", and any non-null source, even an empty one, is saved
        // as "trial.company.example".
        int id = trialLicensingActivitiesMapper.insert(trialLicensingActivities.name, trialLicensingActivities.email,
            trialLicensingActivities.phone, trialLicensingActivities.company, trialLicensingActivities.industry,
            trialLicensingActivities.product, trialLicensingActivities.country, ipAddress, cityName,
            trialLicensingActivities.getCreatetime(), (trialLicensingActivities.source == null)? "handbook-trial.company.example" : "trial.company.example");
        // The mail goes out only on the handbook path and only after the insert. An exception
        // thrown while the message is built, such as a bad address or an unreadable PDF,
        // propagates after the row is already stored.
        if (trialLicensingActivities.source == null) {
            sendEmail(trialLicensingActivities.name, trialLicensingActivities.email);
        }
        // The result is the mapper's int return: zero or more counts as success, and any negative
        // value as failure.
        if (id >= 0) {
            return ResponseEntity.ok()
                .body("success");
        } else {
            return ResponseEntity.badRequest()
                .body("error");
        }
    }

    /**
     * Forwards a trial request to the cloud platform and returns its JSON reply unchanged.
     */
    @PostMapping("/activity")
    @ApiOperation("申请试用-调用云平台试用接口")
    public ResponseEntity<JSONObject> activity(@RequestBody String config) {

        try {
            // Any failure in this block, including unparsable JSON, a signing error or a failed
            // call, is caught and turned into 400 with a null body.
            JSONObject jsonData = JSON.parseObject(config);
            // The base URL comes from the shared builder. The signed URL is derived from it and
            // from the serialized JSON, so the same JSON object must be posted next.
            String activityReadyUrl = UrlBuilder.buildActivity();
            //获取签名
            String url = CubicostFreeApply.signPayRequest(activityReadyUrl, jsonData.toString());
            //使用post请求
            JSONObject result = cloudAuthService.postResponseForActivity(
                    url, jsonData);

            return ResponseEntity.ok().body(result);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest()
                    .body(null);
        }
    }


    /**
     * Builds an HTML message with the handbook PDF attached and sends it to a single applicant
     * address.
     */
    public void sendEmail(String name, String email) throws Exception{
        // 获取系统属性
        Properties props = System.getProperties();

        // 设置系统属性
        props.put("mail.transport.protocol", "smtp");
        // These puts change the live system properties object, so the settings last for the whole
        // process and are seen by the TBQ mail helper as well.
        props.put("mail.smtp.port", etednerMailConfigration.mail_port);
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.host", etednerMailConfigration.mail_host);
        // The configured host is trusted for TLS, which lets STARTTLS go ahead with that host's
        // certificate.
        props.put("mail.smtp.ssl.trust", etednerMailConfigration.mail_host);

        Session session = Session.getDefaultInstance(props);
        // 3. create message
        MimeMessage msg = new MimeMessage(session);
        //set message headers
        msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));
        // An address that can't be parsed throws here, before any connection is made, and the
        // exception reaches the caller.
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
        msg.setSubject("BIM Modeling Handbook for Cost Estimating by Cubicost");

        MimeMultipart msgMultipart = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        StringBuffer content = new StringBuffer();
        // The name is HTML-escaped before it is placed into the markup. A null name stays null and
        // is rendered as the text "null".
        content.append("<p style='color: #418DA3;font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear  " + escapeHtml(name));

        content.append(",</p>");

        content.append("<p style='padding-left: 25px;padding-right:25px;'>")
            .append("We are so happy to share with you the BIM Modeling Handbook for Cost Estimating. Hope you have a nice journey with Cubicost!<br>");
        content.append("If you have any questions or suggestions about this Handbook, please let us know via this email address. We will keep updating this Handbook to make our BIM journey better and better. Thanks.</p>");

        content.append("<p style='padding-left: 25px;padding-right:25px;'>Best regards,<br>")
            .append("Cubicost</p><br></div>");
        // The header from getHead opens a div, and the closing div appended above ends it. Both
        // must be kept together as a pair.
        html.setContent(getHead() + content.toString(), "text/html; charset=utf-8");
        msgMultipart.addBodyPart(html);

        // 附件
        Resource r = fileSystemStorageService.loadIndexFile("BIM Modeling Handbook for Cost Estimating (V2.0).pdf", "config");

        MimeBodyPart bodyPart = new MimeBodyPart();
        // getFile works only if the resource is a real file on disk. Otherwise it throws, and that
        // exception propagates.
        FileDataSource fds = new FileDataSource(r.getFile().getPath());
        bodyPart.setDataHandler(new DataHandler(fds));
        // The attachment file name is MIME-encoded so that it survives in the header.
        bodyPart.setFileName(MimeUtility.encodeText("BIM Modeling Handbook for Cost Estimating (V2.0).pdf"));
        msgMultipart.addBodyPart(bodyPart);
        msg.setContent(msgMultipart);

        // 4. send email
        Transport transport = session.getTransport();
        // Connection and sending failures are printed and swallowed, so callers still answer
        // "success" when no mail was delivered.
        try {
            transport.connect(etednerMailConfigration.mail_host, etednerMailConfigration.smtp_username, etednerMailConfigration.smtp_password);

            // send
            transport.sendMessage(msg, msg.getAllRecipients());
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            // The transport is closed on every path, including the early return.
            transport.close();
        }
    }

    /**
     * Returns the banner markup that opens the message body. The div is left open on purpose for
     * the content to close.
     */
    public static String getHead(){
        return "<div tabindex='0' role='listitem' style='width: 576px;height:90%;border: 1px solid #dbdbdb;'><img src='https://assets.company.example/email/' width='100%' />";
    }

    // 转义用户输入，null 保持原样
    private static String escapeHtml(String value) {
        // Escapes the HTML special characters so that user input is shown as text in the mail.
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }

    /**
     * Saves a TBQ trial registration with the posted source unchanged, then notifies the
     * configured contact address.
     */
    @Timed
    @PostMapping("/saveTbqUserInfo")
    @ApiOperation("保存用户信息-tbq试用")
    public ResponseEntity<String> saveTbqUserInfo(TrialLicensingActivities trialLicensingActivities,HttpServletRequest request) throws Exception {
        String cityName = ipAddressService.getSubdivision(request);
        String ipAddress = ipAddressService.getIP(request);

        int id = trialLicensingActivitiesMapper.insert(trialLicensingActivities.name, trialLicensingActivities.email,
            trialLicensingActivities.phone, trialLicensingActivities.company, trialLicensingActivities.industry,
            trialLicensingActivities.product, trialLicensingActivities.country, ipAddress, cityName,
            trialLicensingActivities.getCreatetime(), trialLicensingActivities.source);
        // The notification is sent on every call and before the insert result is checked, so a
        // failed insert still triggers a mail.
        sendTbqEmail(trialLicensingActivities, inquiryConfigration.getContact_email());

        if (id >= 0) {
            return ResponseEntity.ok()
                .body("success");
        } else {
            return ResponseEntity.badRequest()
                .body("error");
        }
    }

    /**
     * Sends the applicant's details to toEmail as an HTML-only message with no attachment and no
     * banner.
     */
    public void sendTbqEmail(TrialLicensingActivities trialLicensingActivities, String toEmail) throws Exception{
        // 获取系统属性
        Properties props = System.getProperties();

        // 设置系统属性
        props.put("mail.transport.protocol", etednerMailConfigration.mail_protocol);
        // Unlike sendEmail, this helper sets no host property. The host is given only when
        // connecting, and host settings already in the system properties remain in effect.
        props.put("mail.smtp.port", etednerMailConfigration.mail_port);
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.auth", "true");
        Session session = Session.getDefaultInstance(props);
        // 3. create message
        MimeMessage msg = new MimeMessage(session);
        //set message headers
        msg.setFrom(new InternetAddress(etednerMailConfigration.mail_from, etednerMailConfigration.mail_name));

        // parse accepts a comma-separated list, so the configured contact value can name several
        // recipients.
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toEmail));
        msg.setSubject("TBQC trial application");

        MimeMultipart msgMultipart = new MimeMultipart();

        MimeBodyPart html = new MimeBodyPart();
        StringBuffer content = new StringBuffer();
        // Each user field goes through escapeHtml. A missing field is shown as "null" in the
        // message.
        content.append("<div  style='font-weight: bold;'>");
        content.append("<p>Receive a trial application for TBQC users:<br></p>");

        content.append("Name: "+escapeHtml(trialLicensingActivities.name)+"<br>");
        content.append("Email: "+escapeHtml(trialLicensingActivities.email)+"<br>");
        content.append("Phone: "+escapeHtml(trialLicensingActivities.phone)+"<br>");
        content.append("Company: "+escapeHtml(trialLicensingActivities.company)+"<br>");
        content.append("Country (Region): "+escapeHtml(trialLicensingActivities.country)+"<br>");
        content.append("</p>");
        content.append("<p>Best regards,<br>")
            .append("Etender </p><br></div>");

        // The body is sent without the getHead banner, so only the content built above makes up
        // the message.
        html.setContent(content.toString(), "text/html; charset=utf-8");
        msgMultipart.addBodyPart(html);
        msg.setContent(msgMultipart);

        // 4. send email
        Transport transport = session.getTransport();
        try {
            // The connection uses the same host and credentials as the handbook mail. Failures are
            // printed, and the method then returns normally.
            transport.connect(etednerMailConfigration.mail_host, etednerMailConfigration.smtp_username, etednerMailConfigration.smtp_password);
            transport.sendMessage(msg, msg.getAllRecipients());

        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }finally{
            transport.close();
        }

    }

}

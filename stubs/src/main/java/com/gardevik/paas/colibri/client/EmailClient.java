/*
 * Stand-in for the mail client of the maker's PaaS SDK ("colibri"), which sends a templated e-mail through the maker's
 * cloud mail service. Neither the SDK nor that service can be had here. This stand-in sends the message through the
 * SMTP server in the settings (spring.mail.host / port / username / password), handed over by
 * com.gardevik.etender.config.ColibriMailStandInConfiguration (also in stubs/). Without an SMTP server it sends nothing
 * and answers false.
 * The cloud templates are not available either: the template "etender_quoted_email" is the parameter "emailContent"
 * inside a plain HTML page; any other template lists its parameters.
 */
package com.gardevik.paas.colibri.client;

import com.gardevik.paas.colibri.bean.EmailMessage;

import java.util.Date;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class EmailClient {

    private static final Logger log = LoggerFactory.getLogger(EmailClient.class);

    private static volatile JavaMailSender mailSender;

    private final String serviceKey;

    public EmailClient(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    /**
     * The SMTP sender the messages go through (null: no SMTP server configured).
     */
    public static void useMailSender(JavaMailSender sender) {
        mailSender = sender;
    }

    /**
     * Sends the message; true when the SMTP server accepted it.
     *
     * @param html whether the body is HTML
     */
    public boolean sendEmail(EmailMessage message, boolean html) {
        JavaMailSender sender = mailSender;
        if (sender == null) {
            log.warn("No SMTP server configured (spring.mail.host): e-mail '{}' not sent", message.getSubject());
            return false;
        }
        try {
            MimeMessage mime = sender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mime, "UTF-8");
            if (message.getFrom() != null) {
                helper.setFrom(message.getFrom());
            }
            helper.setTo(message.getTo());
            helper.setSubject(message.getSubject() == null ? "" : message.getSubject());
            helper.setSentDate(message.getSentDate() == null ? new Date() : message.getSentDate());
            helper.setText(render(message, html), html);
            mime.setHeader("X-Colibri-App-Key", String.valueOf(message.getAppKey() == null ? serviceKey : message.getAppKey()));
            sender.send(mime);
            return true;
        } catch (Exception e) {
            log.error("Sending e-mail '{}' failed", message.getSubject(), e);
            return false;
        }
    }

    private static String render(EmailMessage message, boolean html) {
        Map<String, Object> params = message.getParams();
        if (params == null) {
            return "";
        }
        if ("etender_quoted_email".equals(message.getTemplateId())) {
            Object content = params.get("emailContent");
            String body = content == null ? "" : content.toString();
            return html ? "<html><body>" + body + "</body></html>" : body;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append(html ? "<br>" : "\n");
        }
        return sb.toString();
    }
}

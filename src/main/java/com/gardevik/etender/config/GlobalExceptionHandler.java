/*
 * Turns controller exceptions into short fixed responses and, outside the "ps" and evaluation
 * modes, mails the stack trace. Exceptions that Spring MVC's base handler already recognises end
 * in handleExceptionInternal. Any other Exception reaches jsonHandler, which logs the request and
 * trace, starts the mail off the request thread and answers with the text error.
 */
package com.gardevik.etender.config;

import com.gardevik.etender.common.cons.CloudAuthConsts;
import com.gardevik.paas.colibri.bean.EmailMessage;
import com.google.common.base.Objects;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

public class GlobalExceptionHandler extends ResponseEntityExceptionHandler {
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    @Autowired
    private EtenderMailConfigration etenderMailConfigration;
    @Autowired
	private AppTypeProperties appTypeProperties;
    @Override
    protected ResponseEntity<Object> handleExceptionInternal(final Exception ex, final Object body, final HttpHeaders headers, final HttpStatus status, final WebRequest request) {
        // Ignores the given body, headers and status: every standard MVC exception yields the same
        // text with status 510 NOT_EXTENDED.
        return new ResponseEntity("出错了",HttpStatus.NOT_EXTENDED);
    }

    @ExceptionHandler(value = Exception.class)
    @ResponseBody
    public String jsonHandler(HttpServletRequest request, Exception e) throws Exception {
        log(e,request);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        // The empty branch means no mail is sent in "ps" or evaluation mode.
        if (Objects.equal(appTypeProperties.getType(), "ps")
        	|| appTypeProperties.isEvaluate()) {
        }else{
        	// runAsync uses the common fork-join pool, so the response does not wait for the mail;
        	// a thrown failure there is only logged.
        	CompletableFuture.runAsync(() -> sendEmail(sw.toString())).exceptionally(t -> {
        		logger.error("send error email failed", t);
        		return null;
        	});
        }
        return "error";
    }

    @Async
    public boolean sendEmail(String error) {
        String subject="Etender error email";
        StringBuffer content = new StringBuffer(); 
        String email1="alerts-one@mail.example";
        String email2="alerts-two@mail.example";
        content.append(error);
        EmailMessage msg = new EmailMessage();
        msg.setAppKey(CloudAuthConsts.SERVICE_KEY);
        msg.setSubject(subject);
        msg.setTo(new String[]{email1,email2});
        msg.setTemplateId("etender_quoted_email");
        Map<String, Object> params = new HashMap<>();
        params.put("emailContent", content.toString());
        msg.setParams(params);
        msg.setSentDate(new Date());
        msg.setFrom(etenderMailConfigration.fromEmail);
        return CloudAuthConsts.client.sendEmail(msg, true);
    }
    /**
     * Logs the URL, the first value of each request parameter and each stack frame, but not the
     * exception message or its cause.
     */
    private void log(Exception ex, HttpServletRequest request){
        logger.error("************************异常开始*******************************");
        logger.error("请求地址："+request.getRequestURL());
        Enumeration<String> enumeration = request.getParameterNames();
        logger.error("请求参数");
        while (enumeration.hasMoreElements()){
            String name = enumeration.nextElement().toString();
            logger.error(name +"---"+request.getParameter(name));
        }
        StackTraceElement[] error = ex.getStackTrace();
        for (StackTraceElement stackTraceElement : error) {
            logger.error(stackTraceElement.toString());
        }
        logger.error("************************异常结束*******************************");

    }
}

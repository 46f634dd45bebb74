/*
 * Serves the HTTP endpoints under /server/api/validate for password reset by emailed link,
 * account-activation mail and one-time logins from email links. The reset flow stores a random
 * UUID as the user's token and emails a link that carries it; reset later compares that stored
 * token with the one in the request. The mail-link handlers check the user's token, decrypt the
 * stored password, and park the credentials in tbqLoginMap under a fresh UUID. They then redirect
 * the browser to a front-end login route carrying that UUID, which tbqWebLogin removes from the
 * map before logging in and returning a JWT. So a redirect handler must run before quotedLogin,
 * and each UUID can be used once.
 */
package com.gardevik.etender.system.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.security.jwt.TokenProvider;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.IpAddressService;
import com.gardevik.etender.system.service.UserService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.paas.colibri.bean.EmailMessage;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/validate")
@Api(tags ="分包-验证相关")
public class ValidateControl {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    private UserService userService;
    private CloudAuthService cloudAuthService;
    private EtenderMailConfigration etenderMailConfigration;
    private InquiryConfigration inquiryConfigration;

    /**
     * Pending logins keyed by the UUID placed in the redirect URL. The four mail-link handlers add
     * entries and tbqWebLogin removes them, so a key is consumed on first use. It is a plain
     * HashMap on this controller instance, shared by every request it serves, and entries whose
     * key is never presented stay in it.
     */
    private Map<String, SecurityService.LoginVM> tbqLoginMap = Maps.newHashMap();

    private final TokenProvider tokenProvider;

    private final AuthenticationManager authenticationManager;
    
    private IpAddressService ipAddressService;

    /**
     * Session attribute name from which forgetSend reads the captcha key it hands to
     * cloudAuthService.check.
     */
    protected static final String CAPTCHA_SESSION_KEY = "captcha_session_key";

    public ValidateControl(UserService userService,EtenderMailConfigration etenderMailConfigration,
            InquiryConfigration inquiryConfigration, CloudAuthService cloudAuthService, TokenProvider tokenProvider,
            AuthenticationManager authenticationManager,IpAddressService ipAddressService) {
        this.userService = userService;
        this.cloudAuthService = cloudAuthService;
        this.etenderMailConfigration = etenderMailConfigration;
        this.inquiryConfigration = inquiryConfigration;
        this.tokenProvider = tokenProvider;
        this.authenticationManager = authenticationManager;
        this.ipAddressService = ipAddressService;
    }

    @RequestMapping(value = "/password/reset", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public ResponseEntity<JSONObject> reset(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reads the user id from parameter u, the token from n and the new password from password,
        // and resets only when the stored token matches n. The body holds isPost 0 after a reset
        // or -1 on a token mismatch. Any exception while loading or resetting is caught and
        // answered with 400 and an empty body.
        try {
            int isPost = 0;
            JSONObject jo = new JSONObject();
            String u = request.getParameter("u");
            String token = request.getParameter("n");
            String password = request.getParameter("password");

            logger.info("reset password for {} with token={}", u, token);

            // Guava Objects.equal also returns true when both values are null, so a user with no
            // stored token matches a request that omits n.
            if (Objects.equal(userService.loadByID(u).getToken(), token)) {
                userService.resetPassword(u, password);
            } else {
                isPost = -1;
            }

            jo.put("isPost", isPost);
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("/selectSupplierList error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    @RequestMapping(value = "/forgetSend", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public void forgetSend(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Builds a reset link of the form <server
        // url>/pub/Html/rePassWord.html?u=<userid>&n=<uuid> and mails it, then writes the JSON
        // result straight to the response instead of returning it. isPost is 0 when a link was
        // mailed, -1 when the captcha check fails and 26 when the email is unknown both locally
        // and to cloudAuthService. isActiveMailSend reports what validateEmail returned.
        int isPost = 0;
        String captcha = request.getParameter("captcha");
        String email = request.getParameter("email");

        logger.info("Going to reset password {}", email);

        // The captcha key comes from the session, so the captcha must have been issued in the same
        // session before this call.
        String captchaKey =(String) request.getSession().getAttribute(CAPTCHA_SESSION_KEY);

        boolean result = cloudAuthService.check(captchaKey,captcha);
        boolean isActiveMailSend = false;
        String msg = "";
        if(result){
            StringBuffer resetUrl = new StringBuffer();
            resetUrl.append(UrlBuilder.buildServerUrl(request));
            resetUrl.append("/pub/Html/rePassWord.html?");
            
            User u = userService.loadByEmail4Gardevik(email);
            
            if (u != null) {
                resetUrl.append("u=");
            	resetUrl.append(u.getUserid());
                
            	UUID uuid = UUID.randomUUID();
                resetUrl.append("&n=");
                resetUrl.append(uuid);                

                // The token is saved before the mail goes out, so the n value in the link already
                // equals the stored token that reset compares against.
                u.setToken(uuid.toString()); 
                userService.updateTokenValide(u);
                isActiveMailSend = validateEmail(email, resetUrl.toString());
                msg = "please go to " + email + " to reset password";
                isPost = 0;
            } else {
            	// 广联云用户
            	String isExist = this.cloudAuthService.check(email);
            	if(isExist.equals("name_exist")){
	                // Creates a local user with a generated id, a fixed password, the given email
	                // and the new token, marked as validated, so that the mailed link can reset
	                // its password through reset.
	                User user = new User();
	                UUID uuid = UUID.randomUUID();
	                user.setUserid(StringUtil.getUniqueKey());
                    resetUrl.append("u=");
	                resetUrl.append(user.getUserid());
	                user.setPassword("etender");
	                user.setEmail(email);
	                resetUrl.append("&n=");
	                resetUrl.append(uuid);

	                user.setToken(uuid.toString());
	                user.setValidate(true);  
	                userService.saveUser(user);
	                isActiveMailSend = validateEmail(email, resetUrl.toString());
	                msg = "please go to "+ email +" to reset password";
	                isPost = 0;
	                logger.info("Gardevik yun user={} to reset password" , email);
            	}else{
	                   isPost = 26;
	                   logger.error("Email doesn't exist in the record:{}",email);
            	}
            }
        } else {
            isPost = -1;
            msg = "The verification code is incorrect.";
            logger.error("The verification code is incorrect.");
            isActiveMailSend = false;
        }
        JSONObject jo = new JSONObject();
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        jo.put("isActiveMailSend", isActiveMailSend);
        jo.put("msg", msg);
        response.setCharacterEncoding("utf-8");
        PrintWriter printWriter = response.getWriter();
        printWriter.write(jo.toJSONString());
        printWriter.flush();
        printWriter.close();
    }

    @RequestMapping(value = "/sendValidateEmail", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public void sendValidateEmail(HttpServletRequest request) throws Exception {
        // Sends an activation mail whose link is <etender_base>/server/api/validate/v/<uuid>,
        // passing the same UUID separately so the user service can store it and validateToken can
        // later match it.
        request.setAttribute("page", "auth_tipactive");

        UUID uuid = UUID.randomUUID();

        String email = request.getParameter("email").toString();
        userService.sendValidateEmail(email, inquiryConfigration.getEtender_base() + "/server/api/validate/v/" + uuid.toString(), uuid.toString());
    }

    @RequestMapping(value = "/v/{token}", method = RequestMethod.GET)
    @ApiOperation("激活邮件内验证链接")
    public void validateToken(@PathVariable String token , HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Passes a User that carries only the token to updateTokenValide, then redirects to the
        // site base. If anything throws, the error is only logged and no redirect is sent.
        try {
            logger.info("token={}", token);
            User user = new User();
            user.setToken(token);
            userService.updateTokenValide(user);
            response.sendRedirect(inquiryConfigration.getEtender_base());
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("/v/{token} error !!!" + e.getMessage());
        }
    }

    public boolean validateEmail(String email, String returnTo) {
        // Puts the link into both the href and the visible text of an HTML body. The body reaches
        // the mail template "etender_quoted_email" as its emailContent parameter, and the method
        // returns sendEmail's result.
        String subject = "Reset password ";
        StringBuffer content = new StringBuffer();
        content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. " + email).append
                (",</p><br>")
                .append("<p style='padding-left: 25px;padding-right:25px;'>")
                .append(" Welcome to Etender!")
                .append("  Please click the following link to reset your password:<br>")
                .append(" <a href='" + returnTo + "' target='_blank'>").append(returnTo).append("</a>")
                .append("</p><br>");
        content.append("<p style='padding-left: 25px;padding-right:25px;'>")
                .append("If the link is invalid, please copy and paste the above link into the address bar of your browser.")
                .append("</p>");
        content.append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Wish you the best of luck in all of your future endeavors! </p>")
                .append("<p style='padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
                .append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Gardevik Etender</p><br><br>");

        EmailMessage msg = new EmailMessage();
        msg.setAppKey(Constants.SERVICE_KEY);
        msg.setSubject(subject);
        msg.setTo(new String[]{email});
        msg.setTemplateId("etender_quoted_email");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("emailContent", content.toString());

        msg.setParams(params);
        msg.setSentDate(new Date());
        msg.setFrom(etenderMailConfigration.fromEmail);

        return Constants.client.sendEmail(msg, true);
    }

    @RequestMapping(value = "/quote/{projectID}", method = RequestMethod.GET)
    @ApiOperation("总包发送询价邮件 1 针对被动注册的用户")
    public void quote(@PathVariable String projectID , HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The user lookup and password decryption happen before the try block, so failures there
        // leave the method instead of being logged. Only the token comparison, the map insert and
        // the redirect are covered by the catch.
        Object sendEmail = request.getParameter("sendEmail");
        String mail = sendEmail.toString();
        User sendUser = userService.loadByEmail4Gardevik(mail);
        String pwd = new DES().strDec(sendUser.getPassword(), "<des-key-1>", "<des-key-2>", "<des-key-3>");
        try {
            // A missing or different token parameter gets 403 and nothing is stored. Because
            // Objects.equal treats two nulls as equal, a user without a token passes when the
            // parameter is absent.
            if (!Objects.equal(sendUser.getToken(), request.getParameter("token"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String uuid = UUID.randomUUID().toString();
            // The decrypted password is kept in the map so tbqWebLogin can re-authenticate with
            // it. The projectID travels along and is returned to the client after login.
            tbqLoginMap.put(uuid, new SecurityService.LoginVM(mail, pwd, projectID, SecurityService.LoginVM.LoginType.ETENDER));
            
            String base = inquiryConfigration.getEtender_base();
            String c = base + "/login/" + uuid + "/quoted";
            
            logger.info("redirect  quoted client to {}", c);
            
            response.sendRedirect(c);
        } catch (Exception ex) {
            logger.error("Login:", ex);
        }
    }
    @RequestMapping(value = "/autoLoginQuote/{projectID}", method = RequestMethod.GET)
    @ApiOperation("总包发送询价邮件 2 针对主动注册的用户")
    public void autoLoginQuote(@PathVariable String projectID , HttpServletRequest request, HttpServletResponse response){
    	// Follows the same steps as quote, including the token check, map entry and /quoted
    	// redirect. Unlike quote it declares no checked exceptions, so failures before the try
    	// leave the method as unchecked exceptions.
    	Object sendEmail = request.getParameter("sendEmail");
    	String mail = sendEmail.toString();
        User sendUser = userService.loadByEmail4Gardevik(mail);
        String pwd = new DES().strDec(sendUser.getPassword(), "<des-key-1>", "<des-key-2>", "<des-key-3>");
        try {
            if (!Objects.equal(sendUser.getToken(), request.getParameter("token"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String uuid = UUID.randomUUID().toString();
            tbqLoginMap.put(uuid,new SecurityService.LoginVM(mail,pwd,projectID,SecurityService.LoginVM.LoginType.ETENDER));
            String base = inquiryConfigration.getEtender_base();
            String c = base + "/login/"+uuid+"/quoted";
            logger.info("redirect  quoted client to {}",c);
            response.sendRedirect(c);
        } catch (Exception ex) {
            logger.error("Login:", ex);
        }
    }

    @RequestMapping(value = "/autoLoginCloud/{projectID}", method = RequestMethod.GET)
    @ApiOperation("总包发送询价邮件 3 针对广联云的用户")
    public void autoLoginCloud(@PathVariable String projectID , HttpServletRequest request, HttpServletResponse response){
    	// Follows the same steps and redirect target as autoLoginQuote for a different kind of
    	// recipient.
    	Object sendEmail = request.getParameter("sendEmail");
    	String mail = sendEmail.toString();
        User sendUser = userService.loadByEmail4Gardevik(mail);
        String pwd = new DES().strDec(sendUser.getPassword(), "<des-key-1>", "<des-key-2>", "<des-key-3>");
    
    	try {
            if (!Objects.equal(sendUser.getToken(), request.getParameter("token"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String uuid = UUID.randomUUID().toString();
            tbqLoginMap.put(uuid,new SecurityService.LoginVM(mail,pwd,projectID,SecurityService.LoginVM.LoginType.ETENDER));
            String base = inquiryConfigration.getEtender_base();
            String c = base + "/login/"+uuid+"/quoted";
            logger.info("redirect  quoted client to {}",c);
            response.sendRedirect(c);
        } catch (Exception ex) {
            logger.error("Login:", ex);
        }
        
    }
    
    @RequestMapping(value = "/judgeCompleteInfo", method = RequestMethod.GET)
    @ApiOperation("前端没用到")
    public void judgeCompleteInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reports on the session's currentUser and writes the JSON straight to the response.
        // Integrity is true when at least one of company, telephone or name is empty, and in that
        // case the user object is included. It is false when all three are present. With no user
        // in the session, neither Integrity nor a msg other than the empty string is written.
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("currentUser");
        JSONObject jo = new JSONObject();
        int isPost = 0;
        String msg = "";
        try {
            if(user != null) {
                if(StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName())) {
                    jo.put("Integrity", true);
                    jo.put("user",user);
                } else {
                    jo.put("Integrity", false);
                }
                msg = "success";

            }
        } catch (Exception e) {
            msg=e.getMessage();
            isPost=-1;
            e.printStackTrace();
        }
        jo.put("isPost", isPost);
        jo.put("msg", msg);
        response.setCharacterEncoding("utf-8");
        PrintWriter printWriter = response.getWriter();
        printWriter.write(jo.toJSONString());
        printWriter.flush();
        printWriter.close();
    }
    
    @RequestMapping(value = "/autoLoginEvaluation/{projectID}", method = RequestMethod.GET)
    @ApiOperation("分包提交工程后--发送给总包提醒邮件链接")
    public void autoLoginEvaluation(@PathVariable String projectID , HttpServletRequest request, HttpServletResponse response){
    	// Same token check and map entry as the quote handlers, but the redirect goes to
    	// /login/<uuid>/evaluation instead of /quoted.
    	Object sendEmail = request.getParameter("sendEmail");
    	String mail = sendEmail.toString();
        User sendUser = userService.loadByEmail4Gardevik(mail);
        String pwd = new DES().strDec(sendUser.getPassword(), "<des-key-1>", "<des-key-2>", "<des-key-3>");
    
    	try {
            if (!Objects.equal(sendUser.getToken(), request.getParameter("token"))) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String uuid = UUID.randomUUID().toString();
            tbqLoginMap.put(uuid,new SecurityService.LoginVM(mail,pwd,projectID,SecurityService.LoginVM.LoginType.ETENDER));
            String base = inquiryConfigration.getEtender_base();
            String c = base + "/login/"+uuid+"/evaluation";
            logger.info("redirect  quoted client to {}",c);
            response.sendRedirect(c);
        } catch (Exception ex) {
            logger.error("Login:", ex);
        }
    }
    
    @Timed
    @RequestMapping(value = "/quotedLogin", method = RequestMethod.GET)
    @ApiOperation("邮件跳转后登陆评标")
    public ResponseEntity<JSONObject> tbqWebLogin(
            HttpServletRequest request,
            HttpServletResponse response

    ) throws IOException {
    	// The region is looked up before the try block and is used below only to decide the
    	// agreeGDPR value.
    	String cityName = ipAddressService.getSubdivision(request);
        try {
            // A request over plain http is only logged; processing continues.
            if("http".equals(request.getScheme())) {
                logger.error("Client send auth info via http");
            }
            boolean isLogin = true;
            String msg = "";
            String uuid = request.getParameter("uuid");
            // remove rather than get makes the UUID single-use: a second request with the same
            // value finds null and gets 400.
            SecurityService.LoginVM loginVM = tbqLoginMap.remove(uuid);

            if (loginVM == null) {
                return ResponseEntity.badRequest().body(null);
            }

            String email = loginVM.userName;
            String pwd = loginVM.password;
            User user  = new User(email,pwd);

            int ret = 22;
            boolean isPerfect = false;

            JSONObject jo = new JSONObject();
            jo.put("email", email);
            try {
                // webLogin returns 0 on success or an error code, and it also writes fields into
                // jo, such as agreeGDPR, and into user, which the later steps read. If it throws,
                // ret becomes -1, which falls through to the final "service is busy" branch.
                ret = userService.webLogin(user,jo);//认证登录逻辑
                if(ret==0) {

                    // isPerfect is true only when company, telephone and name are all non-empty
                    // after webLogin has filled them. This is the opposite sense of
                    // judgeCompleteInfo's Integrity flag.
                    if(!StringUtil.isNull(user.getCompany()) && !StringUtil.isNull(user.getTelephone()) && !StringUtil.isNull(user.getName())){
                        isPerfect = true;
                    }else{
                        isPerfect = false;
                    }
                    jo.put("UID", user.getUserid());
                    jo.put("isPerfect", isPerfect);
                }

            } catch (Exception e) {
                logger.error("Grant:", e);
                ret = -1;
            }

            if (ret == 0) {
                // The Spring principal is the serialized LoginVM string rather than the bare
                // email, so the authentication manager receives the login type along with the
                // credentials. An AuthenticationException here is turned into 400 by the outer
                // catch.
                String loginVmStr = SecurityService.LoginVM.createLoginVM(email,pwd, SecurityService.LoginVM.LoginType.ETENDER);
                UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(loginVmStr, pwd);

                Authentication authentication = this.authenticationManager.authenticate(authenticationToken);
                SecurityContextHolder.getContext().setAuthentication(authentication);
                // The JWT goes back to the client in the Authorization header as "Bearer <jwt>",
                // not in the body.
                String jwt = tokenProvider.createToken(authentication, false);
                response.addHeader("Authorization", "Bearer " + jwt);
                logger.info("Tracking User={} login...", email);
            } else if (ret == 11101) {
                msg = "The username or password invalid.";
                isLogin = false;
            } else if (ret == 11103) {
                msg = "The identitiy not verified.";
                isLogin = false;
            } else if (ret == 11202) {
                msg = "The oauth unauthorized grant type.";
                isLogin = false;
            } else if (ret == 11402) {
                msg = "app key or secret invalid.";
                isLogin = false;
            } else if (ret == 11001) {
                msg = "The server error.";
                isLogin = false;
            } else if (ret == 10002) {
                msg = "invalid parameters.";
                isLogin = false;
            } else if (ret == 3) {
                // For ret 3 the message embeds a link to sendValidateEmail with the user's email,
                // so the client can ask for a new activation mail.
                msg = "Inactive account. <a href='" + inquiryConfigration.getEtender_base() + "/server/api/validate" +
                        "/sendValidateEmail?email=" + user.getEmail() +
                        "' target='_blank'><u>Click here</u> to activate</a>.";
                isLogin = false;
            } else {
                msg = "The user center service is busy now. Please try again later.";
                isLogin = false;
            }
            // The value from webLogin is kept only when the region is exactly "United Kingdom" and
            // the value reads "false". Otherwise it is forced to true. Example: with a cityName of
            // "France", agreeGDPR becomes true whatever webLogin put.
            if(cityName != null &&  jo.get("agreeGDPR").toString().equals("false") && Objects.equal(cityName,"United Kingdom")){
            	jo.put("agreeGDPR", jo.get("agreeGDPR"));
            }else{
            	jo.put("agreeGDPR", true);
            }
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);
            // The response carries an MD5 of the password, made by StringUtil.md5Enc, and the
            // projectid stored with the map entry, whether or not the login succeeded.
            jo.put("pwd",StringUtil.md5Enc(pwd));
            jo.put("projectid",loginVM.projectid);
            return ResponseEntity.ok().body(jo);
        } catch (AuthenticationException e) {
            return ResponseEntity.badRequest().body(null);
        }
    }

}

/*
 * Exposes the authentication endpoints under /server/api/auth: two credential logins, a logout, a
 * captcha image download and an exchange of an emailed token for a JWT. Each login first asks
 * UserService to check the email and password and get back a numeric result code, and non-zero
 * codes are turned into messages. Only on code 0 (and, for webLogin, with both agreements
 * accepted) does it build a LoginVM string, pass it to the AuthenticationManager, store the result
 * in SecurityContextHolder and have TokenProvider sign a JWT. A 200 login response is a JSON
 * object carrying isLogin, msg and a digest of the submitted password, while the JWT travels in
 * the Authorization header. The captcha endpoint caches each fetched captcha in TokenCacheUtil
 * under a random UUID that it returns in a response header.
 */
package com.gardevik.etender.system.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.CaptchaEntity;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.security.jwt.TokenProvider;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.IpAddressService;
import com.gardevik.etender.system.service.UserService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.etender.system.web.rest.util.TokenCacheUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/auth")
@Api(tags = "公共接口")
public class AuthController {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private SecurityService securityService;
    protected Environment env;
    private UserService userService;
    private CloudAuthService cloudAuthService;

    /**
     * Signs the JWTs handed out by both login endpoints and by getJwtTokenByToken.
     */
    private final TokenProvider tokenProvider;

    /**
     * Spring injects this field after construction, not through the constructor, so it must not be
     * used inside the constructor.
     */
    @Autowired
    private AuthenticationManager authenticationManager;
    private InquiryConfigration inquiryConfigration;
    /**
     * Holds captcha entities keyed by the UUID issued in captcha.
     */
    private TokenCacheUtil tokenCacheUtil;

    public AuthController(SecurityService securityService,
                          Environment env,
                          UserService userService,
                          InquiryConfigration inquiryConfigration,
                          CloudAuthService cloudAuthService,
                          TokenProvider tokenProvider, TokenCacheUtil tokenCacheUtil, IpAddressService ipAddressService) {
        this.securityService = securityService;
        this.env = env;
        this.userService = userService;
        this.cloudAuthService = cloudAuthService;
        this.tokenProvider = tokenProvider;
        this.inquiryConfigration = inquiryConfigration;
        this.tokenCacheUtil = tokenCacheUtil;
    }

    /**
     * 功能描述.登出接口
     */
    @Timed
    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    @ApiOperation(value = "登出接口")
    public void logout(HttpServletRequest request,
                           HttpServletResponse response) throws Exception {
        // When the current request has no authentication, nothing runs and the response carries no
        // body.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null) {
            // The service's own logout runs first, then Spring's handler, which by default
            // invalidates the HTTP session and clears the security context.
            securityService.logout();

            new SecurityContextLogoutHandler().logout(request, response, auth);
        }
    }

    /**
     * 用户登录
     */
    @Timed
    @RequestMapping(value = "/grant", method = RequestMethod.GET)
    @ApiOperation(value = "前端没用")
    public ResponseEntity<JSONObject> grant(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {

            // Plain-HTTP requests are only logged; the login still goes ahead.
            if ("http".equals(request.getScheme())) {
                logger.error("Client send auth info via http");
            }
            // isLogin starts true and is set false only in the failure branches, so a code-0
            // result keeps it true.
            boolean isLogin = true;
            String msg = "";

            // Credentials come from request parameters; a missing one arrives as null and is
            // passed on to the service as it is.
            String email = request.getParameter("email");
            String pwd = request.getParameter("pwd");
            User user = new User();
            user.setEmail(email);
            user.setPassword(pwd);

            int ret = 22;
            boolean isPerfect = false;
            JSONObject jo = new JSONObject();
            try {
                // company, telephone, name and userid are read from this same User after the call,
                // so on code 0 the service is expected to have filled them in.
                ret = userService.grant(user);//返回0为当前登录用户信息正确
                if (ret == 0) {
                    // isPerfect is true only when company, telephone and name all pass as non-null
                    // under StringUtil.isNull; a user with a blank telephone, for example, gets
                    // false.
                    if (!StringUtil.isNull(user.getCompany()) && !StringUtil.isNull(user.getTelephone()) && !StringUtil.isNull(user.getName())) {
                        isPerfect = true;//资料是否完善
                    } else {
                        isPerfect = false;
                    }
                    jo.put("UID", user.getUserid());//用户id
                    jo.put("isPerfect", isPerfect);//资料是否完善

                }
            } catch (Exception e) {
                // Any service failure is logged and turned into -1, which no branch below matches,
                // so the client gets the busy message with isLogin false.
                logger.error("Grant:", e);
                ret = -1;
            }

            if (ret == 0) {// 用户认证通过

                // The principal is a LoginVM string combining email, password and the ETENDER
                // login type, unlike the TOKEN type used in getJwtTokenByToken.
                String loginVmStr = SecurityService.LoginVM.createLoginVM(email, pwd, SecurityService.LoginVM.LoginType.ETENDER);
                UsernamePasswordAuthenticationToken authenticationToken =
                    new UsernamePasswordAuthenticationToken(loginVmStr, pwd);

                // An AuthenticationException here escapes the inner try and reaches the outer
                // catch, so the answer is a 400 with an empty body even though UserService
                // returned 0.
                Authentication authentication = this.authenticationManager.authenticate(authenticationToken);
                SecurityContextHolder.getContext().setAuthentication(authentication);
                // The token is signed with false as the second argument and sent as a Bearer value
                // in the Authorization response header, not in the JSON body.
                String jwt = this.tokenProvider.createToken(authentication, false);
                response.addHeader("Authorization", "Bearer " + jwt);

                logger.info("Tracking User={} login...", email);

            } else if (ret == 21) {
                msg = "The user is freeze.";
                isLogin = false;
            } else if (ret == 3) {
                msg = "Inactive account.";
                isLogin = false;
            } else if (ret == 23) {
                msg = "The email is incorrect.";
                isLogin = false;
            } else if (ret == 24) {
                msg = "The password is incorrect.";
                isLogin = false;
            } else {
                msg = "The server is busy now. Please try again later.";
                isLogin = false;
            }

            // These keys are written for every outcome, so a failed login still returns 200 with
            // isLogin false; pwd holds the value StringUtil.md5Enc derives from the submitted
            // password.
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);
            jo.put("pwd", StringUtil.md5Enc(pwd));
            // Runs whether or not the login succeeded, storing inquiryConfigration.others under
            // the key others for the current user.
            securityService.setCurrentUserValueByKey("others", inquiryConfigration.others);
            return ResponseEntity.ok()
                .body(jo);
        } catch (AuthenticationException ae) {
            return ResponseEntity.badRequest()
                .body(null);
        }
    }

    /**
     * 用户登录
     */
    @Timed
    @RequestMapping(value = "/webLogin", method = RequestMethod.GET)
    @ApiOperation(value = "登录")
    public ResponseEntity<JSONObject> webLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {

            if ("http".equals(request.getScheme())) {
                logger.error("Client send auth info via http");
            }
            boolean isLogin = true;
            String msg = "";

            String email = request.getParameter("email");
            String pwd = request.getParameter("pwd");
            User user = new User(email, pwd);

            int ret = 22;
            boolean isPerfect = false;
            JSONObject jo = new JSONObject();
            try {
                // Unlike grant, webLogin also writes into jo, and the agreeGDPR and agreeAgreement
                // flags checked below come from those writes.
                ret = userService.webLogin(user, jo);//返回0为当前登录用户信息正确
                if (ret == 0) {
                    if (!StringUtil.isNull(user.getCompany()) && !StringUtil.isNull(user.getTelephone()) && !StringUtil.isNull(user.getName())) {
                        isPerfect = true;//资料是否完善
                    } else {
                        isPerfect = false;
                    }
                    jo.put("UID", user.getUserid());//用户id
                    jo.put("isPerfect", isPerfect);//资料是否完善
                }
            } catch (Exception e) {
                logger.error("Grant:", e);
                ret = -1;
            }

            if (ret == 0) {// 用户认证通过
                // When either agreement flag's string form is false, both flags are returned as
                // they are and no authentication or JWT is produced, yet isLogin stays true and
                // msg empty; agreeGDPR=false with agreeAgreement=true, for example, gives no
                // Authorization header.
                if (jo.get("agreeGDPR").toString().equals("false") || jo.get("agreeAgreement").toString().equals("false")) {
                    jo.put("agreeGDPR", jo.get("agreeGDPR"));
                    jo.put("agreeAgreement", jo.get("agreeAgreement"));
                } else {
                    // With neither flag false, both are set to boolean true before the same
                    // authenticate-and-sign steps as grant.
                    jo.put("agreeGDPR", true);
                    jo.put("agreeAgreement", true);

                    String loginVmStr = SecurityService.LoginVM.createLoginVM(email, pwd, SecurityService.LoginVM.LoginType.ETENDER);
                    UsernamePasswordAuthenticationToken authenticationToken =
                        new UsernamePasswordAuthenticationToken(loginVmStr, pwd);

                    Authentication authentication = this.authenticationManager.authenticate(authenticationToken);
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    String jwt = this.tokenProvider.createToken(authentication, false);
                    response.addHeader("Authorization", "Bearer " + jwt);

                    logger.info("Tracking User={} login...", email);

                }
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
            } else if (ret == 11100) {
                msg = "Password error too many times. Your account is locked. Please try again later.";
                isLogin = false;
            } else if (ret == 3) {
                msg = "Inactive account. ";
                isLogin = false;
            } else {
                msg = "The user center service is busy now. Please try again later.";
                isLogin = false;
            }

            // Same trailing keys as grant, but this method does not set the others value for the
            // current user.
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);
            jo.put("pwd", StringUtil.md5Enc(pwd));
            return ResponseEntity.ok()
                .body(jo);
        } catch (AuthenticationException ae) {
            return ResponseEntity.badRequest()
                .body(null);
        }
    }

    /**
     * 后端获取注册验证码图片流
     */
    @Timed
    @RequestMapping(value = "/captcha", method = RequestMethod.GET)
    @ApiOperation(value = "获取注册验证码")
    public void captcha(HttpServletRequest request, HttpServletResponse response) {
        CaptchaEntity captchaEntity = cloudAuthService.fetch();
        if (captchaEntity == null) {
            logger.error("captchaEntity is null");
            return;
        }
        UUID uuid = UUID.randomUUID();
        String codeToken = uuid.toString();
        tokenCacheUtil.setToken(codeToken, captchaEntity);
        logger.info(codeToken + "   captchaEntity.getCaptchaKey()={}", captchaEntity.getCaptchaKey());

        OutputStream out = null;
        InputStream is = captchaEntity.getInputStream();
        response.setContentType("image/JPEG");
        response.addHeader("Pragma", codeToken);
        response.addHeader("Cache-Control", "no-cache");
        // The image is copied in 1024-byte chunks until read returns -1; len holds each read's
        // byte count, which can be less than 1024 on the last chunk.
        int len = -1;
        byte[] b = new byte[1024];
        try {
            out = response.getOutputStream();
            while ((len = is.read(b, 0, 1024)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            logger.error("Captcha:", e);

        } finally {
            try {
                // A failure while closing the output stream is ignored.
                out.close();
            } catch (IOException e) {

            }
        }

    }

    /**
     * 功能描述.邮件跳转用到的获取用户token
     */
    @Timed
    @RequestMapping(value = "/getJwtTokenByToken", method = RequestMethod.GET)
    @ApiOperation(value = "邮件跳转用到的获取用户token")
    public ResponseEntity<String> getJwtTokenByToken(@RequestParam(value = "token") String token, @RequestParam(value = "email") String email) {
        try {
            // The emailed token becomes the principal with the TOKEN login type, and the fixed
            // string etender serves as the credential both inside the LoginVM and in the
            // authentication token.
            String loginVmStr = SecurityService.LoginVM.createLoginVM(token, "etender", SecurityService.LoginVM.LoginType.TOKEN);

            UsernamePasswordAuthenticationToken authenticationToken =
                new UsernamePasswordAuthenticationToken(loginVmStr, "etender");

            Authentication authentication = this.authenticationManager.authenticate(authenticationToken);
            SecurityContextHolder.getContext().setAuthentication(authentication);
            // Unlike the login endpoints, the JWT goes back as the response body rather than in a
            // header; an AuthenticationException prints its stack trace and yields 400 with a null
            // body.
            String jwt = this.tokenProvider.createToken(authentication, false);
            return ResponseEntity.ok()
                .body(jwt);
        } catch (AuthenticationException ae) {
            ae.printStackTrace();
            return ResponseEntity.badRequest()
                .body(null);
        }
    }
}

/*
 * Two-step sign-in for TBQ clients. /auth/login takes a Base64-encoded email and password plus an
 * optional c path carrying a project id. It stores them as a TBQ LoginVM in an in-memory map under
 * a random UUID and redirects to the configured base URL's /login/{uuid}/1. tbqWebLogin and
 * getProjectType then look that UUID up. The first runs the user-center login and JWT issue and
 * returns the decrypted project id; the second returns the project's type.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.security.jwt.TokenProvider;
import com.gardevik.etender.service.UserService;
import com.gardevik.etender.service.core.i.ProjectService;
import com.gardevik.etender.service.util.IpAddressService;
import com.gardevik.etender.web.rest.util.Coder;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.gardevik.etender.web.rest.util.WebUtil;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
/**
 * TBQ登录接口
 */
public class AuthTbqController {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected Environment env;
    private UserService userService;
    private ProjectService prjectService;
    private final TokenProvider tokenProvider;
    private final AuthenticationManager authenticationManager;
    private InquiryConfigration inquiryConfigration;
    private IpAddressService ipAddressService;

    /**
     * A Guava cache viewed as a concurrent Map and shared by all three endpoints. Each entry is
     * dropped ten minutes after it was written.
     */
    private Map<String,SecurityService.LoginVM> tbqLoginMap = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).<String,SecurityService.LoginVM>build().asMap();    //存放TBQ登录用户信息的缓存

    public AuthTbqController(Environment env, UserService userService,InquiryConfigration inquiryConfigration,ProjectService prjectService, TokenProvider tokenProvider, AuthenticationManager authenticationManager, IpAddressService ipAddressService) {
        this.env = env;
        this.userService = userService;
        this.prjectService = prjectService;
        this.tokenProvider = tokenProvider;
        this.authenticationManager = authenticationManager;
        this.inquiryConfigration=inquiryConfigration;
        this.ipAddressService=ipAddressService;
    }

    @Timed
    @RequestMapping(value="/auth/login")
    public void login(HttpServletRequest request,  HttpServletResponse response) throws Exception{
        logger.info("Login/dist/auth/login");
        String e = request.getParameter("e");
        String p = request.getParameter("p");
        String c = request.getParameter("c");
        // If e or p is missing, the handler returns without a redirect or any body.
        if(StringUtil.isNull(e) || StringUtil.isNull(p)) {
            return;
        }
        boolean valid = true;
        if (valid) {
            String pwd = Coder.decodeBase64(p);
            String mail = Coder.decodeBase64(e);

            // A null from Coder.decodeBase64 for either value sends the client to the server URL
            // instead of continuing.
            if( pwd==null || mail==null ){
                logger.error("user account is not correct:mail={},redirect to homepage",mail);
                response.sendRedirect(UrlBuilder.buildServerUrl(request));
                return;
            }

            try{
                //存放TBQ登录信息
                if(c!=null){
                    // Only the first "project/inquire/" prefix is removed. For example, c
                    // "project/inquire/abc" gives "abc", which is stored still encrypted; the
                    // later endpoints pass it through WebUtil.decrypt.
                    String projectid = c.replaceFirst("project/inquire/","");
                    String uuid = UUID.randomUUID().toString();
                    tbqLoginMap.put(uuid,new SecurityService.LoginVM(mail,pwd,projectid, SecurityService.LoginVM.LoginType.TBQ));
                    String base = inquiryConfigration.getEtender_base();
                    // For example, with base "<base>" the client is sent to
                    // "<base>/login/<uuid>/1", where uuid is the key just stored.
                    c = base+"/login/"+uuid+"/1";
                    logger.info("redirect  TBQ client to {}",c);
                    response.sendRedirect(c);
                }

            }catch(Exception ex){
                // Any failure while storing or redirecting is only logged, so the client receives
                // no redirect.
                logger.error("Login:",ex);
            }
        }
    }

    /**
     * login by web page
     */
    @Timed
    @RequestMapping(value="/server/api/auth/tbq/webLogin")
    public ResponseEntity<JSONObject> tbqWebLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String cityName=ipAddressService.getSubdivision(request);
        try {
            if ("http".equals(request.getScheme())) {
                logger.error("Client send auth info via http");
            }


            boolean isLogin = true;
            String msg = "";

            String uuid =request.getParameter("uuid");
            // An unknown or expired uuid gets 400 with a null body. The lookup does not remove the
            // entry, so the same uuid keeps working until it expires.
            SecurityService.LoginVM loginVM = tbqLoginMap.get(uuid);
            if ( loginVM==null ) {
                return ResponseEntity.badRequest().body(null);
            }
            String email = loginVM.userName;
            String pwd = loginVM.password;

            User user = new User(email,pwd);
            int ret = 22;
            boolean isPerfect = false;
            JSONObject jo = new JSONObject();
            jo.put("email", email);


            try {
                ret = userService.webLogin(user,jo);
                if(ret==0){
                    if(StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName()) ){
                        isPerfect=false;
                    }else{
                        isPerfect=true;
                    }
                    jo.put("UID", user.getUserid());
                    jo.put("isPerfect",isPerfect);
                }
            } catch (Exception e) {
                logger.error("Grant:",e);
                ret=-1;
            }

            // Unlike AuthController.webLogin, the agreement flags do not gate this step; a JWT is
            // issued whenever ret is 0.
            if (ret == 0) {
                String loginVmStr=SecurityService.LoginVM.createLoginVM(email, pwd,SecurityService.LoginVM.LoginType.ETENDER);
                // Create authentication token
                UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(loginVmStr, pwd);
                // Check authentication
                Authentication authentication = authenticationManager.authenticate(authenticationToken);
                SecurityContextHolder.getContext().setAuthentication(authentication);

                // Create token with JWT
                String jwt = tokenProvider.createToken(authentication, false);
                response.addHeader("Authorization", "Bearer " + jwt);
                logger.info("Tracking User={} login...",email);
            }else if (ret == 11101) {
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
                // For an inactive account, the message carries an HTML link to the
                // activation-email endpoint, built from the configured base URL and the user's
                // email.
                msg = "Inactive account. <a href='"+inquiryConfigration.getEtender_base()+"/server/api/validate"+
                    "/sendValidateEmail?email="+user.getEmail()+"' target='_blank'><u>Click here</u> to activate</a>.";
                isLogin = false;
            } else {
                msg = "The user center service is busy now. Please try again later.";
                isLogin = false;
            }

            // agreeGDPR stays false only when webLogin reported false and the IP subdivision is
            // exactly "United Kingdom"; otherwise it is forced to true. Example: false reported
            // from any other region yields true.
            if(jo.get("agreeGDPR").toString().equals("false") && Objects.equal(cityName,"United Kingdom")){
                jo.put("agreeGDPR",jo.get("agreeGDPR"));
            }else{
                jo.put("agreeGDPR",true);
            }
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);

            jo.put("pwd", StringUtil.md5Enc(pwd));
            // The project id stored at /auth/login is decrypted before it is returned to the
            // client.
            jo.put("projectid",WebUtil.decrypt(loginVM.projectid));

            return ResponseEntity.ok().body(jo);
        } catch (AuthenticationException exception) {
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 根据uuid对应的项目id，获取项目类型
     */
    @Timed
    @GetMapping(value = "/server/api/auth/tbq/getProjectType")
    @ResponseBody
    public ResponseEntity<Object> getProjectType(HttpServletRequest request) {
        String uuid =request.getParameter("uuid");

        SecurityService.LoginVM loginVM = tbqLoginMap.get(uuid);

        // The decrypted project id must be a decimal integer, since Integer.parseInt throws
        // NumberFormatException otherwise.
        int type = prjectService.getProjectType(Integer.parseInt(WebUtil.decrypt(loginVM.projectid)));
        return ResponseEntity.ok().body(type);
    }

}

package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.security.jwt.TokenProvider;
import com.gardevik.etender.service.CloudAuthService;
import com.gardevik.etender.service.UserService;
import com.gardevik.etender.service.dto.CaptchaEntity;
import com.gardevik.etender.service.util.IpAddressService;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.gardevik.etender.web.rest.util.TokenCacheUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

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
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/auth")
public class AuthController {
	private final Logger logger = LoggerFactory.getLogger(getClass());
    private SecurityService securityService;
    
    protected Environment env;
    private UserService userService;
    private CloudAuthService cloudAuthService;
    private final TokenProvider tokenProvider;
    private final AuthenticationManager authenticationManager;
    private InquiryConfigration inquiryConfigration;
    private TokenCacheUtil tokenCacheUtil;
    private IpAddressService ipAddressService;

    public AuthController(SecurityService securityService,Environment env, UserService userService,InquiryConfigration inquiryConfigration, CloudAuthService cloudAuthService, TokenProvider tokenProvider, AuthenticationManager authenticationManager,TokenCacheUtil tokenCacheUtil, IpAddressService ipAddressService) {
    	this.securityService=securityService;
    	this.env = env;
        this.userService = userService;
        this.cloudAuthService = cloudAuthService;
        this.tokenProvider = tokenProvider;
        this.authenticationManager = authenticationManager;
        this.inquiryConfigration=inquiryConfigration;
        this.tokenCacheUtil=tokenCacheUtil;
        this.ipAddressService=ipAddressService;
    }

    @Timed
    @RequestMapping(value="/logout")
    public void logout(HttpServletRequest request,HttpServletResponse response) throws Exception {
    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	// Logout runs only when an Authentication is present. SecurityContextLogoutHandler then
    	// invalidates the HTTP session and clears the security context.
    	if(auth!=null){
	    	securityService.logout();
	    	new SecurityContextLogoutHandler().logout(request, response, auth);
    	}
    }
    
    @Timed
    @RequestMapping(value="/grant")
    public ResponseEntity<JSONObject> grant(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	 try {	
    		    // A plain-http request is only logged; processing continues.
    		    if("http".equals(request.getScheme())){
        		    logger.error("Client send auth info via http");
    		    }

            boolean isLogin = true;
            String msg = "";
            String email=request.getParameter("email");
        	String pwd=request.getParameter("pwd");
        	User user=new User();
            user.setEmail(email);
            user.setPassword(pwd);
            int ret=22;
            boolean isPerfect=false;
        	JSONObject jo=new JSONObject();
        	try{
        		// The fields read below (company, telephone, name, userid) are whatever grant
        		// leaves on this User object.
        		ret=userService.grant(user);

                if(ret==0){
                    // isPerfect is true only when company, telephone and name are all non-empty
                    // per StringUtil.isNull.
                    if(StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName()) ){
                        isPerfect=false;
                    }else{
                        isPerfect=true;
                    }
                    jo.put("UID", user.getUserid());
                    jo.put("isPerfect",isPerfect);
        		}
        	}catch(Exception e){
        		logger.error("Grant:",e);
           		// Any exception becomes -1, which no branch below matches, so it falls through to
           		// the "server busy" message.
           		ret=-1;
        	}

            // 0 means success. 21, 3, 23 and 24 each get their own message, and every other code
            // gets the busy message. Example: grant throws, so ret is -1, and the response has
            // isLogin false and the busy message.
            if (ret == 0) {
            		// The principal is the LoginVM string with the raw password as credentials. If
            		// authenticate throws an AuthenticationException, the outer catch returns 400
            		// with a null body.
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
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);

        	// The MD5 of the submitted password is added for every outcome, success or failure.
        	jo.put("pwd", StringUtil.md5Enc(pwd));
        	// The "others" value is stored for the current user whatever the login result.
        	securityService.setCurrentUserValueByKey("others",inquiryConfigration.others);

            return ResponseEntity.ok().body(jo);
        } catch (AuthenticationException exception) {
            return ResponseEntity.badRequest().body(null);
        }
    }

    @Timed
    @RequestMapping(value="/webLogin")
    public ResponseEntity<JSONObject> webLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ipAddressService.getSubdivision(request);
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
                // Besides the result code, webLogin fills jo. The success branch below reads
                // agreeGDPR and agreeAgreement from it, so both keys must be present whenever 0 is
                // returned.
                ret = userService.webLogin(user, jo);
                if (ret == 0) {
                    if (StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName())) {
                        isPerfect = false;
                    } else {
                        isPerfect = true;
                    }
                    jo.put("UID", user.getUserid());
                    jo.put("isPerfect", isPerfect);
                }
            } catch (Exception e) {
                logger.error("Grant:", e);
                ret = -1;
            }

            if (ret == 0) {
                    // If either agreement flag stringifies to "false", the values are written back
                    // unchanged and no authentication or JWT is created, yet isLogin stays true
                    // with an empty message. Only when neither is "false" are both set to true and
                    // the session authenticated.
                    if(jo.get("agreeGDPR").toString().equals("false") || jo.get("agreeAgreement").toString().equals("false")){
                    jo.put("agreeGDPR", jo.get("agreeGDPR"));
                    jo.put("agreeAgreement",jo.get("agreeAgreement"));
                }else{
                    jo.put("agreeGDPR",true);
                jo.put("agreeAgreement",true);
                String loginVmStr = SecurityService.LoginVM.createLoginVM(email, pwd, SecurityService.LoginVM.LoginType.ETENDER);
                // Create authentication token
                UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(loginVmStr, pwd);
                // Check authentication
                Authentication authentication = authenticationManager.authenticate(authenticationToken);
                SecurityContextHolder.getContext().setAuthentication(authentication);

                // Create token with JWT
                String jwt = tokenProvider.createToken(authentication, false);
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
            jo.put("isLogin", isLogin);
            jo.put("msg", msg);
            jo.put("pwd", StringUtil.md5Enc(pwd));


            return ResponseEntity.ok().body(jo);
        } catch (AuthenticationException exception) {
            return ResponseEntity.badRequest().body(null);
        }
    }

	
	@Timed
	@RequestMapping(value="/captcha")
    public void captcha(HttpServletRequest request,HttpServletResponse response)
    {
        // When no captcha can be fetched, the method returns without writing any body or headers.
        CaptchaEntity captchaEntity = cloudAuthService.fetch();
        if (captchaEntity == null) {
        	logger.error("captchaEntity is null");
            return;
        }
        UUID uuid = UUID.randomUUID();

        String codeToken = uuid.toString();
       
		// The captcha is cached under the token before any bytes are streamed, so the entry exists
		// even if streaming fails.
		tokenCacheUtil.setToken(codeToken, captchaEntity);
        logger.info(codeToken+"   captchaEntity.getCaptchaKey()={}",captchaEntity.getCaptchaKey());
        OutputStream out = null;
        InputStream is = captchaEntity.getInputStream();
        response.setContentType("image/JPEG");
        response.addHeader("Pragma", codeToken);
        response.addHeader("Cache-Control", "no-cache");
        int len = -1;
        byte[] b = new byte[1024];
        try {
            out = response.getOutputStream();
            // The image is copied in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(b, 0, 1024)) != -1) {
                out.write(b, 0, len);
            }
            out.flush();
        }catch (IOException e) {
        	logger.error("Captcha:",e);
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                }
            }
        }
    }
	
	 /**
     * 根据邮箱生成JWT认证Token
     * @param name token
     * @param email email
     * @return String
     */
    @Timed
    @RequestMapping(value="/getJwtTokenByToken")
    public ResponseEntity<String > getJwtTokenByToken(@RequestParam(value="token") String name,
                                         @RequestParam(value="email") String email) {
        try{
            // The token parameter becomes the principal of a TOKEN-type LoginVM, and a fixed
            // string serves as the credential for both the LoginVM and the authentication token.
            String loginVmStr=SecurityService.LoginVM.createLoginVM(name, "etender",SecurityService.LoginVM.LoginType.TOKEN);

            UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(loginVmStr, "etender");
            // Check authentication
            Authentication authentication = authenticationManager.authenticate(authenticationToken);
            SecurityContextHolder.getContext().setAuthentication(authentication);
            // Unlike the login handlers, the JWT is returned as the response body, not in an
            // Authorization header.
            return ResponseEntity.ok().body(tokenProvider.createToken(authentication, false));
        }catch(AuthenticationException e){
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }
    
    
 }

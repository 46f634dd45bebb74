/*
 * Handles user accounts under /server/api/user: registration, the registered-name check, privacy
 * status, editing personal details, login checks and lookup by id. Registration runs in stages,
 * each able to stop it. First the captcha is checked against a key fetched from the token cache.
 * Then the user is invited on the cloud account service through registerOnGardevikCloud, then
 * stored locally with the returned cloud id, then logged in so the privacy status can be set. Most
 * endpoints return a JSON object with a boolean flag and a "msg" text, and turn an unexpected
 * exception into a 400 with a null body. The logged-in user comes from SecurityService, and
 * modifyPersonalInfo writes the changed user back into that service's cache.
 */
package com.gardevik.etender.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.security.SecurityService;
import com.gardevik.etender.service.CloudAuthService;
import com.gardevik.etender.service.UserService;
import com.gardevik.etender.service.dto.InviteUserDomain;
import com.gardevik.etender.service.dto.InvitedUser;
import com.gardevik.etender.service.util.LoginUtil;
import com.gardevik.etender.web.rest.util.StringUtil;
import com.gardevik.etender.web.rest.util.TokenCacheUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server/api/user")
public class UserController {
    /**
     * Logger named after the runtime class; used for info, debug and error tracing only.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private SecurityService securityService;
    private UserService userService;
    private CloudAuthService cloudAuthService;
    private LoginUtil loginUtil;

    /**
     * Supplies defaultEmail and defaultPassword, the credentials used to obtain the access token
     * for cloud invitations.
     */
    private EtenderMailConfigration etednerMailConfigration;

    /**
     * Maps the client's codeToken parameter to the captcha key the verification code is checked
     * against.
     */
    private TokenCacheUtil tokenCacheUtil;

    /**
     * Supplies the e-tender base URL, used as the invitation return address and in the
     * verification link.
     */
    private InquiryConfigration inquiryConfigration;

    /**
     * All collaborators arrive through this constructor and are kept for the controller's
     * lifetime.
     */
    public UserController(SecurityService securityService, UserService userService, CloudAuthService cloudAuthService, InquiryConfigration inquiryConfigration, LoginUtil loginUtil, EtenderMailConfigration etednerMailConfigration, TokenCacheUtil tokenCacheUtil) {
        this.securityService = securityService;
        this.userService = userService;
        this.cloudAuthService = cloudAuthService;
        this.loginUtil = loginUtil;
        this.etednerMailConfigration = etednerMailConfigration;
        this.tokenCacheUtil = tokenCacheUtil;
        this.inquiryConfigration = inquiryConfigration;
    }

    @Timed
    @RequestMapping(value = "/updatePrivacyStatus", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> updatePrivacyStatus(HttpServletRequest request) throws IOException {
        // The service fills the empty object it is given, and that object is returned as the body.
        // A missing "email" parameter is passed on as null.
        try{
            JSONObject jo = new JSONObject();
            userService.updatePrivacyStatus(request.getParameter("email"), jo );
            return  ResponseEntity.ok().body(jo);
        }catch (Exception e){
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 校验用户名是否已注册 (email will be the username)
     *
     * @param request
     * @param response
     * @return
     */
    @Timed
    @RequestMapping(value = "/check-name", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> checkUserName(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Whatever string cloudAuthService.check returns for the email is passed back unchanged
        // under "msg", so its meaning is defined by that service.
        try{
            JSONObject jo = new JSONObject();

            String email = request.getParameter("email");

            String result = cloudAuthService.check(email);
            jo.put("msg", result);

            return ResponseEntity.ok().body(jo);
        }catch (Exception e){
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * register: Gardevik Cloud and add a new user to E-tender(e-inquiry)
     *
     * @param request
     * @param response
     * @return
     */
    @Timed
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> register(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Order matters here: the captcha is checked before any cloud call, and the local record
        // is created only once the cloud returns a user id.
        try{

            // Starts true and is cleared only by failure branches. The three early cloud-failure
            // returns set their own "isRegister" false instead.
            boolean isRegister = true;
            JSONObject jo = new JSONObject();
            String msg = "";
            String email = request.getParameter("email");
            String password = request.getParameter("password");
            String name = request.getParameter("name");
            String phone = request.getParameter("phone");
            String company = request.getParameter("company");
            String address = request.getParameter("address");
            String website = request.getParameter("website");
            String captcha = request.getParameter("captcha");
            String country = request.getParameter("country");
            // The client sends a codeToken rather than the captcha key itself. The key is looked
            // up in the cache and then compared with the typed captcha.
            String captchaKey = tokenCacheUtil.getToken(request.getParameter("codeToken"));
            log.info("captchaEntity.getCaptchaKey()={}", captchaKey);
            // The same base URL is sent to the cloud invite as its return address and stored with
            // the local registration.
            String returnTo = inquiryConfigration.getEtender_base();

            // check verification code
            boolean result = cloudAuthService.check(captchaKey, captcha);
            if (result) {

                // e-tender(e-Inquiry) user require to register to cloud first
                String cloudResult = registerOnGardevikCloud(name, email, password, returnTo);
                // An empty string means the invite call was valid but listed no invited user.
                if ("".equals(cloudResult)) {
                    jo.put("isRegister", false);
                    jo.put("msg", "GardevikCloud register failed ");
                    return  ResponseEntity.ok().body(jo);
                }
                // Failures come back as "error" plus the cloud's ret value. substring(5) strips
                // those five letters, so "errorbusy" would show "busy" to the user.
                if (cloudResult.startsWith("error")) {
                    jo.put("isRegister", false);
                    jo.put("msg", cloudResult.substring(5));
                    return  ResponseEntity.ok().body(jo);
                }
                // "exists" means the cloud already had an account for this email, so no local
                // record is created.
                if (cloudResult.startsWith("exists")) {
                    jo.put("isRegister", false);
                    jo.put("msg", "The email has been registered.");
                    return  ResponseEntity.ok().body(jo);
                }

                // At this point cloudResult holds the id the cloud assigned to the invited user,
                // and it is stored with the local user.
                int ret = userService.register(email, password, name, phone, company, address, website, captcha, captchaKey, returnTo, country, cloudResult);

                // Result codes: 0 success, 1 already registered, 2 invalid email, 3 registered but
                // not yet verified, anything else a generic busy message.
                if (ret == 0) {
                    log.info("广联云邀请注册成功...");
                    // Logs in with the new credentials. The privacy status is updated only when
                    // the login reply's "code" is "0". A failed login does not change the success
                    // message.
                    String loginInfo = loginUtil.webLogin(email, password);
                    JSONObject joCode = JSON.parseObject(loginInfo);
                    String code = joCode.getString("code");
                    if ("0".equals(code)) {
                        log.info("广联云邀请注册用户登录成功...");
                        JSONObject upJson = new JSONObject();
                        userService.updatePrivacyStatus(email, upJson);
                    }

                    msg = email + " registration is successful";
                } else if (ret == 1) {
                    msg = "This email is already registered:" + email;
                    isRegister = false;
                } else if (ret == 2)  {
                    msg = "This email is invalid:" + email;
                    isRegister = false;
                } else if (ret == 3)  {
                    // For an unverified account the message carries an HTML link to the
                    // resend-validation endpoint, built from the base URL with the email as a
                    // query parameter.
                    msg = "Your email is already registered, <a href='"+inquiryConfigration.getEtender_base()+"/server/api/validate"+"/sendValidateEmail?email=" + email + "' "+
                        "target='_blank'>Verify</a> your email:" + email;
                    isRegister = false;
                } else {
                    msg = "The server is busy now. Please try again later.";
                    isRegister = false;
                }
                // Set whenever the captcha passed, even if a later registration step failed, so
                // the client can tell a captcha failure from other failures.
                jo.put("verification", true);
            } else {
                msg = "The verification code is incorrect.";
                log.error(msg);
                isRegister = false;
                jo.put("verification", false);
            }

            // Reached only by paths that did not return early, and records the final outcome of
            // the result-code or captcha branch.
            jo.put("isRegister", isRegister);
            jo.put("msg", msg);

            return  ResponseEntity.ok().body(jo);
        }catch (Exception e){
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Obtains an access token with the default account from the mail settings, then invites
     * exactly one user (email as identity, password, name as nickname) with notification mail
     * turned off. Returns the cloud user id, "exists" for an account that was already there, ""
     * when no user is listed, or "error" followed by the ret value.
     */
    public String registerOnGardevikCloud(String name, String email, String password, String returnTo) {

        String access_token = "";
        String access_token_json = loginUtil.getAccessTokenInfo(etednerMailConfigration.defaultEmail, etednerMailConfigration.defaultPassword);

        // If no token JSON comes back, access_token stays empty and the invite is still sent with
        // it. The outcome is then whatever the invite call reports.
        if (!StringUtil.isNull(access_token_json)) {
            JSONObject atj = JSON.parseObject(access_token_json);
            access_token = atj.getString("access_token");
        } else {
            log.info("SendSubProject:", "Can not get access token.");
        }
        InviteUserDomain inviteUserDomain = new InviteUserDomain();
        inviteUserDomain.setMessage("Join etender");
        inviteUserDomain.setReturnTo(returnTo);

        List<InvitedUser> invitedUserList = new ArrayList<>();
        InvitedUser invitedUser = new InvitedUser();

        invitedUser.setIdentity(email);
        invitedUser.setPassword(password);
        invitedUser.setNickname(name);

        invitedUserList.add(invitedUser);

        inviteUserDomain.setInvitedUserList(invitedUserList);
        // The cloud sends no invitation mail, because registration continues directly in this
        // request.
        inviteUserDomain.setSendNotifyEmail(false);

        String res = cloudAuthService.invite(inviteUserDomain, access_token);
        log.info("Invite user:", res);

        // The reply is expected to hold a "ret" field; only "valid", compared without regard to
        // case, counts as success.
        JSONObject jo = JSON.parseObject(res);
        if (jo.getString("ret").equalsIgnoreCase("valid")) {
            JSONArray ja = jo.getJSONArray("inviteUser");
            // Only the first entry is read, matching the single user placed in the invite list.
            if (ja.size() > 0) {
                String isNewUser = ja.getJSONObject(0).getString("newUser");
                // newUser "false" marks an account that already existed on the cloud.
                if (isNewUser.equals("false")) return "exists";

                return ja.getJSONObject(0).getString("id");
            } else {
                return "";
            }
        } else {
            log.debug("广联云注册失败，原因：" + jo.getString("ret"));
            return "error" + jo.getString("ret");
        }
    }

    /**
     * supplement user personal information
     *
     * @param request
     * @param response
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/supplyPersonalInfo", method = RequestMethod.POST)
    public void supplyPersonalInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Writes its JSON straight to the response rather than returning a ResponseEntity.
        // Failures are reported through isSupply/msg instead of a 400 status.
        boolean isSupply = true;
        String msg = "";
        User user = securityService.getCurrentUser();

        if (user != null) {
            String name = request.getParameter("name");
            String phone = request.getParameter("phone");
            String company = request.getParameter("company");
            String address = request.getParameter("address");
            String website = request.getParameter("website");
            String telephone = request.getParameter("telephone");
            String fax = request.getParameter("fax");
            try {
                // A fresh User carries only the user id and the submitted fields. Missing
                // parameters are passed on as null, with no fallback to current values.
                User userInfo = new User();
                userInfo.setUserid(user.getUserid());
                userInfo.setName(name);
                // The "phone" parameter goes to telephone and the separate "telephone" parameter
                // goes to tel.
                userInfo.setTelephone(phone);
                userInfo.setCompany(company);
                userInfo.setAddress(address);
                userInfo.setWebsite(website);
                userInfo.setTel(telephone);
                userInfo.setFax(fax);

                int ret = userService.updateUserInfo(userInfo);

                // Only -9 counts as failure. Any other result copies the same values onto the user
                // object returned by getCurrentUser.
                if (ret == -9) {
                    isSupply = false;
                    msg = "Operation failed. Please try again later.";
                } else {
                    user.setName(name);
                    user.setTelephone(phone);
                    user.setCompany(company);
                    user.setAddress(address);
                    user.setWebsite(website);
                    user.setTel(telephone);
                    user.setFax(fax);
                }
            } catch (Exception e) {
                log.error("SupplyPersonalInfo:", e);
                isSupply = false;
                msg = "Operation failed. Please try again later.";
            }
        } else {
            isSupply = false;
            msg = "Login status expired, please login again.";
        }

        JSONObject jo = new JSONObject();
        jo.put("isSupply", isSupply);
        jo.put("msg", msg);

        // Set before getWriter, because the servlet API fixes the writer's encoding once the
        // writer has been obtained.
        response.setCharacterEncoding("utf-8");
        PrintWriter printWriter = response.getWriter();
        printWriter.write(jo.toJSONString());
        printWriter.flush();
        printWriter.close();
    }

    /**
     * modify User personal info (password, name, telephone number, company, address, website, tel (telephone number), fax)
     *
     * @param request
     * @return
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/modifyPersonalInfo", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> modifyPersonalInfo(HttpServletRequest request) throws IOException {
        try{
            boolean isModify = true;
            String msg = "";

            User user = securityService.getCurrentUser();

            if (user != null) {
                String origPsw = request.getParameter("origPass");
                String newPsw = request.getParameter("inputPass");
                // User info (editable); empty values fall back to the current user's
                String name = request.getParameter("name");
                // Each of these fields keeps the current user's value when the parameter is null
                // or empty, so a partial form leaves the other fields unchanged.
                if (name == null || name.isEmpty()) name = user.getName();

                String telephone = request.getParameter("telephone");
                if (telephone == null || telephone.isEmpty()) telephone = user.getTelephone();

                // Unlike the other fields, company has no fallback and is passed on exactly as
                // received, empty or null included.
                String company = request.getParameter("company");

                String address = request.getParameter("address");
                if (address == null || address.isEmpty()) address = user.getAddress();
                String website = request.getParameter("website");
                if (website == null || website.isEmpty()) website = user.getWebsite();

                String tel = request.getParameter("tel");
                if (tel == null || tel.isEmpty()) tel = user.getTel();

                String fax = request.getParameter("fax");
                if (fax == null || fax.isEmpty()) fax = user.getFax();

                try {
                    // The original and new passwords go in unchecked here. The service result
                    // decides the outcome: -9 failure, 24 wrong original password, anything else
                    // success.
                    int ret = userService.modifyPersonalInfo(user, origPsw, newPsw, name, telephone, company, address, website, tel, fax);

                    if (ret == -9) {
                        isModify = false;
                        msg = "Operation failed. Please try again later.";
                    } else if (ret == 24) {
                        isModify = false;
                        msg = "The password is incorrect.";
                    } else {
                        // On success the user object is stored under "currentUser" in the cache
                        // named after the user's email.
                        securityService.cacheManager.getCache(user.getEmail()).put("currentUser", user);
                    }
                } catch (Exception e) {
                    log.error("ModifyPersonalInfo:", e);
                    isModify = false;
                    msg = "Operation failed. Please try again later.";
                }
            } else {
                isModify = false;
                msg = "Login status expired, please login again.";
            }

            JSONObject jo = new JSONObject();
            jo.put("isModify", isModify);
            jo.put("msg", msg);
            log.info("modifyPersonalInfo success !!!");
            return  ResponseEntity.ok().body(jo);
        }catch (Exception e){
            e.printStackTrace();
            log.info("modifyPersonalInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * @param
     * @return 0：已登录; -1：未登录
     */
    @Timed
    @RequestMapping("/isLogin")
    public ResponseEntity<JSONObject> isLogin() throws Exception {
        JSONObject jo = new JSONObject();
        try{


            // 0 means a current user exists and -1 means none. An exception also yields -1, with a
            // 400 status.
            int isPost = 0;
            User user = securityService.getCurrentUser();

            if (user == null) isPost = -1;
            jo.put("isPost", isPost);
            log.info("/isLogin success !!!");
            return  ResponseEntity.ok().body(jo);
        }catch (Exception e){
            log.info("/isLogin error !!!" + e.getMessage());
            jo.put("isPost", -1);
            return ResponseEntity.badRequest().body(jo);
        }

    }

    /**
     * @param request
     * @return true: user info is perfect; false: user info is not perfect
     */
    @Timed
    @RequestMapping("/isUserInfoPerfect")
    public void isUserInfoPerfect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean isPerfect = true;
        // Reads the user from the HTTP session attribute rather than from SecurityService.
        User user = (User) request.getSession().getAttribute("currentUser");

        // Incomplete when company, telephone or name is empty according to StringUtil.isNull. With
        // no user in the session the result stays true.
        if (user != null && (StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName()))) {
            isPerfect = false;
        }

        Object autoEmail = request.getSession().getAttribute("autoEmail");
        Object autoProjectId = request.getSession().getAttribute("autoProjectId");

        // When both autoEmail and autoProjectId are in the session the answer is forced to true,
        // whatever the profile check found.
        if (null != autoEmail && null != autoProjectId) {
            isPerfect = true;
        }

        JSONObject jo = new JSONObject();
        jo.put("isPerfect", isPerfect);

        response.setCharacterEncoding("utf-8");
        PrintWriter printWriter = response.getWriter();
        printWriter.write(jo.toJSONString());
        printWriter.flush();
        printWriter.close();
    }

    /**
     * @param
     * @return current user
     */
    @Timed
    @RequestMapping("/getPersonInfo")
    public ResponseEntity<Object> getPersonInfo() throws Exception {
        // Returns whatever getCurrentUser yields, so the body can be null when no user is logged
        // in, still with a 200 status.
        try{
            log.info("/getPersonInfo success !!!");
            return  ResponseEntity.ok().body(securityService.getCurrentUser());
        }catch (Exception e){
            log.info("/getPersonInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }


    }

    /**
     * 根据userId获取user对象
     * @param userId
     * @return the user wrapped under "user"
     */
    @Timed
    @GetMapping("/getUserInfo/{userId}")
    @ResponseBody
    public ResponseEntity<Object> getUserInfo(@PathVariable String userId) {
        User user = null;
        // An exception from the lookup is printed and swallowed, so the reply is still 200, with
        // the "user" entry null.
        try {
            user = userService.loadByID(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jo = new JSONObject();
        jo.put("user", user);
        return  ResponseEntity.ok().body(jo);
    }
}

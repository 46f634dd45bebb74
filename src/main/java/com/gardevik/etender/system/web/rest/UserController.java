/*
 * REST endpoints under /server/api/user for self-registration, login checks and personal-profile
 * upkeep. Registration checks a cached captcha, invites the user to the cloud account service
 * using a token from a default account, records the user locally, then logs in and marks privacy
 * consent. Profile, login and validation endpoints work on the user returned by
 * securityService.getCurrentUser(), while isUserInfoPerfect reads the user from the HTTP session
 * instead. supplyPersonalInfo and isUserInfoPerfect write JSON straight to the servlet response;
 * the other handlers return a ResponseEntity, and several of them turn any exception into a 400
 * with a null body.
 */
package com.gardevik.etender.system.web.rest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.annotation.Timed;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.dto.InviteUserDomain;
import com.gardevik.etender.dto.InvitedUser;
import com.gardevik.etender.system.security.SecurityService;
import com.gardevik.etender.system.service.CloudAuthService;
import com.gardevik.etender.system.service.LoginUtil;
import com.gardevik.etender.system.service.UserService;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.etender.system.web.rest.util.TokenCacheUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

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
import org.springframework.web.util.HtmlUtils;

/**
 * Handlers read form fields straight from HttpServletRequest rather than binding them to objects,
 * so a missing parameter reaches the services as null.
 */
@RestController
@RequestMapping(value = "/server/api/user")
@Api(tags = "用户-用户信息接口")
public class UserController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Collaborators are assigned once, in the constructor. The two configuration objects supply
     * the site base URL (getEtender_base) and the default account credentials used to fetch a
     * cloud access token.
     */
    private SecurityService securityService;
    private UserService userService;
    private CloudAuthService cloudAuthService;
    private LoginUtil loginUtil;
    private EtenderMailConfigration etednerMailConfigration;
    private TokenCacheUtil tokenCacheUtil;
    private InquiryConfigration inquiryConfigration;

    /**
     * The constructor parameter order differs from the field declaration order; each argument is
     * assigned to its field by name, so reordering the fields changes nothing here.
     */
    public UserController(SecurityService securityService,
                          UserService userService,
                          CloudAuthService cloudAuthService,
                          InquiryConfigration inquiryConfigration,
                          LoginUtil loginUtil,
                          EtenderMailConfigration etednerMailConfigration,
                          TokenCacheUtil tokenCacheUtil) {
        this.securityService = securityService;
        this.userService = userService;
        this.cloudAuthService = cloudAuthService;
        this.loginUtil = loginUtil;
        this.etednerMailConfigration = etednerMailConfigration;
        this.tokenCacheUtil = tokenCacheUtil;
        this.inquiryConfigration = inquiryConfigration;
    }

    /**
     * 更新用户隐私协议同意状态
     *
     * @param request
     * @return
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/updatePrivacyStatus", method = RequestMethod.POST)
    @ApiOperation(value = "更新用户隐私协议同意状态息")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "email", value = "用户邮箱")
    })
    public ResponseEntity<JSONObject> updatePrivacyStatus(HttpServletRequest request) throws IOException {
        // The service fills jo in place, and whatever keys it adds are returned with 200. Any
        // exception gives 400 with an empty body, so a client cannot tell failure causes apart.
        try {
            JSONObject jo = new JSONObject();
            userService.updatePrivacyStatus(request.getParameter("email"), jo);
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 检查用户名是否可用或有效
     *
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/check-name", method = RequestMethod.POST)
    @ApiOperation(value = "校验用户名是否有效")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "email", value = "用户邮箱")
    })
    public ResponseEntity<JSONObject> checkUserName(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            JSONObject jo = new JSONObject();
            String email = request.getParameter("email");
            // This one-argument check returns a message string that is passed through unchanged
            // under msg. It is a different overload from the two-argument captcha check used in
            // register.
            String result = cloudAuthService.check(email);
            jo.put("msg", result);
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * 用户注册
     *
     * @param request
     * @return
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/register", method = RequestMethod.POST)
    @ApiOperation(value = "注册")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "email", value = "用户邮箱"),
            @ApiImplicitParam(name = "password", value = "密码"),
            @ApiImplicitParam(name = "name", value = "名字"),
            @ApiImplicitParam(name = "phone", value = "手机"),
            @ApiImplicitParam(name = "company", value = "公司"),
            @ApiImplicitParam(name = "address", value = "地址"),
            @ApiImplicitParam(name = "captcha", value = "验证码")
    })
    public ResponseEntity<JSONObject> register(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        try {
            // isRegister starts true and is cleared on every non-success branch. The three early
            // returns after the cloud call set isRegister to false themselves and omit the
            // verification key.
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

            // The codeToken parameter is looked up in the token cache to recover the captcha key
            // issued to this client. The submitted captcha is checked against that key below.
            String captchaKey = tokenCacheUtil.getToken(request.getParameter("codeToken"));

            log.info("captchaEntity.getCaptchaKey()={}", captchaKey);

            // The same base URL is passed as returnTo to both the cloud invite and the local
            // registration, and it is reused for the link in the ret == 3 message.
            String returnTo = inquiryConfigration.getEtender_base();

            // 校验验证码是否正确
            boolean result = cloudAuthService.check(captchaKey, captcha);
            // Order matters: the cloud account is created first, and its id (cloudResult) is
            // handed to userService.register. Nothing here undoes the cloud invite if local
            // registration then returns a non-zero code.
            if (result) {
                // 第一步：注册广联云账号
                String cloudResult = registerOnGardevikCloud(name, email, password, returnTo);

                // registerOnGardevikCloud reports by string: empty when no invited user came back,
                // an "error" prefix plus the cloud ret value, "exists" when the email is not new,
                // and otherwise the new cloud user id.
                if ("".equals(cloudResult)) {
                    jo.put("isRegister", false);
                    jo.put("msg", "GardevikCloud register failed ");
                    return ResponseEntity.ok().body(jo);
                }
                if (cloudResult.startsWith("error")) {
                    jo.put("isRegister", false);
                    // substring(5) drops the five-character "error" prefix, so "errorXYZ" is shown
                    // to the client as "XYZ".
                    jo.put("msg", cloudResult.substring(5));
                    return ResponseEntity.ok().body(jo);
                }
                if (cloudResult.startsWith("exists")) {
                    jo.put("isRegister", false);
                    jo.put("msg", "The email has been registered.");
                    return ResponseEntity.ok().body(jo);
                }
                // Codes from register are mapped to messages: 0 success, 1 already registered, 2
                // invalid email, 3 registered with a link to resend the validation email, and
                // anything else a busy message.
                int ret = userService.register(email, password, name, phone, company, address, website, captcha, captchaKey, returnTo, country, cloudResult);
                if (ret == 0) {
                    log.info("广联云邀请注册成功...");
                    // 用户登录，更新协议同意状态『start』
                    String loginInfo = loginUtil.webLogin(email, password);
                    JSONObject joCode = JSON.parseObject(loginInfo);
                    String code = joCode.getString("code");
                    if ("0".equals(code)) {
                        log.info("广联云邀请注册用户登录成功...");
                        JSONObject upJson = new JSONObject();
                        userService.updatePrivacyStatus(email, upJson);
                    }
                    // 用户登录，更新协议同意状态『end』

                    msg = (email + " registration is successful");
                } else if (ret == 1) {
                    msg = ("This email is already registered:" + email);
                    isRegister = false;
                } else if (ret == 2) {
                    msg = ("This email is invalid:" + email);
                    isRegister = false;
                } else if (ret == 3) {
                    // The email is HTML-escaped because it is placed inside anchor markup and its
                    // query string in msg. A null email becomes the literal text "null".
                    String safeEmail = HtmlUtils.htmlEscape(email == null ? "null" : email);
                    msg = ("Your email is already registered, <a href='" + inquiryConfigration.getEtender_base()
                            + "/server/api/validate" + "/sendValidateEmail?email=" + safeEmail
                            + "' target='_blank'>Verify</a> your email:" + safeEmail);
                    isRegister = false;
                } else {
                    msg = ("The server is busy now. Please try again later.");
                    isRegister = false;
                }
                // verification true only says the captcha matched. It is set whether or not the
                // local registration succeeded.
                jo.put("verification", true);
            } else {
                msg = "The verification code is incorrect.";
                log.error("The verification code is incorrect.");
                isRegister = false;
                jo.put("verification", false);
            }
            jo.put("isRegister", isRegister);
            jo.put("msg", msg);
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Logs in with the default account from the mail configuration to get an access token, then
     * invites exactly one user (email, password, nickname) with no notification email. If no token
     * JSON comes back, the invite is still sent with an empty token. Returns "error" plus ret when
     * ret is not "valid" (case-insensitive), "" for an empty inviteUser array, "exists" when the
     * first entry's newUser is "false", and that entry's id otherwise.
     */
    public String registerOnGardevikCloud(String name, String email, String password, String returnTo) {

        String access_token = "";
        String access_token_json = loginUtil.getAccessTokenInfo(etednerMailConfigration.defaultEmail,
                etednerMailConfigration.defaultPassword);
        if (!StringUtil.isNull(access_token_json)) {
            JSONObject atj = JSON.parseObject(access_token_json);
            access_token = atj.getString("access_token");
        } else {
            log.info("SendSubProject: {}", "Can not get access token.");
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
        inviteUserDomain.setSendNotifyEmail(false);
        String res = cloudAuthService.invite(inviteUserDomain, access_token);

        log.info("Invite user: {}", res);
        // A null or non-JSON reply, or one without ret, throws here. register catches that and
        // answers 400.
        JSONObject jo = JSON.parseObject(res);
        JSONArray ja;
        if (jo.getString("ret").equalsIgnoreCase("valid")) {
            ja = jo.getJSONArray("inviteUser");
            if (ja.size() > 0) {
                // Only the first entry is read, because exactly one user was put in the invite
                // list above. Only the exact string "false" counts as an existing user.
                String isNewUser = ja.getJSONObject(0).getString("newUser");
                if (isNewUser.equals("false")) {
                    return "exists";
                }
                return ja.getJSONObject(0).getString("id");
            } else {
                return "";
            }
        } // 注册失败返回对应的错误代码
        else {
            log.debug("广联云注册失败，原因：" + jo.getString("ret"));
            return "error" + jo.getString("ret");
        }
    }

    /**
     * 登录后维护个人基本信息
     *
     * @param request
     * @throws IOException
     */
    @ApiOperation(value = "登录后维护用户信息是否完整")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "email", value = "用户邮箱"),
            @ApiImplicitParam(name = "name", value = "名字"),
            @ApiImplicitParam(name = "phone", value = "手机"),
            @ApiImplicitParam(name = "company", value = "公司"),
            @ApiImplicitParam(name = "address", value = "地址"),
            @ApiImplicitParam(name = "fax", value = "传真")
    })
    @Timed
    @RequestMapping(value = "/supplyPersonalInfo", method = RequestMethod.POST)
    public void supplyPersonalInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The JSON result is written directly to the response writer with UTF-8 encoding. The HTTP
        // status is the container default in every branch, including failures.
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
                // A fresh User carrying only the id and the submitted fields is stored, so fields
                // missing from the request are sent as null rather than kept. Only a return of -9
                // is treated as failure.
                User userInfo = new User();
                userInfo.setUserid(user.getUserid());
                userInfo.setName(name);
                userInfo.setTelephone(phone);
                userInfo.setCompany(company);
                userInfo.setAddress(address);
                userInfo.setWebsite(website);
                userInfo.setTel(telephone);
                userInfo.setFax(fax);
                int ret = userService.updateUserInfo(userInfo);
                if (ret == -9) {
                    isSupply = false;
                    msg = ("Operation failed. Please try again later.");
                } else {
                    // On success the current user object is updated field by field to match what
                    // was stored. Unlike modifyPersonalInfo, no cache put follows.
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
                msg = ("Operation failed. Please try again later.");
            }
        } else {
            isSupply = false;
            msg = ("Login status expired, please login again.");
        }
        JSONObject jo = new JSONObject();
        jo.put("isSupply", isSupply);
        jo.put("msg", msg);
        response.setCharacterEncoding("utf-8");
        PrintWriter printWriter = response.getWriter();
        printWriter.write(jo.toJSONString());
        printWriter.flush();
        printWriter.close();
    }

    /**
     * 个人信息修改
     *
     * @param request
     * @return
     * @throws IOException
     */
    @ApiOperation(value = "修改个人基本信息")
    @Timed
    @RequestMapping(value = "/modifyPersonalInfo", method = RequestMethod.POST)
    public ResponseEntity<JSONObject> modifyPersonalInfo(HttpServletRequest request) throws IOException {
        // Missing or empty fields fall back to the current user's values, except company, which is
        // passed as received. For example, a request with only name=Ann keeps telephone, address,
        // website, tel and fax from the current user, but sends company as null.
        try {
            boolean isModify = true;
            String msg = "";
            User user = securityService.getCurrentUser();
            if (user != null) {
                String origPsw = request.getParameter("origPass");
                String newPsw = request.getParameter("inputPass");
                String name = request.getParameter("name");

                if (name == null || name.isEmpty()) {
                    name = user.getName();
                }

                String telephone = request.getParameter("telephone");

                if (telephone == null || telephone.isEmpty()) {
                    telephone = user.getTelephone();
                }

                String company = request.getParameter("company");

                String address = request.getParameter("address");

                if (address == null || address.isEmpty()) {
                    address = user.getAddress();
                }

                String website = request.getParameter("website");
                if (website == null || website.isEmpty()) {
                    website = user.getWebsite();
                }

                String tel = request.getParameter("tel");
                if (tel == null || tel.isEmpty()) {
                    tel = user.getTel();
                }

                String fax = request.getParameter("fax");
                if (fax == null || fax.isEmpty()) {
                    fax = user.getFax();
                }

                try {
                    // -9 means a general failure and 24 a wrong original password. Any other value
                    // counts as success and stores the user object in the cache named by the
                    // user's email, under the key currentUser.
                    int ret = userService.modifyPersonalInfo(user, origPsw, newPsw, name, telephone, company, address, website, tel, fax);
                    if (ret == -9) {
                        isModify = false;
                        msg = ("Operation failed. Please try again later.");
                    } else if (ret == 24) {
                        isModify = false;
                        msg = ("The password is incorrect.");
                    } else {
                        // The object put back in the cache is the same user passed to
                        // modifyPersonalInfo above; this controller does not copy the new values
                        // onto it.
                        securityService.cacheManager.getCache(user.getEmail()).put("currentUser", user);
                    }
                } catch (Exception e) {
                    log.error("ModifyPersonalInfo:", e);
                    isModify = false;
                    msg = ("Operation failed. Please try again later.");
                }
            } else {
                isModify = false;
                msg = ("Login status expired, please login again.");
            }
            JSONObject jo = new JSONObject();
            jo.put("isModify", isModify);
            jo.put("msg", msg);

            // This line is logged on every non-exception path, including when isModify is false.
            log.info("modifyPersonalInfo success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            e.printStackTrace();
            log.info("modifyPersonalInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }

    }

    /**
     * 判断用户是否登录
     *
     * @throws Exception
     */
    @ApiOperation(value = "判断用户是否登录")
    @Timed
    @RequestMapping(value = "/isLogin", method = RequestMethod.GET)
    public ResponseEntity<JSONObject> isLogin() throws Exception {
        JSONObject jo = new JSONObject();
        try {
            // isPost is 0 for a logged-in user and -1 when getCurrentUser returns null. On an
            // exception it is also -1, but sent with status 400.
            int isPost = 0;
            User user = securityService.getCurrentUser();
            if (user == null){
                isPost = -1;
            }
            jo.put("isPost", isPost);
            log.info("/isLogin success !!!");
            return ResponseEntity.ok().body(jo);
        } catch (Exception e) {
            log.info("/isLogin error !!!" + e.getMessage());
            jo.put("isPost", -1);
            return ResponseEntity.badRequest().body(jo);
        }
    }
    /**
     * 判断用户的个人信息是否完整
     *
     * @param request
     * @param response
     * @throws IOException
     */
    @Timed
    @RequestMapping(value = "/isUserInfoPerfect", method = RequestMethod.GET)
    public void isUserInfoPerfect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        boolean isPerfect = true;
        // The user is read from the session attribute currentUser, not from securityService. With
        // no session user, isPerfect stays true.
        User user = (User) request.getSession().getAttribute("currentUser");
        // The profile counts as incomplete when company, telephone or name is empty according to
        // StringUtil.isNull. Address, website and fax are not checked.
        if (user != null && (StringUtil.isNull(user.getCompany()) || StringUtil.isNull(user.getTelephone()) || StringUtil.isNull(user.getName()))) {
            isPerfect = false;
        }

        Object autoEmail = request.getSession().getAttribute("autoEmail");
        Object autoProjectId = request.getSession().getAttribute("autoProjectId");
        // When both autoEmail and autoProjectId are present in the session, isPerfect is forced to
        // true whatever the user's fields hold.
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
     * 获取用户基本信息
     *
     * @return
     * @throws Exception
     */
    @ApiOperation(value = "获取用户基本信息")
    @Timed
    @RequestMapping(value = "/getPersonInfo", method = RequestMethod.GET)
    public ResponseEntity<Object> getPersonInfo() throws Exception {
        try {
            log.info("/getPersonInfo success !!!");
            // The current user, or null when none, is serialized directly as the 200 body.
            return ResponseEntity.ok().body(securityService.getCurrentUser());
        } catch (Exception e) {
            log.info("/getPersonInfo error !!!" + e.getMessage());
            return ResponseEntity.badRequest().body(null);
        }
    }

    /**
     * Exceptions from loadByID are only printed, so a failing load still answers 200, with user
     * null in the JSON.
     */
    @Timed
    @GetMapping(value = "/getUserInfo/{userId}")
    @ResponseBody
    public ResponseEntity<Object> getUserInfo(@PathVariable String userId) {
        User user = null;
        try {
            user = userService.loadByID(userId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        JSONObject jo = new JSONObject();
        jo.put("user", user);
        return ResponseEntity.ok().body(jo);
    }

    /**
     * Only the logged-in user can validate their own email. The path email must equal the current
     * user's email, ignoring case; otherwise success is false and the status is still 200.
     */
    @Timed
    @GetMapping(value = "/updateV/{email}")
    @ResponseBody
    public ResponseEntity<Object> updateValideForTrue(@PathVariable String email) {
        JSONObject jo = new JSONObject();
        try {
            User user = securityService.getCurrentUser();
            if (user == null || user.getEmail() == null || !user.getEmail().equalsIgnoreCase(email)) {
                jo.put("success", false);
                return ResponseEntity.ok().body(jo);
            }
            // Service exceptions are caught below and reported as success false with status 200,
            // never as a 400.
            userService.updateValideForTrue(email);
            jo.put("success", true);
        } catch(Exception e) {
            jo.put("success", false);
            e.printStackTrace();
        }
        return ResponseEntity.ok().body(jo);
    }
}

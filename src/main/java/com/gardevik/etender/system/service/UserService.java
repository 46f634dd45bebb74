/*
 * Keeps the local user table in step with the cloud user centre and answers login, registration,
 * validation and profile requests with numeric result codes. Cloud calls go through loginUtil and
 * cloudAuthService. webLogin copies the cloud-verified password into the local row. resetPassword
 * and modifyPersonalInfo use the old password to get a cloud access token before changing the
 * password there. validEmail first checks a lazily built set of lowercase registered emails and
 * asks the cloud only on a miss.
 */
package com.gardevik.etender.system.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.DES;
import com.gardevik.etender.config.Constants;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.dao.UserActiveMapper;
import com.gardevik.etender.dao.UserMapper;
import com.gardevik.etender.domain.User;
import com.gardevik.etender.domain.UserActive;
import com.gardevik.etender.system.web.rest.util.StringUtil;
import com.gardevik.paas.colibri.bean.EmailMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * 用户: 本地用户表 t_user 与云平台用户中心。
 * <p>
 * 本地密码用 DES (三个密钥) 可逆加密保存: 自动登录链接和修改云平台密码时要用到原密码。
 */
@Service
public class UserService {

    private final Logger log = LoggerFactory.getLogger(UserService.class);

    /**
     * 用户密码的 DES 密钥 (与 ValidateControl 解密用的相同); 占位符, 部署时替换
     */
    private static final String DES_KEY_1 = "<des-key-1>";
    private static final String DES_KEY_2 = "<des-key-2>";
    private static final String DES_KEY_3 = "<des-key-3>";

    private final UserMapper userMapper;

    private final UserActiveMapper userActiveMapper;

    private final LoginUtil loginUtil;

    private final CloudAuthService cloudAuthService;

    private final EtenderMailConfigration etenderMailConfigration;

    /**
     * 已开通的邮箱 (本地用户表里的邮箱, 和开通后登记的邮箱); 第一次用到时从用户表读入
     */
    private volatile Set<String> registeredEmails;

    public UserService(UserMapper userMapper, UserActiveMapper userActiveMapper, LoginUtil loginUtil,
                       CloudAuthService cloudAuthService, EtenderMailConfigration etenderMailConfigration) {
        this.userMapper = userMapper;
        this.userActiveMapper = userActiveMapper;
        this.loginUtil = loginUtil;
        this.cloudAuthService = cloudAuthService;
        this.etenderMailConfigration = etenderMailConfigration;
    }

    /**
     * 本地用户认证 (t_user)。成功时把用户信息填入 user。
     *
     * @return 0: 成功; 23: 邮箱不存在; 24: 密码错误; 3: 邮箱未验证
     */
    public int grant(User user) {
        // A blank email and an unknown email both give 23, so callers cannot tell them apart.
        if (StringUtil.isNull(user.getEmail())) {
            return 23;
        }
        User local = userMapper.loadByEmail4Gardevik(user.getEmail());
        if (local == null) {
            return 23;
        }
        // The password is checked before the validation flag, so an unverified account with a
        // wrong password gets 24 rather than 3.
        if (user.getPassword() == null || !encrypt(user.getPassword()).equals(local.getPassword())) {
            return 24;
        }
        if (!Boolean.TRUE.equals(local.getValidate())) {
            return 3;
        }
        // Copies every readable property of the stored row onto the caller's object, including the
        // encrypted password, which replaces the plain text it came in with.
        BeanUtils.copyProperties(local, user);
        return 0;
    }

    /**
     * 网页登录: 由云平台用户中心认证, 再对应到本地用户 (第一次登录的云平台用户存入本地; 本地密码跟随云平台)。
     * 成功时把用户信息填入 user; jo 里写入 agreeGDPR / agreeAgreement (隐私条款、用户协议是否已同意)。
     *
     * @return 0: 成功; 3: 本地邮箱未验证; 其他: 云平台的错误码 (11101 用户名或密码错误 ...); -1: 云平台无回答
     */
    public int webLogin(User user, JSONObject jo) {
        // Both flags are written as false first, so jo carries them on every failure path.
        jo.put("agreeGDPR", false);
        jo.put("agreeAgreement", false);

        String email = user.getEmail();
        String password = user.getPassword();
        String answer = loginUtil.webLogin(email, password);
        // An empty or blank answer is reported as -1.
        if (StringUtil.isNull(answer)) {
            return -1;
        }
        JSONObject result = JSON.parseObject(answer);
        String code = result.getString("code");
        // Any code other than "0" is passed through as an int, so "11101" returns 11101. A missing
        // or non-numeric code makes parseInt throw and becomes -1.
        if (!"0".equals(code)) {
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException e) {
                log.error("User centre login answer without code: {}", answer);
                return -1;
            }
        }
        // On success the answer must contain data.user. getBooleanValue reads an absent flag as
        // false.
        JSONObject cloudUser = result.getJSONObject("data").getJSONObject("user");
        jo.put("agreeGDPR", cloudUser.getBooleanValue("agreeGDPR"));
        jo.put("agreeAgreement", cloudUser.getBooleanValue("agreeAgreement"));

        // Encrypted once here and used both for a new row and for the comparison with an existing
        // one.
        String encrypted = encrypt(password);
        User local = userMapper.loadByEmail4Gardevik(email);
        if (local == null) {
            // 云平台已验证身份的用户, 第一次登录本系统
            local = new User();
            // The local userid is the cloud user id, which ties the two records together; nickname
            // fills both name and nickname.
            local.setUserid(cloudUser.getString("id"));
            local.setEmail(email);
            local.setName(cloudUser.getString("nickname"));
            local.setNickname(cloudUser.getString("nickname"));
            local.setPassword(encrypted);
            local.setToken(UUID.randomUUID().toString());
            // Set to true so that later local grant calls accept this user without an email check.
            local.setValidate(true);
            userMapper.insertSelective(local);
        } else {
            // An existing row still needs local validation. 3 is returned even though the cloud
            // login succeeded, and jo already holds the cloud agreement flags.
            if (!Boolean.TRUE.equals(local.getValidate())) {
                return 3;
            }
            // When the cloud password differs from the stored one, only the password column is
            // updated through a sparse User. local is patched so that the copy below carries the
            // new value.
            if (!encrypted.equals(local.getPassword())) {
                User changed = new User();
                changed.setUserid(local.getUserid());
                changed.setPassword(encrypted);
                userMapper.updateByPrimaryKeySelective(changed);
                local.setPassword(encrypted);
            }
        }
        BeanUtils.copyProperties(local, user);
        return 0;
    }

    /**
     * 注册 (云平台账号已由邀请开通, cloudUserId 为其 id): 存入本地用户 (邮箱未验证), 并发送验证邮件
     *
     * @return 0: 成功; 1: 邮箱已注册; 2: 邮箱无效; 3: 邮箱已注册但未验证
     */
    public int register(String email, String password, String name, String phone, String company, String address,
                        String website, String captcha, String captchaKey, String returnTo, String country,
                        String cloudUserId) {
        // The format is checked before any lookup, so an invalid address returns 2 without
        // touching the table.
        if (!StringUtil.isEmail(email)) {
            return 2;
        }
        User exist = userMapper.loadByEmail4Gardevik(email);
        if (exist != null) {
            // An existing row yields 1 when validated and 3 otherwise; nothing is overwritten.
            return Boolean.TRUE.equals(exist.getValidate()) ? 1 : 3;
        }
        String token = UUID.randomUUID().toString();
        User user = new User();
        user.setUserid(cloudUserId);
        user.setEmail(email);
        user.setPassword(encrypt(password));
        user.setName(name);
        user.setNickname(name);
        user.setTelephone(phone);
        user.setCompany(company);
        user.setAddress(address);
        user.setWebsite(website);
        user.setToken(token);
        // Stored unvalidated, so grant and webLogin answer 3 for this email until the validation
        // link is followed.
        user.setValidate(false);
        userMapper.insertSelective(user);
        // Added to the in-memory set so that validEmail sees it at once without a reload.
        registerEmail(email);

        // The send result is ignored, so registration returns 0 whether or not the mail went out.
        // sendValidateEmail stores the same token again.
        sendValidateEmail(email, returnTo + "/server/api/validate/v/" + token, token);
        return 0;
    }

    /**
     * 给用户发送邮箱验证邮件 (链接 url 里带 token, 用户的 token 改为它)
     *
     * @return 邮件是否已发出
     */
    public boolean sendValidateEmail(String email, String url, String token) {
        // The user must already exist; otherwise nothing is stored and false is returned.
        User user = userMapper.loadByEmail4Gardevik(email);
        if (user == null) {
            log.error("Validate email: no user {}", email);
            return false;
        }
        // Only userid and token are set, so the selective update changes just the token and
        // replaces any earlier one.
        User changed = new User();
        changed.setUserid(user.getUserid());
        changed.setToken(token);
        userMapper.updateByPrimaryKeySelective(changed);

        StringBuilder content = new StringBuilder();
        // The HTML body is built here and passed as the emailContent parameter of the template
        // named below.
        content.append("<p style='font-weight: bold;margin-top: 30px;padding-left: 25px;padding-right:25px;'>Dear Mr./Ms. ")
            .append(email).append(",</p><br>")
            .append("<p style='padding-left: 25px;padding-right:25px;'>Welcome to Etender!")
            .append(" Please click the following link to verify your email:<br>")
            .append(" <a href='").append(url).append("' target='_blank'>").append(url).append("</a></p><br>")
            .append("<p style='padding-left: 25px;padding-right:25px;'>")
            .append("If the link is invalid, please copy and paste the above link into the address bar of your browser.</p>")
            .append("<p style='margin-top: 30px;padding-left: 25px;padding-right:25px;'>Sincerely,</p>")
            .append("<p style='padding-left: 25px;padding-right:25px;'>Gardevik Etender</p><br><br>");

        EmailMessage msg = new EmailMessage();
        msg.setAppKey(Constants.SERVICE_KEY);
        msg.setSubject("Verify your email");
        msg.setTo(new String[]{email});
        msg.setTemplateId("etender_quoted_email");
        Map<String, Object> params = new HashMap<>();
        params.put("emailContent", content.toString());
        msg.setParams(params);
        msg.setSentDate(new Date());
        msg.setFrom(etenderMailConfigration.fromEmail);
        return Constants.client.sendEmail(msg, true);
    }

    /**
     * 有 userid 时保存用户的新 token (重置密码链接); 只有 token 时, 验证该 token 对应用户的邮箱 (验证邮件链接)
     */
    public int updateTokenValide(User user) {
        return userMapper.updateTokenValide(user);
    }

    /**
     * 把邮箱对应的用户设为已验证
     */
    public int updateValideForTrue(String email) {
        return userMapper.updateValideForTrue(email);
    }

    /**
     * 重置密码 (本地; 能用原密码登录云平台时也修改云平台密码)
     */
    public void resetPassword(String userid, String password) {
        // A blank password and an unknown userid are both rejected with an exception before
        // anything changes.
        if (StringUtil.isNull(password)) {
            throw new IllegalArgumentException("Empty password");
        }
        User user = userMapper.selectByPrimaryKey(userid);
        if (user == null) {
            throw new IllegalArgumentException("No user " + userid);
        }
        // The stored password is decrypted so the service can sign in to the cloud as the user; if
        // it cannot be decrypted, the cloud is not contacted.
        String old = decrypt(user.getPassword());
        // A failed cloud change is only logged and the local password is replaced regardless. The
        // two can then differ until the next webLogin copies the cloud password back.
        if (old != null && !changeCloudPassword(user.getEmail(), old, password)) {
            log.info("Reset password: the user centre password of {} is not changed", user.getEmail());
        }
        User changed = new User();
        changed.setUserid(userid);
        changed.setPassword(encrypt(password));
        userMapper.updateByPrimaryKeySelective(changed);
    }

    /**
     * 修改个人信息; newPsw 不为空时同时修改密码 (要求原密码正确)
     *
     * @return 0: 成功; 24: 原密码错误; -9: 失败
     */
    public int modifyPersonalInfo(User user, String origPsw, String newPsw, String name, String telephone,
                                  String company, String address, String website, String tel, String fax) {
        // Sparse update: fields left null are not written, so a null argument keeps the stored
        // value.
        User changed = new User();
        changed.setUserid(user.getUserid());
        if (!StringUtil.isNull(newPsw)) {
            User local = userMapper.selectByPrimaryKey(user.getUserid());
            if (local == null) {
                return -9;
            }
            // The original password is checked against the stored copy before the cloud is
            // contacted.
            if (origPsw == null || !encrypt(origPsw).equals(local.getPassword())) {
                return 24;
            }
            // If no cloud token can be obtained, the cloud is skipped and only the local password
            // changes. If a token is obtained but the cloud rejects the change, nothing is written
            // and -9 is returned.
            String accessToken = cloudAccessToken(user.getEmail(), origPsw);
            if (accessToken != null && !modifyCloudPassword(origPsw, newPsw, accessToken)) {
                return -9;
            }
            changed.setPassword(encrypt(newPsw));
        }
        changed.setName(name);
        changed.setTelephone(telephone);
        changed.setCompany(company);
        changed.setAddress(address);
        changed.setWebsite(website);
        changed.setTel(tel);
        changed.setFax(fax);
        // Zero updated rows means the userid matched nothing, and the caller's user object is left
        // untouched.
        if (userMapper.updateByPrimaryKeySelective(changed) <= 0) {
            return -9;
        }
        // The caller's object is updated field by field to match what was written, with the same
        // rule that null means unchanged.
        if (changed.getPassword() != null) {
            user.setPassword(changed.getPassword());
        }
        if (name != null) {
            user.setName(name);
        }
        if (telephone != null) {
            user.setTelephone(telephone);
        }
        if (company != null) {
            user.setCompany(company);
        }
        if (address != null) {
            user.setAddress(address);
        }
        if (website != null) {
            user.setWebsite(website);
        }
        if (tel != null) {
            user.setTel(tel);
        }
        if (fax != null) {
            user.setFax(fax);
        }
        return 0;
    }

    /**
     * 补充个人信息 (为 null 的字段不改)
     *
     * @return 0: 成功; -9: 失败
     */
    public int updateUserInfo(User user) {
        return userMapper.updateByPrimaryKeySelective(user) > 0 ? 0 : -9;
    }

    /**
     * 在云平台上同意隐私条款; jo 里写入 success
     */
    public void updatePrivacyStatus(String email, JSONObject jo) {
        // Always asks to set agreement to true; success only when the answer's ret is "valid", and
        // a non-JSON answer is logged and counts as failure.
        String answer = loginUtil.updatePrivacyStatus(email, true);
        boolean success = false;
        if (!StringUtil.isNull(answer)) {
            try {
                success = "valid".equals(JSON.parseObject(answer).getString("ret"));
            } catch (RuntimeException e) {
                log.error("Privacy status answer is not JSON: {}", answer);
            }
        }
        jo.put("success", success);
    }

    public User loadByEmail4Gardevik(String email) {
        return userMapper.loadByEmail4Gardevik(email);
    }

    public User loadByID(String userid) {
        return userMapper.selectByPrimaryKey(userid);
    }

    public int saveUser(User user) {
        // Unlike register, the row is inserted as given, with no password encryption or validation
        // defaults; the email is then added to the set.
        int ret = userMapper.insertSelective(user);
        if (user.getEmail() != null) {
            registerEmail(user.getEmail());
        }
        return ret;
    }

    /**
     * 登记已开通的邮箱
     */
    public void registerEmail(String email) {
        if (email != null) {
            registeredEmails().add(email.trim().toLowerCase());
        }
    }

    /**
     * 邮箱是否已开通: 本地已登记或云平台已有该用户
     *
     * @return 0: 本地和云平台都没有; 1: 已有
     */
    public int validEmail(String email) {
        if (email == null) {
            return 0;
        }
        if (registeredEmails().contains(email.trim().toLowerCase())) {
            return 1;
        }
        // Only a local miss reaches the cloud, where the answer "name_exist" counts as already
        // registered.
        return "name_exist".equals(cloudAuthService.check(email)) ? 1 : 0;
    }

    /**
     * 免登录 token (t_user_active)
     */
    public Optional<UserActive> getByToken(String token) {
        return Optional.ofNullable(userActiveMapper.findOne(token));
    }

    /**
     * Double-checked lazy load: the volatile field is read once without a lock, and the first
     * caller reads the table inside synchronized, so loadEmails runs once. The set is concurrent
     * because registerEmail may add to it while other threads read it.
     */
    private Set<String> registeredEmails() {
        Set<String> emails = registeredEmails;
        if (emails == null) {
            synchronized (this) {
                emails = registeredEmails;
                if (emails == null) {
                    emails = ConcurrentHashMap.newKeySet();
                    for (String e : userMapper.loadEmails()) {
                        if (e != null) {
                            emails.add(e.trim().toLowerCase());
                        }
                    }
                    // Published only after it is fully filled, so other threads never see a
                    // partial set.
                    registeredEmails = emails;
                }
            }
        }
        return emails;
    }

    private boolean changeCloudPassword(String email, String oldPassword, String newPassword) {
        String accessToken = cloudAccessToken(email, oldPassword);
        // Both steps must succeed; false if no token is obtained or the change is rejected.
        return accessToken != null && modifyCloudPassword(oldPassword, newPassword, accessToken);
    }

    private String cloudAccessToken(String email, String password) {
        String tokenJson = loginUtil.getAccessTokenInfo(email, password);
        // A null answer gives null; otherwise the access_token field, which is null if absent.
        return tokenJson == null ? null : JSON.parseObject(tokenJson).getString("access_token");
    }

    private boolean modifyCloudPassword(String oldPassword, String newPassword, String accessToken) {
        String answer = loginUtil.modifyPsw(oldPassword, newPassword, accessToken);
        // Success only when ret equals "valid"; a null answer gives false.
        return answer != null && "valid".equals(JSON.parseObject(answer).getString("ret"));
    }

    /**
     * grant, webLogin and modifyPersonalInfo compare passwords by encrypting the candidate and
     * matching the stored text, not by decrypting.
     */
    private static String encrypt(String password) {
        return new DES().strEnc(password, DES_KEY_1, DES_KEY_2, DES_KEY_3);
    }

    /**
     * 解密保存的密码; 不是本类加密的 (如未加密的默认密码) 时为 null
     */
    private static String decrypt(String stored) {
        // Blank input, and text that strDec rejects with IllegalArgumentException, both give null,
        // which resetPassword treats as no usable old password.
        if (StringUtil.isNull(stored)) {
            return null;
        }
        try {
            return new DES().strDec(stored, DES_KEY_1, DES_KEY_2, DES_KEY_3);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

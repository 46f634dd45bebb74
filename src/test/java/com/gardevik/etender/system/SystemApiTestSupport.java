/*
 * Base class for the system API tests, and every subclass shares one Spring context with it. A
 * static block starts a user-centre server from the stubs package and a GreenMail SMTP server once
 * per JVM. @DynamicPropertySource then passes their ports and fixed settings into the context
 * before it is built. Several clients keep static state, so a @BeforeEach hook points them back at
 * this context's beans before every test. Helpers cover the HTTP steps the subclasses repeat:
 * getting a captcha with its answer, registering, giving privacy consent and logging in on the
 * web.
 */
package com.gardevik.etender.system;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.util.UrlBuilder;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.consultants_quoted.version.VersionCompatibilityService;
import com.gardevik.etender.system.web.rest.util.TokenCacheUtil;
import com.gardevik.paas.colibri.client.EmailClient;
import com.gardevik.stubs.usercentre.UserCentreServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import javax.mail.Session;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * 用户/登录接口测试的公共部分: 在本机启动用户中心替身 (stubs/) 和 SMTP 服务器 (GreenMail), 设置指向它们;
 * 所有子类共用同一个 Spring 上下文。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class SystemApiTestSupport {

    /**
     * Base address given to the app as inquiry.etender_base; verification links in mail are
     * checked against it.
     */
    protected static final String ETENDER_BASE = "http://localhost:8080";

    /** etender 在云平台上的服务账号 (用它邀请新用户) */
    private static final String SERVICE_EMAIL = "etender-service@example.com";
    /**
     * Registered on the user-centre server with SERVICE_EMAIL, and given to the app as the
     * etender-mail default login.
     */
    private static final String SERVICE_PASSWORD = "service-pwd";

    /**
     * Static, so the property suppliers can read both servers' ports before any Spring context
     * exists.
     */
    protected static final UserCentreServer USER_CENTRE;

    protected static final GreenMail MAIL;

    static {
        try {
            // The port is read back later through port() instead of being fixed, so the properties
            // follow whatever port the server got.
            USER_CENTRE = UserCentreServer.start(0);
        } catch (IOException e) {
            // A static initialiser cannot throw a checked exception; if it fails, class loading
            // fails, and so does every subclass.
            throw new UncheckedIOException(e);
        }
        // Lets calls the app makes with the service credentials succeed on the user-centre server.
        USER_CENTRE.addAccount(SERVICE_EMAIL, SERVICE_PASSWORD, "etender");
        // dynamicPort picks a free port instead of GreenMail's fixed test port, so every property
        // reads it through getSmtp().getPort().
        MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        MAIL.start();
        // 询价/试用邮件用 JavaMail 的默认 Session (Session.getDefaultInstance): 它在 JVM 中只建立一次, 之后传入的设置不起作用。
        // 同一 JVM 里 GreenMail 收信时可能已先用自己的 Properties 建立了它; 这里让默认 Session 也指向本机的 SMTP 端口。
        Session.getDefaultInstance(System.getProperties()).getProperties()
            .setProperty("mail.smtp.port", String.valueOf(MAIL.getSmtp().getPort()));
    }

    /**
     * The suppliers run when the context reads its properties, after the static block has started
     * both servers; the SMTP port is given to spring.mail as a number and to etender-mail as a
     * string.
     */
    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("etender.cloud-auth.url", () -> "http://localhost:" + USER_CENTRE.port());
        registry.add("etender.cloud-auth.app-secret", () -> "test-secret");
        registry.add("spring.mail.host", () -> "localhost");
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        registry.add("etender-mail.mail_port", () -> String.valueOf(MAIL.getSmtp().getPort()));
        registry.add("etender-mail.from-email", () -> "etender@example.com");
        registry.add("etender-mail.default-email", () -> SERVICE_EMAIL);
        registry.add("etender-mail.default-password", () -> SERVICE_PASSWORD);
        registry.add("inquiry.etender_base", () -> ETENDER_BASE);
    }

    @Autowired
    protected MockMvc mockMvc;

    @Autowired
    protected TokenCacheUtil tokenCacheUtil;

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private EtenderMailConfigration mailSettings;

    @Autowired
    private List<VersionCompatibilityService.SoftVersionTask> softVersionTasks;

    @Autowired
    private List<VersionCompatibilityService.TenderVersionTask> tenderVersionTasks;

    /**
     * UrlBuilder 的云平台地址、替身邮件客户端的发信器和版本任务列表是进程内共用的 (静态), 由建立的 Spring 上下文写入;
     * 同一 JVM 里别的测试建了上下文之后, 让它们重新指向本上下文的替身和 bean
     */
    @BeforeEach
    void pointSharedClientsAtThisContext() throws Exception {
        // The new instance is thrown away; only what the constructor does is needed.
        new UrlBuilder("http://localhost:" + USER_CENTRE.port());
        // 询价/试用邮件登录 SMTP: GreenMail 只收用设置里 (随代码发布的) 账号登录发来的信
        MAIL.setUser(mailSettings.smtp_username, mailSettings.smtp_password);
        // Points the static mail client at this context's JavaMailSender, which the spring.mail
        // properties above direct to GreenMail.
        EmailClient.useMailSender(mailSender);
        onlyThisContexts("softVersionTasks", softVersionTasks);
        onlyThisContexts("tenderVersionTasks", tenderVersionTasks);
    }

    @SuppressWarnings("unchecked")
    private static <T> void onlyThisContexts(String staticList, List<T> beans) throws Exception {
        Field field = VersionCompatibilityService.class.getDeclaredField(staticList);
        field.setAccessible(true);
        List<T> tasks = (List<T>) field.get(null);
        tasks.clear();
        tasks.addAll(beans);
    }

    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    protected static JSONObject json(MvcResult result) throws Exception {
        return JSON.parseObject(result.getResponse().getContentAsString());
    }

    /**
     * 取一张验证码图片, 返回 {codeToken, 图上的验证码}
     */
    protected String[] captcha() throws Exception {
        String codeToken = mockMvc.perform(get("/server/api/auth/captcha")).andReturn().getResponse().getHeader("Pragma");
        // The key is looked up through tokenCacheUtil, and the user-centre server is asked for the
        // code under that value, which gives the right answer without reading the image.
        return new String[]{codeToken, USER_CENTRE.captchaCode(tokenCacheUtil.getToken(codeToken))};
    }

    /**
     * 用注册接口注册 (验证码正确)
     */
    protected JSONObject register(String email, String password) throws Exception {
        // Gets a fresh captcha for each call, so register can be called again for the same email.
        String[] captcha = captcha();
        return json(mockMvc.perform(post("/server/api/user/register")
                .param("email", email).param("password", password).param("name", "Anna")
                .param("phone", "12345678").param("company", "Build Co").param("address", "1 Road")
                .param("codeToken", captcha[0]).param("captcha", captcha[1]))
            .andReturn());
    }

    /**
     * 云平台上已有的用户 (已同意隐私条款) 第一次登录本系统, 返回 "Bearer ..." 请求头
     */
    protected String cloudUserLogsIn(String email, String password) throws Exception {
        // The account must exist on the user-centre server and consent must be recorded before the
        // login; without consent the web login returns no Authorization header.
        USER_CENTRE.addAccount(email, password, "Bob");
        mockMvc.perform(post("/server/api/user/updatePrivacyStatus").param("email", email));
        return webLogin(email, password).getResponse().getHeader("Authorization");
    }

    protected MvcResult webLogin(String email, String password) throws Exception {
        // Sends the credentials as query parameters and returns the raw result, so callers can
        // read both the header and the JSON body.
        return mockMvc.perform(get("/server/api/auth/webLogin").param("email", email).param("pwd", password)).andReturn();
    }
}

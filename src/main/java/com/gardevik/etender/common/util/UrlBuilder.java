/*
 * Builds URLs for this server from the current request and for the cloud user-centre API from a
 * configured base. The base is a static volatile field set by the constructor when Spring creates
 * the bean, so the static cloud methods return the default base until then. Trailing slashes are
 * stripped so each path can be appended with its leading slash.
 */
package com.gardevik.etender.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 拼接地址: 本服务的地址 (由请求得出), 和云平台用户中心的接口地址。
 * <p>
 * 云平台地址取设置 etender.cloud-auth.url (默认 http://localhost:8090), 由 Spring 建本 bean 时写入。
 */
@Component
public class UrlBuilder {

    static final String DEFAULT_CLOUD_URL = "http://localhost:8090";

    /**
     * volatile so the value written by the constructor is visible to static callers on other
     * threads.
     */
    private static volatile String cloudUrl = DEFAULT_CLOUD_URL;

    public UrlBuilder(@Value("${etender.cloud-auth.url:" + DEFAULT_CLOUD_URL + "}") String cloudAuthUrl) {
        cloudUrl = stripSlash(cloudAuthUrl);
    }

    /**
     * 客户端访问本服务用的地址: scheme://host[:port]/contextPath (默认端口不写)
     */
    public static String buildServerUrl(HttpServletRequest request) {
        StringBuilder url = new StringBuilder();
        String scheme = request.getScheme();
        int port = request.getServerPort();
        url.append(scheme).append("://").append(request.getServerName());
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        if (port > 0 && !defaultPort) {
            url.append(':').append(port);
        }
        url.append(request.getContextPath());
        return url.toString();
    }

    /**
     * 本机访问本服务用的地址: scheme://localhost:本地端口/contextPath
     */
    public static String buildLocalAppUrl(HttpServletRequest request) {
        // getLocalPort is the port the request actually arrived on, which can differ from
        // getServerPort when the Host header names another port.
        return request.getScheme() + "://localhost:" + request.getLocalPort() + request.getContextPath();
    }

    /** 网页登录 (grant_type=password) */
    public static String buildWebLogin() {
        return cloudUrl + "/oauth/token";
    }

    /** 用户名密码换取 access_token */
    public static String buildGrantByPasswordUrl() {
        return cloudUrl + "/api/auth/grant";
    }

    /** V3 登录 (grant_type 由调用方给) */
    public static String buildUserLoginUrl() {
        return cloudUrl + "/api/v3/auth/login";
    }

    /** 用 access_token 取登录令牌 */
    public static String buildLoginTokenUrl() {
        return cloudUrl + "/api/auth/login-token";
    }

    /** 修改密码 */
    public static String buildModifyPasswordUrl(String accessToken) {
        // The token is URL-encoded because it goes into a query string.
        return cloudUrl + "/api/user/password?access_token=" + encode(accessToken);
    }

    /** 更新隐私条款 (GDPR) 同意状态 */
    public static String buildUpdateGDPR() {
        return cloudUrl + "/api/user/privacy";
    }

    /** 申请产品试用 */
    public static String buildActivity() {
        return cloudUrl + "/api/activity/trial";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String stripSlash(String url) {
        String u = url.trim();
        // Removes every trailing slash, e.g. "base//" becomes "base".
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }
}

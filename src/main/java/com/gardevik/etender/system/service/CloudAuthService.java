/*
 * Wraps the cloud user centre's HTTP API behind one RestTemplate with fixed timeouts. Every String
 * call goes through exchange, which turns connection failures and bad URLs into null, and the
 * error handler never throws on HTTP error codes, so each method decides from status and body what
 * to return. Calls made for this application send Basic credentials from appHeaders, while calls
 * made for a user send that user's access token from bearerHeaders. Most remote failures come back
 * as null, false, "error" or a small JSON object describing the status rather than as exceptions.
 */
package com.gardevik.etender.system.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.etender.common.cons.CloudAuthConsts;
import com.gardevik.etender.dto.CaptchaEntity;
import com.gardevik.etender.dto.InviteUserDomain;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 云平台用户中心 (广联云) 接口: 登录、令牌、用户查询、用户名检查、验证码、邀请注册、隐私条款、产品试用。
 * <p>
 * 地址取设置 etender.cloud-auth.url (与 UrlBuilder 相同)。本应用在云平台的 app key (CloudAuthConsts.SERVICE_KEY)
 * 和 secret (设置 etender.cloud-auth.app-secret) 以 HTTP Basic 携带。
 */
@Service
public class CloudAuthService {

    private final Logger log = LoggerFactory.getLogger(CloudAuthService.class);

    private static final String CAPTCHA_KEY_HEADER = "Captcha-Key";

    private final String baseUrl;

    private final String appKey;

    private final String appSecret;

    private final RestTemplate restTemplate;

    public CloudAuthService(@Value("${etender.cloud-auth.url:http://localhost:8090}") String baseUrl,
                            @Value("${etender.cloud-auth.app-secret:}") String appSecret) {
        // Trailing slashes are trimmed so that paths appended with a leading slash never double
        // up; a configured value ending in two slashes loses both.
        String u = baseUrl.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        this.baseUrl = u;
        this.appKey = CloudAuthConsts.SERVICE_KEY;
        this.appSecret = appSecret;

        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Connecting gives up after 10 seconds and reading after 30, so a stalled user centre
        // fails the call instead of blocking it indefinitely.
        factory.setConnectTimeout(10000);
        factory.setReadTimeout(30000);
        this.restTemplate = new RestTemplate(factory);
        // 错误码由各接口的返回体说明, 不抛异常
        this.restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                // Treating every status as success makes RestTemplate return 4xx and 5xx responses
                // with their bodies instead of throwing, which is why callers check ok() or the
                // ret field.
                return false;
            }
        });
    }

    /**
     * 检查用户名 (邮箱) 在云平台是否已存在
     *
     * @return "name_exist": 已存在; "name_valid": 可用; 出错时 "error"
     */
    public String check(String email) {
        // The email is URL-encoded so characters such as + and @ survive in the query string.
        ResponseEntity<String> r = exchange(baseUrl + "/api/user/check?identity=" + encode(email), HttpMethod.GET,
            new HttpEntity<>(appHeaders()));
        String ret = ret(r);
        // Any answer without a readable ret field, including no answer at all, maps to "error".
        return ret == null ? "error" : ret;
    }

    /**
     * 校验注册验证码
     *
     * @param captchaKey 取验证码图片时云平台给的 key
     * @param captcha    用户输入的验证码
     */
    public boolean check(String captchaKey, String captcha) {
        // A missing key or code fails locally without calling the user centre.
        if (captchaKey == null || captcha == null) {
            return false;
        }
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        params.add("key", captchaKey);
        params.add("code", captcha);
        ResponseEntity<String> r = exchange(baseUrl + "/api/captcha/verify", HttpMethod.POST, form(params, appHeaders()));
        // Only a ret of exactly "valid" passes; any other value, a non-JSON body or no answer
        // gives false.
        return "valid".equals(ret(r));
    }

    /**
     * 取注册验证码图片
     *
     * @return 验证码 key 和图片; 取不到时 null
     */
    public CaptchaEntity fetch() {
        try {
            // Calls RestTemplate directly because the image comes back as bytes, which the
            // String-typed exchange helper cannot return.
            ResponseEntity<byte[]> r = restTemplate.exchange(URI.create(baseUrl + "/api/captcha"), HttpMethod.GET,
                new HttpEntity<>(appHeaders()), byte[].class);
            String key = r.getHeaders().getFirst(CAPTCHA_KEY_HEADER);
            // A usable answer needs a 2xx status, the Captcha-Key header and a body; lacking any
            // of these logs the status and returns null.
            if (!r.getStatusCode().is2xxSuccessful() || key == null || r.getBody() == null) {
                log.error("Fetch captcha failed: {}", r.getStatusCode());
                return null;
            }
            CaptchaEntity captchaEntity = new CaptchaEntity();
            captchaEntity.setCaptchaKey(key);
            captchaEntity.setInputStream(new ByteArrayInputStream(r.getBody()));
            return captchaEntity;
        } catch (RestClientException e) {
            log.error("Fetch captcha failed", e);
            return null;
        }
    }

    /**
     * 按邮箱取云平台用户信息 (JSON, 含 id)
     *
     * @return 用户信息; 用户不存在或出错时 null
     */
    public String getUserInfoByEmail(String email) {
        ResponseEntity<String> r = exchange(baseUrl + "/api/user/info?identity=" + encode(email), HttpMethod.GET,
            new HttpEntity<>(appHeaders()));
        // Any non-2xx status and an unreachable server both give null.
        return ok(r) ? r.getBody() : null;
    }

    /**
     * 邀请 (开通) 云平台用户
     *
     * @return JSON: ret 为 "valid" 时 inviteUser 为开通的用户 (id, newUser)
     */
    public String invite(InviteUserDomain inviteUserDomain, String access_token) {
        // The user's access token authorizes this call instead of the app credentials, and the
        // invitation goes as a JSON body.
        HttpHeaders headers = bearerHeaders(access_token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> r = exchange(baseUrl + "/api/user/invite", HttpMethod.POST,
            new HttpEntity<>(JSON.toJSONString(inviteUserDomain), headers));
        // The body is passed on only when it parses as JSON with a ret field; otherwise a
        // substitute is built, so a 502 HTML page gives {"ret":"502"} and no connection gives
        // {"ret":"unreachable"}.
        if (r != null && r.getBody() != null && ret(r) != null) {
            return r.getBody();
        }
        JSONObject jo = new JSONObject();
        jo.put("ret", r == null ? "unreachable" : String.valueOf(r.getStatusCodeValue()));
        return jo.toJSONString();
    }

    /**
     * 申请产品试用 (地址已由 CubicostFreeApply 签名)
     *
     * @return 云平台的回答; 无法连接时 success=false
     */
    public JSONObject postResponseForActivity(String url, JSONObject json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Only a JSON content type is set here, with no Authorization header.
        ResponseEntity<String> r = exchange(url, HttpMethod.POST, new HttpEntity<>(json.toJSONString(), headers));
        JSONObject result = null;
        if (r != null && r.getBody() != null) {
            try {
                result = JSON.parseObject(r.getBody());
            } catch (RuntimeException e) {
                log.error("Activity answer is not JSON: {}", r.getBody());
            }
        }
        // Covers both no answer and a body that is not JSON; for example a 500 HTML page gives
        // success=false and code "500".
        if (result == null) {
            result = new JSONObject();
            result.put("success", false);
            result.put("code", r == null ? "unreachable" : String.valueOf(r.getStatusCodeValue()));
        }
        return result;
    }

    /**
     * 更新隐私条款同意状态
     */
    public String postResponseForGDPR(String url, MultiValueMap<String, String> params) {
        // Unlike postResponseFromServer, the body is returned for any status, so error answers
        // reach the caller; only a failed connection gives null.
        ResponseEntity<String> r = exchange(url, HttpMethod.POST, form(params, appHeaders()));
        return r == null ? null : r.getBody();
    }

    /**
     * 网页登录: 返回云平台的回答 (JSON, code 为 "0" 表示成功, 其他为错误码), 无法连接时 null
     */
    public String postResponseForLogin(String url, MultiValueMap<String, String> params) {
        // The body is returned whatever the status, leaving its code field to say whether the
        // login worked.
        ResponseEntity<String> r = exchange(url, HttpMethod.POST, form(params, appHeaders()));
        return r == null ? null : r.getBody();
    }

    /**
     * POST 表单, 成功时返回回答, 否则 null
     */
    public String postResponseFromServer(String url, MultiValueMap<String, String> params) {
        ResponseEntity<String> r = exchange(url, HttpMethod.POST, form(params, appHeaders()));
        return ok(r) ? r.getBody() : null;
    }

    /**
     * 带 access_token 的 POST 表单, 成功时返回回答, 否则 null
     */
    public String postResponseFromServer(String url, MultiValueMap<String, String> params, String access_token) {
        ResponseEntity<String> r = exchange(url, HttpMethod.POST, form(params, bearerHeaders(access_token)));
        return ok(r) ? r.getBody() : null;
    }

    /**
     * 带 access_token 的 GET, 成功时返回回答, 否则 null
     */
    public String getResponseFromServer(String url, String access_token) {
        ResponseEntity<String> r = exchange(url, HttpMethod.GET, new HttpEntity<>(bearerHeaders(access_token)));
        return ok(r) ? r.getBody() : null;
    }

    private ResponseEntity<String> exchange(String url, HttpMethod method, HttpEntity<?> entity) {
        // URI.create takes the string as it is, so a malformed address raises
        // IllegalArgumentException, caught below together with RestClientException.
        try {
            // 地址已编码 (查询参数由 URLEncoder 编码), 不再按模板编码
            return restTemplate.exchange(URI.create(url), method, entity, String.class);
        } catch (RestClientException | IllegalArgumentException e) {
            // Logs only the exception message, not the stack, and returns null so every caller has
            // a single failure value to test.
            log.error("User centre call {} {} failed: {}", method, url, e.getMessage());
            return null;
        }
    }

    private static boolean ok(ResponseEntity<String> r) {
        // Needs an answer and a 2xx status; because of the error handler a 404 arrives here as a
        // response rather than as an exception.
        return r != null && r.getStatusCode().is2xxSuccessful();
    }

    /**
     * 回答里的 ret 字段
     */
    private String ret(ResponseEntity<String> r) {
        if (r == null || r.getBody() == null) {
            return null;
        }
        try {
            // A body that is not a JSON object makes fastjson throw, which is logged and turned
            // into null, the same result as a missing ret field.
            JSONObject jo = JSON.parseObject(r.getBody());
            return jo == null ? null : jo.getString("ret");
        } catch (RuntimeException e) {
            log.error("User centre answer is not JSON: {}", r.getBody());
            return null;
        }
    }

    private static HttpEntity<MultiValueMap<String, String>> form(MultiValueMap<String, String> params, HttpHeaders headers) {
        // Sets the form content type on the headers passed in, so each call must bring its own
        // HttpHeaders, as appHeaders and bearerHeaders do by creating new ones.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return new HttpEntity<>(params, headers);
    }

    private HttpHeaders appHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // Basic credentials are the app key and secret joined by a colon and Base64-encoded over
        // their UTF-8 bytes.
        String pair = appKey + ":" + appSecret;
        headers.set(HttpHeaders.AUTHORIZATION,
            "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        return headers;
    }

    private static HttpHeaders bearerHeaders(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        // Without a token the request goes out with no Authorization header at all.
        if (accessToken != null) {
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        }
        return headers;
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty parameter; the UnsupportedEncodingException branch
            // cannot run, since every Java platform must support UTF-8.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Builds a signed request address. It draws a millisecond timestamp and a random 32-character hex
 * nonce and hashes them with the app key, the request body and the secret. It then appends key,
 * timestamp, nonce and signature as query parameters. The class holds no state and cannot be
 * instantiated.
 */
package com.gardevik.etender.system.web.rest.util;

import com.gardevik.etender.common.cons.CloudAuthConsts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Cubicost 免费试用申请: 给云平台试用接口的请求签名
 * <p>
 * 签名 sign = md5(appSecret + appKey + timestamp + nonce + 请求体 + appSecret) 的大写十六进制,
 * 与 appKey, timestamp, nonce 一起作为查询参数附在地址后面。
 */
public final class CubicostFreeApply {

    /**
     * 云平台分配给本应用的签名密钥; 占位符, 部署时替换
     */
    private static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";

    private CubicostFreeApply() {
    }

    /**
     * 给请求签名
     *
     * @param url     试用接口地址
     * @param payload 请求体 (JSON)
     * @return 带签名参数的地址
     */
    public static String signPayRequest(String url, String payload) {
        String appKey = CloudAuthConsts.SERVICE_KEY;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // A null body is signed as the empty string.
        String body = payload == null ? "" : payload;
        String sign = StringUtil.md5Enc(APP_SECRET + appKey + timestamp + nonce + body + APP_SECRET)
            .toUpperCase(Locale.ROOT);

        StringBuilder signed = new StringBuilder(url);
        // Uses & when url already has a query, so "/apply?x=1" continues with "&appKey=",
        // otherwise "?".
        signed.append(url.indexOf('?') < 0 ? '?' : '&');
        // Only appKey is URL-encoded; timestamp, nonce and sign contain only digits or hex
        // characters.
        signed.append("appKey=").append(encode(appKey));
        signed.append("&timestamp=").append(timestamp);
        signed.append("&nonce=").append(nonce);
        signed.append("&sign=").append(sign);
        return signed.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}

package com.gardevik.etender.system.web.rest.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 编码工具 (TBQ 客户端跳转参数用 Base64 传递)
 */
public final class Coder {

    private Coder() {
    }

    /**
     * Base64 (标准或 URL 安全字母表) 解码为 UTF-8 字符串; 不是合法 Base64 时返回 null
     */
    public static String decodeBase64(String str) {
        if (str == null) {
            return null;
        }
        // Form and query decoding turns '+' into a space, so spaces are turned back into '+'.
        String s = str.trim().replace(' ', '+');
        try {
            // '-' and '_' occur only in the URL-safe alphabet; a URL-safe string without them
            // decodes the same with either decoder.
            if (s.indexOf('-') >= 0 || s.indexOf('_') >= 0) {
                return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
            }
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

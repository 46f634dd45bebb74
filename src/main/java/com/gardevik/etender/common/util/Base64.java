package com.gardevik.etender.common.util;

import java.nio.charset.StandardCharsets;

/**
 * 文本的 Base64 编解码 (UTF-8)。
 * 解码时也接受 URL 安全字母表 (- _)、缺少的 = 补齐, 以及查询参数里由 + 变成的空格,
 * 因为 TBQ 客户端把 Base64 放在 URL 查询参数里传来。
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeToString(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException 不是 Base64 文本时
     */
    public static String decodeToString(String base64) {
        // '-' and '_' sit where '+' and '/' sit in the standard alphabet.
        String s = base64.replace(' ', '+').replace('-', '+').replace('_', '/');
        // Restores padding: length 6 gets "==" and length 7 gets "=". A remainder of 1 is left for
        // the decoder to reject.
        int rest = s.length() % 4;
        if (rest == 2) {
            s = s + "==";
        } else if (rest == 3) {
            s = s + "=";
        }
        return new String(java.util.Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}

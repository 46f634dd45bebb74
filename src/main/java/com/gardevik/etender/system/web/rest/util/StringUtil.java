/*
 * Static string helpers for blank checks, format checks by regular expression, MD5 hex digests and
 * random identifiers; the patterns are compiled once and shared.
 */
package com.gardevik.etender.system.web.rest.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Digits are needed on both sides of a decimal point: "1.5" and "-3" pass, ".5" and "1." fail,
     * and exponents are not accepted.
     */
    private static final Pattern NUMERIC = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    private StringUtil() {
    }

    /**
     * 空串: null, 长度为 0 或只有空白
     */
    public static boolean isNull(String str) {
        // Whitespace-only text counts as blank because trim removes it, so "  " gives true.
        return str == null || str.trim().isEmpty();
    }

    /**
     * null 转为空串
     */
    public static String processNullStr(String str) {
        return str == null ? "" : str;
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    /**
     * 是否为数字 (整数或小数, 可带正负号)
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str.trim()).matches();
    }

    /**
     * md5, 32 位小写十六进制; null 返回 null
     */
    @SuppressWarnings("deprecation")
    public static String md5Enc(String str) {
        if (str == null) {
            return null;
        }
        return Hashing.md5().hashString(str, StandardCharsets.UTF_8).toString();
    }

    /**
     * 32 位 UUID (不带 "-")
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 唯一键: 毫秒时间戳 + 6 位随机数
     */
    public static String getUniqueKey() {
        // Millisecond time followed by a zero-padded 0 to 999999; a time of 123 and a random 42
        // give "123000042".
        return System.currentTimeMillis() + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }
}

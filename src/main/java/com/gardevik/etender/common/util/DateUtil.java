/*
 * Converts between Date and text in the server's default time zone, always writing with seconds
 * and reading any of three patterns. A new SimpleDateFormat is created per call because that class
 * keeps parse state, so the static methods can be called from any thread.
 */
package com.gardevik.etender.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与文本互转, 格式 yyyy-MM-dd HH:mm:ss (时区为服务器默认时区)
 */
public final class DateUtil {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** 解析时依次尝试的格式: 带秒, 不带秒, 只有日期 */
    private static final String[] PARSE_PATTERNS = {DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private DateUtil() {
    }

    /**
     * 日期转文本; null 时返回 null
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_TIME).format(date);
    }

    /**
     * 文本转日期; 空文本返回 null, 不是日期的文本抛 IllegalArgumentException
     */
    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // parse stops at the first unmatched character without failing, so the whole text must
            // be consumed; trailing characters after a valid date reject that pattern, and text
            // without seconds falls through to the second pattern.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("Unparseable date: " + text);
    }
}

package com.gardevik.etender.common.util;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 数值工具: 判断文本是否为数字, 以及不丢精度的加法和乘法。
 * <p>
 * 数字的规则 (isNumeric / isNumber 一致): 可带正负号的十进制数, 可有小数点和指数部分,
 * 如 "12", "-0.5", ".5", "1.2E7" (Double 转成文本时的科学计数法)。
 * 空文本、null、"null"、带千分位逗号、带 % 或空白的文本都不是数字;
 * 判断为数字的文本一定能用 Double.valueOf / new BigDecimal 解析。
 */
public final class DataUtil {

    /**
     * Accepts "1." and "5e-3". Rejects "NaN", "Infinity" and " 1", which Double.valueOf would
     * accept, and "1,000".
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private DataUtil() {
    }

    /**
     * 对象 (通常是行数据里的值) 转成文本后是否为数字; 数值对象须是有限值。
     */
    public static boolean isNumeric(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Number) {
            // NaN and infinite values are rejected, matching the text rule.
            return Double.isFinite(((Number) value).doubleValue());
        }
        return NUMBER.matcher(value.toString()).matches();
    }

    /**
     * 判断是否是数字类型, 规则同 isNumeric
     */
    public static boolean isNumber(String value) {
        return isNumeric(value);
    }

    /**
     * 两数相乘, 按十进制计算, 不带二进制浮点误差 (如 0.07 * 100 = 7.0), 不做舍入
     */
    public static double mul(double v1, double v2) {
        // BigDecimal.valueOf goes through Double.toString, so 0.07 is taken as exactly 0.07. The
        // result is rounded once, to the nearest double.
        return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * 两数相加, 按十进制计算, 不带二进制浮点误差 (如 0.1 + 0.2 = 0.3), 不做舍入
     */
    public static double sum(double v1, double v2) {
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }
}

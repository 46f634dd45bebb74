/*
 * Pins down DataUtil.isNumeric and isNumber as accepting only text that both Double.valueOf and
 * new BigDecimal parse. It also pins down sum and mul as returning the decimal result rather than
 * the binary floating-point one.
 */
package com.gardevik.etender.common.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 数字判断规则, 以及十进制加乘 (金额、数量、费率的计算依赖它们)
 */
class DataUtilTest {

    @Test
    void numericTextIsWhatTheCallersCanParse() {
        for (String s : new String[]{"12", "-0.5", "+3", ".5", "5.", "1.2345678E7", "1E-5"}) {
            assertThat(DataUtil.isNumeric(s)).as(s).isTrue();
            assertThat(DataUtil.isNumber(s)).as(s).isTrue();
            // 调用方判断为数字后直接解析
            Double.valueOf(s);
            new BigDecimal(s);
        }
        // isNumeric accepts any Object, and a Double is judged by its value.
        assertThat(DataUtil.isNumeric(12.5d)).isTrue();
        // String.valueOf(123456789.0) gives 1.23456789E8, so the exponent form that
        // Double.toString produces must count as numeric.
        assertThat(DataUtil.isNumeric(String.valueOf(123456789.0d))).isTrue();
    }

    @Test
    void emptyTextAndNonNumbersAreNotNumeric() {
        // The list includes text that Double.valueOf accepts but BigDecimal does not: NaN,
        // Infinity, 12d, and surrounding spaces, which Double.valueOf trims. All of it must be
        // rejected.
        Object[] values = {null, "", "null", String.valueOf((Object) null), "1,000", "10%", " 12", "12 ", "abc",
                "-", ".", "1e", "NaN", "Infinity", "0x1F", "12d", Double.NaN};
        for (Object v : values) {
            assertThat(DataUtil.isNumeric(v)).as(String.valueOf(v)).isFalse();
        }
        assertThat(DataUtil.isNumber(null)).isFalse();
        assertThat(DataUtil.isNumber("")).isFalse();
    }

    @Test
    void sumAndMulAreDecimalExact() {
        // In plain doubles 0.1 + 0.2 is 0.30000000000000004; the exact 0.3 requires decimal
        // arithmetic.
        assertThat(DataUtil.sum(0.1, 0.2)).isEqualTo(0.3);
        assertThat(DataUtil.mul(0.07, 100)).isEqualTo(7.0);
        assertThat(DataUtil.mul(12.5, 0.01)).isEqualTo(0.125);
        // In plain doubles 1.005 * 1000 is 1004.9999999999999, so 1005.0 shows that the product is
        // computed in decimal.
        assertThat(DataUtil.mul(1.005, 1000)).isEqualTo(1005.0);
        assertThat(DataUtil.mul(3.3, 3)).isEqualTo(9.9);
    }
}

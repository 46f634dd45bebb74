/*
 * Checks that DateUtil formats dates as yyyy-MM-dd HH:mm:ss and parses that form, as well as the
 * shorter minute-only and date-only forms. Blank or null input gives null, and an invalid date or
 * trailing text gives IllegalArgumentException.
 */
package com.gardevik.etender.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void formatsAndParsesDateTimeText() {
        // GregorianCalendar uses the default time zone, so both sides of each comparison are in
        // local time.
        Date date = new GregorianCalendar(2011, Calendar.NOVEMBER, 11, 11, 11, 11).getTime();
        assertThat(DateUtil.formatDate(date)).isEqualTo("2011-11-11 11:11:11");
        assertThat(DateUtil.parseDate("2011-11-11 11:11:11")).isEqualTo(date);
        // Missing seconds are read as 0; missing time of day below is read as midnight.
        assertThat(DateUtil.parseDate("2011-11-11 11:11"))
                .isEqualTo(new GregorianCalendar(2011, Calendar.NOVEMBER, 11, 11, 11).getTime());
        assertThat(DateUtil.parseDate("2011-11-11")).isEqualTo(new GregorianCalendar(2011, Calendar.NOVEMBER, 11).getTime());
    }

    @Test
    void blankGivesNullAndOtherTextIsRejected() {
        assertThat(DateUtil.parseDate(null)).isNull();
        // Whitespace-only text counts as blank, not as a parse error.
        assertThat(DateUtil.parseDate(" ")).isNull();
        assertThat(DateUtil.formatDate(null)).isNull();
        // Month 13 is rejected rather than rolled over into the next year, so parsing is strict.
        assertThatThrownBy(() -> DateUtil.parseDate("2011-13-01")).isInstanceOf(IllegalArgumentException.class);
        // Trailing text is rejected, so the whole string must be consumed.
        assertThatThrownBy(() -> DateUtil.parseDate("2011-11-11 11:11:11 tomorrow")).isInstanceOf(IllegalArgumentException.class);
    }
}

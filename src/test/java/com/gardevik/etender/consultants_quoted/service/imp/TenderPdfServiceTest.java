/*
 * Checks that checkVersion reports its first argument as newer when a higher revision beats any
 * build, and not when the revision is lower.
 */
package com.gardevik.etender.consultants_quoted.service.imp;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * 招标书版本比较 (选导出路径与样式查询): 主.次.修订.构建, 依次比较
 */
class TenderPdfServiceTest {

    @Test
    void aHigherRevisionIsNewerWhateverItsBuild() {
        assertThat(TenderPdfService.PdfConfig.checkVersion("0.0.1.0", "0.0.0.4")).isTrue();
        assertThat(TenderPdfService.PdfConfig.checkVersion("0.0.0.5", "0.0.1.0")).isFalse();
    }
}

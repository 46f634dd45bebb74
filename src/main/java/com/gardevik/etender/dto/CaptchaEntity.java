/*
 * Pairs a captcha key with the stream of its image.
 */
package com.gardevik.etender.dto;

import java.io.InputStream;

/**
 * 图片验证码
 */
public class CaptchaEntity {

    private String captchaKey;
    /**
     * The stream is only held here; whoever reads it is responsible for closing it.
     */
    private InputStream inputStream;  // 验证码图片

    public String getCaptchaKey() {
        return captchaKey;
    }

    public void setCaptchaKey(String captchaKey) {
        this.captchaKey = captchaKey;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

}

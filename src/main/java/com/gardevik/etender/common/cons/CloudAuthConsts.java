package com.gardevik.etender.common.cons;

import com.gardevik.paas.colibri.client.EmailClient;

/**
 * 云平台 (用户中心 / 邮件服务) 的常量
 */
public final class CloudAuthConsts {

    /** 云平台分配给本应用的 app key; 占位符, 部署时替换 */
    public static final String SERVICE_KEY = "SERVICE_KEY_PLACEHOLDER";

    /** 云平台邮件服务客户端 (colibri) */
    public static final EmailClient client = new EmailClient(SERVICE_KEY);

    /**
     * Only constants. The client is built once when the class loads and is shared by all callers.
     */
    private CloudAuthConsts() {
    }
}

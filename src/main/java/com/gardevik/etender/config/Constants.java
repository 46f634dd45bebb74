package com.gardevik.etender.config;

import com.gardevik.paas.colibri.client.EmailClient;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 常量
 */
public final class Constants {

    /**
     * 表示未报价的金额文本: "-" (未报价汇总的初值, 见 FileCacheServiceImp.getNoQuotedValueAndCount)。空文本不在其中:
     * 带公式的单价分析行 rateExpr 为空, 单价在 rate 中 (Itembreakdown.itembreakdownToJson)
     */
    public static final Set<String> UNPRICED = ImmutableSet.of("-");

    /**
     * 云平台邮件服务分配给本应用的 service key; 占位符, 部署时替换
     */
    public static final String SERVICE_KEY = "SERVICE_KEY_PLACEHOLDER";

    /**
     * 云平台邮件服务客户端 (colibri)
     */
    public static final EmailClient client = new EmailClient(SERVICE_KEY);

    /**
     * Not instantiable; holds only static members.
     */
    private Constants() {
    }
}

package com.gardevik.etender.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties specific to Etender.
 */
@ConfigurationProperties(prefix = "application", ignoreUnknownFields = false)
// 读取application.yml配置类,属性名称前缀为application
public class ApplicationProperties {

}

/*
 * Spring Boot binds settings under the apptype prefix into these three fields through the setters:
 * the run-mode type text, the evaluate flag for the evaluation desktop edition, and the indexdb
 * version text. Fields not set stay null or false.
 */
package com.gardevik.etender.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 程序运行模式: type 为 ps / postgresql / 其它(mysql); evaluate 为评标桌面版
 */
@ConfigurationProperties(prefix = "apptype")
public class AppTypeProperties {

    private String type;

    private boolean evaluate;

    private String indexdbVersion;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEvaluate() {
        return evaluate;
    }

    public void setEvaluate(boolean evaluate) {
        this.evaluate = evaluate;
    }

    public String getIndexdbVersion() {
        return indexdbVersion;
    }

    public void setIndexdbVersion(String indexdbVersion) {
        this.indexdbVersion = indexdbVersion;
    }
}

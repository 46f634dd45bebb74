/*
 * Lazy singleton that resolves install paths and database connection settings from JVM system
 * properties with fixed fallbacks. The constructor runs once, on the first getInstance call,
 * resolving the data directory to an absolute path, creating it if missing, and fixing the host.
 * The other getters read their property on every call, so later changes to system properties reach
 * them but not the data directory or host.
 */
package com.gardevik.etender.config;

import java.io.File;

/**
 * 安装相关的配置: 数据目录与数据库地址。
 * 取 Java 系统属性 (-Detender.dir=... 等), 没有时用默认值。
 */
public class ServerConfiguration {

    private static ServerConfiguration instance;

    private final String etenderDir;
    private final String host;

    private ServerConfiguration() {
        // A relative path resolves against the working directory, e.g. the default "etender-data"
        // becomes that directory's "etender-data" subfolder; mkdirs does nothing when it already
        // exists.
        etenderDir = new File(System.getProperty("etender.dir", "etender-data")).getAbsolutePath();
        new File(etenderDir).mkdirs();
        host = System.getProperty("etender.db.host", "localhost");
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ServerConfiguration getInstance() {
        if (instance == null) {
            instance = new ServerConfiguration();
        }
        return instance;
    }

    /**
     * 数据目录, 存放上传文件、jsondb 等
     */
    public String getEtenderDir() {
        return etenderDir;
    }

    /**
     * 服务目录, 存放 TBQServerDB.db
     */
    public String getServerDir() {
        return System.getProperty("etender.server.dir", etenderDir);
    }

    public String getInstallPath() {
        return System.getProperty("etender.install.path", etenderDir);
    }

    public String getPgsqlDir() {
        return System.getProperty("etender.pgsql.dir", etenderDir + File.separator + "pgsql");
    }

    public String getPgsqlHost() {
        // Falls back to the host from etender.db.host, default localhost, rather than a fixed
        // value.
        return System.getProperty("etender.pgsql.host", host);
    }

    public String getPgsqlPort() {
        return System.getProperty("etender.pgsql.port", "5432");
    }

    public String getPgsqlUser() {
        return System.getProperty("etender.pgsql.user", "postgres");
    }

    public String getPgsqlPassword() {
        return System.getProperty("etender.pgsql.password", "");
    }

    public String getHost() {
        return host;
    }

    public String getMysqlPort() {
        return System.getProperty("etender.mysql.port", "3306");
    }

    public String getEtenderDBName() {
        return System.getProperty("etender.db.name", "etender");
    }
}

/*
 * Opens a new SQLite JDBC connection on every request, pointing at the database file that
 * SqliteThreadLocal holds for the calling thread, so one data source reaches different files on
 * different threads.
 */
package com.gardevik.etender.common.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * SQLite 数据源, 每次取连接时按当前线程的库文件 (SqliteThreadLocal) 打开
 */
public class SQLiteDataSource extends AbstractDataSource {

    @Override
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + SqliteThreadLocal.getDbPath());
    }

    /**
     * The credentials are ignored; the connection is opened exactly as by the no-argument form.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection();
    }
}

/*
 * Runs streaming MySQL queries through a Druid connection pool whose host, port and database name
 * come from ServerConfiguration. isCanConnected creates the shared instance and reports whether
 * the pool started. isHaveProject and doETLwork reuse that instance, so isCanConnected must be
 * called first. Each query is a RunSql subclass that supplies the SQL, receives every row and is
 * told when the rows end. The pool is closed at the end of doETLwork and when isHaveProjects finds
 * no project.
 */
package com.gardevik.etender.common.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.gardevik.etender.config.ServerConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public  class MysqJDBC {

    private static MysqJDBC mysqJDBC;
    private DruidDataSource dataSource;

    private void closeDataSource() {
        if(dataSource != null) {
            dataSource.close();
        }

    }

    /**
     * Set only after init returns; any exception in the constructor leaves it false.
     */
    private boolean isCanConnected = false;

    public MysqJDBC() {
        try {
            String host = ServerConfiguration.getInstance().getHost();
            String port = ServerConfiguration.getInstance().getMysqlPort();
            String dbName = ServerConfiguration.getInstance().getEtenderDBName();
            String url = "jdbc:mysql://localhost:3306/etender?useUnicode=true&characterEncoding=utf-8&autoReconnect=true&zeroDateTimeBehavior=convertToNull&allowMultiQueries=true";

            url = url.replaceFirst("localhost", host);
            url = url.replaceFirst("3306", port);
            url = url.replaceFirst("etender", dbName);


            dataSource = new DruidDataSource();
            dataSource.setUrl(url);
            dataSource.setUsername("root");
            //尝试第一次连接
            dataSource.setInitialSize(1);

            //如果出错，不尝试连接
            dataSource.setConnectionErrorRetryAttempts(0);
            // With zero retries and break-after-failure set, a failed connection attempt is not
            // retried in the background.
            dataSource.setBreakAfterAcquireFailure(true);

            //最小尝试连接
            dataSource.setMinIdle(1);
            //最大连接
            dataSource.setMaxActive(20);

            //当没借款连接使用的时候，连接保持的最大时间30秒
            dataSource.setRemoveAbandoned(true);
            // The timeout is in seconds: a connection borrowed for longer than 30 s can be
            // reclaimed by the pool.
            dataSource.setRemoveAbandonedTimeout(30);
            //配置获取连接等待超时的时间
            dataSource.setMaxWait(2000);

            //配置间隔多久才进行一次检测，检测需要关闭的空闲连接，单位是毫秒
            dataSource.setTimeBetweenEvictionRunsMillis(20000);

            //设置验证sql
            dataSource.setValidationQuery("SELECT 'x'");


            dataSource.setTestWhileIdle(true);
            dataSource.setTestOnBorrow(true);
            dataSource.init();

            isCanConnected = true;

        } catch (Exception e) {
        }
    }


    public static boolean isCanConnected() {
        if(mysqJDBC == null) {
            mysqJDBC = new MysqJDBC();
        }
        return mysqJDBC.isCanConnected;

    }

    public static boolean isHaveProject() {
        return mysqJDBC.isHaveProjects();
    }

    /**
     * Runs each query in list order; a query that throws is printed and the rest still run. The
     * pool is then closed in every case, and the first failure, if any, is rethrown wrapped. A
     * null list only closes the pool.
     */
    public static void doETLwork(List<RunSql> runs) {
        Exception failure = null;
        if (null != runs) {
            for(RunSql run : runs) {
                try {
                    mysqJDBC.run(run);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
        }
        mysqJDBC.doETLworkEnd();
        if (failure != null) {
            throw new IllegalStateException("ETL work failed", failure);
        }

    }

    /**
     * Rows go to runSql.run one at a time, then afterRun is called once; if a row throws, afterRun
     * is skipped and the exception propagates.
     */
    private void run(RunSql runSql) throws SQLException {

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs= null;
        try {

            conn = dataSource.getConnection();
            //关键参数ResultSet.TYPE_FORWARD_ONLY
            ps = conn.prepareStatement(runSql.sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            //关键参数
            ps.setFetchSize(runSql.runSize);
            rs = ps.executeQuery();
            while(rs.next()){
                runSql.run(rs);
            }
            runSql.afterRun();

        } finally {
                // Closing happens only when a connection was obtained; close errors are printed,
                // not rethrown.
                if (conn != null) {
                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (ps != null) {
                            ps.close();
                        }
                        conn.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
        }
    }
    /**
     * True when t_project_query has at least one row. A count of 0 or an SQLException gives false,
     * and the finally block then closes the pool, so this instance runs no further queries.
     */
    public boolean isHaveProjects() {
        boolean isHave = false;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs= null;
        try {

            conn = dataSource.getConnection();
            //关键参数ResultSet.TYPE_FORWARD_ONLY
            String sql = "select count(*) as sumSize from t_project_query";
            ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = ps.executeQuery();
            int sumSize = 0;
            while(rs.next()){
                sumSize = rs.getInt("sumSize");
            }
            rs.close();
            ps.close();

            if (sumSize >0) {
                isHave = true;
            }




        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (!isHave) {
                doETLworkEnd();
            }
        }



        return isHave;

    }
    public void doETLworkEnd() {
        closeDataSource();
        return;
    }

    public static abstract class RunSql {
        /**
         * Default fetch size for setFetchSize; a subclass may change runSize before its query
         * runs.
         */
        public final static int DEFAULT = 700;
        public int runSize = DEFAULT ;
        public String sql;
        public abstract void run(ResultSet rs) throws SQLException;
        public abstract void afterRun() throws SQLException;
    }
}

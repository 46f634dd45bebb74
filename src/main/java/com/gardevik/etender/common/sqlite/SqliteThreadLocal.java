/*
 * Keeps a database file path for each thread: switchDb sets it for the calling thread, and
 * getDbPath falls back to a fixed database file under the server directory.
 */
package com.gardevik.etender.common.sqlite;

import com.gardevik.etender.config.ServerConfiguration;

public class SqliteThreadLocal {
    private static final ThreadLocal<String> dbPathThreadLocal = new ThreadLocal<String>();
    public static void switchDb(String dbName) {
        dbPathThreadLocal.set(dbName);
    }
    public static String getDbPath() {
       // The fallback is computed once per thread and cached; if the lookup throws, the initial
       // value is cached and never retried.
       if( dbPathThreadLocal.get()==null){
           String db="";
           try {
               db=ServerConfiguration.getInstance().getServerDir()+"\\TBQServerDB.db";

           } catch (Exception e) {
               e.printStackTrace();
           }
           dbPathThreadLocal.set(db);
       }
        return dbPathThreadLocal.get();
    }
}

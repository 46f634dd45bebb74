/*
 * Makes dated pg_dump backups of the PostgreSQL database and prunes old ones, acting only when the
 * app type is "ps" or evaluation mode is on. The constructor resolves the dump folder and the
 * PostgreSQL bin folder once, and both backup and clean rely on those fields. backup writes into a
 * folder named with today's yyyy-MM-dd date. clean deletes folders whose names parse in that
 * format as more than four days old, so both share the sdf pattern.
 */
package com.gardevik.etender.config;

import com.google.common.base.Objects;
import com.google.common.io.Files;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 备份文件相关
 */
@Component
public class BackUpPgsqlConfiguration {
    private final Logger logger = LoggerFactory.getLogger(BackUpPgsqlConfiguration.class);
    /**
     * 存放路径
     */
    private String storageDir;
    /**
     * Used both to name and to parse backup folders, so a name written by backup is read back by
     * daysDiff.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private String host;
    private String port;
    private String dbName;
    private String pgsqlBinPath;
    private AppTypeProperties appTypeProperties;

    BackUpPgsqlConfiguration(AppTypeProperties appTypeProperties) {
        this.appTypeProperties = appTypeProperties;
        // 更新SQL文件存放路径
        try {
            if (Objects.equal(appTypeProperties.getType(), "ps")
                || appTypeProperties.isEvaluate()) {
                storageDir = ServerConfiguration.getInstance().getPgsqlDir();
                if (storageDir != null) {
                    // Each forward slash becomes one backslash, e.g. C:/data/pg turns into
                    // C:\data\pg before sql is appended.
                    storageDir = storageDir.replaceAll("/", "\\\\")
                                 + File.separator + "sql";
                }
                host = ServerConfiguration.getInstance().getPgsqlHost();
                port = ServerConfiguration.getInstance().getPgsqlPort();
                dbName = ServerConfiguration.getInstance().getEtenderDBName();
                pgsqlBinPath = ServerConfiguration.getInstance().getInstallPath();
                if (pgsqlBinPath != null) {
                    // Each doubled backslash collapses to one, e.g. C:\\app becomes C:\app, before
                    // pgsql and bin are appended.
                    pgsqlBinPath = pgsqlBinPath.replaceAll(
                                       "\\\\\\\\", "\\\\")
                                   + File.separator
                                   + "pgsql"
                                   + File.separator
                                   + "bin";
                }
            }

        } catch (Exception e) {
            // A failure is printed and swallowed, leaving the later fields null; backup then skips
            // the dump, because it needs both paths.
            e.printStackTrace();
        }
    }

    public void clean() {
        if (Objects.equal(appTypeProperties.getType(), "ps")
            || appTypeProperties.isEvaluate()) {
            logger.info("开始删除备份文件...");
            long startTime = System.currentTimeMillis();
            try {
                if (storageDir != null) {
                    File deleteFile = new File(storageDir);
                    File[] deleteFiles = deleteFile.listFiles();
                    if (deleteFiles != null) {
                        for (File file : deleteFiles) {
                            // A name that is not a date makes daysDiff return 0, so it is kept. A
                            // folder dated five days back gives at least 5 and is deleted, while
                            // one dated four days back gives 4 and stays.
                            if (daysDiff(file.getName()) > 4) {
                                deleteFile(file);
                            }
                        }
                    }
                }
                logger.info("删除备份文件结束,总耗时：[{}]毫秒",
                            System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void backup() {
        if (Objects.equal(appTypeProperties.getType(), "ps")
            || appTypeProperties.isEvaluate()) {
            logger.info("开始备份sql文件...");
            long startTime = System.currentTimeMillis();
            try {
                if (pgsqlBinPath != null
                    && storageDir != null) {
                    // The path is <storageDir>\<today>\etender.dmp, so a second run on the same
                    // day targets the same file.
                    String backupDir = storageDir
                                       + File.separator
                                       + getFileName()
                                       + File.separator
                                       + "etender.dmp";
                    Files.createParentDirs(new File(backupDir));
                    String[] commond = new String[3];
                    commond[0] = "cmd.exe";
                    commond[1] = "/c";
                    // Runs via cmd.exe /c with pgsqlBinPath as the working directory, which is
                    // what lets the relative .\pg_dump.exe resolve; the output path is quoted so
                    // spaces in it stay one argument.
                    String command =
                        ".\\pg_dump.exe"
                        + " -h " + host
                        + " -U postgres -p "
                        + port
                        + " -d "
                        + dbName
                        + " -f "
                        + "\"" + backupDir + "\"";
                    commond[2] = command;
                    Runtime run = Runtime.getRuntime();
                    Process process = run.exec(commond, null, new File(pgsqlBinPath));
                    int exitCode = process.waitFor();
                    // A non-zero exit returns before the timing log, so that log appears only
                    // after a successful dump or when a path was missing.
                    if (exitCode != 0) {
                        logger.error("备份sql文件失败,退出码：[{}]", exitCode);
                        return;
                    }
                }
                logger.info("备份sql文件结束,总耗时：[{}]毫秒",
                            System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whole days from midnight of the parsed date to now, truncated by integer division; an
     * unparseable name prints the error and yields 0.
     */
    private long daysDiff(String date) {
        try {
            Date oldDate = sdf.parse(date);
            Date nowDate = new Date();
            long diff = nowDate.getTime() - oldDate.getTime();
            return diff / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String getFileName() {
        return sdf.format(new Date());
    }

    /**
     * Depth-first: a folder is deleted only if it is empty after its children were handled, so one
     * undeletable child keeps its parent.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteFile(f);
            }
            if (file.listFiles().length == 0) {
                logger.info("删除文件夹：[{}]", file);
                file.delete();
            }
        } else {
            logger.info("删除文件：[{}]", file);
            file.delete();
        }
    }

}

/*
 * Tracks file-conversion tasks in a static Guava cache keyed by generated ids. createTask has to
 * come first, since it assigns the id. startTask then, if the server manager reports healthy,
 * submits a FileTask to the shared executor. That task loads the zip stored under the id, unzips
 * it, gives the extracted files to the task and runs it. Status moves from RUNNING to DONE or
 * FAIL. findStatus and findTask read tasks back from the cache and treat unknown or expired ids as
 * FAIL or absent.
 */
package com.gardevik.etender.service.core.impl;

import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.thread.ListeningExecutorServiceImp;
import com.gardevik.etender.common.thread.ServerManagerService;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.domain.FileConvertTask;
import com.gardevik.etender.service.core.i.TaskService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 *  The type Task service imp.
 *
 */
@Service
public class TaskServiceImp implements TaskService {
    private Logger log = LoggerFactory.getLogger(this.getClass());
    private ServerManagerService serverManagerService;
    private ListeningExecutorServiceImp listeningExecutorServiceImp;
    private StorageService storageService;

    /**
     * Static, so every instance shares one cache. Entries expire two hours after they are put.
     * Status changes mutate the cached object in place and are not cache writes, so they don't
     * extend that time.
     */
    public static Cache<String, FileConvertTask> fileConvertTaskMapCache = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.HOURS).build();

    public TaskServiceImp(ServerManagerService serverManagerService, ListeningExecutorServiceImp listeningExecutorServiceImp, StorageService storageService) {
        this.serverManagerService = serverManagerService;
        this.listeningExecutorServiceImp = listeningExecutorServiceImp;
        this.storageService = storageService;
    }

    @Override
    public String createTask(FileConvertTask fileConvertTask) {
        // The same id later names the zip file and the unzip directory that doConvert loads, so
        // the source file is expected under this id.
        String taskId = ObjectId.id();
        fileConvertTask.id = taskId;
        fileConvertTaskMapCache.put(taskId, fileConvertTask);
        return taskId;
    }

    @Override
    public boolean startTask(String taskId) {
        FileConvertTask fileConvertTask = fileConvertTaskMapCache.getIfPresent(taskId);
        // An unknown or expired id returns false and changes nothing.
        if (fileConvertTask != null) {
            if (this.serverManagerService.isHealthy()) {
                this.listeningExecutorServiceImp.newTask(new FileTask(fileConvertTask) {
                    @Override
                    public void onSuccess() {
                        // 1: 运行中, 2: 成功
                        if(this.fileConvertTask.status==FileConvertTask.RUNNING){
                            this.fileConvertTask.status=FileConvertTask.DONE;
                        }
                        this.fileConvertTask.finishTime=System.currentTimeMillis();
                    }

                    @Override
                    public void onFailure(Throwable thrown) {
                        log.info(thrown.getMessage());
                        // 3: 失败
                        this.fileConvertTask.status=FileConvertTask.FAIL;
                    }

                    @Override
                    public void run() throws Exception {
                        this.fileConvertTask.status=FileConvertTask.RUNNING;
                        // The initial true is always overwritten by doConvert's result.
                        boolean isFail = true;
                        String fileName = this.fileConvertTask.id;
                        isFail = this.doConvert(fileName, this.fileConvertTask);
                        if (isFail) {
                            // doConvert signals failure with true, and throwing turns it into an
                            // exception out of run.
                            throw new RunFailException("run task fail");
                        }
                    }

                    private boolean doConvert(String fileName, FileConvertTask fileConvertTask) throws Exception {
                        boolean isFail = true;
                        // 加载原文件
                        Resource zipFile = storageService.loadFile(fileName, "tbq-client-source-file-dir");
                        // Spring's Resource.getFile throws an IOException when the resource can't
                        // be resolved as a file, and that exception also leaves run.
                        if (zipFile.getFile() != null && zipFile.getFile().exists() && zipFile.getFile().isFile()) {
                            boolean isUnzip = storageService.unZipFile(zipFile.getFile(), "tbq-client-unzip-file-dir", "123456");
                            if (isUnzip) {
                                // 加载解压文件夹目录
                                Resource storeDir = storageService.loadFile(fileName, "tbq-client-unzip-file-dir");
                                if (storeDir.getFile() != null && storeDir.getFile().exists() && storeDir.getFile().isDirectory()) {
                                    // File.listFiles returns only the directory's direct children.
                                    // They are set on the task before run so the conversion can
                                    // see them.
                                    fileConvertTask.files = storeDir.getFile().listFiles();
                                    fileConvertTask.run();
                                    isFail = false;
                                }
                            }
                        }
                        return isFail;
                    }
                });
                return true;
            }
            // An unhealthy server queues nothing and marks the task FAIL at once.
            fileConvertTask.status = FileConvertTask.FAIL;
        }
        return false;
    }


    public class RunFailException extends RuntimeException {
        /**
         * serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Instantiates a new runtime exception.
         *
         * @param msg the msg
         */
        public RunFailException(String msg) {
            super(msg);
        }

        /**
         * Instantiates a new runtime exception.
         *
         * @param msg the msg
         * @param t   the cause
         */
        public RunFailException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    @Override
    public int findStatus(String taskId) {
        FileConvertTask fileConvertTask = fileConvertTaskMapCache.getIfPresent(taskId);
        // A missing or expired id reads as FAIL, so callers can't tell expiry from a failed
        // conversion.
        return fileConvertTask != null ? fileConvertTask.status : FileConvertTask.FAIL;
    }

    @Override
    public FileConvertTask findTask(String taskId) {
        return fileConvertTaskMapCache.getIfPresent(taskId);
    }

    /**
     * Holds the same object the cache holds, so status changes made in the callbacks are visible
     * through findStatus and findTask.
     */
    public static abstract class FileTask extends ListeningExecutorServiceImp.Task<FileConvertTask> {
        public FileConvertTask fileConvertTask;

        public FileTask(FileConvertTask fileConvertTask) {
            this.fileConvertTask = fileConvertTask;
        }
    }
}

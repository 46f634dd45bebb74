/*
 * Abstract serializable Runnable base for file-conversion jobs: subclasses supply run, while this
 * class fixes the status codes 0 to 6 and the job fields they share. isZip and isAES start as true
 * on every new instance.
 */
package com.gardevik.etender.domain;

import java.io.File;
import java.io.Serializable;

public abstract class FileConvertTask implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;

    public static final int WAITING = 0; //等待

    public static final int RUNNING = 1; //运行中

    public static final int DONE = 2; //完成

    public static final int FAIL = 3; //失败

    public static final int HASUPLOAD = 4; //已上传压缩包

    public static final int PASSWORD_WRONG = 5;   //密码错误

    public static final int VERSION_ERROR = 6;  //客户端版本过低

    /**
     * A version number kept apart from the status codes, even though it has the same value as
     * RUNNING.
     */
    public static final int VERSION_1 = 1;

    public static final boolean FILE_DELETED = true;

    public static final boolean FILE_NOT_DELETED = false;

    public String id;

    public String userId;

    public long createTime;

    public long finishTime;

    public boolean isZip = true;

    public boolean isDelete;

    public File[] files;

    public boolean isAES = true;
}

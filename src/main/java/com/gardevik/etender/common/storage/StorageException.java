/*
 * Unchecked exception for storage path and read/write failures, with message-only and
 * message-plus-cause constructors.
 */
package com.gardevik.etender.common.storage;

/**
 * 文件存储出错 (路径非法、读写失败); 非受检异常
 */
public class StorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}

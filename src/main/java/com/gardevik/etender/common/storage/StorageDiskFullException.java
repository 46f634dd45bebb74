/*
 * Storage exception thrown when no configured directory has free space at or above the threshold.
 */
package com.gardevik.etender.common.storage;

public class StorageDiskFullException extends StorageException {

    private static final long serialVersionUID = 1L;

    public StorageDiskFullException(String message) {
        super(message);
    }

    public StorageDiskFullException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Storage settings bound under the storage prefix: the free-space threshold in bytes, the main
 * directory list and the index list, which falls back to a copy of the main one.
 */
package com.gardevik.etender.common.storage;

import com.gardevik.etender.config.ServerConfiguration;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.Assert;

@ConfigurationProperties("storage")
public class StorageProperties {

    private static final int MEGABYTES = 1024 * 1024;

    /**
     * 1 × 1024 × 1024 = 1,048,576 bytes.
     */
    private static final int DEFAULT_THRESHOLD = 1 * MEGABYTES;

    private long threshold = DEFAULT_THRESHOLD;

    private List<String> fileDirs;
    private List<String> indexFileDirs;

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        // Zero passes, and since free space is never negative, every directory then counts as
        // available.
        Assert.isTrue(threshold >= 0, "threshold must be greater than 0");
        this.threshold = threshold;
    }

    public List<String> getFileDirs() {
        return fileDirs;
    }

    public List<String> getIndexFileDirs() {
        // The copy is taken on a read while the index list is null or empty; later changes to the
        // main list are not reflected.
        if ((indexFileDirs == null || indexFileDirs.isEmpty()) && fileDirs != null) {
            indexFileDirs = Lists.newArrayList(fileDirs);
        }
        return indexFileDirs;
    }

    public void setFileDirs(List<String> fileDirs) {
        // Null falls back to the etender directory; if that lookup throws, the assertion on the
        // still-null list throws IllegalArgumentException.
        if(fileDirs==null){
            try {
                fileDirs=Lists.newArrayList(ServerConfiguration.getInstance().getEtenderDir());
            } catch (Exception e) {
                Assert.isTrue(fileDirs != null,"fileDirs is null");
                e.printStackTrace();
            }

        }else {
            for (String p : fileDirs) {
                // A missing or unreadable path throws IllegalArgumentException, and the list is
                // not stored.
                Assert.isTrue(new File(p).exists(), "Path '" + p + "' does not exist");
                Assert.isTrue(new File(p).canRead(), "Path '" + p + "' cannot be read");
            }
        }
        this.fileDirs = fileDirs;
    }

    public void setIndexFileDirs(List<String> fileDirs) {
        this.indexFileDirs = fileDirs;
    }

}

/*
 * Reports storage health: up when getAvialableDisk finds a directory with enough free space, down
 * when it throws. Total, free and threshold bytes are added as details in both cases.
 */
package com.gardevik.etender.common.storage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;

public class StorageSpaceHealthIndicator extends AbstractHealthIndicator {

    private static final Log logger = LogFactory.getLog(StorageSpaceHealthIndicator.class);

    private final StorageService storageService;

    public StorageSpaceHealthIndicator(StorageService storageService) {
        this.storageService = storageService;
    }

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        try {
            // Only whether this call throws matters; the returned directory is ignored.
            storageService.getAvialableDisk();
            builder.up();
        } catch (Exception e) {
            logger.warn("Free disk space below threshold. ");
            builder.down();
        }
        long[] r = storageService.getStorageStatus();
        builder.withDetail("total", r[0])
                .withDetail("free", r[1])
                .withDetail("threshold", storageService.getThreshold());
    }
}

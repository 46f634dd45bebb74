/*
 * Schedules a daily ETL pass with Guava's scheduled service, running it only when the configured
 * app type is postgresql.
 */
package com.gardevik.etender.common.thread;

import com.gardevik.etender.config.AppTypeProperties;
import com.gardevik.etender.service.core.etl.MysqlETLTask;
import com.google.common.base.Objects;
import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TaskSchedulerJob extends AbstractScheduledService {


    private AppTypeProperties appTypeProperties;

    private MysqlETLTask mysqlETLTask;

    public TaskSchedulerJob(AppTypeProperties appTypeProperties, MysqlETLTask mysqlETLTask) {
        this.appTypeProperties = appTypeProperties;
        this.mysqlETLTask = mysqlETLTask;
    }

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void runOneIteration() throws Exception {
        // Objects.equal is null-safe, so an unset type simply skips the pass.
        if (Objects.equal(appTypeProperties.getType(), "postgresql")) {
            mysqlETLTask.doETLTask();
        }
    }

    @Override
    protected void startUp() throws Exception {
        this.log.info("TaskSchedulerJob start ..........");
    }

    @Override
    protected void shutDown() throws Exception {
        this.log.info("TaskSchedulerJob end ..........");
    }

    @Override
    protected Scheduler scheduler() {

        // The first run comes one day after start, then one every day; if an iteration throws,
        // Guava marks the service failed and no further runs happen.
        return Scheduler.newFixedRateSchedule(1, 1, TimeUnit.DAYS);
    }
}

/*
 * Boots the Spring application with configuration-property binding for the listed property
 * classes, async method execution and caching switched on. It also declares the thread pool behind
 * @Async. Once the context reports ready, it records the local base URL in a static field and
 * starts the scheduled task job. Code that reads localUrl before that event sees null.
 */
package com.gardevik.etender;

import com.gardevik.etender.common.storage.StorageProperties;
import com.gardevik.etender.common.thread.TaskSchedulerJob;
import com.gardevik.etender.config.ApplicationProperties;
import com.gardevik.etender.config.EtenderMailConfigration;
import com.gardevik.etender.config.InquiryConfigration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 启动类 (AppTypeProperties 由 DatabaseConfiguration 的 @Import 注册)
 */
@SpringBootApplication
@EnableConfigurationProperties({LiquibaseProperties.class, ApplicationProperties.class, EtenderMailConfigration.class,
    InquiryConfigration.class, StorageProperties.class})
@EnableAsync
@EnableCaching
public class EtenderApp {

    /**
     * 本机访问地址
     */
    public static String localUrl;

    public static void main(String[] args) {
        SpringApplication.run(EtenderApp.class, args);
    }

    /**
     * @Async 和 AsyncSpringLiquibase 使用的线程池
     */
    @Bean(name = "taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        // A ThreadPoolTaskExecutor only adds threads beyond the core size when its queue is full.
        // Up to 10000 tasks therefore wait behind 2 threads before the pool grows toward 50, and a
        // task is rejected only when the queue is full and all 50 threads are busy.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(50);
        executor.setQueueCapacity(10000);
        executor.setThreadNamePrefix("etender-Executor-");
        return executor;
    }

    // ApplicationReadyEvent fires after the context is refreshed and the embedded server has
    // started, so local.server.port holds the port actually bound.
    @EventListener
    public void onReady(ApplicationReadyEvent event) {
        localUrl = "http://localhost:" + event.getApplicationContext().getEnvironment().getProperty("local.server.port", "8080");
        // 每天一次的 ETL 任务 (postgresql 模式)
        event.getApplicationContext().getBean(TaskSchedulerJob.class).startAsync();
    }
}

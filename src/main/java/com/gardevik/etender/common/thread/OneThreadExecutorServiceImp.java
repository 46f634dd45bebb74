/*
 * Serial task queue: a single daemon thread runs submitted tasks one at a time in submission
 * order, so tasks never overlap. It delegates to ListeningExecutorServiceImp.submit for the same
 * run, onSuccess and onFailure routing, and uses the same shutdown sequence under Guava's service
 * lifecycle.
 */
package com.gardevik.etender.common.thread;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 单线程任务队列 (专业费率计算): 提交的任务按提交顺序一个一个执行。
 * 作为 Guava Service 由 ServerManagerService 管理。
 */
@Component
public class OneThreadExecutorServiceImp extends AbstractIdleService {

    private static final long STOP_WAIT_SECONDS = 5;

    /**
     * newSingleThreadExecutor keeps an unbounded first-in-first-out queue, which is what gives the
     * one-after-another order.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setNameFormat("etender-one-thread-%d").setDaemon(true).build()));

    /**
     * 提交任务: 排在之前提交的任务之后执行 task.run(), 正常结束后调用 onSuccess(), 抛出异常时调用 onFailure(异常)。
     */
    public void newTask(Task<?> task) {
        ListeningExecutorServiceImp.submit(executor, task);
    }

    @Override
    protected void startUp() {
        // 线程在构造时已建好, 启动前提交的任务也会执行
    }

    @Override
    protected void shutDown() throws InterruptedException {
        executor.shutdown();
        // After 5 seconds the running task is interrupted and anything still queued is discarded.
        if (!executor.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
            executor.shutdownNow();
        }
    }

    /**
     * 单线程队列里的任务, 约定同 ListeningExecutorServiceImp.Task
     *
     * @param <T> 任务处理的对象的类型
     */
    public abstract static class Task<T> extends ListeningExecutorServiceImp.Task<T> {
    }
}

/*
 * Runs background tasks on a fixed daemon thread pool wrapped for Guava listenable futures, and
 * lets Guava's service lifecycle shut that pool down. Callers pass a Task to newTask; the shared
 * static submit runs task.run() on the pool and then routes the outcome to onSuccess or onFailure.
 * OneThreadExecutorServiceImp reuses submit with its own single-thread executor, so both classes
 * follow the same callback rules.
 */
package com.gardevik.etender.common.thread;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 后台任务线程池 (文件转换、工程删除等), 作为 Guava Service 由 ServerManagerService 管理。
 * 线程数为 CPU 核数 (至少 2); 任务排队, 不限个数。
 * <p>
 * 本类不带 @Component: ServerManagerService 用 @Import 把它注册成 bean。
 */
public class ListeningExecutorServiceImp extends AbstractIdleService {

    private static final long STOP_WAIT_SECONDS = 5;

    /**
     * The pool size is the CPU count but at least 2, e.g. 1 core gives 2 threads and 8 cores give
     * 8; the queue is unbounded and the threads are daemons, so they do not keep the JVM alive.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()),
                    new ThreadFactoryBuilder().setNameFormat("etender-task-%d").setDaemon(true).build()));

    /**
     * 提交任务: 在池中执行 task.run(), 正常结束后调用 onSuccess(), 抛出异常时调用 onFailure(异常)。
     */
    public void newTask(Task<?> task) {
        submit(executor, task);
    }

    static void submit(ListeningExecutorService executor, Task<?> task) {
        // The task is wrapped in a Callable returning null so that a checked exception from run()
        // fails the future instead of having to be caught here.
        ListenableFuture<Void> future = executor.submit(() -> {
            task.run();
            return null;
        });
        // directExecutor runs the callback on the thread that completes the future, normally the
        // pool thread that ran the task, or on the caller's thread if the task finished before the
        // callback was added; long work in onSuccess or onFailure therefore holds that thread.
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                task.onSuccess();
            }

            @Override
            public void onFailure(Throwable thrown) {
                task.onFailure(thrown);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected void startUp() {
        // 线程池在构造时已建好, 启动前提交的任务也会执行
    }

    @Override
    protected void shutDown() throws InterruptedException {
        // Stops new submissions, waits up to 5 seconds for queued and running tasks, then
        // interrupts whatever is still running; tasks still queued at that point are dropped.
        executor.shutdown();
        if (!executor.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
            executor.shutdownNow();
        }
    }

    /**
     * 后台任务
     *
     * @param <T> 任务处理的对象的类型
     */
    public abstract static class Task<T> {

        /** 任务内容; 抛出异常即失败 */
        public abstract void run() throws Exception;

        /** run 正常结束后, 在执行任务的线程里调用 */
        public abstract void onSuccess();

        /** run 抛出异常后, 在执行任务的线程里调用 */
        public abstract void onFailure(Throwable thrown);
    }
}

/*
 * Covers the two background executors. In a Spring context built from ServerManagerService and
 * OneThreadExecutorServiceImp, the manager must become healthy, and the
 * ListeningExecutorServiceImp bean must run tasks and call onSuccess or onFailure. Standalone,
 * OneThreadExecutorServiceImp must run tasks in submission order on one thread. Tasks report back
 * through thread-safe lists, an AtomicReference and a CountDownLatch. Every wait is bounded, so a
 * stuck executor fails the test instead of hanging it.
 */
package com.gardevik.etender.common.thread;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 后台任务: ServerManagerService 管理的两个执行器在 Spring 中建立、启动, 执行任务并回调
 */
class ExecutorServiceTest {

    @Test
    void springBuildsAndStartsBothExecutorsAndTasksReportSuccessOrFailure() throws Exception {
        try (AnnotationConfigApplicationContext ctx =
                     new AnnotationConfigApplicationContext(ServerManagerService.class, OneThreadExecutorServiceImp.class)) {
            ServerManagerService manager = ctx.getBean(ServerManagerService.class);
            ListeningExecutorServiceImp executor = ctx.getBean(ListeningExecutorServiceImp.class);
            // The services start asynchronously, so isHealthy is polled every 10 ms for up to 5 s
            // rather than asserted at once.
            long deadline = System.currentTimeMillis() + 5000;
            while (!manager.isHealthy() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertThat(manager.isHealthy()).isTrue();

            List<String> events = new CopyOnWriteArrayList<>();
            AtomicReference<Throwable> failure = new AtomicReference<>();
            // One count per task, counted down from whichever callback fires, so await returns
            // only after both tasks have reported.
            CountDownLatch done = new CountDownLatch(2);
            executor.newTask(new Recording(events, failure, done, "ok", null));
            executor.newTask(new Recording(events, failure, done, "bad", new IllegalStateException("工程正被打开")));
            assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();

            // contains rather than containsExactly: the test does not depend on how the two tasks'
            // events interleave, only that the failing task never reports success.
            assertThat(events).contains("run ok", "success ok", "run bad", "failure bad").doesNotContain("success bad");
            // The exception thrown from run must reach onFailure with its message intact.
            assertThat(failure.get()).hasMessage("工程正被打开");
        }
    }

    @Test
    void oneThreadExecutorRunsTasksInOrderOnOneThread() throws Exception {
        OneThreadExecutorServiceImp executor = new OneThreadExecutorServiceImp();
        // Without Spring nothing starts this service, so it is started and awaited before any task
        // is submitted.
        executor.startAsync().awaitRunning(5, TimeUnit.SECONDS);
        List<String> order = new CopyOnWriteArrayList<>();
        List<String> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            String name = String.valueOf(i);
            executor.newTask(new OneThreadExecutorServiceImp.Task<String>() {
                @Override
                public void run() throws Exception {
                    // Task 0 sleeps 50 ms, so any parallel worker would let later tasks overtake
                    // it; the exact order checked below shows that none do.
                    Thread.sleep(name.equals("0") ? 50 : 0);
                    order.add(name);
                    threads.add(Thread.currentThread().getName());
                }

                @Override
                public void onSuccess() {
                    done.countDown();
                }

                @Override
                public void onFailure(Throwable thrown) {
                }
            });
        }
        assertThat(done.await(5, TimeUnit.SECONDS)).isTrue();
        assertThat(order).containsExactly("0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "10", "11", "12", "13", "14", "15", "16", "17", "18", "19");
        // Every recorded thread name equals the first, so all 20 tasks ran on one thread.
        assertThat(threads).containsOnly(threads.get(0));
        // Stops the executor so its thread does not outlive the test.
        executor.stopAsync().awaitTerminated(5, TimeUnit.SECONDS);
    }

    /**
     * Records run and callback events under its name and throws toThrow from run when it is set.
     * Whichever callback fires counts the shared latch down, and onFailure also stores the
     * Throwable for the caller to inspect.
     */
    private static final class Recording extends ListeningExecutorServiceImp.Task<String> {
        private final List<String> events;
        private final AtomicReference<Throwable> failure;
        private final CountDownLatch done;
        private final String name;
        private final Exception toThrow;

        Recording(List<String> events, AtomicReference<Throwable> failure, CountDownLatch done, String name, Exception toThrow) {
            this.events = events;
            this.failure = failure;
            this.done = done;
            this.name = name;
            this.toThrow = toThrow;
        }

        @Override
        public void run() throws Exception {
            events.add("run " + name);
            if (toThrow != null) {
                throw toThrow;
            }
        }

        @Override
        public void onSuccess() {
            events.add("success " + name);
            done.countDown();
        }

        @Override
        public void onFailure(Throwable thrown) {
            events.add("failure " + name);
            failure.set(thrown);
            done.countDown();
        }
    }
}

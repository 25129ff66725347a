/*
 * Checks that TaskTimeoutThreadPool cancels tasks running past its 200 ms timeout even when all of
 * its initial threads are blocked. The pool gets a TaskExecutor whose schedule counts calls and,
 * after the delay, hands the task to the pool through a one-thread scheduler; its other methods
 * throw, so any use of them fails the test. The test fills every initial thread with a 30 s sleep
 * and adds a quick task. It then expects interrupts, cancellation, completion of the quick task
 * and one scheduling per submission.
 */
package com.ca.apm.agent.jmxclient.api;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.RecordingAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskTimeoutThreadPoolTest {

    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    /**
     * Counts the schedule calls made by the pool.
     */
    private final AtomicInteger scheduled = new AtomicInteger();
    private TaskTimeoutThreadPool pool;

    // schedules as the client's executor does: when due, the task is submitted to the pool
    private final TaskExecutor executor = new TaskExecutor() {
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            scheduled.incrementAndGet();
            return scheduler.schedule(() -> pool.submit(task), delay, unit);
        }

        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long period, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        public Future<?> submit(Runnable task) {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    void cancelsEveryTaskThatRunsPastTheTimeoutEvenWhenAllThreadsHang() throws Exception {
        RecordingAgent.install();
        pool = new TaskTimeoutThreadPool(200, TimeUnit.MILLISECONDS, executor);
        // One hung task per initial thread, so no thread is free when quick is submitted.
        int threads = Configuration.getInitialPoolSize();
        CountDownLatch interrupted = new CountDownLatch(threads);
        List<Future<?>> hung = new ArrayList<Future<?>>();
        try {
            for (int i = 0; i < threads; i++) {
                hung.add(pool.submit(() -> {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        // Counted only when the sleep is interrupted, which happens when the task
                        // is cancelled with interruption.
                        interrupted.countDown();
                    }
                }));
            }
            Future<?> quick = pool.submit(() -> { });
            assertTrue(interrupted.await(10, TimeUnit.SECONDS));
            quick.get(10, TimeUnit.SECONDS);
            assertTrue(hung.stream().allMatch(Future::isCancelled));
            // One schedule per submitted task: with an initial size of 4, that is 5 calls.
            assertEquals(threads + 1, scheduled.get());
        } finally {
            pool.shutdownNow();
            scheduler.shutdownNow();
        }
    }
}

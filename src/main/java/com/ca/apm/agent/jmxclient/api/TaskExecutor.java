/*
 * Abstracts the scheduling the polling client needs: delayed one-shot tasks, fixed-rate repeats
 * with or without an initial delay, and immediate submission. Each method returns a future that
 * can cancel the task.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schedules tasks of the polling client.
 */
public interface TaskExecutor {

	ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long period, TimeUnit unit);

	ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long delay, long period, TimeUnit unit);

	ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);

	Future<?> submit(Runnable task);
}

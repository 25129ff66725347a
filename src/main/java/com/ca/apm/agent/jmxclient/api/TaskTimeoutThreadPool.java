package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks and cancels (interrupts) each one that runs past the timeout. The cancel is scheduled through
 * the task executor, and is not itself given a timeout: it runs at once in the submitting thread, so that it is
 * not queued behind the hung tasks it is to cancel.
 */
public class TaskTimeoutThreadPool extends ThreadPoolExecutor {

	private final long timeout;
	private final TimeUnit unit;
	private final TaskExecutor taskExecutor;
	private final Map<Runnable, Future<?>> timeouts = new ConcurrentHashMap<Runnable, Future<?>>();

	public TaskTimeoutThreadPool(long timeout, TimeUnit unit, TaskExecutor taskExecutor) {
		super(Configuration.getInitialPoolSize(), Configuration.getMaxPoolSize(), 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), Utils.createNewThreadFactoryInstance("polling thread"));
		this.timeout = timeout;
		this.unit = unit;
		this.taskExecutor = taskExecutor;
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		return runnable instanceof TimeoutCanceller ? new UntimedTask<T>(runnable, value) : super.newTaskFor(runnable, value);
	}

	@Override
	public void execute(Runnable command) {
		if (command instanceof UntimedTask) {
			command.run();
		} else {
			super.execute(command);
		}
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		if (r instanceof Future) {
			timeouts.put(r, taskExecutor.schedule(new TimeoutCanceller((Future<?>) r), timeout, unit));
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		Future<?> canceller = timeouts.remove(r);
		if (canceller != null) {
			canceller.cancel(false);
		}
		super.afterExecute(r, t);
	}

	private static class TimeoutCanceller implements Runnable {
		private final Future<?> task;

		TimeoutCanceller(Future<?> task) {
			this.task = task;
		}

		@Override
		public void run() {
			if (task.cancel(true)) {
				Configuration.getLogger().logDebugMessage("Cancelled a JMX task that ran past its timeout");
			}
		}
	}

	private static class UntimedTask<T> extends FutureTask<T> {
		UntimedTask(Runnable runnable, T value) {
			super(runnable, value);
		}
	}
}

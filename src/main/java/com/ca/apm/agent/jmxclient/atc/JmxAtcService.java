/*
 * Tracks which JMX nodes are being polled and, while at least one is, runs a periodic task that
 * hands them to an AtcConnectionManager to build and post graph data. The two notification methods
 * are synchronized so that adding or removing a node and starting or cancelling the task happen
 * together.
 */
package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingEventListener;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * JmxAtcService post configuration and graph to ATC/EM
 *
 */
public class JmxAtcService implements JmxPollingEventListener {
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final AtcConnectionManager atcManager;
	private final ScheduledThreadPoolExecutor executor;
	/**
	 * Null when no periodic task is scheduled; it is written only inside the synchronized
	 * notification methods.
	 */
	private volatile ScheduledFuture<?> task;
	
	/**
	 * Used as a concurrent set; the Boolean value carries no meaning.
	 */
	private final Map<JmxNodeInfo,Boolean> activeNodes = new ConcurrentHashMap<>();

	public JmxAtcService(ScheduledThreadPoolExecutor executor) {
		this.atcManager = new AtcConnectionManager(executor);
		this.executor=executor;
	}

	private ScheduledFuture<?> configureATCGraphService(ScheduledThreadPoolExecutor executor) {
		LOGGER.logDebugMessage("Starting JMX ATC Service");
		// The first run comes 15 seconds after scheduling, then repeats every
		// getGraphSyncServiceInterval milliseconds.
		return executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// A live view of the concurrent map, so nodes added or removed while it is in use
				// may or may not be seen in this run.
				Set<JmxNodeInfo> nodes = activeNodes.keySet();
				if (nodes.size() > 0) {
					atcManager.generateAndSendATCData(nodes);
				}	
			}
		}, 15000L, Configuration.getGraphSyncServiceInterval(),
				TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void notifyOnPollingStart(JmxNodeInfo node) {
		activeNodes.put(node, Boolean.TRUE);
		if(task == null) {
			task = configureATCGraphService(executor);
		}
	}

	@Override
	public synchronized void notifyOnPollingStop(JmxNodeInfo node) {
		activeNodes.remove(node);
		if(activeNodes.isEmpty() && task != null) {
			// task is cleared only when cancel succeeds. If cancel returns false, the old future
			// is kept, and a later notifyOnPollingStart does not schedule a new task.
			if(task.cancel(false)) {
				task = null;
			}
		}
	}
}

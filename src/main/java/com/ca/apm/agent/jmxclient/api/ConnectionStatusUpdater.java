/*
 * Reports each node's connection status as a fluctuating counter named after the node's metric
 * root plus ":Connection Status", sending 1 when polling starts and 0 when it stops. One listener
 * per node is created on the first event and kept until remove closes and drops it.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports the connection status of each node: 1 while it is polled, 0 once it stops.
 */
public class ConnectionStatusUpdater implements JmxPollingEventListener {

	/**
	 * Keyed by JmxNodeInfo, which compares by host and port only; computeIfAbsent on this
	 * concurrent map creates at most one listener per node.
	 */
	private final Map<JmxNodeInfo, MetricValueListener<Number>> statusListeners = new ConcurrentHashMap<JmxNodeInfo, MetricValueListener<Number>>();

	@Override
	public void notifyOnPollingStart(JmxNodeInfo node) {
		getStatusListener(node).update(1);
	}

	@Override
	public void notifyOnPollingStop(JmxNodeInfo node) {
		getStatusListener(node).update(0);
	}

	public void remove(JmxNodeInfo node) {
		// After removal, a later start or stop event for the node creates a fresh listener through
		// getStatusListener.
		MetricValueListener<Number> listener = statusListeners.remove(node);
		if (listener != null) {
			listener.close();
		}
	}

	private MetricValueListener<Number> getStatusListener(JmxNodeInfo node) {
		return statusListeners.computeIfAbsent(node, n -> ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY
				.createMetricListener(n.getMetricRoot() + ":Connection Status"));
	}
}

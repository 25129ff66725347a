package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

/**
 * Polls the MBeans of JMX nodes and reports their values as agent metrics.
 */
public interface JmxPollingClient {

	void startPolling(Set<JmxNodeInfo> nodes);

	void startPolling(JmxNodeInfo node);

	void startPolling(String host, int port);

	void stopPolling(JmxNodeInfo node);

	void stopPolling(Set<JmxNodeInfo> nodes);

	Set<JmxNodeInfo> getConfigNodes();

	boolean isPolling(JmxNodeInfo node);

	boolean addEventListener(JmxPollingEventListener listener);

	boolean removeEventListener(JmxPollingEventListener listener);

	void close();
}

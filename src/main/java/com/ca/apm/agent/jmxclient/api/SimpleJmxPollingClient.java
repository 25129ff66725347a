package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

public interface SimpleJmxPollingClient extends JmxPollingClient {

	/**
	 * Polls exactly the given nodes: stops the others and starts the new ones.
	 */
	void poll(Set<JmxNodeInfo> nodes);
}

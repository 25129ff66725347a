/*
 * A callback told when polling of a node starts and when it stops.
 */
package com.ca.apm.agent.jmxclient.api;

public interface JmxPollingEventListener {

	void notifyOnPollingStart(JmxNodeInfo node);

	void notifyOnPollingStop(JmxNodeInfo node);
}

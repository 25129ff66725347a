/*
 * Something whose ongoing polling is ended by a call to stop.
 */
package com.ca.apm.agent.jmxclient.api;

public interface PollingBehavior {

	void stop();
}

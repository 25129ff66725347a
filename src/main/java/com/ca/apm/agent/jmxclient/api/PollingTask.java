/*
 * A runnable polling job that can also be stopped, ready for submission to an executor.
 */
package com.ca.apm.agent.jmxclient.api;

public interface PollingTask extends Runnable, PollingBehavior {
}

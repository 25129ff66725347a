package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.MBeanServerConnection;

/**
 * Reads one attribute or invokes one operation of a bean and hands the value to its listener.
 */
public abstract class JmxAttributeOperationSubscriber {

	private final MetricValueListener listener;

	protected JmxAttributeOperationSubscriber(MetricValueListener<?> listener) {
		this.listener = listener;
	}

	/**
	 * Any exception thrown here passes through poll to the caller.
	 */
	protected abstract Object read(MBeanServerConnection server) throws Exception;

	/**
	 * A value the listener rejects is dropped without any update.
	 */
	public void poll(MBeanServerConnection server) throws Exception {
		Object value = read(server);
		if (listener.validate(value)) {
			listener.update(value);
		}
	}

	public void close() {
		listener.close();
	}
}

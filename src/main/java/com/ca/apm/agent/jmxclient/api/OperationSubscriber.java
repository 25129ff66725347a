/*
 * Binds an MBean operation, its parameter values and their type names to a metric listener. Each
 * read invokes that operation and returns its result as the value.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class OperationSubscriber extends JmxAttributeOperationSubscriber {

	private final ObjectName name;
	private final String operation;
	private final String[] signature;
	private final Object[] params;

	public OperationSubscriber(ObjectName name, String operation, String[] signature, Object[] params, MetricValueListener<?> listener) {
		super(listener);
		this.name = name;
		this.operation = operation;
		this.signature = signature;
		this.params = params;
	}

	@Override
	protected Object read(MBeanServerConnection server) throws Exception {
		// JMX uses signature, the parameter class names, to choose among overloaded operations.
		// The arrays are used as passed to the constructor, not copied.
		return server.invoke(name, operation, params, signature);
	}
}

/*
 * Binds one MBean name and one attribute name to a metric listener. Each read fetches that
 * attribute's current value through the connection passed in.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class AttributeSubscriber extends JmxAttributeOperationSubscriber {

	private final ObjectName name;
	private final String attribute;

	public AttributeSubscriber(ObjectName name, String attribute, MetricValueListener<?> listener) {
		super(listener);
		this.name = name;
		this.attribute = attribute;
	}

	@Override
	protected Object read(MBeanServerConnection server) throws Exception {
		// Any JMX failure, such as a missing bean or an unknown attribute, propagates to the
		// caller of read.
		return server.getAttribute(name, attribute);
	}
}

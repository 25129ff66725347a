/*
 * Builds the full metric name for one attribute or operation of a bean from its configured metric
 * name, the object name and the bean info.
 */
package com.ca.apm.agent.jmxclient.api;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public interface JmxMetricNameFormatter {

	String format(String metricName, String configObjectName, ObjectName objectName, MBeanInfo beanInfo,
			MBeanAttributeInfo atInfo, MBeanOperationInfo opInfo);
}

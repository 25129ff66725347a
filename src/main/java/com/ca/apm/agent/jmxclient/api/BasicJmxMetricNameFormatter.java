package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

/**
 * Names a metric under the node's metric root: the configured metric name with each {key} replaced by that
 * key property of the bean, or else the bean's domain and key property values, then the attribute or operation name.
 */
public class BasicJmxMetricNameFormatter implements JmxMetricNameFormatter {

	private final JmxNodeInfo nodeInfo;

	public BasicJmxMetricNameFormatter(JmxNodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	@Override
	public String format(String metricName, String configObjectName, ObjectName objectName, MBeanInfo beanInfo,
			MBeanAttributeInfo atInfo, MBeanOperationInfo opInfo) {
		String name;
		if (metricName != null) {
			name = metricName;
			for (Map.Entry<String, String> property : objectName.getKeyPropertyList().entrySet()) {
				name = name.replace("{" + property.getKey() + "}", Utils.escapeSpecialChars(property.getValue()));
			}
		} else {
			StringBuilder sb = new StringBuilder(Utils.escapeSpecialChars(objectName.getDomain()));
			for (String property : objectName.getKeyPropertyListString().split(",")) {
				sb.append('|').append(Utils.escapeSpecialChars(property.substring(property.indexOf('=') + 1)));
			}
			name = sb.append(':').append(atInfo != null ? atInfo.getName() : opInfo.getName()).toString();
		}
		return nodeInfo.getMetricRoot() + "|" + name;
	}
}

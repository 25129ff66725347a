/*
 * Identifies a JMX node by host and port and carries its system name, metric info and ATC vertex
 * info. Equality and hash code use only host and port, so two instances with different metric
 * roots or system names count as one node in sets and maps.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

/**
 * A JMX server to poll: host and port (port 0 is the local platform MBean server), its system name and metric info.
 */
public class JmxNodeInfo {

	private final JmxConnectionInfo connInfo;
	private final String systemName;
	private final JmxMetricInfo metricInfo;
	private final AtcVertexInfo atcVertexInfo;

	/**
	 * Uses Utils.getRootMetricNode(host, port) both as the system name and as the metric root,
	 * with the two other metric info strings empty.
	 */
	public JmxNodeInfo(String host, int port) {
		this(host, port, Utils.getRootMetricNode(host, port),
				new JmxMetricInfo(Utils.getRootMetricNode(host, port), "", ""));
	}

	public JmxNodeInfo(String host, int port, String systemName, JmxMetricInfo metricInfo) {
		this.connInfo = new JmxConnectionInfo(host, port);
		this.systemName = systemName;
		this.metricInfo = metricInfo;
		// The vertex is named after the system name; its correlation id stays null until
		// setJmxCorId is called on the shared AtcVertexInfo.
		this.atcVertexInfo = new AtcVertexInfo(systemName);
	}

	public String getHost() {
		return connInfo.getHost();
	}

	public int getPort() {
		return connInfo.getPort();
	}

	public String getHostPort() {
		return connInfo.getHostPort();
	}

	public JmxConnectionInfo getConnInfo() {
		return connInfo;
	}

	public JmxMetricInfo getMetricInfo() {
		return metricInfo;
	}

	public String getMetricRoot() {
		return metricInfo.getMetricRoot();
	}

	public String getSystemName() {
		return systemName;
	}

	public AtcVertexInfo getAtcVertexInfo() {
		return atcVertexInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		JmxNodeInfo other = (JmxNodeInfo) o;
		// Objects.equals lets a null host match only another null host.
		return getPort() == other.getPort() && Objects.equals(getHost(), other.getHost());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getHost(), getPort());
	}

	@Override
	public String toString() {
		return getHostPort();
	}
}

/*
 * Immutable host and port of a JMX server; getHostPort joins them, e.g. "localhost:0".
 */
package com.ca.apm.agent.jmxclient.api;

public class JmxConnectionInfo {

	private final String host;
	private final int port;

	public JmxConnectionInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getHostPort() {
		return host + ":" + port;
	}
}

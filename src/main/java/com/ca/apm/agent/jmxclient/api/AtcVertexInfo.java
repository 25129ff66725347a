package com.ca.apm.agent.jmxclient.api;

/**
 * What the ATC map shows of a JMX node.
 */
public class AtcVertexInfo {

	private final String atcVertexName;
	private volatile String jmxCorId;

	public AtcVertexInfo(String atcVertexName) {
		this.atcVertexName = atcVertexName;
	}

	public String getAtcVertexName() {
		return atcVertexName;
	}

	public String getJmxCorId() {
		return jmxCorId;
	}

	public void setJmxCorId(String jmxCorId) {
		this.jmxCorId = jmxCorId;
	}
}

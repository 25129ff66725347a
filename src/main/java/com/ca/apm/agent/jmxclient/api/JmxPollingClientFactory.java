package com.ca.apm.agent.jmxclient.api;

public class JmxPollingClientFactory {

	/**
	 * Creates a basic JMX polling client.
	 * 
	 * @return JmxPollingClient the client
	 */
	public static JmxPollingClient createBasicClient() {
		return new BasicJmxPollingClientImpl();
	}

	/**
	 * Creates a simple JMX polling client.
	 * 
	 * @return SimpleJmxPollingClient the client
	 */
	public static SimpleJmxPollingClient createSimpleClient() {
		return new SimpleJmxPollingClientImpl();
	}

	/**
	 * isAtcSupportRequired is passed straight to the client constructor. The no-argument form uses
	 * the constructor without this flag.
	 */
	public static SimpleJmxPollingClient createSimpleClient(boolean isAtcSupportRequired) {
		return new SimpleJmxPollingClientImpl(isAtcSupportRequired);
	}
	
}

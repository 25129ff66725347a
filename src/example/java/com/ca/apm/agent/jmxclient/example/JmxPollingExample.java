package com.ca.apm.agent.jmxclient.example;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingClientFactory;
import com.ca.apm.agent.jmxclient.api.SimpleJmxPollingClient;
import com.wily.introscope.agent.IAgent;

import java.util.HashSet;
import java.util.Set;

/**
 * The caller's part: hands in the stand-in agent, polls the nodes given as host:port arguments
 * (none given: localhost:0, this JVM) for -Dexample.seconds (default 20), then closes the client.
 */
public class JmxPollingExample {

	public static void main(String[] args) throws InterruptedException {
		Configuration.setAgent(new IAgent());
		SimpleJmxPollingClient client = JmxPollingClientFactory.createSimpleClient();
		Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>();
		for (String hostPort : args.length == 0 ? new String[] {"localhost:0"} : args) {
			int colon = hostPort.lastIndexOf(':');
			nodes.add(new JmxNodeInfo(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
		}
		client.poll(nodes);
		Thread.sleep(Long.getLong("example.seconds", 20) * 1000);
		client.close();
	}
}

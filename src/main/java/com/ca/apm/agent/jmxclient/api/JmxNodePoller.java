/*
 * Each run rebuilds the node's bean pollers from BeanConfiguration and polls them over the node's
 * connection. An IOException means the connection is lost: the task stops itself, closing the
 * configuration and the last poller set, runs onStop, and then runs reregister. An atomic flag
 * makes stop act once, and run does nothing after that.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServerConnection;

/**
 * Polls every configured bean of a node. When the connection fails it stops and asks for the node to be discovered again.
 */
public class JmxNodePoller implements PollingTask {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;
	private final JmxNodeInfo node;
	private final Runnable onStop;
	private final Runnable reregister;
	private final BeanConfiguration beanConfiguration;
	private final AtomicBoolean stopped = new AtomicBoolean();
	/**
	 * Holds the set from the latest run so stop can close it. It starts empty, so a stop before
	 * any run closes no pollers. It is volatile so stop sees the set written by run.
	 */
	private volatile Set<JmxBeanPoller> pollers = Collections.emptySet();

	public JmxNodePoller(IAgent agent, MBeanServerConnection server, JmxNodeInfo node, Runnable onStop,
			Runnable reregister, TaskExecutor taskExecutor) {
		this.server = server;
		this.node = node;
		this.onStop = onStop;
		this.reregister = reregister;
		this.beanConfiguration = new BeanConfiguration(server, node, taskExecutor);
	}

	@Override
	public void run() {
		if (stopped.get()) {
			return;
		}
		try {
			pollers = beanConfiguration.getPollersForServerNode();
			for (JmxBeanPoller poller : pollers) {
				poller.poll(server);
			}
		} catch (IOException e) {
			LOGGER.logWarningMessage("JMX connection lost to server " + node.getHostPort());
			LOGGER.logDebugMessage(e.getMessage(), e);
			// Stop comes before reregister, so the old listeners are closed and onStop has run
			// before the node is discovered again.
			stop();
			reregister.run();
		}
	}

	@Override
	public void stop() {
		// compareAndSet makes every call after the first a no-op, e.g. a stop from outside after
		// run's IOException path has already stopped.
		if (stopped.compareAndSet(false, true)) {
			beanConfiguration.close();
			for (JmxBeanPoller poller : pollers) {
				poller.close();
			}
			onStop.run();
		}
	}
}

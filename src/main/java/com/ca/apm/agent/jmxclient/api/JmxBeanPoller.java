/*
 * Polls every subscriber of one bean, in list order, over the caller's connection. An IOException
 * from any subscriber skips the rest and propagates, so the caller can treat the connection as
 * lost. Any other exception is logged at debug level and the next subscriber still runs.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Polls the subscribers of one bean.
 */
public class JmxBeanPoller {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final ObjectName name;
	private final List<JmxAttributeOperationSubscriber> subscribers;

	public JmxBeanPoller(ObjectName name, List<JmxAttributeOperationSubscriber> subscribers) {
		this.name = name;
		this.subscribers = subscribers;
	}

	/**
	 * @throws IOException when the connection to the server fails
	 */
	public void poll(MBeanServerConnection server) throws IOException {
		for (JmxAttributeOperationSubscriber subscriber : subscribers) {
			try {
				subscriber.poll(server);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.logDebugMessage("Error while polling bean " + name, e);
			}
		}
	}

	public void close() {
		for (JmxAttributeOperationSubscriber subscriber : subscribers) {
			subscriber.close();
		}
	}
}

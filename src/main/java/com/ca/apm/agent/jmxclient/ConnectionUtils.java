/*
 * Opens a JMX connector to a remote node over RMI, located by a JNDI lookup at the node's host and
 * port. Closes a connector, logging any close failure at debug level instead of throwing.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.JmxConnectionInfo;

import java.io.IOException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class ConnectionUtils
{
    /**
     * Returns a connected JMX connector for the node, or null for port 0 (the local platform MBean server).
     */
    public static JMXConnector getJmxServerConnector(JmxConnectionInfo connInfo) throws IOException
    {
        if (connInfo.getPort() == 0)
        {
            return null;
        }
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + connInfo.getHostPort() + "/jmxrmi");
        return JMXConnectorFactory.connect(url);
    }

    public static void closeJmxServerConnector(JMXConnector connector)
    {
        try
        {
            // Only pass connectors that were actually opened: for port 0 the getter returns null,
            // and null would throw NullPointerException here.
            connector.close();
        }
        catch (IOException e)
        {
            Configuration.getLogger().logDebugMessage("Error while closing JMX connector", e);
        }
    }
}

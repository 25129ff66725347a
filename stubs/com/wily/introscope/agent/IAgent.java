// Stand-in for the Introscope agent (not available here): only the members this library calls.
package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IAgent {

    private final DnsService dnsService = new DnsService();
    private final IndexedProperties properties = new IndexedProperties();
    private final IsengardServerConnectionManager serverConnection = new IsengardServerConnectionManager();

    public DnsService IAgent_getDnsService() {
        return dnsService;
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return properties;
    }

    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return serverConnection;
    }

    /** Receives a metric value; the stand-in prints it. */
    public void IAgent_reportMetric(String metricName, Object value) {
        System.out.println(metricName + " = " + value);
    }

    public static class DnsService {
        public String getDnsHostNameByIPAddr(String ipAddr) throws UnknownHostException {
            return InetAddress.getByName(ipAddr).getHostName();
        }

        public InetAddress getIPAddressByDnsHostName(String host) throws UnknownHostException {
            return InetAddress.getByName(host);
        }
    }

    /** Agent properties, backed by Java system properties. */
    public static class IndexedProperties {
        public String getProperty(String name, String defaultValue) {
            return System.getProperty(name, defaultValue);
        }

        public boolean getBooleanProperty(String name, boolean defaultValue) {
            return Boolean.parseBoolean(System.getProperty(name, String.valueOf(defaultValue)).trim());
        }
    }
}

/*
 * Reads the remote JMX client's settings from the indexed properties of the agent held in a static
 * volatile field, so setAgent must run before any getter that reads a property (the example entry
 * point calls it first). Each setting key is the fixed PREFIX plus a short name. Numbers are
 * parsed from trimmed strings and fall back to the default, with a warning, on bad input. Booleans
 * are read directly. The shared logger and new instances of the repeat-limited error logger are
 * also handed out from here.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;

/**
 * Settings of the remote JMX client, read from the agent's properties.
 */
public class Configuration
{
    private static final String PREFIX = "introscope.agent.remotejmx.";

    private static final Logger.ILoggingHandler LOGGER = Logger.getLogger();

    private static volatile IAgent agent;

    public static Logger.ILoggingHandler getLogger()
    {
        return LOGGER;
    }

    public static ControlledErrorLogger createErrorLoggerInstance()
    {
        return new ControlledErrorLogger(LOGGER);
    }

    public static IAgent getAgent()
    {
        return agent;
    }

    public static void setAgent(IAgent iAgent)
    {
        agent = iAgent;
    }

    private static String getProperty(String name, Object defaultValue)
    {
        // The default goes through String.valueOf, so 60000 becomes "60000" and parses back to the
        // same number. The trim lets " 5000 " parse as 5000.
        return agent.IAgent_getIndexedProperties().getProperty(PREFIX + name, String.valueOf(defaultValue)).trim();
    }

    private static long getLong(String name, long defaultValue)
    {
        try
        {
            return Long.parseLong(getProperty(name, defaultValue));
        }
        catch (NumberFormatException e)
        {
            // For example, polling.interval.millis set to "15s" logs this warning and yields
            // 15000. Nothing is cached, so the property is read again on every call and the
            // warning repeats on every call.
            LOGGER.logWarningMessage("Invalid value of " + PREFIX + name + ", using " + defaultValue);
            return defaultValue;
        }
    }

    private static boolean getBoolean(String name, boolean defaultValue)
    {
        return agent.IAgent_getIndexedProperties().getBooleanProperty(PREFIX + name, defaultValue);
    }

    public static long getDiscoveryIntervalMillis()
    {
        return getLong("discovery.interval.millis", 60000);
    }

    public static boolean shouldBuildAtcMap()
    {
        return getBoolean("atc.enabled", true);
    }

    public static int getInitialPoolSize()
    {
        return (int) getLong("pool.initial.size", 2);
    }

    public static int getMaxPoolSize()
    {
        return (int) getLong("pool.max.size", 10);
    }

    public static int getMaxJmxConnections()
    {
        return (int) getLong("max.connections", 100);
    }

    public static long getPollingIntervalMillis(JmxNodeInfo node)
    {
        // A positive interval set on the node itself wins: 5000 there gives 5000. Zero or a
        // negative value falls back to the property, whose default is 15000.
        long interval = node.getMetricInfo().getPollingInterval();
        return interval > 0 ? interval : getLong("polling.interval.millis", 15000);
    }

    public static boolean isSoftSyncEnabled()
    {
        return getBoolean("softsync.enabled", false);
    }

    public static long getSoftSyncInterval()
    {
        return getLong("softsync.interval.millis", 300000);
    }

    public static int getThreadPoolSizeFactor()
    {
        return (int) getLong("threadpool.size.factor", 10);
    }

    public static long getGraphTimeToLive()
    {
        return getLong("atc.graph.ttl.millis", 3600000);
    }

    public static long geGraphResendInterval()
    {
        return getLong("atc.graph.resend.interval.millis", 1800000);
    }

    public static long geAtcHttpRequestTimeout()
    {
        return getLong("atc.http.timeout.millis", 30000);
    }

    public static long getGraphSyncServiceInterval()
    {
        return getLong("atc.graph.sync.interval.millis", 60000);
    }

    public static String getAgentName()
    {
        // Reads the full key with no PREFIX and no trim. The default is the literal name "Agent".
        return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.agentName", "Agent");
    }
}

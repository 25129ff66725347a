package com.ca.apm.agent.jmxclient;

import com.wily.introscope.agent.IAgent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in agent, handed to Configuration, that also keeps every metric value it receives.
 */
public class RecordingAgent extends IAgent {

    private final Map<String, List<Object>> metrics = new ConcurrentHashMap<String, List<Object>>();

    public static RecordingAgent install() {
        RecordingAgent agent = new RecordingAgent();
        Configuration.setAgent(agent);
        return agent;
    }

    @Override
    public void IAgent_reportMetric(String metricName, Object value) {
        // The base agent is called first, so normal reporting still happens before the value is
        // recorded.
        super.IAgent_reportMetric(metricName, value);
        // Copy-on-write lists let tests read values while polling threads add them.
        metrics.computeIfAbsent(metricName, k -> new CopyOnWriteArrayList<Object>()).add(value);
    }

    public Map<String, List<Object>> metrics() {
        return metrics;
    }

    public List<Object> values(String metricName) {
        // An unknown metric yields an empty list rather than null.
        return metrics.getOrDefault(metricName, Collections.emptyList());
    }

    /** Waits up to 10 seconds for the metric to have at least count values, and returns its values. */
    public List<Object> await(String metricName, int count) throws InterruptedException {
        // This also returns when the count is not reached, so callers must check the size.
        long end = System.currentTimeMillis() + 10000;
        while (values(metricName).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return values(metricName);
    }
}

/*
 * Spreads Spring Boot actuator readings over per-value delegate listeners, which are created on
 * the first value seen and then kept in a map. A map reading sends each entry to a fluctuating
 * counter. A list reading is treated as per-thread maps: the thread name is read first and
 * prefixes the metric names of that thread's other values, and an optional thread whitelist
 * filters them. The close method closes every delegate that was created.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An actuator translator specifically for the springboot actuator metrics.
 * Springboot metrics arrive either as maps of name:value or as lists of per-thread maps;
 * each value is passed on to its own delegate listener.
 */
public class ActuatorAdapter<R, T> implements MetricValueListener<R> {
    /**
     * Prefix shared by every delegate metric name.
     */
    private final String rootMetricName;
    /**
     * Delegates keyed by map key, or by flattened thread name plus value key, reused across
     * updates until close.
     */
    private Map<String, MetricValueListener<T>> metricListeners;
    /**
     * Thread whitelist from configuration; an empty list lets all threads through.
     */
    private List<String> springbootThreads;


    public ActuatorAdapter(String baseMetricName,  JmxMetricInfo jmxMetricInfo) {
        rootMetricName = baseMetricName;
        metricListeners = new HashMap<String, MetricValueListener<T>>();
        springbootThreads = jmxMetricInfo.getConfigThreads();
    }

    @Override
    public void update(R springMetric) {
        if (springMetric instanceof Map) {
            for (Object key : ((Map) springMetric).keySet()) {
                MetricValueListener<T> delagate = metricListeners.get(key);
                Object val = ((Map) springMetric).get(key);

                // New key: create a counter named root plus ':' plus key, e.g. root "Spring" and
                // key "mem" give "Spring:mem".
                if (delagate == null) {
                    String metricName = rootMetricName + ":"+ key;
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
                    metricListeners.put((String) key, delagate);
                }
                // The cast is unchecked, so the delegate receives whatever object the map held.
                delagate.update((T) val);
            }
        } else if (springMetric instanceof ArrayList) {
            // this is likely the threads metric
            for (Object theReturn : (ArrayList) springMetric) {
                String prettyName = "";
                String threadName = "";

                if (theReturn instanceof Map) {
                    // the thread name names the other values, so it is read first
                    List<Object> keys = new ArrayList<Object>(((Map) theReturn).keySet());
                    // The comparator yields false for "threadName" and true otherwise, and false
                    // sorts first, so [blockedCount, threadName] becomes [threadName,
                    // blockedCount] and prettyName is set before any value is read.
                    keys.sort(Comparator.comparing(key -> !((String) key).equalsIgnoreCase("threadName")));
                    for (Object key : keys) {
                        if (!((String)key).equalsIgnoreCase("threadName")) {
                            // if whitelist of threads defined, check if the thread name is in this list
                            if(!springbootThreads.isEmpty() && !(springbootThreads.contains(threadName))) {
                                // The whitelist is matched against the raw thread name, not the
                                // flattened one; values of unlisted threads get no delegate.
                                continue;
                            }
                            Object keyVal = ((Map) theReturn).get(key);
                            MetricValueListener<T> delagate =
                            metricListeners.get(prettyName + key);

                            if (delagate == null) {
                                // If no threadName key was seen, the metric name uses
                                // "UnknownThread".
                                if (prettyName.equals("")) {
                                    prettyName = "UnknownThread";
                                }

                                String metricName = rootMetricName + "|" + prettyName + ":" + key;

                                // Only String and Long values get a delegate; for any other type
                                // it stays null and the update is skipped below.
                                if (keyVal instanceof String) {
                                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(metricName);
                                    keyVal = ((String) keyVal).replace('#', '_');
                                } else if (keyVal instanceof Long) {
                                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
                                }

                                // The cache key joins flattened thread name and value key with no
                                // separator.
                                metricListeners.put(prettyName + key, delagate);
                            }

                            if (delagate != null) {
                                delagate.update((T) keyVal);
                            }
                        } else {
                            Object keyVal = ((Map) theReturn).get(key);
                            threadName = (String) keyVal;
                            // have to flatten the thread name as it may contain characters that must be
                            // replaced ('#', '|', ':')
                            prettyName = threadName.replace('#', '_');
                            prettyName = prettyName.replace('|', '_');
                            prettyName = prettyName.replace(':', '_');
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean validate(Object value) {
        // Only Map and ArrayList readings are accepted; other List types fail validation.
        if (!(value instanceof Map) && !(value instanceof ArrayList)) {
            return false;
        }
        return true;
    }

    /**
     * Closes all delegate listeners.
     */
    @Override
    public void close() {
        // Entries may be null when a value had no matching listener type, hence the check.
        for (MetricValueListener<T> delagate: metricListeners.values()) {
            if (delagate != null) {
                delagate.close();
            }
        }
    }
}

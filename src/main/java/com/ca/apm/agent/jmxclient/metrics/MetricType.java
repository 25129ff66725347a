package com.ca.apm.agent.jmxclient.metrics;

/**
 * How a polled value is reported: the values of a module element's metricType.
 */
public enum MetricType {
    COUNTER,
    INTERVAL_COUNTER,
    RATE,
    STRING,
    STRING_EVENT,
    BOOLEAN
}

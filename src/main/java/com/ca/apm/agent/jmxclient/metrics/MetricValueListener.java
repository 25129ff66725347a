package com.ca.apm.agent.jmxclient.metrics;

/**
 * Receives each polled value of a metric.
 */
public interface MetricValueListener<T> {

    void update(T value);

    boolean validate(Object value);

    void close();
}

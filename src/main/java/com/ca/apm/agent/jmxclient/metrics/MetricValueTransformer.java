package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Turns a polled value into the value to report: a Java class, or a script's transform and validate functions.
 */
public interface MetricValueTransformer<T, R> {

    R transform(T value, Map metricInfo);

    boolean validate(Object value);
}

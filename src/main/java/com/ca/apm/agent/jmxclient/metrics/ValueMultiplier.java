package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Multiply input metric value with configured multiplier and convert to long.
 */
public class ValueMultiplier<T extends Number> implements MetricValueTransformer<T, Number> {

    private double factor;

    public ValueMultiplier(double mul) {
        factor = mul;
    }

    @Override
    public Number transform(T value, Map metricinfo) {
        // The cast truncates toward zero, so 7 * 0.5 = 3.5 is reported as 3.
        return (long)(value.doubleValue()  * factor);
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Number;
    }

}

/*
 * A transformer that adds the fixed addition to a number and returns the sum as a long. validate
 * accepts any Number.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Add the configured addition to input metric value and convert to long.
 */
public class ValueAdder<T extends Number> implements MetricValueTransformer<T, Number> {

    private int addition;

    public ValueAdder(int add) {
        addition = add;
    }

    @Override
    public Number transform(T value, Map metricinfo) {
        if(value instanceof Double) {
            // Doubles add before truncating, other types truncate first. With addition 1, a Double
            // -0.5 gives (long) 0.5 = 0, while a Float -0.5 gives 0 + 1 = 1.
            return (long)(value.doubleValue() + addition);
        } else {
            return value.longValue() + addition;
        }
    }

    @Override
    public boolean validate(Object value) {
        return value instanceof Number;
    }

}

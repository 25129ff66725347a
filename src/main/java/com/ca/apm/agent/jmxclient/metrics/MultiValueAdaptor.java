/*
 * Each update runs the transformer with an empty metricInfo map and ignores any result that is not
 * a map. For each key it creates a child listener on first sight and reuses it afterwards. The
 * child's kind is fixed by the first value seen for that key: a number gives a fluctuating
 * counter, anything else a string listener. close closes every child created so far.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A listener whose transformer gives a map of names to values; each value is reported as metricName:name.
 */
public class MultiValueAdaptor implements MetricValueListener<Object> {

    private final MetricValueTransformer transformer;
    private final String metricName;
    private final Map<String, MetricValueListener> listeners = new HashMap<String, MetricValueListener>();

    public MultiValueAdaptor(MetricValueTransformer transformer, String metricName) {
        this.transformer = transformer;
        this.metricName = metricName;
    }

    @Override
    public void update(Object value) {
        Object result = transformer.transform(value, Collections.emptyMap());
        if (!(result instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
            String name = String.valueOf(entry.getKey());
            MetricValueListener listener = listeners.get(name);
            if (listener == null) {
                String fullName = metricName + ":" + name;
                // Because the kind is chosen once, a key that first gives 5 keeps a counter
                // listener. A later "n/a" for that key then fails Number validation and is
                // skipped.
                listener = entry.getValue() instanceof Number
                        ? ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(fullName)
                        : ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(fullName);
                listeners.put(name, listener);
            }
            if (listener.validate(entry.getValue())) {
                listener.update(entry.getValue());
            }
        }
    }

    @Override
    public boolean validate(Object value) {
        // With no transformer, every value is rejected.
        return transformer != null && transformer.validate(value);
    }

    @Override
    public void close() {
        for (MetricValueListener listener : listeners.values()) {
            listener.close();
        }
    }
}

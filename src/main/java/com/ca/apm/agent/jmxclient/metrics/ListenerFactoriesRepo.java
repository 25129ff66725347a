/*
 * Each factory creates a listener bound to one metric name. Its validate checks the polled value's
 * type, and its update converts the value and reports it through the agent held by Configuration.
 * The interval-counter and rate listeners keep the previous value between polls so they can report
 * differences. Adaptor factories put a transformer in front of an existing listener, so the
 * transformed value must still pass that listener's validate before it is reported.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;

import java.util.Collections;

/**
 * Factories of the listeners that report polled values to the agent, one per metric type,
 * and of the adaptors that transform a value before a listener reports it.
 */
public class ListenerFactoriesRepo {

    /**
     * valueType is the only state. It is shared by isSupportedType, which lets a caller pick the
     * factory that matches a value's class before creating a listener.
     */
    public static abstract class MetricValueListenerFactory<T> {
        private final Class<T> valueType;

        MetricValueListenerFactory(Class<T> valueType) {
            this.valueType = valueType;
        }

        public abstract MetricValueListener<T> createMetricListener(String metricName);

        public boolean isSupportedType(Class<?> type) {
            // isAssignableFrom does no boxing, so the Number factories accept Integer.class and
            // Long.class but not int.class, and BOOLEAN_FACTORY rejects boolean.class.
            return valueType.isAssignableFrom(type);
        }
    }

    /**
     * Base of every listener created here: it keeps the metric name for reporting and the value
     * type for validation. close does nothing, as there is nothing to release.
     */
    private static abstract class ReportingListener<T> implements MetricValueListener<T> {
        private final String metricName;
        private final Class<T> valueType;

        ReportingListener(String metricName, Class<T> valueType) {
            this.metricName = metricName;
            this.valueType = valueType;
        }

        void report(Object value) {
            // Needs Configuration.setAgent to have run, since the agent is looked up at each
            // report.
            Configuration.getAgent().IAgent_reportMetric(metricName, value);
        }

        @Override
        public boolean validate(Object value) {
            // isInstance is false for null, so a caller that checks validate first never hands
            // null to update.
            return valueType.isInstance(value);
        }

        @Override
        public void close() {
        }
    }

    /** Reports the value. */
    public static final MetricValueListenerFactory<Number> FLUCTUATING_COUNTER_FACTORY = new MetricValueListenerFactory<Number>(Number.class) {
        @Override
        public MetricValueListener<Number> createMetricListener(String metricName) {
            return new ReportingListener<Number>(metricName, Number.class) {
                @Override
                public void update(Number value) {
                    // longValue truncates, so a polled Double of 2.9 is reported as 2.
                    report(value.longValue());
                }
            };
        }
    };

    /** Reports the increase since the previous value. */
    public static final MetricValueListenerFactory<Number> PER_INTERVAL_COUNTER_FACTORY = new MetricValueListenerFactory<Number>(Number.class) {
        @Override
        public MetricValueListener<Number> createMetricListener(String metricName) {
            return new ReportingListener<Number>(metricName, Number.class) {
                // Stays null until the first poll, so the first update only records a baseline and
                // reports nothing.
                private Long previous;

                @Override
                public synchronized void update(Number value) {
                    if (previous != null) {
                        // Polls of 100 then 130 report 30. A drop from 130 to 5 reports -125.
                        report(value.longValue() - previous);
                    }
                    previous = value.longValue();
                }
            };
        }
    };

    /** Reports the increase since the previous value per second. */
    public static final MetricValueListenerFactory<Number> RATE_FACTORY = new MetricValueListenerFactory<Number>(Number.class) {
        @Override
        public MetricValueListener<Number> createMetricListener(String metricName) {
            return new ReportingListener<Number>(metricName, Number.class) {
                private Long previous;
                private long previousTime;

                @Override
                public synchronized void update(Number value) {
                    long now = System.currentTimeMillis();
                    // Skips reporting when no millisecond has passed, or the clock went back,
                    // which avoids dividing by zero. previous is still replaced below.
                    if (previous != null && now > previousTime) {
                        // A rise from 1000 to 1600 over 3000 ms gives 600 * 1000 / 3000 = 200 per
                        // second. Integer division truncates, so 1 over 3000 ms gives 0.
                        report((value.longValue() - previous) * 1000 / (now - previousTime));
                    }
                    previous = value.longValue();
                    previousTime = now;
                }
            };
        }
    };

    public static final MetricValueListenerFactory<String> STRING_FACTORY = new MetricValueListenerFactory<String>(String.class) {
        @Override
        public MetricValueListener<String> createMetricListener(String metricName) {
            return new ReportingListener<String>(metricName, String.class) {
                @Override
                public void update(String value) {
                    report(value);
                }
            };
        }
    };

    /** Reports 1 for true and 0 for false. */
    public static final MetricValueListenerFactory<Boolean> BOOLEAN_FACTORY = new MetricValueListenerFactory<Boolean>(Boolean.class) {
        @Override
        public MetricValueListener<Boolean> createMetricListener(String metricName) {
            return new ReportingListener<Boolean>(metricName, Boolean.class) {
                @Override
                public void update(Boolean value) {
                    // The Boolean is unboxed here, so the value must not be null.
                    report(value ? 1 : 0);
                }
            };
        }
    };

    /**
     * Creates listeners that transform each value of type S and hand the result to a listener of type T.
     */
    public static class AdaptorFactory<T, S> {
        /**
         * The transformer receives an empty metricInfo map. Its result goes to the wrapped
         * listener only if that listener validates it, so a null or wrongly typed result is
         * silently dropped. validate checks the raw value with the transformer, and close closes
         * only the wrapped listener.
         */
        public MetricValueListener<S> createMetricListener(final MetricValueTransformer<S, T> transformer, final MetricValueListener<T> listener) {
            return new MetricValueListener<S>() {
                @Override
                public void update(S value) {
                    T result = transformer.transform(value, Collections.emptyMap());
                    if (listener.validate(result)) {
                        listener.update(result);
                    }
                }

                @Override
                public boolean validate(Object value) {
                    return transformer.validate(value);
                }

                @Override
                public void close() {
                    listener.close();
                }
            };
        }
    }

    /**
     * Both adaptor factories share the same code and differ only in type parameters: this one
     * accepts any source value, the next only numbers, and both feed a Number listener.
     */
    public static final AdaptorFactory<Number, Object> GENERIC_ADAPTOR_FACTORY = new AdaptorFactory<Number, Object>();

    public static final AdaptorFactory<Number, Number> NUMERIC_OP_ADAPTOR_FACTORY = new AdaptorFactory<Number, Number>();
}

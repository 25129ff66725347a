/*
 * getConfig reads the bean's operations and builds a map from operation name to configuration
 * elements. A getData operation gives one element with no parameters, marked as not single-valued.
 * A metric operation gives one element per statistic of every metric name the bean lists. Each of
 * those elements invokes metric with the metric name and n/a as parameters, and its transformer
 * picks out that one statistic. The statistics are learned by calling the bean now, at
 * configuration time. Any failure is logged at debug level, and whatever was built before it is
 * returned.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Configuration of the Spring Boot actuator endpoint beans: the data operation of the older endpoints as a
 * multi-valued element, and each statistic of each metric of the newer Metrics endpoint.
 */
public class MetricsBeanConfig implements JmxCustomBeanConfig {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;

    public MetricsBeanConfig(MBeanServerConnection server, JmxNodeInfo nodeInfo, BeanConfiguration beanConfiguration) {
        this.server = server;
        this.nodeInfo = nodeInfo;
    }

    @Override
    public Map<String, Set<BeanConfigElement>> getConfig(ObjectName name) {
        // Keys compare without case, so a lookup of GETDATA or getdata finds the same set.
        Map<String, Set<BeanConfigElement>> config = new TreeMap<String, Set<BeanConfigElement>>(String.CASE_INSENSITIVE_ORDER);
        try {
            for (MBeanOperationInfo opInfo : server.getMBeanInfo(name).getOperations()) {
                if ("getData".equals(opInfo.getName())) {
                    BeanConfigElement element = new BeanConfigElement(name.toString(), opInfo.getName(), null);
                    element.setSingleValueTransfomer(false);
                    add(config, element);
                } else if ("metric".equals(opInfo.getName())) {
                    addMetricElements(name, opInfo, config);
                }
            }
        } catch (Exception e) {
            LOGGER.logDebugMessage("Error while configuring spring boot bean " + name + " of jmx server: " + nodeInfo.getHost(), e);
        }
        return config;
    }

    private void addMetricElements(ObjectName name, MBeanOperationInfo opInfo, Map<String, Set<BeanConfigElement>> config) throws Exception {
        MBeanParameterInfo[] params = opInfo.getSignature();
        String[] signature = new String[params.length];
        // Copies the bean's declared parameter types so the invocations below match this exact
        // operation.
        for (int i = 0; i < params.length; i++) {
            signature[i] = params[i].getType();
        }
        // Expects a map whose "names" entry is a collection. Any other shape fails a cast, and
        // that failure lands in getConfig's catch.
        Map<?, ?> names = (Map<?, ?>) server.invoke(name, "listNames", new Object[0], new String[0]);
        for (Object metric : (Collection<?>) names.get("names")) {
            // Invoked once per metric only to learn which statistics it has. The measurements read
            // here are not kept.
            Map<?, ?> descriptor = (Map<?, ?>) server.invoke(name, opInfo.getName(), new Object[] {metric, null}, signature);
            for (Object measurement : (Collection<?>) descriptor.get("measurements")) {
                String statistic = String.valueOf(((Map<?, ?>) measurement).get("statistic"));
                BeanConfigElement element = new BeanConfigElement(name.toString(), opInfo.getName(), Arrays.asList(metric.toString(), "n/a"));
                // For metric jvm.memory.used and statistic VALUE this gives
                // {name}|jvm.memory.used:VALUE. A formatter that replaces {key} with the bean's
                // key property, as BasicJmxMetricNameFormatter does, turns {name} into the bean's
                // name property.
                element.setMetricName("{name}|" + metric + ":" + statistic);
                element.setMetricType("counter");
                element.setStatisticType(statistic);
                // Each element gets its own transformer, bound to the same statistic as its metric
                // name.
                element.setValueSpecialTransformer(new StatisticValueTransformer(statistic));
                add(config, element);
            }
        }
    }

    private static void add(Map<String, Set<BeanConfigElement>> config, BeanConfigElement element) {
        // Groups elements under their operation name, creating the set the first time a name is
        // seen.
        Set<BeanConfigElement> elements = config.get(element.getOperationName());
        if (elements == null) {
            elements = new HashSet<BeanConfigElement>();
            config.put(element.getOperationName(), elements);
        }
        elements.add(element);
    }

    /**
     * Picks the value of one statistic from the measurements of a metric.
     */
    private static class StatisticValueTransformer implements MetricValueTransformer<Map<?, ?>, Number> {
        private final String statistic;

        StatisticValueTransformer(String statistic) {
            this.statistic = statistic;
        }

        @Override
        public Number transform(Map<?, ?> value, Map metricInfo) {
            // The polled value has the same shape as the descriptor read at configuration time.
            // The first measurement whose statistic matches supplies the value.
            for (Object measurement : (Collection<?>) value.get("measurements")) {
                if (statistic.equals(String.valueOf(((Map<?, ?>) measurement).get("statistic")))) {
                    // A non-numeric value here throws ClassCastException.
                    return (Number) ((Map<?, ?>) measurement).get("value");
                }
            }
            // Returned when the statistic is no longer among the measurements.
            return null;
        }

        @Override
        public boolean validate(Object value) {
            return value instanceof Map;
        }
    }
}

/*
 * getConfig finds every overload of the bean's isPaused operation and makes one element for each.
 * An element gets one n/a parameter per declared parameter and a boolean metric type. Its metric
 * name carries the parameter count, so overloads do not share a metric. All elements go into one
 * set stored under isPaused. That set is put even when it is empty or when reading the bean info
 * failed, and the failure is logged at debug level.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Configuration of WebSphere's ServerEndpointControl bean: its isPaused operations as boolean metrics.
 */
public class WebsphereBeanConfig implements JmxCustomBeanConfig {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final MBeanServerConnection server;

    public WebsphereBeanConfig(MBeanServerConnection server) {
        this.server = server;
    }

    @Override
    public Map<String, Set<BeanConfigElement>> getConfig(ObjectName name) {
        // Keys compare without case, so a lookup of ISPAUSED finds this entry too.
        Map<String, Set<BeanConfigElement>> config = new TreeMap<String, Set<BeanConfigElement>>(String.CASE_INSENSITIVE_ORDER);
        Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
        try {
            for (MBeanOperationInfo opInfo : server.getMBeanInfo(name).getOperations()) {
                if ("isPaused".equals(opInfo.getName())) {
                    int paramsCount = opInfo.getSignature().length;
                    BeanConfigElement element = new BeanConfigElement(name.toString(), opInfo.getName(),
                            Collections.nCopies(paramsCount, "n/a"));
                    // A no-argument overload gives {name}:isPaused, and a two-argument overload
                    // gives {name}:isPaused(2).
                    element.setMetricName("{name}:isPaused" + (paramsCount == 0 ? "" : "(" + paramsCount + ")"));
                    element.setMetricType("boolean");
                    elements.add(element);
                }
            }
        } catch (Exception e) {
            LOGGER.logDebugMessage("Error while configuring websphere bean " + name, e);
        }
        // Runs after the try, so a bean whose info could not be read still gets an isPaused entry,
        // holding whatever elements were added before the failure.
        config.put("isPaused", elements);
        return config;
    }
}

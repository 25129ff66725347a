package com.ca.apm.agent.jmxclient.api;

import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * Configuration of a bean that needs more than its attributes' types, by attribute or operation name.
 */
public interface JmxCustomBeanConfig {

	/**
	 * The elements for the named bean, keyed by attribute or operation name.
	 */
	Map<String, Set<BeanConfigElement>> getConfig(ObjectName name);
}

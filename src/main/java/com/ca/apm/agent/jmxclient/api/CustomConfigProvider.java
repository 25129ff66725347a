/*
 * Builds, for one JMX server, the configuration of each matching MBean from module files. The
 * constructor reads the modules once and turns them, through Utils, into a query expression.
 * getConfig asks the server for the names that match that query, then reads the module files again
 * and matches each element's object name against those names. The result maps each MBean name to a
 * case-insensitive map from attribute or operation name to the elements that apply to it.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class CustomConfigProvider implements BeanConfiguration.ConfigProvider {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	private final String[] paths;

	/**
	 * Fixed when the provider is built. Later edits to the module files change the matching in
	 * getConfig but not which names the server query returns.
	 */
	private final QueryExp queryExp;

	public CustomConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, String[] paths) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.paths = paths;
		this.queryExp = Utils.jmxQueryExp(Utils.handleRegexInYML(
				ConfigurationReader.readModuleConfig(paths)));
	}

	@Override
	public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
		return getConfig(loadMBeans());
	}

	/**
	 * An empty configuration gives an empty map. Any exception is logged, and the map built so far
	 * is returned, so the result may cover only some elements.
	 */
	protected Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig(Set<ObjectName> names) {
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> objectMap = new HashMap<ObjectName, Map<String, Set<BeanConfigElement>>>();
		try {
			Set<BeanConfigElement> config = ConfigurationReader.readModuleConfig(paths);
			LOGGER.logDebugMessage("File based custom configuration: " + config);
			if (config.isEmpty()) {
				return objectMap;
			}

			// MBean names that differ only in case count as one here, and the first one added is
			// the one kept.
			Set<ObjectName> ciNames = new TreeSet<ObjectName>(new Comparator<ObjectName>() {
				@Override
				public int compare(ObjectName o1, ObjectName o2) {
					if (o1 == o2) {
						return 0;
					}
					return o1.getCanonicalName().compareToIgnoreCase(o2.getCanonicalName());
				}
			});
			ciNames.addAll(names);
			for (BeanConfigElement ce : config) {
				// An object name that will not parse throws MalformedObjectNameException. That
				// ends the whole loop through the catch below, not just this element.
				Set<ObjectName> objects = getMatchingBeans(ce.getObjectName(), ciNames);
				for (ObjectName object : objects) {
					// The inner map is created even for an element with neither an attribute nor
					// an operation, so the MBean then appears with an empty map.
					Map<String, Set<BeanConfigElement>> atMap = objectMap.get(object);
					if (atMap == null) {
						atMap = new TreeMap<String, Set<BeanConfigElement>>(String.CASE_INSENSITIVE_ORDER);
						objectMap.put(object, atMap);
					}
					String atName = ce.getAttribute();
					if (atName != null) {
					    Set<BeanConfigElement> atConfigElements = atMap.get(atName);
					    if (atConfigElements == null) {
						  atConfigElements = new HashSet<BeanConfigElement>();
						  atMap.put(atName, atConfigElements);
					    }
					    atConfigElements.add(ce);
					}
					String opName  = ce.getOperationName();
					if (opName != null) {
					    // Operations share the attribute map, so an attribute and an operation
					    // whose names match ignoring case share one set. An element that names
					    // both appears under both keys.
					    Set<BeanConfigElement> opConfigElements = atMap.get(opName);
					    if (opConfigElements == null) {
						  opConfigElements = new HashSet<BeanConfigElement>();
						  atMap.put(opName, opConfigElements);
					    }
					    opConfigElements.add(ce);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.logDebugMessage("Got exception while creating custom configuration for jmx server: " + nodeInfo.getHost(), e);
		}
		return objectMap;
	}

	/**
	 * Starts from every candidate name. Each key property of the configured name, with its domain,
	 * is then passed to Utils.filterBeans, which works on the matching set in place.
	 */
	protected Set<ObjectName> getMatchingBeans(String objNameString, Set<ObjectName> names) throws MalformedObjectNameException {
		Set<ObjectName> matching = new HashSet<ObjectName>();
		ObjectName objName = ObjectName.getInstance(objNameString);
		matching.addAll(names);
		
		Map<String, String> attributeMap = Utils.getAttributeMap(objName.toString());
		for (Map.Entry<String, String> entry: attributeMap.entrySet()) {
			Utils.filterBeans(entry.getKey(), entry.getValue(), matching,
					Utils.getDomainName(objName.toString()));
		}
		return matching;
	}

	protected Set<ObjectName> loadMBeans() {
		LOGGER.logDebugMessage("Custom Configuration Provider - Querying jmx server " + nodeInfo.getHost() + " for: " + queryExp);
		// With no query expression, or if the server query throws anything, the result is an empty
		// set. queryNames with a null name pattern applies the expression to every MBean on the
		// server.
		if (queryExp != null) {
			Set<ObjectName> beans;
			try {
				beans = server.queryNames(null, queryExp);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.logDebugMessage("Custom Configuration Provider Query result: ");
					for (ObjectName bean : beans) {
						LOGGER.logTraceMessage(bean.toString());
					}
					
				}
				return beans;
			} catch (Throwable e) {
				LOGGER.logDebugMessage("Got exception while loading beans", e);
			}
		}
		return Collections.emptySet();
	}

}

/*
 * Builds a map from object name to attribute or operation name to config elements. When a query
 * expression is set, each bean it matches gets its custom bean config, looked up by lowercased
 * canonical name, or else one element per attribute of a supported type, carrying that type's
 * default metric type. The module configuration from CustomConfigProvider is then laid over the
 * result. A failure on one bean leaves out only that bean, and a failing query skips
 * auto-configuration but still keeps the module part.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Auto-configuration: every bean the query finds gets its attributes of supported types with their default
 * metric types, or the elements of its custom bean configuration; the module configuration is laid over it.
 */
public class MixedConfigProvider implements BeanConfiguration.ConfigProvider {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	private final QueryExp queryExp;
	private final CustomConfigProvider customConfig;
	private final BeanConfiguration beanConfiguration;

	public MixedConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, QueryExp queryExp,
			CustomConfigProvider customConfig, BeanConfiguration beanConfiguration) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.queryExp = queryExp;
		this.customConfig = customConfig;
		this.beanConfiguration = beanConfiguration;
	}

	@Override
	public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> config = new HashMap<ObjectName, Map<String, Set<BeanConfigElement>>>();
		// With no query expression there is no auto-configuration, and the result holds only the
		// module configuration.
		if (queryExp != null) {
			try {
				for (ObjectName name : server.queryNames(null, queryExp)) {
					try {
						JmxCustomBeanConfig custom = beanConfiguration.getCustomBeanConfigLowercaseMap()
								.get(name.getCanonicalName().toLowerCase());
						// Custom bean config takes precedence over attribute auto-configuration
						// for the same bean. An exception from either is logged at debug level and
						// the bean is left out, while the loop goes on to the next name.
						config.put(name, custom != null ? custom.getConfig(name) : getAttributeConfig(name));
					} catch (Exception e) {
						LOGGER.logDebugMessage("Got exception while auto-configuring bean: " + name, e);
					}
				}
			} catch (Exception e) {
				LOGGER.logDebugMessage("Got exception while auto-configuring jmx server: " + nodeInfo.getHost(), e);
			}
		}
		for (Map.Entry<ObjectName, Map<String, Set<BeanConfigElement>>> entry : customConfig.getConfig().entrySet()) {
			Map<String, Set<BeanConfigElement>> atMap = config.get(entry.getKey());
			if (atMap == null) {
				config.put(entry.getKey(), entry.getValue());
			} else {
				// Per attribute, module elements replace the auto-configured set and other
				// attributes stay. Example: auto {Count, Size} merged with module {count} gives
				// Count mapped to the module set, plus Size, because the auto map ignores case.
				atMap.putAll(entry.getValue());
			}
		}
		return config;
	}

	private Map<String, Set<BeanConfigElement>> getAttributeConfig(ObjectName name) throws Exception {
		// Case-insensitive keys let a module element that names the attribute in another case
		// override it during the merge.
		Map<String, Set<BeanConfigElement>> atMap = new TreeMap<String, Set<BeanConfigElement>>(String.CASE_INSENSITIVE_ORDER);
		for (MBeanAttributeInfo atInfo : server.getMBeanInfo(name).getAttributes()) {
			// Looked up by the declared type string from MBeanInfo, e.g. java.lang.Long;
			// attributes of unsupported types get no element.
			BeanConfiguration.AttributeValueType type = BeanConfiguration.SUPPORTED_VALUE_TYPES.get(atInfo.getType());
			if (type != null) {
				BeanConfigElement element = new BeanConfigElement(name.toString(), atInfo.getName());
				element.setMetricType(type.getDefaultMetricType().name());
				Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
				elements.add(element);
				atMap.put(atInfo.getName(), elements);
			}
		}
		return atMap;
	}
}

/*
 * Holds the settings of one metric root: white- and blacklist pattern text, a force-discovery flag
 * kept as text, the sync and polling intervals, the auto-config switch, the config module paths, a
 * dump directory and a list of config threads. Module paths keep their insertion order and drop
 * duplicates. equals and hashCode use only the root, the two pattern strings, the auto-config
 * switch and the two intervals. Instances that differ only in modules, force discovery, dump
 * directory or threads are therefore equal.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Metric root Whitelist and blacklist patterns
 */
public class JmxMetricInfo {

	private final String metricRoot;
	private final String whiteListPatterns;
	private final String blackListPatterns;
	private final String forceDiscovery;
	private long configSyncInterval = 0;
	private boolean autoConfigEnabled = true;
	private final Set<String> configModulePaths;
	private String configDumpDirPath;
	private  long pollingInterval = 0;
	private List<String> configThreadsList = new ArrayList<String>();
	/**
	 * Default modules "jvm" and "memory", in that order, for the constructors that take no module
	 * set. It is one static set shared by every instance.
	 */
	private static Set<String> jmxModules = new LinkedHashSet<String>(Arrays.asList("jvm", "memory"));

	public JmxMetricInfo(String metricRoot, String whiteList, String blackList) {
		this(metricRoot, whiteList, blackList, Boolean.FALSE.toString());
	}
	
	public JmxMetricInfo(String metricRoot, String whiteList, String blackList, String forceDiscovery) {
		this(metricRoot, whiteList, blackList, forceDiscovery, jmxModules);
	}

	public JmxMetricInfo(String metricRoot, String whiteList, String blackList, String forceDiscovery, Set<String> modules) {
		this.metricRoot = metricRoot;
		this.whiteListPatterns = whiteList;
		this.blackListPatterns = blackList;
		this.forceDiscovery = forceDiscovery;
		// The given modules are copied, so later changes to the caller's set, or to the shared
		// default, do not reach this instance.
		configModulePaths = new LinkedHashSet<String>(modules);
	}

	public String getMetricRoot() {
		return metricRoot;
	}

	public String getWhiteListPatterns() {
		return whiteListPatterns;
	}

	public String getForceDiscoveryEnabled() {
		return forceDiscovery;
	}

	public String getBlackListPatterns() {
		return blackListPatterns;
	}

	public long getConfigSyncInterval() {
		return configSyncInterval;
	}
	
	public void setConfigSyncInterval(long configSyncInterval) {
		this.configSyncInterval = configSyncInterval;
	}
	
	/**
	 * The array keeps insertion order, while getConfigModulePathsAsSet returns a HashSet copy with
	 * no defined order. Both are copies, so changing them leaves this object as it was.
	 */
	public String[] getConfigModulePaths() {
		return configModulePaths.toArray(new String[] {});
	}

	public Set<String> getConfigModulePathsAsSet() {
		return new HashSet<String>(configModulePaths);
	}

	/**
	 * Replaces the whole set. The new order follows the iteration order of the argument.
	 */
	public void setConfigModulePaths(Set<String> modulePaths) {
		this.configModulePaths.clear();
		this.configModulePaths.addAll(modulePaths);
	}

	public void setConfigModulePaths(String[] modulePaths) {
		this.configModulePaths.clear();
		for (String p : modulePaths) {
			this.configModulePaths.add(p);
		}
	}

	/**
	 * Appends in array order. A path already present keeps its original position and is not added
	 * twice.
	 */
	public void addConfigModulePaths(String[] modulePaths) {
		for (String p : modulePaths) {
			this.configModulePaths.add(p);
		}
	}

	public String getConfigDumpDirPath() {
		return configDumpDirPath;
	}

	public void setConfigDumpDirPath(String configDumpDirPath) {
		this.configDumpDirPath = configDumpDirPath;
	}

	public long getPollingInterval() {
		return pollingInterval;
	}
	
	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	/**
	 * Keeps the caller's list itself, so later changes the caller makes show through
	 * getConfigThreads.
	 */
	public void setConfigThreads(List<String> configThreadsList) {
		this.configThreadsList = configThreadsList;
	}

	public List<String> getConfigThreads() {
		return configThreadsList;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		JmxMetricInfo other = (JmxMetricInfo) o;
		// The boolean and long fields are boxed for Objects.equals. This compares the same fields
		// that hashCode hashes, so the two stay consistent.
		return Objects.equals(getMetricRoot(), other.getMetricRoot()) &&
				Objects.equals(getWhiteListPatterns(), other.getWhiteListPatterns()) &&
				Objects.equals(getBlackListPatterns(), other.getBlackListPatterns()) &&
				Objects.equals(isAutoConfigEnabled(), other.isAutoConfigEnabled()) &&
				Objects.equals(getConfigSyncInterval(), other.getConfigSyncInterval()) &&
				Objects.equals(getPollingInterval(), other.getPollingInterval());
	}

	@Override
	public int hashCode() {
		return Objects.hash(metricRoot, whiteListPatterns, blackListPatterns, autoConfigEnabled, configSyncInterval, pollingInterval);
	}

	@Override
	public String toString() {
		return "{" +				
				"metricRoot: " + metricRoot +
				", whiteListPatterns: " + whiteListPatterns +
				", blackListPatterns: " + blackListPatterns +
				", configFilePaths: " + configModulePaths +
				"}";
	}

	public boolean isAutoConfigEnabled() {
		return autoConfigEnabled;
	}

	public void setAutoConfigEnabled(boolean autoConfigEnabled) {
		this.autoConfigEnabled = autoConfigEnabled;
	}
}

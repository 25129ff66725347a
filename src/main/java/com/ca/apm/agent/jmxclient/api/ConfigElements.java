package com.ca.apm.agent.jmxclient.api;

import java.util.List;

/**
 * The root of a module file: configElements followed by a list of elements.
 */
public class ConfigElements {

	/**
	 * Null until setConfigElements runs; the given list is kept as the same reference, not copied.
	 */
	private List<BeanConfigElement> configElements;

	public List<BeanConfigElement> getConfigElements() {
		return configElements;
	}

	public void setConfigElements(List<BeanConfigElement> configElements) {
		this.configElements = configElements;
	}
}

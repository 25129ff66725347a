/*
 * Turns a list of module names or paths into one merged set of bean configuration elements. Each
 * module resolves first to a file or directory on disk, and if none exists, to a YAML resource
 * packaged under the modules directory on the classpath. Each resource is parsed by SnakeYAML into
 * ConfigElements. For modules found on disk, relative .js transformer paths are rewritten to point
 * into the module's scripts folder. A module that fails is logged and skipped, so the other
 * modules still load.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ConfigurationReader {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private static final String JMX_MODULE_FILE_EXT = ".yaml";
	private static final String JMX_MODULES_DIR_PATH = "/com/ca/agent/jmx/modules/";

	/**
	 * Marks whether a path names a classpath resource (jar) or a file on disk, which decides how
	 * readConfigFile opens it.
	 */
	private static class ModuleResourcePath {
		private final String path;
		private final boolean isJarResource;

		public ModuleResourcePath(String path, boolean isInternal) {
			this.path = path;
			this.isJarResource = isInternal;
		}

		public String getPath() {
			return this.path;
		}

		public boolean isJarResource() {
			return this.isJarResource;
		}

		public boolean isFile() {
			return !this.isJarResource;
		}
	}

	/**
	 * A null array gives an empty set. Elements equal under BeanConfigElement.equals collapse, so
	 * a module that repeats an entry from an earlier one adds nothing. Any exception, including a
	 * YAML parse error, is caught for that module alone.
	 */
	public static Set<BeanConfigElement> readModuleConfig(String[] modulePaths) {
		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
		if (modulePaths == null) {
			return elements;
		}
		for (String modulePath: modulePaths) {
			try {
				ModuleResourcePath path = getConfigFilePath(modulePath);
				Set<BeanConfigElement> moduleElements = readConfigFile(path);
				if (path.isFile()) {
					updateScriptPathIfNeeded(moduleElements, new File(path.getPath()).getParent());
				}
				elements.addAll(moduleElements);
			} catch (Exception ex) {
				LOGGER.logError("Could not load configuration for module: " + modulePath);
				LOGGER.logDebugMessage(ex.getMessage(), ex);
			}
		}
		return elements;
	}

	static Set<BeanConfigElement> readConfigFile(String modulePath) {
		return readConfigFile(new ModuleResourcePath(modulePath, false));
	}

	public static Set<BeanConfigElement> readConfigFile(ModuleResourcePath modulePath) {
		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();

		// An IOException while opening or reading, including FileNotFoundException, is logged at
		// debug level and yields an empty set instead of failing the caller.
		try (InputStream is = modulePath.isJarResource() ? ConfigurationReader.class.getResourceAsStream(modulePath.getPath())
				                                         : new FileInputStream(modulePath.getPath())) {
			elements.addAll(readConfig(is));
		} catch (IOException e) {
			LOGGER.logDebugMessage(e.getMessage(), e);
		}
		return elements;
	}

	/**
	 * A YAML document with no content loads as null, which becomes an empty list here.
	 */
	public static List<BeanConfigElement> readConfig(InputStream stream) {
		ConfigElements config = readConfigStream(stream);
		return config != null ? config.getConfigElements() : Collections.emptyList();
	}

	private static ConfigElements readConfigStream(InputStream stream) {
		Yaml yaml = new Yaml(new Constructor(ConfigElements.class));
		return yaml.load(stream);
	}

	/**
	 * An existing disk path wins over a classpath resource. A directory must contain jmx.yml or
	 * jmx.yaml, checked in that order, or a FileNotFoundException is thrown; a plain file is used
	 * as it is.
	 */
	private static ModuleResourcePath getConfigFilePath(String modulePath) throws FileNotFoundException {
		File module = new File(modulePath);
		if (module.exists()) {
			if (module.isDirectory()) {
				String[] exts = { "jmx.yml", "jmx.yaml" };
				for (String ext : exts) {
					File f = new File(module, ext);
					if (f.exists()) {
						return new ModuleResourcePath(f.getAbsolutePath(), false);
					}
				}
				throw new FileNotFoundException(modulePath + File.separator + "jmx.yaml");
			}
			return new ModuleResourcePath(module.getAbsolutePath(), false);
		}
		// let's try inside jar
		String path = modulePath;
		// For example, "jvm" becomes "jvm.yaml" and then "/com/ca/agent/jmx/modules/jvm.yaml". A
		// name that already ends in .yaml only gets the prefix.
		if (!path.endsWith(JMX_MODULE_FILE_EXT)) {
			path = path + JMX_MODULE_FILE_EXT;
		}
		path = JMX_MODULES_DIR_PATH + path;
		LOGGER.logDebugMessage("looking for module file inside jar at path: " + path);
		if (isResourceAvailable(path)) {
			return new ModuleResourcePath(path, true);
		}

		// nothing found
		throw new FileNotFoundException(modulePath);           
	}

	private static boolean isResourceAvailable(String path) {
		URL res = ConfigurationReader.class.getResource(path);
		if (res != null) {
			return true;
		}
		return false;
	}

	/**
	 * For example, the transformer "calc.js" in module directory /opt/m becomes
	 * /opt/m/scripts/calc.js. Absolute paths and non-.js values stay as they are. Changing the
	 * elements while they sit in the set is fine, because valueTransformer is not part of
	 * hashCode.
	 */
	private static void updateScriptPathIfNeeded(Set<BeanConfigElement> elements, String moduleDir) {
		for (BeanConfigElement el : elements) {
			String script = el.getValueTransformer();
			if (script != null && !script.isEmpty() && script.endsWith(".js")) {
				File f = new File(script);
				if (!f.isAbsolute()) {
					el.setValueTransformer(moduleDir + File.separator + "scripts" + File.separator + script);
				}
			}
		}
	}

}

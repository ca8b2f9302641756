package com.melvitro.cfg;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;

import java.util.HashMap;

/**
 * The general configurations of the product (DbGuard, Spirit-EHR-Adapter, SpiritHL7-Forward,
 * SpiritHL7-FS-Import, ...): configurations of the directory, read when first asked for and kept
 * until reload.
 */
public class ConfigProps {

	/** One value of a general configuration. */
	public static class CfgValue {
		private final String value;

		CfgValue(String value) {
			this.value = value;
		}

		public String getValue() { return value; }

		public String toString() { return value; }
	}

	private static ConfigurationManager manager;
	private static final HashMap<String, Configuration> configurations = new HashMap<String, Configuration>();
	private static StringBuffer infoLog = new StringBuffer();
	private static StringBuffer fineLog = new StringBuffer();

	/**
	 * Connects to the directory; the configurations are read when first asked for.
	 */
	public static synchronized void init() {
		if (manager == null)
			manager = new ConfigurationManager();
	}

	/**
	 * Forgets the configurations read, so that they are read anew.
	 */
	public static synchronized void reload() {
		init();
		configurations.clear();
		infoLog = new StringBuffer();
		fineLog = new StringBuffer();
	}

	private static synchronized Configuration get(String name) throws Exception {
		init();
		Configuration cfg = configurations.get(name);
		if (cfg == null) {
			cfg = manager.reloadConfigurationFor(name);
			configurations.put(name, cfg);
			infoLog.append("ConfigProps read configuration ").append(name).append(" (").append(cfg.getDN()).append(")\n");
			fineLog.append(ConfigurationManager.serialize(cfg.getDocument())).append('\n');
		}
		return cfg;
	}

	/**
	 * @return the entries of the node of the configuration
	 * @throws ConfigurationException when there is no such configuration or node
	 */
	public static ConfigEntry[] getGeneralCfgValue(String cfgName, String node) throws Exception {
		return get(cfgName).getConfigNode(new String[] { node }).getConfigEntries();
	}

	/**
	 * @return the value of the key in the node of the configuration (null when it has none)
	 */
	public static CfgValue getGeneralCfgValue(String cfgName, String node, String key) throws Exception {
		return new CfgValue(get(cfgName).getStringValue(new String[] { node }, key));
	}

	/** What was read, for the start log. */
	public static synchronized StringBuffer getInfoLog() { return infoLog; }

	/** The configurations read, for the start log at level fine. */
	public static synchronized StringBuffer getFineLog() { return fineLog; }
}

package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.melvitro.archive.log.transaction.Transaction;

import java.io.InputStream;

/**
 * Reads the configurations of the EHR application and its plugins from the configuration store.
 * A configuration that is not stored yet is written from the defaults shipped on the class path
 * (ehrbase/CLASSNAME.xml of its configuration class) first.
 */
public class EhrConfigManager {

	private static final ConfigurationManager manager = new ConfigurationManager();

	/** Makes sure the application's configuration is stored. */
	public static void initMASTERApplicationConfiguration(String applName, Transaction t) throws Exception {
		readOrInit(applName, EhrApplicationCfg.class.getSimpleName(), t);
	}

	public static EhrApplicationCfg loadEhrApplicationCfg(String applName, Transaction t) throws Exception {
		EhrApplicationCfg cfg = new EhrApplicationCfg(applName);
		cfg.setLdapCfg(manager.reloadConfigurationFor(applName), t);
		return cfg;
	}

	static synchronized Configuration readOrInit(String name, String defaults, Transaction t) throws Exception {
		try {
			return manager.reloadConfigurationFor(name);
		} catch (ConfigurationException notStored) {
			InputStream in = EhrConfigManager.class.getResourceAsStream("/ehrbase/" + defaults + ".xml");
			if (in == null)
				throw notStored;
			String xml;
			try {
				xml = new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
			t.addInfo("EhrConfigManager: configuration " + name + " not stored -> writing the defaults of " + defaults);
			manager.writeConfiguration(new Configuration(name, null, null, ConfigurationManager.parse(xml)), false);
			return manager.reloadConfigurationFor(name);
		}
	}
}

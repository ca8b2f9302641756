package com.lanbelor.ehr.base.config;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * The configuration of the EHR application or of a plugin, read from the configuration store
 * (LDAP) under its name.
 */
public abstract class EhrConfigBase {

	private final String name;
	private Configuration ldapCfg = null;

	public EhrConfigBase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads the configuration of the name from the store (writing the shipped defaults when it is
	 * not there yet), then calls afterSetLdapCfg.
	 */
	public void loadLdapCfg(Transaction t) throws Exception {
		setLdapCfg(EhrConfigManager.readOrInit(name, getClass().getSimpleName(), t), t);
	}

	public void setLdapCfg(Configuration cfg, Transaction t) throws Exception {
		ldapCfg = cfg;
		afterSetLdapCfg(t);
	}

	/** Called when the configuration was read; subclasses read what they keep. */
	protected void afterSetLdapCfg(Transaction t) throws Exception {
	}

	private Configuration cfg() throws ConfigurationException {
		if (ldapCfg == null)
			throw new ConfigurationException("configuration " + name + " not loaded");
		return ldapCfg;
	}

	public String getStringValueFor(CfgKeyDefine key) throws ConfigurationException {
		return cfg().getStringValue(key.getPath(), key.getEntry());
	}

	public boolean getBooleanValueFor(CfgKeyDefine key) throws ConfigurationException {
		return cfg().getBooleanValue(key.getPath(), key.getEntry());
	}

	public int getIntValueFor(CfgKeyDefine key) throws ConfigurationException {
		return cfg().getIntValue(key.getPath(), key.getEntry());
	}

	public double getDoubleValueFor(CfgKeyDefine key) throws ConfigurationException {
		String v = getStringValueFor(key);
		try {
			return Double.parseDouble(v);
		} catch (RuntimeException e) {
			throw new ConfigurationException("no number for " + key + " in configuration " + name + ": " + v);
		}
	}

	public ConfigEntry[] getConfigEntries(CfgKeyDefine key) throws ConfigurationException {
		return cfg().getConfigNode(key.getPath()).getConfigEntries();
	}
}

package com.melvitro.archive.config.aesettings;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * Store settings of a called AE (node AeSettings/StoreConfig): the folder the received
 * instances are written to (one beginning with '|' lies in the configuration folder, system
 * property spiritCfgDir, default spiritCfg), and whether the AE's preferred calling AE titles are the ones it
 * refuses rather than the only ones it accepts.
 */
public class StoreSettings {

	private String storeConfigName = "default";
	private String storeDir = "archive";
	private boolean inverseAllowedCallingAets;

	public void setStoreSettings(ConfigEntry entry) {
		storeConfigName = entry.getStringValue("StoreConfigName");
		if (entry.getStringValue("StoreDir") != null)
			storeDir = entry.getStringValue("StoreDir");
		inverseAllowedCallingAets = entry.getBooleanValue("InverseAllowedCallingAets");
	}

	public String getStoreConfigName() { return storeConfigName; }
	public String getStoreDir() {
		if (storeDir.startsWith("|"))
			return new java.io.File(System.getProperty("spiritCfgDir", "spiritCfg"), storeDir.substring(1)).getPath();
		return storeDir;
	}
	public boolean isInverseAllowedCallingAets() { return inverseAllowedCallingAets; }
}

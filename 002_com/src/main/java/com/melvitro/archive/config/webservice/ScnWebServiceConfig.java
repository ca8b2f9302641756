package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * The settings of one Scn web service (node WebServices/ScnService): its name and the called
 * AE title it serves.
 */
public class ScnWebServiceConfig {

	private String configName;
	private String calledAet;

	public void setScnWebServiceConfig(ConfigEntry entry) {
		configName = entry.getStringValue("ConfigName");
		calledAet = entry.getStringValue("CalledAet");
	}

	public String getConfigName() { return configName; }
	public String getCalledAet() { return calledAet; }
}

package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * The settings of one Mwl web service (node WebServices/MwlService): its name and the called
 * AE title it serves.
 */
public class MwlWebServiceConfig {

	private String configName;
	private String calledAet;

	public void setMwlWebServiceConfig(ConfigEntry entry) {
		configName = entry.getStringValue("ConfigName");
		calledAet = entry.getStringValue("CalledAet");
	}

	public String getConfigName() { return configName; }
	public String getCalledAet() { return calledAet; }
}

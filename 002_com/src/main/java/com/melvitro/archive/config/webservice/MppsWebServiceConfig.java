package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * The settings of one Mpps web service (node WebServices/MppsService): its name and the called
 * AE title it serves.
 */
public class MppsWebServiceConfig {

	private String configName;
	private String calledAet;

	public void setMppsWebServiceConfig(ConfigEntry entry) {
		configName = entry.getStringValue("ConfigName");
		calledAet = entry.getStringValue("CalledAet");
	}

	public String getConfigName() { return configName; }
	public String getCalledAet() { return calledAet; }
}

package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * The settings of one Move web service (node WebServices/MoveService): its name and the called
 * AE title it serves.
 */
public class MoveWebServiceConfig {

	private String configName;
	private String calledAet;

	public void setMoveWebServiceConfig(ConfigEntry entry) {
		configName = entry.getStringValue("ConfigName");
		calledAet = entry.getStringValue("CalledAet");
	}

	public String getConfigName() { return configName; }
	public String getCalledAet() { return calledAet; }
}

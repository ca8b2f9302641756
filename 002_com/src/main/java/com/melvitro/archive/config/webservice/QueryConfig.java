/*
 * Holds the called AE title of the query web service, read by setQueryConfig from the device
 * configuration; null until that call.
 */
package com.melvitro.archive.config.webservice;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;

/**
 * The settings of the query web service (node WebServices/Query).
 */
public class QueryConfig {

	private String calledAet;

	public void setQueryConfig(Configuration deviceConfig) throws ConfigurationException {
		calledAet = deviceConfig.getStringValue("WebServices", "Query", "CalledAet");
	}

	public String getCalledAet() { return calledAet; }
}

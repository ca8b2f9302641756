package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * An XDS source connection: the affinity domain and the source, repository and registry device
 * names of the XDS configuration.
 */
public class BrineZaConnectionCfg {

	private final String name, xdsDomainID, xdsSource, xdsRepository, xdsRegistry;

	public BrineZaConnectionCfg(ConfigEntry entry) {
		name = entry.getStringValue("Name");
		xdsDomainID = entry.getStringValue("XdsDomainID");
		xdsSource = entry.getStringValue("XdsSource");
		xdsRepository = entry.getStringValue("XdsRepository");
		xdsRegistry = entry.getStringValue("XdsRegistry");
	}

	public String getName() { return name; }
	public String getXdsDomainID() { return xdsDomainID; }
	public String getXdsSourceName() { return xdsSource; }
	public String getXdsRepositoryName() { return xdsRepository; }
	public String getXdsRegistryName() { return xdsRegistry; }
}

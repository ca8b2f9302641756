package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * An XDS consumer connection that queries a registry.
 */
public class SpiritXdsConsumerRegistryConnectionCfg extends SpiritXdsConsumerConnectionCfgBase {

	private final String xdsRegistry;

	public SpiritXdsConsumerRegistryConnectionCfg(ConfigEntry entry) {
		super(entry);
		xdsRegistry = entry.getStringValue("XdsRegistry");
	}

	public String getXdsRegistryName() { return xdsRegistry; }
}

/*
 * Adds the registry name, read from the XdsRegistry entry, to the consumer settings, and resolves
 * the consumer and registry devices on demand against device lists read over the LDAP connection.
 */
package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.configuration.xds.manager.XdsConsumerManager;
import com.lanbelor.configuration.xds.manager.XdsRegistryManager;
import com.lanbelor.ldap.connection.LdapConnectionClient;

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

	/**
	 * Each call builds a new manager on the shared LDAP connection, fetches the full consumer
	 * device list and hands it, with the configured consumer name, to BrineZaConnectionCfg.device;
	 * nothing is cached, and any failure comes back as an exception.
	 */
	public XdsConsumer getXdsConsumerDevice() throws Exception {
		return BrineZaConnectionCfg.device(new XdsConsumerManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList(),
				getXdsConsumerName());
	}

	public XdsRegistry getXdsRegistryDevice() throws Exception {
		return BrineZaConnectionCfg.device(new XdsRegistryManager(LdapConnectionClient.getInstance().getLdapConnection()).getDevicesList(),
				xdsRegistry);
	}
}

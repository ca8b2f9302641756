package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * An XDS consumer connection: the consumer device and whether it talks TLS.
 */
public class SpiritXdsConsumerConnectionCfgBase {

	private final String name, xdsConsumer;
	private final boolean secure;

	public SpiritXdsConsumerConnectionCfgBase(ConfigEntry entry) {
		name = entry.getStringValue("Name");
		xdsConsumer = entry.getStringValue("XdsConsumer");
		secure = entry.getBooleanValue("Secure");
	}

	public String getName() { return name; }
	public String getXdsConsumerName() { return xdsConsumer; }
	public boolean isSecure() { return secure; }
}

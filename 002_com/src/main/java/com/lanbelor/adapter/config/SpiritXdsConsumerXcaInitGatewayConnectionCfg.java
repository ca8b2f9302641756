package com.lanbelor.adapter.config;

import com.lanbelor.configuration.dataobjects.ConfigEntry;

/**
 * An XDS consumer connection that queries through an XCA initiating gateway.
 */
public class SpiritXdsConsumerXcaInitGatewayConnectionCfg extends SpiritXdsConsumerConnectionCfgBase {

	private final String initGateway;

	public SpiritXdsConsumerXcaInitGatewayConnectionCfg(ConfigEntry entry) {
		super(entry);
		initGateway = entry.getStringValue("InitGateway");
	}

	public String getInitGatewayName() { return initGateway; }
}

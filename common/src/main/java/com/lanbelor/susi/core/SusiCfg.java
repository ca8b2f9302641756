package com.lanbelor.susi.core;

import java.util.Properties;

/**
 * The configuration of a service of the product, as read by {@link SUSICfgAccess}.
 */
public class SusiCfg {

	private final String name;
	private final Properties properties;

	public SusiCfg(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public SusiCfgFilter filter() {
		return new SusiCfgFilter(this, properties);
	}
}

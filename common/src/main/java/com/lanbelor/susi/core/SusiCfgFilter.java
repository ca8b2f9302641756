package com.lanbelor.susi.core;

import com.lanbelor.config.interfaces.WSE;

import java.util.Properties;

/**
 * Look-ups in a service configuration.
 */
public class SusiCfgFilter {

	private final SusiCfg cfg;
	private final Properties properties;

	SusiCfgFilter(SusiCfg cfg, Properties properties) {
		this.cfg = cfg;
		this.properties = properties;
	}

	/**
	 * @param key the endpoint, whose address is the property wsEndpoint.KEY
	 */
	public WSE wsEndoint(final String key) {
		final String url = properties.getProperty("wsEndpoint." + key);
		if (url == null) {
			throw new IllegalArgumentException("No web service endpoint " + key + " in the configuration " + cfg.getName());
		}
		return new WSE() {
			public String cfgKey() {
				return key;
			}

			public String url() {
				return url;
			}
		};
	}
}

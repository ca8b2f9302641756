/*
 * Pairs a configured endpoint with a different address: the key and TLS settings are asked of the
 * wrapped endpoint on each call, while url() returns the address given here.
 */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.exception.SException;

/**
 * An endpoint at another address with the settings (key, TLS) of a configured endpoint.
 */
public class WSEWrapped implements WSE {

	private final WSE wse;
	private final String url;

	public WSEWrapped(WSE wse, String url) throws SException {
		// Both arguments are checked once here, so the delegating methods call wse with no null
		// check of their own.
		if (wse == null || url == null)
			throw new SException("WSEWrapped needs an endpoint and an address");
		this.wse = wse;
		this.url = url;
	}

	public String cfgKey() {
		return wse.cfgKey();
	}

	public String url() {
		return url;
	}

	public String sslConfig(SSLConfigType type) {
		return wse.sslConfig(type);
	}

	public String toString() {
		return "WSE " + cfgKey() + " " + url;
	}
}

/*
 * Holds an endpoint's address and a map of named string attributes filled one by one through
 * setAttribute; the configuration key and the TLS settings are read back from that map by fixed
 * names.
 */
package com.lanbelor.susi.core.resource.endpoint;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;

import java.util.HashMap;

/**
 * A web service endpoint: its address and attributes ("key", "ssl.Client", ...).
 */
public class WSEImpl implements WSE {

	private final String url;
	private final HashMap<String, String> attributes = new HashMap<String, String>();

	public WSEImpl(String url) {
		this.url = url;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String cfgKey() {
		return attributes.get("key");
	}

	public String url() {
		return url;
	}

	public String sslConfig(SSLConfigType type) {
		// Looks up "ssl." followed by the string form of type, so the attribute name has to match
		// that form exactly.
		return attributes.get("ssl." + type);
	}

	public String toString() {
		return "WSE " + cfgKey() + " " + url;
	}
}

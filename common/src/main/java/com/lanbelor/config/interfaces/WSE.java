package com.lanbelor.config.interfaces;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.security.SSLConfigType;

/**
 * A web service endpoint of a configuration.
 */
public interface WSE extends CodeObject {

	/**
	 * @return the key of the endpoint in its configuration
	 */
	String cfgKey();

	/**
	 * @return the address of the endpoint; it may hold configuration variables ${NAME}
	 */
	String url();

	/**
	 * @return the name of the endpoint's TLS configuration of the side, null when it has none
	 */
	String sslConfig(SSLConfigType type);
}

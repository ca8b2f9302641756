package com.lanbelor.config.interfaces;

/**
 * A web service endpoint of a configuration.
 */
public interface WSE {

	/**
	 * @return the key of the endpoint in its configuration
	 */
	String cfgKey();

	/**
	 * @return the address of the endpoint; it may hold configuration variables ${NAME}
	 */
	String url();
}

package com.lanbelor.configuration.client;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;

/**
 * Gives the connection to the directory that holds the configuration: the default connection.
 */
public class LdapConfigurationClient {

	public LdapConnection getLdapConnection() throws Exception {
		return LdapConnectionClient.getInstance().getLdapConnection();
	}
}

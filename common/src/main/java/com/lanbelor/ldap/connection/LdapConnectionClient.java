package com.lanbelor.ldap.connection;

import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.config.LdapConfigurationReader;
import com.lanbelor.ldap.connection.module.DigestMD5LdapConnection;
import com.lanbelor.ldap.connection.module.KerberosLdapConnection;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.connection.module.SimpleLdapConnection;

/**
 * Hands out the default connection, made from the settings that {@link LdapConfigurationReader}
 * reads.
 */
public class LdapConnectionClient {

	private static final LdapConnectionClient instance = new LdapConnectionClient();

	public static LdapConnectionClient getInstance() {
		return instance;
	}

	/**
	 * @return a new connection to the default directory, with the bind mechanism of its settings
	 */
	public LdapConnection getLdapConnection() {
		LdapConfiguration configuration = LdapConfigurationReader.getInstance().readLdapConfiguration();
		String method = configuration.getAuthenticationMethod();
		if ("digest-md5".equals(method))
			return new DigestMD5LdapConnection(configuration);
		if ("kerberos".equals(method))
			return new KerberosLdapConnection(configuration);
		return new SimpleLdapConnection(configuration);
	}
}

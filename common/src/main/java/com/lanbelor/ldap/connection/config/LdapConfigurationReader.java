package com.lanbelor.ldap.connection.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the default LDAP configuration from the settings file ldap.properties: the file named by
 * the system property "lanbelor.ldap.properties", else the one on the class path.
 */
public class LdapConfigurationReader {

	public static final String SETTINGS_PROPERTY = "lanbelor.ldap.properties";

	private static final LdapConfigurationReader instance = new LdapConfigurationReader();

	public static LdapConfigurationReader getInstance() {
		return instance;
	}

	/**
	 * @return the default configuration
	 * @throws IllegalStateException if the settings file can't be read
	 */
	public LdapConfiguration readLdapConfiguration() {
		String file = System.getProperty(SETTINGS_PROPERTY);
		try {
			InputStream in = file != null ? new FileInputStream(file)
					: LdapConfigurationReader.class.getResourceAsStream("/ldap.properties");
			if (in == null)
				throw new IOException("ldap.properties not found on the class path");
			return new LdapConfigurationProperties(in);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read the LDAP settings: " + e.getMessage(), e);
		}
	}
}

/*
 * Holds LDAP settings given as values or loaded from a properties stream, filling the fields that
 * the connection classes read; the setters swap the bind DN and password after construction.
 */
package com.lanbelor.ldap.connection.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * An LDAP configuration given by values or read from a properties stream with the keys host,
 * port, base_dn, root_dn (bind DN), root_password, authentication and truststore (its presence
 * means SSL).
 */
public class LdapConfigurationProperties extends LdapConfiguration {
	private static final long serialVersionUID = -6403826386262517431L;

	public LdapConfigurationProperties(String host, int port, String baseDN, String principal, String credentials,
			String rootDN, boolean ssl, Subject subject) {
		this.host = host;
		this.port = port;
		this.baseDN = baseDN;
		this.principal = principal;
		this.credentials = credentials;
		this.rootDN = rootDN;
		this.ssl = ssl;
		this.subject = subject;
		// Authentication is always simple here; this constructor takes no parameter for it.
		this.authenticationMethod = "simple";
	}

	public LdapConfigurationProperties(InputStream in) throws IOException {
		Properties p = new Properties();
		try {
			// The stream is closed even when loading fails, so this constructor owns it.
			p.load(in);
		} finally {
			in.close();
		}
		this.host = p.getProperty("host", "127.0.0.1");
		// A non-numeric port throws NumberFormatException, which the reader does not wrap, since
		// it catches only IOException.
		this.port = Integer.parseInt(p.getProperty("port", "389").trim());
		this.baseDN = p.getProperty("base_dn", "");
		// root_dn becomes the bind principal; rootDN stays null, so getRootDN falls back to the
		// base DN.
		this.principal = p.getProperty("root_dn");
		this.credentials = p.getProperty("root_password");
		this.authenticationMethod = p.getProperty("authentication", "simple");
		// Only the key's presence matters here: any value switches the URL to ldaps.
		this.ssl = p.getProperty("truststore") != null;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}
}

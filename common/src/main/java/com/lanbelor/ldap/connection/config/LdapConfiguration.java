package com.lanbelor.ldap.connection.config;

import java.io.Serializable;

import javax.security.auth.Subject;

/**
 * The parameters of one LDAP directory: where it is, which part of it is used and how to bind.
 */
public class LdapConfiguration implements Serializable {
	private static final long serialVersionUID = 2417738204161559011L;

	protected String host;
	protected int port;
	protected String baseDN;
	protected String rootDN;
	protected String principal;
	protected String credentials;
	protected String authenticationMethod;
	protected boolean ssl;
	protected transient Subject subject;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * The DN below which the connection works (a whole directory or one organisation in it).
	 */
	public String getBaseDN() {
		return baseDN;
	}

	/**
	 * The naming context of the directory; the base DN when none was given.
	 */
	public String getRootDN() {
		return rootDN != null ? rootDN : baseDN;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getCredentials() {
		return credentials;
	}

	public String getCredentialsPlain() {
		return credentials;
	}

	/**
	 * "simple" (or "anonym"), "digest-md5" or "kerberos".
	 */
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public boolean isSSL() {
		return ssl;
	}

	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}
}

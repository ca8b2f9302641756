/*
 * Fills the JNDI environment for a SASL DIGEST-MD5 bind from the configuration's principal and
 * password.
 */
package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Binds through SASL DIGEST-MD5 with an authorization id and password.
 */
public class DigestMD5LdapConnection extends LdapConnection {
	private static final long serialVersionUID = 4390811755318227370L;

	public DigestMD5LdapConnection(LdapConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected void setAuthentication(Hashtable<String, Object> env) {
		env.put(Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
		// No emptiness check as in the simple connection: a null principal or password makes
		// Hashtable.put throw NullPointerException.
		env.put(Context.SECURITY_PRINCIPAL, getLdapConfiguration().getPrincipal());
		env.put(Context.SECURITY_CREDENTIALS, getLdapConfiguration().getCredentials());
	}
}

/*
 * Chooses between a simple bind with DN and password and an anonymous bind.
 */
package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Binds with a DN and password (simple), or anonymously when none is set.
 */
public class SimpleLdapConnection extends LdapConnection {
	private static final long serialVersionUID = -1837316624419519360L;

	public SimpleLdapConnection(LdapConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected void setAuthentication(Hashtable<String, Object> env) {
		// Both principal and credentials must be non-null and non-empty; for example a bind DN
		// with an empty password binds with "none".
		if (isAuthorized()) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, getLdapConfiguration().getPrincipal());
			env.put(Context.SECURITY_CREDENTIALS, getLdapConfiguration().getCredentials());
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
	}
}

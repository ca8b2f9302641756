/*
 * Binds through SASL GSSAPI, opening the context inside Subject.doAs when the configuration
 * carries a subject.
 */
package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Subject;

/**
 * Binds through SASL GSSAPI (Kerberos) as the subject of the configuration.
 */
public class KerberosLdapConnection extends LdapConnection {
	private static final long serialVersionUID = -2860310713941208455L;

	public KerberosLdapConnection(LdapConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected void setAuthentication(Hashtable<String, Object> env) {
		// No principal or credentials are put; the identity comes from the Kerberos credentials
		// available to the calling code.
		env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
	}

	@Override
	public LdapContext connect(final Control[] controls) throws NamingException {
		Subject subject = getLdapConfiguration().getSubject();
		// Without a subject, the context opens directly in the caller's own security context.
		if (subject == null)
			return super.connect(controls);
		try {
			return Subject.doAs(subject, new PrivilegedExceptionAction<LdapContext>() {
				public LdapContext run() throws NamingException {
					// The qualified super call reaches the base connect instead of recursing into
					// this override.
					return KerberosLdapConnection.super.connect(controls);
				}
			});
		} catch (PrivilegedActionException e) {
			// run throws only NamingException, so the wrapped exception is always one and the cast
			// holds.
			throw (NamingException) e.getException();
		}
	}
}

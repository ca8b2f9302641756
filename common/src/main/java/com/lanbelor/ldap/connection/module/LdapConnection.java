package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * A connection to an LDAP directory through JNDI. Each {@link #connect(Control[])} opens a new
 * context that the caller closes; the subclasses differ only by the bind mechanism.
 */
public abstract class LdapConnection implements Serializable {
	private static final long serialVersionUID = 8212350186428791436L;

	private final LdapConfiguration configuration;
	private String actualBaseDN;

	protected LdapConnection(LdapConfiguration configuration) {
		this.configuration = configuration;
		this.actualBaseDN = configuration.getBaseDN();
	}

	/**
	 * Puts the bind mechanism and its credentials into the JNDI environment.
	 */
	protected abstract void setAuthentication(Hashtable<String, Object> env);

	/**
	 * Opens a context on the directory.
	 * @param controls the connection request controls, may be null
	 */
	public LdapContext connect(Control[] controls) throws NamingException {
		return new InitialLdapContext(getEnvironment(), controls);
	}

	protected Hashtable<String, Object> getEnvironment() {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (configuration.isSSL() ? "ldaps://" : "ldap://")
				+ configuration.getHost() + ":" + configuration.getPort());
		env.put("java.naming.ldap.attributes.binary", "jpegPhoto audio userCertificate userPKCS12 userSMIMECertificate dicomVendorData");
		setAuthentication(env);
		return env;
	}

	public String getActualBaseDN() {
		return actualBaseDN;
	}

	public void setActualBaseDN(String actualBaseDN) {
		this.actualBaseDN = actualBaseDN;
	}

	public LdapConfiguration getLdapConfiguration() {
		return configuration;
	}

	/**
	 * Whether the connection binds with a principal and credentials (not anonymously).
	 */
	public boolean isAuthorized() {
		return configuration.getPrincipal() != null && configuration.getPrincipal().length() != 0
				&& configuration.getCredentials() != null && configuration.getCredentials().length() != 0;
	}

	/**
	 * Each context is opened for one operation and closed by its caller, so the connection
	 * itself holds nothing open that would need releasing.
	 */
	public void close() {
	}
}

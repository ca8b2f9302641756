package com.lanbelor.organisation.manager;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;

import java.io.IOException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads the organizations of the directory.
 */
public class OrganisationManager extends ConfigurationBase {
	private static final long serialVersionUID = -2236513311853361072L;

	/**
	 * Works on the default connection.
	 */
	public OrganisationManager() {
		super();
	}

	public OrganisationManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @throws NameNotFoundException if there is no entry with the DN
	 */
	public Organization getOrganisationForDN(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return new Organization(dn, getLdapEntry(dctx, dn));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the organization (o) of the name below the base DN
	 * @throws NameNotFoundException if there is none
	 */
	public Organization getOrganisationForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=organization)(o={0}))", name);
			if (dn == null) {
				throw new NameNotFoundException("No organization " + name);
			}
			return new Organization(dn, getLdapEntry(dctx, dn));
		} finally {
			dctx.close();
		}
	}
}

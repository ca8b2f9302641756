package com.lanbelor.organisation.manager;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * The organizations of the directory, below the base DN of the connection.
 */
public class OrganisationManager extends LdapActionHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Works on the default connection.
	 */
	public OrganisationManager() {
		super();
	}

	public OrganisationManager(LdapConnection connection) {
		super(connection);
	}

	public Organization getOrganisationForDN(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return new Organization(dn, getLdapEntry(dctx, dn));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the organization with the name (o), null if there is none
	 */
	public Organization getOrganisationForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(), "(&(objectClass=organization)(o="
					+ Rdn.escapeValue(name).replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29") + "))",
					SearchControls.SUBTREE_SCOPE, null);
			for (String dn : entries.keySet()) {
				return new Organization(dn, entries.get(dn));
			}
			return null;
		} finally {
			dctx.close();
		}
	}
}

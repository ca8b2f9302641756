package com.lanbelor.organisation.manager;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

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
			return withUnits(dctx, new Organization(dn, getLdapEntry(dctx, dn)));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the organization, with its organizational units (the entries right below it)
	 */
	private Organization withUnits(LdapContext dctx, Organization organisation) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, organisation.getDN(), "(objectClass=organizationalUnit)",
				SearchControls.ONELEVEL_SCOPE, null);
		List<OrganizationalUnit> units = new ArrayList<OrganizationalUnit>();
		for (String dn : entries.keySet()) {
			units.add(new OrganizationalUnit(dn, entries.get(dn)));
		}
		organisation.setOrganisationalUnits(units.toArray(new OrganizationalUnit[0]));
		return organisation;
	}

	/**
	 * @return the organization with the name (o), null if there is none
	 */
	public Organization getOrganisationForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(), "(&(objectClass=organization)(o={0}))",
					new Object[] {name}, SearchControls.SUBTREE_SCOPE, null);
			for (String dn : entries.keySet()) {
				return withUnits(dctx, new Organization(dn, entries.get(dn)));
			}
			return null;
		} finally {
			dctx.close();
		}
	}
}

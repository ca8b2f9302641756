/*
 * Wraps a core Organization with the OrganisationalData additions, and each constructor ends by
 * adding that interface's auxiliary object class.
 */
package com.lanbelor.organisation.dataobject;

import com.lanbelor.ldap.objectclass.core.Organization;

import javax.naming.directory.Attributes;

/**
 * An organization with the product's additions (see OrganisationalData).
 */
public class ExtendedOrganisation extends Organization implements OrganisationalData {
	private static final long serialVersionUID = 1L;

	public ExtendedOrganisation(String o) {
		super(o);
		// Runs after super so that the base has already built objectClass; addObjectClass skips an
		// entry without one.
		addObjectClass();
	}

	public ExtendedOrganisation(String dn, Attributes attributes) {
		super(dn, attributes);
		addObjectClass();
	}

	public ExtendedOrganisation(Organization organisation) {
		// Rebuilds from another organization's DN and attributes so the additions can be set on
		// one read as a plain Organization.
		super(organisation.getDN(), organisation.getLdapAttributes());
		addObjectClass();
	}

	public void setO(String[] o) {
		set("o", o);
	}
}

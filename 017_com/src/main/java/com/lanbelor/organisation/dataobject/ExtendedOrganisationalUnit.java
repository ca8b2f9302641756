/*
 * Wraps a core OrganizationalUnit with the OrganisationalData additions, adding their object class
 * at the end of both constructors.
 */
package com.lanbelor.organisation.dataobject;

import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;

import javax.naming.directory.Attributes;

/**
 * An organizational unit with the product's additions (see OrganisationalData).
 */
public class ExtendedOrganisationalUnit extends OrganizationalUnit implements OrganisationalData {
	private static final long serialVersionUID = 1L;

	public ExtendedOrganisationalUnit(String ou) {
		super(ou);
		addObjectClass();
	}

	public ExtendedOrganisationalUnit(String dn, Attributes attributes) {
		super(dn, attributes);
		// Called after super, once the attributes exist; an entry without objectClass gets nothing
		// added.
		addObjectClass();
	}
}

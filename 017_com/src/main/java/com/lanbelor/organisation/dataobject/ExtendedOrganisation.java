package com.lanbelor.organisation.dataobject;

import com.lanbelor.ldap.objectclass.core.Organization;

/**
 * An organization with the product's additions; its OID is kept in the description as "OID=...".
 */
public class ExtendedOrganisation extends Organization {
	private static final long serialVersionUID = 1L;

	public ExtendedOrganisation(Organization organisation) {
		super(organisation.getDN(), organisation.getLdapAttributes());
	}

	/**
	 * @return the OID, null if the organization has none
	 */
	public String getOID() {
		String[] descriptions = get("description");
		for (int i = 0; descriptions != null && i < descriptions.length; i++) {
			if (descriptions[i].startsWith("OID=")) {
				return descriptions[i].substring(4);
			}
		}
		return null;
	}
}

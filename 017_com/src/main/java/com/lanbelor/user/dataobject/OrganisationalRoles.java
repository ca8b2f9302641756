package com.lanbelor.user.dataobject;

import java.io.Serializable;

/**
 * The roles a user has in one module of one organisation.
 */
public class OrganisationalRoles implements Serializable {
	private static final long serialVersionUID = 1L;

	private String organisationName;
	private String organisationDN;
	private PolicyModuleRoles moduleRoles;

	public OrganisationalRoles(String organisationName, String organisationDN, PolicyModuleRoles moduleRoles) {
		this.organisationName = organisationName;
		this.organisationDN = organisationDN;
		this.moduleRoles = moduleRoles;
	}

	public String getOrganisationName() {
		return organisationName;
	}

	public String getOrganisationDN() {
		return organisationDN;
	}

	public PolicyModuleRoles getModuleRoles() {
		return moduleRoles;
	}

	/**
	 * @return the roles in the module, null if these roles are of another module
	 */
	public String[] getAuthorizationRolesForModule(String module) {
		return moduleRoles.getModule().equals(module) ? moduleRoles.getRoles() : null;
	}
}

package com.melvitro.ldap;

import java.io.Serializable;

/**
 * Data Transfer Object for Ldap configuration values
 * 
 *
 */
public class LDAPConfigurationDTO implements Serializable {
	
	private static final long serialVersionUID = -8680199470359313118L;
	
	private String[] ldapParameter;
	private boolean[] schemaPermission;

	/**
	 * creates an LDAPConfigurationDTO instance with parameter of type String[]
	 * @param ldapParameter
	 */
	public LDAPConfigurationDTO(String[] ldapParameter) {
		this.ldapParameter = ldapParameter;
	}
	
	/**
	 * creates an LDAPConfigurationDTO instance with parameter of type boolean[]
	 * @param schemaPermission
	 */
	public LDAPConfigurationDTO(boolean[] schemaPermission) {
		this.schemaPermission = schemaPermission;
	}
	
	/**
	 * returns the contained string array
	 * @return ldapParameter
	 */
	public String[] getLdapParameter() {
		return ldapParameter;
	}
	
	/**
	 * returns the contained boolean array
	 * @return schemaPermission
	 */
	public boolean[] getSchemaPermission() {
		return schemaPermission;
	}
}

package com.lanbelor.saml.utils;

/**
 * A SNOMED role as read by the SNOMED_ROLES_Parser
 */
public class RoleObject {
	public String name;
	public String code;
	public String codeSystem;
	public String codeSystemName;
	public String displayName;
}

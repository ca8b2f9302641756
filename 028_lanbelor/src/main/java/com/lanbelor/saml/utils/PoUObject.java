package com.lanbelor.saml.utils;

/**
 * A purpose of use as read by the SNOMED_POU_Parser
 */
public class PoUObject {
	public String name;
	public String code;
	public String codeSystem;
	public String codeSystemName;
	public String displayName;
}

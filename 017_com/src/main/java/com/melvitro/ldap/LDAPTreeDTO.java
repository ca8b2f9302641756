/*
 * Carries one of two payloads to the client: an XML tree string or a table of attribute rows with
 * two columns. Each constructor fills only its own field and leaves the other null.
 */
package com.melvitro.ldap;

import java.io.Serializable;

public class LDAPTreeDTO implements Serializable
{
	
	private static final long serialVersionUID = -4334583020294538136L;

	// LDAP Tree
	private String xml;
	
	// LDAP Entry Attributes
	private String[][] attributemap;
	
	public LDAPTreeDTO(String xml)
	{
		this.xml = xml;
	}
	
	public LDAPTreeDTO(String[][] attributemap)
	{
		this.attributemap = attributemap;
	}

	public String getXML()
	{
		return xml;
	}
	
	public String[][] getAttributeMap()
	{
		return attributemap;
	}
	
}

package com.lanbelor.ldap.objectclass.core;

import javax.naming.directory.Attributes;

/**
 * An organizational unit entry of an organization, with its devices.
 */
public class OrganizationalUnit extends LdapObject {
	private static final long serialVersionUID = 5467035284416367412L;

	protected Device[] devices = new Device[0];
	private Organization parentOrganisation;

	/**
	 * A new unit with the name (ou).
	 */
	public OrganizationalUnit(String ou) {
		super("organizationalUnit", "ou", ou);
	}

	public OrganizationalUnit(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String[] getOU() {
		return get("ou");
	}

	public Device[] getDevices() {
		return devices;
	}

	public void setDevices(Device[] devices) {
		this.devices = devices;
	}

	public void setParentOrganisation(Organization parentOrganisation) {
		this.parentOrganisation = parentOrganisation;
	}
}

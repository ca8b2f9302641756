/*
 * Device directory entry: new devices start from a name, loaded ones wrap the directory's
 * attributes. Each set replaces the whole attribute with the given values, and each clear leaves
 * it empty so that writing removes it.
 */
package com.lanbelor.ldap.objectclass.core;

import javax.naming.directory.Attributes;

/**
 * A device entry of an organization or organizational unit.
 */
public class Device extends LdapObject {
	private static final long serialVersionUID = -6286420791573271062L;

	private Organization parentOrganisation;
	private OrganizationalUnit parentOrganisationalUnit;

	/**
	 * A new device with the name (cn).
	 */
	public Device(String cn) {
		// The DN stays null; only objectClass (top, device) and cn are set.
		super("device", "cn", cn);
	}

	public Device(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String[] getCN() {
		return get("cn");
	}

	/**
	 * The parent links live only in this object; getValuedLdapAttributes reads attributes alone,
	 * so they are never written.
	 */
	public void setParentOrganisation(Organization parentOrganisation) {
		this.parentOrganisation = parentOrganisation;
	}

	public void setParentOrganisationalUnit(OrganizationalUnit parentOrganisationalUnit) {
		this.parentOrganisationalUnit = parentOrganisationalUnit;
	}

	/**
	 * A null array throws NullPointerException in the loop of set; use the matching clear method
	 * instead.
	 */
	public void setDescription(String[] description) {
		set("description", description);
	}

	/**
	 * Same effect as setDescription(new String[0]): both leave an empty attribute.
	 */
	public void clearDescription() {
		clear("description");
	}

	public void setL(String[] l) {
		set("l", l);
	}

	public void clearL() {
		clear("l");
	}

	public void setO(String[] o) {
		set("o", o);
	}

	public void clearO() {
		clear("o");
	}

	public void setOu(String[] ou) {
		set("ou", ou);
	}

	public void clearOu() {
		clear("ou");
	}

	public void setOwner(String[] owner) {
		set("owner", owner);
	}

	public void clearOwner() {
		clear("owner");
	}

	public void setSeeAlso(String[] seeAlso) {
		set("seeAlso", seeAlso);
	}

	public void clearSeeAlso() {
		clear("seeAlso");
	}

	public void setSerialNumber(String[] serialNumber) {
		set("serialNumber", serialNumber);
	}

	public void clearSerialNumber() {
		clear("serialNumber");
	}
}

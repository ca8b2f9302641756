/*
 * Organization entry that also holds, in memory, the organizational units and devices a caller
 * attaches to it. Attribute getters return null when an attribute has no values, and
 * getWrittenAddress joins the first values of the address attributes into one line.
 */
package com.lanbelor.ldap.objectclass.core;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * An organization entry, with its organizational units and devices.
 */
public class Organization extends LdapObject {
	private static final long serialVersionUID = -3120998424618883373L;

	/**
	 * Empty by default, so callers can iterate over units and devices before any setter runs.
	 */
	protected OrganizationalUnit[] organisationalUnits = new OrganizationalUnit[0];
	protected Device[] devices = new Device[0];

	/**
	 * A new organization with the name (o).
	 */
	public Organization(String o) {
		super("organization", "o", o);
	}

	/**
	 * The loaded constructor leaves units and devices empty until the setters fill them.
	 */
	public Organization(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String[] getO() {
		return get("o");
	}

	public String[] getStreet() {
		return get("street");
	}

	public String[] getPostalCode() {
		return get("postalCode");
	}

	public String[] getL() {
		return get("l");
	}

	public String[] getSt() {
		return get("st");
	}

	/**
	 * Appends rather than replaces; an attribute left empty by a clear becomes valued again. On a
	 * BasicAttribute, a value already present is not added twice.
	 */
	public void addDescription(String description) {
		Attribute a = getLdapAttributes().get("description");
		if (a == null) {
			a = new BasicAttribute("description");
			getLdapAttributes().put(a);
		}
		a.add(description);
	}

	/**
	 * @return the address as one line: street, postal code and locality, state
	 */
	public String getWrittenAddress() {
		List<String> parts = new ArrayList<String>();
		if (getStreet() != null)
			parts.add(getStreet()[0]);
		// For example postal code "10115" and l "Berlin" give "10115 Berlin", only l gives
		// "Berlin", and neither gives "", which is skipped.
		String place = ((getPostalCode() != null ? getPostalCode()[0] + " " : "") + (getL() != null ? getL()[0] : "")).trim();
		if (place.length() != 0)
			parts.add(place);
		if (getSt() != null)
			parts.add(getSt()[0]);
		// With street "Main St 1" and st "BE" too, this returns "Main St 1, 10115 Berlin, BE";
		// with nothing set, an empty string.
		return String.join(", ", parts);
	}

	public OrganizationalUnit[] getOrganisationalUnits() {
		// Returns the held array itself, so changes to its elements show in this organization.
		return organisationalUnits;
	}

	public void setOrganisationalUnits(OrganizationalUnit[] organisationalUnits) {
		this.organisationalUnits = organisationalUnits;
	}

	public Device[] getDevices() {
		return devices;
	}

	public void setDevices(Device[] devices) {
		this.devices = devices;
	}
}

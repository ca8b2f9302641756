package com.lanbelor.organisation.manager;

import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Device;
import com.lanbelor.ldap.objectclass.core.LdapObject;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

/**
 * The organizations of the directory, below the base DN of the connection.
 */
public class OrganisationManager extends LdapActionHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Works on the default connection.
	 */
	public OrganisationManager() {
		super();
	}

	public OrganisationManager(LdapConnection connection) {
		super(connection);
	}

	public Organization getOrganisationForDN(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return withUnits(dctx, new Organization(dn, getLdapEntry(dctx, dn)));
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the organizations below the base DN
	 */
	public Organization[] getOrganisationList() throws NamingException, IOException {
		return searchOrganisation(null);
	}

	/**
	 * @param name a part of the name (o), null for all
	 * @return the organizations below the base DN whose name holds it
	 */
	public Organization[] searchOrganisation(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(), name == null ? "(objectClass=organization)"
					: "(&(objectClass=organization)(o=*{0}*))", name == null ? new Object[0] : new Object[] {name},
					SearchControls.SUBTREE_SCOPE, new String[] {"*", "modifyTimestamp"});
			List<Organization> organisations = new ArrayList<Organization>();
			for (String dn : entries.keySet()) {
				organisations.add(withUnits(dctx, new Organization(dn, entries.get(dn))));
			}
			return organisations.toArray(new Organization[0]);
		} finally {
			dctx.close();
		}
	}

	public OrganizationalUnit getOrganisationalUnitForDN(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			OrganizationalUnit unit = new OrganizationalUnit(dn, getLdapEntry(dctx, dn));
			unit.setDevices(devices(dctx, dn));
			return unit;
		} finally {
			dctx.close();
		}
	}

	public Device getDeviceForDN(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return new Device(dn, getLdapEntry(dctx, dn));
		} finally {
			dctx.close();
		}
	}

	/**
	 * Writes the organization: a new one (without DN) below parent (the base DN when there is
	 * none), a stored one with its changed and cleared attributes. The flag is the console's and
	 * changes nothing here.
	 * @return the organization as stored
	 */
	public Organization addOrganisation(String parent, Organization organisation, boolean flag) throws NamingException, IOException {
		return getOrganisationForDN(write(parent, "o", organisation.getO()[0], organisation));
	}

	/**
	 * Writes the organizational unit, as addOrganisation.
	 */
	public OrganizationalUnit addOrganisationalUnit(String parent, OrganizationalUnit unit, boolean flag) throws NamingException, IOException {
		return getOrganisationalUnitForDN(write(parent, "ou", unit.getOU()[0], unit));
	}

	/**
	 * Writes the device, as addOrganisation.
	 */
	public Device addDevice(String parent, Device device, boolean flag) throws NamingException, IOException {
		return getDeviceForDN(write(parent, "cn", device.getCN()[0], device));
	}

	/**
	 * @return the DN written
	 */
	private String write(String parent, String naming, String name, LdapObject object) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = object.getDN();
			if (dn == null) {
				if (parent == null || parent.equalsIgnoreCase("undefined"))
					parent = getBaseDN();
				dn = naming + "=" + Rdn.escapeValue(name) + "," + parent;
				addLdapEntry(dctx, dn, object.getValuedLdapAttributes());
			} else {
				modifyLdapEntry(dctx, dn, object.getLdapAttributes());
			}
			return dn;
		} finally {
			dctx.close();
		}
	}

	/**
	 * Removes the organization with its units, devices and everything else below it.
	 */
	public boolean removeOrganisation(String dn) throws NamingException, IOException {
		return remove(dn);
	}

	public boolean removeOrganisationalUnit(String dn) throws NamingException, IOException {
		return remove(dn);
	}

	public boolean removeDevice(String dn) throws NamingException, IOException {
		return remove(dn);
	}

	private boolean remove(String dn) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			removeLdapEntryAndSubtree(dctx, dn);
			return true;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the organization, with its organizational units and devices (the entries right
	 *         below it) and the units' devices
	 */
	private Organization withUnits(LdapContext dctx, Organization organisation) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, organisation.getDN(), "(objectClass=organizationalUnit)",
				SearchControls.ONELEVEL_SCOPE, null);
		List<OrganizationalUnit> units = new ArrayList<OrganizationalUnit>();
		for (String dn : entries.keySet()) {
			OrganizationalUnit unit = new OrganizationalUnit(dn, entries.get(dn));
			unit.setDevices(devices(dctx, dn));
			units.add(unit);
		}
		organisation.setOrganisationalUnits(units.toArray(new OrganizationalUnit[0]));
		organisation.setDevices(devices(dctx, organisation.getDN()));
		return organisation;
	}

	private Device[] devices(LdapContext dctx, String parent) throws NamingException {
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, parent, "(objectClass=device)", SearchControls.ONELEVEL_SCOPE, null);
		List<Device> devices = new ArrayList<Device>();
		for (String dn : entries.keySet()) {
			devices.add(new Device(dn, entries.get(dn)));
		}
		return devices.toArray(new Device[0]);
	}

	/**
	 * @return the organization with the name (o), null if there is none
	 */
	public Organization getOrganisationForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getOrganizationRoot(), "(&(objectClass=organization)(o={0}))",
					new Object[] {name}, SearchControls.SUBTREE_SCOPE, null);
			for (String dn : entries.keySet()) {
				return withUnits(dctx, new Organization(dn, entries.get(dn)));
			}
			return null;
		} finally {
			dctx.close();
		}
	}
}

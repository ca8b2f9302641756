package com.lanbelor.configuration.hl7.manager;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.hl7.dataobjects.HL7Device;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.dataobjects.PixExtension;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Reads and stores HL7 devices in the directory: an hl7Device entry below the HL7 configuration
 * root (hl7ConfigurationRoot), its hl7NetworkConnection entries and its pixExtension entry below
 * it.
 */
public class HL7DeviceManager extends ConfigurationBase {
	private static final long serialVersionUID = -1957606150316523184L;

	/**
	 * Works on the default connection.
	 */
	public HL7DeviceManager() {
		super();
	}

	public HL7DeviceManager(LdapConnection connection) {
		super(connection);
	}

	public boolean isDeviceExisting(String name) throws Exception {
		LdapContext dctx = openConnection();
		try {
			return findDeviceDN(dctx, name) != null;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the device, null when there is none with the name
	 */
	public HL7Device getDeviceForName(String name) throws NamingException, java.io.IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findDeviceDN(dctx, name);
			return dn == null ? null : read(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	public HL7Device getDeviceForDN(String dn) throws NamingException, java.io.IOException {
		LdapContext dctx = openConnection();
		try {
			return read(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	public HL7Device[] getDeviceList() throws Exception {
		return list("(objectClass=hl7Device)", null);
	}

	/**
	 * @param type the actor, such as "Cross Reference Manager"
	 */
	public HL7Device[] getDeviceListForType(String type) throws Exception {
		return list("(&(objectClass=hl7Device)(hl7DeviceType={0}))", type);
	}

	/**
	 * @return the devices whose name contains the value
	 */
	public HL7Device[] searchFor(String value) throws Exception {
		return list("(&(objectClass=hl7Device)(hl7DeviceName=*{0}*))", value == null ? "" : value);
	}

	/**
	 * Stores the device (replacing a stored one of the same name or DN, in its place; a new one
	 * below the HL7 configuration root) with its network connections and PIX settings.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is
	 *        refused
	 * @return the device as stored
	 * @throws ConcurrentModificationException if the stored device changed since this one was read
	 */
	public HL7Device addDevice(HL7Device device, boolean checkConcurrency) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String dn = findStoredDN(dctx, device, "(&(objectClass=hl7Device)(hl7DeviceName={0}))", device.getHL7DeviceName());
			if (dn != null) {
				if (checkConcurrency)
					checkConcurrency(dctx, device, dn);
				removeLdapEntryAndSubtree(dctx, dn);
			}
			String root = dn != null ? new LdapName(dn).getPrefix(new LdapName(dn).size() - 1).toString()
					: findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(objectClass=hl7ConfigurationRoot)");
			if (root == null)
				throw new ConfigurationException("No HL7 configuration root in the directory");
			device.createDN(root);
			addLdapEntry(dctx, device.getDN(), device.getValuedLdapAttributes());
			for (HL7NetworkConnection connection : device.getNetworkConnectionList()) {
				connection.createDN(device.getDN());
				addLdapEntry(dctx, connection.getDN(), connection.getValuedLdapAttributes());
			}
			if (device.getPixExtension() != null)
				addLdapEntry(dctx, "cn=" + PixExtension.CN + "," + device.getDN(), device.getPixExtension().getValuedLdapAttributes());
			return read(dctx, device.getDN());
		} finally {
			dctx.close();
		}
	}

	/**
	 * Removes the device with its network connections and PIX settings.
	 */
	public boolean removeDevice(String dn) throws Exception {
		LdapContext dctx = openConnection();
		try {
			removeLdapEntryAndSubtree(dctx, dn);
			return true;
		} finally {
			dctx.close();
		}
	}

	private String findDeviceDN(LdapContext dctx, String name) throws NamingException {
		return findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=hl7Device)(hl7DeviceName={0}))", name);
	}

	private HL7Device read(LdapContext dctx, String dn) throws NamingException {
		List<HL7NetworkConnection> connections = new ArrayList<HL7NetworkConnection>();
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, dn, "(objectClass=hl7NetworkConnection)", SearchControls.ONELEVEL_SCOPE);
		for (String connectionDN : entries.keySet())
			connections.add(new HL7NetworkConnection(connectionDN, entries.get(connectionDN)));
		PixExtension pix = null;
		entries = getLdapEntries(dctx, dn, "(objectClass=pixExtension)", SearchControls.ONELEVEL_SCOPE);
		for (String pixDN : entries.keySet())
			pix = new PixExtension(pixDN, entries.get(pixDN));
		return new HL7Device(dn, dctx.getAttributes(dn, new String[] {"*", "modifyTimestamp"}), connections.toArray(new HL7NetworkConnection[0]), pix);
	}

	private HL7Device[] list(String filter, String arg) throws Exception {
		LdapContext dctx = openConnection();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctls.setReturningAttributes(new String[] {"1.1"});
			List<HL7Device> devices = new ArrayList<HL7Device>();
			NamingEnumeration<SearchResult> results = dctx.search(getBaseDN(), filter, arg == null ? new Object[0] : new Object[] {arg}, ctls);
			List<String> dns = new ArrayList<String>();
			while (results.hasMore())
				dns.add(results.next().getNameInNamespace());
			results.close();
			for (String dn : dns)
				devices.add(read(dctx, dn));
			return devices.toArray(new HL7Device[0]);
		} finally {
			dctx.close();
		}
	}
}

package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.configuration.xds.dataobjects.XdsDomain;
import com.lanbelor.configuration.xds.dataobjects.base.XdsDevice;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * Reads and stores the XDS configuration in the directory: the xdsDevice entries (XDS and XCA
 * actors, told apart by xdsDeviceType) and the xdsAffinityDomain entries below the XDS
 * configuration root (xdsConfigurationRoot). A device names its affinity domain in xdsDomain; the
 * domain is read with it.
 */
public class XdsBaseManager extends ConfigurationBase {
	private static final long serialVersionUID = -6120487533960957514L;

	/**
	 * Makes the data object of one type from a stored entry.
	 */
	protected interface EntryReader<T> {
		T read(String dn, Attributes attributes) throws NamingException, IOException;
	}

	/**
	 * Works on the default connection.
	 */
	public XdsBaseManager() {
		super();
	}

	public XdsBaseManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @param assertion such as "xdsDeviceName=name"
	 * @return the entries below the base DN that match it, by DN, with their modifyTimestamp
	 */
	public Hashtable<String, Attributes> getDevice(String assertion) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return getLdapEntries(dctx, getBaseDN(), "(" + assertion + ")", SearchControls.SUBTREE_SCOPE, new String[] {"*", "modifyTimestamp"});
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return whether a device (of any actor) has the name
	 */
	public boolean isDeviceExisting(String name) throws Exception {
		LdapContext dctx = openConnection();
		try {
			return findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=xdsDevice)(xdsDeviceName={0}))", name) != null;
		} finally {
			dctx.close();
		}
	}

	/**
	 * @return the devices of the actor
	 */
	protected <T extends XdsDevice> List<T> getDevices(String type, EntryReader<T> reader) throws Exception {
		LdapContext dctx = openConnection();
		try {
			Hashtable<String, Attributes> entries = getLdapEntries(dctx, getBaseDN(), "(&(objectClass=xdsDevice)(xdsDeviceType={0}))",
					new Object[] {type}, SearchControls.SUBTREE_SCOPE, new String[] {"*", "modifyTimestamp"});
			List<T> devices = new ArrayList<T>();
			for (String dn : entries.keySet())
				devices.add(withDomain(dctx, reader.read(dn, entries.get(dn))));
			return devices;
		} finally {
			dctx.close();
		}
	}

	protected <T extends XdsDevice> T getDevice(String dn, EntryReader<T> reader) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			return withDomain(dctx, reader.read(dn, dctx.getAttributes(dn, new String[] {"*", "modifyTimestamp"})));
		} finally {
			dctx.close();
		}
	}

	/**
	 * Stores the device in place of the stored one of its DN or name (a new one below the XDS
	 * configuration root).
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	protected <T extends XdsDevice> T storeDevice(T device, boolean checkConcurrency, EntryReader<T> reader)
			throws NamingException, IOException, ConcurrentModificationException {
		LdapContext dctx = openConnection();
		try {
			String dn = findStoredDN(dctx, device, "(&(objectClass=xdsDevice)(xdsDeviceName={0}))", device.getXdsDeviceName());
			device.createDN(getXdsRootDN(dctx));
			store(dctx, device, dn, checkConcurrency);
		} finally {
			dctx.close();
		}
		return getDevice(device.getDN(), reader);
	}

	/**
	 * @throws NameNotFoundException if the directory has no XDS configuration root
	 */
	String getXdsRootDN(LdapContext dctx) throws NamingException {
		String root = findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(objectClass=xdsConfigurationRoot)");
		if (root == null)
			throw new NameNotFoundException("No XDS configuration root in the directory");
		return root;
	}

	/**
	 * Writes the entry (device or domain) at its DN in place of the stored one at dn, null for none.
	 */
	void store(LdapContext dctx, LdapObject entry, String dn, boolean checkConcurrency)
			throws NamingException, ConcurrentModificationException {
		if (dn != null && checkConcurrency)
			checkConcurrency(dctx, entry, dn);
		Attributes stored = null;
		if (dn != null) {
			stored = dctx.getAttributes(dn);
			removeLdapEntry(dctx, dn);
		}
		try {
			addLdapEntry(dctx, entry.getDN(), entry.getValuedLdapAttributes());
		} catch (NamingException e) {
			if (stored != null) {
				try {
					dctx.createSubcontext(dn, stored).close();
				} catch (NamingException restoreFailure) {
					e.addSuppressed(restoreFailure);
				}
			}
			throw e;
		}
	}

	/**
	 * @return the affinity domain, null when there is none with the name
	 */
	XdsDomain findDomain(LdapContext dctx, String name) throws NamingException, IOException {
		if (name == null)
			return null;
		String dn = findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=xdsAffinityDomain)(xdsDomainName={0}))", name);
		return dn == null ? null : new XdsDomain(dn, dctx.getAttributes(dn, new String[] {"*", "modifyTimestamp"}));
	}

	private <T extends XdsDevice> T withDomain(LdapContext dctx, T device) throws NamingException, IOException {
		device.setXdsDomainObject(findDomain(dctx, device.getXdsDomain()));
		return device;
	}
}

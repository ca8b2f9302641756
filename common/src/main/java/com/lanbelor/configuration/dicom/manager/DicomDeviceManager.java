package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.client.ConfigurationBase;
import com.lanbelor.configuration.dicom.dataobjects.DicomDevice;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads and stores DICOM devices as DICOM configuration entries (DICOM PS3.15 Annex H): a
 * dicomDevice entry below the devices root (dicomDevicesRoot), its dicomNetworkConnection and
 * dicomNetworkAE entries below it, and the dicomTransferCapability entries below each AE.
 */
public class DicomDeviceManager extends ConfigurationBase {
	private static final long serialVersionUID = 5410742950316872345L;

	/**
	 * Works on the default connection.
	 */
	public DicomDeviceManager() {
		super();
	}

	public DicomDeviceManager(LdapConnection connection) {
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
	 * @throws NameNotFoundException if there is no device with the name
	 */
	public DicomDevice getDeviceForName(String name) throws NamingException, IOException {
		LdapContext dctx = openConnection();
		try {
			String dn = findDeviceDN(dctx, name);
			if (dn == null)
				throw new NameNotFoundException("No DICOM device " + name + " in the directory");
			return read(dctx, dn);
		} finally {
			dctx.close();
		}
	}

	public DicomDevice getDeviceForAE(String aeTitle) throws Exception {
		return getDeviceForAE(aeTitle, false);
	}

	/**
	 * The device that holds a network AE with the title.
	 * @param installedOnly when true, only an installed device (dicomInstalled TRUE) counts
	 * @throws NameNotFoundException if there is no such device
	 */
	public DicomDevice getDeviceForAE(String aeTitle, boolean installedOnly) throws Exception {
		LdapContext dctx = openConnection();
		try {
			for (String aeDN : search(dctx, "(&(objectClass=dicomNetworkAE)(dicomAETitle={0}))", aeTitle)) {
				LdapName name = new LdapName(aeDN);
				DicomDevice device = read(dctx, name.getPrefix(name.size() - 1).toString());
				Attribute installed = device.getLdapAttributes().get("dicomInstalled");
				if (!installedOnly || installed != null && "TRUE".equalsIgnoreCase((String) installed.get()))
					return device;
			}
			throw new NameNotFoundException("No DICOM device with the AE " + aeTitle + " in the directory");
		} finally {
			dctx.close();
		}
	}

	/**
	 * @param type a primary device type, such as ARCHIVE
	 * @return the devices of the type
	 */
	public DicomDevice[] getDeviceListForType(String type) throws Exception {
		LdapContext dctx = openConnection();
		try {
			List<DicomDevice> devices = new ArrayList<DicomDevice>();
			for (String dn : search(dctx, "(&(objectClass=dicomDevice)(dicomPrimaryDeviceType={0}))", type))
				devices.add(read(dctx, dn));
			return devices.toArray(new DicomDevice[0]);
		} finally {
			dctx.close();
		}
	}

	/**
	 * Stores the device below the devices root with its network connections, network AEs and their
	 * transfer capabilities; those without a DN are placed below the device (connections first, so
	 * an AE's references can name them; an AE that names none refers to the connections it holds).
	 * @param replace when true, a stored device with the name is removed first
	 */
	public void addDevice(DicomDevice device, boolean replace) throws Exception {
		LdapContext dctx = openConnection();
		try {
			String existing = findDeviceDN(dctx, device.getDicomDeviceName());
			if (existing != null && replace)
				removeLdapEntryAndSubtree(dctx, existing);
			String root = findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(objectClass=dicomDevicesRoot)");
			if (root == null)
				throw new ConfigurationException("No DICOM devices root in the directory");
			String dn = "dicomDeviceName=" + Rdn.escapeValue(device.getDicomDeviceName()) + "," + root;
			addLdapEntry(dctx, dn, valued(device));
			for (DicomNetworkConnection connection : device.getNetworkConnectionList()) {
				if (connection.getDN() == null)
					connection.createDN(dn);
				addLdapEntry(dctx, connection.getDN(), valued(connection));
			}
			for (DicomNetworkAE ae : device.getNetworkAEList()) {
				if (ae.getDN() == null)
					ae.createDN(dn);
				if (ae.getDicomNetworkConnectionReference().length == 0) {
					for (DicomNetworkConnection connection : ae.getNetworkConnectionList())
						ae.addDicomNetworkConnectionReference(connection.getDN());
				}
				addLdapEntry(dctx, ae.getDN(), valued(ae));
				for (DicomTransferCapabilities tc : ae.getTransferCapabilitiesList()) {
					if (tc.getDN() == null)
						tc.createDN(ae.getDN());
					addLdapEntry(dctx, tc.getDN(), valued(tc));
				}
			}
		} finally {
			dctx.close();
		}
	}

	private String findDeviceDN(LdapContext dctx, String name) throws NamingException {
		return findDN(dctx, getBaseDN(), SearchControls.SUBTREE_SCOPE, "(&(objectClass=dicomDevice)(dicomDeviceName={0}))", name);
	}

	/**
	 * Reads the device with its connections and AEs; an AE gets the connections it refers to, in
	 * the order of its references.
	 */
	private DicomDevice read(LdapContext dctx, String dn) throws NamingException {
		Map<LdapName, DicomNetworkConnection> connections = new HashMap<LdapName, DicomNetworkConnection>();
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, dn, "(objectClass=dicomNetworkConnection)", SearchControls.ONELEVEL_SCOPE);
		for (String connectionDN : entries.keySet())
			connections.put(new LdapName(connectionDN), new DicomNetworkConnection(connectionDN, entries.get(connectionDN)));

		List<DicomNetworkAE> aes = new ArrayList<DicomNetworkAE>();
		entries = getLdapEntries(dctx, dn, "(objectClass=dicomNetworkAE)", SearchControls.ONELEVEL_SCOPE);
		for (String aeDN : entries.keySet()) {
			List<DicomNetworkConnection> referenced = new ArrayList<DicomNetworkConnection>();
			Attribute references = entries.get(aeDN).get("dicomNetworkConnectionReference");
			for (int i = 0; references != null && i < references.size(); i++) {
				DicomNetworkConnection connection = connections.get(new LdapName((String) references.get(i)));
				if (connection != null)
					referenced.add(connection);
			}
			List<DicomTransferCapabilities> tcs = new ArrayList<DicomTransferCapabilities>();
			Hashtable<String, Attributes> tcEntries = getLdapEntries(dctx, aeDN, "(objectClass=dicomTransferCapability)", SearchControls.ONELEVEL_SCOPE);
			for (String tcDN : tcEntries.keySet())
				tcs.add(new DicomTransferCapabilities(tcDN, tcEntries.get(tcDN)));
			aes.add(new DicomNetworkAE(aeDN, entries.get(aeDN), referenced.toArray(new DicomNetworkConnection[0]),
					tcs.toArray(new DicomTransferCapabilities[0])));
		}
		return new DicomDevice(dn, dctx.getAttributes(dn), connections.values().toArray(new DicomNetworkConnection[0]),
				aes.toArray(new DicomNetworkAE[0]));
	}

	/**
	 * @return the attributes of the object that hold values, without its modifyTimestamp
	 */
	private static Attributes valued(LdapObject object) throws NamingException {
		return object.getValuedLdapAttributes();
	}

	/**
	 * @return the DNs of the entries below the base DN that match filter, with {0} standing for arg
	 */
	private List<String> search(LdapContext dctx, String filter, String arg) throws NamingException {
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		ctls.setReturningAttributes(new String[] {"1.1"});
		List<String> dns = new ArrayList<String>();
		NamingEnumeration<SearchResult> results = dctx.search(getBaseDN(), filter, new Object[] {arg}, ctls);
		try {
			while (results.hasMore())
				dns.add(results.next().getNameInNamespace());
		} finally {
			results.close();
		}
		return dns;
	}
}

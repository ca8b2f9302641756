/*
 * Exposes the dicomNetworkConnection entries of DICOM devices through the generic entry manager.
 * Each public method hands its arguments to one inherited call (get, list, exists, write or
 * remove) and turns lists into arrays. The constructor gives the base class the object class and
 * "cn", and read turns one loaded entry into a DicomNetworkConnection.
 */
package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.client.ConfigurationEntryManager;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.ldap.connection.module.LdapConnection;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * The network connections (dicomNetworkConnection) of the DICOM devices.
 */
public class DicomNetworkConnectionManager extends ConfigurationEntryManager<DicomNetworkConnection> {
	private static final long serialVersionUID = 1L;

	public DicomNetworkConnectionManager(LdapConnection connection) {
		super(connection, "dicomNetworkConnection", "cn");
	}

	/**
	 * No directory calls are needed here, so dctx goes unused: the DN and attributes alone build
	 * the object, unlike the network AE read, which also loads referenced connections.
	 */
	protected DicomNetworkConnection read(LdapContext dctx, String dn, Attributes attributes) {
		return new DicomNetworkConnection(dn, attributes);
	}

	public DicomNetworkConnection getNetworkConnectionForDN(String dn) throws Exception {
		return get(dn);
	}

	/**
	 * Passes null as the parent; the overload below passes a device DN instead.
	 */
	public DicomNetworkConnection[] getNetworkConnectionList() throws Exception {
		return list(null).toArray(new DicomNetworkConnection[0]);
	}

	/**
	 * @return the connections below the device
	 */
	public DicomNetworkConnection[] getNetworkConnectionList(String parent) throws Exception {
		return list(parent).toArray(new DicomNetworkConnection[0]);
	}

	public boolean isNetworkConnectionExisting(String parent, String cn) throws Exception {
		return exists(parent, cn);
	}

	/**
	 * @param checkConcurrency when true, a stored entry changed since is not overwritten
	 */
	public DicomNetworkConnection addNetworkConnection(DicomNetworkConnection connection, boolean checkConcurrency) throws Exception {
		return write(connection, checkConcurrency);
	}

	public void removeNetworkConnection(String dn) throws Exception {
		remove(dn);
	}
}

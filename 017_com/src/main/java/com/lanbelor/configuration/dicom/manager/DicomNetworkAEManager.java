package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.client.ConfigurationEntryManager;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkAE;
import com.lanbelor.configuration.dicom.dataobjects.DicomNetworkConnection;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

/**
 * The network AEs (dicomNetworkAE) of the DICOM devices, each read with the network connections
 * it refers to and its transfer capabilities.
 */
public class DicomNetworkAEManager extends ConfigurationEntryManager<DicomNetworkAE> {
	private static final long serialVersionUID = 1L;

	/**
	 * Works on the default connection.
	 */
	public DicomNetworkAEManager() {
		super("dicomNetworkAE", "dicomAETitle");
	}

	public DicomNetworkAEManager(LdapConnection connection) {
		super(connection, "dicomNetworkAE", "dicomAETitle");
	}

	protected DicomNetworkAE read(LdapContext dctx, String dn, Attributes attributes) throws NamingException {
		List<DicomNetworkConnection> connections = new ArrayList<DicomNetworkConnection>();
		Attribute references = attributes.get("dicomNetworkConnectionReference");
		for (int i = 0; references != null && i < references.size(); i++) {
			String reference = (String) references.get(i);
			connections.add(new DicomNetworkConnection(reference, dctx.getAttributes(reference)));
		}
		List<DicomTransferCapabilities> tcs = new ArrayList<DicomTransferCapabilities>();
		Hashtable<String, Attributes> entries = getLdapEntries(dctx, dn, "(objectClass=dicomTransferCapability)", SearchControls.ONELEVEL_SCOPE);
		for (String tcDN : entries.keySet())
			tcs.add(new DicomTransferCapabilities(tcDN, entries.get(tcDN)));
		return new DicomNetworkAE(dn, attributes, connections.toArray(new DicomNetworkConnection[0]),
				tcs.toArray(new DicomTransferCapabilities[0]));
	}

	public DicomNetworkAE getNetworkAEForDN(String dn) throws Exception {
		return get(dn);
	}

	/**
	 * The flag is the console's and changes nothing here: the AE comes with its connections.
	 */
	public DicomNetworkAE getNetworkAEForDN(String dn, boolean flag) throws Exception {
		return get(dn);
	}

	public DicomNetworkAE getNetworkAEForName(String aeTitle) throws NamingException, IOException {
		return getForName(aeTitle);
	}

	public DicomNetworkAE[] getNetworkAEList() throws Exception {
		return list(null).toArray(new DicomNetworkAE[0]);
	}

	/**
	 * @return the network AEs below the device
	 */
	public DicomNetworkAE[] getNetworkAEList(String parent) throws Exception {
		return list(parent).toArray(new DicomNetworkAE[0]);
	}

	public boolean isNetworkAEExisting(String parent, String aeTitle) throws Exception {
		return exists(parent, aeTitle);
	}

	/**
	 * @param checkConcurrency when true, a stored entry changed since is not overwritten
	 */
	public DicomNetworkAE addNetworkAE(DicomNetworkAE ae, boolean checkConcurrency) throws Exception {
		return write(ae, checkConcurrency);
	}

	/**
	 * Removes the AE with its transfer capabilities.
	 */
	public void removeNetworkAE(String dn) throws Exception {
		remove(dn);
	}

	/**
	 * @return the network connections of the AE with the title
	 */
	public DicomNetworkConnection[] getNetworkConnectionForAE(String aeTitle) throws Exception {
		return getForName(aeTitle).getNetworkConnectionList();
	}
}

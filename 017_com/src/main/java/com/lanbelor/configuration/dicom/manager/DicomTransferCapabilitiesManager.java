/*
 * Exposes the dicomTransferCapability entries below DICOM network AEs through the generic entry
 * manager. Each public method hands its arguments to one inherited call and returns lists as
 * arrays. The constructor gives the base class the object class and "cn", and read builds a
 * DicomTransferCapabilities from one entry's DN and attributes without further lookups.
 */
package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.client.ConfigurationEntryManager;
import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.ldap.connection.module.LdapConnection;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * The transfer capabilities (dicomTransferCapability) of the DICOM network AEs.
 */
public class DicomTransferCapabilitiesManager extends ConfigurationEntryManager<DicomTransferCapabilities> {
	private static final long serialVersionUID = 1L;

	public DicomTransferCapabilitiesManager(LdapConnection connection) {
		super(connection, "dicomTransferCapability", "cn");
	}

	protected DicomTransferCapabilities read(LdapContext dctx, String dn, Attributes attributes) {
		return new DicomTransferCapabilities(dn, attributes);
	}

	public DicomTransferCapabilities getTransferCapabilitiesForDN(String dn) throws Exception {
		return get(dn);
	}

	/**
	 * Passes null as the parent; which entries that covers is up to the inherited list.
	 */
	public DicomTransferCapabilities[] getTransferCapabilitiesList() throws Exception {
		return list(null).toArray(new DicomTransferCapabilities[0]);
	}

	/**
	 * @return the transfer capabilities below the network AE
	 */
	public DicomTransferCapabilities[] getTransferCapabilitiesList(String parent) throws Exception {
		// The parent is a network AE DN; the network AE manager reads these same entries itself
		// with a one-level search below the AE.
		return list(parent).toArray(new DicomTransferCapabilities[0]);
	}

	public boolean isTransferCapabilitiesExisting(String parent, String cn) throws Exception {
		return exists(parent, cn);
	}

	/**
	 * @param checkConcurrency when true, a stored entry changed since is not overwritten
	 */
	public DicomTransferCapabilities addTransferCapabilities(DicomTransferCapabilities transfer, boolean checkConcurrency) throws Exception {
		return write(transfer, checkConcurrency);
	}

	public void removeTransferCapabilities(String dn) throws Exception {
		remove(dn);
	}
}

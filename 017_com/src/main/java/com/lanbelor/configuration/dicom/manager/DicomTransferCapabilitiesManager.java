package com.lanbelor.configuration.dicom.manager;

import com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities;
import com.lanbelor.ldap.connection.module.LdapConnection;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * The transfer capabilities (dicomTransferCapability) of the DICOM network AEs.
 */
public class DicomTransferCapabilitiesManager extends DicomEntryManager<DicomTransferCapabilities> {
	private static final long serialVersionUID = 1L;

	public DicomTransferCapabilitiesManager(LdapConnection connection) {
		super(connection, "dicomTransferCapability", "cn");
	}

	DicomTransferCapabilities read(LdapContext dctx, String dn, Attributes attributes) {
		return new DicomTransferCapabilities(dn, attributes);
	}

	public DicomTransferCapabilities getTransferCapabilitiesForDN(String dn) throws Exception {
		return get(dn);
	}

	public DicomTransferCapabilities[] getTransferCapabilitiesList() throws Exception {
		return list(null).toArray(new DicomTransferCapabilities[0]);
	}

	/**
	 * @return the transfer capabilities below the network AE
	 */
	public DicomTransferCapabilities[] getTransferCapabilitiesList(String parent) throws Exception {
		return list(parent).toArray(new DicomTransferCapabilities[0]);
	}

	public boolean isTransferCapabilitiesExisting(String parent, String cn) throws Exception {
		return exists(parent, cn);
	}

	/**
	 * The flag is the console's and changes nothing here.
	 */
	public DicomTransferCapabilities addTransferCapabilities(DicomTransferCapabilities transfer, boolean flag) throws Exception {
		return write(transfer);
	}

	public void removeTransferCapabilities(String dn) throws Exception {
		remove(dn);
	}
}

/*
 * Holds a network AE's attributes in the set from getLdapAttributes, which the setters write into,
 * plus arrays of the connection and transfer-capability objects read with it. A new AE has no DN
 * and empty arrays, and createDN must run before it is stored; a stored one carries the arrays its
 * reader passed. Connections are tied by DN strings in dicomNetworkConnectionReference, and no
 * setter here keeps those strings in step with the connection array; DicomDeviceManager.addDevice
 * fills the references from the array when none are set.
 */
package com.lanbelor.configuration.dicom.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import java.nio.charset.StandardCharsets;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.Rdn;

/**
 * A DICOM network AE (object class dicomNetworkAE, DICOM PS3.15 Annex H): an AE title of a device,
 * the network connections it is reached on (by their DNs) and its transfer capabilities. Its entry
 * dicomAETitle=&lt;title&gt; lies below its device.
 */
public class DicomNetworkAE extends LdapObject {
	private static final long serialVersionUID = 2214857396617405520L;

	private final DicomNetworkConnection[] networkConnections;
	private final DicomTransferCapabilities[] transferCapabilities;

	/**
	 * A new network AE, not yet stored; createDN places it.
	 * @param connectionReference the DNs of its network connections
	 */
	public DicomNetworkAE(String aeTitle, boolean associationInitiator, boolean associationAcceptor, String[] connectionReference) {
		// The object class, naming attribute and title go to the superclass; createDN later builds
		// the DN from the title.
		super("dicomNetworkAE", "dicomAETitle", aeTitle);
		setDicomAssociationInitiator(associationInitiator);
		setDicomAssociationAcceptor(associationAcceptor);
		setDicomNetworkConnectionReference(connectionReference);
		// Empty arrays, not null, so addDevice can loop over them on a new AE without a check.
		this.networkConnections = new DicomNetworkConnection[0];
		this.transferCapabilities = new DicomTransferCapabilities[0];
	}

	/**
	 * A stored network AE with the connections it refers to and its transfer capabilities.
	 */
	public DicomNetworkAE(String dn, Attributes attributes, DicomNetworkConnection[] networkConnections,
			DicomTransferCapabilities[] transferCapabilities) {
		super(dn, attributes);
		this.networkConnections = networkConnections;
		this.transferCapabilities = transferCapabilities;
	}

	/**
	 * Places the network AE below its device.
	 */
	public void createDN(String parentDN) {
		// Rdn.escapeValue escapes characters that are special in a DN, so a title such as A,B
		// still gives one RDN, dicomAETitle=A\,B.
		setDN("dicomAETitle=" + Rdn.escapeValue(getDicomAETitle()) + "," + parentDN);
	}

	public String getDicomAETitle() {
		return getValue("dicomAETitle");
	}

	public DicomNetworkConnection[] getNetworkConnectionList() {
		return networkConnections;
	}

	public DicomTransferCapabilities[] getTransferCapabilitiesList() {
		return transferCapabilities;
	}

	public String[] getDicomNetworkConnectionReference() {
		return getValues("dicomNetworkConnectionReference");
	}

	public void setDicomNetworkConnectionReference(String[] dns) {
		set("dicomNetworkConnectionReference", dns);
	}

	public void addDicomNetworkConnectionReference(String dn) {
		// Appends one DN and creates the attribute when the AE has none yet; a BasicAttribute
		// ignores a value equal to one it already holds.
		Attribute references = getLdapAttributes().get("dicomNetworkConnectionReference");
		if (references == null)
			getLdapAttributes().put(references = new BasicAttribute("dicomNetworkConnectionReference"));
		references.add(dn);
	}

	public void setDicomAssociationInitiator(boolean initiator) {
		getLdapAttributes().put("dicomAssociationInitiator", initiator ? "TRUE" : "FALSE");
	}

	public void setDicomAssociationAcceptor(boolean acceptor) {
		getLdapAttributes().put("dicomAssociationAcceptor", acceptor ? "TRUE" : "FALSE");
	}

	public void setDicomInstalled(boolean installed) {
		getLdapAttributes().put("dicomInstalled", installed ? "TRUE" : "FALSE");
	}

	public void setDicomDescription(String description) {
		getLdapAttributes().put("dicomDescription", description);
	}

	public void clearDicomDescription() {
		clear("dicomDescription");
	}

	/**
	 * @return the vendor data, a value read back as text in its UTF-8 bytes
	 */
	public byte[][] getDicomVendorDataBinary() {
		Attribute a = getLdapAttributes().get("dicomVendorData");
		// The length is the value count, or zero when the attribute is missing, so the loop never
		// touches a null attribute.
		byte[][] data = new byte[a == null ? 0 : a.size()][];
		try {
			for (int i = 0; i < data.length; i++) {
				Object value = a.get(i);
				// A value may be a byte array or a string; a string becomes its UTF-8 bytes, so
				// "ab" gives {0x61, 0x62}.
				data[i] = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (NamingException e) {
			// If reading any value fails, all values are dropped and an empty array is returned
			// rather than partial data.
			return new byte[0][];
		}
		return data;
	}

	public void setDicomVendorData(String[] data) {
		set("dicomVendorData", data);
	}

	public void setDicomVendorData(byte[][] data) {
		// A fresh attribute replaces the whole earlier set of vendor values, with each byte array
		// as one value.
		BasicAttribute a = new BasicAttribute("dicomVendorData");
		for (byte[] d : data)
			a.add(d);
		getLdapAttributes().put(a);
	}

	public void clearDicomVendorData() {
		clear("dicomVendorData");
	}

	public void setDicomApplicationCluster(String[] clusters) {
		set("dicomApplicationCluster", clusters);
	}

	public void clearDicomApplicationCluster() {
		clear("dicomApplicationCluster");
	}

	public String[] getDicomPreferredCalledAETitle() {
		return getValues("dicomPreferredCalledAETitle");
	}

	public void setDicomPreferredCalledAETitle(String[] aeTitles) {
		set("dicomPreferredCalledAETitle", aeTitles);
	}

	public void clearDicomPreferredCalledAETitle() {
		clear("dicomPreferredCalledAETitle");
	}

	public String[] getDicomPreferredCallingAETitle() {
		return getValues("dicomPreferredCallingAETitle");
	}

	public void setDicomPreferredCallingAETitle(String[] aeTitles) {
		set("dicomPreferredCallingAETitle", aeTitles);
	}

	public void clearDicomPreferredCallingAETitle() {
		clear("dicomPreferredCallingAETitle");
	}

	public void setDicomSupportedCharacterSet(String[] characterSets) {
		set("dicomSupportedCharacterSet", characterSets);
	}

	public void clearDicomSupportedCharacterSet() {
		clear("dicomSupportedCharacterSet");
	}
}

package com.lanbelor.configuration.dicom.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

/**
 * A transfer capability of a network AE (object class dicomTransferCapability, DICOM PS3.15
 * Annex H): a SOP class, the role the AE takes for it and the transfer syntaxes it supports. Its
 * entry cn=&lt;name&gt; lies below its network AE.
 */
public class DicomTransferCapabilities extends LdapObject {
	private static final long serialVersionUID = -5526010187622190373L;

	/**
	 * A new transfer capability, not yet stored; createDN places it.
	 * @param transferRole SCU or SCP
	 */
	public DicomTransferCapabilities(String cn, String sopClass, String transferRole, String[] transferSyntax) {
		super("dicomTransferCapability", "cn", cn);
		setDicomSOPClass(sopClass);
		setDicomTransferRole(transferRole);
		setDicomTransferSyntax(transferSyntax);
	}

	public DicomTransferCapabilities(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	/**
	 * Places the transfer capability below its network AE.
	 */
	public void createDN(String parentDN) {
		setDN("cn=" + Rdn.escapeValue(getCN()) + "," + parentDN);
	}

	public String getCN() {
		return getValue("cn");
	}

	public String getDicomSOPClass() {
		return getValue("dicomSOPClass");
	}

	public void setDicomSOPClass(String sopClass) {
		getLdapAttributes().put("dicomSOPClass", sopClass);
	}

	public void setDicomTransferRole(String transferRole) {
		getLdapAttributes().put("dicomTransferRole", transferRole);
	}

	public String[] getDicomTransferSyntax() {
		return getValues("dicomTransferSyntax");
	}

	public void setDicomTransferSyntax(String[] transferSyntax) {
		set("dicomTransferSyntax", transferSyntax);
	}
}

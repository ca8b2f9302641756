package com.lanbelor.configuration.dicom.dataobjects;

import com.lanbelor.ldap.objectclass.core.LdapObject;

import javax.naming.directory.Attributes;

/**
 * The application process (object class applicationProcess) a DICOM device belongs to: its cn
 * names the IHE actor; the entry names the device by seeAlso.
 */
public class ApplicationProcess extends LdapObject {
	private static final long serialVersionUID = 1L;

	public ApplicationProcess(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getCN() {
		return getValue("cn");
	}
}

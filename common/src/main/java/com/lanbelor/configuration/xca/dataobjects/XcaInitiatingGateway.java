/*
 * Holds an initiating gateway's HL7 settings as single-valued directory attributes, on top of the
 * gateway attributes it inherits. Each property is a get, set and clear trio over one attribute
 * name. The getter reads through getValue, the setter puts the string straight into the object's
 * LDAP attribute set, and clear removes the attribute by name. TYPE is passed up for devices
 * created by name, and the initiating gateway manager hands it to getDevices to list this kind.
 */
package com.lanbelor.configuration.xca.dataobjects;

import com.lanbelor.configuration.xca.dataobjects.base.XcaGateway;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * An XCA initiating gateway, with the HL7 device, application and connection it sends patient
 * queries through.
 */
public class XcaInitiatingGateway extends XcaGateway {
	private static final long serialVersionUID = -890376634516082957L;

	/**
	 * Device type given to the base constructor when a gateway is created by name; the DN
	 * constructor does not pass it.
	 */
	public static final String TYPE = "Initiating Gateway";

	/**
	 * Creates a gateway under this name with TYPE as its device type.
	 */
	public XcaInitiatingGateway(String name) {
		super(name, TYPE);
	}

	/**
	 * Rebuilds a gateway from the dn and attributes of a stored entry; no type is passed here.
	 */
	public XcaInitiatingGateway(String dn, Attributes attributes) throws NamingException, IOException {
		super(dn, attributes);
	}

	public String getXcaHL7Device() {
		return getValue("xcaHL7Device");
	}

	public void setXcaHL7Device(String value) {
		getLdapAttributes().put("xcaHL7Device", value);
	}

	public void clearXcaHL7Device() {
		clear("xcaHL7Device");
	}

	public String getXcaHL7ApplicationName() {
		return getValue("xcaHL7ApplicationName");
	}

	public void setXcaHL7ApplicationName(String value) {
		getLdapAttributes().put("xcaHL7ApplicationName", value);
	}

	public void clearXcaHL7ApplicationName() {
		clear("xcaHL7ApplicationName");
	}

	public String getXcaHL7Connection() {
		return getValue("xcaHL7Connection");
	}

	public void setXcaHL7Connection(String value) {
		getLdapAttributes().put("xcaHL7Connection", value);
	}

	public void clearXcaHL7Connection() {
		clear("xcaHL7Connection");
	}

	public String getXcaHL7SendingApplication() {
		return getValue("xcaHL7SendingApplication");
	}

	public void setXcaHL7SendingApplication(String value) {
		getLdapAttributes().put("xcaHL7SendingApplication", value);
	}

	public void clearXcaHL7SendingApplication() {
		clear("xcaHL7SendingApplication");
	}

	public String getXcaHL7SendingFacility() {
		return getValue("xcaHL7SendingFacility");
	}

	public void setXcaHL7SendingFacility(String value) {
		getLdapAttributes().put("xcaHL7SendingFacility", value);
	}

	public void clearXcaHL7SendingFacility() {
		clear("xcaHL7SendingFacility");
	}
}

package com.lanbelor.configuration.xds.dataobjects.base;

import com.lanbelor.configuration.xds.dataobjects.XdsDomain;
import com.lanbelor.ldap.objectclass.core.LdapObject;

import javax.naming.directory.Attributes;
import javax.naming.ldap.Rdn;

/**
 * An XDS or XCA device (object class xdsDevice): its name and the actor it plays, such as
 * "Document Source". Its entry xdsDeviceName=&lt;name&gt; lies below the XDS configuration root
 * (xdsConfigurationRoot); binaries (keystores) are kept in Base64.
 */
public abstract class XdsDevice extends LdapObject {
	private static final long serialVersionUID = 3311920785404217146L;

	private XdsDomain xdsDomainObject;

	/**
	 * A new device, not yet stored.
	 * @param type the actor the device plays
	 */
	protected XdsDevice(String name, String type) {
		super("xdsDevice", "xdsDeviceName", name);
		setXdsDeviceType(type);
	}

	protected XdsDevice(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	/**
	 * Places the device below the XDS configuration root.
	 */
	public void createDN(String parentDN) {
		setDN("xdsDeviceName=" + Rdn.escapeValue(getXdsDeviceName()) + "," + parentDN);
	}

	public String getXdsDeviceName() {
		return getValue("xdsDeviceName");
	}

	public void setXdsDeviceName(String value) {
		getLdapAttributes().put("xdsDeviceName", value);
	}

	public String getXdsDeviceType() {
		return getValue("xdsDeviceType");
	}

	public void setXdsDeviceType(String value) {
		getLdapAttributes().put("xdsDeviceType", value);
	}

	/**
	 * @return the name of the XDS affinity domain the device belongs to, null when it has none
	 */
	public String getXdsDomain() {
		return getValue("xdsDomain");
	}

	/**
	 * @return the affinity domain as read with the device, null when it has none or it was cleared
	 */
	public XdsDomain getXdsDomainObject() {
		return xdsDomainObject;
	}

	public void setXdsDomainObject(XdsDomain domain) {
		xdsDomainObject = domain;
	}
}

package com.lanbelor.configuration.xds.dataobjects.base;

import com.lanbelor.configuration.xds.dataobjects.XdsDomain;

import javax.naming.directory.Attributes;

/**
 * An XDS client device that belongs to an XDS affinity domain.
 */
public abstract class XdsDomainClientDevice extends XdsClientDevice {
	private static final long serialVersionUID = 6019543870125567392L;

	private XdsDomain xdsDomainObject;

	protected XdsDomainClientDevice(String name, String type) {
		super(name, type);
	}

	protected XdsDomainClientDevice(String dn, Attributes attributes) {
		super(dn, attributes);
	}

	public String getXdsDomain() {
		return getValue("xdsDomain");
	}

	/**
	 * @param domain the name of the XDS affinity domain the device belongs to
	 */
	public void setXdsDomain(String domain) {
		getLdapAttributes().put("xdsDomain", domain);
	}

	public void clearXdsDomain() {
		clear("xdsDomain");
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

	public void clearXdsDomainObject() {
		xdsDomainObject = null;
	}
}

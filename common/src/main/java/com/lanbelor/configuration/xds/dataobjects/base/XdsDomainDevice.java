package com.lanbelor.configuration.xds.dataobjects.base;

import javax.naming.directory.Attributes;

/**
 * An XDS device that belongs to an XDS affinity domain.
 */
public abstract class XdsDomainDevice extends XdsDevice {
	private static final long serialVersionUID = -7398224011935460717L;

	protected XdsDomainDevice(String name, String type) {
		super(name, type);
	}

	protected XdsDomainDevice(String dn, Attributes attributes) {
		super(dn, attributes);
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

	public void clearXdsDomainObject() {
		setXdsDomainObject(null);
	}
}

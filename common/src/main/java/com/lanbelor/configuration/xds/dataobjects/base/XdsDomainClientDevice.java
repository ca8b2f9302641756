package com.lanbelor.configuration.xds.dataobjects.base;

import javax.naming.directory.Attributes;

/**
 * An XDS client device that belongs to an XDS affinity domain.
 */
public abstract class XdsDomainClientDevice extends XdsClientDevice {
	private static final long serialVersionUID = 6019543870125567392L;

	protected XdsDomainClientDevice(String name, String type) {
		super(name, type);
	}

	protected XdsDomainClientDevice(String dn, Attributes attributes) {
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

package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.xds.dataobjects.XdsSource;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Reads and stores the XDS document sources in the directory.
 */
public class XdsSourceManager extends XdsBaseManager {
	private static final long serialVersionUID = 4411067250961370301L;

	public XdsSourceManager(LdapConnection connection) {
		super(connection);
	}

	public XdsSource[] getDevicesList() throws Exception {
		return getDevices(XdsSource.TYPE, XdsSource::new).toArray(new XdsSource[0]);
	}

	public XdsSource getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XdsSource::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XdsSource addDevice(XdsSource device, boolean checkConcurrency) throws NamingException, IOException, ConcurrentModificationException {
		return storeDevice(device, checkConcurrency, XdsSource::new);
	}
}

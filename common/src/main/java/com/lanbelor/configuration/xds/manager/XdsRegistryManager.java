package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.xds.dataobjects.XdsRegistry;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Reads and stores the XDS document registries in the directory.
 */
public class XdsRegistryManager extends XdsBaseManager {
	private static final long serialVersionUID = 1950817294713126873L;

	public XdsRegistryManager(LdapConnection connection) {
		super(connection);
	}

	public XdsRegistry[] getDevicesList() throws Exception {
		return getDevices(XdsRegistry.TYPE, XdsRegistry::new).toArray(new XdsRegistry[0]);
	}

	public XdsRegistry getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XdsRegistry::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XdsRegistry addDevice(XdsRegistry device, boolean checkConcurrency) throws NamingException, IOException, ConcurrentModificationException {
		return storeDevice(device, checkConcurrency, XdsRegistry::new);
	}
}

package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.xds.dataobjects.XdsConsumer;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Reads and stores the XDS document consumers in the directory.
 */
public class XdsConsumerManager extends XdsBaseManager {
	private static final long serialVersionUID = -3584390015297706512L;

	public XdsConsumerManager(LdapConnection connection) {
		super(connection);
	}

	public XdsConsumer[] getDevicesList() throws Exception {
		return getDevices(XdsConsumer.TYPE, XdsConsumer::new).toArray(new XdsConsumer[0]);
	}

	public XdsConsumer getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XdsConsumer::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XdsConsumer addDevice(XdsConsumer device, boolean checkConcurrency) throws NamingException, IOException, ConcurrentModificationException {
		return storeDevice(device, checkConcurrency, XdsConsumer::new);
	}
}

package com.lanbelor.configuration.xds.manager;

import com.lanbelor.configuration.xds.dataobjects.XdsRepository;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * Reads and stores the XDS document repositories in the directory.
 */
public class XdsRepositoryManager extends XdsBaseManager {
	private static final long serialVersionUID = -7086437019520913660L;

	public XdsRepositoryManager(LdapConnection connection) {
		super(connection);
	}

	public XdsRepository[] getDevicesList() throws Exception {
		return getDevices(XdsRepository.TYPE, XdsRepository::new).toArray(new XdsRepository[0]);
	}

	public XdsRepository getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XdsRepository::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XdsRepository addDevice(XdsRepository device, boolean checkConcurrency) throws NamingException, IOException, ConcurrentModificationException {
		return storeDevice(device, checkConcurrency, XdsRepository::new);
	}
}

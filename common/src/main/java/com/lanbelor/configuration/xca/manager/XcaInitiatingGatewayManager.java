package com.lanbelor.configuration.xca.manager;

import com.lanbelor.configuration.xca.dataobjects.XcaInitiatingGateway;
import com.lanbelor.configuration.xds.manager.XdsBaseManager;
import com.lanbelor.ldap.connection.module.LdapConnection;

/**
 * Reads and stores the XCA initiating gateways in the directory.
 */
public class XcaInitiatingGatewayManager extends XdsBaseManager {
	private static final long serialVersionUID = 8271533905142290684L;

	public XcaInitiatingGatewayManager(LdapConnection connection) {
		super(connection);
	}

	public XcaInitiatingGateway[] getDevicesList() throws Exception {
		return getDevices(XcaInitiatingGateway.TYPE, XcaInitiatingGateway::new).toArray(new XcaInitiatingGateway[0]);
	}

	public XcaInitiatingGateway getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XcaInitiatingGateway::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XcaInitiatingGateway addDevice(XcaInitiatingGateway device, boolean checkConcurrency) throws Exception {
		return storeDevice(device, checkConcurrency, XcaInitiatingGateway::new);
	}
}

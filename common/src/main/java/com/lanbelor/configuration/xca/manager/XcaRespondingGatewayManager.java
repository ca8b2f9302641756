package com.lanbelor.configuration.xca.manager;

import com.lanbelor.configuration.xca.dataobjects.XcaRespondingGateway;
import com.lanbelor.configuration.xds.manager.XdsBaseManager;
import com.lanbelor.ldap.connection.module.LdapConnection;

/**
 * Reads and stores the XCA responding gateways in the directory.
 */
public class XcaRespondingGatewayManager extends XdsBaseManager {
	private static final long serialVersionUID = -2490712287011648930L;

	public XcaRespondingGatewayManager(LdapConnection connection) {
		super(connection);
	}

	public XcaRespondingGateway[] getDevicesList() throws Exception {
		return getDevices(XcaRespondingGateway.TYPE, XcaRespondingGateway::new).toArray(new XcaRespondingGateway[0]);
	}

	public XcaRespondingGateway getDeviceForDN(String dn) throws Exception {
		return getDevice(dn, XcaRespondingGateway::new);
	}

	/**
	 * Stores the device in place of the stored one of its DN or name.
	 * @param checkConcurrency when true, a device read before the stored one was last changed is refused
	 * @return the device as stored
	 */
	public XcaRespondingGateway addDevice(XcaRespondingGateway device, boolean checkConcurrency) throws Exception {
		return storeDevice(device, checkConcurrency, XcaRespondingGateway::new);
	}
}

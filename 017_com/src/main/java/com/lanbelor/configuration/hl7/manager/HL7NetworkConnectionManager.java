/*
 * Exposes the hl7NetworkConnection entries of HL7 devices through the generic entry manager. Each
 * public method hands its arguments to one inherited call and returns lists as arrays. The
 * constructor gives the base class the object class and "cn", and read builds an
 * HL7NetworkConnection from one entry's DN and attributes alone.
 */
package com.lanbelor.configuration.hl7.manager;

import com.lanbelor.configuration.client.ConfigurationEntryManager;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.ldap.connection.module.LdapConnection;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * The network connections (hl7NetworkConnection) of the HL7 devices.
 */
public class HL7NetworkConnectionManager extends ConfigurationEntryManager<HL7NetworkConnection> {
	private static final long serialVersionUID = 1L;

	public HL7NetworkConnectionManager(LdapConnection connection) {
		super(connection, "hl7NetworkConnection", "cn");
	}

	protected HL7NetworkConnection read(LdapContext dctx, String dn, Attributes attributes) {
		return new HL7NetworkConnection(dn, attributes);
	}

	public HL7NetworkConnection getNetworkConnectionForDN(String dn) throws Exception {
		return get(dn);
	}

	/**
	 * Passes null as the parent; the overload below passes a device DN instead.
	 */
	public HL7NetworkConnection[] getNetworkConnectionList() throws Exception {
		return list(null).toArray(new HL7NetworkConnection[0]);
	}

	/**
	 * @return the connections below the device
	 */
	public HL7NetworkConnection[] getNetworkConnectionList(String parent) throws Exception {
		return list(parent).toArray(new HL7NetworkConnection[0]);
	}

	public boolean isNetworkConnectionExisting(String parent, String cn) throws Exception {
		return exists(parent, cn);
	}

	/**
	 * @param checkConcurrency when true, a stored entry changed since is not overwritten
	 */
	public HL7NetworkConnection addNetworkConnection(HL7NetworkConnection connection, boolean checkConcurrency) throws Exception {
		return write(connection, checkConcurrency);
	}

	public boolean removeNetworkConnection(String dn) throws Exception {
		// Returns true whenever remove returns; a failing remove throws instead, so callers never
		// see false.
		remove(dn);
		return true;
	}
}

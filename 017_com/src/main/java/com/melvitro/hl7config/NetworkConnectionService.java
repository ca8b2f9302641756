/*
 * Serves a Flash client's requests for HL7 network connections. Each method reads its arguments
 * from the ASObject map, opens an HL7NetworkConnectionManager on the caller's login organisation
 * connection, and returns results translated to ActionScript objects. A save either updates the
 * connection named by dn or, when dn is null or "undefined", creates one under parent_dn after a
 * duplicate-name check.
 */
package com.melvitro.hl7config;

import com.carbonfive.flash.ASTranslator;
import com.lanbelor.configuration.hl7.dataobjects.HL7NetworkConnection;
import com.lanbelor.configuration.hl7.manager.HL7NetworkConnectionManager;
import com.melvitro.exception.FlashException;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.util.ArrayList;

/**
 *
 * Flash Backend Service for Network Connection Access
 *
 */

public class NetworkConnectionService
{
	/**
	 * Creates a new manager for each request, bound to whatever connection LDAPConnectionMap holds
	 * for this login.
	 */
	private HL7NetworkConnectionManager getDeviceManager(ASObject aso) throws Exception
	{
		return new HL7NetworkConnectionManager(LDAPConnectionMap.getInstance().getLoginOrganisationConnection(aso));
	}

	/*************************************************************************
	 * get HL7 Network Connection object for given DN
	 *************************************************************************/
    public ASObject getHL7NetworkConnection(ASObject aso) throws Exception
    {
    	String rdn = (String)aso.get("rdn");
    	HL7NetworkConnectionManager ncm = getDeviceManager(aso);
    	HL7NetworkConnection net_connection = ncm.getNetworkConnectionForDN(rdn);

    	return (ASObject) new ASTranslator().toActionScript(net_connection);
    }

	/*************************************************************************
	 * get HL7 Network Connection List for given DN
	 *************************************************************************/
    public ASObject[] getHL7DeviceNetworkConnectionList(ASObject as) throws Exception
    {
    	// Lists only the connections under the entry given as parent_dn, while
    	// getHL7NetworkConnectionList takes the manager's list without a parent.
    	String rdn = (String)as.get("parent_dn");
    	HL7NetworkConnectionManager ncm = getDeviceManager(as);
    	HL7NetworkConnection[] list = ncm.getNetworkConnectionList(rdn);
    	ASObject[] aso = new ASObject[list.length];

    	for (int i = 0; i < list.length; i++)
    	{
    		aso[i] = (ASObject)new ASTranslator().toActionScript(list[i]);
    	}

    	return aso;
    }

	/*************************************************************************
	 * get HL7 Network Connection List for current Organisation
	 *************************************************************************/
    public ASObject[] getHL7NetworkConnectionList(ASObject as) throws Exception
    {
    	HL7NetworkConnectionManager ncm = getDeviceManager(as);
    	HL7NetworkConnection[] list = ncm.getNetworkConnectionList();
    	ASObject[] aso = new ASObject[list.length];

    	for (int i = 0; i < list.length; i++)
    	{
    		aso[i] = (ASObject)new ASTranslator().toActionScript(list[i]);
    	}

    	return aso;
    }

	/*************************************************************************
	 * Add a new HL7 Network Connection to Organisation entry
	 *************************************************************************/
    public ASObject addHL7NetworkConnection(ASObject aso) throws Exception
    {
    	String parent_dn = (String)aso.get("parent_dn");
    	String dn = (String)aso.get("dn");
    	String cn = (String)aso.get("cn");
    	String hostname = (String)aso.get("hostname");
       	// The port arrives as a string; a missing or non-numeric value throws
       	// NumberFormatException before anything is read from LDAP. The encryption flag is unboxed,
       	// so it must be present.
       	int port  = new Integer((String)aso.get("port"));
    	boolean encrypted = ((Boolean)aso.get("encryption")).booleanValue();
    	ArrayList cipher_suite = (ArrayList)aso.get("cipher_suite");

    	HL7NetworkConnectionManager ncm = getDeviceManager(aso);

    	HL7NetworkConnection net_connection = null;

		// Only hostname and port change on an existing connection; cn is used only when creating
		// one.
		if (dn != null && !dn.equalsIgnoreCase("undefined")) // Modify existing HL7 Network Connection
		{
	    	net_connection = ncm.getNetworkConnectionForDN(dn);
	    	net_connection.setHL7Hostname(hostname);
	    	net_connection.setHL7Port(port);

	    	if ((String)aso.get("modifytimestamp") != null)
	    	{
	    		net_connection.setModifyTimestamp((String)aso.get("modifytimestamp"));
	    	}
		}
		else
		{
	    	// The object is built before parent_dn is checked, but nothing is stored when that
	    	// check fails. createDN is then given parent_dn.
	    	net_connection = new HL7NetworkConnection(cn, hostname, port);

	    	if (parent_dn == null || parent_dn.equalsIgnoreCase("undefined"))
	    	{
	    		throw new FlashException("Cant store object without parent_dn");
	    	}

	    	net_connection.createDN(parent_dn);
		}

    	// Encryption and cipher suite are applied in both branches; an absent or empty cipher list
    	// clears the stored suite.
    	net_connection.setHL7Encrypted(encrypted);

    	if (cipher_suite != null && cipher_suite.size() != 0)                            // Cipher Suite
    	{
	    	net_connection.setHL7CipherSuite((String[])cipher_suite.toArray(new String[0]));
    	}
    	else
    	{
	    	net_connection.clearHL7CipherSuite();
    	}

    	// The duplicate check runs only for new entries, looking for cn under parent_dn; updates
    	// skip it.
    	if ((dn == null || dn.equalsIgnoreCase("undefined")))	// Not an existing LDAP entry
    	{
    		if (ncm.isNetworkConnectionExisting(parent_dn, cn))
    		{
    			throw new FlashException("HL7 Network Connection already exists");
    		}
    	}

        // checkconcurrency is unboxed, so it must be present; its value goes to the manager with
        // the connection. The connection the manager returns is what the client gets back.
        HL7NetworkConnection c = ncm.addNetworkConnection(net_connection, ((Boolean)aso.get("checkconcurrency")).booleanValue());

        return (ASObject) new ASTranslator().toActionScript(c);
    }

	/*************************************************************************
	 * Remove HL7 Network Connection Object from LDAP server
	 *************************************************************************/
    public boolean removeHL7NetworkConnection(ASObject aso) throws Exception
    {
    	// dn is passed unchanged, and the boolean result is the manager's.
    	String dn = (String)aso.get("dn");

		return getDeviceManager(aso).removeNetworkConnection(dn);
    }
}

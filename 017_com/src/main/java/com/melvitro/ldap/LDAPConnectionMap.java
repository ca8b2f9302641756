/*
 * Keeps three LDAP connections for each session ID, a base one, a home organisation one and a
 * login organisation one, in a single process-wide instance. Writes cascade downward: setting base
 * also sets home and login, setting home also sets login, and setting login touches only its own
 * map. The ASObject overloads only resolve the session ID and delegate to the String overloads,
 * which are synchronized on the instance and do all map reads and writes after construction.
 * Missing entries read as null, except the login organisation connection, which throws.
 */
package com.melvitro.ldap;

import com.lanbelor.ActionScriptServletParameter;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.melvitro.user.UserLoginMap;

import flashgateway.io.ASObject;

import java.util.HashMap;

/**
 * Singleton class which contains all ldap connections used in current session.
 * 
 *
 */
public class LDAPConnectionMap {

	/**
	 * contains the default ldap connection used as base connection for this session
	 */
	private HashMap<String, LdapConnection> baseMap = null;
	/**
	 * contains the home organisation ldap connection of each session
	 */
	private HashMap<String, LdapConnection> homeOrganisationMap = null;
	/**
	 * contains the login organisation ldap connection of each session
	 */
	private HashMap<String, LdapConnection> loginOrganisationMap = null;
	
	/**
	 * Singleton member
	 */
	private static volatile LDAPConnectionMap instance = null;
	
	/**
	 * Singleton method.
	 * @return the single instance
	 */
	public static LDAPConnectionMap getInstance() {
        
		// Double-checked locking: the volatile field makes a fully constructed instance visible to
		// threads that skip the synchronized block.
		if (instance == null) { 
			synchronized (LDAPConnectionMap.class) {
				if (instance == null) {
					try {
						instance = new LDAPConnectionMap();
					} catch (Exception e) {
						// If construction fails, the trace is printed and null is returned; a
						// later call tries again.
						e.printStackTrace(); 
					}
				}
			}
		}
        return instance;
    }
	
	/**
	 * private constructor for singleton class
	 */
	private LDAPConnectionMap(){
		baseMap = new HashMap<String, LdapConnection>();
		homeOrganisationMap = new HashMap<String, LdapConnection>();
		loginOrganisationMap = new HashMap<String, LdapConnection>();
	}

	public void putBaseConnection(ASObject aso, LdapConnection connection) {
		String id = ActionScriptServletParameter.getSessionID(aso);
		putBaseConnection(id,connection);
	}
	
	/**
	 * After putBaseConnection("s1", c), all three getters for "s1" return c until a narrower put
	 * replaces one of them.
	 */
	public synchronized void putBaseConnection(String id, LdapConnection connection) {
		baseMap.put(id, connection);
		homeOrganisationMap.put(id, connection);
		loginOrganisationMap.put(id, connection);
	}
	
	public void putHomeOrganisationConnection(ASObject aso, LdapConnection connection) {
		String id = ActionScriptServletParameter.getSessionID(aso);
		putHomeOrganisationConnection(id,connection);
	}
	
	public synchronized void putHomeOrganisationConnection(String id, LdapConnection connection) {
		homeOrganisationMap.put(id, connection);
		loginOrganisationMap.put(id, connection);
	}
	
	public void putLoginOrganisationConnection(ASObject aso, LdapConnection connection) {
		String id = ActionScriptServletParameter.getSessionID(aso);
		putLoginOrganisationConnection(id,connection);
	}
	
	public synchronized void putLoginOrganisationConnection(String id, LdapConnection connection) {
		loginOrganisationMap.put(id, connection);
	}
	
	public LdapConnection getBaseConnection(ASObject aso) {
		String id = ActionScriptServletParameter.getSessionID(aso);
		return getBaseConnection(id);
	}
	
	public synchronized LdapConnection getBaseConnection(String id) {
		return baseMap.get(id);
	}
	
	public LdapConnection getHomeOrganisationConnection(ASObject aso) {
		String id = ActionScriptServletParameter.getSessionID(aso);
		return getHomeOrganisationConnection(id);
	}
	
	public synchronized LdapConnection getHomeOrganisationConnection(String id) {
		return homeOrganisationMap.get(id);
	}
	
	public LdapConnection getLoginOrganisationConnection(ASObject aso) throws Exception {
		// The result of getLoginUser is discarded; it runs first, so any exception it raises
		// reaches the caller before the map is read.
		UserLoginMap.getInstance().getLoginUser(aso);
		String id = ActionScriptServletParameter.getSessionID(aso);
		return getLoginOrganisationConnection(id);
	}
	
	/**
	 * Unlike the other getters, an absent entry throws with the session ID in the message instead
	 * of returning null.
	 */
	public synchronized LdapConnection getLoginOrganisationConnection(String id) throws Exception {
		LdapConnection connection = loginOrganisationMap.get(id);
		if (connection != null) {
			return connection;
		} else {
			throw new Exception("No LdapConnection established for session "+id+"!");
		}
	}
	
	/**
	 * Drops the session from all three maps; unknown IDs are ignored.
	 */
	public synchronized void remove(String id) {
		baseMap.remove(id);
		homeOrganisationMap.remove(id);
		loginOrganisationMap.remove(id);
	}
}

/*
 * Holds the single application object that ties per-session state to the cluster group.
 * getInstance(name, prefix) builds it once under a lock, registers the session group handler,
 * creates the FlashGroupMember and syncs sessions through it. A failed start leaves no instance
 * and records the reason for the no-argument getInstance. createSession and destroyFlashSession
 * keep four stores keyed by session id in step: the login-user map, the LDAP connection map, the
 * policy decision point map and the local session-data map. destroy leaves the group and clears
 * the instance, so a later getInstance can start again.
 */
package com.lanbelor.cluster;

import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.xacml.TransactionBrokerPolicyRequest;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.ldap.LDAPConnectionMap;
import com.melvitro.log.base.Action;
import com.melvitro.permission.PolicyDecisionPointMap;
import com.melvitro.user.UserLoginMap;

import java.net.InetAddress;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class FlashApplication {

	private final static Logger logger =
		Logger.getLogger(FlashApplication.class);

    /**
     * This is shared by all callers; null means the application was never started, failed to start
     * or was destroyed.
     */
    private static FlashApplication _instance = null;
    private static Object  _syncObj = new Object();
    private static String  _applicationName = "no_applicationName_set";
    private static String  _hostName = null;

    /**
     * Holds the reason text of the last failed start, which getInstance() reports when no instance
     * exists.
     */
    private static String _initError = null;
	private FlashGroupMember _groupMember = null;

    /**
     * Null names fall back to a fixed default. The local host lookup may throw, and getInstance
     * turns that into a failed start.
     */
    private FlashApplication(String applName, String groupCfgPrefix, Transaction t) throws Exception {

        if (applName==null) {
        	 applName = "SpiritFlashTBK";
        }

        if (groupCfgPrefix==null) {
       	 groupCfgPrefix = "SpiritFlashTBK";
        }

        if (groupCfgPrefix==null) {
	    	DOMConfigurator.configureAndWatch ("log4j.xml",60000);	    	
	    }

        _hostName = InetAddress.getLocalHost().getHostName();

        t.addInfo("FlashAplication: applName= " + applName + ", groupCfgPrefix= " + groupCfgPrefix);

        if (applName==null || applName.trim().length()==0) {
            throw new Exception("NO ApplicationName given -> NOT starting !!! ");
        }

        _applicationName = applName;
    }

    public static FlashApplication getInstance(String applName, String groupCfgPrefix) {

        // Once the instance is built, this path returns it without taking the lock or opening a
        // transaction.
        if (_instance==null) {

        	boolean instanceCreated = false; 
        	
	        Transaction t = new Transaction(Action.EHR_APPL_START, "FlashAplication Start for " + applName, applName);
	        try {

	            synchronized (_syncObj) {
	                // The check is repeated under the lock so that two threads racing past the
	                // first check build only one instance.
	                if (_instance != null)  return _instance;

	                logger.info("FlashApplication instance is null - init new FlashApplication - applName :"+applName+
	                        ", groupCfgPrefix :"+groupCfgPrefix);

	                _instance = new FlashApplication(applName, groupCfgPrefix,t);
	                instanceCreated = true;
				}

	            // Handler registration, group setup and session sync run outside the lock, and
	            // only in the thread that built the instance.
	            if (instanceCreated) {

					t.addFine("FlashAplication: adding GroupHandler_Session");
			        HandlerRegistry.getInstance().registerHandler(new FlashGroupHandler_Session());

	                //
					// init AldeZa
					//
	                t.addInfo("FlashAplication: initializing AldeZa ...");
					_instance._groupMember = new FlashGroupMember(groupCfgPrefix);

					//
					// sync all sessions from other members
					//
					t.addFine("getInstance: syncAllSessions");
					_instance.getGroupMember().syncAllSessions();

	            }
	        } catch (ClassNotFoundException e){
	            // The reason is kept for getInstance() to report. If the failure came after
	            // construction, the instance is destroyed, so a later call starts again.
	            _initError = e.getClass().getName() + ":" + e.getMessage();
	        	logger.error("getInstance: application start has failed !!!" + e);
	        	if (instanceCreated) _instance.destroy();
	            return null;
	        } catch (Exception e) {
	            _initError = e.getClass().getName() + ":" + e.getMessage();
	        	logger.error("getInstance: application start has failed !!!" + e);
	        	if (instanceCreated) _instance.destroy();
	            return null;
	        } finally {
	        	// The start transaction is stopped on every path, including the early return and
	        	// the failure returns.
	        	t.stop();
	        }
        }

        return _instance;
    }

    public static boolean isAppInitDone() {
        return _instance != null;
    }

    public static FlashApplication getInstance() {
        // This throws with the stored start error instead of returning null, so callers need no
        // null check.
        if (_instance == null) throw new IllegalArgumentException("FlashAplication init has failed for this reason: " + _initError);
        return _instance;
    }

    /**
     * Registers a new session in every per-session store under fsd.sessionId. The base connection
     * is always stored. Home and login organization connections are stored only when their DN is
     * non-null, each as a separate connection whose base DN is set to that value. The policy
     * decision point uses a home-organization connection when there is one, and the default
     * connection otherwise.
     */
    public void createSession(FlashSessionData fsd) throws Exception {

        //
        // register the login user for this session
        //
        UserLoginMap.getInstance().putLoginUser(fsd.sessionId, fsd.user);

        //
        // put defaultConnection in LDAPConnectionMap
        //
        LDAPConnectionMap.getInstance().putBaseConnection(fsd.sessionId, LdapConnectionClient.getInstance().getLdapConnection());

        // if user has homeorganisation
        if (fsd.homeConnection!=null) {
            // put connection for users home organization in LDAPConnectionMap
            LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
            connection.setActualBaseDN(fsd.homeConnection);
            LDAPConnectionMap.getInstance().putHomeOrganisationConnection(fsd.sessionId, connection);
        }
        // if user has loginOrganization
        if (fsd.loginConnection!=null) {
            // put connection for current organization in LDAPConnectionMap
            LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
            connection.setActualBaseDN(fsd.loginConnection);
            LDAPConnectionMap.getInstance().putLoginOrganisationConnection(fsd.sessionId, connection);
        }

        //
        // create pdp for current session
        //
        if (fsd.homeConnection!=null) {
            LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
            connection.setActualBaseDN(fsd.homeConnection);
            // pdp for current organization
            PolicyDecisionPointMap.getInstance().putPDP(fsd.sessionId, new TransactionBrokerPolicyRequest(connection,fsd.user,null));
        } else {
            // pdp for basedn and current organization
            PolicyDecisionPointMap.getInstance().putPDP(fsd.sessionId, new TransactionBrokerPolicyRequest(LdapConnectionClient.getInstance().getLdapConnection(),fsd.user,null));
        }

        //
        // put sessionData in local HashMap
        //
        synchronized (internalSessiomDataMap) {
        	internalSessiomDataMap.put(fsd.sessionId, fsd);
        }

        //
        // if jsessionid is different
        //
        if (fsd.jsessionId!=null && fsd.jsessionId.length()!=0 && ! fsd.jsessionId.equals(fsd.sessionId)) {

        	// Entries under a different jsessionId are dropped from all four stores, so the
        	// session ends up keyed only by sessionId. For example, sessionId "A" with jsessionId
        	// "B" removes every "B" entry. The inequality check matters, because equal ids would
        	// delete what was just stored.
        	UserLoginMap.getInstance().remove(fsd.jsessionId);
        	LDAPConnectionMap.getInstance().remove(fsd.jsessionId);
        	PolicyDecisionPointMap.getInstance().remove(fsd.jsessionId);

        	synchronized (internalSessiomDataMap) {
        		internalSessiomDataMap.remove(fsd.jsessionId);
        	}

        }
    }

	/**
	 * Holds session data by session id; code that changes it locks on the map object itself.
	 */
	private HashMap<String,FlashSessionData> internalSessiomDataMap = new HashMap<String,FlashSessionData>();

	/**
	 * This swaps in a whole new map, so later synchronized blocks lock on the new map object.
	 */
	public void setSessionData(HashMap<String,FlashSessionData> sessionData) {
    	synchronized (internalSessiomDataMap) {
    		internalSessiomDataMap = sessionData;
    	}
	}
	/**
	 * Returns the live map, not a copy, so later puts and removes show through to the caller.
	 */
	public HashMap<String,FlashSessionData> getSessionData() {
    	return internalSessiomDataMap;
	}


    /**
     * Leaves the group and clears the static instance, so isAppInitDone turns false and the next
     * getInstance with names builds a new one.
     */
    public void destroy() {

        long start = System.currentTimeMillis();

        Transaction trans = new Transaction(Action.EHR_APPL_STOP, "Ehr Application Stop", _applicationName);
        try {

            logger.info("destroy: leaving Group ... bye, bye");
            try {
                // A failing serviceStop is only logged, so the member and the instance are still
                // cleared.
                _groupMember.serviceStop();
            } catch (Exception e) {
                logger.error("Error during serviceStop :" + e,e);
            }
            _groupMember = null;

            trans.addInfo("FlashAplication.destroy: APPLICATION STOP done in " + (System.currentTimeMillis() - start));
           
            _instance = null;

        } finally {
            trans.stop();
        }

    }

    public boolean destroyFlashSession(String sessionId) {
    	return destroyFlashSession(sessionId,true);
    }

    /**
     * With broadCast true, the other group members are told first; a failed broadcast is only
     * logged, and local cleanup still runs. With false, only this node's mappings are cleared. The
     * result is always true.
     */
    public boolean destroyFlashSession(String sessionId, boolean broadCast ) {

        logger.info("destroyFlashSession: with sessionId= " + sessionId);

        //
        // inform the group (all but myself)
        //
        if (broadCast) {
	        try {
	        	((FlashGroupHandler_Session)_groupMember.getHandler(FlashGroupHandler_Session.HANDLER_NAME)).broadcastSessionDestroy(sessionId);
	        } catch (Exception e) {
	        	logger.error("destroyFlashSession: could not broadcast",e);
	        }
        }

        //
        // remove all mappings
        //
        UserLoginMap.getInstance().remove(sessionId);
        LDAPConnectionMap.getInstance().remove(sessionId);
        PolicyDecisionPointMap.getInstance().remove(sessionId);

        //
        // remove local session data
        //
        synchronized (internalSessiomDataMap) {
        	internalSessiomDataMap.remove(sessionId);
        }

        return true;
    }
    public String getApplicationName() {
        return _applicationName;
    }

	public String getHostName() {
		return _hostName;
	}

	public String infoString() {
		return "FlashAplication '" + getApplicationName() + "' host '" + _hostName + "'";
	}

	public FlashGroupMember getGroupMember() {
		return _groupMember;
	}

}

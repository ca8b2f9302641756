/*
 * Holds the logged-in SpiritUser for each session id in one process-wide map. Callers register
 * users with putLoginUser and read them with getLoginUser, keyed by an id taken from the Flash
 * request object or passed directly. When a Flash session id is unknown, getLoginUser rebuilds the
 * session from the browser's jsessionid cookie. It creates that session in FlashApplication,
 * broadcasts it to the group and then looks the id up again.
 */
package com.melvitro.user;

import com.lanbelor.ActionScriptServletParameter;
import com.lanbelor.cluster.FlashApplication;
import com.lanbelor.cluster.FlashGroupHandler_Session;
import com.lanbelor.cluster.FlashSessionData;
import com.lanbelor.user.dataobject.SpiritUser;
import com.melvitro.ldap.LDAPConnectionMap;

import flashgateway.io.ASObject;

import java.util.HashMap;

import javax.servlet.http.Cookie;

public class UserLoginMap {

	private HashMap<String, SpiritUser> loginMap		= null;
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile UserLoginMap instance		= null; 

	public static UserLoginMap getInstance()			{   
        if (instance == null)	{
            synchronized(UserLoginMap.class)	{
                if (instance == null) {
                    try	{
                    	instance						= new UserLoginMap();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return instance;
    }
	
	private UserLoginMap()	{
		loginMap									= new HashMap<String, SpiritUser>();
	}
	
	public void putLoginUser(ASObject aso, SpiritUser user) {
		String id									= ActionScriptServletParameter.getSessionID(aso);
		
		this.putLoginUser(id, user);
	}
	
	/**
	 * Every access to the map is synchronized on this instance, because HashMap itself is not
	 * thread-safe.
	 */
	public synchronized void putLoginUser(String id, SpiritUser user) {
		loginMap.put(id, user);
	}
	
	public SpiritUser getLoginUser(ASObject aso) throws Exception	{
		String id									= ActionScriptServletParameter.getSessionID(aso);
		SpiritUser user								= null;

		try	{
			user									= this.getLoginUser(id);
		} catch (Exception e) {
			// Fallback when the Flash session id has no user: a cookie named jsessionid, compared
			// case-insensitively, supplies the key under which the user and the LDAP connections
			// were stored.
			Cookie[] cookies						= ActionScriptServletParameter.getCookies(aso);
			
			for (Cookie cookie : cookies)	{
				if (cookie.getName().equalsIgnoreCase("jsessionid"))	{
					String jsessionId				= cookie.getValue();
					FlashSessionData fsd			= new FlashSessionData();
					
					fsd.jsessionId					= jsessionId;
					fsd.sessionId					= id;
					// Throws if the jsessionid has no user either, and that exception leaves the
					// method.
					fsd.user						= this.getLoginUser(jsessionId);
					fsd.baseConnection				= LDAPConnectionMap.getInstance().getBaseConnection(jsessionId).getActualBaseDN();
					fsd.homeConnection				= LDAPConnectionMap.getInstance().getHomeOrganisationConnection(jsessionId).getActualBaseDN();
					fsd.loginConnection				= LDAPConnectionMap.getInstance().getLoginOrganisationConnection(jsessionId).getActualBaseDN();
					
					FlashApplication.getInstance().createSession(fsd);
					((FlashGroupHandler_Session)FlashApplication.getInstance().getGroupMember().getHandler("FlashGroupHandler_Session")).broadcastSession(fsd);
					
					// Retries with the original id. If no cookie matches, user stays null and null
					// is returned.
					user							= this.getLoginUser(id);
				}
			}
		}
		
		return user;
	}
	
	public synchronized SpiritUser getLoginUser(String id) throws Exception {
		SpiritUser user								= loginMap.get(id);
		
		if (user == null)	{
			// A missing user is reported by exception, never by returning null.
			throw new Exception("No User found for session " + id + "!");
		}
		
		return user;
	}
	
	public synchronized void remove(String id) {
		loginMap.remove(id);
	}
	
}

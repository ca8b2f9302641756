package com.lanbelor;

import flashgateway.io.ASObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Simple access to the servlet Interface from within
 * the ActionScript environment
 * 
 */
public class ActionScriptServletParameter {

	/**
	 * Get the servlet Request
	 * @param aso ActionScript request object
	 * @return HttpServletRequest
	 */
	private static HttpServletRequest getHttpServletRequest(ASObject aso) {
		// The request object must hold the servlet request under "servletRequest"; a value of
		// another type throws ClassCastException here.
		return (HttpServletRequest)aso.get("servletRequest");
	}
	
	/**
	 * Get the HttpSession
	 * @param aso ActionScript request object
	 * @return HttpSession
	 */
	private static HttpSession getSession(ASObject aso) {
		// getSession() creates a session when none exists, so callers always get one back.
		return getHttpServletRequest(aso).getSession();
	}
	
	/**
	 * Get the sessionID
	 * @param aso ActionScript request object
	 * @return the id of the HttpSession
	 */
	public static String getSessionID(ASObject aso) {
		return getSession(aso).getId();
	}
	
	/**
	 * Get all Cookies
	 * @param aso ActionScript request object
	 * @return Cookie[]
	 */
	public static Cookie[] getCookies(ASObject aso) {
		// Returns null, not an empty array, when the request carries no cookies.
		return getHttpServletRequest(aso).getCookies();
	}
	
}

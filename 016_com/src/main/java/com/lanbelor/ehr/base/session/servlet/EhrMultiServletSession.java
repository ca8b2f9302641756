package com.lanbelor.ehr.base.session.servlet;

import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

import javax.servlet.http.HttpSession;

/**
 * The session of an HTTP session, shared by the servlets of the application; alive while its HTTP
 * session is used within the session timeout.
 */
public class EhrMultiServletSession extends EhrSessionBase {

	private final HttpSession httpSession;

	public EhrMultiServletSession(HttpSession httpSession) throws EhrException {
		super(httpSession.getId());
		this.httpSession = httpSession;
	}

	public HttpSession getHttpSession() {
		return httpSession;
	}

	public boolean isTimedOut(long now, long timeoutMillis) {
		try {
			return now - httpSession.getLastAccessedTime() > timeoutMillis;
		} catch (IllegalStateException invalidated) {
			return true;
		}
	}
}

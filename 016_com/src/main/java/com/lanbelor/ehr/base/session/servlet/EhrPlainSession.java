package com.lanbelor.ehr.base.session.servlet;

import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * A session of its own (no servlet session), alive while it is used within the session timeout.
 */
public class EhrPlainSession extends EhrSessionBase {

	private volatile long lastAccess = System.currentTimeMillis();

	public EhrPlainSession(String sessionId) throws EhrException {
		super(sessionId);
	}

	public void touchSession() {
		lastAccess = System.currentTimeMillis();
	}

	public boolean isTimedOut(long now, long timeoutMillis) {
		return now - lastAccess > timeoutMillis;
	}
}

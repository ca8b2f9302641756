package com.lanbelor.ehr.base.session;

/**
 * Told when a session is destroyed.
 */
public interface EhrSessionBaseListener {

	void beforeDestroySession(EhrSessionBase session);

	void afterDestroySession(EhrSessionBase session);
}

package com.lanbelor.authentication.plugin.access;

import com.lanbelor.ehr.base.plugin.EhrBasePluginAccess;
import com.lanbelor.ehr.shared.exception.EhrException;

/**
 * Access to the authentication plugin of a session.
 */
public interface JalriRoPluginAccess extends EhrBasePluginAccess {

	/** @return the user logged in to the session */
	LoggedInUser getLoggedInUser() throws EhrException;
}

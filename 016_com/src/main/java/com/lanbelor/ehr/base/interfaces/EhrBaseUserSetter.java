package com.lanbelor.ehr.base.interfaces;

import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrApplicationException;

/**
 * Makes the user of a session from the user's client data transfer object.
 */
public interface EhrBaseUserSetter {

	EhrBaseUser setUserToSession(byte[] usrDto, EhrSessionBase session) throws EhrApplicationException;
}

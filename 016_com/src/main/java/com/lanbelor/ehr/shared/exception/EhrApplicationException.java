package com.lanbelor.ehr.shared.exception;

/**
 * An error of the EHR application (start, sessions, licence).
 */
public class EhrApplicationException extends EhrException {

	private static final long serialVersionUID = 1L;

	public EhrApplicationException(EhrExceptionCode code, String message) {
		super(code, message);
	}
}

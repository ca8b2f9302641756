/*
 * Checked exception that carries an EhrExceptionCode beside its message and optional cause;
 * toString gives the class name, the code in brackets and the message, e.g. "...EhrException
 * [CONFIG]: bad file".
 */
package com.lanbelor.ehr.shared.exception;

/**
 * An error of the EHR base or one of its plugins.
 */
public class EhrException extends Exception {

	private static final long serialVersionUID = 1L;

	private final EhrExceptionCode code;

	public EhrException(EhrExceptionCode code, String message) {
		super(message);
		this.code = code;
	}

	public EhrException(EhrExceptionCode code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public EhrExceptionCode getCode() {
		return code;
	}

	public String toString() {
		return getClass().getName() + " [" + code + "]: " + getMessage();
	}
}

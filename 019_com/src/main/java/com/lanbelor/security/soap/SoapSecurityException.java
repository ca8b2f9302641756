package com.lanbelor.security.soap;

/**
 * A WS-Security header could not be built or did not verify.
 */
public class SoapSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public SoapSecurityException() {
		super();
	}

	public SoapSecurityException(String message) {
		super(message);
	}

	public SoapSecurityException(Throwable cause) {
		super(cause);
	}
}

package com.lanbelor.saml.validators;

/**
 * Thrown when a SAML assertion does not pass validation.
 */
public class SamlValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SamlValidationException(String message) {
		super(message);
	}

	public SamlValidationException(Throwable cause) {
		super(cause);
	}
}

package com.lanbelor.authorization.exception;

/** No policy template for a module (and role). */
public class TemplateAvailabilityException extends Exception {
	private static final long serialVersionUID = 1L;

	public TemplateAvailabilityException(String message) {
		super(message);
	}
}
